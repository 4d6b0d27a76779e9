/*
 * Base for drawn shapes, holding two flags, whether to fill the shape and whether to draw its
 * outline, with black foreground and white background by default. The setters repaint only when a
 * flag changes, and the flags are saved to and loaded from a PropertyList.
 */
package marimba.gui;

import java.awt.Color;

import marimba.persist.PropertyList;

public abstract class ShapeWidget extends Widget {
    public boolean filled = true;
    public boolean line = true;

    public ShapeWidget() {
        setForeground(Color.black);
        setBackground(Color.white);
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean hasLine() {
        return line;
    }

    public void setFilled(boolean val) {
        if (filled != val) {
            filled = val;
            repaint();
        }
    }

    public void setLine(boolean val) {
        if (line != val) {
            line = val;
            repaint();
        }
    }

    public void getProperties (PropertyList props) {
        super.getProperties(props);
        props.setBoolean("filled", filled, true);
        props.setBoolean("line", line, true);
    }

    public void setProperties (PropertyList props) {
        super.setProperties(props);
        // A false value under either "filled" or "fill" turns filling off; filling stays on only
        // if neither key is false.
        line = props.getBoolean("line", true);
        filled = props.getBoolean("filled", true);
        if (!props.getBoolean("fill", true)) {
            filled = false;
        }
    }
}
