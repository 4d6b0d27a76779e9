package marimba.text.keymap;

/**
 * What a key is bound to: a command, or a keymap holding the keys that may follow it.
 */
public abstract class KeymapItem {

    /**
     * By default an item is a command, not a keymap.
     */
    public boolean isKeymap() {
        return false;
    }
}
