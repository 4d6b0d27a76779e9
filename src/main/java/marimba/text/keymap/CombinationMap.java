package marimba.text.keymap;

/**
 * A full keymap for the keys below NKEYS, with a sparse one for the few higher codes such as the
 * action keys (Event.HOME and up).
 */
class CombinationMap extends FullKeymap {

    /**
     * Holds only codes at or above NKEYS.
     */
    SparseKeymap high = new SparseKeymap();

    public CombinationMap(Keymap parent) {
        super(parent);
    }

    public KeymapItem getKey(int code) {
        // Codes at or above NKEYS would run past the full array, so they go to the sparse map.
        if (code >= NKEYS) {
            return high.getKey(code);
        }
        return super.getKey(code);
    }

    public void setKey(int code, KeymapItem item) {
        if (code >= NKEYS) {
            high.setKey(code, item);
        } else {
            super.setKey(code, item);
        }
    }
}
