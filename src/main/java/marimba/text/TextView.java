/*
 * Lays out a shared Text model as wrapped, styled lines, paints them with a caret and selection,
 * and turns keyboard and mouse input into edits, caret moves and selections. The notify and
 * dirty-region methods shift the positions array and marks after model edits, mark the touched
 * lines dirty and set F_MODIFIED to ask for a repaint. On update or paint, performLayout measures
 * lines into newLines, reusing lines already measured in either pool; the pools are then swapped
 * and paintLines draws the changed lines through paintLine and scanLine. Keys go through
 * processKey, which walks the keymaps built in the static block down to a KeyboardCommand that
 * ends in handleCommand. A Timer calls tick both to blink the caret and to auto-scroll while a
 * drag is outside the view.
 */
package marimba.text;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Hashtable;

import marimba.gui.Bevel;
import marimba.gui.CutNPaste;
import marimba.gui.PlayerPanel;
import marimba.gui.Presentation;
import marimba.gui.ScrollbarWidget;
import marimba.gui.StringResources;
import marimba.gui.StringUtil;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.text.keymap.KeyboardCommand;
import marimba.text.keymap.Keymap;
import marimba.text.keymap.KeymapItem;
import marimba.util.Environment;
import marimba.util.Timer;
import marimba.util.TimerClient;

//-------------------------------------------------------------------------------------
// TextView
//-------------------------------------------------------------------------------------
public class TextView extends Widget implements TimerClient, CutNPaste  {
    /**
     * Indexes into positions: TOP is the first text position shown, CARET the insertion point,
     * SELECTION_START and SELECTION_END the ordered selection bounds, and NPOS the array length,
     * so notifyInsert and notifyDelete can adjust all four in one loop.
     */
    protected static final int TOP 			= 0;
    protected static final int CARET 			= 1;
    protected static final int SELECTION_START 	= 2;
    protected static final int SELECTION_END 	= 3;
    protected static final int NPOS 			= 4;

    /**
     * Bits kept in flags; isSet reports true if any bit of its mask is set, so a combined mask
     * tests for either flag.
     */
    protected static final int F_MODIFIED 		= 0x01;
    protected static final int F_EDITABLE 		= 0x02;
    protected static final int F_BOXED 			= 0x04;
    protected static final int F_SELECTIONS_OK 	= 0x08;
    protected static final int F_SCROLLING_OK 	= 0x10;
    protected static final int F_SAVE_TEXT 		= 0x20;
    protected static final int F_REPAINT 		= 0x40;
    protected static final int F_MAX_FLAG 		= F_REPAINT;

    // Key state
    private boolean keyDisplay = true;
    /**
     * Holds the view's text while paint shows the string that a resource key resolves to, so the
     * key itself can be put back for editing or saving.
     */
    private String keyString;

    /**
     * No method here changes the Insets object in place; setInsets, setInset and setTextProperties
     * replace it, so the shared default is never altered.
     */
    protected Insets insets = defaultInsets;
    protected Color caretColor = Color.black;
    protected Color shadowColor = Color.white;
    /**
     * All four positions start at 0, which is an empty selection with the caret at the start of
     * the text.
     */
    protected int[] positions = new int[NPOS];
    /**
     * Position that the next layout must bring into view; -1 means none, and performLayout resets
     * it to -1 after each layout.
     */
    protected int makePosVisible = -1;
    /**
     * Scratch index of the current style run, shared by layoutLines, scrollTo, preferredSize and
     * measureLine; measureLine reads it as the style of the line it starts and leaves it at the
     * run where the next line begins, so these calls must not interleave.
     */
    protected int styleIndex;
    /**
     * 63 is 0x3F, which sets every flag from F_MODIFIED through F_SAVE_TEXT and leaves F_REPAINT
     * clear: a new view starts modified, editable, boxed, selectable, scrollable and saving its
     * text.
     */
    protected int flags = 63;
    /**
     * Head of a singly linked list of the Marks given out by getMark; the notify methods move
     * their positions with each edit.
     */
    protected Mark markList;
    /**
     * The two pools double-buffer the layout: visibleLines holds what is on screen, newLines is
     * where layoutLines builds the next layout, and update and paint swap them afterwards.
     */
    protected LinePool visibleLines = new LinePool();
    protected LinePool newLines = new LinePool();
    /**
     * Optional scrollbar; paintLines refreshes its values after each paint while it is set.
     */
    protected ScrollbarWidget sbar;
    /**
     * Blink phase of the caret, flipped by tick; paintLines draws the caret only while it is true.
     */
    protected boolean caretVisible;
    protected Color scrollbarForeground;
    protected Color scrollbarHilite = new Color(232, 232, 232);
    protected Color scrollbarBackground;

    /**
     * Built once in the static block and shared by every view until getSettableKeymap gives a view
     * its own keymap.
     */
    protected static Keymap defaultKeymap;

    /**
     * Maps the "style" property names to style codes for getTextProperties and setTextProperties.
     */
    public static Options styleOptions = new Options();

    // Style codes: 24 plain, 23 boxed, 26 filled
    static {
        styleOptions.add("plain", PLAIN);
        styleOptions.add("boxed", BOXED);
        styleOptions.add("filled", FILLED);
    };

    protected static final Insets defaultInsets  = new Insets(2, 3, 2, 3);
    /**
     * Registry from command name to KeyboardCommand, filled by getCommand so that each name stays
     * tied to one code and repeated bindings share one object.
     */
    static Hashtable cmds = new Hashtable(64);

    /**
     * The "align" and "wrap" property names for the default style, used by getTextProperties and
     * setTextProperties.
     */
    public static Options alignOptions = new Options();
    public static Options wrapOptions = new Options();

    static {
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        alignOptions.add("center", CENTER);
        alignOptions.add("fill", FILL);

        // These values are the Style wrap modes that measureLine switches on (1 truncate, 2 word,
        // anything else char), not the widget codes that getWrap returns.
        wrapOptions.add("char", 0);
        wrapOptions.add("word", 2);
        wrapOptions.add("truncate", 1);
    };

    /**
     * Modes for scanLine: OUTPUT draws the line, LOCATE returns the text index under an x
     * coordinate, and POSITION returns the x coordinate of a text index.
     */
    protected final int OUTPUT  = 1;
    protected final int LOCATE  = 2;
    protected final int POSITION = 3;

    /**
     * Set by paintLine before each OUTPUT pass of scanLine, which then draws the run in the
     * selection foreground instead of the style color.
     */
    private boolean paintingInSelection;
    /**
     * Bottom edge of the last line painted, kept between paints so paintLines can clear the strip
     * left over when the text gets shorter.
     */
    int bottomY;

    /**
     * keymap is the root for key lookups; keymapState is the node reached by the keys pressed so
     * far in a multi-key sequence, and null means the next key starts again at the root.
     */
    protected Keymap keymap = defaultKeymap;
    protected Keymap keymapState = null;
    /**
     * Column kept across consecutive up and down moves so the caret returns to it after passing
     * shorter lines; -1 means it is computed afresh, and handleCommand resets it after any other
     * command.
     */
    protected int lineColumn = -1;
    /**
     * Scratch arrays for scrollTo holding the heights and start positions of the wrapped lines of
     * one paragraph; scrollTo grows both by 10 entries when they fill up.
     */
    protected int[] yvals = new int[10];
    protected int[] posvals = new int[10];

    // AUTO-SCROLLING
    protected int pivot;
    protected int level;
    /**
     * True while the view is registered with the timer for drag scrolling; sx and sy keep the last
     * drag point so each autoScroll tick can repeat the drag there.
     */
    private boolean autoScrolling;
    private int sx;
    private int sy;

    // Command codes
    public static final int BACKWARD_CHAR          = 1;
    public static final int BACKWARD_WORD          = 2;
    public static final int BEGINNING_OF_LINE      = 3;
    public static final int END_OF_LINE            = 4;
    public static final int FORWARD_CHAR           = 5;
    public static final int FORWARD_WORD           = 6;
    public static final int KILL_TO_EOL            = 7;
    public static final int NEXT_PAGE              = 9;
    public static final int PREVIOUS_PAGE          = 11;
    public static final int SELF_INSERT            = 12;
    public static final int DELETE_PREVIOUS_CHAR   = 13;
    public static final int DELETE_NEXT_CHAR       = 14;
    public static final int BEGINNING_OF_BUFFER    = 15;
    public static final int END_OF_BUFFER          = 16;
    public static final int DELETE_NEXT_WORD       = 17;
    public static final int DELETE_PREVIOUS_WORD   = 18;
    public static final int MAKE_ITALICS           = 19;
    public static final int MAKE_BOLD              = 20;
    public static final int MAKE_EMBOSS            = 21;
    public static final int MAKE_LARGER            = 22;
    public static final int MAKE_SMALLER           = 23;
    public static final int MAKE_PLAIN             = 24;
    public static final int COPY                   = 25;
    public static final int CUT                    = 26;
    public static final int PASTE                  = 27;
    public static final int NEWLINE_AND_BACKUP     = 28;
    public static final int SET_MARK               = 29;
    public static final int KILL_REGION            = 30;
    public static final int NEXT_FOCUS             = 31;
    public static final int END_OF_VIEW_LINE       = 32;
    public static final int BEGINNING_OF_VIEW_LINE = 33;
    public static final int NEXT_LINE              = 34;
    public static final int PREVIOUS_LINE          = 35;
    public static final int FORWARD_WORD_START     = 36;

    /**
     * Codes outside the editing range; handleCommand prints the line pools for DUMP_LINES, the
     * style runs for DUMP_STYLES, and scrolls one line for the two scroll codes.
     */
    static final int DUMP_LINES     = 1001;
    static final int SCROLL_LINE_DOWN  = 1002;
    static final int SCROLL_LINE_UP    = 1003;
    static final int TOGGLE_TRANSPARENT = 1004;
    static final int DUMP_STYLES    = 1008;

    static {
        // All views built with the default keymap share the bindings made in the rest of this
        // block.
        defaultKeymap = Keymap.getCombinationKeymap(null);

        // getCommand creates the command on first use; later bindings of the same name use
        // lookupCmd to reuse that object.
        KeyboardCommand self_insert = getCommand("self-insert", SELF_INSERT);

        // Bind all printable ASCII characters to self-insert
        for (int i = 0x20; i < 0x7f; i++) {
            defaultKeymap.setKey(i, self_insert);
        }

        // Tab, newline and Control-J are bound to self-insert as well, so they go into the text as
        // characters instead of acting as commands.
        defaultKeymap.setKey('\t', self_insert);
        defaultKeymap.bindKeys("\\Control-J", self_insert);
        defaultKeymap.setKey('\n', self_insert);
        defaultKeymap.bindKeys("\\C-@", getCommand("set-mark", SET_MARK));
        defaultKeymap.bindKeys("\\C-a", getCommand("beginning-of-line", BEGINNING_OF_LINE));
        defaultKeymap.bindKeys("\\C-c", getCommand("copy-to-clipboard", COPY));
        defaultKeymap.bindKeys("\\C-d", getCommand("delete-next-character", DELETE_NEXT_CHAR));
        // lookupCmd only finds names that getCommand has already registered, so this binding
        // depends on the line before it; moved above it, lookupCmd would print a warning and bind
        // null.
        defaultKeymap.setKey(0x7f, lookupCmd("delete-next-character"));
        defaultKeymap.bindKeys("\\C-e", getCommand("end-of-line", END_OF_LINE));
        defaultKeymap.bindKeys("\\C-f", getCommand("forward-character", FORWARD_CHAR));
        defaultKeymap.bindKeys("\b", getCommand("delete-previous-character", DELETE_PREVIOUS_CHAR));
        defaultKeymap.bindKeys("\\C-o", getCommand("newline-and-backup", NEWLINE_AND_BACKUP));
        defaultKeymap.bindKeys("\\C-x", getCommand("cut-to-clipboard", CUT));
        defaultKeymap.bindKeys("\\C-w", getCommand("kill-region", KILL_REGION));
        defaultKeymap.bindKeys("\\C-k", getCommand("kill-to-end-of-line", KILL_TO_EOL));
        defaultKeymap.bindKeys("\\C-v", getCommand("paste-clipboard", PASTE));
        // Meta bindings are found because handleEvent feeds Keymap.META to processKey before the
        // key itself when Meta or Alt is down.
        defaultKeymap.bindKeys("\\M-b", getCommand("backward-word", BACKWARD_WORD));
        defaultKeymap.bindKeys("\\M-d", getCommand("delete-next-word", DELETE_NEXT_WORD));
        defaultKeymap.bindKeys("\\M-f", getCommand("forward-word", FORWARD_WORD));
        defaultKeymap.bindKeys("\\M-h", getCommand("delete-previous-word", DELETE_PREVIOUS_WORD));
        defaultKeymap.bindKeys("\\M-\177", getCommand("delete-previous-word", DELETE_PREVIOUS_WORD));
        defaultKeymap.bindKeys("\\M-<", getCommand("beginning-of-buffer", BEGINNING_OF_BUFFER));
        defaultKeymap.bindKeys("\\M->", getCommand("end-of-buffer", END_OF_BUFFER));
        defaultKeymap.bindKeys("\\Control-I", getCommand("make-italics", MAKE_ITALICS));
        defaultKeymap.bindKeys("\\Control-B", getCommand("make-bold", MAKE_BOLD));
        // Two-key chords: the first Control-S selects a nested keymap, and processKey keeps
        // keymapState there until the second key picks the style command.
        defaultKeymap.bindKeys("\\Control-S\\Control-E", getCommand("make-emboss", MAKE_EMBOSS));
        defaultKeymap.bindKeys("\\Control-S\\Control-L", getCommand("make-larger", MAKE_LARGER));
        defaultKeymap.bindKeys("\\Control-S\\Control-S", getCommand("make-smaller", MAKE_SMALLER));
        defaultKeymap.bindKeys("\\Control-S\\Control-P", getCommand("make-plain", MAKE_PLAIN));
        // Arrow, Home, End and page keys map to caret commands; with Shift or Control held,
        // handleEvent handles several of them itself before the keymap is consulted.
        defaultKeymap.bindKeys("\\Left", getCommand("backward-character", BACKWARD_CHAR));
        defaultKeymap.bindKeys("\\Right", lookupCmd("forward-character"));
        defaultKeymap.bindKeys("\\Home", getCommand("beginning-of-view-line", BEGINNING_OF_VIEW_LINE));
        defaultKeymap.bindKeys("\\End", getCommand("end-of-view-line", END_OF_VIEW_LINE));
        defaultKeymap.bindKeys("\\Control-\\End", lookupCmd("end-of-buffer"));
        defaultKeymap.bindKeys("\\Control-\\Home", lookupCmd("beginning-of-buffer"));
        defaultKeymap.bindKeys("\\Control-\\Right", getCommand("forward-word-start", FORWARD_WORD_START));
        defaultKeymap.bindKeys("\\Control-\\Left", lookupCmd("backward-word"));
        defaultKeymap.bindKeys("\\PGUP", getCommand("previous-page", PREVIOUS_PAGE));
        defaultKeymap.bindKeys("\\Pgdn", getCommand("next-page", NEXT_PAGE));
        defaultKeymap.bindKeys("\\Down", getCommand("next-line", NEXT_LINE));
        defaultKeymap.bindKeys("\\Up", getCommand("previous-line", PREVIOUS_LINE));

        // Extra aliases for commands already registered, so each reuses the same KeyboardCommand
        // object.
        defaultKeymap.bindKeys("\\M-\b", lookupCmd("delete-previous-word"));

        defaultKeymap.bindKeys("\\C-n", lookupCmd("next-line"));
        defaultKeymap.bindKeys("\\C-p", lookupCmd("previous-line"));
        defaultKeymap.bindKeys("\\Meta-^", getCommand("dump-line-info", DUMP_LINES));
        // setKey binds the dump command directly to the key value 1008 rather than to a named key
        // sequence.
        defaultKeymap.setKey(DUMP_STYLES, getCommand("dump-styles", DUMP_STYLES));
    };

    /**
     * Returns the registered command for the name, creating and registering it on first use;
     * asking again with a different code throws, so a name can never change its code. Both
     * delete-previous-word bindings in the static block pass code 18 and get the same object.
     */
    protected static KeyboardCommand getCommand(String name, int code) {
        KeyboardCommand command = (KeyboardCommand) cmds.get(name);

        if (command == null) {
            command = new KeyboardCommand(name, code);
            cmds.put(name, command);
        } else if (command.getCode() != code) {
            throw new RuntimeException(command + " cannot be reset to " + code);
        }

        return command;
    }

    /**
     * Looks up without creating: an unregistered name prints a warning and returns null, which the
     * caller then binds.
     */
    protected static KeyboardCommand lookupCmd(String name) {
        KeyboardCommand command = (KeyboardCommand) cmds.get(name);

        if (command == null) {
            System.out.println("Warning: command not found " + name);
        }

        return command;
    }

    /**
     * Returns the plain string of the text, so styles are not part of this value.
     */
    public Object getValue() { return getText(); }

    /**
     * Dispatches on the value's type: a String replaces the contents of the current model, a Text
     * replaces the model itself, null empties the text, and anything else is inserted as its
     * String.valueOf form.
     */
    public synchronized void setValue(Object value) {
        if (value instanceof String) {
            setText((String) value);
        } else if (value instanceof Text) {
            setText((Text) value);
        } else if (value == null) {
            setText("");
        } else {
            setText(String.valueOf(value));
        }
    }

    public String getText() {
        return text.toString();
    }

    public String getStringValue() {
        return getText();
    }

    public Text getTextValue() {
        return text;
    }

    /**
     * Clears the model and detaches every mark before inserting, so marks from the old contents
     * are not shifted by the new insert; a null value just leaves the text empty.
     */
    public synchronized void setText(String value) {
        text.clear();
        clearMarks();

        if (value != null) {
            text.insert(value, 0, value.length());
        }
    }

    /**
     * Replaces the model: the view leaves the old Text through removeView and joins the new one
     * through addView; passing the current model returns early so the view is not removed and
     * added again. setModified forces a fresh layout against the new text.
     */
    public void setText(Text value) {
        if (text == value) {
            return;
        }

        if (text != null) {
            text.removeView(this);
        }

        text = value;

        if (text != null) {
            text.addView(this);
        }

        setModified();
    }

    public void setEditable(boolean value) { setFlag(F_EDITABLE, value); }
    public boolean getEditable() { return isSet(F_EDITABLE); }
    public void setBoxed(boolean value) { setFlag(F_BOXED, value); }
    public boolean getBoxed() { return isSet(F_BOXED); }
    public void setScrolling(boolean value) { setFlag(F_SCROLLING_OK, value); }
    public boolean getScrolling() { return isSet(F_SCROLLING_OK); }
    public void setSavetext(boolean value) { setFlag(F_SAVE_TEXT, value); }
    public boolean getSavetext() { return isSet(F_SAVE_TEXT); }

    /**
     * Turning selections off also collapses any current selection to the caret.
     */
    public void setSelections(boolean value) {
        setFlag(F_SELECTIONS_OK, value);

        if (!value) {
            int caret = getCaret();
            select(caret, caret);
        }
    }

    public boolean getSelections() {
        return isSet(F_SELECTIONS_OK);
    }

    public Insets getInsets() { return insets; }

    public void setInsets(Insets value) {
        insets = value;
        repaint();
    }

    /**
     * Negative or unchanged values are ignored; otherwise the insets get one extra pixel at top
     * and bottom, so 2 gives top 3, left 2, bottom 3, right 2. getInset reports only the left
     * inset.
     */
    public void setInset(int value) {
        if (value < 0 || value == getInset()) {
            return;
        }

        insets = new Insets(value + 1, value, value + 1, value);
        repaint();
    }

    public int getInset() {
        return insets.left;
    }

    public Color getCaretColor() { return caretColor; }

    /**
     * An equal color returns early; null is always stored and repainted.
     */
    public void setCaretColor(Color value) {
        if ((value != null) && value.equals(caretColor)) {
            return;
        }

        caretColor = value;
        repaint();
    }

    public Color getShadowColor() { return shadowColor; }

    public void setShadowColor(Color value) {
        if ((value != null) && value.equals(shadowColor)) {
            return;
        }

        shadowColor = value;
        repaint();
    }

    // Maps the style's wrap mode (0 char, 1 truncate, 2 word) to the widget's wrap codes (43, 45, 44)
    public int getWrap() {
        // The wrap mode is read from the model's default style rather than kept in this view.
        int style = text.styles.getDefaultStyle().getWrap();

        switch (style) {
            case 0:

                return CHAR;

            case 1:

                return TRUNCATE;

            case 2:
            default:

                return WORD;
        }
    }

    /**
     * The reverse of getWrap: widget codes become Style wrap modes, and unknown values fall back
     * to word wrap. getDefaultStyle returns a copy, so the change takes effect only when it is
     * written back through setDefaultStyle, and that happens only when the mode differs.
     */
    public void setWrap(int value) {
        int newWrap;

        switch (value) {
            case CHAR:
                newWrap = 0;

                break;

            case TRUNCATE:
                newWrap = 1;

                break;

            case WORD:
            default:
                newWrap = 2;

                break;
        }

        Style defaultStyle = getDefaultStyle();

        if (defaultStyle.getWrap() != newWrap) {
            defaultStyle.setWrap(newWrap);
            setDefaultStyle(defaultStyle);
            repaint();
        }
    }

    public int getAlign() { return text.styles.getDefaultStyle().getAlign(); }

    /**
     * Follows the same copy, change and write-back pattern as setWrap, and does nothing when the
     * alignment is unchanged.
     */
    public void setAlign(int value) {
        int oldValue = getAlign();

        if (value != oldValue) {
            Style defaultStyle = getDefaultStyle();
            defaultStyle.setAlign(value);
            setDefaultStyle(defaultStyle);
            repaint();
        }
    }

    /**
     * Plain and boxed views are transparent and differ only in the border; filled is an opaque
     * boxed view. Unknown codes change nothing but still repaint.
     */
    public void setStyle(int value) {
        switch (value) {
        case BOXED: // boxed
        case PLAIN: // plain
            setTransparent(true);
            setBoxed(value == BOXED);
            break;
        case FILLED: // filled
            setTransparent(false);
            setBoxed(true);
            break;
        }

        repaint();
    }

    /**
     * The same mapping that getTextProperties writes: no border gives PLAIN, a border gives BOXED
     * when transparent and FILLED when opaque.
     */
    public int getStyle() {
        if (isSet(F_BOXED)) {
            return (transparent?
                BOXED :
                FILLED
            );
        } else {
            return PLAIN;
        }
    }

    public final int getCaret() { return positions[CARET]; }
    public final int getSelectionStart() { return positions[SELECTION_START]; }
    public final int getSelectionEnd() { return positions[SELECTION_END]; }

    /**
     * Returns the end of the selection opposite the caret; for a selection 5..9 it gives 5 with
     * the caret at 9 and 9 with the caret at 5. With an empty selection both ends are the caret.
     */
    public synchronized int getSelectionPivot() {
        if (positions[CARET] == positions[SELECTION_END]) {
            return positions[SELECTION_START];
        } else {
            return positions[SELECTION_END];
        }
    }

    /**
     * Never negative, because select always stores the bounds in order.
     */
    public int selectionLength() {
        return positions[SELECTION_END] - positions[SELECTION_START];
    }

    public String getSelection() {
        return text.substring(positions[SELECTION_START], positions[SELECTION_END]);
    }

    /**
     * Maps a point to a text index. Below all laid-out lines it gives the text length; below the
     * bottom of the nearest line it gives that line's pos1, capped at the character count;
     * otherwise scanLine finds the character under the x coordinate.
     */
    public int locateHit(int sx, int sy) {
        Line line = locateLineContainingY(sy);
        if (line == null) {
            return text.length();
        } else {
            if (sy > line.y + line.height)
                // Return pos1 rather than posV (posV doesn't count trailing EOLs or spaces)
                return Math.min(line.pos1, text.count);
            else
                return scanLine(line, null, LOCATE, (float)sx, line.posV);
        }
    }

    public void setFontFamily(FontFamily value) {
        Style defaultStyle = getDefaultStyle();
        defaultStyle.setFontFamily(value);
        setDefaultStyle(defaultStyle);
    }

    /**
     * Returns a copy; changing it has no effect until it is passed to setDefaultStyle.
     */
    public Style getDefaultStyle() {
        return (Style) text.styles.getDefaultStyle().clone();
    }

    public void setDefaultStyle(Style s) {
        text.styles.setDefaultStyle(s);
    }

    /**
     * Applies the change to the current selection; with an empty selection start equals end.
     */
    public void applyStyleChange(StyleChange change) {
        applyStyleChange(change, positions[SELECTION_START], positions[SELECTION_END]);
    }

    public void applyStyleChange(StyleChange change, int start, int end) {
        text.applyStyleChange(change, start, end);
    }

    public byte[] getRichText() {
        return text.getRichText();
    }

    public void setRichText(byte[] value) {
        text.setRichText(value);
    }

    public String getEditor() { return "marimba.builder.RichTextBoxWidgetEditor"; }

    public void getProperties(PropertyList list) {
        super.getProperties(list);
        getTextProperties(list);
    }

    public void setProperties(PropertyList list) {
        super.setProperties(list);
        setTextProperties(list);
    }

    /**
     * Each set call passes the same default that setTextProperties uses when reading the property
     * back, so values left at their default read back unchanged.
     */
    public void getTextProperties(PropertyList list) {
        list.setColor("scrollbarForeground", scrollbarForeground, null);
        list.setColor("scrollbarHilite", scrollbarHilite, null);
        list.setColor("scrollbarBackground", scrollbarBackground, null);
        int style = isSet(F_BOXED) ? (transparent ? BOXED : FILLED) : PLAIN;
        list.setBoolean("savetext", isSet(F_SAVE_TEXT), true);
        list.setBoolean("editable", isSet(F_EDITABLE), true);
        list.setBoolean("selections", isSet(F_SELECTIONS_OK), true);
        list.setBoolean("scrolling", isSet(F_SCROLLING_OK), true);
        list.setInteger("inset", insets.left, 2);
        list.setColor("caretcolor", caretColor, Color.black);
        list.setColor("shadowcolor", shadowColor, Color.white);
        list.setOption("style", styleOptions, style, PLAIN);
        Style defaultStyle = text.styles.getDefaultStyle();
        list.setOption("align", alignOptions, defaultStyle.getAlign(), LEFT);
        // The wrap value is stored as the Style's own mode, which setTextProperties writes
        // straight back into the default style.
        list.setOption("wrap", wrapOptions, defaultStyle.getWrap(), 0);

        // When keyDisplay is false, paint has replaced a resource key with the string it resolves
        // to; the key is put back in the text while the rich text is saved, then the resolved
        // string is restored.
        if (!keyDisplay) {
            // Save the resource key rather than the text it resolved to
            boolean showKey = StringResources.isKey(keyString) && getKey(keyString, false) != keyString;

            if (showKey) {
                text.clear();
                text.insert(keyString, 0);
            }

            // The rich text is saved only while F_SAVE_TEXT is set; otherwise the property gets
            // null.
            list.setByteArray("richText", isSet(F_SAVE_TEXT) ? text.getRichText() : null, null);

            if (showKey) {
                text.clear();
                text.insert(getKey(keyString), 0);
            }
        } else {
            list.setByteArray("richText", isSet(F_SAVE_TEXT) ? text.getRichText() : null, null);
        }

        // The plain "text" property is always written as a single zero byte; setTextProperties
        // reads "text" as a string and uses "richText" whenever that string is empty or the read
        // throws ClassCastException.
        byte[] empty = new byte[1];
        empty[0] = 0;
        list.setByteArray("text", empty, null);
    }

    /**
     * The order of these steps matters. The boxed override reads the current transparent value
     * before the last line recomputes it. The default style is changed in place and not through
     * setDefaultStyle.
     */
    public void setTextProperties(PropertyList list) {
        // The scrollbar colors default to null when the properties are absent.
        scrollbarForeground = list.getColor("scrollbarForeground", null);
        scrollbarHilite = list.getColor("scrollbarHilite", null);
        scrollbarBackground = list.getColor("scrollbarBackground", null);
        setFlag(F_EDITABLE, list.getBoolean("editable", true));
        int style = list.getOption("style", styleOptions, PLAIN);

        // A set "boxed" property overrides the style
        if (list.getBoolean("boxed", false)) {
            style = transparent ? BOXED : FILLED;
        }

        // Both boxed and filled styles draw the border; only plain turns it off.
        setFlag(F_BOXED, style != PLAIN);
        setFlag(F_SELECTIONS_OK, list.getBoolean("selections", true));
        setFlag(F_SCROLLING_OK, list.getBoolean("scrolling", true));
        setFlag(F_SAVE_TEXT, list.getBoolean("savetext", true));
        Style defaultStyle = text.styles.getDefaultStyle();
        defaultStyle.setAlign(list.getOption("align", alignOptions, LEFT));
        defaultStyle.setWrap(list.getOption("wrap", wrapOptions, 0));

        // Text is restored only when saving is on: a non-empty "text" string goes through
        // setOldRichText, otherwise the "richText" bytes are loaded, with an empty array as
        // default.
        if (isSet(F_SAVE_TEXT)) {
            try {
                String oldText = list.getString("text", "");

                if (oldText.length() > 0) {
                    text.setOldRichText(oldText);
                } else {
                    text.setRichText(list.getByteArray("richText", new byte[0]));
                }
            } catch (ClassCastException e) {
                text.setRichText(list.getByteArray("richText", new byte[0]));
            }
        }

        caretColor = list.getColor("caretcolor", Color.black);
        shadowColor = list.getColor("shadowcolor", Color.white);
        // Rebuilds the insets with the same one-pixel top and bottom padding as setInset.
        int inset = list.getInteger("inset", 2);
        insets = new Insets(inset + 1, inset, inset + 1, inset);
        transparent = style != FILLED;
    }

    ////////////////////////////////////////////////////////////

    public TextView() {
        this(new Text());
    }

    /**
     * setText registers the view with the model, and setKeymap points both the root and the
     * pending key state at the shared default keymap.
     */
    public TextView(Text text) {
        directGraphics = WidgetConstants.PC;
        setText(text);
        setKeymap(defaultKeymap);
    }

    /**
     * Copies the widget's font and foreground into the model's default style before the widget is
     * validated, so layout measures with the current font; nothing is done while the view is
     * already valid.
     */
    public void validate() {
        if (!valid) {
            Style defaultStyle = getDefaultStyle();
            defaultStyle.setFont(font);
            defaultStyle.setColor(foreground);
            setDefaultStyle(defaultStyle);
            super.validate();
        }
    }

    /**
     * Saves redrawing after a scroll: it finds runs of lines that start at the same text position
     * in the old and new layout, have only moved vertically and lie above the bottom inset, and
     * moves their pixels with copyArea instead of painting them again. Runs are found one after
     * another from the indexes i and j, and copied lines are marked clean so paintLines skips
     * them.
     */
    void copyLines(Graphics g, int i, int j) {
        Line linesA[] = visibleLines.lines;
        Line linesB[] = newLines.lines;
        int a = visibleLines.lineCount;
        int b = newLines.lineCount;
        int limit = height - insets.bottom;

        for (; i < a && j < b; i++, j++) {
            // Skips lines of the new layout that are neither changed nor moved; they can stay as
            // painted.
            for (; i < a && j < b; i++, j++) {
                Line b2 = linesB[j];
                if(b2.modified || b2.ymodified)
                    break;
            }

            // The next two loops bring the two indexes to lines with the same start position,
            // advancing whichever pool is behind.
            for (; i < a && j < b; i++) {
                Line a2 = linesA[i];
                Line b2 = linesB[j];
                if(a2.pos >= b2.pos)
                    break;
            }

            for (; i < a && j < b; j++) {
                Line a2 = linesA[i];
                Line b2 = linesB[j];
                if(b2.pos >= a2.pos)
                    break;
            }

            // Counts the run of matching lines that only moved and whose old and new extents both
            // end above the bottom limit.
            int count = 0;
            for (; i < a && j < b; i++, j++) {
                Line a2 = linesA[i];
                Line b2 = linesB[j];
                if(a2.pos != b2.pos || !b2.ymodified || a2.y + a2.height >= limit || b2.y + b2.height >= limit)
                    break;
                count++;
            }

            if(count > 0) {
                // s is the vertical shift, old y minus new y; old y 40 and new y 24 give s = 16,
                // and copyArea with dy = -16 moves the pixels up 16.
                int s = linesA[i - 1].y - linesB[j - 1].y;
                Line first = linesA[i - count];
                Line last = linesA[i - 1];
                // When lines move down (s < 0) the later runs are copied first so this copy does
                // not overwrite pixels they still need; when lines move up this run is copied
                // first.
                if(s < 0) {
                    copyLines(g, i, j);
                    g.copyArea(0, first.y, width, (last.y + last.height) - first.y, 0, -s);
                } else if(s > 0) {
                    g.copyArea(0, first.y, width, (last.y + last.height) - first.y, 0, -s);
                    copyLines(g, i, j);
                }

                // Clears the change flags of the copied lines so the following paint leaves them
                // as copied.
                for (; count > 0; count--) {
                    Line b2 = linesB[j - count];
                    b2.ymodified = false;
                    b2.modified = false;
                    linesA[j - count].copy(b2);
                }
            }
        }
    }

    /**
     * If nothing is modified and any pending position is already visible, only the dirty lines are
     * repainted. Otherwise the lines are laid out into newLines, an opaque view tries to move
     * reused lines with copyLines, the pools are swapped and the changed lines painted. The text
     * is locked before the view, the same order paint uses.
     */
    public void update(Graphics g) {
        if(!isSet(F_MODIFIED) && (makePosVisible < 0 || visibleLines.posVisible(makePosVisible, this))) {
            synchronized (text) {
                paintLines(g, false);
            }
        } else {
            synchronized (text) {
                synchronized (this) {
                    if (performLayout() && !transparent)
                        copyLines(g, 0, 0);

                    LinePool lp;
                    lp = visibleLines;
                    visibleLines = newLines;
                    newLines = lp;
                    paintLines(g, false);
                    clearFlag(F_MODIFIED);
                }
            }
        }
    }

    /**
     * Coalesces requests: F_REPAINT stays set until paintLines clears it, so further calls before
     * the next paint do not call super.repaint again.
     */
    public synchronized void repaint() {
        if (!isSet(F_REPAINT)) {
            addFlag(F_REPAINT);
            super.repaint();
        }
    }

    /**
     * Lays out lines from positions[TOP] into newLines until the text end or the bottom limit. For
     * each slot it reuses the new pool's line when it already starts at pos and is unchanged, else
     * copies a matching line from visibleLines, else measures the line afresh. Returns true when
     * some reused line ends up at a different y, which is when update tries copyLines.
     */
    boolean layoutLines() {
        int pos = positions[TOP];
        int top = insets.top;
        int length = text.length();
        int limit = height - insets.bottom;
        boolean flag = false;
        LinePool a = visibleLines;
        LinePool b = newLines;
        StylePool s = text.styles;
        int index = 0;
        styleIndex = s.findStyleIndexFor(pos);
        // The loop runs while pos equals the length too, so the empty last line after a trailing
        // newline also gets a slot.
        while (pos <= length) {
            Line nline = b.getLineAt(index);
            Line oline = a.getLineAt(index++);

            int opos = pos;
            Style style = s.getStyleAt(styleIndex);
            // Lines wrap at the width minus the style's right margin and the right inset.
            float maxX = (float)width - style.rightMargin - insets.right;

            if((nline.pos == pos) && !nline.modified) {
                pos = nline.pos1;
                if(nline.y != top) {
                    nline.ymodified = true;
                    nline.modified = true;
                    nline.y = top;
                    flag = true;
                }
                nline.styleIndex = styleIndex;
            } else {
                // A line found in visibleLines is copied with its measurements and only
                // repositioned, so it is not measured again.
                if(!nline.modified && ((oline = a.findLineAt(pos)) != null)) {
                    nline.copy(oline);
                    pos = nline.pos1;
                    flag = true;
                    nline.ymodified = true;
                    nline.styleIndex = styleIndex;
                } else {
                    nline.pos = pos;
                    pos = measureLine(nline, maxX, length);
                }

                nline.modified = true;
                nline.y = top;
            }

            // Moves styleIndex past style runs that end at or before pos; reused lines do not go
            // through measureLine, which would otherwise do this.
            while (pos >= s.getStylePosAt(styleIndex + 1))
                styleIndex++;
            top += nline.height;

            // Text that does not end in a newline ends layout here, with pos1 pushed one past the
            // text length; with a trailing newline the loop runs once more for the empty last
            // line.
            if ((pos == length) &&
                // Text doesn't end in a \n
                ((pos == 0) || ! (text.data[pos-1] == '\n'))) {
                nline.pos1++;
                break;
            }

            // A line that consumed nothing would repeat for ever, so layout stops there.
            if(opos == pos) {
                nline.pos1++;
                break;
            }

            if(top >= limit)
                break;
        }
        b.finishLines(index);
        return flag;
    }

    /**
     * A non-null obj is the drag registration from mouseDrag: the view keeps auto-scrolling every
     * 50 ms while autoScroll reports a change and stops otherwise. A null obj is the caret blink:
     * with no selection the caret phase flips and its region is repainted, and the next tick comes
     * 500 ms later while the view has focus.
     */
    public long tick(long l, Object obj) {
        if(obj != null) {
            synchronized(this) {
                if(!autoScrolling || !autoScroll()) {
                    autoScrolling = false;
                    return -1L;
                } else {
                    return l + 50L;
                }
            }
        }
        if((!disabled && isSet(F_EDITABLE)) || editor != null) {
            if(selectionLength() == 0) {
                caretVisible = !caretVisible;
                int caret = getCaret();
                repaintRegion(caret, caret, false);
            }
            if(hasFocus())
                return l + 500L;
        } else {
            // A view that cannot be edited keeps the caret phase on and returns -1 instead of a
            // next time.
            caretVisible = true;
        }
        return -1L;
    }

    /**
     * Sets the top so that pos ends up about top pixels below the upper edge. It walks back one
     * paragraph at a time, measures the wrapped lines from the paragraph start up to pos, and
     * subtracts their heights from the bottom up. With three 16-pixel lines and top 40 it stops at
     * the first of them; with top 60 the 12 pixels left carry over into the previous paragraph.
     * Reaching the start of the text leaves the top at 0.
     */
    protected void scrollTo(int pos, int top) {
        if (disabled || !isSet(F_SCROLLING_OK)) {
            return;
        }

        Text text = this.text;
        Line temp = new Line();
        StylePool s = text.styles;
        int length = text.length();
        int newTop = 0;

        int lineStart;
        for (; pos > 0; pos = lineStart) {
            // p is the first position after the newline found by scanning backward from pos, which
            // is where the paragraph's wrapped lines begin.
            lineStart = text.scan('\n', pos, -1);
            int p = lineStart + 1;
            styleIndex = s.findStyleIndexFor(p);
            int n = 0;
            while (p <= pos) {
                // Both scratch arrays grow together by 10 entries, keeping their indexes aligned.
                if(n >= yvals.length) {
                    int na[] = new int[yvals.length + 10];
                    System.arraycopy(yvals, 0, na, 0, yvals.length);
                    yvals = na;
                    na = new int[posvals.length + 10];
                    System.arraycopy(posvals, 0, na, 0, posvals.length);
                    posvals = na;
                }
                // Lines already on screen are reused as they are; others are measured into a
                // temporary Line.
                Line line = visibleLines.findLineAt(p);
                int lpos = p;
                posvals[n] = p;
                if(line == null) {
                    line = temp;
                    Style style = s.getStyleAt(styleIndex);
                    float maxX = (float)width - style.rightMargin - insets.right;
                    line.pos = p;
                    while (p >= s.getStylePosAt(styleIndex + 1))
                        styleIndex++;
                    p = measureLine(line, maxX, length);
                } else {
                    p = line.pos1;
                }
                yvals[n] = line.height;
                n++;
                // A line that consumed nothing ends the paragraph scan.
                if(lpos == p)
                    break;
            }

            // Subtracts line heights from the line holding pos upward until the pixel budget is
            // used; n stays at or above 0 only when the budget ran out inside this paragraph.
            for (; --n >= 0 && (top -= yvals[n]) > 0;)
                ;
            if(n >= 0) {
                newTop = posvals[n];
                break;
            }
        }

        setTop(newTop);
    }

    /**
     * Lays out once; if the pending position is still not visible, it scrolls so that position
     * sits half the height down and lays out again. makePosVisible is cleared whether or not a
     * scroll was needed.
     */
    protected final boolean performLayout() {
        boolean flag = layoutLines();

        if(makePosVisible >= 0 && !newLines.posVisible(makePosVisible, this)) {
            scrollTo(makePosVisible, height / 2);
            flag = layoutLines();
        }
        makePosVisible = -1;

        return flag;
    }

    /**
     * Draws the lines marked modified, or every line when painting is true, clipped to the area
     * inside the insets, and copies each drawn line into newLines so both pools agree. The caret
     * and selection are drawn only when an editor is set or the view is enabled and editable or
     * selectable, and an empty selection also needs the caret's on phase, which makes the caret
     * blink.
     */
    void paintLines(Graphics graphics, boolean painting) {
        int count = visibleLines.lineCount;
        graphics.clipRect(insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom);
        Line line = null;
        boolean active = (editor != null) || (!disabled && isSet(F_EDITABLE | F_SELECTIONS_OK));
        boolean drawSelection = active && (caretVisible || selectionLength() > 0);
        for (int i = 0; i < count; i++) {
            line = visibleLines.getLineAt(i);
            if (line.modified || painting) {
                paintLine(graphics, line, drawSelection);
                line.modified = false;
                line.ymodified = false;
                newLines.getLineAt(i).copy(line);
            }
        }

        // An opaque view fills the strip between the new and the old bottom of the text with the
        // background, so lines of longer earlier text do not stay on screen.
        int b = bottomY;
        if (line != null) {
            bottomY = line.y + line.height;
        }
        if (!transparent && b > bottomY) {
            graphics.setColor(hilite);
            graphics.fillRect(0, bottomY, width, b - bottomY);
        }

        newLines.finishLines(count);

        if (sbar != null) {
            setScrollbarValues();
        }

        // Clearing F_REPAINT lets the next repaint or setModified call ask for another paint.
        clearFlag(F_REPAINT);
    }

    /**
     * Walks a line from line.pos up to end, capped at posV, across style runs, advancing x the
     * same way measureLine does. Plain characters build up a run that is drawn with one drawChars
     * call; a tab, line break, justified space or overflow ends the run. OUTPUT draws, LOCATE
     * returns the index where x would pass maxX, and POSITION returns x at end.
     */
    protected final int scanLine(Line line, Graphics g, int function, float maxX, int end) {
        StylePool styles = text.styles;

        float justifyGap;

        // Fill justification adds spaceShim only to spaces after the last tab the line holds; with
        // tabs the gap stays 0 until the scan passes line.tabCount tabs.
        if (line.tabCount > 0) {
            justifyGap = 0;
        } else {
            justifyGap = line.spaceShim;
        }

        int runStyleNumber = line.styleIndex;
        Style runStyle = styles.getStyleAt(runStyleNumber);

        float x = line.x;

        if (end > line.posV) {
            end = line.posV;
        }

        char[] data = text.data;

        int i = line.pos;
        int runStart;
        int nextRunStart;

        float newX = 0;

        boolean c0ABatEnd = false;

        int tabCount = 0;

        runLoop:
        while (i < end) {
            DeviceFont font = runStyle.getFont();
            int[] fontWidths = font.getWidths();
            FontMetrics metrics = font.getMetrics();
            nextRunStart = styles.getStylePosAt(runStyleNumber + 1);

            if (nextRunStart > end) {
                nextRunStart = end;
            }

            if (function == OUTPUT) {
                g.setColor(paintingInSelection? getSelForeground() : runStyle.color);
                g.setFont(font);
            }

            // Tab stops are every eight space widths from the left margin plus inset; with a space
            // width of 4 the stop is 32, so x at 10 past the margin moves to 32 past it.
            int tabSize = fontWidths[' '] * 8;
            float runX = x;
            runStart = i;
            charLoop:
            while (i < nextRunStart) {
                char currentChar;

                // An index past the end of the data array ends the scan of the run.
                try {
                    currentChar = data[i];
                } catch (Exception e) {
                    break charLoop;
                }

                switch (currentChar) {
                    case '\t':
                        newX = x + tabSize - (x - runStyle.leftMargin - insets.left) % tabSize;

                        if (!(newX > maxX)) {
                            tabCount++;

                            if (tabCount == line.tabCount) {
                                justifyGap = line.spaceShim;
                            }
                        }

                        break;

                    case '\n':
                    case '\r':
                        c0ABatEnd = true;

                        break;

                    case ' ':
                        newX = x + fontWidths[' '];

                        // A justified space ends the run so it is drawn separately, and the skip
                        // below advances past it by the widened amount.
                        if (justifyGap > 0) {
                            newX += justifyGap;

                            break;
                        }

                        if (!(newX > maxX)) {
                            x = newX;
                            i++;

                            continue charLoop;
                        }

                        break;

                    default:
                        newX = x + metrics.charWidth((int) currentChar);

                        if (!(newX > maxX)) {
                            x = newX;
                            i++;

                            continue charLoop;
                        }

                        break;
                }

                // Flush the pending run before a tab, line end, justified space or overflow
                if (function == OUTPUT && i > runStart) {
                    // Bit 4 of fontFace: embossed text gets a shadow copy
                    if ((runStyle.fontFace & 4) != 0) {
                        g.setColor(shadowColor);
                        g.drawChars(data, runStart, i - runStart, (int) runX + 1, line.y + line.ascent + 1);
                        g.setColor(runStyle.color);
                    }

                    g.drawChars(data, runStart, i - runStart, (int) runX, line.y + line.ascent);
                }

                // After a tab or justified space that still fits, the scan moves past it and
                // starts a new run there; a line break or overflow ends the whole scan.
                if (!c0ABatEnd && !(newX > maxX)) {
                    x = newX;
                    runX = newX;
                    i++;
                    runStart = i;

                    continue charLoop;
                }

                break runLoop;
            }

            if (function == OUTPUT && i > runStart) {
                if ((runStyle.fontFace & 4) != 0) {
                    g.setColor(shadowColor);
                    g.drawChars(data, runStart, i - runStart, (int) runX + 1, line.y + line.ascent + 1);
                    g.setColor(runStyle.color);
                }

                g.drawChars(data, runStart, i - runStart, (int) runX, line.y + line.ascent);
            }

            // Reaching end stops the scan; otherwise the next style run is loaded and scanning
            // goes on.
            if (i == end) {
                break;
            }

            runStyleNumber++;
            runStyle = styles.getStyleAt(runStyleNumber);
        }

        switch (function) {
        case LOCATE:
            // LOCATE rounds to the nearer side of the character it stopped at; for a character
            // spanning x 40 to 50, a click at 46 is past the midpoint 45 and returns the index
            // after it. No rounding happens at the end of the visible text or at a line break.
            if (i < line.posV && !c0ABatEnd && maxX > (x + newX) / 2.0F) {
                i++;
            }

            return i;
        case POSITION:
            return (int) x;
        }

        // OUTPUT has no result and returns 0.
        return 0;
    }

    /**
     * Paints one line in one of three ways: without caret or selection, fully selected, or with a
     * caret or selection covering part of it. In the last case the text is drawn normally, a
     * highlight rectangle is filled over it, and for a non-empty selection the text is drawn again
     * clipped to that rectangle in the selection colors.
     */
    protected void paintLine(Graphics graphics, Line line, boolean drawSelection) {
        int startCaretOrSelection = positions[SELECTION_START];
        int endCaretOrSelection = positions[SELECTION_END];
        int lineStartPos = line.pos;
        int lineEndPos = line.pos1;
        boolean null_selection = startCaretOrSelection == endCaretOrSelection;


        if (!(drawSelection
              && startCaretOrSelection < lineEndPos
              && endCaretOrSelection >= lineStartPos
              && (!null_selection
                  || startCaretOrSelection != lineEndPos
                  || startCaretOrSelection == lineStartPos))) {
            /* Block executed if no selection is drawn,
               if the selection is out of this line's range,
               or if a caret sits at the end of this line
            */
            if (!transparent) {
                graphics.setColor(hilite);
                graphics.fillRect(0, line.y, width, line.height);
            }

            paintingInSelection = false;
            scanLine(line, graphics, OUTPUT, Float.MAX_VALUE, line.posV);

            return;
        }

        // The selection must reach past pos1 to count as covering the whole line; otherwise the
        // partial path below works out exact edges.
        if ((startCaretOrSelection <= lineStartPos) && (endCaretOrSelection > lineEndPos)) {
            // The whole line is selected
            graphics.setColor(getSelBackground());
            graphics.fillRect(insets.left, line.y, width - insets.left - insets.right, line.height);
            paintingInSelection = true;
            scanLine(line, graphics, OUTPUT, Float.MAX_VALUE, line.posV);

            return;
        }


        // Otherwise the caret or selection covers part of this line.
        // Find sel start and end.
        int selectionStartX = -1;
        int selectionEndX = -1;
        // Color the background:
        // For carets, has bg caret color
        // For non-null selections, paints bg in selection background color
        Color backgroundFillColor = null_selection? caretColor : getSelBackground();

        // Each edge is measured only when it falls on this line; an edge left at -1 is replaced by
        // the inset edge below.
        if (startCaretOrSelection >= lineStartPos && startCaretOrSelection <= lineEndPos) {
            selectionStartX = scanLine(line, graphics, POSITION, Float.MAX_VALUE, startCaretOrSelection);
        }

        if (null_selection) {
            selectionEndX = selectionStartX + 2; // caret is two pixels wide
        } else if (endCaretOrSelection >= lineStartPos && endCaretOrSelection < lineEndPos) {
            selectionEndX = scanLine(line, graphics, POSITION, Float.MAX_VALUE, endCaretOrSelection);
        }

        // An opaque view first clears the line from the left inset across.
        if(!transparent) {
            graphics.setColor(hilite);
            graphics.fillRect(insets.left, line.y, width - insets.left, line.height);
        }

        paintingInSelection = false;
        scanLine(line, graphics, OUTPUT, Float.MAX_VALUE, line.posV);

        // A selection that starts before the line runs from the left inset, and one that ends
        // after it runs to the right inset.
        if(selectionStartX < 0)
            selectionStartX = insets.left;
        if(selectionEndX < 0)
            selectionEndX = width - insets.right;

        // The caret bar is drawn only for an editable enabled view or one with an editor; a
        // non-empty selection is drawn in any case.
        if ((!null_selection || editor != null || !disabled && isSet(F_EDITABLE))
            && selectionStartX < selectionEndX) {
            graphics.setColor(backgroundFillColor);
            graphics.fillRect(selectionStartX, line.y, selectionEndX - selectionStartX, line.height);
        }

        if (!null_selection) {
            paintingInSelection = true;
            // The clip is set on a copy of the Graphics, disposed in the finally block, so the
            // caller's clip is left as it was.
            Graphics graphics2 = graphics.create();

            try {
                graphics2.clipRect(selectionStartX, line.y, selectionEndX - selectionStartX, line.height);
                scanLine(line, graphics2, OUTPUT, Float.MAX_VALUE, line.posV);
            } finally {
                graphics2.dispose();
            }
        }

        return;
    }

    protected boolean posVisible(int i) {
        return visibleLines.posVisible(i, this);
    }

    /**
     * The scrollbar works in text positions rather than pixels: its value is the first visible
     * position and its range 0 to length minus 1.
     */
    protected void setScrollbarValues() {
        sbar.setForeground(scrollbarForeground);
        sbar.setHilite(scrollbarHilite);
        sbar.setBackground(scrollbarBackground);
        if (visibleLines != null && text != null) {
            sbar.setParam(visibleLines.pos0, 0, text.length() - 1, 0, 1);
        }
    }

    /**
     * Measures the whole text at the current width, so the preferred width equals the current
     * width and only the height follows the content. Measuring stops if a measureLine call does
     * not move pos forward.
     */
    public Dimension preferredSize() {
        Text text = this.text;
        Line temp = new Line();
        StylePool s = text.styles;
        int pos = 0;
        int length = text.length();
        int top = insets.top;
        // validate runs first so the default style carries the widget's current font before
        // measuring.
        validate();
        styleIndex = s.findStyleIndexFor(pos);
        // Stops before the text length, unlike layoutLines, so no empty line is counted after a
        // trailing newline.
        while (pos < length) {
            Style style = s.getStyleAt(styleIndex);
            temp.pos = pos;
            int opos = pos;
            pos = measureLine(temp, (float)width - style.rightMargin - insets.right, length);
            top += temp.height;
            if (opos == pos)
                break;
        }
        return new Dimension(width, top + insets.bottom);
    }

    /**
     * Throws away every cached line in both pools so the next layout measures all lines again, as
     * needed after a size or font change.
     */
    public synchronized void invalidate() {
        setModified();
        if (visibleLines != null) {
            visibleLines.clear();
            newLines.clear();
        }
        super.invalidate();
    }

    /**
     * The scrollbar is set to non-proportional and filled with the current values at once.
     */
    public void setScrollbar(ScrollbarWidget sbar) {
        this.sbar = sbar;
        if (sbar != null) {
            sbar.setProportional(false);
            setScrollbarValues();
        }
    }

    protected Line locateLineContainingY(int y) {
        return visibleLines.lineContainingY(y);
    }

    /**
     * Prints the on-screen pool and the build pool side by side; slots whose pos is negative are
     * skipped.
     */
    protected void dumpLines() {
        for (int i = 0; i < visibleLines.lineCount || i < newLines.lineCount; i++) {
            System.out.println("Line " + i);

            if (i < visibleLines.lineCount) {
                Line line = visibleLines.getLineAt(i);

                if (line.pos >= 0) {
                    System.out.println("V:\t" + line + "\n    \"" + text.substring(line.pos, line.posV) + "\"");
                }
            }

            if (i < newLines.lineCount) {
                Line line = newLines.getLineAt(i);

                if (line.pos >= 0) {
                    System.out.println("N:\t" + line + "\n    \"" + text.substring(line.pos, line.posV) + "\"");
                }
            }
        }
    }

    ////

    public boolean handleEvent(Event event) {
        int dest = -1;
        int caret = getCaret();

        switch (event.id) {
        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
            // Control with Meta on Tab moves the focus, backwards with Shift; Control-Tab alone
            // returns false so the container can act on it.
            if (event.key == '\t') {
                if (event.controlDown() && event.metaDown()) {
                    if (event.shiftDown()) {
                        previousFocus();
                    } else {
                        nextFocus();
                    }

                    return true;
                } else if (event.controlDown()) {
                    return false;
                }
            }

            // The equality test means these cases apply only when Shift is the only modifier held.
            if (event.modifiers == Event.SHIFT_MASK) {
                switch (event.key) {
                    case Event.DELETE: {
                        handleCommand(event, new KeyboardCommand("Cut", CUT));

                        return true;
                    }

                    case Event.END: {
                        // Shift-End and Shift-Home extend to the end or start of the visual line;
                        // with no laid-out line holding the caret they extend to the end or start
                        // of the text.
                        Line line = visibleLines.lineContainingPos(caret);
                        dest = line == null?text.length():line.posV;

                        break;
                    }

                    case Event.HOME: {
                        Line line = visibleLines.lineContainingPos(caret);
                        dest = line == null?0:line.pos;

                        break;
                    }

                    case Event.UP:
                    case Event.DOWN: {
                        int tCol;

                        // Shift-Up and Shift-Down keep the remembered column. For Up the target is
                        // one before the current line's start, which lies in the previous line; on
                        // the first line that is -1 and the selection extends to 0.
                        if (lineColumn == -1) {
                            lineColumn = text.getColumnFor(caret);
                        }

                        tCol = event.key == Event.UP?(text.getBeginningOfLine(caret) - 1):text.getNextLine(caret);

                        if (tCol >= 0) {
                            dest = text.getPosFor(lineColumn, tCol);
                        } else {
                            dest = 0;
                        }

                        break;
                    }

                    case Event.RIGHT: {
                        dest = Math.min(caret + 1, text.length());

                        break;
                    }

                    case Event.LEFT: {
                        dest = Math.max(caret - 1, 0);

                        break;
                    }

                    case Event.INSERT: {
                        // Shift-Insert pastes but does not return, so the event then continues to
                        // the keymap lookup below.
                        handleCommand(event, new KeyboardCommand("Paste", PASTE));

                        break;
                    }
                }

                if (dest != -1) {
                    extendSelection(dest);

                    return true;
                }
            } else if (event.modifiers == Event.CTRL_MASK) {
                switch (event.key) {
                    case Event.INSERT: {
                        handleCommand(event, new KeyboardCommand("Copy", COPY));

                        return true;
                    }
                }
            }

            // Control with Shift extends the selection by words or to the ends of the text.
            if (event.modifiers == Event.CTRL_MASK + Event.SHIFT_MASK) {
                switch (event.key) {
                    case Event.LEFT: {
                        dest = text.getNextWord(caret, -1);

                        break;
                    }

                    case Event.RIGHT: {
                        dest = text.getNextWordStart(caret);

                        break;
                    }

                    case Event.END: {
                        dest = text.length();

                        break;
                    }

                    case Event.HOME: {
                        dest = 0;

                        break;
                    }
                }

                if (dest != -1) {
                    extendSelection(dest);

                    return true;
                }
            }

            // Meta, or Alt as X sends it, and Control are fed to the keymap as prefix keys first, so
            // a binding such as "\C-a" is found as CONTROL followed by 'a'.
            if ((event.modifiers & (Event.META_MASK | Event.ALT_MASK)) != 0) {
                processKey(event, Keymap.META);
            }

            if (event.controlDown()) {
                processKey(event, Keymap.CONTROL);
            }

            return processKey(event, event.key);

        // Losing focus stops the caret timer, and one more tick flips a visible caret and repaints
        // its region.
        case Event.LOST_FOCUS:
            Timer.master.remove(this);

            if (caretVisible) {
                tick(0L, null);
            }

            return false;

        case Event.GOT_FOCUS:
            // validate runs first so the caret is drawn against a layout that uses the current
            // font.
            validate();
            initCaret();

            return false;

        case Event.MOUSE_MOVE:
        case Event.MOUSE_ENTER:
        case Event.MOUSE_EXIT:
            return super.handleEvent(event);

        default:

            // Other events that carry a KeyboardCommand as their argument run it directly, with no
            // key binding involved.
            if (!(event.arg instanceof KeyboardCommand)) {
                return super.handleEvent(event);
            }

            handleCommand(event, (KeyboardCommand) event.arg);

            return true;
        }
    }

    /**
     * Advances the pending key sequence by one key. An unbound key ends the sequence, inserts the
     * event's character for KEY_PRESS events and returns false; a nested keymap becomes the
     * pending state and the key is consumed; a command ends the sequence and runs.
     */
    protected boolean processKey(Event event, int key) {
        if (keymapState == null) {
            keymapState = keymap;
        }

        KeymapItem parent = keymapState.getKeyParent(key);

        if (parent == null) {
            keymapState = null;

            if (event.id == Event.KEY_PRESS) {
                insert(event.key);
            }
        } else if (parent.isKeymap()) {
            keymapState = (Keymap) parent;
        } else {
            keymapState = null;

            if (parent instanceof KeyboardCommand) {
                ((KeyboardCommand) parent).execute(this, event);
            }
        }

        if (parent == null) {
            return false;
        }

        return true;
    }

    /**
     * Breaks one line starting at line.pos with a right edge of maxX. It sets posV (end of the
     * visible text), pos1 (start of the next line), posE, height, ascent, the start x, the count
     * of tabs that fit and the fill spacing, and returns pos1. It also updates styleIndex to the
     * style run where the next line begins.
     */
    protected final int measureLine(Line line, float maxX, int end) {
        StylePool styles = text.styles;
        line.spaceShim = 0;
        line.tabCount = 0;

        int runStyleNumber = line.styleIndex = styleIndex;
        Style runStyle = styles.getStyleAt(runStyleNumber);

        // Lines start at the left inset plus the style's left margin; the justify step below may
        // move line.x further right.
        float x = line.x = insets.left + runStyle.leftMargin;

        char[] data = text.data;

        int pos = line.pos;

        int runStart;
        int runStop;

        boolean cOABended = false;
        DeviceFont font = runStyle.getFont();
        int[] fontWidths = font.getWidths();
        FontMetrics metrics = font.getMetrics();
        // Height and ascent begin from the first run's font; a run with characters on the line
        // replaces or raises them further down.
        int lineHeight = metrics.getHeight();
        int maxLineAscent = metrics.getAscent();

        // The lastSpace values are a snapshot at the latest space, so word wrap can go back to it
        // with the height and ascent measured up to that point.
        int lastSpacePos = 0;

        int lastSpaceAscent = 0;
        int lastSpaceHeight = 0;
        int spaceRun;
        int spaceCount = 0;

        float lastSpaceX = 0;
        float newX = 0;

        while (pos < end) {
            spaceRun = 0;
            runStop = styles.getStylePosAt(runStyleNumber + 1);

            if (runStop > end) {
                runStop = end;
            }

            int tabSize = fontWidths[' '] * 8;
            runStart = pos;
            charLoop:
            for (; pos < runStop; pos++) {
                char currentChar = data[pos];

                switch (currentChar) {
                    case '\t':
                        newX = x + tabSize - (x - runStyle.leftMargin - insets.left) % tabSize;

                        if (newX > maxX) {
                            break charLoop;
                        }

                        // Counting tabs lets scanLine know when the last tab has passed, and
                        // resetting spaceCount means only spaces after the last tab share the fill
                        // spacing.
                        line.tabCount++;
                        int tabHeight = metrics.getHeight();

                        // Bit 4 of fontFace: embossed text needs one extra pixel
                        if ((runStyle.fontFace & 4) != 0) {
                            tabHeight++;
                        }

                        lineHeight = Math.max(tabHeight, lineHeight);
                        maxLineAscent = Math.max(metrics.getAscent(), maxLineAscent);
                        runStart = pos + 1;
                        spaceCount = 0;
                        spaceRun = 0;

                        break;

                    case '\n':
                    case '\r':
                        cOABended = true;
                        break charLoop;

                    case ' ':
                        // The space is recorded before its width is checked, so a space that
                        // itself overflows still serves as the break point.
                        spaceRun++;
                        lastSpacePos = pos;
                        lastSpaceX = x;

                        newX = x + fontWidths[' '];

                        if (newX > maxX) {
                            break charLoop;
                        }

                        break;

                    default:
                        newX = x + metrics.charWidth((int) currentChar);

                        if (newX > maxX) {
                            break charLoop;
                        }

                        break;
                }

                x = newX;
            }

            // A style run affects the line's height only if it put characters on the line or held
            // the line break; the first run replaces the starting values and later runs can only
            // raise them.
            if (pos - runStart > 0 || cOABended) {
                int newLineHeight = metrics.getHeight();
                int newLineAscent = metrics.getAscent();

                if ((runStyle.fontFace & 4) != 0) {
                    newLineHeight++;
                }

                if (runStart == line.pos) {
                    lineHeight = newLineHeight;
                    maxLineAscent = newLineAscent;
                } else {
                    lineHeight = Math.max(newLineHeight, lineHeight);
                    maxLineAscent = Math.max(newLineAscent, maxLineAscent);
                }
            }

            if (spaceRun > 0) {
                spaceCount += spaceRun;
                lastSpaceAscent = maxLineAscent;
                lastSpaceHeight = lineHeight;
            }

            // Stops at a line break, an overflow or the end; otherwise the next style run is
            // loaded. The overflow test uses the last width computed, which was not committed to
            // x.
            if (cOABended || newX > maxX || pos == end) {
                break;
            }

            runStyleNumber++;
            runStyle = styles.getStyleAt(runStyleNumber);
            font = runStyle.getFont();
            fontWidths = font.getWidths();
            metrics = font.getMetrics();
        }

        // pV is the end of the visible characters; a line break after it is consumed, counting
        // \r\n as one, so in "ab\r\ncd" a line starting at 0 gets pV 2 and the next line starts at
        // 4.
        int pV = pos;

        if (cOABended) {
            if (pos + 1 < end && data[pos] == '\r' && data[pos + 1] == '\n') {
                pos += 2;
            } else {
                pos++;
            }
        }

        switch (runStyle.wrapStyle) {
            case 1: // truncate: skip the rest of the line
                line.posV = pV;
                line.posV = pos;

                // When the line ended at a line break, pos is already past it; otherwise the rest
                // of the source line is skipped along with one \r, \n or \r\n after it.
                if (!cOABended) {
                    while (pos < end && data[pos] != '\n' && data[pos] != '\r') {
                        pos++;
                    }

                    if (pos < end && data[pos] == '\r') {
                        pos++;
                    }

                    if (pos < end && data[pos] == '\n') {
                        pos++;
                    }
                }

                line.pos1 = pos;
                line.posE = pos;

                break;

            case 2: // word wrap

                // Word wrap goes back only when a space was seen and the line overflowed; a single
                // word too long for the line breaks at the character that did not fit, as in char
                // wrap. For "hello world" overflowing inside "world", posV becomes 5 at the space
                // and pos1 6 after it.
                if (spaceCount > 0 && newX > maxX) {
                    // We've gone over the end, so go back to the last space
                    line.posE = pos;
                    line.posV = lastSpacePos;
                    pos = lastSpacePos;
                    x = lastSpaceX;
                    lineHeight = lastSpaceHeight;
                    maxLineAscent = lastSpaceAscent;
                    // Back the current style up to the right spot
                    while (styles.getStylePosAt(runStyleNumber) > pos) {
                        runStyleNumber--;
                    }
                    // Skip the spaces at the break
                    while (pos < end && data[pos] == ' ') {
                        pos++;
                    }

                    // Steps the style index forward again past runs that end before the next
                    // line's start, so styleIndex is right for the next call.
                    while (pos >= styles.getStylePosAt(runStyleNumber + 1)) {
                        runStyleNumber++;
                    }

                    line.pos1 = pos;
                } else {
                    line.pos1 = pos;
                    line.posE = pos;
                    line.posV = pV;
                }

                break;

            default:
                line.pos1 = pos;
                line.posE = pos;
                line.posV = pV;

                break;
        }

        // Justification works from x, the width actually used: with maxX 200 and x 140, center
        // adds 30 and right adds 60. Fill spreads the spare width over the gaps between spaces
        // only on lines that wrapped, so 30 spare pixels and 4 spaces give 10 per gap, and the
        // last line of a paragraph is not stretched.
        switch (runStyle.justifyStyle) {
            case CENTER: // center
                line.x += ((maxX - x) / 2);

                break;

            case RIGHT: // right
                line.x += (maxX - x);

                break;

            case FILL: // fill

                if (spaceCount > 1 && newX > maxX) {
                    line.spaceShim = (maxX - x) / (spaceCount - 1);
                }

                break;
        }

        line.height = (short) lineHeight;
        line.ascent = (short) maxLineAscent;
        // Leaves styleIndex at the run where the next line begins, ready for the next call.
        styleIndex = runStyleNumber;

        return pos;
    }

    /**
     * The new mark goes to the front of the list and is moved by the notify methods until
     * clearMarks detaches it.
     */
    public Mark getMark(int value) {
        Mark m = new Mark(this, value);
        m.next = markList;
        markList = m;

        return m;
    }

    /**
     * Detaches each mark by clearing its view and then drops the whole list.
     */
    void clearMarks() {
        Mark m = markList;
        markList = null;

        while (m != null) {
            m.view = null;
            m = m.next;
        }
    }

    /**
     * Puts the range in order, ignores an empty range that comes from a delete, marks the lines of
     * both pools in the range dirty and asks for a relayout.
     */
    protected void dirtyRegion(int a, int b, boolean fromDelete) {
        if(a > b) {
            int i = a;
            a = b;
            b = i;
        } else if(fromDelete && a == b) {
            return;
        }

        if(visibleLines != null) {
            visibleLines.dirtyRegion(a, b);
            newLines.dirtyRegion(a, b);
            setModified();
        }
    }

    /**
     * Only positions strictly after pos move by length; a caret at 10 stays at 10 for an insert at
     * 10 and becomes 13 for a 3-character insert at 4. insert then moves the caret past the new
     * text itself, and marks follow the same rule.
     */
    protected void notifyInsert(int pos, int length) {
        int i = 0;
        do {
            if(pos < positions[i]) {
                positions[i] += length;
            }
            i++;
        } while(i < NPOS);

        for (Mark m = markList; m != null; m = m.next) {
            if (pos < m.pos) {
                m.pos += length;
            }
        }

        visibleLines.notifyInsert(pos, length);
        newLines.notifyInsert(pos, length);
        setModified();
        initCaret();
    }

    /**
     * Positions at or after the end of the deleted range move back by length, and those inside it
     * collapse to pos. Deleting 3 characters at 5 takes 10 to 7, 6 to 5, and leaves 5 at 5.
     */
    protected void notifyDelete(int pos, int length) {
        int end = pos + length;
        int i = 0;
        do {
            if (end <= positions[i]) {
                positions[i] -= length;
            } else if(pos < positions[i] && end >= positions[i]) {
                positions[i] = pos;
            }
        } while(++i < NPOS);

        for (Mark m = markList; m != null; m = m.next) {
            if (end <= m.pos) {
                m.pos -= length;
            } else if (pos < m.pos && end >= m.pos) {
                m.pos = pos;
            }
        }

        visibleLines.notifyDelete(pos, length);
        newLines.notifyDelete(pos, length);
        setModified();
        initCaret();
    }

    public void paint(Graphics g) {
        PlayerPanel playerPanel = getPlayerPanel();

        if (playerPanel == null) {
            return;
        }

        // While the panel is editing, the raw resource key is shown so it can be edited; otherwise
        // the text is saved in keyString and replaced by the string the key resolves to, when that
        // differs.
        if(playerPanel.editing())  {
            if(!keyDisplay) {
                keyDisplay = true;

                if (StringResources.isKey(keyString)) {
                    String str = getKey(keyString, false);

                    if (str != keyString) {
                        text.clear();
                        text.insert(keyString, 0);
                    }
                }
            }
        } else if(keyDisplay) {
            keyDisplay = false;
            keyString = getText();

            if (StringResources.isKey(keyString)) {
                String str = getKey(keyString, false);

                if (str != keyString) {
                    text.clear();
                    text.insert(str, 0);
                }
            }
        }

        if (!transparent) {
            g.setColor(hilite);
            g.fillRect(0, 0, width, height);
        }

        if (isSet(F_BOXED)) {
            // The field border is drawn in the parent's background color.
            g.setColor(parent.background);
            Bevel.drawFieldBorder(g, 0, 0, width, height);
        }

        // With no lines laid out yet, update performs the first layout and paints it.
        if (visibleLines.lineCount == 0) {
            update(g);

            return;
        }

        // The same two paths as update, but every line is painted because the whole area was
        // cleared above.
        if(!isSet(F_MODIFIED) && (makePosVisible < 0 || visibleLines.posVisible(makePosVisible, this))) {
            synchronized (text) {
                paintLines(g, true);
            }
        } else {
            synchronized (text) {
                synchronized (this) {
                    performLayout();
                    LinePool lp = visibleLines;
                    visibleLines = newLines;
                    newLines = lp;
                    paintLines(g, true);
                    clearFlag(F_MODIFIED);
                }
            }
        }
    }

    /**
     * Extends the selection from the pivot to the point, widened by the click level. While the
     * pointer is above or below the view and more text lies that way, the view registers with the
     * timer, passing itself as the object so tick treats the call as auto-scroll; once back
     * inside, the registration is removed.
     */
    public boolean mouseDrag(Event event, int x, int y) {
        int position = locateHit(x, y);

        if((!disabled && isSet(F_SELECTIONS_OK)) || editor != null) {
            select(pivot, position, level);
            if(((y >= 0) || visibleLines.posVisible(0, this)) &&
                ((y <= height - insets.bottom) || visibleLines.posVisible(text.length(), this))) {
                synchronized(this) {
                    if(autoScrolling) {
                        autoScrolling = false;
                        Timer.master.remove(this, this);
                    }
                }
            } else {
                synchronized(this) {
                    if(!autoScrolling) {
                        Timer.master.add(this, System.currentTimeMillis(), this);
                        autoScrolling = true;
                    }
                }
                sx = x;
                sy = y;
            }
        }

        return false;
    }

    public boolean mouseDown(Event event, int x, int y) {
        // Clicks with Meta held are not handled here.
        if(event.metaDown()) {
            return false;
        }

        if (focusInterest() || isSet(F_SELECTIONS_OK)) {
            requestFocus();
        }
        level = event.clickCount;
        // Shift-click keeps the far end of the current selection as the pivot: with a selection
        // 10..20 and a click at 12, below the midpoint 15, the pivot is 20 and the drag extends
        // from there.
        if(event.shiftDown()) {
            int newPivot = locateHit(x, y);

            int end = positions[SELECTION_END];
            int start = positions[SELECTION_START];
            pivot = newPivot < (start + end) / 2?end:start;
            initCaret();

            return mouseDrag(event, x, y);
        }

        // A plain click collapses the selection at the hit point, then widens it to a word, line
        // or all text for multi-clicks.
        pivot = locateHit(x, y);
        select(pivot, pivot, level);
        initCaret();

        return false;
    }

    /**
     * Releasing the mouse stops any auto-scroll and restarts the caret blink.
     */
    public boolean mouseUp(Event event, int x, int y) {
        initCaret();
        synchronized(this) {
            if(autoScrolling) {
                autoScrolling = false;
                Timer.master.remove(this, this);
            }
        }

        return false;
    }

    /**
     * Above the view the top moves up by the overshoot plus 16 pixels; below it, the position
     * overshoot plus 16 pixels down from the top is scrolled to sit 5 pixels under the top inset.
     * The drag is then repeated at the same point to extend the selection into the newly shown
     * text. The result is whether the view was modified, which keeps the timer running.
     */
    public boolean autoScroll() {
        if(sy < 0) {
            scrollTo(positions[TOP], 16 + -sy);
        } else if(sy > height - insets.bottom) {
            scrollTo(locateHit(0, sy - (height - insets.bottom) + 16), insets.top + 5);
        }

        boolean wasModified = isSet(F_MODIFIED);
        repaint();
        mouseDrag(null, sx, sy);

        return wasModified;
    }

    /**
     * Shows the caret at once if it is hidden and the view has focus, then schedules a blink tick
     * 500 ms later.
     */
    private void initCaret() {
        if(!caretVisible && hasFocus()) {
            tick(0L, null);
        }
        if(valid && (!disabled && isSet(F_EDITABLE)) || editor != null) {
            Timer.master.add(this, System.currentTimeMillis() + 500L, null);
        }
    }

    public boolean focusInterest() {
        if((!disabled) && isSet(F_EDITABLE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one command. Only the two vertical line moves set navigational, so every other command
     * clears the remembered column.
     */
    protected void handleCommand(Event event, KeyboardCommand command) {
        boolean navigational = false;

        switch (command.getCode()) {
        case NEXT_LINE:
            handleNextLine();
            navigational = true;

            break;

        case PREVIOUS_LINE:
            handlePreviousLine();
            navigational = true;

            break;

        case BACKWARD_CHAR:
            setCaret(getCaret() - 1);

            break;

        case FORWARD_CHAR:
            setCaret(getCaret() + 1);

            break;

        case PREVIOUS_PAGE:
            scrollPage(-1, true);

            break;

        case NEXT_PAGE:
            scrollPage(1, true);

            break;

        case BEGINNING_OF_BUFFER:
            setCaret(0);

            break;

        case END_OF_BUFFER:
            setCaret(text.length());

            break;

        case BACKWARD_WORD:
            setCaret(text.getNextWord(getCaret(), -1));

            break;

        case FORWARD_WORD:
            setCaret(text.getNextWord(getCaret(), 1));

            break;

        case FORWARD_WORD_START:
            setCaret(text.getNextWordStart(getCaret()));

            break;

        case BEGINNING_OF_LINE:
            setCaret(text.getBeginningOfLine(getCaret()));

            break;

        case END_OF_LINE:
            setCaret(text.getEndOfLine(getCaret()));

            break;

        case BEGINNING_OF_VIEW_LINE:
        case END_OF_VIEW_LINE: {
            Line line = visibleLines.lineContainingPos(getCaret());

            if (line != null) {
                setCaret((command.getCode() == BEGINNING_OF_VIEW_LINE)?line.pos:line.posV);
            }

            break;
        }

        case SELF_INSERT:
            insert(event.key);

            break;

        case DELETE_PREVIOUS_CHAR:
            delete(-1);

            break;

        case DELETE_NEXT_CHAR:
            delete(1);

            break;

        case KILL_TO_EOL: {
            int caret = getCaret();
            int end = text.getEndOfLine(caret);

            // At the end of a line, kill the line break
            if (end == caret) {
                // At the end of a line the line break itself is deleted; at the very end of the
                // text end goes past it and delete does nothing.
                end++;
            }

            deleteTo(end);

            break;
        }

        case DELETE_NEXT_WORD:
            deleteTo(text.getNextWord(getCaret(), 1));

            break;

        case DELETE_PREVIOUS_WORD:
            deleteTo(text.getNextWord(getCaret(), -1));

            break;

        case MAKE_ITALICS:
            applyStyleChange(new StyleChange().makeItalic());

            break;

        case MAKE_BOLD:
            applyStyleChange(new StyleChange().makeBold());

            break;

        case MAKE_EMBOSS:
            applyStyleChange(new StyleChange().makeEmbossed());

            break;

        case MAKE_LARGER:
            applyStyleChange(new StyleChange().changeFontSize(1));

            break;

        case MAKE_SMALLER:
            applyStyleChange(new StyleChange().changeFontSize(-1));

            break;

        case MAKE_PLAIN:
            applyStyleChange(new StyleChange().makePlain());

            break;

        case NEWLINE_AND_BACKUP:
            // Inserts the newline and moves the caret back before it, so the newline ends up after
            // the caret.
            insert('\n');
            setCaret(getCaret() - 1);

            break;

            // If no selection, don't overwrite the clipboard
        case COPY:

            if (selectionLength() > 0) {
                Environment.setClipboard(StringUtil.convertToDefault(getSelection(), getEncoding()));
            }

            break;

        case CUT:

            if (selectionLength() > 0) {
                Environment.setClipboard(StringUtil.convertToDefault(getSelection(), getEncoding()));
            }

            // deleteSelection does nothing when the selection is empty, so a cut with nothing
            // selected changes neither the clipboard nor the text.
            deleteSelection();

            break;

        case PASTE: {
            // This local variable hides the text field inside the block; only String clipboard
            // contents are pasted.
            Object text = Environment.getClipboard();

            if ((text != null) && (text instanceof String)) {
                insert(StringUtil.convertFromDefault((String) text, getEncoding()));
            }

            break;
        }

        case DUMP_LINES:
            dumpLines();

            break;

        case SCROLL_LINE_UP:
        case SCROLL_LINE_DOWN: {
            scrollLine(command.getCode()==SCROLL_LINE_UP? -1 : 1);

            break;
        }
        case DUMP_STYLES:
            text.styles.dumpStyles();

            break;
        }

        if(!navigational)
            lineColumn = -1;
    }

    /**
     * Orders the ends, widens them by click count and stores the result; reversed remembers that
     * the drag went backwards so the caret lands at the start in that case. Level 3 also takes in
     * the line's trailing newline when one follows, and any level above 3 selects the whole text.
     */
    public void select(int p0, int p1, int level) {
        Presentation presentation = getPresentation();
        if(presentation != null)
            presentation.takeSelection(this);
        boolean reversed = p0 > p1;
        if(reversed) {
            int temp = p0;
            p0 = p1;
            p1 = temp;
        }

        // level is the click count: 2 selects words, 3 lines, more the whole text
        switch(level) {
        case 0:
        case 1:
            break;

        case 2:
            p0 = text.getWordEnd(p0, -1);
            p1 = text.getWordEnd(p1, 1);
            break;

        case 3:
            p0 = text.getBeginningOfLine(p0);
            p1 = text.getEndOfLine(p1);
            if(p1 < text.length())
                p1++;
            break;

        default:
            p0 = 0;
            p1 = text.length();
            break;
        }

        select(p0, p1);
        positions[CARET] = reversed?p0:p1;
    }

    /**
     * Does nothing when the bounds are unchanged. Overlapping old and new selections repaint only
     * the changed strips at each end, so going from 10..20 to 10..25 repaints only 20..25;
     * disjoint selections repaint both ranges in full. The caret is not changed here.
     */
    public synchronized void select(int start, int end) {
        int positions[] = this.positions;
        if(start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        if(start == positions[SELECTION_START] && end == positions[SELECTION_END])
            return;
        if(positions[SELECTION_END] >= start && positions[SELECTION_START] <= end) {
            repaintRegion(positions[SELECTION_START], start, true);
            repaintRegion(positions[SELECTION_END], end, true);
        } else {
            repaintRegion(positions[SELECTION_START], positions[SELECTION_END], false);
            repaintRegion(start, end, false);
        }
        positions[SELECTION_START] = start;
        positions[SELECTION_END] = end;
    }

    public void clearSelection() {
        select(0, 0);
    }

    /**
     * Keeps the pivot end fixed, moves the caret end to pos and asks for pos to be scrolled into
     * view.
     */
    public synchronized void extendSelection(int pos) {
        select(getSelectionPivot(), pos);
        positions[CARET] = pos;
        makePosVisible = pos;
    }

    public void deleteSelection() {
        if (selectionLength() > 0) {
            // delete always removes a non-empty selection first whatever the length, so 1 here
            // only meets delete's range check.
            delete(1);
        }
    }

    void handleNextLine() {
        int caret = getCaret();

        if (lineColumn == -1) {
            lineColumn = text.getColumnFor(caret);
        }

        // The caret moves only when tCol is positive.
        int tCol = text.getNextLine(caret);

        if (tCol > 0) {
            setCaret(text.getPosFor(lineColumn, tCol));
        }
    }

    protected void handlePreviousLine() {
        int caret = getCaret();

        if (lineColumn == -1) {
            lineColumn = text.getColumnFor(caret);
        }

        int tCol = text.getBeginningOfLine(caret);
        setCaret(text.getPosFor(lineColumn, tCol - 1));
    }

    /**
     * Down makes the second visible line the top. Up passes top 0 to scrollTo, whose first
     * subtraction already ends the walk, so the top becomes the start of the line holding the
     * position before the first visible line.
     */
    public void scrollLine(int count) {
        if (disabled || !isSet(F_SCROLLING_OK)) {
            return;
        }

        if(count > 0) {
            if(visibleLines.lineCount > 1) {
                setTop(visibleLines.getLineAt(1).pos);
            }
        } else {
            Line l = visibleLines.getLineAt(0);
            if(l.pos > 0) {
                scrollTo(l.pos - 1, 0);
            }
        }
    }

    public void scrollAbsolute(int pos, int top) {
        scrollTo(pos, top);
    }

    public void scrollPage(int count, boolean moveCaret) {
        if (disabled || !isSet(F_SCROLLING_OK)) {
            return;
        }

        // Forward makes the last visible line the top, but only when text continues past it.
        // Backward scrolls so the current first line sits one line height above the bottom, which
        // shows the previous screen with one line overlapping.
        if(count > 0) {
            if(visibleLines.lineCount > 1) {
                Line l = visibleLines.getLineAt(visibleLines.lineCount - 1);
                if(l.pos1 < text.length())
                    setTop(l.pos);
            }
        } else {
            if(visibleLines.lineCount > 0) {
                Line l = visibleLines.getLineAt(0);
                scrollTo(l.pos, height - l.height);
            }
        }

        if(moveCaret) {
            // setTop has already updated positions[TOP], so the caret lands on the new first line.
            setCaret(positions[TOP]);
        }
    }

    public void scrollPage(int count) {
        scrollPage(count, false);
    }

    /**
     * Works like repaint and also sets F_MODIFIED, which sends the next update through a full
     * relayout; the first check outside the lock skips views already marked.
     */
    protected void setModified() {
        if(isSet(F_MODIFIED))
            return;

        synchronized(this) {
            addFlag(F_MODIFIED);
            if(!isSet(F_REPAINT)) {
                addFlag(F_REPAINT);
                super.repaint();
            }
        }
    }

    protected void notifyDirtyRegion(int i, int j) {
        dirtyRegion(i, j, false);
    }

    /**
     * Marks lines dirty only in visibleLines and leaves F_MODIFIED unset, so update takes its fast
     * path and repaints just those lines without a new layout.
     */
    protected void repaintRegion(int x1, int x2, boolean empty) {
        if(x1 > x2) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        } else if(empty && x1 == x2)
            return;

        if(visibleLines != null)
            visibleLines.dirtyRegion(x1, x2);
        repaint();
    }

    /**
     * Setting a keymap also drops any half-entered key sequence.
     */
    public void setKeymap(Keymap km) {
        keymapState = km;
        keymap = km;
    }

    /**
     * Each call replaces this view's keymap with a fresh one built from the default, so bindings
     * made through an earlier call are dropped.
     */
    public Keymap getSettableKeymap() {
        return keymap = Keymap.getSparseKeymap(defaultKeymap);
    }

    /**
     * Ignored unless the view is enabled and editable or has an editor; any selection is replaced,
     * and the caret ends after the inserted string.
     */
    public void insert(String str) {
        if (editor == null && (disabled || !isSet(F_EDITABLE))) {
            return;
        }

        deleteSelection();
        text.insert(str, getCaret(), str.length());
        setCaret(getCaret() + str.length());
    }

    public void insert(int ch) {
        if (editor == null && (disabled || !isSet(F_EDITABLE))) {
            return;
        }

        deleteSelection();
        text.insert(ch, getCaret());
        setCaret(getCaret() + 1);
    }

    /**
     * A target before the caret gives a negative length, which deletes backward.
     */
    public void deleteTo(int position) {
        delete(position - getCaret());
    }

    /**
     * A non-empty selection is deleted whatever the length. Otherwise the range from the caret
     * must stay inside the text or nothing happens; a backward delete moves the caret back and
     * asks for the position just before it to be visible.
     */
    public void delete(int length) {
        if (editor == null && (disabled || !isSet(F_EDITABLE))) {
            return;
        }

        int caret = getCaret();

        if (selectionLength() > 0) {
            text.delete(getSelectionStart(), (selectionLength()));
        } else if ((caret + length >= 0) && (caret + length <= text.length())) {
            text.delete(caret, length);

            if (length < 0) {
                setCaret(caret + length);
                makePosVisible = caret + length - 1;
            }
        }
    }

    /**
     * Marks the view modified only when the top actually changes.
     */
    void setTop(int t) {
        if(t != positions[TOP]) {
            positions[TOP] = t;
            setModified();
        }
    }

    /**
     * Clamps the value to the text, so -3 gives 0; it then collapses the selection there, asks for
     * the position to be visible and restarts the blink.
     */
    public void setCaret(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > text.length()) {
            value = text.length();
        }

        select(value, value);
        positions[CARET] = value;
        makePosVisible = value;
        initCaret();
    }

    protected final void addFlag(int flag) { flags |= flag; }
    protected final void clearFlag(int flag) { flags &= ~flag; }

    protected final void setFlag(int flag, boolean set) {
        if (set) {
            addFlag(flag);
        } else {
            clearFlag(flag);
        }
    }

    /**
     * True when any bit of the mask is set, which paintLines relies on when it tests two flags at
     * once.
     */
    protected final boolean isSet(int flag) {
        if ((flags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The model being shown; setText swaps it and keeps the view registered only with the current
     * one.
     */
    protected Text text;
}
