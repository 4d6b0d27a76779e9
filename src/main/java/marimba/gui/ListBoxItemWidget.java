package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;

/**
 * This class represents a single entry in a ListBoxWidget.
 *
 * @see     marimba.gui.ListBoxWidget
 * @see     marimba.gui.ListItemWidget
 *
 */
public class ListBoxItemWidget extends ListItemWidget {

    public static final int INSET = 5;
    public String label;

    /**
     * Create a new ListBoxItemWidget.
     *
     * @param label the label
     */
    public ListBoxItemWidget(String label) {
	this.label = label;
    }

    /**
     * Returns the list's parent, which is the owning ListBoxWidget. Returns null while this item
     * is not yet inside a list.
     */
    protected ListBoxWidget getListBoxWidget() {
        Widget w = getListWidget();
        if (w != null) {
            return (ListBoxWidget)w.getParent();
        } else {
            return null;
        }
    }

    /**
     * Paint one column of this item in a specified position.
     *
     * @param g     the graphics context
     * @param col   the number of the column
     * @param xc    the x position to paint at
     * @param yc    the y position to paint at
     */
    public void paint(Graphics g, int col, int xc, int yc) {
	// Only column 0 draws the label, indented by INSET, the same inset ListWidget uses for its
	// column headers. Every other column paints nothing.
	if (col == 0) {
	    g.setColor(selected ? getSelForeground() : foreground);
	    g.drawString(getKey(label) , xc + INSET, yc);
	}
    }

    /**
     * Draw a focus rectangle if this item has selection.
     *
     * @param g     the graphics context
     * @see         marimba.gui.Dash#drawFocusRect
     */
    public void paint(Graphics g) {
        super.paint(g);
        ListBoxWidget lbw = getListBoxWidget();
        if (selected && lbw.getSelections() && lbw.hasFocus()) {
            g.setColor(getSelFocusColor());
            Dash.drawFocusRect(g, 0, 0, width, height);
        }
    }

    /**
     * Returns the key of this item.  This is just the label.
     * Keys are used to search for items.
     *
     * @see         marimba.gui.ListBoxItemWidget#getText
     */
    public String key() {
	return label;
    }

    /**
     * The event handler.  Calls super if the ListBoxWidget has selections,
     * otherwise ignores the event.
     *
     * @param e     the event
     */
    public boolean handleEvent(Event e) {
        // With no owning ListBoxWidget, or with selections turned off, the event is consumed here.
        // Clicks then never reach ListItemWidget and never change the selection.
        ListBoxWidget lbw = getListBoxWidget();
        if (lbw != null) {
            if (lbw.getSelections()) {
                return super.handleEvent(e);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Get this item's text.
     *
     * @see         marimba.gui.ListBoxItemWidget#setText
     */
    public String getText() {
	return getKey(label);
    }

    /**
     * Set this item's text.
     *
     * @param str   the new text
     * @see         marimba.gui.ListBoxItemWidget#getText
     */
    public void setText (String str) {
	label = str;
	repaint();
    }

}
