/*
 * Tests three list widgets from LISTS in a running player: a list box of fourteen choices, a
 * two-column list whose rows are added at run time, and a tree with a collapsed branch. Clicks go
 * through clickAt, which uses at to turn a point inside a widget into player coordinates, so they
 * land on nested or scrolled widgets. Every key and click settles before the assertions read
 * selection, value, scroll offset or layout.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Event;
import java.awt.Point;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Lists and trees in a running player: ListBoxWidget, ListWidget with columns, TreeWidget.
 */
public class ListsTest {
    /**
     * "Size/60" sets the width of the second column, which the second test reads back as 60.
     */
    static final String LISTS = "{class=\"marimba.gui.Presentation\", width=520, height=320, title=\"Lists\", widgets=[3,\n"
        + " {class=\"marimba.gui.ListBoxWidget\", name=\"box\", x=10, y=10, width=150, height=200, value=\"Banana\",\n"
        + "  choices=\"Apple,Banana,Cherry,Date,Elder,Fig,Grape,Hazel,Iris,Juniper,Kiwi,Lime,Mango,Nectarine\"},\n"
        + " {class=\"marimba.gui.ListWidget\", name=\"list\", x=170, y=10, width=160, height=200, columns=\"Name,Size/60\"},\n"
        + " {class=\"marimba.gui.TreeWidget\", name=\"tree\", x=340, y=10, width=170, height=200,\n"
        + "  content={class=\"marimba.gui.GroupWidget\", layoutmgr=@3, widgets=[1,\n"
        + "   {class=\"marimba.gui.TreeNodeWidget\", name=\"root\", label=\"Root\", widgets=[2,\n"
        + "    {class=\"marimba.gui.TreeNodeWidget\", name=\"fruit\", label=\"Fruit\", collapsed=\"true\", widgets=[2,\n"
        + "     {class=\"marimba.gui.TreeNodeWidget\", name=\"apple\", label=\"Apple\"},\n"
        + "     {class=\"marimba.gui.TreeNodeWidget\", name=\"pear\", label=\"Pear\"}]},\n"
        + "    {class=\"marimba.gui.TreeNodeWidget\", name=\"nuts\", label=\"Nuts\"}]}]}}]}";

    /** An item that tells which column a press fell in. */
    static class Row extends ListItemWidget {
        /**
         * Stays -1 until a press reaches the row, then holds the column index that the list passed
         * with that press.
         */
        int col = -1;

        public boolean handleEvent(Event e, int col) {
            this.col = col;
            // Returns false, so the event counts as not handled here; the test still expects the
            // list to select the row.
            return false;
        }
    }

    static void clickAt(PlayerFrame f, Widget w, int dx, int dy, int clicks) throws Exception {
        // at adds the position of each parent, and its scroll offset, up to the popup or the top,
        // so p is in player coordinates.
        Point p = at(w, dx, dy);
        click(f, p.x, p.y, clicks);
    }

    @Test
    public void listBoxSelectsByClickAndKeysAndScrolls() throws Exception {
        PlayerFrame f = play(LISTS);
        try {
            ListBoxWidget box = (ListBoxWidget)widget(f, "box");
            ListWidget list = box.getList();
            // the list fills the box, so it shows as many rows as fit
            assertEquals(box.height, list.height);
            assertEquals("Banana", box.getValue());
            // Choices count from 0, so item 3 is Date: Apple 0, Banana 1, Cherry 2, Date 3.
            clickAt(f, list.getItem(3), 10, 5, 1);
            assertEquals("Date", box.getValue());
            assertSame(list.getItem(3), list.selectedItem());
            // Down moves from Date to the next choice, Elder.
            key(f, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals("Elder", box.getValue());
            // End selects index 13, Nectarine; the list then has to scroll, so the content's ty
            // offset turns negative.
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals("Nectarine", box.getValue());
            Widget last = list.getItem(13);
            assertTrue(list.content.ty < 0);
            // The last row's bottom, shifted by the scroll offset, must fall within the visible
            // content height.
            assertTrue(last.y + list.content.ty + last.height <= list.content.height);
            key(f, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals("Apple", box.getValue());
            // Home selects the first choice and scrolls back, so the offset returns to exactly 0.
            assertEquals(0, list.content.ty);
        } finally {
            close(f);
        }
    }

    @Test
    public void listWidgetShowsColumnsAndSelects() throws Exception {
        PlayerFrame f = play(LISTS);
        try {
            ListWidget list = (ListWidget)widget(f, "list");
            Row rows[] = {new Row(), new Row(), new Row()};
            for (int i = 0; i < rows.length; i++) {
                // Rows are added through the frame's util under the widget's name; settle lets
                // them lay out before they are counted.
                f.util.addList("list", rows[i]);
            }
            settle();
            assertEquals(3, list.countItems());
            assertTrue(list.hdrHeight > 0);
            // Column 1 starts at x 104 of the row and is 60 wide, the width given by "Size/60".
            assertEquals(104, rows[1].getColumnX(1));
            assertEquals(60, rows[1].getColumnWidth(1));
            // a press in the Size column of the second row
            clickAt(f, rows[1], 110, 2, 1);
            assertEquals(1, rows[1].col);
            assertTrue(rows[1].isSelected());
            // The list's value is the selected row's index as an Integer: 1 for the second row.
            assertEquals(new Integer(1), list.getValue());
            // x 5 falls in column 0 of the third row; selecting it must clear the second row's
            // selection.
            clickAt(f, rows[2], 5, 2, 1);
            assertEquals(0, rows[2].col);
            assertFalse(rows[1].isSelected());
            assertEquals(new Integer(2), list.getValue());
        } finally {
            close(f);
        }
    }

    @Test
    public void treeExpandsAndCollapses() throws Exception {
        PlayerFrame f = play(LISTS);
        try {
            TreeWidget tree = (TreeWidget)widget(f, "tree");
            TreeNodeWidget root = tree.getRoot();
            // Children are in declared order: widgets[0] is Fruit and widgets[1] is Nuts.
            TreeNodeWidget fruit = (TreeNodeWidget)root.widgets[0];
            TreeNodeWidget nuts = (TreeNodeWidget)root.widgets[1];
            assertTrue(fruit.isCollapsed());
            // Nuts' y before Fruit expands; expanding must push it down, and collapsing must bring
            // it back to exactly this value.
            int nutsY = nuts.y;
            // the plus box left of "Fruit"
            clickAt(f, root, TreeNodeWidget.INDENT1, fruit.y + fruit.getLabelHeight() / 2, 1);
            assertFalse(fruit.isCollapsed());
            assertTrue(fruit.widgets[0].isVisible());
            assertTrue(nuts.y > nutsY);
            // The same click toggles again and collapses Fruit.
            clickAt(f, root, TreeNodeWidget.INDENT1, fruit.y + fruit.getLabelHeight() / 2, 1);
            assertTrue(fruit.isCollapsed());
            assertEquals(nutsY, nuts.y);
            // select by click, then the keys open, enter and leave the branch
            clickAt(f, fruit, 30, 3, 1);
            assertSame(fruit, tree.getSelectedNode());
            // The first Right opens the collapsed selected node, and the second moves the
            // selection into its first child, apple.
            key(f, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
            assertFalse(fruit.isCollapsed());
            key(f, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
            assertSame(fruit.widgets[0], tree.getSelectedNode());
            key(f, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
            assertSame(fruit.widgets[1], tree.getSelectedNode());
            // Left on a child selects its parent; Left on the open parent then collapses it.
            key(f, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
            assertSame(fruit, tree.getSelectedNode());
            key(f, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
            assertTrue(fruit.isCollapsed());
        } finally {
            close(f);
        }
    }
}
