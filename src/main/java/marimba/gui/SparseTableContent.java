package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A table content that keeps widgets and data only for the visible rectangle of rows and columns,
 * caching the last laid-out and last painted views.
 */
public class SparseTableContent extends marimba.gui.TableContent {
    /**
     * The last view seen by the table.
     */
    protected int[] lastView = { -1, -1, -1, -1 };
    /*
     * The rows of data for the last view.
     */
    protected Vector[] lastData = { new Vector() };
    /*
     * The last view that this item was painted with.
     */
    protected int[] lastPaintView = { -1, -1, -1, -1 };
    /*
     * The rows of data the item had in it when it was last painted.
     */
    protected Vector[] lastPaintData = { new Vector() };

    private boolean firstPaint = true;

    protected void printView(int[] view) {
        if (view.length < 4) {
            System.err.println("\nERROR:printView got a view with less than 4 elements!!!");
        }
        System.out.print("[" + view[0] + "," + view[1] + "," + view[2] + "," + view[3] + "]");
    }
    /**
     * Constructor.
     */
    public SparseTableContent() {
        super();
        newWidgets = null;
    }
    /**
     * Add an item to the table directly through addReal.
     */
    public void add(int index, Widget comp) {
        super.addReal(index, comp);

    }
    /**
     * Paint this component.  Calculates the view which determines the range
     * of objects to actually paint, then paints them at those indexes.
     */
    public void paint(Graphics g) {
        // Draw the right lines in the group
        paintColumnLines(g);

        int[] view = getView();
        // A -1 last row or last column means nothing is visible, so all cached state is dropped.
        if (view[1] != -1 && view[3] != -1) {

            SparseTableWidget table = (SparseTableWidget) parent;

            if (firstPaint) {
                firstPaint = false;
                // layout returns early until the first paint, so the first paint triggers it once
                // the size is known.
                table.layout();
            }

            Vector drawData[] = null;
            if (view[0] == lastView[0] && view[1] == lastView[1] &&
                view[2] == lastView[2] && view[3] == lastView[3]) {
                // Same view as the last time we saved it
                drawData = lastData;
            }
            else if (view[0] == lastPaintView[0] && view[1] == lastPaintView[1] &&
                     view[2] == lastPaintView[2] && view[3] == lastPaintView[3]) {
                // Same view as the last time we painted it.
                drawData = lastPaintData;
            }
            else {
                // This is a different view than the saved one, do the hard work.
                drawData = getData(lastPaintView, lastPaintData, view);
            }
            lastPaintView = view;
            lastPaintData = drawData;
            g.setColor(table.foreground);

            // One clipped graphics per column so that drawing in one column
            // does not spill into the other columns.
            Graphics gArray[] = new Graphics[view[3] - view[2] + 1];
            for (int j = view[2]; j <= view[3]; ++j) {
                TableColumn col = table.getColumn(table.getColumnIndex(j));
                Graphics cg = g.create();
                cg.clipRect(col.pos, -ty, col.size, -ty + height);
                gArray[j - view[2]] = cg;
            }

            int rowPadding = table.rowPadding;
            // Rows are at absolute offsets, each rowHeight plus padding on both sides, after a
            // 3-pixel top margin.
            int y = (view[0] * (table.rowHeight + rowPadding * 2)) + 3;

            for (int i = view[0]; i <= view[1]; i++) {

                Vector row = drawData[i - view[0]];
                // Paint the selection of this row
                Color fg = paintSelection(g, i, y);

                // A row may hold fewer cells than the view's columns; the extra columns are
                // skipped.
                for (int j = view[2]; j <= view[3] && (((j - view[2]) < row.size())); j++) {
                    TableColumn col = table.getColumn(table.getColumnIndex(j));
                    Object item = row.elementAt(j - view[2]);
                    gArray[j - view[2]].setColor(fg);
                    paintItem(gArray[j - view[2]], col, y, item);
                }

                y += table.rowHeight + rowPadding * 2;
            }

            // Get rid of teh graphics we used
            for (int j = view[2]; j <= view[3]; ++j) {
                gArray[j - view[2]].dispose();
            }
        }
        else {
            flush();
        }
    }
    /**
     * Scrolls the content and lays it out again.
     */
    public void scroll(int x, int y) {
        super.scroll(x, y);
        // The view changes on scroll, so widgets must be added or removed for the new range.
        layout();
    }

    /**
     * Builds the rows of data for a view, reusing the part that overlaps
     * with a previous view and fetching the rest from the table.
     */
    protected Vector[] getData(int lastView[], Vector lastData[], int view[]) {

        // The intersection of old and new views; if empty in either direction no cached data can
        // be reused.
        int tops = Math.max(lastView[0], view[0]);
        int bottoms = Math.min(lastView[1], view[1]);
        int lefts = Math.max(lastView[2], view[2]);
        int rights = Math.min(lastView[3], view[3]);

        SparseTableWidget table = (SparseTableWidget) parent;

        Vector[] drawData = null;

        if (tops > bottoms || lefts > rights) {
            // no overlap
            drawData = table.getData(view[0], view[1], view[2], view[3]);
        }
        else {
            // there's some overlap
            drawData = new Vector[view[1] - view[0] + 1];
            int i, j, k;
            // In with the old
            for (i = tops; i <= bottoms; ++i) {
                // Rows in lastData are indexed from lastView's first row and columns from its
                // first column.
                Vector row = lastData[i - lastView[0]];
                Vector newRow = new Vector();
                for (j = lefts; j <= rights; ++j) {
                    newRow.addElement(row.elementAt(j - lastView[2]));
                }
                drawData[i - view[0]] = newRow;
            }
            // And in with the new!
            if (lefts > view[2]) {
                Vector data[] = table.getData(tops, bottoms, view[2], lefts - 1);
                for (i = tops; i <= bottoms; ++i) {
                    Vector row = drawData[i - view[0]];
                    Vector dataRow = (Vector) data[i - tops];
                    for (j = view[2]; j < lefts; ++j) {
                        // Columns left of the overlap are inserted at the front of each row in
                        // ascending order.
                        row.insertElementAt(dataRow.elementAt(j - view[2]), j - view[2]);
                    }
                }
            }
            // If there's objects to add in to the right, add them in.
            if (rights < view[3]) {
                Vector data[] = table.getData(tops, bottoms, rights + 1, view[3]);
                for (i = tops; i <= bottoms; ++i) {
                    Vector row = drawData[i - view[0]];
                    Vector dataRow = (Vector) data[i - tops];
                    for (j = rights + 1; j <= view[3]; ++j) {
                        // Pads with null when the fetched row is shorter than the requested
                        // columns, so indexes to the right stay aligned.
                        Object o = (dataRow.size() >= (j - rights)) ? dataRow.elementAt(j - rights - 1) : null;
                        row.addElement(o);
                    }
                }
            }
            // If there are more objects to add in on top, add them in.
            if (tops > view[0]) {
                Vector data[] = table.getData(view[0], tops - 1, view[2], view[3]);
                for (i = view[0]; i < tops; ++i) {
                    // Rows above or below the overlap are fetched whole with all view columns.
                    drawData[i - view[0]] = data[i - view[0]];
                }
            }
            // If there are more to add on bottom, add them in.
            if (bottoms < view[1]) {
                Vector data[] = table.getData(bottoms + 1, view[1], view[2], view[3]);
                for (i = (bottoms + 1); i <= view[1]; ++i) {
                    drawData[i - view[0]] = data[i - bottoms - 1];
                }
            }
        }
        return drawData;
    }

    /*
     * Gets the range of objects visible for this table.
     */
    public int[] getView() {

        SparseTableWidget table = (SparseTableWidget) parent;

        int rowPadding = table.rowPadding;

        // Find out which ones of these the user can see
        // Get row.
        int firstRow = -ty / (table.rowHeight + rowPadding * 2);
        // Includes a partly visible row at the bottom edge; clamped to the last row below.
        int lastRow = (-ty + height) / (table.rowHeight + rowPadding * 2);

        lastRow = Math.min(table.rowCount - 1, lastRow);

        // Get left col.
        int firstCol = 0;
        for (firstCol = 0; firstCol < table.columnCount; firstCol++) {
            TableColumn col = table.getColumn(table.getColumnIndex(firstCol));
            // First column whose right edge passes the left scroll offset, so a partly hidden
            // column counts.
            if ((col.pos + col.size) > (-tx)) {
                break;
            }
        }
        // Get last col.
        int lastCol = 0;
        for (lastCol = firstCol; lastCol < table.columnCount; lastCol++) {
            TableColumn col = table.getColumn(table.getColumnIndex(lastCol));
            if ((col.pos + col.size) > (-tx + width)) {
                break;
            }
        }

        // If no column ends past the right edge the loop stops at columnCount, hence the clamp.
        lastCol = Math.min(table.columnCount - 1, lastCol);
        return new int[] { firstRow, lastRow, firstCol, lastCol };
    }
    /**
     * Clears this table of everything.
     */
    public synchronized void flush() {
        lastView = new int[] { -1, -1, -1, -1 };
        lastData = new Vector[] { new Vector() };
        lastPaintView = new int[] { -1, -1, -1, -1 };
        lastPaintData = new Vector[] { new Vector() };
        removeAll();
    }
    /**
     * Gets the row indexed by a particular display position, taking
     * into account scrolling, not data representation.
     * @param y The row display offset.
     */
    protected int findRow(int y) {
        SparseTableWidget owner = (SparseTableWidget) parent;
        // Offsets above the 3-pixel top margin or past the content height hit no row.
        if (y < 3 || y > owner.contHeight) {
            return -1;
        }
        return ((y - 3) / (owner.rowHeight + owner.rowPadding * 2));
    }
    /**
     * Layout the objects in this item.  Finds the subset of objects that are
     * currently visible to the user, removes those objects that are not, and
     * adds the newly visible ones.
     */
    public synchronized void layout() {

        // Skipped until the first paint, which calls layout once itself.
        if (firstPaint) {
            return;
        }

        SparseTableWidget table = (SparseTableWidget) parent;

        int rowPadding = table.rowPadding;
        int colPadding = table.colPadding;

        rowsHeight = 0;

        // Get the view we're going to have
        int view[] = getView();

        if (view[1] == -1 || view[3] == -1) {
            flush();
            return;
        }

        Vector[] drawData = null;
        if (view[0] == lastView[0] && view[1] == lastView[1] &&
            view[2] == lastView[2] && view[3] == lastView[3]) {
            // Same view as the last time we saved it
            drawData = lastData;
        }
        else if (view[0] == lastPaintView[0] && view[1] == lastPaintView[1] &&
                 view[2] == lastPaintView[2] && view[3] == lastPaintView[3]) {
            // Same view as the last time we painted it.
            drawData = lastPaintData;
        }
        else {
            // This is a different view than the saved one, do the hard work.
            drawData = getData(lastView, lastData, view);
        }

        // Remove anything that's so old it's not going to be reused
        int i, j;
        for (i = lastView[0]; i <= lastView[1]; ++i) {
            Vector row = lastData[i - lastView[0]];
            for (j = lastView[2]; j <= lastView[3] && ((j - lastView[2]) < row.size()); ++j) {
                // Only cell widgets from the old view that lie outside the new view are removed;
                // the overlapping ones stay attached.
                if (i < view[0] || i > view[1] || j < view[2] || j > view[3]) {
                    Object cell = row.elementAt(j - lastView[2]);
                    if (cell instanceof Widget) {
                        remove((Widget) cell);
                    }
                }
            }
        }

        int y = (view[0] * (table.rowHeight + rowPadding * 2)) + 3;
        for (i = view[0]; i <= view[1]; i++) {
            Vector row = drawData[i - view[0]];
            for (j = view[2]; j <= view[3] && ((j - view[2]) < row.size()); j++) {
                Object cell = row.elementAt(j - view[2]);

                if (cell instanceof Widget) {
                    TableColumn col = table.getColumn(table.getColumnIndex(j));

                    int w = 0;
                    Widget comp = (Widget) cell;
                    if (table.sizeToCell) {
                        w = col.size - colPadding * 2;
                    }
                    else {
                        w = Math.min(comp.width, col.size - colPadding * 2);
                        // Non-stretched widgets get at least 20 pixels wide if the column has room
                        // for that.
                        if ((col.size >= colPadding * 2 + 20) && w < 20) {
                            w = 20;
                        }
                    }
                    // If it's not currently visible, add it now, otherwise it must
                    // be visible and we've already done that.
                    if (i < lastView[0] || i > lastView[1] || j < lastView[2] || j > lastView[3]) {
                        add(comp);
                    }
                    comp.setBounds(col.pos + colPadding, y + rowPadding, w,
                                   Math.min(table.rowHeight - rowPadding * 2, comp.height));
                }
            }
            y += (table.rowHeight + rowPadding * 2);
        }

        // remember for later...
        lastView = view;
        lastData = drawData;
        // Total height covers all rows plus 3-pixel margins top and bottom, so scrolling spans the
        // full table.
        rowsHeight = table.rowCount * (table.rowHeight + rowPadding * 2) + 6;
    }

    public Color paintSelection(Graphics g, int i, int y) {
        SparseTableWidget table = (SparseTableWidget)parent;
        Color fg = foreground;
        if (table.rowIsSelectedAt(table.getRowIndex(i))) {
            if (!table.isDisabled()) {
                g.setColor(getSelBackground());
            }
            else {
                g.setColor(getForeground());
            }
            int gap = table.rowHeight + table.getRowPadding() * 2;
            // The band starts 3 pixels in from the left of the visible area, offset by the
            // horizontal scroll.
            g.fillRect(-tx + 3, y, width - 6, gap);
            if (table.hasFocus() && (i == table.currentRowIndex)) {
                g.setColor(getSelFocusColor());
                Dash.drawFocusRect(g, -tx + 3, y, width - 6, gap);
            }
            fg = table.isDisabled() ? getBackground() : getSelForeground();
        }
        return fg;
    }



}
