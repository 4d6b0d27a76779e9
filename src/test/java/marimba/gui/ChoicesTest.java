/*
 * Runs the drop down boxes of one presentation, CHOICES, in a player and checks which choice each
 * ends on after clicks, arrow keys, Enter, Escape, Space and typing. The open menu is found as the
 * topmost popup in the player's widget stack, so menu() returning null means none is showing. Some
 * tests rewrite the first box's choices in CHOICES to try separators and marked entries.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Event;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.junit.Test;

/**
 * Choices in a running player: the drop down list and combo boxes and their Sparse variants are
 * opened, picked from with the mouse and the keys, and their value set.
 */
public class ChoicesTest {
    /**
     * Twenty choices, four times the sparse list box's maxVisible of 5, so its menu has to scroll.
     */
    static final String MANY = "c00,c01,c02,c03,c04,c05,c06,c07,c08,c09,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19";
    /**
     * In "Blue/b" the part after the slash is the choice's value: the tests read back b while Blue
     * is shown.
     */
    static final String CHOICES = "{class=\"marimba.gui.Presentation\", width=400, height=300, title=\"Choices\", widgets=[4,\n"
        + " {class=\"marimba.gui.DropDownListBoxWidget\", name=\"ddlb\", x=10, y=10, width=120, height=24, choices=\"Red,Green,Blue/b,Cyan\", value=\"Green\"},\n"
        + " {class=\"marimba.gui.DropDownComboBoxWidget\", name=\"combo\", x=200, y=10, width=120, height=24, choices=\"Red,Green,Blue/b,Cyan\"},\n"
        + " {class=\"marimba.gui.SparseDropDownListBoxWidget\", name=\"sddlb\", x=10, y=60, width=120, height=24, maxVisible=5, choices=\"" + MANY + "\"},\n"
        + " {class=\"marimba.gui.SparseDropDownComboBoxWidget\", name=\"scombo\", x=200, y=60, width=120, height=24, maxVisible=5, choices=\"x,y,z\"}]}";

    static DropDownMenu menu(PlayerFrame f) {
        // The last of the player's nwidgets popups is the topmost one; it is returned only if it
        // is a drop down menu, otherwise null.
        PopupWidget top = f.player.widgets[f.player.nwidgets - 1];
        return (top instanceof DropDownMenu) ? (DropDownMenu)top : null;
    }

    /** Opens the menu of a drop down box with a click on its arrow. */
    static DropDownMenu open(PlayerFrame f, Widget w) throws Exception {
        // A point 6 pixels in from the right edge at half height hits the arrow; waitFor then
        // polls until a menu is on top.
        Point p = at(w, w.width - 6, w.height / 2);
        click(f, p.x, p.y, 1);
        waitFor(() -> menu(f) != null);
        DropDownMenu m = menu(f);
        assertNotNull(m);
        return m;
    }

    static void down(PlayerFrame f) throws Exception {
        key(f, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
    }

    static void enter(PlayerFrame f) throws Exception {
        key(f, KeyEvent.VK_ENTER, '\n', 0);
    }

    @Test
    public void dropDownListBoxPicksWithMouseAndKeys() throws Exception {
        PlayerFrame f = play(CHOICES);
        try {
            DropDownListBoxWidget ddlb = (DropDownListBoxWidget)widget(f, "ddlb");
            assertEquals("Green", ddlb.getValue());
            assertEquals("Green", ddlb.text.getText());
            DropDownMenu m = open(f, ddlb);
            assertEquals(4, m.getItemCount());
            // The menu opens with the current value, Green at index 1, as its current item.
            assertSame(m.getItem(1), m.getCurrentItem());
            // a click on the third item picks it; its value is its name
            Point p = at(m.getItem(2), 5, 3);
            click(f, p.x, p.y, 1);
            assertNull(menu(f));
            assertEquals("b", ddlb.getValue());
            assertEquals("Blue", ddlb.text.getText());
            // the arrow keys step through the choices without opening the menu
            down(f);
            assertEquals("Cyan", ddlb.getValue());
            // the menu opened again, the keys move in it and Enter picks
            m = open(f, ddlb);
            // From Cyan at index 3, two Ups reach Green at index 1.
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            enter(f);
            assertNull(menu(f));
            assertEquals("Green", ddlb.getValue());
        } finally {
            close(f);
        }
    }

    @Test
    public void arrowKeysSkipSeparatorsAndStopAtTheEnds() throws Exception {
        // The choices become -, Red, *, Green, - with Red set.
        PlayerFrame f = play(CHOICES.replace("choices=\"Red,Green,Blue/b,Cyan\", value=\"Green\"", "choices=\"-,Red,*,Green,-\", value=\"Red\""));
        try {
            DropDownListBoxWidget ddlb = (DropDownListBoxWidget)widget(f, "ddlb");
            // The click focuses the box, and Escape closes any menu it opened so the keys below
            // act on the closed box.
            Point p = at(ddlb, 10, ddlb.height / 2);
            click(f, p.x, p.y, 1);
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            // Down from Red skips * and lands on Green. Two more Downs stay there at the trailing
            // -, and two Ups stop at Red before the leading -.
            down(f);
            assertEquals("Green", ddlb.getValue());
            down(f);
            down(f);
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals("Red", ddlb.getValue());
        } finally {
            close(f);
        }
    }

    @Test
    public void arrowKeysReachOnlyRealChoices() throws Exception {
        final Vector fired = new Vector();
        PlayerFrame f = play(new PlayerFrame(false) {
            public boolean handleEvent(Event e) {
                // Records the argument of each action posted by a drop down list box, so steps
                // that change nothing can be seen to post nothing.
                if (e.id == Event.ACTION_EVENT && e.target instanceof DropDownListBoxWidget) {
                    fired.addElement(e.arg);
                }
                return super.handleEvent(e);
            }
        }, encode("ends", CHOICES.replace("choices=\"Red,Green,Blue/b,Cyan\", value=\"Green\"", "choices=\"-,Small,Medium,*Custom\", value=\"Small\"")));
        try {
            DropDownListBoxWidget ddlb = (DropDownListBoxWidget)widget(f, "ddlb");
            Point p = at(ddlb, 10, ddlb.height / 2);
            click(f, p.x, p.y, 1);
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            // Events from the focusing click are dropped so that only the arrow keys count.
            fired.removeAllElements();
            // no real choice above Small nor below Medium
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals("Small", ddlb.getValue());
            // The first Down picks Medium. The second finds only *Custom below it, which the keys
            // skip, so it posts nothing more.
            down(f);
            down(f);
            assertEquals("Medium", ddlb.getValue());
            assertEquals("Medium", ddlb.text.getText());
            assertEquals("[Medium]", fired.toString());
        } finally {
            close(f);
        }
    }

    @Test
    public void spaceOpensTheListButTypesInTheComboBox() throws Exception {
        PlayerFrame f = play(CHOICES);
        try {
            DropDownListBoxWidget ddlb = (DropDownListBoxWidget)widget(f, "ddlb");
            Point p = at(ddlb, 10, ddlb.height / 2);
            click(f, p.x, p.y, 1);
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            assertNull(menu(f));
            // With the menu closed, Space opens the list box's menu.
            key(f, KeyEvent.VK_SPACE, ' ', 0);
            assertNotNull(menu(f));
            key(f, KeyEvent.VK_ESCAPE, (char)27, 0);
            DropDownComboBoxWidget combo = (DropDownComboBoxWidget)widget(f, "combo");
            p = at(combo, 10, combo.height / 2);
            click(f, p.x, p.y, 1);
            // In the combo box the same key types a space into its text instead.
            type(f, "a b");
            assertNull(menu(f));
            assertEquals("a b", combo.getValue());
        } finally {
            close(f);
        }
    }

    @Test
    public void comboBoxIsEditableAndPicks() throws Exception {
        PlayerFrame f = play(CHOICES);
        try {
            DropDownComboBoxWidget combo = (DropDownComboBoxWidget)widget(f, "combo");
            Point p = at(combo, 10, combo.height / 2);
            click(f, p.x, p.y, 1);
            assertNull(menu(f));
            // Typed text that matches no choice still becomes the value.
            type(f, "Mauve");
            assertEquals("Mauve", combo.getValue());
            // Down opens the menu, then the keys pick from it
            down(f);
            assertNotNull(menu(f));
            // One Down inside the opened menu lands on Green, the second choice.
            down(f);
            enter(f);
            assertEquals("Green", combo.getValue());
            assertEquals("Green", combo.text.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void namesStayWithTheirChoices() throws Exception {
        PlayerFrame f = play(CHOICES);
        try {
            DropDownListBoxWidget ddlb = (DropDownListBoxWidget)widget(f, "ddlb");
            // "Blue/b" is named; inserting and removing unnamed choices before it keeps its name
            ddlb.insertChoiceAt("Mauve", 0);
            assertEquals(3, ddlb.getValueIndex("b"));
            ddlb.removeChoiceAt(1);
            assertEquals(2, ddlb.getValueIndex("b"));
            // Blue/b is already present, so the count stays 4: Mauve, Green, Blue, Cyan.
            ddlb.addUniqueChoice("Blue/b");
            assertEquals(4, ddlb.getChoiceCount());
        } finally {
            close(f);
        }
    }

    @Test
    public void sparseBoxesFetchTheItemsInView() throws Exception {
        PlayerFrame f = play(CHOICES);
        try {
            SparseDropDownListBoxWidget sddlb = (SparseDropDownListBoxWidget)widget(f, "sddlb");
            SparseDropDownMenu m = (SparseDropDownMenu)open(f, sddlb);
            assertEquals(20, m.getItemCount());
            // only the rows in view are made as items
            assertEquals(5, m.container.content.nwidgets);
            for (int i = 0; i < 7; i++) {
                down(f);
            }
            assertEquals("c06", m.getCurrentItem().getText());
            // The view's end reaches at least index 6, so the row for c06 has been made after
            // scrolling.
            assertTrue(m.getView()[1] >= 6);
            assertEquals("c06", m.getItem(6).getText());
            enter(f);
            assertEquals("c06", sddlb.getValue());

            SparseDropDownComboBoxWidget scombo = (SparseDropDownComboBoxWidget)widget(f, "scombo");
            // fewer choices than maxVisible
            m = (SparseDropDownMenu)open(f, scombo);
            // Three choices, fewer than maxVisible, build only three rows.
            assertEquals(3, m.container.content.nwidgets);
            Point p = at(m.getItem(2), 5, 3);
            click(f, p.x, p.y, 1);
            assertEquals("z", scombo.getValue());
            assertEquals("z", scombo.text.getText());
        } finally {
            close(f);
        }
    }
}
