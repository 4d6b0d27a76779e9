package marimba.persist;

/**
 * Loads the classes of the objects that a persistent state thaws.
 */
public interface PersistentStateClassLoader {
    /**
     * Loads the class of a persistent object by name.
     */
    Class loadPersistentClass(String name) throws ClassNotFoundException;

    /**
     * Defines a script class from its bytecode, or returns null.
     */
    Class loadScriptClass(String name, byte data[]);
}
