/*
 * Stores bindings in two parallel arrays whose first nkeys slots hold codes and items, and
 * searches them linearly, which suits keymaps that bind few codes.
 */
package marimba.text.keymap;

class SparseKeymap extends Keymap {

    static final int INIT_SIZE = 8;

    KeymapItem[] items = new KeymapItem[INIT_SIZE];
    int[] keys = new int[INIT_SIZE];

    int nkeys = 0;

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName() + "[nkeys = " + nkeys + "\n");

        for (int i = 0; i < nkeys; i++) {
            buf.append(((char) keys[i]) + " = " + items[i] + "\n");
        }

        buf.append("]");

        return buf.toString();
    }

    public SparseKeymap() {
    }

    public SparseKeymap(Keymap parent) {
        super(parent);
    }


    public KeymapItem getKey(int code) {
        // Look up the table
        int pos = this.getKeyIndex(code);
        if (pos == -1) {
            return null;
        } else {
            return items[pos];
        }

    }


    public void setKey(int code, KeymapItem item) {
        int pos = this.getKeyIndex(code);
        // If it's already there, replace it.

        if (pos != -1) {
            // Rebinding a code overwrites it in place, so each code appears at most once.
            this.items[pos] = item;
            return;
        }

        // Full arrays grow by INIT_SIZE slots, for example from 8 to 16, copying the existing
        // entries.
        if (nkeys == keys.length) {
            int[] new_keys = new int[nkeys + INIT_SIZE];
            KeymapItem[] new_items = new KeymapItem[nkeys + INIT_SIZE];

            System.arraycopy(keys, 0, new_keys, 0, nkeys);
            System.arraycopy(items, 0, new_items, 0, nkeys);

            keys = new_keys;
            this.items = new_items;
        }

        items[nkeys] = item;
        keys[nkeys++] = code;
    }


    final int getKeyIndex(int code) {
        int[] keys = this.keys;
        int i = nkeys;
        while (--i >= 0 && keys[i] != code);
        return i;
    }

}
