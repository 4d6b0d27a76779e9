/*
 * Keeps one off-screen image at least as large as any owner component seen so far, plus a list of
 * rectangles recording which widget last drew each area of it. getGraphics grows the image or
 * falls back to drawing on the owner directly, paint copies the image at 0,0, and flush drops the
 * image and all recorded areas.
 */
package marimba.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

public final class BackingStore
{
    static Toolkit tk = Toolkit.getDefaultToolkit();

    Component		owner;
    int			width = 1;
    int			height = 1;
    Image		img;
    RectList		rects = new RectList();

    /**
     * An area is valid only if it lies inside the image and a recorded rectangle matches the
     * widget and all four values exactly.
     */
    boolean validArea(Widget w, int x, int y, int width, int height) {
	if ((x < 0) || (y < 0) || (x + width > this.width) || (y + height > this.height)) {
	    return false;
	}
	for (int i = rects.nrects ; i-- > 0 ; ) {
	    Rect r = rects.rects[i];
	    if ((r.w == w) && (r.x == x) && (r.y == y) && (r.width == width) && (r.height == height)) {
		return true;
	    }
	}
	return false;
    }

    public String toString() {
	return getClass().getName() + "[" + width + "x" + height + (img != null ? ",free]" : ",allocated]");
    }

    public synchronized void paint(Graphics g) {
	if (img != null) {
	    g.drawImage(img, 0, 0, null);
	}
	tk.sync();
    }

    void addArea(Widget w, int x, int y, int width, int height) {
	// Removing every overlapping rectangle first keeps stale entries under the new area from being
	// reported valid.
	clearArea(x, y, width, height);
	rects.add(new Rect(w, x, y, width, height));
    }

    void clearArea(int x, int y, int width, int height) {
	for (int i = rects.nrects ; i-- > 0 ; ) {
	    Rect r = rects.rects[i];
	    if (r.intersects(x, y, width, height)) {
		rects.delete(i);
	    }
	}
    }

    public synchronized Graphics getGraphics(Component owner) {
	this.owner = owner;
	Dimension size = owner.size();
	// The image only grows: 100x50 followed by an 80x70 owner gives 100x70.
	if ((img == null) || (width < size.width) || (height < size.height)) {
	    img = null;
	    width = Math.max(width, size.width);
	    height = Math.max(height, size.height);
	    try {
		img = owner.createImage(width, height);
	    } catch (OutOfMemoryError e) {
		// Punt, no space, go direct
		return owner.getGraphics();
	    }
	}
	if (img == null) {
	    // Punt, no space, go direct
	    return owner.getGraphics();
	}
	Graphics g = img.getGraphics();

	return g;
    }

    public synchronized void flush() {
	width = 1;
	height = 1;
	img = null;
	rects.clear();
    }

}
