package marimba.gui;

/**
 * Interface for widgets whose selection can be cleared.
 **/
public interface CutNPaste {
    /**
     * Clears the current selection.
     */
    public abstract void clearSelection();
}
