package marimba.persist;

/**
 * An object whose state is saved and restored through a PropertyList.
 * The class must be public and have a public default constructor.
 */
public interface PropertyObject {
    /**
     * Stores the properties of this object in the list.
     */
    void getProperties(PropertyList list);

    /**
     * Restores the properties of this object from the list.
     */
    void setProperties(PropertyList list);
}
