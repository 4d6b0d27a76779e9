/*
 * Draws a horizontal, vertical or diagonal line of lineWidth pixels through the middle of the
 * widget. It is drawn either flat in the foreground colour or with a bevelled outline, and the
 * bevelled form is optionally filled with the highlight colour. paint first computes the end
 * points for the orientation, then chooses the flat or the 3D drawing. For straight lines,
 * repaintLine and paint use the same band around the centre, so only that band is repainted, and
 * it is drawn only when it meets the dirty area. The orientation and diagonal setters ignore
 * values outside their options.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * The LineWidget draws a horizontal, vertical or diagonal line of a
 * specified width, optionally with a "3D" look.
*/
public
class LineWidget extends ShapeWidget {

    public int orientation;
    /**
     * Persisted names of the orientations and diagonal directions, used by getProperties and
     * setProperties.
     */
    protected static Options orientationOptions = new Options();
    public int diagonal;
    protected static Options diagonalOptions;
    public int lineWidth;
    public boolean threeD;

    static {
	orientationOptions.add("horizontal", HORIZONTAL);
	orientationOptions.add("vertical",   VERTICAL);
	orientationOptions.add("diagonal",   DIAGONAL);
	diagonalOptions = new Options();
	diagonalOptions.add("down", DOWN);
	diagonalOptions.add("up",   UP);
    }

    public void setOrientation(int o) {
        if (o != orientation) {
            if (o == HORIZONTAL || o == VERTICAL || o == DIAGONAL) {
                orientation = o;
                repaint();
            }
        }
    }

    public LineWidget() {
        threeD = true;
        orientation = HORIZONTAL;
        diagonal = DOWN;
	lineWidth = 3;
	filled = false;
    }

    /**
     * Repaints only the band a straight line occupies, centred on the middle row or column; with
     * height 15 and lineWidth 3 that is rows 6 to 8. A diagonal crosses the whole widget, so it
     * repaints everything.
     */
    protected void repaintLine() {
        if (orientation == DIAGONAL) {
            super.repaint();
        } else {
            Rectangle r;
            if (orientation == VERTICAL) {
                int x = width / 2;
                r = new Rectangle(x - lineWidth / 2, 0, lineWidth, height);
            } else {
                int y = height / 2;
                r = new Rectangle(0, y - lineWidth / 2, width, lineWidth);
            }
            repaint(r.x, r.y, r.width, r.height);
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);

	// line comes from the superclass; when it is false only the superclass drawing is done.
	if (!line) {
	    return;
        }

        // Straight lines skip drawing when their band misses the dirty rectangle; the band is the
        // same as in repaintLine.
        if (orientation != DIAGONAL) {
            Rectangle r;
            if (orientation == VERTICAL) {
                int xc = width / 2;
                r = new Rectangle(xc - lineWidth / 2, 0, lineWidth, height);
            } else {
                int yc = height / 2;
                r = new Rectangle(0, yc - lineWidth / 2, width, lineWidth);
            }
            if (!r.intersects(new Rectangle(x, y, w, h))) {
	        return;
            }
        }

	int x1 = 0;
	int y1 = 0;
	int x2 = 0;
	int y2 = 0;
	int x3 = 0;
	int y3 = 0;
	int x4 = 0;
	int y4 = 0;
	switch( orientation ) {
          case VERTICAL: {
	    // The ends reach lineWidth past each edge, so the flat drawing, which shifts both
	    // coordinates on each pass, still covers the whole length.
	    y1 = 0    - lineWidth;
	    y2 = height + lineWidth;
	    x1 = width / 2;
	    x2 = x1;
	    break;
          }
          case DIAGONAL: {
	    // b is the line width projected at 45 degrees and truncated; for lineWidth 3 it is 2. The
	    // four corners form a band from bottom left to top right for UP, and from top left to
	    // bottom right for DOWN.
	    int b = (int) (Math.cos( Math.toRadians(45.0) ) * lineWidth);
	    if (diagonal == UP) {
	        x1 = 0;
	        x2 = b;
	        y1 = height - b;
	        y2 = height;
	        x3 = width;
	        x4 = x3 - b;
	        y3 = b;
	        y4 = 0;
	    } else {
	        y1 = 0;
	        x1 = b;
	        y2 = b;
	        x2 = 0;
	        y3 = height;
	        x3 = width - b;
	        y4 = height - b;
	        x4 = width;
	    }
	    break;
          }
          case HORIZONTAL:
          default: {
	    x1 = 0     - lineWidth;
	    x2 = width + lineWidth;
	    y1 = height / 2;
	    y2 = y1;
	    break;
          }
	}

	g.setColor(foreground);
	// In flat style a diagonal is a filled four-sided polygon. A straight line is drawn as
	// lineWidth one-pixel lines at offsets 0, -1, +1, -2, +2 and so on, so lineWidth 3 covers the
	// centre and one pixel on each side.
	if (threeD == false) {
            if (orientation == DIAGONAL) {
                Polygon poly = new Polygon();
                poly.addPoint(x1, y1);
                poly.addPoint(x2, y2);
                poly.addPoint(x3, y3);
                poly.addPoint(x4, y4);
                poly.addPoint(x1, y1);
                g.fillPolygon(poly);
            }
            else {
                int off = 0;
		for (int i = 0; i < lineWidth; i++) {
		    if (i % 2 == 0) {
			g.drawLine(x1 + off, y1 + off, x2 + off, y2 + off);
		        off++;
                    } else {
		        g.drawLine(x1 - off, y1 - off, x2 - off, y2 - off);
                    }
                }
	    }
	    return;
       	}

        // For a 3D diagonal, two sides are drawn dark and two light. When filled, the corners are
        // moved in by one pixel and the inside is filled with hilite.
        if (orientation == DIAGONAL) {
            g.setColor(background.darker().darker());
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1, y1, x4, y4);
            g.setColor(background.brighter());
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x3, y3, x4, y4);
	    if (filled) {
	        g.setColor(hilite);
                if (diagonal == UP) {
                    x1++;
                    y2--;
                    x3--;
                    y4++;
                }
                else {
                    y1++;
	            x2++;
	            y3--;
	            x4--;
                }
                Polygon poly = new Polygon();
                poly.addPoint(x1, y1);
                poly.addPoint(x2, y2);
                poly.addPoint(x3, y3);
                poly.addPoint(x4, y4);
                poly.addPoint(x1, y1);
                g.fillPolygon(poly);
	    }
            return;
        }

        // For a 3D straight line, the dark edges sit w1 before the centre and across the start
        // end, and the light edges sit w1 after it and across the far end. The fill starts one
        // pixel inside the dark edge. For lineWidth 3, w1 is 1 and the fill is the single centre
        // row; for lineWidth 4 it covers three rows starting one before the centre.
        int w1 = lineWidth / 2;
       	if (orientation == HORIZONTAL) {
            g.setColor(background.darker().darker());
            g.drawLine(0, y1 - w1, width - 1, y2 - w1);
            g.drawLine(0, y1 - w1, 0, y2 + w1);
            g.setColor(background.brighter());
            g.drawLine(0, y1 + w1, width - 1, y2 + w1);
            g.drawLine(width - 1, y2 + w1, width - 1, y2 - w1);
	    if (filled) {
	        g.setColor(hilite);
	        int off = (lineWidth % 2 == 0) ? 1 : 2;
		g.fillRect(1, (y1 - w1) + 1, width - 2, lineWidth - off);
	    }
        } else {
            g.setColor(background.darker().darker());
            g.drawLine(x1 - w1, 0, x2 - w1, height - 1);
            g.drawLine(x1 - w1, 0, x1 + w1, 0);
            g.setColor(background.brighter());
            g.drawLine(x1 + w1, 0, x2 + w1, height - 1);
            g.drawLine(x2 + w1, height - 1, x2 - w1, height - 1);
	    if (filled) {
	        g.setColor(hilite);
	        int off = (lineWidth % 2 == 0) ? 1 : 2;
		g.fillRect((x1 - w1) + 1, 1, lineWidth - off, height - 2);
	    }
        }
    }

    public static Options getDiagonalOptions() {
	return diagonalOptions;
    }

    public int getDiagonal() {
        return diagonal;
    }

    public void setDiagonal(int d) {
        if (diagonal != d) {
            if (d == UP || d == DOWN) {
                diagonal = d;
                // A change of direction shows only in diagonal orientation, so other orientations
                // skip the repaint.
                if (orientation == DIAGONAL) {
	            repaint();
                }
            }
        }
    }

    public void set3D(boolean b) {
        if (threeD != b) {
            threeD = b;
            repaintLine();
        }
    }

    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setOption("orientation", orientationOptions, orientation, HORIZONTAL);
	p.setOption("diagonal", diagonalOptions, diagonal, DOWN);
	p.setInteger("linewidth", lineWidth, 1);
	p.setBoolean("3D", threeD, true);
    }

    public void setProperties(PropertyList p) {
	super.setProperties(p);
	orientation = p.getOption("orientation", orientationOptions, HORIZONTAL);
	diagonal = p.getOption("diagonal", diagonalOptions, DOWN);
	lineWidth = p.getInteger("linewidth", 1);
	threeD = p.getBoolean("3D", true);
    }

    public Dimension getPreferredSize() {
	// Fixed size, independent of orientation and line width.
	return new Dimension(125, 15);
    }

    public static Options getOrientationOptions() {
	return orientationOptions;
    }

    public boolean is3D() {
        return threeD;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int w) {
        if (lineWidth != w) {
            // Widths below 1 are stored as 1.
            lineWidth = Math.max(1, w);
            repaint();
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
