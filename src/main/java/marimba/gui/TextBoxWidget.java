/*
 * A single-line text field widget that keeps its characters in a growable char buffer of which
 * only the first len are live, plus a selection range from selStart to selEnd and a separate caret
 * position. handleEvent turns keyboard and mouse input into calls to select, focus, insert and
 * delete, which change that state and call repaintText when something visible changed. focus keeps
 * the caret inside the box by adjusting scrollx for left-aligned text, and x2pos and paint share
 * the same alignment arithmetic, so clicks map back to the characters as drawn. While focused and
 * editable, the master Timer calls tick to blink the caret. paint also switches the buffer between
 * a key string shown in the builder and the looked-up text shown at runtime, and getProperties and
 * setProperties persist text, style, alignment, shadow colour and echo character.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Environment;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * Text box component with selection, caret and clipboard support.
 */

public class TextBoxWidget extends TextWidget implements TimerClient {

    /**
     * Text alignment: 11 left, 12 right, 10 center.
     */
    public int align = LEFT;
    /**
     * Maps the persisted alignment words to the alignment constants, so getProperties and
     * setProperties store align as a word rather than a number.
     */
    protected static Options alignOptions = new Options();
    static {
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        alignOptions.add("center", CENTER);
    }

    /**
     * Text box style: 24 plain, 23 boxed, 26 filled, 25 underline.
     */
    public int style = PLAIN;
    /**
     * Maps the persisted style words to the style constants; getProperties and setProperties use
     * it to read and write style by name.
     */
    protected static Options styleOptions = new Options();
    static {
        styleOptions.add("plain", PLAIN);
        styleOptions.add("boxed", BOXED);
        styleOptions.add("filled", FILLED);
        styleOptions.add("underline", UNDERLINE);
    }

    /**
     * Whether to save the text. If set to false, the text will still be visible at runtime, but the .dis file will not store it.
     */
    public boolean savetext = true;

    /**
     * Color to use for shadow.
     */
    public Color shadowColor;

    /**
     * Length of the text string.
     */
    public int len;

    /**
     * Text.
     */
    public char text[] = new char[4];

    /**
     * Start of selection.
     */
    public int selStart;

    /**
     * End of selection.
     */
    public int selEnd;

    /**
     * Location of caret.
     */
    public int caretPos;

    /**
     * Visibility of caret.
     */
    public boolean caretVisible;

    /**
     * Character used to hide typing (eg: password type text box)
     */
    public Character echoCharacter;

    /**
     * Wether or not the widget is showing the key (Locale independent string)
     */
    protected boolean keyDisplay = true;

    /**
     * Text color (may differ from foreground color when disabled)
     **/
    protected Color textColor = foreground;

    /**
     * Scroll amount.
     */
    protected int scrollx;

    /**
     * Selection depth.
     */
    protected int selDepth;

    /**
     * Initial point of active selection.
     */
    protected int selPos;

    /**
     * Was mouse down here?
     */
    protected boolean mouseDownFocus;

    /**
     * The text that will be displayed when the builder is not editing it.
     *
     * Note: might be localizable string, depending on locale sensitive flag.
     */
    protected String keyString = "";

    /**
     * Last locale.
     */
    protected Object lastLocale = null;


    public TextBoxWidget() {
        // The default widget starts with the text "TextBox".
        this("TextBox");
    }

    public TextBoxWidget(String s) {
        // New widgets made from a string are editable and use the FILLED style.
        this(s, true, FILLED);
    }

    public TextBoxWidget(String s, boolean editable, int style) {
        // setText runs before editable and style are assigned, so its focus call still sees the
        // field defaults for those two values.
        setText(s);
        this.editable = editable;
        this.style = style;
    }

    /**
     * Get text string.
     */
    public String getText() {
        // Only the first len chars are copied, because the buffer is usually longer than the live
        // text.
        return new String(text, 0, len);
    }

    /**
     * Set the text string/set the key.
     */
    public void setText(String str) {
        if (str == null) {
            str = "";
        }

        // An unchanged string keeps the buffer and only collapses the selection to the end via
        // select(len).
        if (!str.equals(getText())) {
            // The buffer is sized exactly to the string, so the next insert must grow it;
            // keyString is reset too, so the persisted key follows the new text.
            text = new char[len = str.length()];
            str.getChars(0, len, text, 0);
            keyString = str;

            // The selection collapses to an empty range after the last character.
            selStart = selEnd = len;
            repaintText();
        } else {
            select(len);
        }

        // Scrolls so the start of the text is visible and sets caretPos to 0, even though the
        // selection sits at len.
        focus(0);
    }

    /**
     * Get text string selected.
     */
    public String getSelected() {
        // Reads the raw buffer, so unlike copyText it returns the real characters even when an
        // echo character is set.
        return new String(text, selStart, selEnd - selStart);
    }

    /**
     * Get text chars.
     */
    public char[] getTextChars() {
        // Always a fresh array of exactly len chars, so callers may measure or pass it on without
        // touching the buffer.
        char chars[] = new char[len];

        if (len < 1) {
            return chars;
        }

        // Every character is replaced by the echo character, so measuring, hit-testing, painting
        // and copying all work on the masked text.
        if (echoCharacter != null) {  // someone is trying to hide the text
            for (int i=0; i < len; i++) {
                chars[i] = echoCharacter;
            }
        } else {
            System.arraycopy(text, 0, chars, 0, len);
        }

        return chars;
    }

    /**
     * Get text box style.
     */
    public int getStyle() {
        return style;
    }

    /**
     * Set text box style.
     */
    public void setStyle(int st) {
        if (style != st) {
            style = st;
            // Only FILLED paints an opaque interior in paintBackground; every other style is
            // marked transparent so what lies behind shows through.
            transparent = st != FILLED;
            repaint();
        }
    }

    /**
     * Whether to save text.  If set to false, then the text will not be saved in the .dis file.
     */
    public boolean getSavetext() {
        return savetext;
    }

    /**
     * Update the savetext flag.
     */
    public void setSavetext(boolean ea) {
        savetext = ea;
    }

    /**
     * Get text box style options.
     */
    public static Options getStyleOptions() {
        return styleOptions;
    }

    public static Options getAlignOptions() {
        return alignOptions;
    }

    /**
     * Get text alignment.
     */
    public int getAlign() {
        return align;
    }

    /**
     * Set text alignment.
     */
    public void setAlign(int align) {
        // Values other than the three alignment constants are ignored without any change or
        // repaint.
        if ((align == LEFT ||
             align == RIGHT ||
             align == CENTER) &&
            this.align != align) {
            this.align = align;
            repaintText();
        }
    }

    /**
     * Make a selection.
     * @param start start character of selection
     * @param end end character of selection
     * @param mode selection mode
     */
    public void select(int start, int end, int mode) {
        Presentation pres;

        // Registers this widget as the presentation's selection owner before the range is changed.
        if ((pres = getPresentation()) != null) {
            pres.takeSelection(this);
        }

        if (start > end) {
            // XOR swap without a temporary, so start is always the smaller bound; for example
            // start 7, end 3 becomes start 3, end 7.
            start ^= end;
            end ^= start;
            start ^= end;
        }

        // Both bounds are clamped into 0..len; with len 5, select(-2, 9, 0) yields the range 0..5.
        if (start < 0) {
            start = 0;
        } else if (start > len) {
            start = len;
        }

        if (end < start) {
            end = start;
        } else if (end > len) {
            end = len;
        }

        // The mode matches the mouse click count: 0 and 1 keep the range, 2 widens both ends
        // outward while isWord holds for the neighbouring characters, and any other value (3 or
        // more, or negative) selects all text.
        switch (mode) {
          case 0:
          case 1:
            break;

          case 2:
            for (; start > 0 && isWord(text[start - 1]); start--);
            for (; end < len && isWord(text[end]); end++);
            break;

          default:
            start = 0; end = len;
            break;
        }

        // Repaints only when the range actually moved, so repeated identical selections cost
        // nothing.
        if ((start != selStart) || (end != selEnd)) {
            selStart = start;
            selEnd = end;
            repaintText();
        }
    }

    /**
     * Force caret if required.
     * @param pos caret location
     */
    public void focus(int pos) {
        // Clamps the requested caret position into 0..len before any scrolling is worked out.
        if (pos < 0) {
            pos = 0;

        } else if (pos >= len) {
            pos = len;
        }

        // Only left-aligned text scrolls horizontally; centred and right-aligned text always has
        // scrollx reset to 0.
        if (align == LEFT) {
            char chars[] = getTextChars();
            FontMetrics fm = getFontMetrics(font);
            int leftMargin = leftMargin();
            int rightMargin = rightMargin();
            // In the builder with a read-only box, the widget is widened to show the whole text
            // instead of scrolling it.
            if ((editor != null) && !editable) { // ensure all text visible
                // Needed width is both margins, 5 px padding on each side and the full text width.
                int s = leftMargin+5+fm.charsWidth(chars, 0, len)+5+rightMargin;

                // Rounds up to the next multiple of 5, adding a full 5 when already a multiple:
                // 103 becomes 105 and 100 also becomes 105.
                s += (5 - (s % 5));

                if (width < s) {
                    setSize(s, height);
                    if (parent != null) {
                        // Repaints the parent over the new bounds plus 4 px on every side, so the
                        // area around the widened box is redrawn.
                        parent.repaint(x-4, y-4, width+8, height+8);
                    }
                }
            } else {
                // cx is the caret's on-screen x: padding, plus scrollx (zero or negative), plus
                // the width of the text before pos.
                int cx = leftMargin+5+scrollx +
                    fm.charsWidth(chars, 0, pos);
                if (cx < (leftMargin+5)) {
                    // Scrolls right so the caret lands about a third into the box, capped at 0 so
                    // text never starts right of its padding; width 150, scrollx -100, text before
                    // caret 40 gives cx -55, then scrollx min(0, 10) = 0.
                    scrollx = Math.min(0, scrollx + 5 + width / 3 - cx);
                    repaintText();
                } else if (cx > (width-(rightMargin+5))) {
                    // Scrolls left so the caret lands at two thirds of the width; width 150,
                    // scrollx 0, text before caret 160 gives cx 165, scrollx -65, and the caret
                    // then sits at x 100.
                    scrollx += Math.max(leftMargin+5, width * 2 / 3) - cx;
                    repaintText();
                }
            }
        } else {
            if (scrollx != 0) {
                scrollx = 0;
                repaintText();
            }
        }

        // caretPos is stored only after clamping, so every other method can rely on it lying
        // within 0..len.
        caretPos = pos;
    }

    /**
     * Copy text selected.
     */
    protected void copyText() {
        // Copies from getTextChars, so a box with an echo character puts the echo characters on
        // the clipboard, converted from the widget's encoding.
        Environment.setClipboard(
            StringUtil.convertToDefault(
                new String(getTextChars(), selStart, selEnd - selStart),
                getEncoding()));
    }

    /**
     * Paste text (replacing text selected).
     */
    protected void pasteText() {
        Object obj = Environment.getClipboard();

        // Only string clipboard contents are pasted, and insert first deletes the selection, so a
        // paste replaces the selected text.
        if (obj != null && obj instanceof String) {
            insert(StringUtil.convertFromDefault((String)obj, getEncoding()));
        }
    }

    /**
     * Cut text selected.
     */
    protected void cutText() {
        // Copy must come first, because delete collapses the selection that copyText reads.
        copyText();
        delete();
    }

    /**
     * Get position corresponding to x coordinate.
     */
    public int x2pos(int x) {
        char chars[] = getTextChars();
        FontMetrics fm = getFontMetrics(font);
        int leftMargin = leftMargin();
        int rightMargin = rightMargin();

        // Removes the text origin for each alignment with the same formulas paint uses for tx, so
        // positions match what is drawn.
        switch (align) {
          case CENTER:
            x -= (leftMargin + (width - (fm.charsWidth(chars, 0, len) + leftMargin + rightMargin)) / 2);
            break;

          case RIGHT:
            x -= (width - (fm.charsWidth(chars, 0, len) + 5 + rightMargin));
            break;

          default:
            x -= (leftMargin + 5 + scrollx);
        }

        // Walks the glyphs and returns the index whose midpoint lies right of x; with two 8 px
        // glyphs and x 5, x becomes -3 at index 1, so a click on a glyph's right half lands after
        // it.
        for (int i = 0 ; i < len ; i++) {
            int w = fm.charWidth(chars[i]);

            if (x < (w / 2)) {
                return i;
            }

            x -= w;
        }

        // Points right of all text map to len, and points left of the text give a negative x and
        // map to 0.
        return len;
    }

    /**
     * Get position for previous word boundary.
     * @param pos character position
     */
    public int previousWordPos(int pos) {
        int p = pos - 1;    // start from previous char

        // Three scans run in order: blanks and tabs, then word characters, then commas and
        // periods.
        while ((p >= 0) && (text[p] == ' ' || text[p] == 0x09)) {  // remove spaces
            p--;
        }

        while ((p >= 0) && isWord(text[p])) {   // goto previous word
            p--;
        }

        while ((p >= 0) &&
               (text[p] == ',' || text[p] == '.')) {
            p--;
        }

        // When nothing was skipped the result is just one character back, which is -1 for pos 0;
        // arrow handlers add 1 and later subtract 1 again, so the value they act on is exactly
        // this result.
        if (p == pos - 1) {
            return p;
        }

        // After a skip, p sits one before the run that stopped the scan, so adding 1 returns the
        // start of the word.
        return p + 1;   // return to final position in word (rather than space before it)
    }

    /**
     * Get position for next word boundary.
     * @param pos character position
     */
    public int nextWordPos(int pos) {
        // Starts one past pos and applies no upper clamp: with pos equal to len the result is len
        // + 1, and the arrow handlers pass it through focus, which clamps.
        int p = pos + 1;

        while ((p < len) && isWord(text[p])) {
            p++;
        }

        // A run of commas and periods is skipped only when the word scan stopped right after one
        // of them.
        if (p < len &&
            (text[p - 1] == ',' || text[p - 1] == '.')) {
            while ((p < len) &&
                  (text[p] == ',' || text[p] == '.')) {
                p++;
            }
        }

        // Skips a single following space, so the result sits on the start of the next word rather
        // than on the gap.
        if (p < len && text[p] == ' ') {  // go beyond space
            p++;
        }

        return p;
    }

    /**
     * Insert a character at the caret and go to next character.
     * @param ch character to insert
     */
    public void insert(char ch) {
        // Typing replaces any selection, because the selected text is removed before the new
        // character goes in.
        delete();
        if ((len + 1) >= text.length) {
            // Grows when fewer than two slots are free, doubling with a floor of 4; the empty
            // buffer left by setText("") becomes 4 chars on the first key.
            char newtext[] = new char[Math.max(len * 2, 4)];
            System.arraycopy(text, 0, newtext, 0, len);
            text = newtext;
        }
        // Shifts the tail right by one to open a slot at selStart, then writes the character and
        // moves the insertion point past it.
        System.arraycopy(text, selStart, text, selStart + 1, len - selStart);
        text[selStart++] = ch;
        len++;
        selEnd = selStart;
        // focus runs before the repaint so any scroll change is already in scrollx when the text
        // is drawn.
        focus(selStart);
        repaintText();
    }

    /**
     * Insert a string at the caret and go to next character.
     * @param s string to insert
     */
    public void insert(String s) {
        delete();
        int len2 = s.length();

        if (len2 > 0) {
            if ((len + len2) >= text.length) {  // buffer full?
                // Grows to the larger of double and exact need; len 10 in a 10-char buffer with a
                // 25-char paste allocates 35.
                char newtext[] = new char[Math.max(len * 2, len + len2)];
                System.arraycopy(text, 0, newtext, 0, len);
                text = newtext;
            }
            // Opens a gap of len2 chars at selStart by moving the tail right, then copies the
            // string into the gap.
            System.arraycopy(text, selStart, text, selStart + len2, len - selStart);
            s.getChars(0, len2, text, selStart);
            selStart += len2;
            selEnd = selStart;
            len += len2;
            repaintText();
        }

        // Runs even for an empty string, so the caret still follows selStart.
        focus(selStart);
    }

    /**
     * Delete selection.
     */
    public void delete() {
        // An empty selection deletes nothing and leaves caret and scroll untouched.
        if (selStart < selEnd) {
            // Moves the tail left over the selection; "hello" with selection 1..3 becomes "hlo"
            // with len 3.
            System.arraycopy(text, selEnd, text, selStart, len - selEnd);
            len -= (selEnd - selStart);
            selEnd = selStart;
            focus(selStart);
            repaintText();
        }
    }

    /**
     * Initialize all.
     */
    protected void initAll() {
        super.initAll();
        // textColor caches the foreground that paint uses for text; each override that can change
        // the foreground refreshes it.
        textColor = getForeground();
    }

    /**
     * Apply properties.
     */
    public void applyProperties(PropertyList p) {
        super.applyProperties(p);
        // Properties may carry a new foreground, so the cached text colour is refreshed after they
        // are applied.
        textColor = getForeground();
    }

    /**
     * Set the foreground color.
     */
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // Keeps textColor in step with an explicitly set foreground.
        textColor = getForeground();
    }

    protected void inheritForeground() {
        super.inheritForeground();
        // Refreshes the cache when the foreground is inherited from a container.
        textColor = getForeground();
    }

    /**
     * Calculate left margin necessary for bevels.
     */
    public int leftMargin() { return 0; }
    /**
     * Calculate right margin necessary for bevels.
     */
    public int rightMargin() { return 0; }

    /**
     * Get shadow color.
     */
    public Color getShadowColor() {
        return shadowColor;
    }
    /**
     * Set shadow color.
     */
    public void setShadowColor(Color c) {
        // A null colour always triggers a repaint, even when the shadow was already null.
        if (c == null || !c.equals(shadowColor)) {
            shadowColor = c;
            repaintText();
        }
    }
    /**
     * Get echo character.
     */
    public Character getEchoCharacter() {
        if (echoCharacter != null) {
            return echoCharacter;
        }
        return null;
    }
    /**
     * Set echo character.
     */
    public void setEchoCharacter(Character c) {
        // Compares Character references, so two separate Character objects holding the same char
        // still count as a change and repaint.
        if (echoCharacter != c) {
            echoCharacter = c;
            repaintText();
        }
    }

    /**
     * Get the length of text.
     */
    public int getLength() {
        return len;
    }

    /**
     * Get character position for end of selection.
     */
    public int getSelEnd() {
        return selEnd;
    }

    /**
     * Get character position for start of selection.
     */
    public int getSelStart() {
        return selStart;
    }

    /**
     * Activate the default button, if any; otherwise perform the normal action.
     */
    public void action() {
        // Return and newline call action, so Enter in a form presses the default button when one
        // exists.
        Widget w = getDefaultButton();
        if (w != null) {
            w.requestFocus();
            w.action();
        }
        else {
            super.action();
        }
    }

    /**
     * Toggle the caret blink and schedule the next tick.
     */
    public long tick(long time, Object arg) {
        // Each tick flips caret visibility and returns time + 500 as the next due time handed to
        // the timer, giving a 500 ms blink.
        caretVisible = !caretVisible;
        repaintText();
        return time + 500L;
    }

    /**
     * Process events.
     */
    public boolean handleEvent(Event evt) {
        // Input is handled only when enabled or when a builder editor is attached; otherwise every
        // event goes to the superclass.
        if (!disabled || editor != null) {
            switch (evt.id) {
              case Event.KEY_PRESS:
                if (editable || (editor != null)) {
                    // Adds this widget to the master timer with a due time 500 ms ahead and shows
                    // the caret at once, so the caret stays solid right after each key.
                    Timer.master.add(this,
                                     System.currentTimeMillis() + 500,
                                     null);
                    if (!caretVisible) {
                        caretVisible = true;
                        repaintText();
                    }

                }
                // On the Mac the clipboard keys are meta plus the plain letter codes; elsewhere
                // they arrive as control characters.
                if (WidgetConstants.MAC) {
                    if ((evt.metaDown())) {
                        switch (evt.key) {
                          case 99: // c on MAC
                            copyText();
                            return true;

                          case 120: // x on MAC
                            // In a read-only box, cut only copies and leaves the text alone.
                            if (!editable && (editor == null)) {
                                copyText();
                            } else {
                                cutText();
                            }
                            return true;

                          case 118: // v on MAC
                            if (editable || (editor != null)) {
                                pasteText();
                            }
                            return true;
                        }
                    }
                } else {
                    // Codes 3, 24 and 22 are the ASCII control characters produced by Ctrl-C,
                    // Ctrl-X and Ctrl-V.
                    switch (evt.key) {
                      case 3: // ^C on others
                        copyText();
                        return true;

                      case 24: // ^X on others
                        if (!editable && (editor == null)) {
                            copyText();
                        } else {
                            cutText();
                        }
                        return true;

                      case 22: // ^V on others
                        if (editable || (editor != null)) {
                            pasteText();
                        }
                        return true;

                      case 127: // shift delete on others
                        // Without shift, 127 falls through to the next switch and acts as forward
                        // delete.
                        if (evt.shiftDown()) {
                            if (editable || (editor != null)) {
                                cutText();
                            }
                            return true;
                        }
                    }
                }

                // Emacs-style control keys move, select or delete; they are handled after the
                // clipboard keys so those take priority.
                switch (evt.key) {
                  case 2:    // control-b: back up one character
                    select(getSelStart() - 1);
                    focus(getSelStart());
                    return true;

                  case 4:    // delete a character to the right
                  case 127:  // aka forward-delete
                    // With no selection the next character is selected first; a read-only box
                    // still moves its selection but deletes nothing.
                    if (getSelStart() == getSelEnd()) {
                        select(getSelStart(), getSelEnd() + 1);
                    }
                    if (editable || (editor != null)) {
                        delete();
                    }
                    return true;

                  case 9:    // tab
                    // Tab leaves the switch and reaches super.handleEvent at the end, so the
                    // container can handle focus traversal.
                    break;

                  case 6:    // control-f: advance one character
                    select(getSelEnd() + 1);
                    focus(getSelEnd());
                    return true;

                  case 8:    // delete a character to the left
                    // Backspace with control held is not handled here and falls through to the
                    // superclass.
                    if (!evt.controlDown()) {
                      if (getSelStart() == getSelEnd()) {
                          // With no selection the previous character is selected, so delete
                          // removes one character to the left.
                          select(getSelStart() - 1, getSelEnd());
                      }
                      if (editable || (editor != null)) {
                          delete();
                      }
                      return true;
                    }
                    break;

                  case 13:  // return
                  case 10:  // newline
                    if (editable || (editor != null)) {
                        // Return is consumed even in a read-only box, but only an editable box or
                        // one in the builder triggers action.
                        action();
                    }
                    return true;

                  case 5:   // control-e: go to end
                    select(getLength());
                    focus(getSelEnd());
                    return true;

                  case 1:   // control-a: go to beginning
                    select(0);
                    focus(0);
                    return true;

                  case 21:
                    // Code 21 selects the whole text and, when editing is allowed, deletes it.
                    select(0, getLength());
                    if (editable || (editor != null)) {
                        delete();
                    }
                    return true;

                  case 11:  // control-k: kill to end of line
                    select(getSelStart(), getLength());
                    if (editable || (editor != null)) {
                        delete();
                    }
                    return true;

                  default:
                    // Printable codes are consumed; in a read-only box they are swallowed without
                    // insertion, and unlisted control codes reach the superclass.
                    if (evt.key >= 32) {
                        if (editable || (editor != null)) {
                            insert((char)evt.key);
                        }
                        return true;
                    }
                }
                break;

              case Event.KEY_ACTION:
                // Action keys keep the caret solid the same way key presses do.
                if (editable || (editor != null)) {
                    Timer.master.add(this,
                                     System.currentTimeMillis() + 500,
                                     null);
                    if (!caretVisible) {
                        caretVisible = true;
                        repaintText();
                    }
                }

                switch (evt.key) {
                  case Event.HOME:
                    if (evt.shiftDown()) {
                        // Shift-Home keeps the anchor end: selection 3..7 with the caret at 7
                        // becomes 0..3, otherwise the selection becomes 0..selEnd; mode 1 keeps
                        // the range exact.
                        if (selStart != selEnd && caretPos > selStart) {
                            select(0, selStart, 1);
                        } else {
                            select(0, selEnd, 1);
                        }
                    } else {
                        select(0);
                    }
                    focus(0);
                    return true;

                  case Event.END:
                    if (evt.shiftDown()) {
                        // Shift-End mirrors Home: selection 3..7 with the caret at 3 becomes
                        // 7..len.
                        if (selStart != selEnd && caretPos < selEnd) {
                            select(selEnd, len, 1);
                        } else {
                            select(selStart, len, 1);
                        }
                    } else {
                        select(len);
                    }
                    focus(len);
                    return true;

                  case Event.LEFT:   // back up one character
                  case Event.UP:
                    if (evt.shiftDown()) {
                        int caretEnd = getSelEnd();
                        int caretStart = getSelStart();
                        // The end holding the caret moves: selection 2..5 with caret 5 gives
                        // focus(4) and then select(2, 4), while the other end stays as anchor.
                        if (caretPos > caretStart) {
                            // control-left carets to next word left of beginning;
                            if (evt.controlDown()) {
                                // Adding 1 here and subtracting 1 in the focus call cancel out, so
                                // control moves the caret to previousWordPos of the end.
                                caretEnd = previousWordPos(caretEnd) + 1;
                            }
                            focus( Math.max(0, caretEnd-1) );
                            // The new bound is read back from caretPos after focus, so it is
                            // already clamped to the text.
                            caretEnd = caretPos;
                        } else {
                            if (evt.controlDown()) {
                                caretStart = previousWordPos(caretStart) + 1;
                            }
                            focus( Math.max(0, caretStart-1) );
                            caretStart = caretPos;
                        }

                        select(caretStart, caretEnd, 1);
                    } else {
                      // With a selection the caret moves relative to caretPos and the selection
                      // collapses there.
                      if (selStart != selEnd) {
                        int place = caretPos;
                        if (evt.controlDown()) {
                            place = previousWordPos(place) + 1;
                        }
                        select(place - 1);
                        focus(place - 1);
                      } else {
                        // With no selection the move starts from selStart, one character or one
                        // word to the left.
                        int caretPlace = getSelStart();
                        if (evt.controlDown()) {
                            caretPlace = previousWordPos(caretPlace) + 1;
                        }
                        select(caretPlace - 1);
                        focus(caretPlace - 1);
                      }
                    }
                    return true;

                  case Event.RIGHT:    // advance one character
                  case Event.DOWN:
                    if (evt.shiftDown()) {
                        int caretEnd = getSelEnd();
                        int caretStart = getSelStart();
                        // Right and Down mirror Left: the end holding the caret moves right by one
                        // character or, with control, to nextWordPos.
                        if (caretPos < caretEnd) {
                            // control-right carets to next word right of ending;
                            if (evt.controlDown()) {
                                caretStart = nextWordPos(caretStart) - 1;
                            }
                            focus( Math.min(len, caretStart+1) );
                            caretStart = caretPos;
                        } else { // caretPos == caretEnd
                            if (evt.controlDown()) {
                                caretEnd = nextWordPos(caretEnd) - 1;
                            }
                            focus( Math.min(len, caretEnd+1) );
                            caretEnd = caretPos;
                        }

                        select(caretStart, caretEnd, 1);
                    } else {
                      if (selStart != selEnd) {
                        int place = caretPos;
                        if (evt.controlDown()) {
                            place = nextWordPos(place) - 1;
                        }
                        select(place + 1);
                        focus(place + 1);
                      } else {
                        // With no selection the move starts from selEnd; an over-long nextWordPos
                        // result is clamped by focus.
                        int caretPlace = getSelEnd();
                        if (evt.controlDown()) {
                            caretPlace = nextWordPos(caretPlace) - 1;
                        }
                        select(caretPlace + 1);
                        focus(caretPlace + 1);
                      }
                    }
                    return true;

                  case Event.INSERT:
                    // On the Mac, Insert exits the inner switch and is still consumed by the
                    // return below.
                    if (WidgetConstants.MAC) {
                        break;
                    }

                    // control INSERT just copies

                    if (evt.shiftDown()) {
                        if (editable || (editor != null)) {
                            pasteText();
                        }
                    } else {
                      if (evt.controlDown()) {
                          copyText();
                      }
                    }
                    return true;
                }
                // Every other action key is consumed so it never reaches the superclass.
                return true;

              // Handle mouse down/drag/up.
              case Event.MOUSE_DOWN:
                // Meta-clicks are ignored here and passed on unhandled.
                if (!evt.metaDown()) {
                    // The flag tells the GOT_FOCUS branch that focus came from a click, so it does
                    // not select all text; the loop below waits until the focus field is set.
                    mouseDownFocus = true;

                    requestFocus();
                    while (!focus)
                        Thread.yield();

                    mouseDownFocus = false;

                    // The click count becomes the selection mode: one click places the caret, two
                    // select a word, three or more select everything.
                    selDepth = evt.clickCount;

                    if (evt.shiftDown()) {
                        int pos = x2pos(evt.x);

                        // Shift-click keeps the far end as anchor: selection 4..8 clicked at 2
                        // anchors on 8 and selects 2..8.
                        if (pos < selStart) {
                            selPos = selEnd;
                        } else {
                            selPos = selStart;
                        }

                        select(selPos, pos, selDepth);
                        focus(pos);
                    } else {
                        selPos = x2pos(evt.x);
                        select(selPos, selPos, selDepth);
                        focus(selPos);
                    }
                    // Returns false even though the click was processed, so in the AWT 1.0 event
                    // model the event also goes on to the parent.
                    return false;
                }
                return false;

              case Event.MOUSE_UP:
              case Event.MOUSE_DRAG:
                if (!evt.metaDown()) {
                    // Dragging more than 5 px above the box selects from the anchor to the start,
                    // and more than 5 px below selects to the end.
                    if (evt.y < -5) {
                        select(0, selPos, selDepth);
                        focus(selStart);
                    } else if (evt.y > height + 5) {
                        select(selPos, len, selDepth);
                        focus(selEnd);
                    } else {
                        int pos = x2pos(evt.x);
                        select(selPos, pos, selDepth);
                        focus(pos);
                    }
                    return true;
                }
                return false;

              case Event.GOT_FOCUS:
                // Focus not caused by a click selects all text with the caret at the end, as when
                // tabbing into a field.
                if (!mouseDownFocus) {
                    selStart = 0;
                    selEnd = len;
                    selPos = len;
                    caretPos = len;
                    if (!editable && (editor == null)) {
                        repaintText();
                    } else {
                        // An editable box schedules its first tick 10 ms ahead so the caret
                        // appears almost at once.
                        Timer.master.add(this,
                                         System.currentTimeMillis() + 10,
                                         null);
                    }
                } else {
                    if (editable || (editor != null)) {
                        // After a click the box joins the timer without the 500 ms delay used
                        // while typing.
                        Timer.master.add(this);
                    }
                }
                return true;

              case Event.LOST_FOCUS:
                if (editable || (editor != null)) {
                    // Leaving focus stops the blink and hides the caret, and the repaint below
                    // removes the caret and highlight.
                    Timer.master.remove(this);
                    if (caretVisible) {
                        caretVisible = false;
                    }
                }
                repaintText();
                return true;
            }
        }
        return super.handleEvent(evt);
    }

    protected void repaintText() {
        // Bordered styles repaint only the interior inset by 2 px, so the bevel border is not
        // redrawn on every change; other style values repaint nothing.
        switch (style) {
          case BOXED:
          case FILLED:
            repaint(2, 2, width - 4, height - 4);
            break;

          case UNDERLINE:
          case PLAIN:
            repaint();
            break;
        }
    }

    /**
     * Empty; paint calls it and then the clip-aware overload, which does the drawing.
     */
    public void paintBackground(Graphics g) {}

    public void paintBackground(Graphics g, int x, int y, int w, int h) {
        Rectangle clip = new Rectangle(x, y, w, h);
        FontMetrics fm = g.getFontMetrics();
        int leftMargin = leftMargin();
        int rightMargin = rightMargin();
        int margins = leftMargin+rightMargin;
        int ty = (height - fm.getHeight()) / 2;
        g.setColor(background);
        switch (style) {
          case BOXED:
            clip = clip.intersection(new Rectangle(0, 0, width, height));
            // The border is redrawn only when the dirty area reaches into the outer 2 px ring of
            // the widget.
            if ((x < 2) || (y < 2) || (x + w) > (width - 2) || (y + h) > (height - 2)) {
                if (disabled) {
                    Bevel.drawRect(g, 0, 0, width, height, false, 1);
                } else {
                    Bevel.drawFieldBorder(g, 0, 0, width, height);
                }
            }
            break;

          case FILLED:
            // A disabled box gets a flat 1 px frame and a fill inset by 1 px; an enabled one gets
            // the field bevel and a fill inset by 2 px.
            if (disabled) {
                if ((x < 2) || (y < 2) ||
                    (x + w) > (width - 2) || (y + h) > (height - 2)) {
                    Bevel.drawRect(g, 0, 0, width, height, false, 1);
                }

                clip = clip.intersection(new Rectangle(leftMargin+1, 1, width-(margins+2), height-2));
                if (!clip.isEmpty()) {
                    g.setColor(hilite);
                    // The interior is filled with the hilite colour, clipped to the dirty area.
                    g.fillRect(clip.x, clip.y, clip.width, clip.height);
                }
            } else {
                if ((x < 2) || (y < 2) ||
                    (x + w) > (width - 2) || (y + h) > (height - 2)) {
                    Bevel.drawFieldBorder(g, 0, 0, width, height);
                }

                clip = clip.intersection(new Rectangle(leftMargin+2, 2, width-(margins+4), height-4));
                if (!clip.isEmpty()) {
                    g.setColor(hilite);
                    g.fillRect(clip.x, clip.y, clip.width, clip.height);
                }
            }
            break;

          case UNDERLINE:
            // The underline is a 2 px bevel drawn at the text baseline, inset by the margins plus
            // 1 px.
            int uy = ty + fm.getAscent();
            Rectangle uClip = new Rectangle(leftMargin + 1, uy, width-(margins+2), 2);
            if (clip.intersects(uClip)) {
                Bevel.drawRect(g, uClip.x, uy, uClip.width, uClip.height, true, 1);
            }
            break;
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
    super.paint(g, x, y, w, h);
    PlayerPanel p = getPlayerPanel();
    // Nothing is drawn until the widget sits in a player panel, which also tells whether the
    // builder is editing.
    if (p == null) {
        return;
    }
    Rectangle clip = new Rectangle(x, y, w, h);

    // if the locale changes we should reset our internal keyString
    if (!WidgetConstants.JDK10 &&
        ((lastLocale == null && getLocale() != null) ||
         (lastLocale != null && getLocale() == null) ||
         (lastLocale != null && !lastLocale.equals(getLocale())))) {

        lastLocale = getLocale();
        // At runtime, after a locale change, the text is rebuilt from keyString, through getKey
        // when keyLookup is set.
        if (!p.editing() && !keyDisplay) { // only in runtime
                                            // don't want to look up many times
                                            // after drop
            if (keyLookup) {
              text = getKey(keyString).toCharArray();
              len = text.length;
            } else {
              text = keyString.toCharArray();
              len = text.length;
            }
        }
    }

    // lookup the locale independent String and display in Builder
    if (p.editing() && !keyDisplay) {
        keyDisplay = true;
        text = keyString.toCharArray();
        len = keyString.length();
        selStart = selEnd = len;

    // unlookup the locale dependent.  essentially we are storing
    // the current locale dependent String as the key
    } else if (!p.editing() && keyDisplay) {
        keyDisplay = false;
        // The substring drops the spare buffer slots after len.
        keyString = new String(text).substring(0, len);
        if (keyLookup) {
          text = getKey(keyString).toCharArray();
          len = text.length;
        } else {
          text = keyString.toCharArray();
          len = text.length;
        }
        selStart = selEnd = len;
    }

    paintBackground(g);
    paintBackground(g, x, y, w, h);

    char chars[] = getTextChars();
    FontMetrics fm = g.getFontMetrics(font);
    int leftMargin = leftMargin();
    int rightMargin = rightMargin();
    int margins = leftMargin+rightMargin;
    // dy is the top of the text band when the font is centred vertically, and it sizes the caret
    // and highlight.
    int dx = 0, dy = (height - fm.getHeight()) / 2;
    int tx = leftMargin+5, ty = (height - fm.getHeight()) / 2;
    int tw = fm.charsWidth(chars, 0, chars.length);

    // tx uses the same formulas as x2pos; width 100, no margins and text width 40 centre the text
    // at tx 30.
    switch (align) {
        case CENTER:
            tx = leftMargin + (width  - margins - tw) / 2;
            break;

        case RIGHT:
            tx = width - rightMargin - (tw + 5);
            break;

        case LEFT:
            // Read-only left-aligned text is always drawn unscrolled, and scrollx is reset here.
            if (editable) {
                tx += scrollx;
            } else {
                scrollx = 0;
            }
            break;

        default:
            break;
    }

    // Skips all text drawing when the dirty area misses the text and the 2 px caret.
    if (!clip.intersects(new Rectangle(tx, ty, tw + 2, fm.getHeight()))) {
            return;
    }

    int ty2 = ty + fm.getAscent();

    // Clips drawing to the interior for each style, so long or scrolled text never covers the
    // border.
    switch (style) {
        case PLAIN:
            g.clipRect(leftMargin, 0, width - margins, height);
            break;

        case UNDERLINE:
            g.clipRect(leftMargin+1, 0, width - (margins+2), height);
            break;

        default:
            g.clipRect(leftMargin+2, 2, width - (margins+4), height - 4);
            dx = 3;
            break;
    }

    boolean noShadow = true;
    // Selection, caret and the text redraws around them are drawn only with focus; without focus
    // the plain branch at the end draws the text.
    if ((!disabled || (editor != null)) && hasFocus()) {
        int start = fm.charsWidth(chars, 0, selStart);
        int cw = fm.charsWidth(chars, selStart, selEnd - selStart);
        int cx = tx + start;
        // The caret sits at whichever end of the selection caretPos matches.
        int caretx = (selStart == caretPos) ? cx : cx + cw;
        // rev contrasts with the background: white on black, black on any other colour.
        Color rev = background.equals(Color.black)
                             ? Color.white
                             : Color.black;

        if (caretVisible) {
            if (shadowColor != null) {
                int toffs = (fm.getHeight() > 18) ? 2 : 1;
                g.setColor(shadowColor);
                g.drawChars(chars, 0, chars.length, tx + toffs, ty2 + toffs);
            }

            if (editable || (editor != null)) {
                g.setColor(rev);
                // height - dy*2 equals the font height, or one more when the difference is odd;
                // height 24 with a 16 px font gives dy 4 and a 16 px bar.
                g.fillRect(caretx, dy, 2, height - dy*2);
            }

            g.setColor(textColor);
            g.drawChars(chars, 0, chars.length, tx, ty2);
            noShadow = false;

            // Redraws the text in the selection foreground clipped to the 2 px caret bar, so
            // glyphs under the caret stay readable.
            Graphics g2 = g.create();
            try {
                g2.clipRect(caretx, dy, 2, height - dy*2);
                g2.setColor(getSelForeground());
                g2.drawChars(chars, 0, chars.length, tx, ty2);
            } finally {
                g2.dispose();
            }
        }
        if (selStart != selEnd) {

            int hlw = fm.getHeight() + 2;
            // dhl is 0 for any font, since (fh + 2 - fh) / 2 - 1 = 0, so the highlight spans
            // exactly dy to height - dy.
            int dhl = (hlw - fm.getHeight()) / 2 - 1;

            g.setColor(getSelBackground());
            // With a visible caret at the selection start, the highlight begins 2 px later so the
            // caret bar stays visible.
            if (caretVisible && (selStart == caretPos)) {
                g.fillRect(cx + 2, dy - dhl, cw - 2, height - dy*2 + dhl*2);
            } else {
                g.fillRect(cx, dy - dhl, cw, height - dy*2 + dhl*2);
            }

            // The shadow is offset 2 px for fonts taller than 18 px and 1 px otherwise.
            int offs = (fm.getHeight() > 18) ? 2 : 1;
            if (shadowColor != null) {
                g.setColor(shadowColor);
                g.drawChars(chars, 0, chars.length, tx + offs, ty2 + offs);
            }

            noShadow = false;
            g.setColor(textColor);
            g.drawChars(chars, 0, chars.length, tx, ty2);

            Graphics g2 = g.create();
            try {
                if (!caretVisible) {
                    if (editable || (editor != null)) {
                        if (selStart == caretPos) {
                            // With the caret hidden at the selection start, a fixed light-yellow
                            // marker shows that end, or red when hilite is that same colour.
                            Color caretColor = new Color(255, 255, 100);
                            g2.setColor(hilite.equals(caretColor) ? Color.red : caretColor);
                            g2.fillRect(caretx, dy-dhl, 2, height - dy*2 + dhl*2);
                            g2.clipRect(caretx+2, dy-dhl, cw-2, height - dy*2 + dhl*2);
                        } else {
                            g2.clipRect(cx, dy - dhl, cw, height - dy*2 + dhl*2);
                        }
                    } else {
                        g2.clipRect(cx, dy - dhl, cw, height - dy*2 + dhl*2);
                    }

                } else /*caretVisible*/ {
                    if (selStart == caretPos) {
                        g2.clipRect(cx + 2, dy - dhl, cw - 2, height - dy*2 + dhl*2);
                    } else {
                        g2.clipRect(cx, dy - dhl, cw, height - dy*2 + dhl*2);
                    }
                }

                // Drawing in the selection background over the offset position hides the shadow
                // inside the highlight before the selected text is drawn.
                g2.setColor(getSelBackground());
                g2.drawChars(chars, 0, chars.length, tx+offs, ty2+offs);

                g2.setColor(getSelForeground());
                g2.drawChars(chars, 0, chars.length, tx, ty2);
            } finally {
                g2.dispose();
            }

            if (caretVisible) {
                // Inside the caret bar the glyphs are drawn again with a rev-coloured shadow and
                // selection foreground.
                Graphics g3 = g.create();
                try {
                    g3.clipRect(caretx, dy - dhl, 2, height - dy*2 + dhl*2);
                    g3.setColor(rev);
                    g3.drawChars(chars, 0, chars.length, tx+offs, ty2+offs);

                    g3.setColor(getSelForeground());
                    g3.drawChars(chars, 0, chars.length, tx, ty2);
                } finally {
                    g3.dispose();
                }
            }
        }
    }

    // Without focus, or focused with the caret hidden and nothing selected, the text gets only its
    // optional shadow and plain colour.
    if (noShadow) {     // doesn't have focus or caretVisible is false
                        // so just plain text rendering
        if (shadowColor != null) {
            int toffs = (fm.getHeight() > 18) ? 2 : 1;
            g.setColor(shadowColor);
            g.drawChars(chars, 0, chars.length, tx + toffs, ty2 + toffs);
        }

        g.setColor(textColor);
        g.drawChars(chars, 0, chars.length, tx, ty2);
    }
}

    /**
     * Get the dimensions of this widget.
     */
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int twidth = fm.stringWidth(getText());
        int height = fm.getHeight();
        // Adds 60 px of width and 10 px of height around the text, for padding and borders.
        return new Dimension(twidth + 60, height + 10);
    }

    /**
     * Get the marimba.builder custom editor [if any]
     */
    public String getEditor() {
        return "marimba.builder.TextBoxWidgetEditor";
    }

    /**
     * Get properties.
     */
    public void getProperties(PropertyList p) {
        super.getProperties(p);

        // Font attributes
        p.setBoolean("savetext", savetext, true);
        p.setColor("shadowcolor", shadowColor, null);
        p.setOption("style", getStyleOptions(), style, PLAIN);
        p.setOption("align", getAlignOptions(), align, LEFT);
        // At runtime the key, not its looked-up translation, is saved, so the stored text stays
        // locale independent.
        if (!keyDisplay) {
            // With savetext false, null is written in place of the text.
            p.setString("text", (savetext ? keyString : null), null);
        } else {
            p.setString("text", (savetext ? getText() : null), null);
        }

        // The echo character is saved as a one-character string, or null when no echo character is
        // set.
        String echoS = echoCharacter != null ? echoCharacter.toString() : null;
        p.setString("echoChar", echoS, null);
    }

    /**
     * Set properties.
     */
    public void setProperties(PropertyList p) {
        super.setProperties(p);
        savetext = p.getBoolean("savetext", true);

        // Font attributes
        style = p.getOption("style", getStyleOptions(), PLAIN);
        shadowColor = p.getColor("shadowcolor", null);
        align = p.getOption("align", getAlignOptions(), LEFT);

        String s = p.getString("text", "");
        // The buffer is sized exactly to the saved text, and keyDisplay set to true makes the next
        // runtime paint swap in the looked-up text.
        text = new char[len = s.length()];
        s.getChars(0, len, text, 0);
        keyString = s==null ? "" : s;
        keyDisplay = true;
        // focus(0) scrolls to the start, and the selection is then collapsed to the end.
        focus(0);
        selStart = selEnd = len;

        String echoS = p.getString("echoChar", null);
        if (echoS != null && echoS.length() > 0) {
            // Only the first character of the saved string is used as the echo character.
            echoCharacter = new Character(echoS.charAt(0));
        } else {
            echoCharacter = null;
        }
        // transparent is recomputed as in setStyle, because style was assigned directly.
        transparent = style != FILLED;
    }
}
