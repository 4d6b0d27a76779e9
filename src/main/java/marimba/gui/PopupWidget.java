/*
 * Shows a group widget on top of the player panel instead of inside its parent's child list,
 * placed in panel coordinates worked out from the parent chain. popup turns a point relative to
 * the parent into panel coordinates and adds itself to the parent's player panel, and popdown
 * removes it again. While the player field is set, repaints are clipped to the popup's own bounds
 * and sent to the player. Events the popup does not handle are translated back into the parent's
 * coordinates and passed to the parent, or to the player when there is no parent.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

/**
 * A group widget that can pop up on top of the player panel.
 */
public
class PopupWidget extends GroupWidget
{
    protected PlayerPanel player;
    
    public
    void popup(Widget parent, int x, int y) {
	// Keeps the popup's current size.
	popup(parent, x, y, width, height);
    }
    
    public
    void popup(Widget parent, int x, int y, int w, int h) {
	PlayerPanel player = parent.getPlayerPanel();
	// If the parent has no player panel, nothing happens.
	if (player != null) {
	    if (this.player != null) {
		// Removes an existing popup first so it is not added to the player twice.
		popdown();
	    }
	    Widget p = parent;
	    // Adds each ancestor's position and translation, stopping after the nearest PopupWidget,
	    // since that one already sits in panel coordinates. For example, x=5 under a parent at 10
	    // inside a popup at 100 gives 115.
	    while (p != null) {
		x += p.x + p.tx;
		y += p.y + p.ty;
		if (p instanceof PopupWidget) {
		    break;
		}
		p = p.parent;
	    }
	    this.parent = parent;
	    setBounds(x, y, w, h);
	    player.add(this);
	}
    }

    // adjust location so that we have it completely showing
    public
    void fit() {
	// Clamps to the panel, and the left or top edge wins. For example, with a panel 300 wide,
	// width 100 and x 250, xx becomes 200.
	int xx = x;
	int yy = y;
	Dimension dim = player.size();
	if (xx + width > dim.width) {
	    xx = dim.width - width;
	}
	if (xx < 0) {
	    xx = 0;
	}
	if (yy + height > dim.height) {
	    yy = dim.height - height;
	}
	if (yy < 0) {
	    yy = 0;
	}
	setLocation(xx, yy);
    }

    public
    boolean isShowing() {
	if (player != null) {
	    return player.showing;
	}
	return super.isShowing();
    }

    public
    PopupWidget() {
	visible = false;
	transparent = false;

	lineMode = RAISED;
	fillMode = SOLID;
    }

    public
    void repaint(long msec, int x, int y, int w, int h) {
	PlayerPanel player = this.player;
	if (player == null) {
	    super.repaint(msec, x, y, w, h);
	} else if (visible) {
	    // Clips the translated area to the popup, so x=-5 with w=20 becomes x=0 with w=15.
	    if ((x += tx) < 0) {
		w += x;
		x = 0;
	    }
	    if (x + w > width) {
		w = width - x;
	    }
	    if (w > 0) {
		if ((y += ty) < 0) {
		    h += y;
		    y = 0;
		}
		if (y + h > height) {
		    h = height - y;
		}
		if (h > 0) {
		    // Adding this.x and this.y converts the area to player coordinates.
		    player.repaint(msec, this, this, this.x + x, this.y + y, w, h);
		}
	    }
        }
    }
    
    protected
    void repaint(long msec, Widget top, Widget child, int x, int y, int w, int h) {
	PlayerPanel player = this.player;
	if (player == null) {
	    super.repaint(msec, top, child, x, y, w, h);
	} else if (visible) {
	    if ((x += tx) < 0) {
		w += x;
		x = 0;
	    }
	    if (x + w > width) {
		w = width - x;
	    }
	    if (w > 0) {
		if ((y += ty) < 0) {
		    h += y;
		    y = 0;
		}
		if (y + h > height) {
		    h = height - y;
		}
		if (h > 0) {
		    Widget c;
		    int i = 0;
		    // Finds the slot after the child, so only widgets drawn above it are checked.
		    while (i < nwidgets) {		
			if (widgets[i++] == child) {
			    break;
			}
		    }
		    // a visible widget above the child overlaps the area: repaint the whole popup area
		    while (i < nwidgets) {
			c = widgets[i++];
			if (c.visible && c.overlap(x, y, w, h)) {
			    player.repaint(msec, this, this, this.x + x, this.y + y, w, h);
			    return;
			}
		    }
		    player.repaint(msec, top, this, this.x + x, this.y + y, w, h);
                }
            }
        }
    }
    
    public
    void replace(Widget current) {
	PlayerPanel player = this.player;
	if (player != null) {
	    // Throws ClassCastException if current is not a PopupWidget.
	    PopupWidget w = (PopupWidget) current;
	    int i = player.nwidgets;
	    // Puts the replacement into the player's child array in place of this popup.
	    while (i-- > 0) {
		if (player.widgets[i] == this) {
		    player.widgets[i] = w;
                }
            }
	    w.player = player;
        }
	super.replace(current);
    }
    
    public
    void repaintParent(long msec, int x, int y, int w, int h) {
	PlayerPanel player = this.player;
	if (player != null) {
	    player.repaint(msec, x, y, w, h);
	} else {
	    super.repaintParent(msec, x, y, w, h);
        }
    }
    
    public
    void popdown() {
	PlayerPanel player = this.player;
	if (player != null) {
	    player.remove(this);
        }
    }
	
    public
    boolean postEvent(Event evt) {
	Widget p = parent;
	if (handleEvent(evt)) {
	    return true;
        }
	if (p != null) {
	    switch (evt.id) {
	    case REST_EVENT:
	    case WAKE_EVENT:
		// these events are never forwarded to the parent
		break;
	    default:
		// Undoes the offsets added in popup, turning popup-local coordinates into the parent's
		// coordinates.
		evt.translate(x + tx, y + ty);
		Widget w = p;
		while (w != null) {
		    evt.translate(-(w.x + w.tx), -(w.y + w.ty));
		    if (w instanceof PopupWidget) {
			break;
                    }
		    w = w.parent;
                }
		return p.postEvent(evt);
	    }
        }
	if (player != null) {
	    // With no parent, the event goes to the player in panel coordinates.
	    evt.translate(x + tx, y + ty);
            return player.postEvent(evt);
        }
        return false;
    }

    public
    PlayerPanel getPlayerPanel() {
	PlayerPanel p = player;
	if (p != null) {
	    return p;
        }
        return super.getPlayerPanel();
    }
    
    public
    void paramString(StringBuffer buf) {
	super.paramString(buf);
	if (player == null) {
	    buf.append(",noplayer");
        }
    }
}
