/*
 * Tests keyboard focus in a player that plays FORM through the PlayerHarness helpers. play encodes
 * and shows the form, and key and click dispatch synthetic AWT events, then settle, so every
 * assertion reads the focus only after the events have been handled. focus gives the name of the
 * player's current focus widget. One test checks the Tab cycle against the widgets' positions. The
 * other uses a Recorder frame to see which button's action Enter or Escape fires.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Event;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.junit.Test;

/**
 * Keyboard focus in a running player: Tab and Shift-Tab in position order,
 * Enter and Escape on the default and cancel buttons, focus on click.
 */
public class FocusTest {
    // Given out of position order: the order of the list is not the focus order.
    static final String FORM = "{class=\"marimba.gui.Presentation\", width=360, height=220, title=\"Form\", widgets=[6,\n"
        + " {class=\"marimba.gui.CommandButtonWidget\", name=\"cancel\", x=260, y=160, width=80, height=28, label=\"Cancel\", cancel=\"true\"},\n"
        + " {class=\"marimba.gui.TextBoxWidget\", name=\"third\", x=20, y=100, width=150, height=24, text=\"c\", editable=\"true\"},\n"
        + " {class=\"marimba.gui.CheckBoxWidget\", name=\"second\", x=200, y=20, width=120, height=24, label=\"b\"},\n"
        + " {class=\"marimba.gui.TextBoxWidget\", name=\"first\", x=20, y=20, width=150, height=24, text=\"a\", editable=\"true\"},\n"
        + " {class=\"marimba.gui.CommandButtonWidget\", name=\"ok\", x=160, y=160, width=80, height=28, label=\"OK\", default=\"true\"},\n"
        + " {class=\"marimba.gui.GroupWidget\", name=\"hidden\", x=20, y=60, width=100, height=30, visible=\"false\", widgets=[1,\n"
        + "  {class=\"marimba.gui.TextBoxWidget\", name=\"inner\", x=0, y=0, width=100, height=24, editable=\"true\"}]}]}";

    /** A frame that records the widgets whose actions reach it, as an application's would. */
    static class Recorder extends PlayerFrame {
        /**
         * Holds the names of the widgets whose ACTION_EVENTs reached the frame, in arrival order;
         * the test clears it before each key so the expected list holds only that key's actions.
         */
        Vector fired = new Vector();

        Recorder() {
            super(false);
        }

        public boolean handleEvent(Event e) {
            // Only actions whose target is a widget are recorded, and every event still goes on to
            // PlayerFrame's own handling.
            if (e.id == Event.ACTION_EVENT && e.target instanceof Widget) {
                fired.addElement(((Widget)e.target).getName());
            }
            return super.handleEvent(e);
        }
    }

    /**
     * Returns null when no widget has the focus, so the first test can poll with it before the
     * player has given any focus.
     */
    static String focus(PlayerFrame f) {
        Widget w = f.player.currentFocus();
        return (w == null) ? null : w.getName();
    }

    @Test
    public void tabMovesInPositionOrderAndWraps() throws Exception {
        PlayerFrame f = play(FORM);
        try {
            // The player may give the first focus after play returns, hence the wait rather than
            // an immediate check.
            waitFor(() -> focus(f) != null);
            assertEquals("first", focus(f));
            String order = "";
            // Positions give the order top to bottom, then left to right: first (20,20), second
            // (200,20), third (20,100), ok (160,160), cancel (260,160), and the fifth Tab wraps to
            // first; inner, in the invisible group, never appears.
            for (int i = 0; i < 5; i++) {
                key(f, KeyEvent.VK_TAB, '\t', 0);
                order += focus(f) + " ";
            }
            assertEquals("second third ok cancel first ", order);
            order = "";
            for (int i = 0; i < 2; i++) {
                // Shift-Tab from first, where the forward cycle ended, walks back through cancel
                // and then ok.
                key(f, KeyEvent.VK_TAB, '\t', InputEvent.SHIFT_MASK);
                order += focus(f) + " ";
            }
            assertEquals("cancel ok ", order);
        } finally {
            close(f);
        }
    }

    @Test
    public void enterFiresDefaultEscapeCancelAndClicksMoveFocus() throws Exception {
        Recorder f = (Recorder)play(new Recorder(), encode("form", FORM));
        try {
            Widget second = widget(f, "second");
            // second lies directly in the presentation, so its x and y are already player
            // coordinates.
            click(f, second.x + 5, second.y + 5, 1);
            assertEquals("second", focus(f));
            f.fired.removeAllElements();
            // Enter while the check box has the focus must fire only ok, the button marked
            // default, and move the focus onto it.
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("[ok]", f.fired.toString());
            assertEquals("ok", focus(f));
            Widget third = widget(f, "third");
            click(f, third.x + 5, third.y + 5, 1);
            assertEquals("third", focus(f));
            f.fired.removeAllElements();
            // Escape while the text box has the focus fires cancel, the button marked cancel, and
            // focuses it.
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            assertEquals("[cancel]", f.fired.toString());
            assertEquals("cancel", focus(f));
        } finally {
            close(f);
        }
    }
}
