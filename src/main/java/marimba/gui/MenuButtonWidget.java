package marimba.gui;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import marimba.persist.PropertyList;

/**
 * MenuButtonWidgets represent buttons that are linked to PopupMenus.  When clicked, these buttons pop up their associated menus.
 */
public class MenuButtonWidget extends CommandButtonWidget {
    /**
     * PopupMenu associated with MenuButtonWidget.
     */
    public PopupMenu menu = new PopupMenu();

    /**
     * Pops this menu up.
     */
    public void popupMenu() {
        // Show the button pressed before the menu opens; handleEvent clears it on MOUSE_UP or
        // GOT_FOCUS.
        down = true;
        repaint();
        menu.setBackground(background);
        menu.setForeground(foreground);
        menu.setMouseUpPopDown(false);
        menu.popup(this, 0, height);

        // Adjust popup menu location so that it doesn't
        // go below.
        int h = menu.getPopupHeight();
        // Sum the offsets of each ancestor up to and including the nearest PopupWidget, giving
        // this button's top in that widget's coordinates.
        int y = this.y;
        Widget w = parent;
        while (w != null) {
            y += w.y + w.ty;
            if (w instanceof PopupWidget)
                break;
            w = w.parent;
        }
        // Sum the space left below each widget inside its parent, from this button up to the
        // PopupWidget, giving the room below the button.
        int maxY = 0;
        w = this;
        while (w != null) {
            if (w.parent != null) {
                maxY += w.parent.height - (w.y + w.ty + w.height);
            }
            if (w instanceof PopupWidget)
                break;
            w = w.parent;
        }

        // Move the menu above only when it does not fit below and there is more room above than
        // below. Example: y=50, h=80 gives y=-30, so hh shrinks to 50, y becomes 0 and the taller
        // menu scrolls.
        if ((h > maxY) && (y > maxY)) {
            int popdownY = menu.y;
            int hh = h;
            y -= hh;
            if (y < 0) {
                hh += y;
                y = 0;
            }
            if (h > hh) {
                // Scrolling required.
                menu.setBounds(menu.x, y, menu.width, hh);
            } else {
                // No scrolling required.
                menu.setBounds(menu.x, y, menu.width-15, hh);
            }
        }
        menu.requestFocus();
    }

    /**
     * Paints a label on this MenuButtonWidget.
     * @param g The graphics object
     * @param s The label to be paints
     * @param xx The X coordinate
     * @param yy THe Y coordinate
     */
    public void paintLabel(Graphics g, String s, int xx, int yy) {
        int w;
        int h;
        int i;
        FontMetrics fm;
        fm = g.getFontMetrics();
        g.drawString(s, xx, yy);
        // The arrow starts 3 pixels after the label text and 7 pixels above the baseline.
        xx += fm.stringWidth(s) + 3;
        yy -= 7;
        w = 6;
        h = 4;
        // Each of the 4 rows is one pixel narrower on both sides, drawing a downward triangle: row
        // 0 spans xx..xx+6 and row 3 spans xx+3..xx+3.
        for (i = 0; (i < h); i++) {
            g.drawLine(xx + i, yy + i, (xx + w) - i, yy + i);
        }
    }

    /**
     * Constructor.
     */
    public MenuButtonWidget() {
	menu.setOwner(this);
	menu.add("One");
	menu.add("Two");
	menu.add("-");
	// The '*' prefix is the same marker getProperties writes for a disabled item.
	menu.add("*Three");
	menu.add("Four");
    }

    /**
     * Constructor.
     * @param n The number of items in the menu.
     * @param s The items of the menu
     */
    public MenuButtonWidget(int n, String s[]) {
	// Only the first n entries of s are added; n must not exceed s.length.
	menu.setOwner(this);
	for (int i = 0; i < n; i++) {
	    menu.add(s[i]);
	}
    }

    /**
     * Retrieves the label coordinates.
     * @see marimba.gui.Widget
     */
    protected Rectangle getLabelBounds() {
        Rectangle r = super.getLabelBounds();
        // The bounds move 6 pixels left and grow by 10, so the right edge moves 4 pixels right.
        r.x -= 6;
        r.width += 10;
        return r;
    }
    
    /**
     * Returns the menu associated with this MenuButtonWidget.
     */
    public PopupMenu getMenu() {
	return menu;
    }
    
    /**
     * Sets the menu associated with this MenuButtonWidget.
     */
    public void setMenu(PopupMenu menu) {
	this.menu = menu;
	// The previous menu keeps whatever owner it had.
	menu.setOwner(this);
    }
    
    /**
     * Items are stored as one comma-separated list, with '*' before disabled items other than "-"
     * separators. A label containing a comma comes back as two items.
     */
    public void getProperties(PropertyList p) {
        super.getProperties(p);
        StringBuffer b = new StringBuffer();
        for (int i=0; i<menu.getItemCount(); i++) {
            if (i > 0) b.append(',');
            PopupMenuItemWidget w = menu.getItem(i);
            if (w.disabled && !w.label.equals("-"))
                b.append("*");
            b.append(w.label);
        }
        p.setString("items", b.toString(), "");
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);

        // Any menu given through setMenu is replaced. StringTokenizer skips empty tokens, so ",,"
        // adds no blank item.
        menu = new PopupMenu();
        menu.setOwner(this);

        StringTokenizer t = new StringTokenizer(p.getString("items",""), ",");
        while (t.hasMoreTokens())
            menu.add(t.nextToken());
    }
    
    /**
     * Pops up the menu and selects its first item.
     */
    public void action() {

	down = true;
	repaint();
        menu.popup(this, 0, height);
	menu.select(0);
	menu.requestFocus();
    }

    /**
     * The event handler
     * @param event The event to be handled
     */
    public boolean handleEvent(Event event) {

        // A disabled button passes every event straight to the superclass.
        if (!disabled) {
            switch(event.id) {

              case Event.KEY_RELEASE:
                switch(event.key) {
                  // Consume the space release so the superclass never handles it.
                  case ' ':
                    return true;
                }
                break;

              case Event.KEY_PRESS:
                switch(event.key) {
                  case ' ':
                  case '\n':
                    // Keys are handled only when aimed at this button itself.
                    if (event.target == this) {
                        popupMenu();
                        menu.select(0);
                        return(true);
                    }
                }
                break;

              case Event.MOUSE_UP:
                down = false;
                repaint();
                return(true);

              case Event.MOUSE_DRAG:
                requestFocus();
                return(true);

              case Event.MOUSE_DOWN:
                popupMenu();
                // The menu is already up, but the event is still reported as unhandled.
                return(false);

              case Event.GOT_FOCUS:
                down = false;
                break;
            }
        }
        return(super.handleEvent(event));
    }
}
