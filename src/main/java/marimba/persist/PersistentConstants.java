package marimba.persist;

/**
 * The common type of the persistent states and the values they keep.
 */
public interface PersistentConstants {
}
