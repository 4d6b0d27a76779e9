package marimba.gui;

import marimba.util.Sortable;

/**
 * A widget at its position, sorted top to bottom and then left to right.
 * Used to move the focus, and within a radio group, in position order.
 */
class FocusCandidate implements Sortable {
    Widget widget;
    int x;
    int y;

    FocusCandidate(Widget widget, int x, int y) {
	this.widget = widget;
	this.x = x;
	this.y = y;
    }

    public int compareTo(Sortable obj, Object closure) {
	FocusCandidate c = (FocusCandidate)obj;
	// Rows come first: a smaller y sorts earlier, and x only orders widgets on the same row.
	return (y != c.y) ? y - c.y : x - c.x;
    }
}
