/*
 * Checks copy and paste between text boxes through the system clipboard with control keys, that
 * Environment does not set its JDK10 flag under a Java 10 version string, and that showURL
 * consults the installed DesktopSecurity. Whatever global state a test changes, the java.version
 * property or the security manager, is put back in finally.
 */
package marimba.util;

import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;

import org.junit.Test;

import marimba.desktop.DesktopSecurity;
import marimba.gui.TextBoxWidget;

public class EnvironmentTest {
    /**
     * Sends a key press with the control modifier; 3 and 22 are the ASCII codes of ^C and ^V.
     */
    static void key(TextBoxWidget w, int key) {
        w.handleEvent(new Event(w, 0, Event.KEY_PRESS, 0, 0, key, Event.CTRL_MASK));
    }

    /** ^C in one text box puts the selection on the clipboard, ^V in another pastes it. */
    @Test
    public void textBoxesCopyAndPaste() throws Exception {
        TextBoxWidget from = new TextBoxWidget("hello world");
        // Offsets 6 to 11 cover "world" in "hello world".
        from.select(6, 11, 0);
        key(from, 3);
        assertEquals("world", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        TextBoxWidget to = new TextBoxWidget("");
        key(to, 22);
        assertEquals("world", to.getText());
    }

    /** A Java 10 runtime is not taken for 1.0, so it keeps the system clipboard. */
    @Test
    public void aJava10UsesTheSystemClipboard() throws Exception {
        String v = System.getProperty("java.version");
        try {
            System.setProperty("java.version", "10.0.2");
            URL classes = Environment.class.getProtectionDomain().getCodeSource().getLocation();
            // A fresh loader with no parent loads Environment again from its own code location, so
            // its static fields are set up under the changed java.version instead of reusing the
            // class already loaded.
            Class c = Class.forName("marimba.util.Environment", true, new URLClassLoader(new URL[] {classes}, null));
            Field jdk10 = c.getDeclaredField("JDK10");
            jdk10.setAccessible(true);
            assertFalse(jdk10.getBoolean(null));
        } finally {
            System.setProperty("java.version", v);
        }
    }

    /** showURL goes to the Desktop, whose DesktopSecurity sees tuner: as http: and may refuse it. */
    @Test
    public void showURLAsksDesktopSecurity() {
        final String seen[] = new String[1];
        // checkPermission is emptied so that resetting the security manager in finally is not
        // refused, while checkURL records the URL before deferring to the real check.
        System.setSecurityManager(new DesktopSecurity() {
            public void checkPermission(Permission p) {}
            public void checkURL(String url) {
                seen[0] = url;
                super.checkURL(url);
            }
        });
        try {
            Environment.showURL("tuner://localhost/x");
            fail("refused URL shown");
        } catch (SecurityException e) {
            // The tuner: scheme reaches checkURL rewritten as http:.
            assertEquals("http://localhost/x", seen[0]);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
