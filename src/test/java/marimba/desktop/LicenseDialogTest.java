/*
 * Drives LicenseDialog.main and checks the exit status for each answer: Yes exits 1, while No and
 * closing the window exit 0. A security manager turns System.exit into an Exit exception so the
 * status can be read inside this JVM. Separate JVMs check that main exits 0 with no file argument,
 * and without a display.
 */
package marimba.desktop;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Test;

public class LicenseDialogTest {
    /** Turns System.exit into an exception that carries the status. */
    static class Exit extends SecurityException {
        int status;
        Exit(int status) { this.status = status; }
    }

    /**
     * Depth-first search for the first component of the given type; a non-null label is compared
     * with a Button's label, so a label may be given only when type is Button.
     */
    static Component find(Container c, Class type, String label) {
        Component all[] = c.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (type.isInstance(all[i]) && (label == null || label.equals(((Button) all[i]).getLabel())))
                return all[i];
            if (all[i] instanceof Container) {
                Component f = find((Container) all[i], type, label);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Shows the licence file through main, then answers as the event says. */
    int answer(File lic, String button) throws Exception {
        LicenseDialog.main(new String[] {lic.getPath()});
        Frame f = null;
        Frame frames[] = Frame.getFrames();
        // Takes the last showing LicenseDialog; the finally block disposes it so later calls find
        // only their own dialog.
        for (int i = 0; i < frames.length; i++)
            if (frames[i] instanceof LicenseDialog && frames[i].isShowing())
                f = frames[i];
        TextArea ta = (TextArea) find(f, TextArea.class, null);
        assertTrue(ta.getText().startsWith("Licence terms"));
        // the text area takes the focus, as a click in it would, so its input context is active
        ta.requestFocus();
        // Waits up to five seconds, in 100 ms steps, for the focus to arrive.
        for (int i = 0; i < 50 && !ta.isFocusOwner(); i++)
            Thread.sleep(100);
        // An empty task run through invokeAndWait lets the events already queued, such as the
        // focus change, be handled first.
        EventQueue.invokeAndWait(new Runnable() { public void run() {} });
        AWTEvent e = (button == null) ? (AWTEvent) new WindowEvent(f, WindowEvent.WINDOW_CLOSING)
            : new ActionEvent(find(f, Button.class, button), ActionEvent.ACTION_PERFORMED, button);
        try {
            ((Component) e.getSource()).dispatchEvent(e);
            // Returning -1 means the event did not lead to System.exit.
            return -1;
        } catch (Exit x) {
            return x.status;
        } finally {
            f.dispose();
        }
    }

    @Test
    public void yesExitsOneNoAndCloseExitZero() throws Exception {
        File lic = File.createTempFile("licence", ".txt");
        FileOutputStream out = new FileOutputStream(lic);
        out.write("Licence terms\nfor testing only\n".getBytes());
        out.close();
        // checkPermission allows everything, so setting the manager back to null in the finally
        // block is not refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) { throw new Exit(status); }
        });
        try {
            assertEquals(1, answer(lic, "Yes"));
            assertEquals(0, answer(lic, "No"));
            assertEquals(0, answer(lic, null));
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The status of main run in a JVM of its own, with or without the display. */
    int exitOf(String args[], boolean display) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "marimba.desktop.LicenseDialog");
        pb.command().addAll(java.util.Arrays.asList(args));
        // Removing DISPLAY leaves the child JVM with no X display to show the dialog on.
        if (!display)
            pb.environment().remove("DISPLAY");
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        return pb.start().waitFor();
    }

    @Test(timeout = 60000)
    public void crashBeforeAnAnswerExitsZero() throws Exception {
        File lic = File.createTempFile("licence", ".txt");
        assertEquals(0, exitOf(new String[0], true));
        // With no argument, and with an empty licence file but no display, main still exits 0.
        assertEquals(0, exitOf(new String[] {lic.getPath()}, false));
    }
}
