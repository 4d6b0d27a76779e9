package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * Content area of a TableWidget; every method casts parent to TableWidget. Widgets passed to
 * add(int, Widget) are only recorded, and are inserted by primaryLayout once they have bounds.
 */
public
class TableContent extends GroupWidget {
    // space size around select box
    public static final int INSET = 3;
    // height of all rows, including the insets
    protected int rowsHeight = 0;
    // widgets that have been added, but not yet laid out
    protected Hashtable newWidgets = new Hashtable();

    // find closest column index given x coordinate in parent coordinates
    protected int findColumn(int x) {
        // Bounds are exclusive, so an x lying exactly on a column edge, or past the last column,
        // gives -1. Columns are scanned by storage index, not display order.
        int col = -1;
        TableWidget p = (TableWidget)parent;
        for (int i = 0; i < p.columnCount; i++) {
            TableColumn c = p.getColumn(i);
            if (x > c.pos && x < c.pos + c.size + c.fill) {
                col = i;
                break;
            }
        }
        return col;
    }

    // find closest column index given an event
    protected int findColumn(Event e) {
        return findColumn(e.x);
    }

    // draw vertical column lines
    protected void paintColumnLines(Graphics g) {
        TableWidget p = (TableWidget)parent;

        if (p.columnLine) {
            g.setColor(foreground.brighter());
            // Lines go only between columns, so there are columnCount - 1 of them, each after a
            // column in display order.
            for (int iter = 0; iter < (p.columnCount - 1); iter++) {
                int ix = p.getColumnIndex(iter);
                TableColumn c = p.getColumn(ix);
                int x = c.pos + c.size + c.fill;
                // make sure that x >= paintArea.x && x < paintArea.x + paintArea.width
                if (x > -tx) {
                    if (x > -tx + width) {
                        break;
                    }
                    Dash.drawFocusLine(g, x, -ty, x, -ty + height);
                }
            }
        }
    }

    // the content can't layout itself.
    public void invalidate() { }

    // preserve the old implementation of add
    public void addReal(int i, Widget w) {
        super.add(i, w);
    }

    // add a widget at a specific location, then position according to layout
    public void add(int i, Widget w) {
        // If the same widget is added twice before layout, the second index replaces the first in
        // the table.
        newWidgets.put(w, new Integer(i));
    }

    // paint this widget
    public void paint(Graphics g) {
        paintColumnLines(g);

        TableWidget p = (TableWidget)parent;

        // With the child count equal to the cell count and selectOnWidget off, no text or
        // selection is painted.
        if (p == null || nwidgets == (p.columnCount * p.rowCount) && ! p.selectOnWidget) {
            return;
        }
        g.setColor(p.foreground);

        // build clip areas once
        Graphics[] gs = new Graphics[p.columnCount];
        // One clipped Graphics per column keeps long text out of the neighbouring cell. They are
        // built once per paint and disposed at the end.
        for (int iter = 0; iter < p.columnCount; iter++) {
            TableColumn col = p.getColumn(iter);
            Graphics g_col = g.create();
            g_col.clipRect(col.pos, -ty, col.size + col.fill, -ty + height);
            gs[iter] = g_col;
        }
        for (int irow = 0; irow < p.rowCount; irow++) {
            int rown = p.getRowIndex(irow);
            TableRow row = p.getRow(rown);
            int y = row.pos;
            // A row is drawn only if it overlaps the visible band from -ty to -ty + height.
            if (y < -ty - row.size || y > -ty + height) {
                // row isn't currently visible, do nothing
                continue;
            }
            Vector data = row.data;
            // Fills a selected row's background and returns the text colour to use for that row.
            Color foreground = paintSelection(g, irow, y);
            // Rows with fewer data elements than columns leave the remaining cells blank.
            for (int icol = 0; icol < p.columnCount && icol < data.size(); icol++) {
                TableColumn col = p.getColumn(icol);
                Object d = data.elementAt(icol);
                gs[icol].setColor(foreground);
                paintItem(gs[icol], col, y, d);
            }
        }
        // dispose of clip areas
        for (int iter = 0; iter < p.columnCount; iter++) {
            gs[iter].dispose();
        }
    }

    // paint a cell
    protected void paintItem(Graphics g, TableColumn col,
                             int y, Object d) {
        TableWidget p = (TableWidget)parent;
        int colPadding = p.getColPadding();
        int rowPadding = p.getRowPadding();
        // Null cells and widget cells draw nothing here; widgets are laid out as children.
        if (d == null || d instanceof Widget) {
            return;
        }
        // get the string to draw
        String s = getKey(d.toString());

        int stringWidth = getFontMetrics(font).stringWidth(s);

        // Example: pos 100, size 80, fill 20, padding 4, text 40 wide. Centred gives x = 104 +
        // (100 - 8 - 40) / 2 = 130, right gives 104 + 52 = 156. Any other align is left at 104.
        int x = col.pos + colPadding;
        switch (col.align) {
        case CENTER:
            // centered
            x += (col.size + col.fill - colPadding * 2 - stringWidth) / 2;
            break;

        case RIGHT:
            // right aligned
            x += col.size + col.fill - colPadding * 2 - stringWidth;
            break;
        }

        // y + 1 because findRow excludes the row top itself. The baseline centres the ascent in
        // the row: y + (size + ascent) / 2.
        int r = findRow(y + 1);

        if (r >= 0) {
            TableRow t = (TableRow)p.getRow(p.getRowIndex(r));
            if (t != null) {
                g.drawString(s, x, y + (t.size + tableFontAscent())/2);
            } else {
                g.drawString(s, x, y + tableFontAscent() + rowPadding);
            }
        } else {
            g.drawString(s, x, y + tableFontAscent() + rowPadding);
        }
    }

    public void getChildProperties(PropertyList p) {
        // nested children are never saved.
    }

    // Table will validate instead.
    public void validate() {
    }

    // resequence fill columns and reposition accordingly
    protected void doFills() {
        TableWidget p = (TableWidget)parent;

        // No-op unless fillColumn is a valid column index.
        if (p == null || p.fillColumn < 0 || p.fillColumn >= p.columnCount) {
            return;
        }

        p.resetFills();

        TableColumn extra = p.getColumn(p.fillColumn);
        // find the extra space
        int space = width - p.getNewContentWidth();
        if (space < 0) {
            space = 0;
        }
        extra.fill = space;

        // reposition columns after the fill column
        TableColumn col = extra;
        // Only columns after the fill column in display order move. Each is placed at the running
        // end, which advances by size only.
        int end = col.pos + col.fill + col.size;
        for (int iter = col.displayIndex + 1; iter < p.columnCount; iter++) {
            int cn = p.getColumnIndex(iter);
            col = p.getColumn(cn);
            col.pos = end;
            end += col.size;
        }

        // relayout only this widget;
        primaryLayout();
    }

    protected Cell findCell(int x, int y) {
        TableWidget p = (TableWidget)parent;

        // clip to the main container
        if (x < 0 || x > p.contWidth || y < 0 || y > p.contHeight) {
            return null;
        }
        int col = findColumn(x);
        if (col == -1) {
            return null;
        }
        int row = findRow(y);
        if (row == -1) {
            return null;
        }
        return new Cell(col, row);
    }

    // add the widgets found in the rows to this group
    public void setProperties(PropertyList p) {
        super.setProperties(p);

        // Widgets in row data become children only when addRemoveWidgets is set. Cells beyond
        // columnCount are ignored.
        if (parent != null && ((TableWidget)parent).addRemoveWidgets) {
            TableWidget tw = (TableWidget)parent;
            for (int r = 0; r < tw.rowCount; r++) {
                Vector d = tw.getRow(r).data;
                int min = Math.min(tw.columnCount, d.size());
                for (int i = 0; i < min; i++) {
                    Object o = d.elementAt(i);
                    if (o != null && o instanceof Widget) {
                        add((Widget)o);
                    }
                }
            }
        }
    }

    // height of the table's font
    protected int tableFontHeight() {
        return getFontMetrics((((TableWidget)parent).font)).getHeight();
    }

    // return the height of the total of all rows
    public int getRowsHeight() {
        return rowsHeight;
    }

    protected int[] findCell(Event e) {
        Cell cc = findCell(e.x, e.y);
        if (cc == null) {
            return new int[] {-1, -1};
        }
        return new int[] {cc.column, cc.row};
    }

    protected int findRow(int y) {
        TableWidget p = (TableWidget)parent;

        // clip to the main container
        if (y < INSET || y > p.contHeight) {
            return -1;
        }
        int row = -1;
        for (int iter = 0; iter < p.rowCount; iter++) {
            int rn = p.getRowIndex(iter);
            TableRow r = (TableRow)p.getRow(rn);
            int ry = r.pos;
            if (y > ry && y < ry + r.size) {
                row = iter;
                break;
            }
        }
        return row;
    }

    // find the row # given an event
    protected int findRow(Event e) {
        return findRow(e.y);
    }
    
    // font ascent
    protected int tableFontAscent() {
        return getFontMetrics((((TableWidget)parent).font)).getAscent();
    }

    // synchronized layout,handle fills
    // and try not to cascade through parents.
    public synchronized void layout() {
        TableWidget p = (TableWidget)parent;
        // we're not properly init-ed yet, so don't bother.
        if (p == null) {
            return;
        }
        // reset the fills before laying out
        p.resetFills();
        primaryLayout();
    }

    public synchronized void primaryLayout() {
        super.layout();

        TableWidget p = (TableWidget)parent;
        // we're not properly init-ed yet, so don't bother.
        if (p == null) {
            return;
        }

        // top coordinate of the current row
        int irow = 0;
        // Rows start at 3, matching INSET, and rowsHeight adds INSET below. Example: two 20-pixel
        // rows give 3 + 40 + 3 = 46.
        int y = 3;
        int rowPadding = p.rowPadding;
        int colPadding = p.colPadding;

        // for each row
        for (irow = 0; irow < p.rowCount; irow++) {
            int rown = p.getRowIndex(irow);
            TableRow row = p.getRow(rown);

            row.pos = y;
            int plus = 0;
            Vector data = row.data;

            for (int icol = 0; icol < p.columnCount && icol < data.size(); icol++) {
                Object o = data.elementAt(icol);
                if (o != null && o instanceof Widget) {
                    TableColumn col = p.getColumn(icol);
                    Widget elem = (Widget)o;

                    // row size
                    plus = Math.max(plus, elem.height + rowPadding * 2);

                    // place the widget inside its cell
                    int w;
                    // sizeToCell stretches the widget to the inner cell width. Otherwise its own
                    // width is capped by the cell, but raised to 20 when the cell has room.
                    // Example: cell 100, padding 4, widget 10 wide gives 20.
                    if (p.sizeToCell) {
                        w = col.size + col.fill - colPadding * 2;
                    } else {
                        w = Math.min(elem.width, col.size + col.fill - colPadding * 2);
                        if ((col.size + col.fill) >= 20 + colPadding * 2 && w < 20) {
                            w = 20;
                        }
                    }
                    elem.setBounds(col.pos + colPadding, y + rowPadding, w, elem.height);

                    // new widgets
                    if (newWidgets.containsKey(elem)) {
                        addReal(((Integer)newWidgets.get(elem)).intValue(), elem);
                    }
                }
            }
            // the row's height is set to the space required for the button or its text, whichever
            // is greater.  We need to adjust the next row's pos.
            int buttonHeight = tableFontHeight() + rowPadding * 2;
            row.size = Math.max(buttonHeight, plus);
            y += row.size;
        }
        newWidgets.clear();
        rowsHeight = y + INSET;
    }

    public boolean handleEvent(Event e) {
        TableWidget tw = (TableWidget)parent;

        switch (e.id) {
        case Event.MOUSE_DOWN:
            if (! tw.isDisabled()) {
                // a click on a child widget that wants the focus is left to that widget,
                // unless the table selects on widgets
                boolean onWidget = false;
                // A click on a focus-taking child widget is left to that widget unless
                // selectOnWidget is set.
                if (e.target != this && e.target instanceof Widget) {
                    if (! tw.selectOnWidget && ((Widget)e.target).focusInterest()) {
                        break;
                    }
                    onWidget = true;
                }
    
                Cell cc = findCell(e.x, e.y);
                if (cc != null) {
                    if (! onWidget || ! ((Widget)e.target).focusInterest()) {
                        tw.requestFocus();
                    }
                    // cc.row is a display index. Selection uses the mapped storage index, while
                    // currentRowIndex and the posted events carry the display index.
                    int rowIndex = tw.getRowIndex(cc.row);
                    // Unselected row: select it. Selected row double-clicked: action, unless the
                    // click was on a widget. Single click: deselect unless selectMode is 9 or 55;
                    // with 55 the event is still posted.
                    if (! tw.rowIsSelectedAt(rowIndex)) {
                        tw.selectRowAt(rowIndex);
                        tw.currentRowIndex = cc.row;
                        tw.postEvent(new Event(tw, Event.LIST_SELECT, new Integer(cc.row)));
                    } else if (e.clickCount > 1) {
                        if (! onWidget) {
                            tw.action(cc.column, cc.row);
                        }
                    } else if (tw.selectMode != NONE) {
                        if (tw.selectMode != EXCLUSIVE) {
                            tw.deselectRowAt(rowIndex);
                            tw.currentRowIndex = -1;
                        }
                        tw.postEvent(new Event(tw, Event.LIST_DESELECT, new Integer(cc.row)));
                    }
                    repaint();
                    return true;
                }
            }
            break;

        case Event.MOUSE_UP:
            // MOUSE_UP is consumed here and never reaches super.handleEvent.
            return true;
        }
        return super.handleEvent(e);
    }

    /**
     * i is a display index; returns the colour for the row's text.
     */
    public Color paintSelection(Graphics g, int i, int y) {
        TableWidget parent = (TableWidget)this.parent;
        Color c = foreground;
        TableRow r = (TableRow)parent.getRow(parent.getRowIndex(i));

        if (parent.rowIsSelected(r)) {
            if (! parent.isDisabled())
                g.setColor(getSelBackground());
            else
                g.setColor(getForeground());
            if (parent.outlineHighlight) {
                // Outline is three nested rectangles, each one pixel inside the last.
                for(int j=0; j<3; j++)
                    g.drawRect(INSET - tx + j, y + j, width - (INSET*2+1) - j*2, r.size - 1 - j*2);
            } else {
                g.fillRect(INSET - tx, y, width - INSET*2, r.size);
            }
            // The focus rectangle marks only the current row, and only while the table has focus.
            if (parent.hasFocus() && i == parent.currentRowIndex) {
                g.setColor(getSelFocusColor());
                Dash.drawFocusRect(g, INSET - tx, y, width - INSET*2, r.size);
            }
            c = (! parent.isDisabled())? getSelForeground() : getBackground();
        }
        return c;
    }
}
