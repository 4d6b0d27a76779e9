package marimba.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 * The widget class used to implement a simple animated label
 * which "scrolls" across the screen.
 **/

public class AnimatedTextWidget extends AnimatedWidget {
    /**
     * The text of the animation, and the next text, if it's switching.
     * @undoc
     **/
    public String text, nextText;
    
    /**
     * The X coordinate of the animated text.
     **/
    public float strx;

    /**
     * The Y coordinate of the animated text.
     * @undoc
     **/
    public float stry;
    
    /** 
     * The change in the x direction of the text. 
     * @undoc
     */
    public int dx;

    /** 
     * The change in the y direction of the text. 
     * @undoc
     */
    public int dy;
    
    /**
     * Useful setup method for setting the animation direction
     * of the text.  Moving off one side of the component causes
     * the animation to jump off the opposite side of the Widget's
     * boundaries.  The amount of pixel movement happens every second.
     */

    public void setDirection(int x_dir, int y_dir) {
        dx = x_dir;
        dy = y_dir;
    }
    
    public AnimatedTextWidget() {
	// By default we scroll to the right by 10 pixels per second
	text = nextText = "Message"; 
	dx = 10;
	dy = 0;
    }

    /**
     * Draws the text at the current X,Y position.
     * @undoc
     **/
    public synchronized void paint(Graphics g) 
    {

	FontMetrics fon = getFontMetrics(font);
        // The key of text is drawn, and the baseline sits one font height below stry.
        g.drawString(getKey(text), (int)strx, (int)stry + fon.getHeight());

    }
    
    /**
     * @return An int containing the increment by which the animation
     * will be moved in the horizontal direction.  This number is based
     * on the number of pixels per second.
     */
    
    public int getDx() {
        return dx;
    }
    
    /**
     * Sets the change that will occur to the animation.
     * @param num The number of pixels to change per second
     */
    public void setDx(int num) {
        dx = num;
    }

    /**
     * Move to the next text position
     * @undoc
     **/
    public void advance() {
	FontMetrics fon = getFontMetrics(font);
	frame++;
	if (dx != 0) {
	    // Same per-tick step as dx / fps pixels; text switches to nextText only when it wraps to
	    // the other side.
	    strx = strx + (float)dx / (float)fps;
	    int w = fon.stringWidth(getKey(text));
	    if (w > 0) {
		// Wrap around to the opposite side
		if (strx + w < 0) {
		    strx = strx + (float)width + (float)w;
		    text = nextText;
		}  else if (strx > this.width) {
		    strx = strx - (float)(width + w);
		    text = nextText;
		}
	    }
	} else {
	    // With no horizontal motion the text is centered; the division is integer, e.g. width 100
	    // and string width 30 give 35.
	    strx = (float)((this.width - fon.stringWidth(getKey(text))) / 2);
	}
	if (dy != 0) {
	    stry = stry + (float)dy / (float)fps;
	    int h = fon.getHeight();
	    if (h > 0) {
		// Wrap around to the opposite side
		if (stry + h < 0) {
		    stry = stry + (float)height + (float)h;
		    text = nextText;
		}  else if (stry > height) {
		    stry = stry - (float)(height + h);
		    text = nextText;
		}
	    }
	} else {
	    // Centers vertically, allowing for paint() adding the font height, e.g. height 40, font
	    // height 12, ascent 10 give stry 12 and a baseline at 24.
	    stry = (float)((height - fon.getHeight()) / 2 + fon.getAscent() - fon.getHeight());
	}
	repaint();
    }

    /**
     * @return An int containing the increment by which the animation
     * will be moved in the vertical direction.  The number is the number
     * of pixels per second.
     */
    
    public int getDy() {
        return dy;
    }

    /**
     * Sets the change that will occur to the animation.
     * @param num The number of pixels to change per second
     */
    
    public void setDy(int num) {
        dy = num;
    }

    public String getNextText() {
	return nextText;
    }

    public void setNextText(String text) {
	// Null becomes the empty string, so a wrap never switches to null.
	nextText = (text == null) ? "" : text;
    }
    
    public void getProperties(PropertyList props) {
	super.getProperties(props);
	props.setInteger("dx", dx, 10);
	props.setInteger("dy", dy, 0);
	props.setString("text", text, "");
    }
    
    public void setProperties(PropertyList props) {
	super.setProperties(props);
	dx = props.getInteger("dx", 10);
	dy = props.getInteger("dy", 0);
	text = props.getString("text", "");
	// No pending switch after loading: next text equals the loaded text.
	nextText = text;
    }

    /**
     * We have to override the method in <code>Component</code>
     * because we have to account for the space sizing.
     * Width is now:  <p>
     * (Font Stringwidth) + 60, and height is (Font Height) + 10
     */
    
    public  Dimension getPreferredSize() {
	FontMetrics fon = getFontMetrics(getFont());
	int w = fon.stringWidth(getText());
	int h = fon.getHeight();
	// E.g. string width 40 and font height 12 give 100 by 22.
	return new Dimension(w + 60, h + 10);
    }

    /**
     * @undoc
     */
    public String getText() {
        return getKey(text);
    }

    public void setText(String s) {
        // Null is ignored and leaves both texts unchanged.
        if (s != null) {
            text = s;
            nextText = s;
        }
    }
}
