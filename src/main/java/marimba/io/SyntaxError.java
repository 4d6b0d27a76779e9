package marimba.io;

/**
 * Thrown when the input of a scanner or of a persistent state is not
 * well formed.
 */
public class SyntaxError extends Exception {
    /**
     * Checked, so the callers of a scanner must catch or declare it.
     */
    public SyntaxError(String message) {
	super(message);
    }
}
