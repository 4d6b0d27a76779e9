/*
 * Draws and drives a movable, resizable window inside a parent container, with a bevelled frame, a
 * title bar with an optional close box, a size grip, and content laid out below the title. On
 * mouse-down, handleEvent stores what was pressed in mwhere and the press offset in mx and my.
 * Mouse-drag then moves the window, resizes it or tracks the close box from that state. Modal
 * windows become the PlayerPanel's modal widget when brought to the front, and give that up when
 * hidden, stopped or made non-modal. getProperties and setProperties save and restore the frame
 * options under fixed keys.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;

public class WindowWidget extends ContainerWidget {
    final static Font defaultTitleFont = new Font("Dialog", 1, 10);
    final static Color defaultTitleColor = new Color(0, 0, 124);
    /**
     * Press codes matching the values handleEvent stores in mwhere for a title-bar drag, a
     * close-box press and a size-corner press; edge resizes use LEFT, RIGHT, TOP and BOTTOM
     * instead.
     */
    public static final int INDRAG = 1;
    public static final int INCLOSE = 2;
    public static final int INSIZE = 3;
    public String title;
    public Font titleFont;
    public Color titleColor;
    public boolean moveable;
    public boolean closeBox;
    public boolean sizeBox;
    public boolean resizable;
    /**
     * mx and my hold the press offset used while dragging: the point within the window for a move,
     * or the distance to the right and bottom edges for a resize.
     */
    protected int mx;
    protected int my;
    protected int mwhere;
    /**
     * True while the pointer is held inside the close box, so the box is drawn pressed and
     * mouse-up hides the window.
     */
    protected boolean closeDown;
    protected boolean resetCursorDone;
    protected boolean modal;
    
    public void setText(String newTitle) {
        // The reference check comes first, so two nulls count as equal and a null and a non-null
        // title count as different; equal text skips the invalidate and repaint.
        if (newTitle != title ||
                newTitle != null && !newTitle.equals(title)) {
            title = newTitle;
            invalidate();
            repaint();
        }
    }
    
    public void stop() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null && pp.getModalWidget() == this) {
            pp.setModalWidget(null);
        }
    }
    

    protected void repaintTitleBar() {
        repaint(0, 0, width, getTitleHeight());
    }
    
    public void setSizeBox(boolean sizebox) {
        if (sizebox != sizeBox) {
            sizeBox = sizebox;
            repaint();
        }
    }
    
    public boolean isModal() {
        return modal;
    }
    public void setCloseBox(boolean closebox) {
        if (closeBox != closebox) {
            closeBox = closebox;
            repaint();
        }
    }
    
    public boolean hasSizeBox() {
        return sizeBox;
    }
    
    protected Widget newContent() {
        GroupWidget group = new GroupWidget();

        group.lineMode = NONE;
        return group;
    }
    
    public void start() {
        super.start();
        if (isVisible() && isModal()) {
            toFront();
        }
    }

    public String getTitle() {
        return getText();
    }

    public void setTitle(String title) {
        setText(title);
    }
    
    public boolean isResizable() {
        return resizable;
    }

    public void layout() {
        int th = getTitleHeight();
        // Content is inset 2 pixels at the left, right and bottom and starts just below the title
        // bar; for width 200, height 150 and title height 18 the bounds are (2, 18, 196, 130).
        content.setBounds(2, th, width - 4, height - (th + 2));
    }

    public void paramString(StringBuffer str) {
        super.paramString(str);
        str.append(",title=");
        str.append(title);
    }

    public void setModal(boolean modal) {
        this.modal = modal;

        PlayerPanel pp = getPlayerPanel();

        // Setting modal does not register the window here; toFront does that. Clearing it releases
        // the panel's modal widget only when that widget is this window.
        if (!modal && pp != null && pp.getModalWidget() == this) {
            getPlayerPanel().setModalWidget(null);
        }
    }
    
    public void setCursor(int cursor) {
        super.setCursor(cursor);
        resetCursorDone = false;
    }
    
    public void resetCursor() {
        // Repeated mouse moves in the free area call this each time, but the parent's reset runs
        // only once until setCursor is called again.
        if (!resetCursorDone) {
            super.resetCursor();
            resetCursorDone = true;
        }
    }
    
    public boolean isMoveable() {
        return moveable;
    }
    
    public WindowWidget() {
        this("Floating");
    }
    
    public WindowWidget(String title) {
        this(title, false);
    }
    
    public WindowWidget(boolean modal) {
        this("Floating", modal);
    }
    
    public WindowWidget(String title, boolean modal) {
        moveable = true;
        closeBox = true;
        sizeBox = true;
        resizable = true;
        mwhere = 0;
        resetCursorDone = false;
        this.modal = false;
        this.title = title;
        titleFont = defaultTitleFont;
        titleColor = defaultTitleColor;
        this.modal = modal;
        
    }
    
    public Color getTitleColor() {
        return titleColor;
    }
    
    public void setTitleColor(Color tc) {
        if (tc == null) {
            titleColor = defaultTitleColor;
            repaint();
        } else if (!tc.equals(titleColor)) {
            titleColor = tc;
            repaint();
        }
    }
    
    public void setVisible(boolean cond) {
        super.setVisible(cond);
        // Showing a modal window brings it forward, which also makes it the modal widget. Hiding
        // any window releases the modal slot only if this window holds it.
        if (isModal() && cond) {
            toFront();
        } else if (!cond) {
            PlayerPanel pp = getPlayerPanel();
            if (pp != null && pp.getModalWidget() == this) {
                pp.setModalWidget(null);
            }
        }
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
    
    public void paint(Graphics g, int x, int y, int width, int height) {
        Rectangle r = new Rectangle(x, y, width, height);
        int th = getTitleHeight();
        g.setColor(background);
        // The whole frame is refilled on every call; the x, y, width and height arguments only
        // decide whether the title bar and size grip are drawn.
        Bevel.fillWindowBorder(g, 0, 0, this.width, this.height, background);
        if (y < th) {
            // The last entry in the parent's widgets array is the topmost window; every other
            // window draws a brighter title bar, marking it as inactive.
            if ((parent != null) && (parent.widgets[parent.nwidgets - 1] != this)) {
                g.setColor(Bevel.getBrighter(titleColor, true));
            } else {
                g.setColor(titleColor);
            }
            g.setFont(titleFont);
            g.fillRect(3, 3, this.width - 6, th - 4);
            if (title != null) {
                g.setColor(Color.white);
                Graphics g2 = null;
                try {
                    g2 = g.create();
                    if (closeBox) {
                        // The clip keeps the title text out of the close box, or out of the right
                        // border when there is no close box.
                        g2.clipRect(0, 0, this.width - th - 2, this.height);
                    } else {
                        g2.clipRect(0, 0, this.width - 5, this.height);
                    }
                    FontMetrics fm = getFontMetrics(titleFont);
                    g2.drawString(getKey(title), 8, fm.getAscent() + 4);
                } finally {
                    if (g2 != null) {
                        g2.dispose();
                    }
                }
            }
            if (closeBox) {
                // With a title height of 18, cs is 11 and the box is 12 by 10 pixels at x = width
                // - 17, y = 5; while pressed, the cross shifts one pixel and the bevel is
                // inverted.
                int cs = th - 7;
                int cx = this.width - (cs + 6);
                int cy = 5;
                Rectangle box = new Rectangle(cx, cy, cs + 1, cs - 1);
                if (r.intersects(box)) {
                    int sx = 3;
                    int sy = 3;
                    if (closeDown) {
                        sx++;
                        sy++;
                    }
                    g.setColor(background);
                    Bevel.fillBorder(g, cx, cy, cs + 1, cs - 1, !closeDown);
                    g.setColor(Color.black);
                    g.drawLine(cx + sx, cy + sy, (cx + sx) + cs - 8,
                              (cy + sy) + cs - 8);
                    g.drawLine(cx + sx + 1, cy + sy, (cx + sx) + cs - 7,
                              (cy + sy) + cs - 8);
                    g.drawLine((cx + sx) + cs - 8, cy + sy, cx + sx,
                              (cy + sy) + cs - 8);
                    g.drawLine((cx + sx) + cs - 7, cy + sy, cx + sx + 1,
                              (cy + sy) + cs - 8);
                }
            }
        }
        if (sizeBox && y + height > this.height - 20) {
            int max = this.width - 5;
            int may = this.height - 5;
            g.setColor(Bevel.getDarker(background, true));
            int mi = 2;
            // Each loop draws four diagonals: at offsets 2, 6, 10 and 14 in the darker colour, and
            // at 3, 7, 11 and 15 in white, which gives ridged lines across the corner.
            do {
                g.drawLine(max - mi, may, max, may - mi);
                mi += 4;
            } while (mi < 16);
            g.setColor(Color.white);
            mi = 3;
            do {
                g.drawLine(max - mi, may, max, may - mi);
                mi += 4;
            } while (mi < 16);
        }
    }

    // Returns the resize region under the event, or 9 when there is none.
    protected int findResizeArea(Event e) {
        int what = NONE;
        int ra = 6;
        if (e.x < 1 || e.x > width - 2 || e.y < 1 || e.y > height - 2) {
            return what;
        }
        // The 15-pixel corner is tested first. Other corners resolve to LEFT or RIGHT before TOP
        // or BOTTOM. For width 200, ra is 6, so x from 1 to 5 is LEFT and x from 194 to 198 is
        // RIGHT.
        if (sizeBox && e.x > width - 15 && e.y > height - 15) {
            what = 3;
        } else if (e.x < ra) {
            what = LEFT;
        } else if (e.x > (width - ra) - 1) {
            what = RIGHT;
        } else if (e.y < ra) {
            what = TOP;
        } else if (e.y > (height - ra) - 1) {
            what = BOTTOM;
        }
        return what;
    }
    
    public void toFront() {
        super.toFront();
        
        if (isModal() && isVisible()) {
            PlayerPanel pp = getPlayerPanel();
            
            if (pp != null) {
                pp.setModalWidget(this);
            }
        }
    }
    
    public Font getTitleFont() {
        return titleFont;
    }
    
    public void setTitleFont(Font tFont) {
        // The font sets the title height, so a change invalidates the layout as well as
        // repainting; null restores the default font.
        if (tFont == null) {
            titleFont = defaultTitleFont;
            invalidate();
            repaint();
        } else if (!tFont.equals(titleFont)) {
            titleFont = tFont;
            invalidate();
            repaint();
        }
    }
    
    public boolean hasCloseBox() {
        return closeBox;
    }
    
    public void getProperties(PropertyList properties) {
        super.getProperties(properties);
        properties.setBoolean("disabled", disabled, false);
        properties.setBoolean("moveable", moveable, true);
        properties.setBoolean("resizable", resizable, true);
        properties.setBoolean("closebox", closeBox, true);
        properties.setBoolean("sizebox", sizeBox, true);
        properties.setString("title", title, null);
        properties.setFont("titlefont", titleFont, defaultTitleFont);
        properties.setColor("titlecolor", titleColor, defaultTitleColor);
        properties.setBoolean("modal", modal, false);
    }
    
    public void setProperties(PropertyList properties) {
        super.setProperties(properties);
        // Fields are assigned directly, with no repaint or layout; transparent is forced false
        // after the parent's properties are applied.
        disabled = properties.getBoolean("disabled", false);
        moveable = properties.getBoolean("moveable", true);
        resizable = properties.getBoolean("resizable", true);
        closeBox = properties.getBoolean("closebox", true);
        sizeBox = properties.getBoolean("sizebox", true);
        title = properties.getString("title", null);
        titleFont = properties.getFont("titlefont", defaultTitleFont);
        titleColor = properties.getColor("titlecolor", defaultTitleColor);
        modal = properties.getBoolean("modal", false);
        transparent = false;
    }
    
    public int getTitleHeight() {
        // The title bar is the title font's line height plus 6 pixels, so a 12-pixel font gives
        // 18.
        return getFontMetrics(titleFont).getHeight() + 6;
    }
    
    public boolean handleEvent(Event e) {
        if (!disabled) {
            int th = getFontMetrics(titleFont).getHeight() + 5;
            switch (e.id) {
            case Event.MOUSE_DOWN:
                // The window on top before this press, which may be this one, is about to lose the
                // front, so its title bar is repainted in the inactive colour; parent must be
                // non-null here.
                Widget top = parent.widgets[parent.nwidgets - 1];
                if (top instanceof WindowWidget) {
                    ((WindowWidget) top).repaintTitleBar();
                }
                toFront();
                mwhere = 0;
                mx = e.x;
                my = e.y;
                // Resize areas take priority over the title bar. In the title bar, a press within
                // th pixels of the right edge hits the close box; anywhere else it starts a move
                // if the window is moveable.
                if (resizable && findResizeArea(e) != NONE) {
                    mwhere = findResizeArea(e);
                    mx = width - e.x;
                    my = height - e.y;
                } else if (e.y <= th) {
                    if (closeBox && e.x > width - th) {
                        mwhere = 2;
                        closeDown = true;
                        repaintTitleBar();
                    } else if (moveable) {
                        mwhere = 1;
                    }
                }
                return false;

            case Event.MOUSE_UP:
                switch (mwhere) {
                case 2:
                    if (closeDown) {
                        closeDown = false;
                        repaintTitleBar();
                        hide();
                    }
                    break;
                }
                mwhere = 0;
                return true;

            case Event.MOUSE_MOVE:
                if (resizable) {
                    // Cursor codes are chosen per area: 5 for the corner, 10 and 11 for left and
                    // right, 8 and 9 for top and bottom.
                    switch (findResizeArea(e)) {
                    case 3:
                        setCursor(5);
                        break;

                    case NONE:
                        resetCursor();
                        break;

                    case LEFT:
                        setCursor(10);
                        break;

                    case RIGHT:
                        setCursor(11);
                        break;

                    case TOP:
                        setCursor(8);
                        break;

                    case BOTTOM:
                        setCursor(9);
                        break;

                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    default:
                        break;
                    }
                }
                break;

            case Event.MOUSE_EXIT:
                if (findResizeArea(e) == NONE) {
                    resetCursor();
                }
                break;

            case Event.MOUSE_DRAG:
                switch (mwhere) {
                case 1:
                    // The new position is the origin plus the pointer minus the press offset,
                    // clamped to keep at least 10 pixels inside the parent. With width 200 in a
                    // 500-wide parent, x stays between -190 and 490, and y stays between -5 and
                    // parent.height - 10.
                    setLocation(Math.max(10 - width,
                                         Math.min(parent.width - 10,
                                                  (x + e.x) - mx)),
                                Math.max(-5,
                                         Math.min(parent.height - 10,
                                                  (y + e.y) - my)));
                    break;

                case 2:
                    if (closeDown != (e.y > 0 && e.y < th && e.x < width && e.x > width - th)) {
                        closeDown = !closeDown;
                        repaintTitleBar();
                    }
                    break;

                case 3:
                    // Width is e.x plus the stored offset: pressing at x 195 in a 200-wide window
                    // gives mx 5, and dragging to e.x 250 gives width 255. Sizes never go below 50
                    // by 40.
                    setBounds(x, y, Math.max(50, e.x + mx),
                              Math.max(40, e.y + my));
                    break;

                case LEFT:
                    // Left and top edges move the origin by the pointer offset and shrink the size
                    // by the same amount, with the same 50 and 40 minimums.
                    setBounds(x + e.x, y, Math.max(50, width - e.x), height);
                    break;

                case RIGHT:
                    setBounds(x, y, Math.max(50, e.x), height);
                    break;

                case TOP:
                    setBounds(x, y + e.y, width, Math.max(40, height - e.y));
                    break;

                case BOTTOM:
                    setBounds(x, y, width, Math.max(40, e.y));
                    break;

                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    break;
                }
                return true;

            case Event.MOUSE_ENTER:
            default:
                break;
            }
        }
        // Disabled windows, moves, exits and enters all reach the parent handler.
        return super.handleEvent(e);
    }

    public void setLabel(String l) {
        setText(l);
    }

    public void setMoveable(boolean mov) {
        moveable = mov;
    }

    public String getText() {
        return getKey(title);
    }
}
