package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Point;
import java.util.Vector;

import org.junit.Test;

/**
 * Tables in a running player: TableWidget rows, sorting by a click on a column head, resizing a
 * column by dragging its border, and SparseTableWidget fetching the rows in view.
 */
public class TablesTest {
    /**
     * One stored row with two cells, name and size. displayIndex is its place in the stored order.
     */
    static String row(int i, String name, String size) {
        return "{class=\"marimba.gui.TableRow\", displayIndex=" + i + ", data=[2,*,*], __string__0=\"" + name
            + "\", __string__1=\"" + size + "\"}";
    }

    static String table(String cls, int height, String rows[]) {
        StringBuffer sb = new StringBuffer();
        StringBuffer rowMap = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            // Sizes count down: for four rows Pear=4, apple=3, Fig=2, Kiwi=1.
            sb.append(",\n  ").append(row(i, rows[i], "" + (rows.length - i)));
            // Eight hex digits per row in stored order, e.g. 0000000000000001 for two rows.
            rowMap.append(String.format("%08x", i));
        }
        return "{class=\"marimba.gui.Presentation\", width=340, height=" + (height + 20) + ", title=\"Tables\", widgets=[1,\n"
            + " {class=\"marimba.gui." + cls + "\", name=\"table\", x=10, y=10, width=300, height=" + height + ",\n"
            + "  columns=\"Name/100,Size/60\", columnMap=<0000000000000001>, rowMap=<" + rowMap + ">,\n"
            + "  columnArray=[2, {class=\"marimba.gui.TableColumn\", label=\"Name\", size=100},\n"
            + "   {class=\"marimba.gui.TableColumn\", label=\"Size\", pos=100, size=60, displayIndex=1}],\n"
            + "  rowArray=[" + rows.length + sb + "]}]}";
    }

    /**
     * Names in display order. getRowIndex maps a view position to a stored row.
     */
    static String[] names(TableWidget t) {
        String s[] = new String[t.getRowCount()];
        for (int i = 0; i < s.length; i++) {
            s[i] = (String)t.getRow(t.getRowIndex(i)).data.elementAt(0);
        }
        return s;
    }

    @Test
    public void tableSortsByColumnHeadAndResizesColumns() throws Exception {
        String rows[] = {"Pear", "apple", "Fig", "Kiwi"};
        PlayerFrame f = play(table("TableWidget", 150, rows));
        try {
            TableWidget t = (TableWidget)widget(f, "table");
            assertEquals(4, t.getRowCount());
            assertArrayEquals(rows, names(t));
            // rows are laid out one under the other
            assertTrue(t.getRow(1).pos > t.getRow(0).pos);
            assertTrue(t.rowsHeight() > 4 * t.getRow(0).size);
            // a click on a row selects it
            Point p = at(t.getContent(), 20, t.getRow(2).pos + 3);
            click(f, p.x, p.y, 1);
            assertEquals(2, t.getIntegerValue());

            // the head of Name sorts ascending, then descending, then back to the stored order
            p = at(t, 30, t.hdrHeight / 2);
            click(f, p.x, p.y, 1);
            // The sort compares case-sensitively, so apple comes after the capitalised names.
            assertArrayEquals(new String[] {"Fig", "Kiwi", "Pear", "apple"}, names(t));
            assertEquals(0, t.getSortIndex());
            click(f, p.x, p.y, 1);
            assertArrayEquals(new String[] {"apple", "Pear", "Kiwi", "Fig"}, names(t));
            click(f, p.x, p.y, 1);
            assertArrayEquals(rows, names(t));
            // the head of Size sorts by the second cell
            p = at(t, 130, t.hdrHeight / 2);
            click(f, p.x, p.y, 1);
            // Sizes are compared as the strings 1 to 4, giving Kiwi, Fig, apple, Pear.
            assertArrayEquals(new String[] {"Kiwi", "Fig", "apple", "Pear"}, names(t));

            // dragging the border between Name and Size widens Name and moves Size along
            p = at(t, 100, t.hdrHeight / 2);
            drag(f, p.x, p.y, p.x + 40, p.y);
            // 100 plus the 40-pixel drag.
            assertEquals(140, t.getColumn(0).size);
            assertEquals(140, t.getColumn(1).pos);
        } finally {
            close(f);
        }
    }

    @Test
    public void selectionAndCellsFollowRemovedRowsAndInsertedColumns() throws Exception {
        PlayerFrame f = play(table("TableWidget", 150, new String[] {"Pear", "apple", "Fig", "Kiwi"}));
        try {
            TableWidget t = (TableWidget)widget(f, "table");
            t.selectRowAt(2);
            // Fig was stored row 2. After row 0 goes it is row 1, and the selection moves with it.
            t.removeRowAt(0);
            assertEquals("Fig", t.getCell(0, t.getSelectedRowIndexes()[0]));
            // a blank row holds no cells: reading one gives null, and a column goes in before Size
            t.addRow();
            // Three rows remain, so the added blank row is row 3.
            assertNull(t.getCell(1, 3));
            t.insertColumnAt("Kind", 1);
            assertNull(t.getCell(1, 0));
            // Size is now column 2, and row 0 is apple, whose size is 3.
            assertEquals("3", t.getCell(2, 0));
        } finally {
            close(f);
        }
    }

    @Test
    public void sparseTableFetchesTheRowsInView() throws Exception {
        String rows[] = new String[40];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "row" + i;
        }
        PlayerFrame f = play(table("SparseTableWidget", 150, rows));
        try {
            SparseTableWidget t = (SparseTableWidget)widget(f, "table");
            assertEquals(40, t.getRowCount());
            int view[] = t.getView();
            assertEquals(0, view[0]);
            // A 150-pixel table shows fewer than ten of the forty rows.
            assertTrue(view[1] > 0 && view[1] < 10);
            // scrolling down brings a later range of rows into view
            ScrollbarWidget sb = t.getVert();
            // 25 pixels above the bottom of the vertical scrollbar.
            Point p = at(sb, sb.width / 2, sb.height - 25);
            click(f, p.x, p.y, 3);
            view = t.getView();
            assertTrue(view[0] > 5);
            Vector drawn[] = ((SparseTableContent)t.getContent()).lastPaintData;
            // One vector per row in view, both ends inclusive, and the first holds the top row.
            assertEquals(view[1] - view[0] + 1, drawn.length);
            assertEquals("row" + view[0], drawn[0].elementAt(0));
        } finally {
            close(f);
        }
    }
}
