/*
 * Draws a check box on top of ButtonWidget: a square box that holds a check mark when value is
 * true, with the label drawn beside it on the left or right side as align selects. The box size is
 * worked out again in getPreferredSize, insideButton, paintLabel and paintButton as the font
 * ascent clamped to 13..20 pixels, and the box x and y are repeated in the last three, so a change
 * to that layout has to be made in each of them. paintButton draws the box and check, and
 * paintLabel draws the text. The focus rectangle goes around the label, or around the box when the
 * label key is empty. align is saved and restored through property lists by name, using the shared
 * alignOptions table.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;

//--------------------------------------------------------------------------
// CheckBoxWidget
//--------------------------------------------------------------------------
public class CheckBoxWidget extends ButtonWidget
{
    //---------------------------------------------------------------------
    // Alignment of check
    //---------------------------------------------------------------------
    static public final int	LEFT 	 = 11;
    static public final int	RIGHT	 = 12;

    ///////////////////////////////////////////////////////////////////////
    // variables
    ///////////////////////////////////////////////////////////////////////
    public int 			align		= LEFT;
    /**
     * Maps the names "left" and "right" to LEFT and RIGHT. It is filled once in the static block
     * and shared by every instance for persistence and paramString.
     */
    protected static Options 	alignOptions 	= new Options();

    //---------------------------------------------------------------------
    // Initializer
    //---------------------------------------------------------------------
    static
    {
	alignOptions.add("left", LEFT);
	alignOptions.add("right", RIGHT);
    }
    //---------------------------------------------------------------------
    // Get alignment options
    //---------------------------------------------------------------------
    public static Options getAlignOptions()
    {
	return alignOptions;
    }
    //---------------------------------------------------------------------
    // Get align
    //---------------------------------------------------------------------
    public int getAlign()
    {
	return align;
    }
    //---------------------------------------------------------------------
    // Set align
    //---------------------------------------------------------------------
    public void setAlign(int align)
    {
	// Repaints only when the alignment really changes.
	if (this.align != align) {
	    this.align = align;
	    repaint();
	}
    }
    //---------------------------------------------------------------------
    // Get properties
    //---------------------------------------------------------------------
    public void getProperties(PropertyList list)
    {
	super.getProperties(list);
	// Passes LEFT, the same value the field starts with, alongside the current alignment.
	list.setOption("align", alignOptions, align, LEFT);
    }
    //---------------------------------------------------------------------
    // Set properties
    //---------------------------------------------------------------------
    public void setProperties(PropertyList list)
    {
	super.setProperties(list);
	// Reads the alignment back through the same option table, with LEFT passed as the fallback
	// value.
	align = list.getOption("align", alignOptions, LEFT);
    }
    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    public CheckBoxWidget()
    {
	label = "CheckBox";
    }
    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    public CheckBoxWidget(String label, boolean value)
    {
	this.label = label;
	this.value = value;
    }
    //---------------------------------------------------------------------
    // Preferred size
    //---------------------------------------------------------------------
    public Dimension getPreferredSize()
    {
	FontMetrics fm = getFontMetrics(getFont());
	// The extra 20 pixels hold the 10-pixel gap between box and label that paintLabel uses, plus
	// margins. For example, a label key 18 pixels wide with ascent 12 gives box 13 and a preferred
	// size of 51 by 19.
	int labelWidth = fm.stringWidth(getKey(label)) + 20;
	// The box follows the font but is kept between 13 and 20 pixels: ascent 10 gives 13, ascent 16
	// gives 16, ascent 25 gives 20.
	int box = Math.max(13, Math.min(20, fm.getAscent()));
	return new Dimension(box + labelWidth, box + 6);
    }
    //---------------------------------------------------------------------
    // Returns a String describing this CheckBoxWidget
    //---------------------------------------------------------------------
    public void paramString(StringBuffer sb)
    {
	super.paramString(sb);
	sb.append(",align=");
	sb.append(alignOptions.get(align));
    }
    //---------------------------------------------------------------------
    // Editor name (for getting the correct editor)
    //---------------------------------------------------------------------
    public String getEditor()
    {
      return "marimba.builder.CheckBoxWidgetEditor";
    }
    //---------------------------------------------------------------------
    // Inside button
    //---------------------------------------------------------------------
    protected boolean insideButton(int x, int y)
    {
	FontMetrics fm = getFontMetrics(getFont());
	int box = Math.max(13, Math.min(20, fm.getAscent()));
	int labelWidth = fm.stringWidth(getKey(label));
	// Box x is 5 from the left edge, or 5 from the right edge when aligned right, the same as in
	// paintButton.
	int bx = (align == RIGHT) ? width - (box + 5) : 5;
	// Centres the text line vertically, then sets the box top so its bottom edge lies 2 pixels
	// below the text baseline (by + box = baseline + 2).
	int by = ((height - fm.getHeight()) / 2) + fm.getAscent() - (box - 2);
	if (align == RIGHT) {
	    // When aligned right, the rectangle starts at the label's left edge instead, which is
	    // where paintLabel places the label, so the hit area spans label, gap and box.
	    bx -= labelWidth + 10;
	}
	// The rectangle reaches 2 pixels past the box and label on each side. When aligned left with
	// box 13 and label width 18, it runs from x 3 to x 48, and the label ends at x 46.
	Rectangle r = new Rectangle(bx - 2, by - 2, (box + 12) + 2 + labelWidth, box + 4);
	return r.inside(x, y);
    }
    //---------------------------------------------------------------------
    // paintLabel
    //---------------------------------------------------------------------
    public void paintLabel(Graphics g, int x, int y, int width, int height)
    {
	Rectangle clip = new Rectangle(x, y, width, height);
	// The label is drawn only while editor is null and there is a label. Nothing is drawn
	// otherwise.
	if (editor == null && label != null) {
	    Rectangle labelBounds = new Rectangle();
	    String key = getKey(label);
	    FontMetrics fm = g.getFontMetrics();
	    int box = Math.max(13, Math.min(20, fm.getAscent()));
	    labelBounds.height = fm.getHeight();
	    // These two steps cancel the box term, which leaves the top of a text line centred in the
	    // widget's height.
	    labelBounds.y = (this.height - labelBounds.height) / 2 - (box - 2);
	    labelBounds.y += box - 2;
	    labelBounds.width = fm.stringWidth(key);
	    // Aligned left, the label starts 10 pixels after the box. Aligned right, it ends 10 pixels
	    // before the box.
	    labelBounds.x = (align == RIGHT) ? this.width - (box + 5) : 5;
	    switch (align) {
	    case RIGHT: labelBounds.x -= labelBounds.width + 10; break;
	    default:    labelBounds.x += box + 10;
	    }
	    // The focus outline sits one pixel outside the text on each side, with one extra pixel of
	    // width on the right.
	    Rectangle focusBounds = new Rectangle(labelBounds.x - 1,
						  labelBounds.y - 1,
						  labelBounds.width + 3, 
						  labelBounds.height + 2);
	    // Skips all text drawing when the label area does not meet the clip passed in.
	    if (focusBounds.intersects(clip)) {
		// drawString takes a baseline, so the top of the line is moved down by the ascent.
		labelBounds.y += fm.getAscent();
		if (disabled) {
		    // A disabled label is drawn with Bevel.drawGreyString after the colour is set to the
		    // parent's background.
		    g.setColor(parent.getBackground());
		    Bevel.drawGreyString(g, key, labelBounds.x, labelBounds.y);
		} else {
		    g.setColor(foreground);
		    g.drawString(key, labelBounds.x, labelBounds.y);
		    // The focus rectangle goes around the text only when the key is non-empty. paintButton
		    // covers the empty case around the box.
		    if (hasFocus() && key.length() > 0) {
			g.setColor(getFocusColor());
			Dash.drawFocusRect(g, focusBounds.x, focusBounds.y, 
					   focusBounds.width, focusBounds.height);
		    }
		}
	    }
	}
    }

    //---------------------------------------------------------------------
    // Button
    //---------------------------------------------------------------------
    public void paintButton(Graphics g, int x, int y, int width, int height)
    {
	Rectangle clip = new Rectangle(x, y, width, height);
	FontMetrics fm = g.getFontMetrics();
	int box = Math.max(13, Math.min(20, fm.getAscent()));
	// Same box position as insideButton, so the drawn box and the hit area line up.
	int bx = (align == RIGHT) ? this.width - (box + 5) : 5;
	int by = ((this.height - fm.getHeight()) / 2) + fm.getAscent() - (box - 2);
	Rectangle boxRect = new Rectangle(bx, by, box, box);
	if (clip.intersects(boxRect)) {
	    g.setColor(parent.background);
	    if (disabled) {
		Bevel.drawFieldBorder(g, bx, by, box, box);
	    } else {
		// The box is filled with background while pressed and with hilite otherwise.
		Bevel.fillFieldBorder(g, bx, by, box, box, down ? background : hilite);
	    }

	    if (value) {
		// The check is two strokes meeting at x3, one third of the way across. With box 13 and the
		// box at (0,0): the short stroke runs (3,7)-(5,9) and the long one (5,9)-(9,5).
		int x1 = bx + 3;
		int x2 = bx + box - 4;
		int x3 = x1 + (x2 - x1)/3;	
		int y3 = by + box - 4;
		int y1 = y3 - (x3 - x1);
		int y2 = y3 - (x2 - x3);
		g.setColor(foreground);
		// Stroke thickness grows with the box: each pass draws both strokes one pixel higher,
		// giving 3 passes for box 13 and 4 for box 20.
		int n = (box - 1) / 4;
		for (int i = 0; i < n; i++) {
		    g.drawLine(x1, y1 - i, x3, y3 - i);
		    g.drawLine(x3, y3 - i, x2, y2 - i);
		}
	    }
	    // With no label text to outline, the focus rectangle is drawn one pixel around the box
	    // itself.
	    if (hasFocus() && getKey(label).length() == 0) {
		g.setColor(getFocusColor());
		Dash.drawFocusRect(g, bx - 1, by - 1, box + 2, box + 2);
	    }
	}
    }
}
