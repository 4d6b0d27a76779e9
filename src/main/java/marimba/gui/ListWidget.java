package marimba.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import marimba.persist.PropertyList;

/**
 * This class represents a list of items.  The list is actually
 * a special Container, where the children are ListItemWidgets
 * or a subclass of ListItemWidget.
 *
 * @see     marimba.gui.Widget
 * @see     marimba.gui.ListItemWidget
 */
public class ListWidget extends ScrollingContainerWidget implements WidgetLayoutMgr {
    static final Font defaultHdrFont = new Font("Dialog", Font.PLAIN, 10);

    public boolean exclusive = true;
    public boolean button1clears = true;
    public Font hdrFont = ListWidget.defaultHdrFont;

    protected int ncols = 0;
    /**
     * Capacity starts at 4 and grows in addColumn. Only the first ncols entries are used.
     */
    protected ListColumn cols[] = new ListColumn[4];

    /**
     * Returns the selected index, or -1 when nothing is selected.
     */
    public Object getValue() {
	return new Integer(getIntegerValue());
    }

    /**
     * A Number selects by index; an out-of-range index clears the selection. Any other type is
     * ignored.
     */
    public void setValue(Object val) {
	if (val instanceof Number)
	    setValue(getItem(((Number)val).intValue()));
	else if (val instanceof String)
	    setValue((ListItemWidget)getWidget((String)val));
	else if (val == null)
	    setValue((ListItemWidget)null);
    }

    public void setValue(ListItemWidget val) {
        if (val == null) {
            clearSelection();
        } else {
            val.select();
        }
    }

    /**
     * Searches from last to first, so with duplicate keys the last match wins. Items whose key()
     * is null never match.
     */
    public ListItemWidget getItem(String key) {
	synchronized (content) {
	    for (int i = content.nwidgets ; --i >= 0 ;) {
		ListItemWidget item = (ListItemWidget)content.widgets[i];
		if (key.equals(item.key())) {
		    return item;
		}
	    }
	    return null;
	}
    }

    /**
     * Get whether button1 clears
     *
     * @see         marimba.gui.ListWidget#setButton1clears
     */
    public boolean getButton1clears() {
        return button1clears;
    }

    /**
     * Create a new ListWidget.
     */
    public ListWidget() {
	horzmode = NEVER;
    }

    /**
     * Set whether button1 clears.  In a multiple-selection list, a click
     * clears the current selection when this flag differs from whether
     * the alt key is held.
     *
     * @see         marimba.gui.ListWidget#getButton1clears
     */
    public void setButton1clears(boolean val) {
	button1clears = val;
    }

    /**
     * Get the current header font.
     *
     * @see         marimba.gui.ListWidget#setHdrFont
     */
    public Font getHdrFont() {
	return hdrFont;
    }

    /**
     * Set the header font.
     *
     * @param f     the font
     * @see         marimba.gui.ListWidget#getHdrFont
     */
    public void setHdrFont (Font f) {
	if (f != null && !f.equals(hdrFont)) {
	    hdrFont = f;
	    layout();
	    repaint();
	}
    }

    /**
     * Add a new item and sort on the items key.
     *
     * @param item  the item to add
     * @see         marimba.gui.ListItemWidget#key
     */
    public void addSorted(ListItemWidget item) {
	// Inserts after the last item with a smaller key, so the list stays sorted only if it already
	// was. Equal keys go before existing ones: adding "c" to [a, c, c] lands at index 1.
	synchronized (content) {
	    String key = item.key();
	    for (int i = content.nwidgets ; --i >= 0 ;) {
		ListItemWidget w = (ListItemWidget)content.widgets[i];
		if (key.compareTo(w.key()) > 0) {
		    content.add(i+1, item);
		    return;
		}
	    }
	    content.add(0,item);
	}
    }

    /**
     * Get the specified item.
     *
     * @param i     the number of this item (beginning with 0)
     */
    public ListItemWidget getItem(int i) {
	synchronized (content) {
	    if (i < 0 || i >= content.nwidgets) {
		return null;
	    }
	    return (ListItemWidget)content.widgets[i];
	}
    }

    /**
     * Get the number of items in this list.
     *
     */
    public int countItems() {
	return content.nwidgets;
    }

    /**
     * Paint the column headers when the painted region
     * reaches into the header.
     *
     * @param g     the graphics context
     * @param cx    the x location to paint at
     * @param cy    the y location to paint at
     * @param cw    the width to paint
     * @param ch    the height to paint
     * @see         marimba.gui.ListItemWidget#paint
     */
    public void paint(Graphics g, int cx, int cy, int cw, int ch) {

 	FontMetrics fm = g.getFontMetrics(hdrFont);
	// Headers are drawn only when the repainted region starts inside the header band, with the
	// baseline at the font ascent.
	if (cy < hdrHeight) {
	    int yc = fm.getAscent();
	    g.setColor(foreground);
	    g.setFont(hdrFont);
	    for (int i = 0 ; i < ncols; i++) {
		ListColumn col = cols[i];
		g.drawString(getKey(col.lbl), col.x + ListBoxItemWidget.INSET, yc);
	    }
	}
    }

    public synchronized void addColumn(String lbl, int width) {
        ListColumn newcols[];
        // Capacity doubles, with a minimum of 4.
        if (ncols == cols.length) {
            newcols = new ListColumn[Math.max(ncols * 2, 4)];
            System.arraycopy(cols, 0, newcols, 0, ncols);
            cols = newcols;
        }
        ListColumn col = new ListColumn();
        col.lbl = lbl;
        col.width = width;
        // Each column starts 4 px after the previous one ends. For example, widths 100 and 100
        // give x = 0, 104, 208.
        col.x = (ncols > 0 ? cols[ncols-1].x + cols[ncols-1].width + 4 : 0);
        cols[ncols++] = col;
        repaint();
    }

    /**
     * Unselect all of the items in the list.
     */
    public void clearSelection() {
	synchronized (content) {
	    // select(false) posts 702 only for items that were actually selected.
	    for (int i = 0 ; i < content.nwidgets ; i++) {
		((ListItemWidget)content.widgets[i]).select(false);
	    }
	}
    }

    /**
     * Get the index (0-based) of a specified item.  Returns -1 is item doesn't
     * exist.
     *
     * @param w     the item
     */
    public int indexOf(ListItemWidget w) {
	synchronized (content) {
	    for (int i = content.nwidgets ; --i >= 0 ;) {
		if (content.widgets[i] == w) {
		    return i;
		}
	    }
	    return -1;
	}
    }

    public Widget newContent() {
        GroupWidget group = new GroupWidget();
        group.lineMode = LOWERED;
        // Makes this list the content's layout manager, so layout(Widget) below positions the
        // items.
        group.layoutMgr = this;
        return group;
    }

    /**
     * Add an item to the end of the list.
     *
     * @param item  the item to add
     */
    public void addItem(Widget item) {
	synchronized (content) {
	    content.add(content.nwidgets, item);
	}
    }

    /**
     * Add an item to a specified index in the list.
     *
     * @param idx   the index in the list to add the item
     * @param item  the item to add
     */
    public void addItem(int idx, Widget item) {
	content.add(idx, item);
    }

    /**
     * Set whether this ListWidget is in exclusive mode.
     *
     * @param val   true if the ListWidget is in exclusive mode
     * @see         marimba.gui.ListWidget#isExclusive
     */
    public void setExclusive(boolean val) {
	exclusive = val;
    }

    public void getProperties(PropertyList props) {
	super.getProperties(props);
	props.setBoolean("exclusive", exclusive, true);
	props.setBoolean("button1clears", button1clears, true);
	props.setFont("hdrfont", hdrFont, defaultHdrFont);
        StringBuffer buf = new StringBuffer();
        for (int i = 0 ; i < ncols ; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(cols[i].lbl);
            // Width 100 is the default and is left out. The output, such as "Name,Size/60", is the
            // format setColumns reads.
            if (cols[i].width != 100) {
                buf.append('/');
                buf.append(cols[i].width);
            }
        }
        props.setString("columns", buf.toString(), "");
    }

    public void setProperties(PropertyList props) {
	super.setProperties(props);
	exclusive = props.getBoolean("exclusive", true);
	button1clears = props.getBoolean("button1clears", true);
	hdrFont = props.getFont("hdrfont", defaultHdrFont);
        setColumns(props.getString("columns", ""));
    }


    /**
     * Clear the entire list.  This removes all of the items in the list.
     */
    public void clear() {
	synchronized (content) {
	    // Scrolls back to the origin so the view is not left offset past content that is now
	    // empty. Items are removed last to first.
	    scrollContent(0,0);
	    int items = content.nwidgets;
	    while (items-- > 0) {
		content.remove(content.widgets[items]);
	    }
	}
    }

    /**
     * Set all the columns in the list.
     *
     * @param cols  comma separated column labels, each optionally
     *              followed by '/' and the column width
     */
    public synchronized void setColumns(String cols) {
        // Replaces every column; null or "" leaves none. Each label ends at the first '/'. The
        // rest must parse as an int, or Integer.parseInt throws NumberFormatException.
        ncols = 0;
        this.cols = new ListColumn[4];
        if (cols != null && cols.length() > 0) {
            StringTokenizer st = new StringTokenizer(cols, ",");
            while (st.hasMoreTokens()) {
                String col = st.nextToken();
                String lbl = col;
                int width = 100;
                int slash = col.indexOf('/');
                if (slash >= 0) {
                    width = Integer.parseInt(col.substring(slash + 1));
                    lbl = col.substring(0, slash);
                }
                addColumn(lbl, width);
            }
        }
        layout();
        repaint();
    }

    /**
     * Lay out the items of this ListWidget
     */
    public void layout(Widget content) {
        // Stacks items top down with 5 px above and below and 7 px on each side, keeping each
        // item's own height. For example, three 16 px items give a content height of 5 + 48 + 5 =
        // 58.
        int y;
        if (content.nwidgets == 0) {
            setContentSize(0, 0);
            return;
        }
        final int vpad = 5;
        final int hpad = 7;
        y = vpad;
        for (int i = 0 ; i < content.nwidgets ; i++) {
            Widget c = content.widgets[i];
            c.setBounds(hpad, y, content.width - hpad * 2, c.height);
            c.validate();
            y += c.height;
        }
        setContentSize(content.width, y + vpad);
    }

    /**
     * Get the index of the selected item as an integer.
     */
    public int getIntegerValue() {
	return indexOf(selectedItem());
    }

    public void layout() {
	// Rounds the header font height up to a multiple of 5, so 13 becomes 15 and 15 stays 15. The
	// header height is 0 when there are no columns.
	hdrHeight = ncols == 0 ? 0 : 5 * ((getFontMetrics(hdrFont).getHeight() + 4) / 5);
        super.layout();
    }

    /**
     * Delete the specified item from the list.  If the specifed item
     * isn't an item in the list, nothing happens.
     *
     * @param w           the item
     * @see               marimba.gui.ListWidget#deleteItem(int)
     */
    public void deleteItem(Widget w) {
	content.remove(w);
    }

    /**
     * Delete the specified item from the list, given the item's index in the list.
     *
     * @param idx           the item's index
     * @see               marimba.gui.ListWidget#deleteItem( Widget )
     */
    public void deleteItem(int idx) {
	synchronized (content) {
	    // An out-of-range index is ignored.
	    if (idx >= 0 && idx < content.nwidgets) {
		content.remove(content.widgets[idx]);
	    }
	}
    }

    /**
     * Returns the item which is currently selected.
     *
     * @return the selected item, or null if none are selected.
     */
    public ListItemWidget selectedItem() {
	// Returns the first selected item in list order.
	synchronized (content) {
	    for (int i = 0 ; i < content.nwidgets ; i++) {
		ListItemWidget item = (ListItemWidget)content.widgets[i];
		if (item.selected) {
		    return item;
		}
	    }
	    return null;
	}
    }

    /**
     * Get whether this ListWidget is in exclusive mode.
     *
     * @see         marimba.gui.ListWidget#setExclusive
     */
    public boolean isExclusive() {
	return exclusive;
    }
}
