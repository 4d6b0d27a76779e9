/*
 * Plays RichTextBoxWidgets in a live PlayerFrame and drives them by posting AWT key and mouse
 * events to its PlayerPanel. play turns a presentation written in the text form into a binary .gui
 * file and opens it. open builds five differently configured widgets, and reset empties the main
 * one, rt, before each test. Events are handled on the player's own thread, so every check polls,
 * through await, firstLine or similar sleep loops, until the view reaches the expected state or
 * about five seconds pass. The frame, presentation, rt, its view and the shared event clock are
 * static, so all tests share one window.
 */
package marimba.text;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import marimba.gui.PlayerFrame;
import marimba.gui.PlayerPanel;
import marimba.gui.Presentation;
import marimba.gui.RichTextBoxWidget;
import marimba.io.FastOutputStream;
import marimba.io.ScannerInputStream;
import marimba.persist.BinaryPersistentState;
import marimba.persist.TextPersistentState;
import marimba.util.Environment;

/**
 * A RichTextBoxWidget played in a real PlayerFrame (run under Xvfb), driven by AWT events posted
 * to the player as the toolkit would send them.
 */
public class TextViewTest {
    static PlayerFrame frame;
    static Presentation pres;
    static RichTextBoxWidget rt;
    static TextView view;
    /**
     * The timestamp given to posted events; key and click move it forward, so later events never
     * look older than earlier ones.
     */
    static long when = System.currentTimeMillis();

    /** Encodes a presentation given in the text form and plays it in a new PlayerFrame. */
    public static PlayerFrame play(String text) throws Exception {
        // The text form is written to a temporary file, loaded with TextPersistentState, and saved
        // in binary next to it with a .gui suffix, because Presentation.getPresentation loads from
        // a URL.
        File src = File.createTempFile("pres", ".txt");
        File gui = new File(src.getPath() + ".gui");
        FileWriter w = new FileWriter(src);
        w.write(text);
        w.close();
        ScannerInputStream in = new ScannerInputStream(src.getPath());
        FastOutputStream out = new FastOutputStream(gui.getPath());
        new BinaryPersistentState().save(out, new TextPersistentState().loadPersistentObject(in));
        in.close();
        out.close();
        src.delete();
        // The source text is deleted at once, but the .gui file is kept until the JVM exits in
        // case the loaded presentation still refers to it.
        gui.deleteOnExit();
        Presentation p = Presentation.getPresentation(gui.toURI().toURL());
        assertNotNull(p);
        return new PlayerFrame(p);
    }

    /** The hex form of a Text's rich text, as the text form writes byte arrays. */
    public static String hex(Text t) {
        StringBuffer h = new StringBuffer();
        // For a byte, %02x prints the unsigned value in two digits, so a negative byte such as -1
        // becomes "ff" and every byte takes exactly two characters.
        for (byte b : t.getRichText()) {
            h.append(String.format("%02x", b));
        }
        return h.toString();
    }

    @BeforeClass
    public static void open() throws Exception {
        Text styled = new Text();
        // In "plain ital more bold end", offsets 6 to 10 span "ital" and 16 to 20 span "bold", the
        // two runs that get italic and bold.
        styled.insert("plain ital more bold end", 0);
        styled.applyStyleChange(new StyleChange().makeItalic(), 6, 10);
        styled.applyStyleChange(new StyleChange().makeBold(), 16, 20);
        // Five widgets, counted first in the array: rt with a scrollbar, wr word-wrapped and
        // right-aligned, ld with plain text, st with the styled rich text as hex, and fl
        // word-wrapped and filled, with a tab in its text.
        frame = play("{class=\"marimba.gui.Presentation\", width=420, height=330, title=\"T\", widgets=[5, "
                     + "{class=\"marimba.gui.RichTextBoxWidget\", name=\"rt\", x=10, y=10, width=300, height=150, scrollbar=\"true\"}, "
                     + "{class=\"marimba.gui.RichTextBoxWidget\", name=\"wr\", x=10, y=170, width=120, height=150, wrap=\"word\", align=\"right\"}, "
                     + "{class=\"marimba.gui.RichTextBoxWidget\", name=\"ld\", x=140, y=170, width=270, height=40, text=\"loaded text\"}, "
                     + "{class=\"marimba.gui.RichTextBoxWidget\", name=\"st\", x=140, y=215, width=270, height=40, richText=<" + hex(styled) + ">}, "
                     + "{class=\"marimba.gui.RichTextBoxWidget\", name=\"fl\", x=140, y=260, width=270, height=60, wrap=\"word\", align=\"fill\", "
                     + "text=\"a b\\tx yy zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz\"}]}");
        pres = frame.player.getPresentation();
        rt = (RichTextBoxWidget) pres.findWidget("rt");
        view = rt.getTextViewValue();
        // The point (100, 100) lies inside rt, which covers x 10 to 310 and y 10 to 160.
        click(100, 100, 1);
    }

    @AfterClass
    public static void close() {
        frame.dispose();
    }

    @Before
    public void reset() throws Exception {
        // Each test starts from an empty rt that has focus and the caret at 0, and it waits for
        // the player's thread to show "|" before posting any events.
        rt.setText(null);
        view.requestFocus();
        view.setCaret(0);
        await("|");
    }

    /** The text with '|' at the caret, or the selection in brackets. */
    static String state() {
        String s = view.getText();
        int a = view.getSelectionStart(), b = view.getSelectionEnd(), c = view.getCaret();
        // A caret or selection end beyond the text means the values were read in the middle of an
        // edit; the returned string never equals an expected state, so await keeps polling.
        if (Math.max(b, c) > s.length()) {
            return "(read while the player's thread typed)";
        }
        // With no selection the caret is shown as '|': text "hello" with the caret at 4 gives
        // "hell|o".
        if (a == b) {
            return s.substring(0, c) + "|" + s.substring(c);
        }
        return s.substring(0, a) + "[" + s.substring(a, b) + "]" + s.substring(b);
    }

    /** Waits for the player's thread to bring the view to the expected state. */
    static void await(String expected) throws Exception {
        // Up to 100 polls 50 ms apart, then one last assert so that a timeout reports the actual
        // state.
        for (int i = 0; i < 100 && !expected.equals(state()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, state());
    }

    static void key(int mods, int code, char ch) {
        PlayerPanel pp = frame.player;
        // Press, typed and release share one timestamp, and a typed event is only sent for keys
        // that carry a character, as with arrows and End, which do not.
        when += 10;
        pp.postEvent(new KeyEvent(pp, KeyEvent.KEY_PRESSED, when, mods, code, ch));
        if (ch != KeyEvent.CHAR_UNDEFINED) {
            pp.postEvent(new KeyEvent(pp, KeyEvent.KEY_TYPED, when, mods, KeyEvent.VK_UNDEFINED, ch));
        }
        pp.postEvent(new KeyEvent(pp, KeyEvent.KEY_RELEASED, when, mods, code, ch));
    }

    static void key(int code) {
        key(0, code, KeyEvent.CHAR_UNDEFINED);
    }

    static void shift(int code) {
        key(InputEvent.SHIFT_MASK, code, KeyEvent.CHAR_UNDEFINED);
    }

    /** Control keys arrive as their control character, as X11 sends them. */
    static void ctrl(char c) {
        // Masking with 0x1f gives the control character: 'e' (0x65) becomes 0x05.
        key(InputEvent.CTRL_MASK, KeyEvent.getExtendedKeyCodeForChar(c), (char) (c & 0x1f));
    }

    static void meta(char c) {
        key(InputEvent.META_MASK, KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    static void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Newline, backspace and 127 are sent with the Enter, Backspace and Delete key codes
            // along with their characters; every other character uses its extended key code.
            int code = c == '\n' ? KeyEvent.VK_ENTER : c == '\b' ? KeyEvent.VK_BACK_SPACE
                : c == 127 ? KeyEvent.VK_DELETE : KeyEvent.getExtendedKeyCodeForChar(c);
            key(0, code, c);
        }
    }

    static void mouse(int id, int x, int y, int count) {
        PlayerPanel pp = frame.player;
        // Only drag events carry BUTTON1_MASK; press and release give button 1 through the button
        // argument instead.
        pp.postEvent(new MouseEvent(pp, id, when, id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_MASK : 0,
                                    x, y, count, false, MouseEvent.BUTTON1));
    }

    static void click(int x, int y, int count) {
        // Each press and release pair gets a click count from 1 up to count and is 20 ms after the
        // one before, so count 2 gives a double click and count 3 a triple.
        for (int i = 1; i <= count; i++) {
            when += 20;
            mouse(MouseEvent.MOUSE_PRESSED, x, y, i);
            mouse(MouseEvent.MOUSE_RELEASED, x, y, i);
        }
    }

    /** Player coordinates of the middle of the character at pos on the first line of rt. */
    static int xOf(String line, int pos) {
        java.awt.FontMetrics fm = view.getDefaultStyle().getFont().getMetrics();
        // The result is the widget's x, plus the left inset, plus the width of the text before
        // pos, plus half the character's width. For example, xOf("alpha beta gamma", 7) is the
        // middle of the 'e' in "beta".
        return rt.x + view.insets.left + fm.stringWidth(line.substring(0, pos)) + fm.charWidth(line.charAt(pos)) / 2;
    }

    static int yOfLine(int n) {
        java.awt.FontMetrics fm = view.getDefaultStyle().getFont().getMetrics();
        // Lines are assumed to be one font height each, and the result is the middle of line n.
        return rt.y + view.insets.top + fm.getHeight() * n + fm.getHeight() / 2;
    }

    /** The first line of a view, once the view has laid out posV characters on it. */
    static Line firstLine(TextView v, int posV) throws Exception {
        // The loop gives up after about five seconds and returns whatever first line exists then,
        // which may be null or not yet complete.
        for (int i = 0; i < 100 && (v.visibleLines.lines[0] == null || v.visibleLines.lines[0].posV != posV); i++) {
            Thread.sleep(50);
        }
        return v.visibleLines.lines[0];
    }

    static Style styleAt(int pos) {
        StylePool s = view.getTextValue().getStyles();
        // The style run covering pos is looked up by index in the text's StylePool.
        return s.getStyleAt(s.findStyleIndexFor(pos));
    }

    @Test
    public void typingEnterBackspaceDeleteAndArrows() throws Exception {
        // After "helo" and Left the caret is at 3, so "l" gives "hell|o". Right, then "\nwxorld"
        // and five Lefts put the caret between 'w' and 'x', where the forward delete removes 'x'.
        type("helo");
        key(KeyEvent.VK_LEFT);
        type("l");
        await("hell|o");
        key(KeyEvent.VK_RIGHT);
        type("\nwxorld");
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.VK_LEFT);
        }
        type("\177");
        await("hello\nw|orld");
        key(KeyEvent.VK_UP);
        // Up goes from column 1 on the second line to column 1 on the first, and the backspace
        // then removes 'h'.
        type("\b");
        await("|ello\nworld");
        // End goes to the end of the view's line, so it waits for the layout
        firstLine(view, 4);
        // firstLine waits until the four-character first line "ello" is laid out.
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_END);
        await("ello\nworld|");
    }

    @Test
    public void emacsBindings() throws Exception {
        // ctrl-e goes to the end of the first line, two meta-b go back two words, and meta-f goes
        // forward to the end of "two". After ctrl-f and ctrl-a, the first ctrl-k removes the rest
        // of the line, the second removes the newline, and meta-d removes "four".
        type("one two three\nfour");
        key(KeyEvent.VK_UP);
        ctrl('e');
        await("one two three|\nfour");
        meta('b');
        meta('b');
        await("one |two three\nfour");
        meta('f');
        await("one two| three\nfour");
        ctrl('f');
        ctrl('a');
        await("|one two three\nfour");
        ctrl('k');
        await("|\nfour");
        ctrl('k');
        await("|four");
        meta('d');
        await("|");
    }

    @Test
    public void mouseSelectsByDragWordAndLine() throws Exception {
        String line = "alpha beta gamma";
        type(line + "\nsecond line");
        firstLine(view, line.length());
        // A double click on the 'e' of "beta" selects the word, and a triple click selects the
        // whole first line including its newline.
        click(xOf(line, 7), yOfLine(0), 2);
        await("alpha [beta] gamma\nsecond line");
        click(xOf(line, 2), yOfLine(0), 3);
        await("[alpha beta gamma\n]second line");
        // The clock is moved far past the triple click so that the next press starts a new
        // selection instead of counting as a further click.
        when += 1000;
        // Pressing 3 pixels left of the middle of 'b' (offset 6) and dragging 2 pixels left of the
        // middle of 'l' (offset 7) in "second line" selects from "beta" through "second ".
        mouse(MouseEvent.MOUSE_PRESSED, xOf(line, 6) - 3, yOfLine(0), 1);
        mouse(MouseEvent.MOUSE_DRAGGED, xOf("second line", 7) - 2, yOfLine(1), 1);
        await("alpha [beta gamma\nsecond ]line");
        mouse(MouseEvent.MOUSE_RELEASED, xOf("second line", 7) - 2, yOfLine(1), 1);
        await("alpha [beta gamma\nsecond ]line");
    }

    @Test
    public void shiftArrowsAndClipboard() throws Exception {
        // ctrl-a goes to the start, three Shift-Rights select "abc", ctrl-c copies it, ctrl-e goes
        // to the end, and ctrl-v pastes. Two Shift-Lefts then select "bc", which ctrl-x cuts to
        // the clipboard.
        type("abc def");
        ctrl('a');
        for (int i = 0; i < 3; i++) {
            shift(KeyEvent.VK_RIGHT);
        }
        await("[abc] def");
        ctrl('c');
        ctrl('e');
        ctrl('v');
        await("abc defabc|");
        shift(KeyEvent.VK_LEFT);
        shift(KeyEvent.VK_LEFT);
        ctrl('x');
        await("abc defa|");
        assertEquals("bc", Environment.getClipboard());
    }

    @Test
    public void styleKeysAndRichTextSavedAndLoaded() throws Exception {
        type("plain bold");
        for (int i = 0; i < 4; i++) {
            shift(KeyEvent.VK_LEFT);
        }
        await("plain [bold]");
        ctrl('b');
        ctrl('s');
        ctrl('l');
        // The wait is for the size change, which happens on the player's thread; the face has bit
        // 1 for bold, checked through & 3.
        for (int i = 0; i < 100 && styleAt(6).fontSize == styleAt(0).fontSize; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, styleAt(6).fontFace & 3);
        assertEquals(styleAt(0).fontSize + 1, styleAt(6).fontSize);
        assertEquals(0, styleAt(0).fontFace & 3);

        // saved with the presentation and read back
        File f = File.createTempFile("rich", ".gui");
        // The whole presentation, edited styles included, is saved in binary and loaded as a
        // separate copy whose styles at offsets 5 and 6 must match the original's.
        FastOutputStream out = new FastOutputStream(f.getPath());
        new BinaryPersistentState().save(out, pres);
        out.close();
        Presentation p = Presentation.getPresentation(f.toURI().toURL());
        f.delete();
        RichTextBoxWidget copy = (RichTextBoxWidget) p.findWidget("rt");
        assertEquals("plain bold", copy.getText());
        StylePool s = copy.getTextValue().getStyles();
        // the family follows the widget's font once the copy is shown
        assertEquals(styleAt(6).fontFace, s.getStyleAt(s.findStyleIndexFor(6)).fontFace);
        // Offset 6 is inside the styled "bold" and offset 5 is the space before it, which must
        // stay face 0.
        assertEquals(styleAt(6).fontSize, s.getStyleAt(s.findStyleIndexFor(6)).fontSize);
        assertEquals(0, s.getStyleAt(s.findStyleIndexFor(5)).fontFace);

        // These keys are expected to take "bold" back to face 0 and the same size as the plain
        // text.
        ctrl('s');
        ctrl('s');
        ctrl('s');
        ctrl('p');
        for (int i = 0; i < 100 && (styleAt(6).fontFace & 3) != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, styleAt(6).fontFace & 3);
        assertEquals(styleAt(0).fontSize, styleAt(6).fontSize);
    }

    @Test
    public void scrollbarScrollsTheView() throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            b.append("line " + i + "\n");
        }
        // Forty short lines; the loop waits until at least 20 of them are laid out before
        // clicking.
        rt.setText(b.toString());
        for (int i = 0; i < 100 && view.visibleLines.pos1 < 20; i++) {
            Thread.sleep(50);
        }
        // This point is 7 pixels from rt's right edge and 5 from its bottom, inside the scrollbar
        // area of the widget loaded with scrollbar true.
        int x = rt.x + rt.width - 7;
        int y = rt.y + rt.height - 5;
        click(x, y, 1);
        for (int i = 0; i < 100 && view.positions[TextView.TOP] == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("line 1\n".length(), view.positions[TextView.TOP]);
    }

    @Test
    public void wrapAndAlignFromProperties() throws Exception {
        RichTextBoxWidget wr = (RichTextBoxWidget) pres.findWidget("wr");
        TextView v = wr.getTextViewValue();
        // At 120 pixels wide, this text has to wrap onto more than one line.
        wr.setText("aaaa bbbb cccc dddd eeee ffff");
        for (int i = 0; i < 100 && v.visibleLines.lineCount < 2; i++) {
            Thread.sleep(50);
        }
        LinePool lines = v.visibleLines;
        assertTrue(lines.lineCount > 1);
        for (int i = 1; i < lines.lineCount; i++) {
            Line l = lines.getLineAt(i);
            // word wrap: each line starts a word, right-aligned lines end at the right edge
            assertEquals(' ', v.getText().charAt(l.pos - 1));
            // The right edge of each wrapped line must be within one pixel of the view's width
            // minus the right inset.
            assertEquals(v.width - v.insets.right, l.x + v.getDefaultStyle().getFont().getMetrics().stringWidth(v.getText().substring(l.pos, l.posV)), 1.0);
        }
    }

    @Test
    public void markKeepsItsPlace() throws Exception {
        type("0123456789");
        await("0123456789|");
        // The mark is placed before '5'. "ab" is typed at the start, the caret moves to 3, and two
        // forward deletes remove "12", so '5' is still at offset 5.
        Mark m = view.getMark(5);
        ctrl('a');
        type("ab");
        key(KeyEvent.VK_RIGHT);
        type("\177\177");
        await("ab0|3456789");
        assertEquals(5, m.pos);
        assertEquals("5", view.getText().substring(m.pos, m.pos + 1));
        // Five Shift-Rights select "34567", which contains the mark; the backspace removes them,
        // and the mark falls back to 3, where the deleted range began.
        for (int i = 0; i < 5; i++) {
            shift(KeyEvent.VK_RIGHT);
        }
        type("\b");
        await("ab0|89");
        assertEquals(3, m.pos);
    }

    @Test
    public void loadedTextIsShown() throws Exception {
        TextView v = ((RichTextBoxWidget) pres.findWidget("ld")).getTextViewValue();
        // ld was loaded with "loaded text", which is 11 characters and fits on one line.
        assertEquals("loaded text".length(), firstLine(v, 11).posV);
    }

    @Test
    public void shiftDeleteCutsTheSelectionOnly() throws Exception {
        type("Hi Alpha");
        ctrl('a');
        for (int i = 0; i < 3; i++) {
            shift(KeyEvent.VK_RIGHT);
        }
        // Shift-Delete with the selection "Hi " cuts it to the clipboard rather than deleting one
        // character forward.
        key(InputEvent.SHIFT_MASK, KeyEvent.VK_DELETE, (char) 127);
        await("|Alpha");
        assertEquals("Hi ", Environment.getClipboard());
    }

    @Test
    public void loadedStylesFollowTheWidgetFont() throws Exception {
        StylePool s = ((RichTextBoxWidget) pres.findWidget("st")).getTextValue().getStyles();
        // The loop waits until the first style's family is no longer Courier, which is taken as
        // the sign that the loaded styles have moved to the widget's font.
        for (int i = 0; i < 100 && s.getStyleAt(0).family.name.equals("Courier"); i++) {
            Thread.sleep(50);
        }
        // Offset 16 is in "bold" of the rich text built in open; it must have the same family and
        // size as the plain run and differ only in face.
        Style bold = s.getStyleAt(s.findStyleIndexFor(16));
        assertEquals(1, bold.fontFace);
        assertSame(s.getStyleAt(0).family, bold.family);
        assertEquals(s.getStyleAt(0).fontSize, bold.fontSize);
    }

    /** X sends Alt, not Meta, with the key: M-b and M-> are reached through it. */
    @Test
    public void altIsMeta() throws Exception {
        type("one two");
        // Alt-b acts as meta-b, and Alt-Shift with '>' moves to the end of the text.
        key(InputEvent.ALT_MASK, KeyEvent.VK_B, 'b');
        await("one |two");
        key(InputEvent.ALT_MASK | InputEvent.SHIFT_MASK, KeyEvent.VK_PERIOD, '>');
        await("one two|");
    }

    @Test
    public void filledLineWithATabKeepsItsWords() throws Exception {
        TextView v = ((RichTextBoxWidget) pres.findWidget("fl")).getTextViewValue();
        // "a b<TAB>x yy" is drawn out to the right edge, and no further
        Line l = firstLine(v, 8);
        // fl's first line holds "a b\tx yy", 8 characters. Scanning it in POSITION mode up to posV
        // must end within one pixel of the right edge, which shows the tab and the spaces
        // stretched to fill the line.
        assertEquals(v.width - v.insets.right, v.scanLine(l, null, v.POSITION, Float.MAX_VALUE, l.posV), 1);
    }
}
