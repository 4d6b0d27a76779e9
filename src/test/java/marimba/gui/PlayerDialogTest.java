/*
 * Tests a modal PlayerDialog opened from a button in a frame's presentation. App opens the dialog
 * on "open" and closes it on "dialog-cancel". show returns only once the modal dialog is closed,
 * so returned turns true only after that. The test uses this to check that closing the window as a
 * window manager would fires dialog-cancel and stops the dialog's player.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

public class PlayerDialogTest {
    /** An application's frame: "open" shows the dialog, "dialog-cancel" closes it. */
    static class App extends PlayerFrame {
        /**
         * URL of the encoded dialog presentation that "open" plays.
         */
        URL dialog;
        PlayerDialog shown;
        /**
         * Set only after show returns, which for a modal dialog means after it has closed.
         */
        boolean returned;
        /**
         * Names of the widget actions in arrival order; the expected list shows the dialog's
         * actions reaching this frame too.
         */
        Vector fired = new Vector();

        App(URL dialog) {
            super(false);
            this.dialog = dialog;
        }

        public boolean handleEvent(Event e) {
            if (e.id == Event.ACTION_EVENT && e.target instanceof Widget) {
                String name = ((Widget)e.target).getName();
                fired.addElement(name);
                if (name.equals("open")) {
                    // The dialog is opened with this frame as its parent.
                    shown = new PlayerDialog(this, dialog);
                    shown.show();
                    returned = true;
                    return true;
                }
                if (name.equals("dialog-cancel")) {
                    // shown was set by the earlier "open"; closing it lets the blocked show
                    // return.
                    shown.close();
                    return true;
                }
            }
            return super.handleEvent(e);
        }
    }

    @Test
    public void closingTheModalDialogFiresDialogCancel() throws Exception {
        URL dialog = encode("dialog", "{class=\"marimba.gui.Presentation\", width=240, height=120, title=\"Ask\", widgets=[2,\n"
            + " {class=\"marimba.gui.CheckBoxWidget\", name=\"check\", x=10, y=10, width=200, height=24, label=\"Sure\"},\n"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"dialog-cancel\", x=140, y=80, width=80, height=28, label=\"Cancel\"}]}");
        App f = (App)play(new App(dialog), encode("opener", "{class=\"marimba.gui.Presentation\", width=200, height=100, title=\"Opener\", widgets=[1,\n"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"open\", x=10, y=10, width=80, height=28, label=\"Open\"}]}"));
        try {
            click(f, 15, 15, 1);
            // The dialog appears from inside the open action, so the test polls for it rather than
            // checking once.
            assertTrue(waitFor(() -> f.shown != null && f.shown.isShowing()));
            PlayerDialog d = f.shown;
            assertTrue(d.isModal());
            assertEquals("Ask", d.getTitle());
            assertEquals(240, d.player.getWidth());
            CheckBoxWidget check = (CheckBoxWidget)d.util.getWidget("check");
            // show() only returns when the modal dialog is closed: the first paint starts its player and gives the focus
            assertTrue(waitFor(() -> d.player.currentFocus() == check));
            click(d.player, check.x + 5, check.y + 5, 1, 0);
            assertTrue(check.getBooleanValue());
            // closed as by the window manager, once the dialog's player has the focus
            assertTrue(waitFor(() -> d.player.isFocusOwner()));
            // WINDOW_CLOSING goes on the system queue as from a window manager; the expected fired
            // list shows it turning into a dialog-cancel action.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            assertTrue(waitFor(() -> f.returned));
            assertEquals("[open, check, dialog-cancel]", f.fired.toString());
            assertFalse(d.isShowing());
            // showing is the player's own field, which must stay false once the dialog has closed.
            assertFalse("player started after the dialog closed", d.player.showing);
        } finally {
            close(f);
        }
    }
}
