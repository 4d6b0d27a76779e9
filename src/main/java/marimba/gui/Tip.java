/*
 * Tip is a small popup that shows one tooltip text. The constructor resolves the text through the
 * canvas's getKey and measures it in handleTip. handleTip splits the text into word-wrapped lines
 * when it is wider than the preferred width, and returns the box size. The constructor then pops
 * the box up near the given point. paint draws either the single looked-up string or the stored
 * lines. handleEvent removes the tip once the pointer leaves the parent's bounds or a wake event
 * arrives.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
  * A tiny window that displays text messages. 
  */
public 
class Tip extends PopupWidget
{    	
    public static final Font tipFont = new Font("Dialog", Font.PLAIN, 12);

    public static final Color tipBackground = new Color(255,255,235);
    public static final Color tipForeground = Color.black;

    /**
     * A non-null tokenizer marks multi-line mode: paint then draws the m_size entries of m_phrase
     * instead of the single string.
     */
    protected StringTokenizer m_sToke = null;
    protected String[] m_phrase;
    protected int m_size;

    /**
     * Create a tip with default font
     */
    public Tip(Widget canvas, String text, int x, int y) {
       this(canvas, text, x, y, tipFont);
    }

    /**
     * Create a tip with specified font
     */
    public Tip(Widget canvas, String text, int x, int y, Font font) {
       Dimension d = null;

       // A null font falls back to tipFont, so handleTip always has metrics to measure with.
       if (font == null) {
	   font = tipFont;
       }
       this.tip = text;
       setFont(font);
       setForeground(tipForeground);
       setBackground(tipBackground);
       d = handleTip(canvas, text, font);

       // The box opens 10 pixels left of and 14 pixels below the given point, at the size
       // handleTip computed.
       popup(canvas, x-10, y+14, d.width, d.height);
       fit();
    }

    public void paint(Graphics g) {
        g.setColor(foreground);
		if(m_sToke == null) {
			g.drawString((String)parent.getKey(tip), 4, g.getFontMetrics().getAscent()+1);
		}
		else {
			// Each line's baseline moves down by ascent+1, so line i sits at (i+1)*(ascent+1).
			int height = 0;
			for (int i = 0; i < m_size; i++) {
				height += (g.getFontMetrics().getAscent() + 1);
				g.drawString(m_phrase[i], 4, height);
			}
		}
    }

    /**
     * A one-pixel border is drawn in the foreground colour and the inside filled with the
     * background before the text.
     */
    public void paint(Graphics g, int x, int y, int w, int h) {
        g.setColor(foreground);
        g.drawRect(0, 0, width-1, height-1);
        g.setColor(background);
        g.fillRect(1,1,width-2, height-2);
        paint(g);
    }


    Dimension handleTip(Widget canvas, String tip, Font font) {
       Dimension result = new Dimension(0, 0);

       tip = canvas.getKey(tip);
       setFont(font);
       FontMetrics fm = getFontMetrics(font);
       int max = getPreferredSize().width;
       int maxWidth = 0;
       
       if (fm.stringWidth(tip) > max) {
          // no breaking words
          m_sToke = new StringTokenizer(tip);
          int tipWidth = fm.stringWidth(tip);
          // Line count comes from the text width divided by max, rounding up only when the
          // remainder is at least half of max. For 250px with max 100: size 2, remainder 50, so 3
          // lines of 83px. For 220px: remainder 20, so 2 lines of 110+10=120px.
          int size = tipWidth / max;
          int bit = tipWidth % max;
          int pixSpan;

          if (bit >= max/2) {
             m_size = size + 1;
             pixSpan = tipWidth / m_size;
          } else {
             m_size = size;
             pixSpan = (tipWidth / m_size) + (bit / m_size);
          }
          int tokens = m_sToke.countTokens();
          m_phrase = new String[m_size];
	  String token = null;
          for (int index = 0; index < m_size; index++) {
             String con = new String();
	     int phraseWordCount = 0;
             // The word that overflowed the previous line starts this one. This keeps it from
             // being lost between lines.
             if (token != null) {
                con = con + token + " ";
	     }
	     boolean wordsfit = true;
	     while (m_sToke.hasMoreTokens()) {
	        token = m_sToke.nextToken();
	        wordsfit = false;

	        if (fm.stringWidth(token) + fm.stringWidth(con) > pixSpan) {
	           break;
	        }
		con = con + token + " ";
		wordsfit = true;
		phraseWordCount++;
	     }
	     // The last line also takes the word that stopped the loop and the words after it, with no
	     // trailing space.
	     if ((((index + 1) == m_size) && !wordsfit)) {
	       con = con + token;
	       while (m_sToke.hasMoreTokens()) {
	          con = con + " " + m_sToke.nextToken();
	       }
	     }
             m_phrase[index] = con;
	     if (fm.stringWidth(con) > maxWidth) {
		maxWidth = fm.stringWidth(con);
	     }
          } 
          // Height allows fm.getHeight()+1 per line plus 4; width adds 8 to the widest line.
          result.height = m_size * (fm.getHeight() + 1) + 4;
          result.width = maxWidth + 8;
       } else {
          result.width = fm.stringWidth(tip) + 8;
          result.height = fm.getHeight() + 2;
       }
       return result;
    }

    public boolean handleEvent(Event evt) {
       Widget parentWidgets = null;
       int mainx = 0, mainy = 0;
 
       switch (evt.id) {
          case Event.MOUSE_MOVE:
             // Offsets x+tx and y+ty are summed over ancestors, up to and including the nearest
             // PopupWidget. The pointer at x+evt.x, y+evt.y is then tested against that origin and
             // the parent's width and height.
             for (parentWidgets = this.parent; parentWidgets != null; 
                  parentWidgets = parentWidgets.parent) {
         	mainx += parentWidgets.x + parentWidgets.tx;
         	mainy += parentWidgets.y + parentWidgets.ty;
		if (parentWidgets instanceof PopupWidget)
		   break;
             }
             if ((x + evt.x) < mainx) {
		this.parent.wTip = null;
	        this.parent.clearPopups();
        	return true;
             }
             if ((y + evt.y) < mainy) {
		this.parent.wTip = null;
	        this.parent.clearPopups();
        	return true;
             }
             if ((x + evt.x) > (mainx + this.parent.width)) {
		this.parent.wTip = null;
	        this.parent.clearPopups();
        	return true;
             }
             if ((y + evt.y) > (mainy + this.parent.height)) {
		this.parent.wTip = null;
	        this.parent.clearPopups();
        	return true;
             }
             break;
          // Rest events are consumed with no action.
          case REST_EVENT:
             return true;
          case WAKE_EVENT:
	     // The popups are cleared only when the parent still records a tip, and parent.wTip is
	     // reset to null.
	     if (this.parent != null) {
		if (this.parent.wTip != null) {
	 	   this.parent.wTip = null;
	           this.parent.clearPopups();
	     	}
	     }
	     return true;
      }
      return super.handleEvent(evt);
    }
}
