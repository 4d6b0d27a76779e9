package marimba.gui;

import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * The SparseTableWidget fetches only the table elements which are currently being viewed in the GUI, then
 * fetches the rest of its data as it needs it in order to scroll through the data.
 *
 */
public class SparseTableWidget extends marimba.gui.TableWidget {

    static final int defaultRowHeight = 25;
    /*
     * The height of the individual rows in the table
     */
    public int rowHeight = defaultRowHeight;
    /**
     * Returns the height of each row of cells.
     */
    public int getRowHeight() { return rowHeight; }
    /**
     * Sets the height of each row of cells. If this number
     * is less than the height of the highest component in the table,
     * be prepared for a fun time.
     * @param rowHeight the height (in pixels) of each row
     */
    public void setRowHeight(int rowHeight) {
        if (rowHeight < 0) {
            // Zero passes this check; only negative heights are rejected.
            paramError("setRowHeight(int)","rowHeight must be > 0");
            return;
        }
        this.rowHeight = rowHeight;
    }
    /**
     * Removes a row from the table widget.
     * @param row Row to be removed from the table.
     */
    public void removeRow(TableRow row) {
        int oldRowCount = rowCount;
        int remRowPos = row.displayIndex;
        int view[] = getView();
        super.removeRow(row);
        // The cache is rebuilt only if a row was actually removed at or above the last visible
        // row.
        if (oldRowCount != rowCount && remRowPos <= view[1]) {
            flush();
            layout();
            content.repaint();
        }
    }
    /**
     * Default constructor.
     */
    public SparseTableWidget() {
        super();
        // Widgets are added and removed by the content as they come into view, not when data is
        // set.
        addRemoveWidgets = false;
    }
    /**
     * Removes the column at index.
     * @param index The index column to be removed.
     */
    public void removeColumnAt(int index) {
        int oldColumnCount = columnCount;
        int remColPos = getColumn(index).displayIndex;
        int[] view = getView();
        super.removeColumnAt(index);
        if (oldColumnCount != columnCount && remColPos <= view[3]) {
            flush();
            layout();
            content.repaint();
        }
    }
    /**
     * Flushes the cached data and unsorts the table.
     */
    public void unSort() {
        flush();
        super.unSort();
    }

    /**
     * Switches two columns locations around.  Special implementation since we
     * have to flush the whole widget to have the feature work.
     */
    public void switchColumns(int index1, int index2) {
        // Cached rows hold cells in display column order, so they must be dropped before columns
        // move.
        flush();
        super.switchColumns(index1, index2);
    }
    /**
     * Gets fields straight from the table data for the given area of
     * display rows and columns.
     */
    public synchronized Vector[] getData(int firstRow, int lastRow, int firstCol, int lastCol) {
        // Check to see that firstRow, lastRow, firstCol, lastCol are actually
        // valid row, column identifiers.
        if (firstRow < 0 || firstRow > lastRow || (rowCount > 0 && lastRow >= rowCount) ||
            firstCol < 0 || firstCol > lastCol || (columnCount > 0 && lastCol >= columnCount))
        {
            paramError("getData(int,int,int,int)",
                       "invalid row and column area specified: (" +
                       firstRow + "," + lastRow + "," + firstCol + "," + lastCol + ")");
            // On bad bounds returns placeholder rows filled for every column so callers still get
            // a row per index.
            Vector[] rows = new Vector[lastRow - firstRow + 1];
            for (int i = firstRow; i <= lastRow ; i++) {
                Vector row = new Vector();
                rows[i - firstRow] = row;
                for (int j = 0; j < columnCount; j++) {
                    row.addElement("getData ERROR");
                }
            }
            return rows;
        }
        Vector rows[] = new Vector[lastRow - firstRow + 1];
        for (int i = firstRow; i <= lastRow ; i++) {
            Vector row = getRowData(getRowIndex(i));
            Vector newRow = new Vector();
            // j is a display column mapped to a data column; stopping at row.size() gives shorter
            // rows for short data.
            for (int j = firstCol; j < row.size() && j <= lastCol; j++) {
                newRow.addElement(row.elementAt(getColumnIndex(j)));
            }
            rows[i - firstRow] = newRow;
        }
        return rows;
    }
    /**
     * Gets a new content widget for this item, a SparseTableContent.
     */
    protected Widget newContent() {
        GroupWidget s = new SparseTableContent();
        s.lineMode = LOWERED;
        return s;
    }
    /**
     * Sorts on the column selected.
     */
    public void sortOnColumnAt(int columnIndex, int direction) {
        // Flushed first because the cached data is in display row order, which sorting changes.
        flush();
        super.sortOnColumnAt(columnIndex, direction);
    }
    /**
     * Insert row at index.
     * @param position The position to insert.
     */
    public void insertRowAt(TableRow row, int position)
    {
        int oldRowCount = rowCount;
        int[] view = getView();
        super.insertRowAt(row, position);
        if (oldRowCount != rowCount && position <= view[1]) {
            flush();
            layout();
            content.repaint();
        }
    }
    /**
     * Returns the view for the table: the first and last visible rows and
     * the first and last visible columns.
     * @see marimba.gui.SparseTableContent#getView
     */
    public int[] getView() {
        return ((SparseTableContent) content).getView();
    }
    /**
     * Sets a cell in the list.
     */
    public void setCell(Object o, int col, int row)
    {
        Object oldCell = getCell(col, row);
        super.setCell(o, col, row);
        int x = getColumn(col).displayIndex;
        int y = getRow(row).displayIndex;
        // Only a changed cell inside the visible view forces a rebuild.
        if (oldCell != o && inView(x, y)) {
            flush();
            layout();
            content.repaint();
        }
    }
    /**
     * Method to register component in Store
     */
    public void getProperties(PropertyList r) {
        super.getProperties(r);
        r.setInteger("rowHeight",rowHeight,defaultRowHeight);
    }
    /**
     * Method to recover component from Store
     */
    public void setProperties(PropertyList r) {
        // Set before the properties are read so widgets restored by them are not added directly.
        this.addRemoveWidgets = false;
        super.setProperties(r);
        // Stored heights below 1 are raised to 1.
        rowHeight = Math.max(1,r.getInteger("rowHeight",defaultRowHeight));
    }
    /**
     * Focuses at the row with the given display index.
     */
    protected void focusAtRowDisplay(int rowIndex) {
        if (!(rowIndex < 0 || rowIndex >= rowCount)) {
            // Same row spacing as the content: rowHeight plus padding on both sides, after a
            // 3-pixel margin.
            int yaxis = rowIndex * (rowHeight + rowPadding * 2);
            focusContent(-content.tx, (yaxis + 3), 1, rowHeight + rowPadding * 2 + 2);
        }
        else {
            paramError("focusAtRowDisplay(int)", "invalid row index specified");
        }
    }
    /*
     * SPARSE SPECIFIC METHODS
     */
    /**
     * Flush the data sitting in the TableContent.
     */
    public void flush() {
        ((SparseTableContent) content).flush();
    }
    /**
     * Insert a column at index with width.
     * @param name The name of the column.
     * @param position The index to insert.
     * @param width The width of the new column.
     */
    public void insertColumnAt(String name, int position, int width) {
        int oldColumnCount = columnCount;
        int[] view = getView();
        super.insertColumnAt(name, position, width);
        if (oldColumnCount != columnCount && position <= view[3]) {
            flush();
            layout();
            content.repaint();
        }
    }
    public boolean inView(int x, int y) {
        int[] view = getView();
        if (y >= view[0] && y <= view[1] && x >= view[2] && x <= view[3]) {
            return true;
        }
        return false;
    }

    public void removeAllRows() {
        super.removeAllRows();
        // Flushed after removal so the cleared cache is not refilled from the old rows.
        flush();
    }
}
