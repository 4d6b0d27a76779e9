/*
 * Plays small presentations in which every widget sits in a recording group named g, then clicks
 * and presses keys at fixed player coordinates. It compares the actions the group saw, kept as
 * name=arg strings, with the expected order. Command, check, option and menu buttons are covered,
 * and each frame is closed in a finally block.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.junit.Test;

public class ButtonsTest {
    /** A group that records the actions posted by its widgets, as a presentation's own class would. */
    public static class Rec extends GroupWidget {
        public Vector actions = new Vector();

        /**
         * Records the target's name and the action's argument, e.g. "ok=false", and returns true
         * to mark the event handled.
         */
        public boolean action(Event e, Object arg) {
            actions.addElement(((Widget)e.target).getName() + "=" + arg);
            return true;
        }
    }

    /** Plays the widgets inside a recording group "g" that fills the presentation. */
    static PlayerFrame playIn(int n, String widgets) throws Exception {
        // n must equal the number of widget descriptions passed in, since it is written as the
        // count of the group's widget list.
        return play("{class=\"marimba.gui.Presentation\", width=300, height=200, title=\"B\", widgets=[1,"
            + " {class=\"marimba.gui.ButtonsTest$Rec\", name=\"g\", x=0, y=0, width=300, height=200, widgets=["
            + n + ", " + widgets + "]}]}");
    }

    static String actions(PlayerFrame f) {
        return ((Rec)widget(f, "g")).actions.toString();
    }

    static final char NONE = KeyEvent.CHAR_UNDEFINED;

    @Test
    public void commandButtonClickPostsItsActionAndEnterEscapeFireDefaultCancelOnce() throws Exception {
        PlayerFrame f = playIn(3, "{class=\"marimba.gui.CommandButtonWidget\", name=\"ok\", x=10, y=10, width=80, height=28, label=\"OK\", default=\"true\"},"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"no\", x=100, y=10, width=80, height=28, label=\"No\", cancel=\"true\"},"
            + " {class=\"marimba.gui.TextBoxWidget\", name=\"t\", x=10, y=50, width=100, height=24, editable=\"true\"}");
        try {
            // 40,20 lies inside ok (10 to 90 across, 10 to 38 down); a click posts false as its
            // argument.
            click(f, 40, 20, 1);
            assertEquals("[ok=false]", actions(f));
            // Focus goes to the text box first, so Enter and Escape reach the default and cancel
            // buttons from another widget, each firing exactly once.
            click(f, 20, 60, 1);
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            assertEquals("[ok=false, ok=false, no=false]", actions(f));
        } finally {
            close(f);
        }
    }

    @Test
    public void checkBoxToggles() throws Exception {
        PlayerFrame f = playIn(1, "{class=\"marimba.gui.CheckBoxWidget\", name=\"cb\", x=10, y=10, width=150, height=24, label=\"Check\"}");
        try {
            // 20,22 and 60,22 both fall inside cb; each click flips it, first to true and then to
            // false.
            click(f, 20, 22, 1);
            assertEquals(Boolean.TRUE, widget(f, "g.cb").getValue());
            click(f, 60, 22, 1);
            assertEquals("[cb=true, cb=false]", actions(f));
        } finally {
            close(f);
        }
    }

    @Test
    public void optionsStayExclusiveAndArrowsMoveInPositionOrderPastDisabled() throws Exception {
        // Listed in the order d, a, c, b but placed top to bottom a, b, c, d by y; c is disabled.
        PlayerFrame f = playIn(4, "{class=\"marimba.gui.OptionWidget\", name=\"d\", x=10, y=130, width=150, height=24, label=\"D\", group=\"g\"},"
            + " {class=\"marimba.gui.OptionWidget\", name=\"a\", x=10, y=10, width=150, height=24, label=\"A\", group=\"g\", value=\"true\"},"
            + " {class=\"marimba.gui.OptionWidget\", name=\"c\", x=10, y=90, width=150, height=24, label=\"C\", group=\"g\", disabled=\"true\"},"
            + " {class=\"marimba.gui.OptionWidget\", name=\"b\", x=10, y=50, width=150, height=24, label=\"B\", group=\"g\"}");
        try {
            // 20,62 lies in b (y 50 to 74), and picking b clears a.
            click(f, 20, 62, 1);
            assertEquals(Boolean.FALSE, widget(f, "g.a").getValue());
            // Traced by position: Down moves from b to d past disabled c, a second Down at the
            // last option posts nothing, Up goes back to b and Left goes to a, as the list of
            // actions shows.
            key(f, KeyEvent.VK_DOWN, NONE, 0);
            key(f, KeyEvent.VK_DOWN, NONE, 0);
            key(f, KeyEvent.VK_UP, NONE, 0);
            key(f, KeyEvent.VK_LEFT, NONE, 0);
            assertEquals("[b=true, d=true, b=true, a=true]", actions(f));
            // Only the last pick, a, stays set.
            assertEquals(Boolean.FALSE, widget(f, "g.b").getValue());
            assertEquals(Boolean.FALSE, widget(f, "g.d").getValue());
        } finally {
            close(f);
        }
    }

    @Test
    public void menuButtonOpensItsItemsAndAPickPostsTheItem() throws Exception {
        PlayerFrame f = playIn(1, "{class=\"marimba.gui.MenuButtonWidget\", name=\"m\", x=10, y=10, width=80, height=24, label=\"Menu\", items=\"*Zero,One,Two\"}");
        try {
            MenuButtonWidget m = (MenuButtonWidget)widget(f, "g.m");
            click(f, 40, 20, 1);
            assertTrue(m.menu.isShowing());
            PopupMenuItemWidget two = m.menu.getItem(2);
            assertEquals("Two", two.getText());
            // The item's point is the menu's offset plus the item's own, 10 and 5 in from its
            // corner.
            click(f, m.menu.x + two.x + 10, m.menu.y + two.y + 5, 1);
            assertFalse(m.menu.isShowing());
            // The pick is recorded under a null name rather than m, with the item's text as its
            // argument.
            assertEquals("[null=Two]", actions(f));

            // Escape closes the menu; Enter on the disabled first item, which the keyboard
            // opening selects, posts nothing.
            key(f, KeyEvent.VK_SPACE, ' ', 0);
            assertTrue(m.menu.isShowing());
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            assertFalse(m.menu.isShowing());
            key(f, KeyEvent.VK_SPACE, ' ', 0);
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            assertFalse(m.menu.isShowing());
            assertEquals("[null=Two]", actions(f));
        } finally {
            close(f);
        }
    }
}
