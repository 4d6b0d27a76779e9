/*
 * Supplies static helpers that paint 3D-style bevels, borders, arrow buttons and engraved text
 * with AWT Graphics, deriving every light and shadow shade from one base color. Each drawing call
 * first passes the Graphics' current color (or, for the getters, the given color) to updateColors,
 * which caches a brighter, darker, bright and dark variant in static fields. Most drawing methods
 * then set the shade they need and finish by setting the cached base color back. The fill variants
 * paint an interior first and then delegate the edge drawing to the matching draw method, so the
 * bevel is drawn last and lies on top.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;

public final class Bevel implements WidgetConstants
{
    /**
     * Cache shared by every caller: current is the base color the other four were derived from.
     * The synchronized methods hold the class lock while they refresh and read these, so two
     * threads with different base colors do not mix shades within one call.
     */
    protected static Color current, brighter, bright, darker, dark;

    // Does _not_ call Graphics.setColor
    public static synchronized Color getDark(Color c, boolean sunken)
    {
        // Returns dark when sunken and bright when raised, the reverse pairing of getBright.
        updateColors(c);
        if (sunken) {
            return dark;
        } else {
            return bright;
        }
    }

    /**
     * Uses the Graphics' current color as both the fill and the base for the bevel shades.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, boolean sunken, int border)
    {
        fillRect(g, x, y, w, h, sunken, border, g.getColor());
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h,
                                boolean sunken, int border, Color c)
    {
        // The interior is inset by border on every side, so a 20x10 rectangle with border 2 is
        // filled over 16x6 pixels starting at (x+2, y+2).
        Color save = g.getColor();
        g.setColor(c);
        g.fillRect(x+border, y+border, w-2*border, h-2*border);
        g.setColor(save);
        // Runs after the saved color is set back, so the bevel shades come from the Graphics'
        // original color, not from the fill color c.
        drawRect(g, x, y, w, h, sunken, border);
    }

    /**
     * Draws border concentric half-ellipses per side: 45 degrees sweeping +180 covers the
     * upper-left half and -180 the lower-right half, and sunken swaps which half gets brighter or
     * darker.
     */
    public static synchronized void drawOval(Graphics g, int x, int y, int w, int h,
                                             boolean sunken, int border)
    {
        updateColors(g.getColor());
        // drawArc spans width+1 by height+1 pixels, so shrinking by one keeps the outline inside
        // the w by h box.
        w--;
        h--;
        g.setColor(sunken ? brighter : darker);
        for (int i = 0; i < border; i++) {
            g.drawArc(x+i, y+i, w-i*2, h-i*2, 45, 180);
        }
        g.setColor(sunken ? darker : brighter);
        for (int i = 0; i < border; i++) {
            g.drawArc(x+i, y+i, w-i*2, h-i*2, 45, -180);
        }
        g.setColor(current);
    }

    /**
     * bright is brighter pulled down by 26 per channel (floored at 0) and dark is darker lifted by
     * 26 (capped at 255); for gray 128, Color.brighter gives 182 and darker gives 89, so bright is
     * 156 and dark is 115.
     */
    protected static void updateColors(Color c)
    {
        // Compares references, not equals, so a different Color instance with the same RGB still
        // recomputes all four shades.
        if (c != current) {
            Bevel.current = c;
            Bevel.brighter = c.brighter();
            Bevel.darker = c.darker();
            int r, g, b;
            r = Math.max(Bevel.brighter.getRed()-26, 0);
            g = Math.max(Bevel.brighter.getGreen()-26, 0);
            b = Math.max(Bevel.brighter.getBlue()-26, 0);
            Bevel.bright = new Color(r, g, b);
            r = Math.min(Bevel.darker.getRed()+26, 255);
            g = Math.min(Bevel.darker.getGreen()+26, 255);
            b = Math.min(Bevel.darker.getBlue()+26, 255);
            Bevel.dark = new Color(r, g, b);
        }
    }

    /**
     * All members are static; no instance state exists.
     */
    protected Bevel()
    {
    }

    public static synchronized Color getBrighter(Color c, boolean sunken)
    {
        updateColors(c);
        if (sunken) {
            return brighter;
        } else {
            return darker;
        }
    }

    /**
     * Draws a two-pixel frame: the outer ring uses black and bright when sunken or brighter and
     * darker when raised, and the inner ring uses darker and brighter when sunken or bright and
     * black when raised. Each ring's bottom and right lines stop short so they meet the top and
     * left lines without overlapping.
     */
    public static synchronized void drawBorder(Graphics g, int x, int y, int w, int h, boolean sunken)
    {
        updateColors(g.getColor());
        g.setColor(sunken ? Color.black : brighter);
        g.drawLine(x, y+h-1, x+w-1, y+h-1);
        g.drawLine(x+w-1, y, x+w-1, y+h-1);
        g.setColor(sunken ? bright : darker);
        g.drawLine(x, y, x+w-2, y);
        g.drawLine(x, y+1, x, y+h-2);
        g.setColor(sunken ? darker : bright);
        g.drawLine(x+1, y+h-2, x+w-2, y+h-2);
        g.drawLine(x+w-2, y+1, x+w-2, y+h-3);
        g.setColor(sunken ? brighter : Color.black);
        g.drawLine(x+1, y+1, x+w-3, y+1);
        g.drawLine(x+1, y+2, x+1, y+h-3);
        g.setColor(current);
    }

    /**
     * Outer ring is darker on the upper-left half and brighter on the lower-right; the inner ring,
     * one pixel in and two pixels smaller, is black on the upper-left and the base color on the
     * lower-right.
     */
    public static synchronized void drawOptionBorder(Graphics g, int x, int y, int w, int h)
    {
        updateColors(g.getColor());
        g.setColor(darker);
        g.drawArc(x, y, w-1, h-1, 45, 180);
        g.setColor(brighter);
        g.drawArc(x, y, w-1, h-1, 45, -180);
        g.setColor(Color.black);
        g.drawArc(x+1, y+1, w-3, h-3, 45, 180);
        g.setColor(current);
        g.drawArc(x+1, y+1, w-3, h-3, 45, -180);
    }

    /**
     * Draws a raised or sunken border, then a solid triangle in color c pointing toward anchor,
     * built one pixel row or column at a time, each one two pixels longer than the last. For
     * w=h=16, inset 0, raised, UP: inset becomes 2, width 12, length 6, apex at (x+8, y+6) after
     * the raised shift and even-width correction, and the last row spans x+3 to x+13.
     */
    public static synchronized void drawArrowButton(Graphics g, int x, int y, int w, int h,
                                                    boolean sunken, int anchor, Color c, int inset)
    {
        updateColors(g.getColor());
        // Adds the two pixels taken by the frame drawBorder paints, so the triangle stays clear of
        // it.
        inset += 2;
        drawBorder(g, x, y, w, h, sunken);

        int width = w-(inset*2);
        int height = h-(inset*2);
        if (anchor == UP || anchor == DOWN) {
            // apex at the top (17) or at the bottom (18)
            int length;
            int ox, oy;
            // length is the number of rows; a tall enough area allows ceil(width/2) rows, and
            // otherwise the height limits the rows and the apex is centered horizontally.
            if (height > width/2) {
                int delta = (width % 2) == 0 ? 0 : 1;
                length = width/2+delta;
                ox = x+inset+length-delta;
                oy = y+(h-length)/2;
            } else {
                length = height;
                ox = x+(w-length*2)/2+length;
                oy = y+inset;
            }
            // Raised buttons draw the arrow one pixel right and down of the sunken position.
            if (!sunken) {
                ox++;
                oy++;
            }
            // With an even width there is no single center pixel, so the apex moves one pixel
            // left.
            if ((w % 2) == 0) {
                ox--;
            }
            g.setColor(c);
            if (anchor == UP) {
                for (int i = 0; i < length; i++) {
                    g.drawLine(ox, oy, ox+i*2, oy);
                    ox--;
                    oy++;
                }
            } else if (anchor == DOWN) {
                // DOWN starts at the widest row's position at the bottom and climbs, so its
                // single-pixel apex lands at the bottom.
                oy = oy+(length-1);
                for (int i = 0; i < length; i++) {
                    g.drawLine(ox, oy, ox+i*2, oy);
                    ox--;
                    oy--;
                }
            }
        } else if (anchor == LEFT || anchor == RIGHT) {
            // apex at the left (11) or at the right (12)
            int length;
            int ox, oy;
            // Same sizing as the vertical case with the axes swapped: length now counts columns.
            if (width > height/2) {
                int delta = (height % 2) == 0 ? 0 : 1;
                length = height/2+delta;
                oy = y+inset+length-delta;
                ox = x+(w-length)/2;
            } else {
                length = width;
                ox = x+inset;
                oy = y+(h-length*2)/2+length;
            }
            if (!sunken) {
                ox++;
                oy++;
            }
            if ((h % 2) == 0) {
                oy--;
            }
            g.setColor(c);
            if (anchor == LEFT) {
                for (int i = 0; i < length; i++) {
                    g.drawLine(ox, oy, ox, oy+i*2);
                    ox++;
                    oy--;
                }
            } else if (anchor == RIGHT) {
                // RIGHT starts at the rightmost column and moves left, so the apex ends up on the
                // right.
                ox = ox+(length-1);
                for (int i = 0; i < length; i++) {
                    g.drawLine(ox, oy, ox, oy+i*2);
                    ox--;
                    oy--;
                }
            }
        }
        g.setColor(current);
    }

    public static void fillOval(Graphics g, int x, int y, int w, int h, boolean sunken, int border)
    {
        // Uses the Graphics' current color both as the fill and as the base for the outline
        // shades.
        fillOval(g, x, y, w, h, sunken, border, g.getColor());
    }

    public static void fillOval(Graphics g, int x, int y, int w, int h,
                                boolean sunken, int border, Color c)
    {
        Color save = g.getColor();
        g.setColor(c);
        // Fills the full ellipse; the bevel arcs drawn next lie along its edge.
        g.fillArc(x, y, w, h, 0, 360);
        g.setColor(save);
        drawOval(g, x, y, w, h, sunken, border);
    }

    public static synchronized Color getDarker(Color c, boolean sunken)
    {
        updateColors(c);
        if (sunken) {
            return darker;
        } else {
            return brighter;
        }
    }

    /**
     * Not synchronized itself; it fills the interior one pixel in with the current color and lets
     * the synchronized drawBorder paint the two-pixel frame over the edge.
     */
    public static void fillBorder(Graphics g,
                                  int x, int y, int w, int h,
                                  boolean sunken)
    {
        g.fillRect(x+1, y+1, w-2, h-2);
        drawBorder(g, x, y, w, h, sunken);
    }

    /**
     * Inset field look: outer ring darker on top and left and brighter on bottom and right, inner
     * ring black on top and left and the base color on bottom and right.
     */
    public static synchronized void drawFieldBorder(Graphics g, int x, int y, int w, int h)
    {
        updateColors(g.getColor());
        g.setColor(darker);
        g.drawLine(x, y, x+w-2, y);
        g.drawLine(x, y, x, y+h-2);
        g.setColor(brighter);
        g.drawLine(x, y+h-1, x+w-1, y+h-1);
        g.drawLine(x+w-1, y, x+w-1, y+h-1);
        g.setColor(Color.black);
        g.drawLine(x+1, y+1, x+w-2, y+1);
        g.drawLine(x+1, y+1, x+1, y+h-2);
        g.setColor(current);
        g.drawLine(x+1, y+h-2, x+w-2, y+h-2);
        g.drawLine(x+w-2, y+1, x+w-2, y+h-2);
    }

    public static synchronized Color getBright(Color c, boolean sunken)
    {
        updateColors(c);
        if (sunken) {
            return bright;
        } else {
            return dark;
        }
    }

    /**
     * Outer top and left lines keep the Graphics' entry color because no color is set before them;
     * the outer bottom and right lines are black, and the inner ring is brighter then darker.
     */
    public static synchronized void drawWindowBorder(Graphics g, int x, int y, int w, int h)
    {
        updateColors(g.getColor());
        g.drawLine(x, y, x+w-2, y);
        g.drawLine(x, y, x, y+h-2);
        g.setColor(Color.black);
        g.drawLine(x, y+h-1, x+w-1, y+h-1);
        g.drawLine(x+w-1, y, x+w-1, y+h-1);
        g.setColor(brighter);
        g.drawLine(x+1, y+1, x+w-2, y+1);
        g.drawLine(x+1, y+1, x+1, y+h-2);
        g.setColor(darker);
        g.drawLine(x+1, y+h-2, x+w-2, y+h-2);
        g.drawLine(x+w-2, y+1, x+w-2, y+h-2);
        g.setColor(current);
    }

    public static void fillFieldBorder(Graphics g,
                                       int x, int y, int w, int h,
                                       Color c)
    {
        // The border takes the outer two pixels, so the fill starts at (x+2, y+2) and is four
        // pixels smaller, for example 36x16 inside a 40x20 field.
        drawFieldBorder(g, x, y, w, h);
        Color save = g.getColor();
        g.setColor(c);
        g.fillRect(x+2, y+2, w-4, h-4);
        g.setColor(save);
    }

    public static void fillWindowBorder(Graphics g,
                                        int x, int y, int w, int h,
                                        Color c)
    {
        // Same two-pixel inset as fillFieldBorder, drawn around a window-style frame.
        drawWindowBorder(g, x, y, w, h);
        Color save = g.getColor();
        g.setColor(c);
        g.fillRect(x+2, y+2, w-4, h-4);
        g.setColor(save);
    }

    public static void fillOptionBorder(Graphics g,
                                        int x, int y, int w, int h,
                                        Color c)
    {
        Color save = g.getColor();
        g.setColor(c);
        // Fills one pixel in and three smaller, matching the inner ring of drawOptionBorder so the
        // outline is drawn over the disc's edge.
        g.fillArc(x+1, y+1, w-3, h-3, 0, 360);
        g.setColor(save);
        drawOptionBorder(g, x, y, w, h);
    }

    public static void fillArrowButton(Graphics g, int x, int y, int w, int h,
                                       boolean sunken, int anchor,
                                       Color c, int inset)
    {
        g.setColor(g.getColor());
        // Paints the whole button area in the current color before the frame and arrow, covering
        // whatever was drawn there before.
        g.fillRect(x, y, w, h);
        drawArrowButton(g, x, y, w, h, sunken, anchor, c, inset);
    }

    public static void drawGreyString(Graphics g, String s, int x, int y)
    {
        // Null or empty strings draw nothing and skip the color update.
        if (s == null || s.length() == 0) {
            return;
        }
        updateColors(g.getColor());
        // A brighter copy one pixel down and right under a darker copy gives an engraved look.
        g.setColor(brighter);
        g.drawString(s, x+1, y+1);
        g.setColor(darker);
        g.drawString(s, x, y);
    }

    /**
     * Draws border nested one-pixel rectangles; in picks brighter for the top and left edges and
     * darker for the bottom and right, and the reverse when false.
     */
    public static synchronized void drawRect(Graphics g, int x, int y, int w, int h,
                                             boolean in, int border)
    {
        updateColors(g.getColor());
        int right = x+w-1;
        int bottom = y+h-1;
        g.setColor(in ? brighter : darker);
        for (int i = 0; i < border; i++) {
            g.drawLine(x+i, y+i, x+i, bottom-i);
            g.drawLine(x+i, y+i, right-i, y+i);
        }
        g.setColor(in ? darker : brighter);
        for (int i = 0; i < border; i++) {
            g.drawLine(x+i, bottom-i, right-i, bottom-i);
            g.drawLine(right-i, y+i, right-i, bottom-i);
        }
        g.setColor(current);
    }
}
