/*
 * Drives text boxes with synthesized keys and clicks: Emacs-style control keys, echo characters,
 * clipboard cut, copy and paste through both Ctrl keys and Shift-Delete or Shift-Insert, a
 * read-only box, a drop-down text box, and URL text clicks. ButtonsTest.playIn places the widgets
 * in a group, so they are looked up as "g.<name>". The URL test swaps the static desktop in
 * Environment for a recording Desktop and puts the saved one back afterwards.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import marimba.desktop.Desktop;
import marimba.util.Environment;

public class TextBoxesTest {
    /**
     * Passed as the character of keys such as Home or End that type nothing.
     */
    static final char NONE = KeyEvent.CHAR_UNDEFINED;

    /**
     * more is appended straight after the style attribute, so callers must start it with a comma.
     */
    static String box(String name, int y, String more) {
        return "{class=\"marimba.gui.TextBoxWidget\", name=\"" + name + "\", x=10, y=" + y
            + ", width=200, height=24, style=\"boxed\"" + more + "}";
    }

    /**
     * ch is the control character the key makes, its letter's place in the alphabet: Ctrl-A is 1,
     * Ctrl-E 5, Ctrl-X 24.
     */
    static void ctrl(PlayerFrame f, int code, int ch) throws Exception {
        key(f, code, (char)ch, InputEvent.CTRL_MASK);
    }

    @Test
    public void typingAndEmacsKeys() throws Exception {
        PlayerFrame f = ButtonsTest.playIn(1, box("t", 10, ", editable=\"true\""));
        try {
            TextBoxWidget t = (TextBoxWidget)widget(f, "g.t");
            // The click focuses the box so that the typed keys reach it.
            click(f, 20, 20, 1);
            type(f, "h\u00e9llo world");
            // Trace: Ctrl-A goes to the start and "<" is inserted; Ctrl-E goes to the end, Ctrl-B
            // steps before "d", Ctrl-D deletes it, Ctrl-B steps before the last "l", Ctrl-F steps
            // to the end, and ">" is added.
            ctrl(f, KeyEvent.VK_A, 1);
            type(f, "<");
            ctrl(f, KeyEvent.VK_E, 5);
            ctrl(f, KeyEvent.VK_B, 2);
            ctrl(f, KeyEvent.VK_D, 4);
            ctrl(f, KeyEvent.VK_B, 2);
            ctrl(f, KeyEvent.VK_F, 6);
            type(f, ">");
            assertEquals("<h\u00e9llo worl>", t.getText());
            // Backspace drops ">", Home and Ctrl-F put the caret just after "<", and Ctrl-K
            // removes everything after it.
            key(f, KeyEvent.VK_BACK_SPACE, '\b', 0);
            key(f, KeyEvent.VK_HOME, NONE, 0);
            ctrl(f, KeyEvent.VK_F, 6);
            ctrl(f, KeyEvent.VK_K, 11);
            assertEquals("<", t.getText());
            // Ctrl-U empties the box even with the caret after "<".
            ctrl(f, KeyEvent.VK_U, 21);
            assertEquals("", t.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void echoCharHidesWhatIsTypedAndCopied() throws Exception {
        PlayerFrame f = ButtonsTest.playIn(1, box("p", 10, ", editable=\"true\", echoChar=\"*\""));
        try {
            TextBoxWidget p = (TextBoxWidget)widget(f, "g.p");
            click(f, 20, 20, 1);
            type(f, "secret");
            assertEquals("secret", p.getText());
            // getText gives the real text, while getTextChars gives the echoed form.
            assertEquals("******", new String(p.getTextChars()));
            // Shift-Home selects the whole text, and Ctrl-C copies it in its echoed form.
            key(f, KeyEvent.VK_HOME, NONE, InputEvent.SHIFT_MASK);
            ctrl(f, KeyEvent.VK_C, 3);
            assertEquals("******", Environment.getClipboard());
        } finally {
            close(f);
        }
    }

    @Test
    public void cutCopyPasteGoThroughTheClipboard() throws Exception {
        PlayerFrame f = ButtonsTest.playIn(3, box("t", 10, ", editable=\"true\", text=\"abc d\u00e9f\"")
            + ", " + box("ro", 50, ", text=\"read only\"")
            + ", {class=\"marimba.gui.DropDownTextBoxWidget\", name=\"d\", x=10, y=90, width=150, height=24, editable=\"true\", style=\"filled\"}");
        try {
            TextBoxWidget t = (TextBoxWidget)widget(f, "g.t");
            // Clicking right of the text leaves the caret at the end, so three Shift-Left steps
            // select "déf" and Ctrl-X leaves "abc ".
            click(f, 180, 20, 1);
            for (int i = 0; i < 3; i++) {
                key(f, KeyEvent.VK_LEFT, NONE, InputEvent.SHIFT_MASK);
            }
            ctrl(f, KeyEvent.VK_X, 24);
            assertEquals("d\u00e9f", Environment.getClipboard());
            ctrl(f, KeyEvent.VK_A, 1);
            // Ctrl-A moves to the start, so the paste goes before "abc ".
            ctrl(f, KeyEvent.VK_V, 22);
            assertEquals("d\u00e9fabc ", t.getText());
            // Shift-Left selects the "f" just pasted, and Shift-Delete cuts it into the clipboard,
            // leaving "déabc ".
            key(f, KeyEvent.VK_LEFT, NONE, InputEvent.SHIFT_MASK);
            key(f, KeyEvent.VK_DELETE, (char)127, InputEvent.SHIFT_MASK);
            assertEquals("f", Environment.getClipboard());
            key(f, KeyEvent.VK_END, NONE, 0);
            // Shift-Insert pastes the "f" back at the end.
            key(f, KeyEvent.VK_INSERT, NONE, InputEvent.SHIFT_MASK);
            assertEquals("d\u00e9abc f", t.getText());

            // A read-only box copies on Ctrl-X and ignores Ctrl-V.
            TextBoxWidget ro = (TextBoxWidget)widget(f, "g.ro");
            // The box is focused directly rather than by a click.
            ro.requestFocus();
            settle();
            // After Ctrl-X and Ctrl-V the text is unchanged and the clipboard holds the whole
            // text.
            ctrl(f, KeyEvent.VK_X, 24);
            ctrl(f, KeyEvent.VK_V, 22);
            assertEquals("read only", ro.getText());
            assertEquals("read only", Environment.getClipboard());

            // The drop-down text box takes typing and pastes.
            TextBoxWidget d = (TextBoxWidget)widget(f, "g.d");
            // The paste adds the text copied from the read-only box after the typed "x".
            click(f, 20, 100, 1);
            type(f, "x");
            ctrl(f, KeyEvent.VK_V, 22);
            assertEquals("xread only", d.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void urlTextClickHandsItsURLToTheDesktop() throws Exception {
        final Vector shown = new Vector();
        // The desktop is held in a static field, so reflection is needed to swap it; the finally
        // block restores the saved value.
        Field field = Environment.class.getDeclaredField("desktop");
        field.setAccessible(true);
        Object saved = field.get(null);
        field.set(null, new Desktop() {
            public boolean showURL(String url) {
                shown.addElement(url);
                return true;
            }
        });
        PlayerFrame f = ButtonsTest.playIn(2, "{class=\"marimba.gui.URLTextWidget\", name=\"u\", x=10, y=10, width=150, height=24, text=\"a link\", URL=\"page.html\"},"
            + " {class=\"marimba.gui.URLTextWidget\", name=\"s\", x=10, y=50, width=150, height=24, text=\"secure\", URL=\"https://example.com/x\"}");
        try {
            // A click away from both links must show nothing.
            click(f, 200, 20, 1);
            assertEquals(0, shown.size());
            click(f, 15, 20, 1);
            click(f, 15, 60, 1);
            // The relative URL is resolved against the directory that holds the presentation,
            // while the absolute one is passed through unchanged.
            assertEquals(new java.io.File(dir(), "page.html").toURI().toURL().toExternalForm(), shown.elementAt(0));
            assertEquals("https://example.com/x", shown.elementAt(1));
            // Each link click is also reported as an action by its widget.
            assertEquals("[u=true, s=true]", ButtonsTest.actions(f));
        } finally {
            field.set(null, saved);
            close(f);
        }
    }
}
