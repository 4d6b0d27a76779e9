/*
 * Keymaps form trees of bindings where each level maps one key code to a command item or to a
 * nested keymap for multi-key sequences, and lookups fall back through a parent chain. bindKeys
 * parses a textual binding into a string of codes, with modifiers becoming separate prefix codes.
 * bindSequence then walks or creates nested sparse keymaps for all but the last code before
 * storing the item. Subclasses supply the storage through getKey and setKey.
 */
package marimba.text.keymap;

import java.awt.Event;
import java.util.Hashtable;

//
// Meta & Control encoding for getKey.
//

public abstract class Keymap extends KeymapItem {
    /**
     * Modifier prefixes use codes just above the 8-bit character range, so they cannot clash with
     * a plain character; NKEYS is one past the largest code.
     */
    public static int META = 0x100;
    public static int CONTROL = 0x101;
    public static final int NKEYS = 0x102;

    /**
     * Maps lower-case key names to AWT Event key constants for the backslash syntax in bindKeys.
     */
    static Hashtable symbolicKeys = new Hashtable();

    public KeymapItem getKeyParent(int key) {
        KeymapItem item = getKey(key);
        // Missing bindings are resolved in the parent chain, so a child map only needs to hold its
        // overrides.
        if (item == null && parent != null) {
            return parent.getKeyParent(key);
        }
        return item;
    }

    static {
        symbolicKeys.put("home", new Integer(Event.HOME));
        symbolicKeys.put("end", new Integer(Event.END));
        symbolicKeys.put("pgup", new Integer(Event.PGUP));
        symbolicKeys.put("pgdn", new Integer(Event.PGDN));
        symbolicKeys.put("up", new Integer(Event.UP));
        symbolicKeys.put("down", new Integer(Event.DOWN));
        symbolicKeys.put("left", new Integer(Event.LEFT));
        symbolicKeys.put("right", new Integer(Event.RIGHT));
        symbolicKeys.put("f1", new Integer(Event.F1));
        symbolicKeys.put("f2", new Integer(Event.F2));
        symbolicKeys.put("f3", new Integer(Event.F3));
        symbolicKeys.put("f4", new Integer(Event.F4));
        symbolicKeys.put("f5", new Integer(Event.F5));
        symbolicKeys.put("f6", new Integer(Event.F6));
        symbolicKeys.put("f7", new Integer(Event.F7));
        symbolicKeys.put("f8", new Integer(Event.F8));
        symbolicKeys.put("f9", new Integer(Event.F9));
        symbolicKeys.put("f10", new Integer(Event.F10));
        symbolicKeys.put("f11", new Integer(Event.F11));
        symbolicKeys.put("f12", new Integer(Event.F12));

        symbolicKeys.put("tab", new Integer(Event.TAB));
    }


    protected Keymap parent;

    public boolean isKeymap() {
        return true;
    }

    //
    // Bind a textual key sequence in "emacsey" form to an Item
    //

    public void bindKeys(String str, KeymapItem item) {
        StringBuffer seq = new StringBuffer();
        int pos = 0, len = str.length();
        boolean meta = false, control = false;
        int end;

        while (pos < len) {
            int ch = str.charAt(pos++);
            boolean is_char = true;

            // A backslash starts a name that runs to the next '-' or the end of the string. Names
            // are matched case-insensitively, and any prefix of meta or control, including an
            // empty one, selects that modifier.
            if (ch == '\\') {
                end = str.indexOf('-', pos);
                boolean fin = end == -1;
                if (fin) {
                    end = str.length();
                }

                String key = str.substring(pos, end).toLowerCase();
                pos = end + 1;

                if ("meta".startsWith(key)) {
                    meta = true;
                    // A modifier must be followed by '-' and another key; ending on one throws.
                    if (fin) {
                        throw new RuntimeException("Bad key sequence: " + str);
                    } else {
                        continue;
                    }
                }

                if ("control".startsWith(key)) {
                    control = true;

                    if (fin) {
                        throw new RuntimeException("Bad key sequence: " + str);
                    } else {
                        continue;
                    }
                }

                Integer kch = (Integer) symbolicKeys.get(key);
                if (kch == null) {
                    throw new RuntimeException("Unknown key: " + key);
                }

                ch = kch.intValue();
                is_char = false;
            }

            // Prefixes are always emitted meta first and then control, whatever order they were
            // written in, and each applies to one key only.
            if (meta) {
                seq.append((char) META);
            }

            if (control) {
                seq.append((char) CONTROL);
                if (is_char) {
                    // Convert back into an actual control char
                    if (Character.isLetter((char) ch) || ch == '_' || ch == '[' || ch == '@') {
                        // Example: \c-x gives CONTROL then 'x' (0x78) masked to 0x18, and 'X'
                        // gives the same code; symbolic keys are left unmasked.
                        ch &= 0x1f;
                    }
                }
            }

            seq.append((char) ch);

            control = false;
            meta = false;
        }

        this.bindSequence(seq.toString(), item);
    }

    public Keymap() {
    }

    public Keymap(Keymap parent) {
        this.parent = parent;
    }


    //
    // Bind a fixed key sequence to an Item
    //

    public void bindSequence(String seq, KeymapItem item) {
        Keymap keymap = this;

        int pos = 0, len = seq.length();

        while (pos < len - 1) {
            char ch = seq.charAt(pos++);
            KeymapItem kitem = keymap.getKey(ch);
            // A missing entry, or one bound to a plain item, is replaced by a new sparse keymap,
            // dropping that item binding.
            if (kitem == null || !kitem.isKeymap()) {
                Keymap parent;
                try {
                    // The new level inherits from whatever keymap the parent chain binds to this
                    // key; a non-keymap binding there leaves it with no parent.
                    parent = (Keymap) keymap.getKeyParent(ch);
                } catch (ClassCastException e) {
                    parent = null;
                }

                kitem = new SparseKeymap(parent);
                keymap.setKey(ch, kitem);
            }

            keymap = (Keymap) kitem;
        }

        // An empty sequence makes charAt throw here, since len - 1 is -1.
        keymap.setKey(seq.charAt(len - 1), item);
    }

    public abstract KeymapItem getKey(int code);

    public abstract void setKey(int code, KeymapItem item);


    public static Keymap getSparseKeymap(Keymap parent) {
        return new SparseKeymap(parent);
    }

    public static Keymap getFullKeymap(Keymap parent) {
        return new FullKeymap(parent);
    }

    public static Keymap getCombinationKeymap(Keymap parent) {
        return new CombinationMap(parent);
    }
}
