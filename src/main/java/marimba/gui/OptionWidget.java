package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * OptionWidget objects are enhanced CheckBoxWidget objects.  Only
 * one OptionWidget object per group can be checked at any time.<p>
 * 
 * For the checkbox widget, you can say disabled="yes"; value="yes"
 * or disabled="no"; value="no".. not disabled="" value="".<p>
 * 
 */

public class OptionWidget extends CheckBoxWidget {

    /**
     * Goes to the specified OptionWidget.
     * @param op The OptionWidget to which this method will go to.
     */
    public void gotoOption(OptionWidget op) {
	// Ignored for null, for itself and for an option in another group; group must be non-null
	// here.
	if ((op != null) && (op != this) && group.equals(op.group)) {
	    op.setValue(true);
	    op.requestFocus();
	    op.action();
	}
    }
    
    /**
     * Constructor
     */
    public OptionWidget() {
	label = "Option";
    }
    
    /**
     * Only the selected option, or an option alone in its group, takes focus.
     */
    public boolean focusInterest() {
	// A disabled option never takes focus.
	if (!disabled && (value || (groupCount() == 1)))
	    return(true);
	else
	    return(false);
    }

    /**
     * Moves to the previous or next option of the group on arrow keys;
     * other events are passed to the superclass.
     * @param event The object describing the user's input. 
     */
    public boolean handleEvent(Event event) {
	switch(event.id) {

	  case Event.KEY_ACTION:
	    switch(event.key) {
	      case Event.UP:
	      case Event.LEFT:
	        // getPrevious and getNext must return an OptionWidget or null, or the cast fails.
	        // Arrow keys are consumed even when no move happens.
	        gotoOption((OptionWidget)getPrevious()); return(true);
	      case Event.DOWN:
	      case Event.RIGHT:
	        gotoOption((OptionWidget)getNext()); return(true);
	    }
	}
	return(super.handleEvent(event));
    }

    public void paintButton(Graphics g, int xx, int yy, int ww, int hh) {
	int d;
        int x;
        int y;
	FontMetrics fm;
	Rectangle clip = new Rectangle(xx, yy, ww, hh);
        fm = g.getFontMetrics();
        // Button size follows the font ascent, clamped to 12..20: ascent 10 gives 12, ascent 25
        // gives 20.
        d = Math.max(12, Math.min(20, fm.getAscent()));
	x = (align == RIGHT) ? width - (d + 5) : 5;
	// The box ends 2 pixels below the text baseline.
	y = (((height - fm.getHeight()) / 2) + fm.getAscent()) - (d - 2);

        // Skip painting when the button lies outside the area being repainted.
        if (!clip.intersects(new Rectangle(x, y, d, d)))
            return;

	g.setColor(parent.background);
        if (disabled) {
	    Bevel.drawOptionBorder(g, x, y, d + 1, d + 1);
	} else {
	    Bevel.fillOptionBorder(g, x, y, d + 1, d + 1, (down) ? background : hilite);
        }
	if (value) {
            g.setColor(Color.black);
	    g.fillArc(x + 4, y + 4, d - 7, d - 7, 0, 360);
        }
        // The focus rectangle goes around the button only when there is no label.
        if (hasFocus() && (label.length() == 0)) {
            g.setColor(getFocusColor());
            Dash.drawFocusRect(g, x - 1, y - 1, d + 2, d + 2);
        }
    }
}
