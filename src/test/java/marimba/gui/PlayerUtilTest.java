/*
 * Checks that PlayerUtil reaches the widgets of a running presentation by their dotted names. The
 * shared UTIL presentation has two groups that each hold a text box named "t", so "g1.t" and
 * "g2.t" must each pick the child of the group they name. The first test loads UTIL from a file
 * through setPresentation and then drives text boxes, a check box, a list box, a folder and a list
 * by name. The second test checks that every key in the widget table without an underscore is a
 * name that getWidget accepts and resolves to the same widget.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

/**
 * PlayerUtil driving a running presentation by widget names.
 */
public class PlayerUtilTest {
    /**
     * The number after each opening bracket matches the count of entries that follow it: 7
     * top-level widgets, 1 child in each group and 2 pages in the folder.
     */
    static final String UTIL = "{class=\"marimba.gui.Presentation\", width=460, height=320, title=\"Util\", widgets=[7,\n"
        + " {class=\"marimba.gui.TextBoxWidget\", name=\"msg\", x=10, y=10, width=200, height=24, text=\"hello\"},\n"
        + " {class=\"marimba.gui.CheckBoxWidget\", name=\"box\", x=220, y=10, width=100, height=24, label=\"On\"},\n"
        + " {class=\"marimba.gui.ListBoxWidget\", name=\"pick\", x=10, y=40, width=100, height=80, choices=\"Red,Green,Blue\", value=\"Red\"},\n"
        + " {class=\"marimba.gui.ListWidget\", name=\"list\", x=120, y=40, width=150, height=80, columns=\"Name\"},\n"
        + " {class=\"marimba.gui.GroupWidget\", name=\"g1\", x=280, y=40, width=170, height=40, widgets=[1,\n"
        + "  {class=\"marimba.gui.TextBoxWidget\", name=\"t\", x=5, y=5, width=150, height=24, text=\"one\"}]},\n"
        + " {class=\"marimba.gui.GroupWidget\", name=\"g2\", x=280, y=90, width=170, height=40, widgets=[1,\n"
        + "  {class=\"marimba.gui.TextBoxWidget\", name=\"t\", x=5, y=5, width=150, height=24, text=\"two\"}]},\n"
        + " {class=\"marimba.gui.FolderWidget\", name=\"fold\", x=10, y=140, width=240, height=140, widgets=[2,\n"
        + "  {class=\"marimba.gui.PageWidget\", name=\"p1\", title=\"One\"},\n"
        + "  {class=\"marimba.gui.PageWidget\", name=\"p2\", title=\"Two\"}]}]}";

    /**
     * A list item whose key is the string it was built with, so the keys helper can read the list
     * order back.
     */
    static class Item extends ListItemWidget {
        String k;

        Item(String k) {
            this.k = k;
        }

        public String key() {
            return k;
        }
    }

    /**
     * Each key here is one character, so the length of s so far is also the index of the next
     * item; for items b, c, d, s grows "" to "b" to "bc" to "bcd", and then getItem(3) gives null,
     * which ends the loop.
     */
    static String keys(ListWidget list) {
        String s = "";
        for (ListItemWidget it; (it = list.getItem(s.length())) != null; ) {
            s += it.key();
        }
        return s;
    }

    @Test
    public void drivesWidgetsByName() throws Exception {
        // setPresentation takes a path string, so the encoded presentation's URI is turned into a
        // File first.
        File gui = new File(encode("util", UTIL).toURI());
        PlayerFrame f = new PlayerFrame(false);
        try {
            f.util.setPresentation(gui.getPath());
            f.show();
            // The checks below only make sense once the player is on screen and pending work has
            // settled.
            waitFor(() -> f.player.isShowing());
            settle();
            PlayerUtil u = f.util;
            // The frame title comes from title="Util" in the presentation.
            assertEquals("Util", f.getTitle());

            // "g2.t" must reach the box holding "two" rather than the same-named box in g1.
            assertEquals("two", u.getText("g2.t"));
            u.setText("g1.t", "uno");
            assertEquals("uno", ((TextBoxWidget)u.getWidget("g1.t")).getText());
            u.setValue("msg", "set");
            assertEquals("set", u.getValue("msg"));

            u.setChoice("pick", "Blue");
            assertEquals("Blue", u.getChoice("pick"));
            u.setBoolean("box", true);
            assertTrue(u.getBoolean("box"));
            // gotoPage takes only the page name, while currentPage is asked of the folder and
            // answers with the name of the page it shows.
            u.gotoPage("p2");
            assertEquals("p2", u.currentPage("fold"));
            u.show("box", false);
            assertFalse(u.getWidget("box").isVisible());

            u.addList("list", new Item("b"));
            u.addList("list", new Item("d"));
            // The sorted insert puts "c" between the two appended items rather than at the end.
            u.addSortedList("list", new Item("c"));
            assertEquals("bcd", keys((ListWidget)u.getWidget("list")));
            u.clearList("list");
            assertEquals("", keys((ListWidget)u.getWidget("list")));

            // a pending clear wipes the text; a newer setText cancels it
            u.clearText("msg", 100);
            // Both clears are timed for 100 ms; the setText on g2.t comes before its clear fires
            // and cancels it, and the 400 ms sleep leaves time for the clear on msg to run.
            u.clearText("g2.t", 100);
            u.setText("g2.t", "kept");
            Thread.sleep(400);
            assertEquals("", u.getText("msg"));
            assertEquals("kept", u.getText("g2.t"));
        } finally {
            close(f);
        }
    }

    @Test
    public void widgetTableKeysAreNamesGetWidgetTakes() throws Exception {
        PlayerFrame f = play(UTIL);
        try {
            // h is kept and still read after flushWidgetsHash, so the later lookups through
            // getWidget cannot be served by this table.
            Hashtable h = f.util.createWidgetsHash();
            assertSame(widget(f, "g1").widgets[0], h.get("g1.t"));
            assertSame(widget(f, "g2").widgets[0], h.get("g2.t"));
            f.util.flushWidgetsHash();
            int named = 0;
            for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                // Only keys without an underscore are checked against getWidget.
                if (key.indexOf('_') < 0) {
                    assertSame(key, h.get(key), f.util.getWidget(key));
                    named++;
                }
            }
            // Eleven named widgets: the seven top-level ones, g1.t, g2.t and the two folder pages.
            assertEquals(11, named);
        } finally {
            close(f);
        }
    }
}
