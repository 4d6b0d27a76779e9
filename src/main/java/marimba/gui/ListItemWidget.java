package marimba.gui;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * This class represents a single entry in a ListWidget.
 *
 * @see     marimba.gui.ListWidget
 *
 */
public class ListItemWidget extends Widget {

    public boolean selected;

    /**
     * Items live in the list's content group, so the ListWidget is the grandparent. Returns null
     * unless both links exist.
     */
    public ListWidget getListWidget() {
	return parent != null && parent.parent != null ? (ListWidget)parent.parent : null;
    }

    /**
     * Get whether this item is selected.
     *
     * @see         marimba.gui.ListItemWidget#select
     */
    public boolean isSelected() {
	return selected;
    }

    /**
     * Paint a single column at position (xc,yc).  This is called
     * by paint(g) for each column.
     * Subclasses must implement this method if they want to paint
     * their own information.
     *
     * @param g     the graphics context
     * @param col   the number of the column to paint
     * @param xc    the x location to paint at
     * @param yc    the y location to paint at
     * @see         marimba.gui.ListWidget#addColumn
     */
    public void paint(Graphics g, int col, int xc, int yc) {
        // Placeholder drawing. Subclasses override this to paint real columns.
        g.drawString("abc", xc, yc);
    }

    /**
     * Paint this item.  Calls paint(g,col,xc,yc) for each
     * column in this item.  The default text color is the
     * color of this item, unless the actual item is
     * selected, in which case, the text color is the selection color.
     *
     * @param g     the graphics context
     * @see         marimba.gui.ListItemWidget#paint( Graphics, int, int, int )
     */
    public void paint(Graphics g) {
        ListWidget lw = getListWidget();
        if (lw != null) {
            int yc;

            // The highlight is only drawn while the list is enabled. In a disabled list, selected
            // items paint like unselected ones.
            if (selected && !lw.disabled) {
                g.setColor(getSelBackground());
                paintSelection(g);
                g.setColor(getSelForeground());
            } else {
                g.setColor(foreground);
            }
            FontMetrics fm = g.getFontMetrics();
            // Centers the text vertically. For example, height 20, font height 14 and ascent 11
            // give a baseline at (20 - 14) / 2 + 11 = 14.
            yc = (height - fm.getHeight()) / 2 + fm.getAscent();
            // With no columns defined, column 0 is painted once at x = 0.
            if (lw.ncols == 0) {
                paint(g, 0, 0, yc);
            } else {
                for (int col = 0 ; col < lw.ncols ; col++) {
                    paint(g, col, lw.cols[col].x, yc);
                }
            }
        }
    }

    /**
     * When a selected item is destroyed, post a deselect event (702)
     * indicating that the item is no longer selected.
     */
    public void destroy() {
        // Posts a deselect (702) so listeners stop tracking a removed selected item. The selected
        // flag itself is left unchanged.
        ListWidget lw = getListWidget();
        if (selected && lw != null) {
            lw.postEvent(new Event(lw, Event.LIST_DESELECT, this));
        }
    }

    /**
     * Select this item.  This is the same as select(true).
     *
     * @see         marimba.gui.ListItemWidget#select( boolean )
     */
    public void select() {
	select(true);
    }

    /**
     * Return the string that this item uses as a unique key.  Subclasses
     * must override this method.
     *
     * @see         marimba.gui.ListWidget#addSorted
     * @see         marimba.gui.ListWidget#getItem(String)
     */
    public String key() {
        return null;
    }

    /**
     * Set whether this item is selected.  If this item is being selected
     * and its parent ListWidget is in exclusive mode, all other items are
     * unselected. Posts a select (701) or deselect (702) event.
     *
     * @param flag  true if this item is selected
     * @see         marimba.gui.ListItemWidget#selected
     */
    public void select(boolean flag) {
        ListWidget lw = getListWidget();
        if (lw != null && flag != selected) {
            // Clearing others and setting the flag under the content group and list locks, taken
            // in that order, keeps an exclusive list from ending up with two selected items.
            // clearSelection's select(false) on this item does nothing, since it is not yet
            // selected. Its 702 events come before this 701, which is posted outside the locks.
            synchronized(parent) {
                synchronized(lw) {
                    if (flag && lw.exclusive) {
                        lw.clearSelection();
                    }
                    selected = flag;
                    repaint();
                }
            }
            lw.postEvent(new Event(lw, flag ? Event.LIST_SELECT : Event.LIST_DESELECT, this));
        }
    }

    /**
     * Get the x position of a specified column (specified by its number.)
     *
     * @param col   the number of the column
     */
    public int getColumnX(int col) {
        ListWidget lw = getListWidget();
        if (lw != null) {
            return lw.cols[col].x;
        } else {
            return 0;
        }
    }

    /**
     * Get the width of a specified column (specified by its number.)
     *
     * @param col   the number of the column
     */
    public int getColumnWidth(int col) {
        ListWidget lw = getListWidget();
        if (lw != null) {
            return lw.cols[col].width;
        } else {
            return 0;
        }
    }

    /**
     * Post an ACTION_EVENT event.
     *
     */
    public void action() {
        ListWidget lw = getListWidget();
        if (lw != null) {
            lw.postEvent(new Event(lw, Event.ACTION_EVENT, this));
        }
    }

    /**
     * Returns the last column starting at or before x. For columns at 0, 104 and 208, x = 150
     * gives 1. x before the first column gives 0, and with no columns the result is -1.
     */
    protected int x2col(ListWidget lw, int x) {
        for (int col = 0 ; col < lw.ncols ; col++) {
            if (x < lw.cols[col].x) {
                return Math.max(0, col - 1);
            }
        }
        return lw.ncols - 1;
    }

    /**
     * Initialize this item.  Fill in the bounds and the font.  Called
     * automatically when the ListWidget adds this item to itself
     * or whenever the font of the ListWidget is changed.
     *
     * @see         marimba.gui.ListWidget#setFont
     * @see         marimba.gui.ListWidget#addItem
     */
    public void init() {
        ListWidget lw = getListWidget();
        if (lw != null) {
            setFont(lw.font);
            FontMetrics fm = getFontMetrics(font);
            // Keeps the current y, takes the parent's width, and uses the list font's height.
            setBounds(0, y, parent.width, fm.getHeight());
        }
    }

    /**
     * Handle a mouse event in the specified column.
     * Subclasses override this method to add their own event handlers.
     *
     * @param e     the event
     * @param col   the column where the event occurred
     */
    public boolean handleEvent(Event e, int col) {
        return false;
    }

    /**
     * The operative event handler.  Handles mouse down, up and drag
     * events.  Mouse down changes the selection unless
     * handleEvent(e,col) handles it; all of these events are first
     * passed to handleEvent(e,col) for subclasses to handle.
     *
     * @param e     the event
     * @see         marimba.gui.ListItemWidget#handleEvent( Event, int )
     */
    public boolean handleEvent(Event e) {
        ListWidget lw = getListWidget();
        if (lw != null && !lw.disabled) {
            switch (e.id) {
              case Event.MOUSE_DOWN:
                if (!handleEvent(e, x2col(lw, e.x))) {
                    // In a multi-select list, a click clears the others when button1clears differs
                    // from Alt being held. With the default true, a plain click clears and
                    // Alt-click adds.
                    if (!lw.exclusive && (lw.button1clears ^ (e.modifiers & Event.ALT_MASK) != 0)) {
                        lw.clearSelection();
                    }
                    if (lw.exclusive) {
                        select();
                    } else {
                        // Multi-select toggles this item; exclusive always selects it.
                        select(!isSelected());
                    }
                    // A double-click posts ACTION_EVENT after the selection has changed.
                    if (e.clickCount > 1) {
                        action();
                    }
                    return false;
                }
                // A column handler consumed the press, so the selection is left alone and the list
                // gets a MOUSE_DOWN with this item as target.
                lw.postEvent(new Event(this, Event.MOUSE_DOWN, null));
                return true;
              case Event.MOUSE_UP:
              case Event.MOUSE_DRAG:
                return handleEvent(e, x2col(lw, e.x));
            }
        }
        return false;
    }

    public void paramString(java.lang.StringBuffer param) {
        super.paramString(param);
        if (key() != null) {
            param.append(",key="+key());
        }
        if (selected) {
            param.append(",selected");
        }
    }

    public void paintSelection(Graphics g) {
        g.fillRect(0, 0, width, height);
    }
}
