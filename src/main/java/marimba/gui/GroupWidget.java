/*
 * Paints a container's background and border, then hands the narrowed Graphics to the inherited
 * single-argument paint. The fill mode chooses among a pattern, a solid background or nothing. The
 * line mode chooses among a bevel, a plain rectangle or no border. paint records the current
 * translation in prevtx and prevty, and update compares those with tx and ty so a scroll can copy
 * the pixels already on screen and redraw only the uncovered strips through updateArea. The fill
 * pattern is resolved from patsrc either at once in setPattern or later in init, once a
 * presentation is available.
 */
package marimba.gui;

import java.awt.Graphics;
import java.net.URL;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * GroupWidget: a container that draws a fill and a border around its widgets.
*/
public
class GroupWidget extends ContainerWidget {
    /**
     * Translation as of the last paint or update; update subtracts these from tx and ty to get the
     * distance the contents scrolled.
     */
    protected int prevtx;
    protected int prevty;
    /**
     * Maps the persisted names of the fill and line modes to their constants for getProperties and
     * setProperties.
     */
    protected static Options fillOptions = new Options();
    protected static Options lineOptions;
    public int lineMode;
    public int fillMode;
    /**
     * Source string of the fill pattern; pattern holds the Pattern built from it, or null until it
     * has been resolved against a presentation.
     */
    public String patsrc;
    public Pattern pattern;
    /**
     * When true, getEditor names a builder editor class; when false it returns null.
     */
    public boolean editing;

    static {
        fillOptions.add("none", NONE);
        fillOptions.add("solid", SOLID);
        fillOptions.add("pattern", PATTERN);
        lineOptions = new Options();
        lineOptions.add("none", NONE);
        lineOptions.add("solid", SOLID);
        lineOptions.add("raised", RAISED);
        lineOptions.add("lowered", LOWERED);
    }

    public GroupWidget() {
        // These defaults match the ones passed to getProperties and setProperties, LOWERED and
        // NONE.
        lineMode = LOWERED;
        fillMode = NONE;
        editing = true;
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
	prevtx = tx;
	prevty = ty;
        // Read once into a local, so the null test and the fill use the same reference.
        Pattern pat = pattern;
        switch (fillMode) {
          case NONE:
            // A NONE fill leaves the parent's pixels visible. A group with no parent has nothing
            // behind it, so it falls through to the pattern case and, lacking a pattern, to the
            // solid fill.
            if (parent != null) {
                break;
            }
            // without a parent the group is filled like a pattern group

          case PATTERN:
            // PATTERN with no pattern loaded yet also falls through to the solid background fill.
            if (pat != null) {
		pat.fillRect(g, 0, 0, width - tx, height - ty, x, y, w, h, this);
                break;
            }

          default:
	    g.setColor(background);
	    g.fillRect(-tx, -ty, width, height);
            break;
        }

	switch (lineMode) {
          case NONE:
            break;
          // Each border case narrows the clip to the inside of the border it drew, 2 pixels for
          // the bevels and 1 for the plain rectangle, so the content painted by paint(g) cannot
          // cover it.
          case RAISED:
	    g.setColor(background);
	    marimba.gui.Bevel.drawWindowBorder(g, -tx, -ty, width, height);
	    g.clipRect(2 - tx, 2 - ty, width - 4, height - 4);
            break;
          case LOWERED:
	    // The lowered bevel takes its colour from the parent's background when there is a parent.
	    g.setColor(parent != null ? parent.background : background);
	    marimba.gui.Bevel.drawFieldBorder(g, -tx, -ty, width, height);
	    g.clipRect(2 - tx, 2 - ty, width - 4, height - 4);
            break;
          default:
  	    g.setColor(foreground);
	    g.drawRect(-tx, -ty, width - 1, height - 1);
	    g.clipRect(1 - tx, 1 - ty, width - 2, height - 2);
            break;
	}

	paint(g);
    }

    /**
     * Get the group's line mode.
     * @see marimba.gui.WidgetConstants
     */
    public int getLineMode() {
	return lineMode;
    }

    /**
     * Set the group's line mode.
     * @see marimba.gui.WidgetConstants
     */
    public void setLineMode(int mode) {
	if (lineMode != mode) {
	    lineMode = mode;
	    repaint();
	}
    }

    /**
     * Wait until the fill pattern has loaded.
     * @see marimba.gui.Pattern
     */
    public void waitForPattern() {
        // Blocks only in PATTERN mode with a pattern present; otherwise returns at once.
        if (fillMode == PATTERN) {
            Pattern pat = pattern;
            if (pat != null) {
                pat.waitFor();
            }
        }
    }

    public boolean getEditing() {
        return editing;
    }

    public void setEditing(boolean edit) {
        editing = edit;
    }

    public static Options getLineOptions() {
	return lineOptions;
    }

    /**
     * Repaints one rectangle of the group: the group's own fill and border, then every non-null
     * child, all through a copy of g clipped to that rectangle. Areas with zero or negative size
     * are skipped, which lets update pass empty strips. The copy is disposed in finally even if
     * painting throws.
     */
    protected void updateArea(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            Graphics ng = g.create();
            try {
                ng.clipRect(x, y, w, h);
                paint(ng, x, y, w, h);
                if (nwidgets > 0) {
                    for (int i = 0; i < nwidgets; i++) {
                        marimba.gui.Widget wg = widgets[i];
                        if (wg != null) {
                            wg.paintAll(ng, x, y, w, h);
                        }
                    }
                }
            }
            finally {
                ng.dispose();
            }
        }
    }

    /**
     * Scroll the existing contents by the change in translation and repaint
     * only the uncovered strips.
     */
    public void update(Graphics g) {
	// Distance the contents moved since the last paint or update; prevtx and prevty are updated at
	// once so the next call measures from here.
	int dx = tx - prevtx;
	int dy = ty - prevty;
	prevtx = tx;
	prevty = ty;

        // Copying is used only when the translation changed and the shift is smaller than the
        // group in each direction. Otherwise nothing on screen can be reused, and the whole group
        // goes through super.update.
        if ((dx != 0 || dy != 0) && -dx < width && -dy < height && dx < width && dy < height) {
            int space = 0;
            // space is the border thickness and matches the clip insets in paint, so the copy and
            // the strips stay inside the border and leave it untouched.
            switch (lineMode) {
              case NONE:
                break;
              case RAISED:
              case LOWERED:
                space = 2;
                break;
              default:
                space = 1;
                break;
            }
            
            int x = -tx + space;
            int y = -ty + space;
            int w = width - 2 * space;
            int h = height - 2 * space;
            // Copies the overlapping part by (dx, dy) and repaints the strip of width |dx| and the
            // strip of height |dy| that the copy uncovers. For dx = -10 and dy = 0, the area from
            // x + 10 moves left by 10 and the strip at x + w - 10 with width 10 is repainted. The
            // second call has height 0 and is skipped by updateArea.
            if (dx < 0) {
                if (dy < 0) {
                    g.copyArea(x - dx, y - dy, w + dx, h + dy, dx, dy);
                    updateArea(g, x + w + dx, y, -dx, h);
                    updateArea(g, x, y + h + dy, w + dx, -dy);
                } else {
                    g.copyArea(x - dx, y, w + dx, h - dy, dx, dy);
                    updateArea(g, x + w + dx, y, -dx, h);
                    updateArea(g, x, y, w + dx, dy);
                }
            } else {
                if (dy < 0) {
                    g.copyArea(x, y - dy, w - dx, h + dy, dx, dy);
                    updateArea(g, x, y, dx, h);
                    updateArea(g, x + dx, y + h + dy, w - dx, -dy);
                } else {
                    g.copyArea(x, y, w - dx, h - dy, dx, dy);
                    updateArea(g, x, y, dx, h);
                    updateArea(g, x + dx, y, w - dx, dy);
                }
            }
        } else {
            super.update(g);
        }
    }

    public Pattern getPattern() {
	return pattern;
    }

    public void setPattern(String url) {
	// A null url changes nothing, not even with a repaint. Without a presentation only patsrc is
	// stored, and pattern stays null until init resolves it.
	if (url != null) {
	    patsrc = url;
	    pattern = null;
	    if (patsrc != null) {
                marimba.gui.Presentation p = getPresentation();
                if (p != null) {
                    URL u = null;
                    // Unless the JDK10 flag is set, the name is first looked up as a system class
                    // path resource; the presentation resolves it when that lookup gives null.
                    if (!marimba.gui.WidgetConstants.JDK10) {
                        u = ClassLoader.getSystemResource(url);
                    }
                    if (u == null) {
                        u = p.getURL(url);
                    }
                    pattern = Pattern.getPattern(background, u);
                }
	    }
	    repaint();
	}
    }

    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setOption("linemode", lineOptions, lineMode, LOWERED);
	p.setOption("fillmode", fillOptions, fillMode, NONE);

	p.setURL("pattern", patsrc, null);
    }

    /**
     * Restores the modes and the pattern source but not pattern itself, which init builds from
     * patsrc. transparent is kept equal to fillMode == NONE, as in setFillMode.
     */
    public void setProperties(PropertyList p) {
	super.setProperties(p);
	lineMode = p.getOption("linemode", lineOptions, LOWERED);
	fillMode = p.getOption("fillmode", fillOptions, NONE);

	patsrc = p.getURL("pattern", null);
	transparent = (fillMode == NONE);
    }

    public static Options getFillOptions() {
	return fillOptions;
    }

    /**
     * Resolves patsrc in the same order as setPattern, the class path first and then the
     * presentation; without a presentation nothing happens.
     */
    public void init() {
	if (patsrc != null) {
	    marimba.gui.Presentation p = getPresentation();
	    if (p != null) {
		URL u = null;
                if (!marimba.gui.WidgetConstants.JDK10) {
                    u = ClassLoader.getSystemResource(patsrc);
                }
                if (u == null) {
                    u = p.getURL(patsrc);
                }
		pattern = Pattern.getPattern(background, u);
	    }
	}
    }

    public void paramString(StringBuffer s) {
	super.paramString(s);
	if (patsrc != null) {
	    s.append(",pat=");
	    s.append(patsrc);
	}
    }

    public int getFillMode() {
	return fillMode;
    }

    public void setFillMode(int mode) {
	if (fillMode != mode) {
	    fillMode = mode;
	    // A NONE fill paints nothing behind the children, so the widget is marked transparent.
	    transparent = (mode == NONE);
	    repaint();
	}
    }

    public String getEditor() {
        // ListBoxContent clears editing on its content groups, so those groups report no editor.
        return editing ? "marimba.builder.GroupWidgetEditor" : null;
    }

    public String getPatternSource() {
	return patsrc;
    }
}
