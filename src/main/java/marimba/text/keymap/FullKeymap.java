package marimba.text.keymap;

/**
 * A keymap with a slot for every key below NKEYS.
 */
class FullKeymap extends Keymap {

    KeymapItem[] items = new KeymapItem[NKEYS];

    public FullKeymap(Keymap parent) {
        super(parent);
    }

    public KeymapItem getKey(int code) {
        // code must lie between 0 and NKEYS - 1; any other code throws
        // ArrayIndexOutOfBoundsException.
        return items[code];
    }

    public void setKey(int code, KeymapItem item) {
        items[code] = item;
    }
}
