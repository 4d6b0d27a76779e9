package marimba.io;

/**
 * An interface for objects with a specialized file i/o format
 * of their own.
 **/

interface Streamable {
    /**
     * readObject reads the format that writeObject writes.
     */
    void writeObject(FastOutputStream out);
    void readObject(FastInputStream in);
}
