package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

/**
 * Dash draws dashed lines and rectangles using cached images.
 **/
public final class Dash {
    /**
     * Cache of Dash objects keyed on line width, dash length and colors, filled by getDash.
     */
    protected static Hashtable hash;

    /**
     * Dash used for focus rectangles; rebuilt when the drawing color changes.
     */
    protected static Dash focus;

    protected int    linewidth, dashlen, imglen;

    protected Color  c1, c2;

    protected Image  hDash, vDash;

    /**
     * Draws a dashed rectangle.
     * @param g The AWT Graphics object to draw on
     * @param x1 The x position of the rectangle
     * @param y1 The y position of the rectangle
     * @param x2 The width of the rectangle
     * @param y2 The height of the rectangle
     */
    public void dashRect(Graphics g, int x1, int y1, int x2, int y2) {
        if (hDash == null) {
            init();
        }
        // Works in a translated, clipped copy so the caller's Graphics is unchanged.
        g = g.create(x1, y1, x2, y2);
        try {
            dashHorz(g, 0, 0, x2, -dashlen / 2);
            y2 -= linewidth * 2;
            // The bottom edge is offset so its dashes line up with the vertical ones.
            dashHorz(g, 0, y2 + linewidth, x2, (y2 / dashlen * dashlen) - y2);
            g.clipRect(0, linewidth, x2, y2);
            dashVert(g, 0, linewidth, y2, 0);
            dashVert(g, x2 - linewidth, linewidth, y2,
                     (x2 / dashlen * dashlen) - x2 - dashlen / 2);
        } finally {
            g.dispose();
        }
    }

    public static synchronized void drawFocusLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Focus dashes use transparent c1 and the current color as c2, so a color change needs a
        // new Dash.
        if ((focus == null) || !(focus.c2.equals(g.getColor()))) {
            focus = getDash(2, 1, null, g.getColor());
        }
        focus.dashLine(g, x1, y1, x2, y2);
    }

    public String toString() {
        return (getClass().getName() + "[" + dashlen + "x" + linewidth + ","
                + c1 + "," + c2 + "]");
    }

    /**
     * Dash constructor that sets the dashlength, width of the line to draw,
     * and the two colors to be used in the dash line draw.
     * @param lineLength the line length to use to create the dash
     * @param lineWidth the width of the dash line when the dash is created
     * @param color1 the foreground color to use when doing the dash
     * @param color2 the background color to use when doing the dash
     */
    public Dash(int lineLength, int lineWidth, Color color1, Color color2) {
        // Keep the dash length even and force reasonable limits
        lineLength &= 0x3E;
        // Width is kept between 0 and 7; length is even and below 64, so an odd length such as 5
        // becomes 4.
        lineWidth &= 0x07;

        dashlen = lineLength;
        linewidth = lineWidth;
        // Image strip length is a multiple of dashlen near 200 pixels: dashlen 4 gives 200,
        // dashlen 6 gives 198.
        imglen = Math.max(lineLength, (200 / lineLength) * lineLength);
        c1 = color1;
        c2 = color2;
    }

    protected void dashVert(Graphics g, int x, int y, int h, int offset) {
        h -= offset;
        // Tiles the vertical strip down the line starting at offset.
        for (y += offset; y < h; y += imglen) {
            g.drawImage(vDash, x, y, null);
        }
    }

    public void dashLine(Graphics g, int x1, int y1, int x2, int y2) {
        int w = x2 - x1, h = y2 - y1;

        if (hDash == null) {
            init();
        }
        // A positive width gives a horizontal line; anything else is drawn vertically.
        if (w > 0) {
            g = g.create(x1, y1, w, linewidth);
            try {
                dashHorz(g, 0, 0, w, 0);
            } finally {
                g.dispose();
            }
        } else {
            g = g.create(x1, y1, linewidth, h);
            try {
                dashVert(g, 0, 0, h, 0);
            } finally {
                g.dispose();
            }
        }
    }

    public int hashCode() {
        // Uses the same fields as equals, so equal dashes hash alike in the cache.
        int h = (linewidth * 7) ^ (dashlen * 63);

        if (c1 != null) {
            h ^= (13 * c1.hashCode());
        }
        if (c2 != null) {
            h ^= (47 * c2.hashCode());
        }
        return h;
    }

    protected void dashHorz(Graphics g, int x, int y, int w, int offset) {
        w -= offset;

        for (x += offset; x < w; x += imglen) {
            g.drawImage(hDash, x, y, null);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof Dash) {
            Dash b = (Dash)o;

            return (linewidth == b.linewidth)
                       && (dashlen == b.dashlen)
                       && ((c1 == b.c1) || ((c1 != null)
                                               && c1.equals(b.c1)))
                       && ((c2 == b.c2) || ((c2 != null)
                                               && c2.equals(b.c2)));
        }
        return false;
    }

    public synchronized void flush() {
        hash = null;
        focus = null;
    }


    protected synchronized void init() {
        Toolkit t = Toolkit.getDefaultToolkit();
        // A null color becomes 0, which is fully transparent in the default ARGB model.
        int r1 = (c1 == null) ? 0 : c1.getRGB(), r2 = (c2 == null) ? 0
                                                                   : c2.getRGB();
        int colors[] = new int[imglen * linewidth];
        // Each pass writes one dash of dashlen pixels, half c1 then half c2, filling imglen by
        // linewidth pixels.
        int i = (imglen * linewidth) / dashlen, j = 0;

        while (i-- > 0) {
            int k = dashlen / 2;

            while (k-- > 0) {
                colors[j++] = r1;
            }
            k = dashlen / 2;
            while (k-- > 0) {
                colors[j++] = r2;
            }
        }
        hDash = t.createImage(new MemoryImageSource(imglen, linewidth,
                colors, 0, imglen));
        t.prepareImage(hDash, -1, -1, null);

        colors = new int[imglen * linewidth];
        i = imglen / dashlen;
        j = 0;
        while (i-- > 0) {
            // In the vertical strip each row has linewidth pixels, so one dash covers linewidth
            // times dashlen pixels.
            int k = linewidth * dashlen / 2;
            while (k-- > 0) {
                colors[j++] = r1;
            }
            k = linewidth * dashlen / 2;
            while (k-- > 0) {
                colors[j++] = r2;
            }
        }
        vDash = t.createImage(new MemoryImageSource(linewidth, imglen,
                colors, 0, linewidth));
        t.prepareImage(vDash, -1, -1, null);
    }

    public static synchronized Dash getDash(int lineLength, int lineWidth, Color color1, Color color2) {
        if (hash == null) {
            hash = new Hashtable();
        }

        // A new Dash is built only as the lookup key; the cached copy is returned when present.
        Dash d = new Dash(lineLength, lineWidth, color1, color2);
        Dash b = (Dash)hash.get(d);

        if (b == null) {
            hash.put(d, d);
            return d;
        }
        return b;
    }

    public static synchronized void drawFocusRect(Graphics g, int x1, int y1, int x2, int y2) {
        if ((focus == null) || !(focus.c2.equals(g.getColor()))) {
            focus = getDash(2, 1, null, g.getColor());
        }
        focus.dashRect(g, x1, y1, x2, y2);
    }
}
