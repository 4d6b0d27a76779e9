/*
 * Holds a rectangle, optionally tied to a widget, that can grow to cover another area and be
 * tested for overlap.
 */
package marimba.gui;

/** @internal */
class Rect {
    Widget w;
    boolean optimize;
    int x, y;
    int width;
    int height;

    public String toString() {
        StringBuffer buf = new StringBuffer("Rect[");
        buf.append(w != null ? w.getClass().getName() : "null");
        buf.append(",");
        buf.append(optimize);
        buf.append(",");
        buf.append(x);
        buf.append(",");
        buf.append(y);
        buf.append(",");
        buf.append(width);
        buf.append("x");
        buf.append(height);
        buf.append("]");
        return buf.toString();
    }

    Rect(Widget w, int x, int y, int width, int height) {
	this.w = w;
	// The optimize flag starts true only when a widget is given.
	this.optimize = (w != null);
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    void add(int nx, int ny, int nwidth, int nheight) {
	// Ends are taken before x and y shrink, so the union stays exact; (0,0,10,10) plus (5,5,10,10)
	// gives (0,0,15,15).
	int xend = Math.max(x + width, nx + nwidth);
	int yend = Math.max(y + height, ny + nheight);
	x = Math.min(x, nx);
	y = Math.min(y, ny);
	width = xend - x;
	height = yend - y;
    }

    boolean intersects(int tx, int ty, int twidth, int theight) {
	// Strict comparisons mean rectangles that only share an edge do not intersect.
	if (
            tx + twidth > x
	    &&  ty + theight > y
	    &&  tx < (x + width)
	    &&  ty < (y + height)
        ) {
	    return true;
	}
	return false;
    }
}
