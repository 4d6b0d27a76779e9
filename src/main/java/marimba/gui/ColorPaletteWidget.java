/*
 * Shows a popup grid of 20 preset colors under a ColorButtonWidget and applies the clicked color
 * to that button. The static block fills the shared colors array and colHash once, in the same
 * row-major order that paint and findTarget use. The constructor marks the button's current color
 * as selected, or flags it as custom when it is not a preset. Mouse events move the selection and,
 * on release, push the color to the target. The "Other..." button opens a dialog built by
 * createPicker, whose ok, cancel and constrain widgets are later recognised in handleEvent by
 * name.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Hashtable;

public class ColorPaletteWidget
extends PopupWidget
{
    protected static final int ROWS = 5;
    protected static final int COLS = 4;
    protected static final int SIZE = 15;
    protected static final int GAP = 3;

    /**
     * Maps each preset Color to its index in colors. White and gray appear twice, and put() keeps
     * the later index, so lookup returns 18 for white and 16 for gray.
     */
    protected static Hashtable colHash = new Hashtable();
    protected static Color colors[] = new Color[ROWS*COLS];

    public int selected = -1;
    public Color value;
    public ColorButtonWidget target;

    protected CommandButtonWidget button = new CommandButtonWidget(); 
    public boolean customColor;

    /**
     * Maps a point inside the popup to a cell index, or -1 when the point is outside the widget.
     * Points in the gaps or margins are clamped to the nearest row and column. Example: x=25, y=40
     * gives column (25-3)/18=1 and row 37/18=2, so index 1+2*4=9.
     */
    protected int findTarget(Event evt)
    {
	if (evt.x < 0 || evt.x >= width ||
	    evt.y < 0 || evt.y >= height) {

	    return -1;
	}
	return Math.max(0, Math.min(COLS-1, (evt.x - GAP)/(SIZE+GAP))) +
	    Math.max(0, Math.min(ROWS-1, (evt.y - GAP)/(SIZE+GAP)))*COLS;
    }

    public ColorPaletteWidget(ColorButtonWidget target)
    {
	this.lineMode = SOLID;
	this.target = target;
	value = target.getColorValue();

	// These locals shadow the widget's width and height and only size the grid area: 5*18+3+2=95
	// by 4*18+3+4=79. The popup is then made taller to hold the button row.
	int height = ROWS*(GAP+SIZE)+GAP+2;
	int width = COLS*(GAP+SIZE)+GAP+4;

	setFont(new Font("Dialog", Font.PLAIN, 10));

	// A color that is not among the presets gives -1, so the extra custom field is drawn and no
	// grid cell is highlighted.
	selected = lookup(value);
	if (selected == -1) {
	    customColor = true;
	}
	FontMetrics fm = getFontMetrics(font);
	add(button);
	button.setText("Other...");
	button.setBounds(GAP+2, height+GAP+2, 51, fm.getHeight()+2);
	popup(target, 0, target.height, width, height+fm.getHeight()+11);
	fit();
    }

    public void paint(Graphics g)
    {
	// i runs row by row, so cell i sits at row i/COLS and column i%COLS, matching findTarget's
	// indexing.
	int i = 0;
	int y = GAP+2;
	for (int j = 0; j < ROWS; j++) {
	    int x = GAP+2;
	    for (int k = 0; k < COLS; k++, i++) {
		paintColorField(g, colors[i], x, y, i==selected);
		x += GAP + SIZE;
	    }
	    y += GAP + SIZE;
	}
	if (customColor) {
	    // Custom color field sits to the right of the "Other..." button
	    paintColorField(g, value, GAP+2+51+GAP, button.y, selected<0);
	}
	// Draws an etched separator above the button row: a dark line with a bright line under it, at
	// y=96 and 69 pixels wide for the current constants.
	y = GAP*3 + ROWS*(GAP+SIZE) - 3;
	int s = GAP*(COLS+1)+SIZE*COLS-GAP*2;
	g.setColor(background.darker());
	g.drawLine(GAP+2, y, GAP+2+s, y);
	g.setColor(background.brighter());
	g.drawLine(GAP+2+s, y, GAP+2+s, y);
	g.drawLine(GAP+2, y+1, GAP+2+s, y+1);
    }

    protected static void addColor(int r, int g, int b, int i)
    {
	Color color = new Color(r, g, b);
	colHash.put(color, new Integer(i));
	colors[i] = color;
    }

    /**
     * Draws a sunken 15-pixel well with a two-tone bevel, then either fills the inner 12x12 area
     * with c or, when c is null, hatches it with diagonal lines every 3 pixels.
     */
    protected void paintColorField(Graphics g, Color c, int x, int y, boolean selected)
    {
	g.setColor(background.darker());
	g.drawLine(x, y, x+SIZE-1, y);
	g.drawLine(x, y, x, y+SIZE-1);
	g.setColor(Color.black);
	g.drawLine(x+1, y+1, x+SIZE-2, y+1);
	g.drawLine(x+1, y+1, x+1, y+SIZE-2);
	g.setColor(background.brighter());
	g.drawLine(x, y+SIZE, x+SIZE, y+SIZE);
	g.drawLine(x+SIZE, y, x+SIZE, y+SIZE);
	g.setColor(background);
	g.drawLine(x+1, y+SIZE-1, x+SIZE-1, y+SIZE-1);
	g.drawLine(x+SIZE-1, y+1, x+SIZE-1, y+SIZE-1);
	if (c != null) {

	    // Draw the color
	    g.setColor(c);
	    g.fillRect(x+2, y+2, SIZE-3, SIZE-3);
	} else {

	    // Draw a slash
	    g.setColor(foreground);
	    int i = 1;
	    do {
		g.drawLine(x+1+i, y+1, x+SIZE-2, y+SIZE-2-i);
		g.drawLine(x+1, y+SIZE-2-i, x+1+i, y+SIZE-2);
		i += 3;
	    } while (i < SIZE-2);
	}
	// The selection mark is three nested rectangles, one inside the well's edge and two around it.
	if (selected) {

	    // Draw the selection rectangle
	    g.setColor(Color.black);
	    g.drawRect(x+1, y+1, SIZE-2, SIZE-2);
	    g.setColor(background.brighter());
	    g.drawRect(x, y, SIZE, SIZE);
	    g.setColor(Color.black);
	    g.drawRect(x-1, y-1, SIZE+2, SIZE+2);

	}
    }

    /**
     * Every widget name set here ("colorpicker", "ok", "cancel", "constrain") is matched by string
     * in handleEvent, so renaming one here breaks that handling.
     */
    protected Presentation createPicker()
    {

	// Components
	Presentation p = new Presentation();
	ColorPickerWidget colorpicker = new ColorPickerWidget();
	CommandButtonWidget ok = new CommandButtonWidget("Ok", FILLED);
	CommandButtonWidget cancel = new CommandButtonWidget("Cancel", FILLED);
	CheckBoxWidget cb = new CheckBoxWidget("216-color", false);

	// Picker presentation
	p.setSize(230, 130);

	p.setTitle("Color");
	p.setFont(new Font("Dialog", Font.PLAIN, 10));
       
	p.setBackground(background);
	p.setHilite(hilite);
	p.setForeground(foreground);
       
	p.setFillMode(SOLID);
	p.setResizable(false);

	p.add(colorpicker);
	p.add(ok);
	p.add(cancel);
	p.add(cb);

	// Color picker
	colorpicker.setBounds(12,7,206,83);
	colorpicker.setName("colorpicker");
	colorpicker.setFilled(true);
	colorpicker.setValue(value);
	// Setting the start value makes the picker's lower preview square show the color the palette
	// opened with.
	colorpicker.setStartValue(value);


	// Ok button
	ok.setBounds(99,96,55,22);
	ok.setName("ok");
	ok.setDefault(true);

	// Cancel button
	cancel.setBounds(163,96,55,22);
	cancel.setName("cancel");

	// Palette cb
	cb.setBounds(6,96,99,22);
	cb.setName("constrain");
	return p;
    }

    /**
     * A null color maps to the last slot, and any color not in colHash gives -1.
     */
    protected static int lookup(Color c)
    {
	if (c == null) {
	    return colors.length-1;
	} else {
	    Integer i = (Integer)colHash.get(c);
	    return i != null ? i.intValue() : -1;
	}
    }

    protected WidgetDialog pickerDialog;

    public boolean handleEvent(Event evt)
    {
	switch (evt.id) {

	// Drag
	case Event.MOUSE_DOWN:
	case Event.MOUSE_DRAG:
	    if (evt.target == this) {
		int i = findTarget(evt);
		// Dragging off the grid makes findTarget return -1, and the highlight then reverts to the
		// button's own color, which may also be -1 for a custom color.
		if (i != selected) {
		    selected = i;
		    if (selected < 0) {
			selected = lookup(value);
		    }
		    repaint();
		}
	    }
	    return true;

	// Up
	case Event.MOUSE_UP:
	    if (evt.target == this) {
		// Releasing with no cell selected changes nothing but still closes the popup.
		if (selected >= 0) {
		    target.setValue(colors[selected]);
		    target.action();
		}
		target.clearPopups();
	    }
	    return true;

	// Move
	case Event.MOUSE_MOVE:
	    if (evt.target == this) {
		int i = findTarget(evt);
		if (i >= 0) {
		    selected = i;
		    repaint();
		}
	    }
	    break;

	case Event.ACTION_EVENT:
	    // The dialog is stored before the popup closes, because later ok, cancel and constrain
	    // events use pickerDialog to reach the picker widget.
	    if (evt.target == button) {

		// pickerDialog
		pickerDialog = new WidgetDialog(this, createPicker());

		// Clear popup
		target.clearPopups();
		pickerDialog.show();
		return true;

	    } else if (evt.target != null && evt.target instanceof Widget) {

		// Check name
		Widget w = (Widget)evt.target;
		if (w.name != null && w.name.equals("ok")) {
		    // This local value shadows the field and holds the color the picker produced.
		    Object value = pickerDialog.util.getWidget("colorpicker").getValue();
		    target.setValue(value);
		    target.action();
		    pickerDialog.close();
		    break;
		} else if (w.name != null && w.name.equals("cancel")) {
		    pickerDialog.close();
		    break;
		} else if (w.name != null && w.name.equals("constrain")) {
		    ((ColorPickerWidget)pickerDialog.util.getWidget("colorpicker")).
			constrainColors(((CheckBoxWidget)w).getBooleanValue());
		}
	    }
	}
	return super.handleEvent(evt);
    }

    static {
	// Entries go in row-major order, four per row, so each pair of a full and a darker shade sits
	// side by side in the grid.
	int i = 0;
	// Row 1
	addColor(255,255,255,i++); // White
	addColor(0,0,0,i++);
	addColor(204,204,204,i++); // Gray
	addColor(153,153,153,i++);
	// Row 2
	addColor(255,0,0,i++); // Red
	addColor(153,0,0,i++);
	addColor(255,255,0,i++); // Yellow
	addColor(153,153,0,i++);
	// Row 3
	addColor(0,255,0,i++); // Green
	addColor(0,153,0,i++);
	addColor(0,255,255,i++); // Cyan
	addColor(0,153,153,i++);
	// Row 4
	addColor(0,0,255,i++); // Blue
	addColor(0,0,153,i++);
	addColor(255,0,255,i++); // Purple
	addColor(153,0,153,i++);
	// Row 5
	addColor(204,204,204,i++); // Gray
	addColor(153,204,255,i++); // Light blue
	addColor(255,255,255,i++); // White
    }
}
