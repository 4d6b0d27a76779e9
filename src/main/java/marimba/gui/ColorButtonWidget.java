/*
 * A button that shows a colour swatch and, when pressed and released inside its bounds, builds a
 * ColorPaletteWidget with itself as the argument. The raised and filled modes draw a bevelled
 * button with a small down-arrow and a rectangular swatch, and filled mode also paints its
 * background first. Square mode draws only a square swatch. A null colour is shown as diagonal
 * hatching. down carries the pressed state from one mouse event to the next and moves the drawing
 * by one pixel. Mode and colour are saved and restored through property lists, and restoring makes
 * the widget transparent in every mode but filled.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

public class ColorButtonWidget extends Widget
{
    /**
     * Mode codes. modeOptions maps them to "raised", "filled" and "square" for persistence.
     */
    static public final int BUTTON	= 4;
    static public final int FILLED	= 26;
    static public final int COLOR 	= 7;

    ///////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////
    public ColorButtonWidget() {}

    public ColorButtonWidget(Color color) {
	this.color = color;
    }
    ///////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////
    public int getMode() {
	return mode;
    }

    public void setMode(int mode) {
	if (this.mode != mode) {
	    this.mode = mode;
	    repaint();
	}
    }
    public void paint(Graphics graphics) {
	// Pressed drawing is shifted one pixel down and right.
	int offset = down ? 1 : 0;
	switch(mode) {
	case BUTTON:
	    // Scroll Button
	    graphics.setColor(background);
	    Bevel.drawBorder(graphics, 0, 0, width, height, !down);
	    graphics.setColor(foreground);
	    // Arrow
	    int y = offset+height/2-1;
	    // The arrow sits 9 pixels in from the right edge. Its rows are 5, 3 and 1 pixels wide,
	    // which forms a small downward triangle.
	    int x = offset+width-9;
	    for(int i = 0; i < 3; i++) {
		graphics.drawLine(x+i, y+i, x+i+4-2*i, y+i);
	    }
	    // A dark line and a light line next to it separate the arrow from the swatch.
	    graphics.setColor(background.darker());
	    graphics.drawLine(x-3, offset+3, x-3, offset+height-5);
	    graphics.setColor(background.brighter());
	    graphics.drawLine(x-2, offset+3, x-2, offset+height-5);
	    graphics.setColor(foreground);
	    // Box
	    graphics.drawRect(offset+4, offset+3, width-20, height-8);
	    if (color != null) {
		graphics.setColor(color);
		graphics.fillRect(offset+5, offset+4, width-21, height-9);
	    } else {
		paintNullColor(graphics, offset+5, offset+4, width-21, height-9);
	    }
	    break;
	case FILLED:
	    // This fill is the only drawing step that sets filled apart from raised. It covers the
	    // whole area that setProperties leaves non-transparent.
	    graphics.setColor(background);
	    graphics.fillRect(0, 0, width, height);
	    // Scroll Button
	    graphics.setColor(background);
	    Bevel.drawBorder(graphics, 0, 0, width, height, !down);
	    graphics.setColor(foreground);
	    // Arrow
	    y = offset+height/2-1;
	    x = offset+width-9;
	    for(int i = 0; i < 3; i++) {
		graphics.drawLine(x+i, y+i, x+i+4-2*i, y+i);
	    }
	    graphics.setColor(background.darker());
	    graphics.drawLine(x-3, offset+3, x-3, offset+height-5);
	    graphics.setColor(background.brighter());
	    graphics.drawLine(x-2, offset+3, x-2, offset+height-5);
	    graphics.setColor(foreground);
	    // Box
	    graphics.drawRect(offset+4, offset+3, width-20, height-8);
	    if (color != null) {
		graphics.setColor(color);
		graphics.fillRect(offset+5, offset+4, width-21, height-9);
	    } else {
		paintNullColor(graphics, offset+5, offset+4, width-21, height-9);
	    }
	    break;
	case COLOR:
	    // The swatch is a square with side min(width, height). At the preferred 42 by 21 that is
	    // 21, drawn as a 20-pixel outline, or 18 pixels at offset 1 while pressed.
	    int size = Math.min(width, height);
	    graphics.setColor(foreground);
	    graphics.drawRect(offset, offset, size-1-2*offset, size-1-2*offset);
	    if (color != null) {
		graphics.setColor(color);
		graphics.fillRect(offset+1, offset+1, size-2-2*offset, size-2-2*offset);
	    } else {
		paintNullColor(graphics, offset+1, offset+1, size-2-2*offset, size-2-2*offset);
	    }
	    break;
	}
    }

    protected void paintNullColor(Graphics g, int x, int y, int width, int height) {
	Graphics dup = null;
	try {
	    // Draws on a copy so the clip and colour changes stay off the caller's Graphics. The copy
	    // is disposed in finally.
	    dup = g.create();
	    dup.clipRect(x, y, width, height);
	    int max = Math.max(width, height);
	    dup.setColor(background);
	    dup.fillRect(x, y, width, height);
	    dup.setColor(foreground);
	    int distance = 4;
	    for (int i = -max; i <= 2 * max; i += distance) {
		dup.drawLine(x+i, y, x+i+max, y+max);
	    }
	} finally {
	    if (dup != null) {
		dup.dispose();
	    }
	}
    }

    public void getProperties(PropertyList list) {
	super.getProperties(list);
	list.setBoolean("disabled", disabled, false);
	list.setOption("mode", modeOptions, mode, BUTTON);
	list.setColor("color", color, null);
    }

    public void setProperties(PropertyList list) {
	super.setProperties(list);
	disabled = list.getBoolean("disabled", false);
	mode = list.getOption("mode", modeOptions, BUTTON);
	color = list.getColor("color", null);
	// Transparency is derived from the restored mode: only filled paints its own background.
	transparent = mode != FILLED;
    }

    public Dimension getPreferredSize() {
	return new Dimension(42, 21);
    }

    public static Options getModeOptions() {
	return modeOptions;
    }

    public Color getColorValue() {
	return color;
    }

    public boolean handleEvent(Event evt) {
	// A disabled widget consumes every event without acting on it.
	if (isDisabled()) {
	    return true;
	}
	switch (evt.id) {
	case Event.MOUSE_DOWN:
	case Event.MOUSE_DRAG:
	    // While pressing or dragging, down follows whether the pointer is inside, and the widget
	    // repaints on each change. These events are not passed on to the superclass.
	    if (down != eventInButton(evt)) {
		down = !down;
		repaint();
	    }
	    return false;
	case Event.MOUSE_UP:
	    if (down) {
		// A release while down builds the palette and pops the button up, then falls through to
		// the superclass handler.
		new ColorPaletteWidget(this);
		down = false;
		repaint();
	    }
	default:
	    break;
	}
	return super.handleEvent(evt);
    }

    ///////////////////////////////////////////////////////////////////////
    // protected methods
    ///////////////////////////////////////////////////////////////////////
    protected boolean eventInButton(Event evt) {
	// In square mode the hit width is the height, which matches the drawn square when the widget
	// is at least as wide as it is tall. The bounds are inclusive.
	int size = mode == COLOR ? height : width;
	if (evt.x<0 || evt.x>size || evt.y<0 || evt.y>height) {
	    return false;
	}
	return true;
    }

    public void setValue(Object value)
    {
        // Only Color values and null are accepted. Other types are ignored.
        if (value instanceof Color) {
            setValue((Color)value);
        } else if (value == null) {
            setValue((Color)null);
        }
    }

    public void setValue(Color color)
    {
	if (color != null) {
	    // A non-null colour repaints only when it differs from the current one. Setting null
	    // always repaints.
	    if (color != this.color && !color.equals(this.color)) {
		this.color = color;
		repaint();
	    }
	} else {
	    this.color = null;
	    repaint();
	}
    }

    public Object getValue()
    {
	return getColorValue();
    }

    ///////////////////////////////////////////////////////////////////////
    // variables
    ///////////////////////////////////////////////////////////////////////
    public int mode = BUTTON;
    public Color color;
    protected boolean down;
    protected static Options modeOptions = new Options();

    ///////////////////////////////////////////////////////////////////////
    // static initializer
    ///////////////////////////////////////////////////////////////////////
    static {
	modeOptions.add("raised", BUTTON);
	modeOptions.add("filled", FILLED);
	modeOptions.add("square", COLOR);
    }
}
