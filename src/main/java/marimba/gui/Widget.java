package marimba.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

import marimba.persist.PersistentState;
import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;
import marimba.persist.URLClassLoader;
import marimba.util.QuickSort;
import marimba.util.TimerClient;

/**
 * This class implements a user interface component for a presentation.
 * This is the root class for all widgets.
 * <p>
 * A Widget is a lightweight element with a rectangular shape within a presentation.
 * <p>
 * Hidden widgets aren't painted.
 * <p>
 * Widgets can have popup tip to describe their function.
 */
public abstract class Widget implements WidgetConstants, PropertyObject, ImageObserver, TimerClient
{
    public          String      name;         // name of widget
    protected       String      wTip;         // display tip string
    public          String      tip;          // display tip string
            private Font        tipFont;      // tip font
    public          boolean     valid = true; // widget is properly arranged
    protected       boolean     transparent = true; // widget see-thru (flag)
    protected       boolean     directGraphics;     // widget access to graphics context (flag)
    public          boolean     visible = true;     // show widget (flag)
    public          boolean     disabled;           // disable widget (flag)
    public          boolean     focus;              // widget has focus (flag)
    public          int         tx;                 // x translation of graphical contents
    public          int         ty;                 // y translation of graphical contents
    public          int         x;                  // x location of widget in parent
    public          int         y;                  // y location of widget in parent
    public          int         width = 100;        // width of widget
    public          int         height = 40;        // height of widget
    public          int         north = DETACHED;      // northern attachment (constrained layout)
    public          int         east = DETACHED;       // eastern attachment (constrained layout)
    public          int         south = DETACHED;      // southern attachment (constrained layout)
    public          int         west = DETACHED;       // western attachment (constrained layout)
    protected       Font        wFont;            // widget font (null for inherited value)
    public          Font        font = defaultFont; // widget font
    protected       Color       wForeground;          // widget foreground (null for inherited value)
    public          Color       foreground = defaultForeground; // widget foreground
    protected       Color       wBackground;          // widget background (null for inherited value)
    public          Color       background = defaultBackground; // widget background
    protected       Color       wHilite;              // widget hilighting (null for inherited value)
    public          Color       hilite = defaultHilite; // widget hilighting
    public          Widget      parent;        // parent container
    public          int         nwidgets;      // number of subwidgets for container
    public          Widget[]    widgets;       // list of widgets
    public          WidgetLayoutMgr layoutMgr; // layout manager
    public          Object      editor;        // editor info
    public          String      wScript;       // widget's init script (canonical)
    public          String      script;        // widget's init script
    public          byte[]      clazz;         // widget's gutted class image
    private         String      encoding;      // widget's encoding for parent calculation
    private         String      locale;        // widget's locale for parent calculation

    public static final Font   defaultFont = new Font("Dialog", Font.PLAIN, 14);
    public static final Color  defaultForeground = Color.black;
    public static final Color  defaultBackground = new Color(192, 192, 192);
    public static final Color  defaultHilite = Color.white;

    /**
     * Locate the subwidgets that contain the given point.
     */
    public void locateWidgets(Vector v, int x, int y) {
        // The point is moved into child coordinates, removing the widget's position and scroll.
        // Matches are added from the last child to the first, so the topmost comes first. Hidden
        // children are not skipped here.
        x -= this.x + tx;
        y -= this.y + ty;
        for (int i = nwidgets ; i-- > 0 ; ) {
            Widget w = widgets[i];
            if (w != null && w.contains(x, y)) {
                v.addElement(w);
            }
        }
    }

    /**
     * Locate the subwidgets that lie within the given area.
     */
    public void locateWidgets(Vector v, int x, int y, int width, int height) {
        x -= this.x + tx;
        y -= this.y + ty;
        for (int i = nwidgets ; i-- > 0 ; ) {
            Widget w = widgets[i];
            if ((w != null) && w.inside(x, y, width, height)) {
                v.addElement(w);
            }
        }
    }

    /**
     * @param producer an image producer
     * @see PlayerPanel#createImage
     */
    public Image createImage(ImageProducer producer) {
        return getPlayerPanel().createImage(producer);
    }

    /**
     * Creates an offscreen drawable image for double buffering.
     * @param width the width specified in pixels
     * @param height the height specified in pixels
     * @return the offscreen drawable image
     * @see PlayerPanel#createImage
     */
    public Image createImage(int width, int height) {
        return getPlayerPanel().createImage(width, height);
    }

    /**
     * Override this method to handle gotFocus event.
     * @param e the event.
     * @param arg the arg.
     */
    public boolean gotFocus(Event e, Object arg) {
        return false;
    }

    /**
    * Override this method to handle lostFocus event.
    * @param e the event.
    * @param arg the arg.
    */
    public boolean lostFocus(Event e, Object arg) {
        return false;
    }

    /**
     * Change the size/style/name of the font.
     */
    public void adjustFont(String name, int style, int size) {
        // A null name or -1 for style or size keeps the current value. Each change builds a new
        // Font from the previous one.
        Font f = getFont();
        if (name  != null) {
            f = new Font(name, f.getStyle(), f.getSize());
        }
        if (style != -1) {
            f = new Font(f.getFamily(), style, f.getSize());
        }
        if (size  != -1) {
            f = new Font(f.getFamily(), f.getStyle(), size);
        }
        setFont(f);
    }

    /**
     * Change the name of the font.
     */
    public void adjustFont(String name) {
        adjustFont(name, -1, -1);
    }

    /**
     * Synchronize the graphics systems.
     */
    public void sync() {
        Toolkit.getDefaultToolkit().sync();
    }

    /**
     * Hide the widget.
     */
    public void hide() {
        setVisible(false);
    }

    /**
     * Find the subwidget with given name; "parent" returns the parent.
     */
    public Widget findWidget(String name) {
        // A child actually named "parent" takes precedence over the parent link. The name must not
        // be null.
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (name.equals(w.name)) {
                return w;
            }
        }
        if (name.equals("parent")) {
            return parent;
        }
        return null;
    }

    /**
     * Returns child widget by its path.
     * @param path a path to a widget
     * @return the widget located by the path
     */
    public Widget getWidget(String path) {
        // Only the first element of a dotted path is looked up in this widget and then in its
        // ancestors. Later elements are looked up only among the children of the previous match.
        // For "a.b", the first ancestor holding an "a" decides the result, and a missing "b"
        // returns null rather than trying higher ancestors.
        int s2 = path.indexOf('.');
        String name = (s2 < 0) ? path : path.substring(0, s2);
        // The first path element is looked up here and in the ancestors.
        for (Widget p = this ; p != null ; p = p.parent) {
            Widget w = p.findWidget(name);
            if (w != null) {
                while ((w != null) && (s2 >= 0)) {
                    int s1 = s2 + 1;
                    s2 = path.indexOf('.', s1);
                    if (s2 < 0) {
                        name = path.substring(s1);
                    } else {
                        name = path.substring(s1, s2);
                    }
                    w = w.findWidget(name);
                }
                return w;
            }
        }
        return null;
    }

    void updateAll(Graphics g) {
        // The child graphics is clipped to the widget and disposed even if painting fails.
        // Failures other than ThreadDeath are printed and do not stop the caller.
        Graphics child = g.create(x, y, width, height);
        try {
            child.translate(tx, ty);
            try {
                child.setFont(font);
                child.setColor(foreground);
                update(child);
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } finally {
            child.dispose();
        }
    }

    /**
     * @see PlayerPanel#gotoPage
     */
    public void gotoPage(String pageid) {
        Widget parent = this.parent;
        if (parent != null) {
            parent.gotoPage(pageid);
        }
    }

    /**
     * @see PlayerPanel#gotoPage
     */
    public void gotoPage(String widget, String pageid) {
        Widget w = getWidget(widget);
        if (w != null) {
            w.gotoPage(pageid);
        }
    }

    /**
     * Repaint the given area of the parent.
     */
    public void repaintParent(long tm, int x, int y, int width, int height) {
        Widget parent = this.parent;
        if (visible && parent != null) {
            parent.repaint(tm, x, y, width, height);
        }
    }

    /**
     * Inherit foreground from parent.
     */
    void inheritForeground() {
        // This needs a non-null parent. The walk down stops at any widget whose value is already
        // the same, so a subtree that overrides the color is not walked.
        Color f = (wForeground != null) ? wForeground : parent.foreground;
        if (!f.equals(foreground)) {
            foreground = f;
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.inheritForeground();
                }
            }
        }
    }

    /**
     * Returns the foreground color for selected items.
     */
    public Color getSelForeground() {
        Presentation pres = getPresentation();
        if (pres != null) {
            return pres.getSelForeground();
        }
        return Color.white;
    }

    /**
     * Bring widget to enabled state.
     */
    public void enable() {
        setDisabled(false);
    }

    /**
     * Bring widget out of enabled state.
     */
    public void disable() {
        setDisabled(true);
    }

    /**
     * @see Widget#disable
     */
    public void disable(boolean cond) {
        if (disabled != cond) {
            disabled = cond;
            repaint();
        }
    }

    /**
     * Return true is widget is visible.
     * @see     Widget#visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns a clone of this component.
     * @return a clone of this component
     */
    public Object clone() {
        // A widget is copied by freezing and thawing it with the presentation's class loader.
        // Without a presentation or loader it returns null.
        if (getPresentation() != null) {
            URLClassLoader loader = getPresentation().getURLClassLoader();
            if (loader != null) {
                PersistentState ctx = new PersistentState();
                if (loader != null) {
                    ctx.setClassLoader(loader);
                }
                return (Widget)ctx.thaw(ctx.freeze(this));
            }
        }
        return null;
    }

    /**
     * Layout the components of the widget.
     *
     * @see     WidgetLayoutMgr
     */
    public void layout() {
        // An installed layout manager replaces the attachment layout completely.
        if (layoutMgr != null) {
            layoutMgr.layout(this);
        } else {
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget child = widgets[i];
                int x1 = child.x;
                int y1 = child.y;
                int x2 = x1 + child.width;
                int y2 = y1 + child.height;
                // An attachment of 10000 or more means that side is not attached. With both west
                // and east set, the child stretches: in a parent 300 wide, west=10 and east=20
                // give x1=10 and x2=280, so the width is 270. With only one side set, the child
                // keeps its width and is pinned to that side.
                if (child.west < DETACHED) {
                    if (child.east < DETACHED) {
                        x1 = child.west;
                        x2 = width - child.east;
                    } else {
                        x1 = child.west;
                        x2 = x1 + child.width;
                    }
                } else if (child.east < DETACHED) {
                    x2 = width - child.east;
                    x1 = x2 - child.width;
                }
                if (child.north < DETACHED) {
                    if (child.south < DETACHED) {
                        y1 = child.north;
                        y2 = height - child.south;
                    } else {
                        y1 = child.north;
                        y2 = y1 + child.height;
                    }
                } else if (child.south < DETACHED) {
                    y2 = height - child.south;
                    y1 = y2 - child.height;
                }
                // Widths and heights are floored at 0 because opposing attachments can cross when
                // the parent is narrow, for example west=200, east=200 in a parent 300 wide.
                child.setBounds(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
            }
        }
    }

    /**
     * Appends the parameter string representing the state of this widget
     * to the buffer. This string is useful for debugging.
     */
    public void paramString(StringBuffer b) {
        if (name != null) {
            b.append(name);
            b.append(',');
        }
        b.append(x);
        b.append(',');
        b.append(y);
        b.append(',');
        b.append(width);
        b.append('x');
        b.append(height);
        if ((tx != 0) || (ty != 0)) {
            b.append(",tx=");
            b.append(tx);
            b.append(",ty=");
            b.append(ty);
        }
        if (north != DETACHED) {
            b.append(",n=");
            b.append(north);
        }
        if (east != DETACHED) {
            b.append(",e=");
            b.append(east);
        }
        if (south != DETACHED) {
            b.append(",s=");
            b.append(south);
        }
        if (west != DETACHED) {
            b.append(",w=");
            b.append(west);
        }
        if (tip != null) {
            b.append(",tip=");
            b.append(tip);
        }
        if (!visible) {
            b.append(",hidden");
        }
        if (parent == null) {
            b.append(",noparent");
        }
        if (editor != null) {
            b.append(",editor");
        }
        if (!valid) {
            b.append(",invalid");
        }
        b.append(transparent ? ",transparent" : ",opaque");
    }

    /**
     * Check if the widget is showing on screen.
     */
    public boolean isShowing() {
        if (visible) {
            Widget parent = this.parent;
            // A widget is showing only if every widget up to the root is visible and the root's
            // override says so. A widget with no parent is never showing.
            return (parent != null) ? parent.isShowing() : false;
        } else {
            return false;
        }
    }

    /**
     * Inherit font from parent.
     */
    protected void inheritFont() {
        // A font change also invalidates, because text sizes and therefore the layout may change.
        Font f = (wFont != null) ? wFont : parent.font;
        if (!f.equals(font)) {
            font = f;
            invalidate();
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.inheritFont();
                }
            }
        }
    }

    /**
     * Inherit hilite from parent.
     */
    void inheritHilite() {
        Color f = (wHilite != null) ? wHilite : parent.hilite;
        if (!f.equals(hilite)) {
            hilite = f;
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.inheritHilite();
                }
            }
        }
    }

    /**
     * Return true is widget is disabled.
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Override this method to handle mouseUp event.
     */
    public boolean mouseUp(Event e, int x, int y) {
        return false;
    }

    /**
     * Destroy the widget.
     * Your should override this method to dispose system resources
     * attach to this widget.
     */
    public void destroy() {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Returns the frame containing the widget. A widget has a frame
     * when it is inside a <code>PlayerPanel</code>.
     * @return the frame containing the widget, or <code>null</code>
     * if the widget is not in a frame.
     *
     * @see PlayerPanel
     */
    public Frame getPlayerFrame() {
        Component panel = getPlayerPanel();
        if (panel == null) {
            return null;
        }

        Container parent = panel.getParent();
        // This climbs the AWT container chain from the player panel to the first Frame, and
        // returns null if there is none.
        while ((parent != null) && !(parent instanceof Frame)) {
            if (parent instanceof Component) {
                parent = ((Component)parent).getParent();
            } else {
                return null;
            }
        }
        return (parent != null) ? (Frame)parent : null;
    }

    /**
     * Returns true if the widget may be get the focus.
     */
    public boolean focusInterest() {
        return false;
    }

    /**
     * Move the widget to the top of widgets list of his parent.
     */
    public void toFront() {
        Widget parent = this.parent;
        if (parent != null) {
            parent.toFront(this);
        }
    }


    /**
     * Move the widget to the top of widgets list.
     * @param w the widget to move to the top
     */
    public void toFront(Widget w) {
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i] == w) {
                // The widget is moved to the end of the list, which is painted last and so drawn
                // on top. For example, [a,w,b] becomes [a,b,w].
                System.arraycopy(widgets, i + 1, widgets, i, nwidgets - (i + 1));
                widgets[nwidgets - 1] = w;
                invalidate();
                repaint(0L, w.x, w.y, w.width, w.height);
                break;
            }
        }
    }

    /**
     * Override this method to handle keyUp event.
     * @param e the event.
     * @param k the key which is released.
     */
    public boolean keyUp(Event e, int k) {
        return false;
    }

    /**
     * Gets the font metrics for the specified font.
     * @return the font metrics for this font.
     * @param font the font.
     */
    public FontMetrics getFontMetrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    /**
     * Get current layout manager for this widget
     */
    public WidgetLayoutMgr getLayoutMgr() {
        return layoutMgr;
    }

    /**
     * Set layout manager manually.  This overrides the layout manager
     * read from the properties.
     */
    public void setLayoutMgr(WidgetLayoutMgr mgr) {
        layoutMgr = mgr;
        invalidate();
    }

    /**
     * Start the widget and all its subwidgets.
     */
    void startAll() {
        // Only visible widgets start. A hidden subtree starts later from show(true). The widget
        // starts before its children.
        if (visible) {
            try {
                start();
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.startAll();
                }
            }
        }
    }

    /**
     * @see marimba.persist.PropertyObject
     */
    public void getProperties(PropertyList pl) {
        pl.setString("script", wScript, null);
        pl.setByteArray("clazz", clazz, null);
        pl.setString("name", name, null);
        pl.setString("tip", tip, null);
        pl.setFont("tipFont", tipFont, null);
        pl.setInteger("x", x, 0);
        pl.setInteger("y", y, 0);
        pl.setInteger("width", width, 0);
        pl.setInteger("height", height, 0);
        pl.setInteger("north", north, DETACHED);
        pl.setInteger("east", east, DETACHED);
        pl.setInteger("south", south, DETACHED);
        pl.setInteger("west", west, DETACHED);
        pl.setBoolean("visible", visible, true);
        pl.setFont("font", wFont, null);
        pl.setColor("foreground", wForeground, null);
        pl.setColor("background", wBackground, null);
        pl.setColor("hilite", wHilite, null);
        pl.setObject("layoutmgr", layoutMgr, null);
        pl.setString("locale", locale, null);
        pl.setString("encoding", encoding, null);
        getChildProperties(pl);
    }

    /**
     * @see marimba.persist.PropertyObject
     */
    public void setProperties(PropertyList pl) {
        // Any property load forces a fresh layout at the next validate.
        valid = false;
        script = wScript = pl.getString("script", null);
        clazz = pl.getByteArray("clazz", null);
        name  = pl.getString("name", null);
        tip = pl.getString("tip", null);
        tipFont = pl.getFont("tipFont", null);
        north = pl.getInteger("north", DETACHED);
        east  = pl.getInteger("east", DETACHED);
        south = pl.getInteger("south", DETACHED);
        west  = pl.getInteger("west", DETACHED);

        // The bounds are set without repaint. Because the attachments were read just before,
        // reshape rewrites them from the new bounds if the widget has a parent.
        setBounds(pl.getInteger("x", 0), pl.getInteger("y", 0),
                  pl.getInteger("width", 0), pl.getInteger("height", 0),
                  false);

        visible = pl.getBoolean("visible", true);
        wFont = pl.getFont("font", null);
        wForeground = pl.getColor("foreground", null);
        wBackground = pl.getColor("background", null);
        wHilite = pl.getColor("hilite", null);
        // With no own font, this resets to defaultFont rather than the parent's font. initAll
        // later picks up the inherited value once the widget is attached.
        font = (wFont != null) ? wFont : defaultFont;
        foreground = (wForeground != null) ? wForeground : foreground;
        background = (wBackground != null) ? wBackground : background;
        hilite     = (wHilite != null) ? wHilite : hilite;
        layoutMgr = (WidgetLayoutMgr)pl.getObject("layoutmgr", null);
        locale = pl.getString("locale", null);
        encoding = pl.getString("encoding", null);

        // Null entries in the stored list are dropped. The loop runs from the end so each
        // arraycopy shifts only slots that are already filled and nwidgets shrinks in step. For
        // example, [a,null,b] becomes [a,b] with nwidgets=2.
        Object widgets[] = pl.getObjectArray("widgets", null);
        if ((widgets == null) || (widgets.length == 0)) {
            nwidgets = 0;
            this.widgets = null;
        } else {
            this.widgets = new Widget[this.nwidgets = widgets.length];
            for (int i = nwidgets ; i-- > 0 ;) {
                Widget widget = (Widget)widgets[i];
                if (widget == null) {
                    System.arraycopy(this.widgets, i + 1, this.widgets, i, --nwidgets - i);
                } else {
                    this.widgets[i] = widget;
                    // The parent link is set directly, with no init or start; applyProperties does
                    // those when the widget is attached.
                    widget.parent = this;
                }
            }
        }
    }

    /**
     * Stop the widget and all its subwidgets.
     */
    void stopAll() {
        // Children stop before the widget itself, which is the reverse of startAll. A tip still
        // showing is cleared first.
        if (visible) {
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.stopAll();
                }
            }
            if (wTip != null) {
                wTip = null;
                clearPopups();
            }
            try {
                stop();
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Initialize the widget. This method is called by initAll()
     * before the widget is started.
     */
    public void init() {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Returns the player panel for this component.
     */
    public PlayerPanel getPlayerPanel() {
        Widget parent = this.parent;
        return parent != null ? parent.getPlayerPanel() : null;
    }

    /**
     * Gets the location of this component in the form of a point
     * specifying the component's top-left corner. The location will
     * be indicated in the coordinate space of the component's parent.
     * @return  an point indicating the component's top-left corner.
     * @see     marimba.gui.Widget#location
     */
    public Point getLocation() {
        return location();
    }
    
    /**
     * Gets the location of this component in the form of a point
     * specifying the component's top-left corner. The location will
     * be indicated in the coordinate space of the component's parent.
     * @return  an point indicating the component's top-left corner.
     * @see     marimba.gui.Widget#getLocation
     */
    public Point location() {
        return new Point(x, y);
    }

    /**
     * Moves the component to a new location. The top-left corner of
     * the new location is specified by x and y, and the new location
     * is given in the coordinate space of this component's parent.
     * @param x the x coordinate of the new location.
     * @param y the y coordinate of the new location.
     * @see     marimba.gui.Widget#move
     */
    public void setLocation(int x, int y) {
        move(x, y);
    }

    /**
     * Stop the widget. This method is called by stopAll().
     * <p>This implementation does nothing. It should be overriden by widget implementations.
     */
    public void stop() {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Translate the component to a new position.
     * @param x the x coordinate of translation
     * @param y the y coordinate of translation
     */
    public void rmove(int x, int y) {
        setBounds(this.x + x, this.y + y, width, height);
    }

    /**
     * Set the widget transparency.
     */
    protected void setTransparent(boolean t) {
        if (transparent != t) {
            transparent = t;
            repaintParent(0L, x, y, width, height);
        }
    }


    /**
     * Append given widget to widgets list.
     */
    public void add(Widget w) {
        add(nwidgets, w);
    }

    /**
     * Insert given widget into widgets list at given position.
     * @see marimba.gui.Widget#remove(Widget)
     */
    public void add(int idx, Widget w) {
        // A widget is taken from its old parent first, so it is never in two lists. That remove
        // can stop and destroy it, and init runs again below.
        if (w != null) {
            if (w.parent != null) {
                w.parent.remove(w);
            }
            // Out-of-range indices are clamped, so add(-5, w) inserts first and a large index
            // appends.
            if (idx < 0) {
                idx = 0;
            } else if (idx > nwidgets) {
                idx = nwidgets;
            }
            // The list starts with 4 slots and doubles when full: 4, 8, 16 and so on.
            if (widgets == null) {
                widgets = new Widget[4];
            } else if (nwidgets == widgets.length) {
                Widget newlist[] = new Widget[nwidgets * 2];
                System.arraycopy(widgets, 0, newlist, 0, nwidgets);
                widgets = newlist;
            }
            // Later entries shift up one slot to open index idx. nwidgets is increased in the same
            // expression.
            System.arraycopy(widgets, idx, widgets, idx + 1, nwidgets++ - idx);
            widgets[idx] = w;
            invalidate();
            repaint(0L, w.x, w.y, w.width, w.height);
            w.parent = this;
            //  Once attached to a player panel, the added widget has to be
            //  initialized and started here.
            if (getPlayerPanel() != null) {
                w.initAll();
                if (w.isShowing()) {
                    w.startAll();
                }
            }
        }
    }

    /**
     * Start the widget. This method is called by startAll().
     * <p>This implementation does nothing. It should be overriden by widget implementations.
     */
    public void start() {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Translate widget's graphics drawn in-place.
     * @param x the x coordinate of translation
     * @param y the y coordinate of translation
     */
    public void rscroll(int x, int y) {
        scroll(tx + x, ty + y);
    }

    /**
     * Returns the name of the widget.
     * @return the name of the widget.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the widget to the specified name.
     * @param name the new name of the widget.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets an image.
     * @param name the url of the image
     */
    public Image getImage(String name) {
        Presentation p = getPresentation();
        return (p != null) ? p.getImage(name) : null;
    }

    /**
     * Returns the deepest child widget at the specified location.
     * Hidden widgets are ignored.
     * @param x an x-coordinate
     * @param y a y-coordinate
     * @return the deepest widget which contains the specified point.
     * @see Widget#contains
     * @see Widget#visible
     */
    public Widget locateWidget(int x, int y) {
        // Children are searched from the last to the first, so the topmost visible match wins.
        // This widget is returned when the point is inside it but in no child, and null when the
        // point is outside it.
        x -= this.x;
        y -= this.y;
        if (x >= 0 && y >= 0 && x < width && y < height) {
            x -= tx;
            y -= ty;
            for (int i = nwidgets ; i-- > 0 ; ) {
                Widget w = widgets[i];
                if (w != null) {
                    if (w.visible && w.contains(x, y)) {
                        Widget l = w.locateWidget(x, y);
                        return (l != null) ? l : w;
                    }
                }
            }
            return this;
        }
        return null;
    }

    /**
     * Method to override to deal with keyboard input.
     * @param e the event.
     * @param k the key.
     */
    public boolean keyDown(Event e, int k) {
        return false;
    }

    /**
     * Returns true if the widget has focus.
     */
    public boolean hasFocus() {
        return focus;
    }

    /**
     * Request the focus to the widget.
     */
    public void requestFocus() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            pp.requestFocus(this);
        }
    }

    /**
     * Returns the background color of this component.
     * @return the background color.
     * @see Widget#setBackground
     */
    public Color getBackground() {
        if (background == null) {
            return wBackground;
        } else {
            return background;
        }
    }

    /**
     * Sets the background color of the widget to the specified color.
     * @param c The color to be used for the background color.
     * @see     Widget#getBackground
     */
    public void setBackground(Color c) {
        // Passing null clears the widget's own value so the parent's is inherited again when
        // attached.
        if ((wBackground != c) && ((wBackground == null) || (!wBackground.equals(c)))) {
            wBackground = c;
            if (getPlayerPanel() != null) {
                inheritBackground();
                repaint();
            }
        }
    }

    /**
     * Returns the parent containing the widget.
     * @return the parent containing the widget.
     */
    public Widget getParent() {
        return parent;
    }

    /**
     * If the widget is transparent, repaints of its area go through the parent.
     * @return true if the widget is transparent.
     * @see Widget#repaint
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Method to override to update the widget.
     * This method is called when a widget is displayed.
     * From your paint method, you can get the present graphics by
     * doing a translate to the coordinate of the widget. Use tx and ty
     * to get the offset.
     * @param g the graphics context to use for painting.
     * @param x the x coordinate of the upper left corner of the clipping region
     * @param y the y coordinate of the upper left corner of the clipping region
     * @param width the width of the clipping region
     * @param height the height of the clipping region
     * @see     Widget#repaint
     */
    public void paint(Graphics g, int x, int y, int width, int height) {
        paint(g);
    }

    /**
     * Method to override to update the widget.
     * This method is called when a widget is displayed.
     * From your paint method, you can get the present graphics by
     * doing a translate to the coordinate of the widget. Use tx and ty
     * to get the offset.
     * @param g the graphics context to use for painting.
     * @see     Widget#repaint
     */
    public void paint(Graphics g) {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Calls the widgets paint method to redraw the widget.
     */
    public void repaint() {
        // The area is given in scrolled coordinates, so (-tx,-ty) is the visible top-left corner
        // of the widget.
        repaint(0L, -tx, -ty, width, height);
    }

    /**
     * This is the new method for making a widget visible or invisible.
     * <code>setVisible(true)</code> is equivalent to <code>show()</code>.
     * <code>setVisible(false)</code> is equivalent to <code>hide()</code>.
     * @see #show
     * @see #hide
     */
    public void setVisible(boolean b) {
        show(b);
    }

    /**
     * Calls the widgets paint method to redraw the widget in tm milliseconds.
     * @param tm the maximum time in milliseconds before update
     */
    public void repaint(long tm) {
        repaint(tm, -tx, -ty, width, height);
    }

    /**
     * Calls the widgets update method to redraw the specified rectangle.
     * The <code>x</code>, <code>y</code>, <code>width</code>,
     * and <code>height</code> parameters specify a rectangle
     * that will be redrawned.
     * @param x the x coordinate of the upper left corner of the rectangle to redraw.
     * @param y the y coordinate of the upper left corner of the rectangle to redraw.
     * @param width the width of the rectangle to redraw.
     * @param height the height of the rectangle to redraw.
     * @see     Widget#update
     */
    public void repaint(int x, int y, int width, int height) {
        repaint(0L, x, y, width, height);
    }

    /**
     * Calls the widgets paint method to redraw the specified rectangle
     * in tm milliseconds.
     * The <code>x</code>, <code>y</code>, <code>width</code>,
     * and <code>height</code> parameters specify a rectangle
     * that will be redrawned.
     * @param tm the maximum time in milliseconds before update
     * @param x the x coordinate of the upper left corner of the rectangle to redraw.
     * @param y the y coordinate of the upper left corner of the rectangle to redraw.
     * @param width the width of the rectangle to redraw.
     * @param height the height of the rectangle to redraw.
     * @see     Widget#update
     */
    public void repaint(long tm, int x, int y, int width, int height) {
        // The request is clipped to this widget's bounds and moved into the parent's coordinates
        // before it is passed up. For example, with tx=0, width=50 and a request at x=-10 with
        // width 30, the visible part becomes x1=0 with width 20. Nothing is passed up when either
        // clipped side ends at zero or below.
        Widget parent = this.parent;
        if (visible && (parent != null)) {
            int x1 = x + tx;

            if (x1 < 0) {
                width += x1;
                x1 = 0;
            }
            // When the clipped area starts at or past the right edge, the width becomes 0 and
            // nothing is repainted.
            if (x1 + width > this.width) {
                width = (x1 < this.width) ? this.width - x1 : 0;
            }
            if (width > 0) {
                int y1 = y + ty;

                if (y1 < 0) {
                    height += y1;
                    y1 = 0;
                }
                if (y1 + height > this.height) {
                    height = (y1 < this.height) ? this.height - y1 : 0;
                }
                if (height > 0) {
                    // A transparent widget lets the parent repaint the area, so whatever shows
                    // through is redrawn too. An opaque widget takes the narrower path, which can
                    // stop at this widget unless a sibling above it overlaps the area.
                    if (transparent) {
                        parent.repaint(tm, this.x + x1, this.y + y1, width, height);
                    } else {
                        parent.repaint(tm, this, this, this.x + x1, this.y + y1, width, height);
                    }
                }
            }
        }
    }

    /**
     * Repaints an area of an opaque widget; if a visible sibling after
     * <code>to</code> overlaps the area, the whole area is repainted instead.
     * @param from the opaque widget to repaint
     * @param to the subwidget the request comes through
     */
    void repaint(long tm, Widget from, Widget to, int x, int y, int width, int height) {
        // This does the same clipping as the public repaint. The sibling check below applies at
        // each level on the way up toward the root.
        Widget parent = this.parent;
        if (visible && (parent != null)) {
            int x1 = x + tx;

            if (x1 < 0) {
                width += x1;
                x1 = 0;
            }
            if (x1 + width > this.width) {
                width = (x1 < this.width) ? this.width - x1 : 0;
            }
            if (width > 0) {
                int y1 = y + ty;

                if (y1 < 0) {
                    height += y1;
                    y1 = 0;
                }
                if (y1 + height > this.height) {
                    height = (y1 < this.height) ? this.height - y1 : 0;
                }
                if (height > 0) {
                    // Skip past the child the request came through. Only widgets after it in the
                    // list are painted above it.
                    int i = 0;
                    while ((i < nwidgets) && (widgets[i++] != to)) {
                    }
                    while (i < nwidgets) {
                        Widget w = widgets[i++];
                        // A visible sibling above the area hides part of it, so the plain repaint
                        // is used at this level and the opaque shortcut is dropped.
                        if (w.visible && w.overlap(x1, y1, width, height)) {
                            parent.repaint(tm, this.x + x1, this.y + y1, width, height);
                            return;
                        }
                    }
                    // No sibling covers the area, so keep forwarding, with this widget as the new
                    // "to" for the parent's sibling search.
                    parent.repaint(tm, from, this, this.x + x1, this.y + y1, width, height);
                }
            }
        }
    }

    /**
     * Gets the size of this component.
     * @return a dimension indicating this component's size.
     * @see     marimba.gui.Widget#getSize
     * @see     marimba.gui.Widget#setSize
     */
    public Dimension size() {
        return new Dimension(width, height);
    }

    /**
     * Resizes the component to the specified size.
     * @param d The dimension specifying the new size
     *          of the component.
     * @see     marimba.gui.Widget#setSize
     * @see     marimba.gui.Widget#size
     */
    public void resize(Dimension d) {
        setBounds(x, y, d.width, d.height);
    }

    /**
     * Resizes the component to the specified size.
     * @param width The new width of the component in pixels.
     * @param height The new height of the component in pixels.
     * @see     marimba.gui.Widget#setSize
     * @see     marimba.gui.Widget#size
     */
    public void resize(int width, int height) {
        setBounds(x, y, width, height);
    }

    /**
     * Returns the color used to draw the focus.
     */
    public Color getFocusColor() {
        // The focus is drawn black unless the presentation background is black, in which case it
        // is drawn light gray for contrast. A presentation is required.
        if (!getPresentation().getBackground().equals(Color.black)) {
            return Color.black;
        }
        return Color.lightGray;
    }

    /**
     * Shows the widget.
     * @see Widget#hide
     */
    public void show() {
        setVisible(true);
    }

    /**
     * Shows the component.
     * @param b if <code>true</code>, shows the component; otherwise, hides the component.
     * @see Widget#hide
     */
    public void show(boolean b) {
        // When showing, visible is set first because isShowing and startAll do nothing while it is
        // false.
        if (b) {
            if (!visible) {
                Widget p = parent;
                if (p != null) {
                    p.invalidate();
                }
                visible = true;
                if (isShowing()) {
                    startAll();
                }
                repaintParent(0L, x, y, width, height);
            }
        } else {
            if (visible) {
                Widget p = parent;
                if (p != null) {
                    p.invalidate();
                }
                // When hiding, stop and repaint come before clearing visible. stopAll, isShowing
                // and repaintParent all skip a widget that is not visible, so the area would
                // otherwise never be erased.
                if (isShowing()) {
                    stopAll();
                }
                repaintParent(0L, x, y, width, height);
                visible = false;
            }
        }
    }

    /**
     * Set north/east/south/west attachment.
     */
    public void setAttach(int n, int e, int s, int w) {
        // Negative attachments are raised to 0, which also makes the side attached. Values of
        // 10000 or more leave it unattached.
        north =  (n >= 0) ? n : 0;
        east = (e >= 0) ? e : 0;
        south = (s >= 0) ? s : 0;
        west = (w >= 0) ? w : 0;
    }

    /**
     * Clear the popup window associated with the widget.
     * @see     PopupWidget
     */
    public void clearPopups() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            pp.clearPopups(this);
        }
    }

    /**
     * Override this method to handle mouseDrag event.
     */
    public boolean mouseDrag(Event e, int x, int y) {
        return false;
    }

    /**
     * Return the Editor property.
     * @see     Widget#setEditor
     */
    public String getEditor() {
        return null;
    }

    /**
     * Set the Editor property.
     * @see     Widget#getEditor
     */
    public void setEditor(Object editor) {
        if (this.editor != editor) {
            this.editor = editor;
            repaint();
        }
    }

    /**
     * Sets the text of this widget to the specified
     * text.
     * @param s the new text for this widget if it can have any text.
     */
    public void setText(String s) {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Sets the text of the widget to the specified text.
     * @param name the name of the widget to set the text of.
     * @param text the new text of the widget.
     */
    public void setText(String name, String text) {
        Widget w = getWidget(name);
        if (w != null) {
            w.setText(text);
        }
    }

    /**
     * Gets the text of the widget.
     * @return the text of the widget.
     */
    public String getText() {
        // Operation not implemented.
        // Override for definition.
        return null;
    }

    /**
     * Get the text of the widget.
     * @param name the name of the widget to get the text of.
     * @return the text of the widget.
     */
    public String getText(String name) {
        Widget w = getWidget(name);
        return (w == null) ? null : w.getText();
    }

    /**
     * Override this method to handle mouseEnter event.
     */
    public boolean mouseEnter(Event e, int x, int y) {
        return false;
    }

    /**
     * Gets the bounds of this component in the form of a point
     * specifying the component's top-left corner and a dimension
     * indicating the component's size. The location will be indicated
     * in the coordinate space of this component's parent.
     *
     * @return  a rectangle indicating this component's bounding box.
     * @see     marimba.gui.Widget#location
     * @see     marimba.gui.Widget#size
     */
    public Rectangle bounds() {
        return new Rectangle(x, y, width, height);
    }

    /**
     * Invalidates the widget, indicating that it needs to be layed out.
     */
    public void invalidate() {
        valid = false;
    }

    /**
     * Gets the focus.
     * @return the widget that has the focus, or <code>null</code> if
     * no widget has the focus.
     * @see Widget#requestFocus
     */
    public Widget currentFocus() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            return pp.currentFocus();
        }
        return null;
    }

    /**
     * Clears the focus.
     */
    public void clearFocus() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            pp.requestFocus((Widget)null);
        }
    }

    /**
     * Lists this component to System.out.
     * @see     marimba.gui.Widget#list(java.io.PrintStream, int)
     */
    public void list() {
        list(System.out, 0);
    }

    /**
     * List this component to given stream and indentation.
     *
     * @param stream stream to list to
     * @param indent number of indentation levels in front of listing
     * @see     marimba.gui.Widget#list()
     */
    public void list(PrintStream stream, int indent) {
        for (int i = 0 ; i < indent ; i++) {
            stream.print("  ");
        }
        stream.println(toString());
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w == null) {
                for (int j = 0 ; j < indent ; j++) {
                    stream.print("  ");
                }
                stream.println("null");
            } else {
                w.list(stream, indent + 1);
            }
        }
    }

    /**
     * Returns all widgets at the specified location.
     * @param x an x coordinate
     * @param y a y coordinate
     * @return all widgets which contain the specified point.
     */
    public Vector getWidgetsAt(int x, int y) {
        Vector v = new Vector();
        locateWidgets(v, x, y);
        return v;
    }

    /**
     * Returns all widgets at the specified location.
     * @param p the location to look for widgets
     * @return all widgets which contain the specified point.
     */
    public Vector getWidgetsAt(Point p) {
        return getWidgetsAt(p.x, p.y);
    }

    /**
     * Return list of widgets within given bounds.
     *
     * @param x coordinate of bounds
     * @param y coordinate of bounds
     * @param width width of bounds
     * @param height height of bounds
     * @see Widget#inside
     */
    public Vector getWidgetsAt(int x, int y, int width, int height) {
        Vector v = new Vector();
        locateWidgets(v, x, y, width, height);
        return v;
    }

    /**
     * Initialize widget and all their subwidgets.
     */
    void initAll() {
        // This needs a non-null parent. Properties the widget does not set itself are copied from
        // the parent before init, and children are initialised afterwards so they inherit the
        // values just set.
        font                = (wFont != null) ? wFont : parent.font;
        foreground          = (wForeground != null) ? wForeground : parent.foreground;
        background          = (wBackground != null) ? wBackground : parent.background;
        hilite              = (wHilite != null) ? wHilite : parent.hilite;
        try {
            init();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w != null) {
                w.initAll();
            }
        }
    }

    /**
     * Destroy the widget and all their subwidgets.
     */
    void destroyAll() {
        // Children are destroyed before their parent, so a widget's destroy runs after all of its
        // subwidgets are torn down.
        for (int i = 0 ; i < nwidgets ; i++) {
            Widget w = widgets[i];
            if (w != null) {
                w.destroyAll();
            }
        }
        try {
            destroy();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Gets the size of this component.
     * @return a dimension object indicating this component's size.
     * @see     marimba.gui.Widget#setSize
     * @see     marimba.gui.Widget#setBounds
     */
    public Dimension getSize() {
        return size();
    }

    /**
     * Resizes this component so that it has width <code>d.width</code>
     * and height <code>d.height</code>.
     * @param       d The dimension specifying the new size
     * of the component.
     * @see         marimba.gui.Widget#setBounds
     * @see         marimba.gui.Widget#setSize
     */
    public void setSize(Dimension d) {
        resize(d);
    }

    /**
     * Resizes this component so that it has width <code>width</code>
     * and height <code>height</code>.
     * @param       width The new width of this component in pixels.
     * @param       height The new height of this component in pixels.
     * @see         marimba.gui.Widget#setBounds
     * @see         marimba.gui.Widget#getSize
     */
    public void setSize(int width, int height) {
        resize(width, height);
    }

    /**
     * Gets the widget at
     * the specified location.
     * @param x an x coordinate
     * @param y a y coordinate
     * @return the deepest widget which contains the specified point.
     * @see Widget#contains
     * @see Widget#visible
     * @see Widget#locateWidget
     */
    public Widget getWidgetAt(int x, int y) {
        return locateWidget(x, y);
    }

    /**
     * Gets the widget at the specified location.
     * @param p the location given as a point.
     * @see Widget#contains
     * @see Widget#visible
     * @see Widget#locateWidget
     */
     public Widget getWidgetAt(Point p) {
         return getWidgetAt(p.x, p.y);
     }

    /**
     * Get current cursor value.
     */
    public int getCursor() {
        Presentation pres = getPresentation();
        if (pres != null) {
            return pres.getCursor();
        } else {
            return Frame.DEFAULT_CURSOR;
        }
    }

    /**
     * Change the cursor value.
     * @param type one of the constants defined by the <code>Frame</code>
     * class.
     */
    public void setCursor(int type) {
        Presentation pres = getPresentation();
        if (pres != null) {
            pres.setCursor(type);
        }
    }

    /**
     * Resets the cursor.
     */
    public void resetCursor() {
        Presentation pres = getPresentation();
        if (pres != null) {
            pres.resetCursor();
        }
    }

    /**
     * Moves this component to a new location. The top-left corner of
     * the new location will be specified by the <code>x</code>
     * and <code>y</code> parameters; the size stays the same.
     * @param x the x coordinate of the new location.
     * @param y the y coordinate of the new location.
     * @see     marimba.gui.Widget#setBounds
     * @see     marimba.gui.Widget#getLocation
     */
    public void move(int x, int y) {
        setBounds(x, y, width, height);
    }

    /**
     * Moves and resizes this component. The new location of the top-left
     * corner is specified by <code>x</code> and <code>y</code>, and the
     * new size is specified by <code>width</code> and <code>height</code>.
     * @param x the new x-coordinate of this component
     * @param y the new y-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     * @see     marimba.gui.Widget#getBounds
     * @see     marimba.gui.Widget#setLocation
     * @see         marimba.gui.Widget#setSize
     * @see         marimba.gui.Widget#setBounds(int, int, int, int)
     */
    public void reshape(int x, int y, int width, int height) {
        setBounds(x, y, width, height, true);
    }
    
    /**
     * Moves and resizes this component. The new location of the top-left
     * corner is specified by <code>x</code> and <code>y</code>, and the
     * new size is specified by <code>width</code> and <code>height</code>.
     * @param x the new x-coordinate of this component
     * @param y the new y-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     * @param repaint <code>true</code> to repaint after the move
     */
    public void reshape(int x, int y, int width, int height, boolean repaint) {
        // Negative sizes are clamped to 0 before the change test. That way a negative request for
        // a widget that is already 0 wide counts as no change.
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        boolean resized = ((this.width != width) || (this.height != height));
        if (resized || (this.x != x) || (this.y != y)) {
            // Keep the old rectangle so the repaint can cover the union of the old and new areas,
            // which erases the old spot.
            int x1 = this.x;
            int y1 = this.y;
            int x2 = x1 + this.width;
            int y2 = y1 + this.height;
            this.x = x;
            this.y = y;
            if (resized) {
                this.width = width;
                this.height = height;
                // Only a non-empty widget is marked for layout again. A zero-sized one has nothing
                // to arrange.
                if ((width > 0) && (height > 0)) {
                    invalidate();
                }
            }
            Widget parent = this.parent;
            if (parent != null) {
                parent.invalidate();
                if (repaint) {
                    if (x1 > x) {
                        x1 = x;
                    }
                    if (y1 > y) {
                        y1 = y;
                    }
                    if (x2 < x + width) {
                        x2 = x + width;
                    }
                    if (y2 < y + height) {
                        y2 = y + height;
                    }
                    // The 10 ms delay lets several moves that come close together merge into one
                    // repaint of the parent.
                    repaintParent(10L, x1, y1, x2 - x1, y2 - y1);
                }
                // Moving the widget rewrites the sides that are attached, so the next attachment
                // layout keeps the widget where it was put. For example, with parent width 300,
                // x=50 and width 100, east becomes 150. Unattached sides stay at 10000.
                if (width > 0) {
                    if (east < DETACHED) {
                        // This uses the parent's current width, so the stored east margin is only
                        // right for that parent size.
                        east = parent.width - (x + width);
                    }
                    if (west < DETACHED) {
                        west = x;
                    }
                } 
                if (height > 0) {
                    if (north < DETACHED) {
                        north = y;
                    }
                    if (south < DETACHED) {
                        south = parent.height - (y + height);
                    }
                }
            }
        }
    }

    /**
     * Remove itself from parent.
     */
    public void remove() {
        Widget parent = this.parent;
        if (parent != null) {
            parent.remove(this);
        }
    }

    /**
     * Remove component from container.
     * Also stops and destroys the widget if it is attached to a PlayerPanel.
     */
    public void remove(Widget w) {
        if (w != null) {
            for (int i = 0 ; i < nwidgets ; i++) {
                if (widgets[i] == w) {
                    remove(w, i);
                    invalidate();
                    repaint(w.x, w.y, w.width, w.height);
                }
            }
        }
    }

    /**
     * Remove the widget at given index from the widgets list.
     */
    protected void remove(Widget w, int idx) {
        // Stop and destroy run only while attached to a player panel, matching the way add only
        // initialises when attached.
        if (getPlayerPanel() != null) {
            if (w.isShowing()) {
                w.stopAll();
            }
            w.destroyAll();
        }
        w.parent = null;
        // Entries after idx shift down one slot. The slot left free is set to null and the array
        // is dropped when it becomes empty.
        System.arraycopy(widgets, idx + 1, widgets, idx, --nwidgets - idx);
        if (nwidgets == 0) {
            widgets = null;
        } else {
            widgets[nwidgets] = null;
        }
    }

    /**
     * Returns the value of the widget.
     * This implementation returns null; subclasses override it.
     * @return the value as an Object.
     */
    public Object getValue() {
        // Operation not implemented.
        // Override for definition.
        return null;
    }

    /**
     * Sets the widget to disabled.
     * @param disable disabled state of this <code>Widget</code>.
     * @see #disable
     * @see #isDisabled()
     */
    public void setDisabled(boolean disable) {
        disable(disable);
    }

    /**
     * Get the value of a widget.
     * @param name the name of the widget to get the value of
     * @return the value of the widget.
     * @see Widget#getValue
     */
    public Object getValue(String name) {
        Widget w = getWidget(name);
        return (w == null) ? null : w.getValue();
    }

    /**
     * Set the value of the widget.
     * @param value the new value of the widget.
     * @see Widget#setValue(String, Object)
     */
    public void setValue(Object value) {
        // Operation not implemented.
        // Override for definition.
    }

    /**
     * Get the character encoding. Falls back to the parent's or the system
     * encoding, and returns "8859_1" on JDK 1.0 or in an applet.
     */
    public String getEncoding() {
        // On JDK 1.0 or in an applet the encoding is fixed to 8859_1 and the stored value is
        // ignored.
        if (JDK10 || APPLET) {
            return "8859_1";
        }
        try {
            // A null or blank value, or one containing "parent", defers to the parent. The root
            // falls back to the file.encoding system property.
            if ((encoding == null) || (encoding.trim().length() == 0) || (encoding.toLowerCase().indexOf("parent") >= 0)) {
                if (parent == null) {
                    return System.getProperty("file.encoding");
                } else {
                    return parent.getEncoding();
                }
            } else {
                if (encoding.toLowerCase().indexOf("system") >= 0) {
                    return System.getProperty("file.encoding");
                }
                return encoding;
            }
        } catch (SecurityException s) {
            encoding = "8859_1";
        }
        return encoding;
    }

    /**
     * A value containing "system" is stored as the marker "[system]". Any other value is tried on
     * a sample string first, and an unsupported name is reported and treated as "parent".
     */
    public void setEncoding(String encoding) {
        if (!JDK10 && !APPLET) {
            if ((encoding == null) || (encoding.trim().length() == 0) || (encoding.toLowerCase().indexOf("parent") >= 0)) {
                this.encoding = null;
            } else {
                if (encoding.toLowerCase().indexOf("system") >= 0) {
                    this.encoding = "[system]";
                } else {
                    //
                    // check this encoding
                    //
                    try {
                        "test".getBytes(encoding);
                    } catch (UnsupportedEncodingException e) {
                        System.err.println("ERROR: Encoding " + encoding + " not supported.");
                        this.encoding = null;
                        return;
                    }
                    this.encoding = encoding;
                }
            }
        }
    }

    /**
     * Set the value of a widget.
     * @param name the name of the widget to set the value of
     * @param value the new value of the widget.
     * @see Widget#setValue(Object)
     */
    public void setValue(String name, Object value) {
        Widget w = getWidget(name);
        if (w != null) {
            w.setValue(value);
        }
    }

    /**
     * Checks whether this component "contains" the specified point,
     * where <code>x</code> and <code>y</code> are defined to be
     * relative to the coordinate system of the parent.
     * @param x the <i>x</i> coordinate of the point.
     * @param y the <i>y</i> coordinate of the point.
     * @return  true if the point is within the bounding box,
     *        otherwise, false.
     * @see     marimba.gui.Widget#contains
     */
    public boolean inside(int x, int y) {
        // The right and bottom edges are exclusive, so a widget 100 wide contains x from this.x to
        // this.x+99.
        return ((x >= this.x) && (x < this.x + width) && (y >= this.y) && (y < this.y + height));
    }

    /**
     * Checks whether this component lies entirely within the given rectangle,
     * given in the coordinate system of the parent.
     * @param x the <i>x</i> coordinate of the rectangle.
     * @param y the <i>y</i> coordinate of the rectangle.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @return  true if the bounding box is within the rectangle,
     *        otherwise, false.
     * @see     marimba.gui.Widget#inside
     */
    public boolean inside(int x, int y, int width, int height) {
        // This is true only when the given rectangle fully contains this widget. Touching edges
        // count as inside.
        return ((x <= this.x) && (y <= this.y) && (x + width >= this.x + this.width) && (y + height >= this.y + this.height));
    }

    /**
     * Override this method to handle mouseExit event.
     */
    public boolean mouseExit(Event e, int x, int y) {
        return false;
    }

    /**
     * Gets this widget's string representation.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(getWidgetClass().getName());
        b.append('[');
        paramString(b);
        b.append(']');
        return b.toString();
    }

    /**
     * Get locale for parent calculation.
     */
    public Locale getLocale() {
        if (JDK10) {
            return null;
        }
        // A null or blank value, or one containing "parent", defers to the parent, and the root
        // uses the default locale. A value such as "fr_CA_X" gives language fr and country CA.
        if ((locale == null) || (locale.trim().length() == 0) || (locale.toLowerCase().indexOf("parent") >= 0)) {
            if (parent == null) {
                return Locale.getDefault();
            } else {
                return parent.getLocale();
            }
        }
        if ("<default>".equals(locale)) {
            return Locale.getDefault();
        }
        int p1 = locale.indexOf('_');
        if (p1 < 0) {
            return new Locale(locale, "");
        }
        String language = locale.substring(0, p1);
        String rem = locale.substring(p1 + 1, locale.length());
        p1 = rem.indexOf('_');
        if (p1 < 0) {
            return new Locale(language, rem);
        }
        // a variant after the country is ignored
        return new Locale(language, rem.substring(0, p1));
    }

    /**
     * A null locale is stored as "parent", which makes getLocale follow the parent again.
     */
    public void setLocale(Locale newLocale) {
        if (newLocale == null) {
            this.locale = "parent";
        } else {
            this.locale = newLocale.toString();
        }
    }

    /**
     * Translate widget's graphics drawn in-place.
     *
     * @param x the x coordinate of translation
     * @param y the y coordinate of translation
     */
    public void scroll(int x, int y) {
        if ((x != tx) || (y != ty)) {
            tx = x;
            ty = y;
            repaint();
        }
    }

    /**
     * Store the subwidgets into the property list.
     *
     * @see marimba.persist.PropertyObject
     */
    public void getChildProperties(PropertyList pl) {
        pl.setObjectArray("widgets", nwidgets, widgets);
    }

    /**
     * Set new properties.
     */
    public void applyProperties(PropertyList props) {
        // The order matters. Stop, then destroy, then load, then init, then start, so the running
        // widget never sees properties change under it. Both repaints are padded by 2 pixels on
        // every side so any drawing just outside the bounds is cleared too.
        Widget parent = this.parent;
        // These are taken before setProperties, which replaces visible and the child list, so the
        // restart matches the state from before the load.
        boolean initialized = (getPlayerPanel() != null);
        boolean showing = (initialized && isShowing());
        if (parent != null) {
            // The padded area covers a shape that may extend 2 pixels past the bounds both before
            // and after the change.
            repaintParent(10L, x -2, y -2, width +4, height +4);
        }
        if (showing) {
            stopAll();
        }
        if (initialized) {
            destroyAll();
        }
        repaint();
        setProperties(props);
        if (initialized) {
            initAll();
        }
        if (showing) {
            startAll();
        }
        invalidate();
        if (parent != null) {
            parent.invalidate();
            repaintParent(10L, x -2, y -2, width +4, height +4);
        }
    }

    /**
     * Checks whether this component "contains" the specified point,
     * where <code>x</code> and <code>y</code> are defined to be
     * relative to the coordinate system of the parent.
     * @param x the <i>x</i> coordinate of the point.
     * @param y the <i>y</i> coordinate of the point.
     * @return  true if the point is within the bounding box,
     *        otherwise, false.
     * @see     marimba.gui.Widget#inside
     */
    public boolean contains(int x, int y) {
        return inside(x, y);
    }

    /**
    * Checks whether this component "contains" the specified point,
    * where the point's <i>x</i> and <i>y</i> coordinates are defined
    * to be relative to the coordinate system of the parent.
    * @param pt the point
    * @return  true if the point is within the bounding box,
    *        otherwise, false.
    * @see     marimba.gui.Widget#inside
    */
    public boolean contains(Point pt) {
        return contains(pt.x, pt.y);
    }

    /**
     * Gets the font for the widget tip.
     */
    public Font getTipFont() {
        if (tipFont == null) {
            // Tips inside a popup do not inherit, so they use the default tip font.
            if (parent == null || parent instanceof PopupWidget)
                return Tip.tipFont;
            else
                return parent.getTipFont();
        } else
            return tipFont;
    }

    /**
     * Sets the font for the widget tip.
     */
    public void setTipFont(Font font) {
        tipFont = font;
    }

    /**
     * Gets the font of the widget.
     * @return the font of the widget.
     */
    public Font getFont() {
        if (wFont != null) {
            return wFont;
        } else {
            return font;
        }
    }

    /**
     * Sets the font of the widget.
     * @param f the new font of the widget.
     */
    public void setFont(Font f) {
        // The value is stored even while detached. Inheritance and repaint wait until the tree is
        // attached, when initAll applies it.
        if ((wFont != f) && ((wFont == null) || (!wFont.equals(f)))) {
            wFont = f;
            if (getPlayerPanel() != null) {
                inheritFont();
                repaint();
            }
        }
    }

    /**
     * Put focus on the first focusable widget of the presentation.
     */
    public void firstFocus() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            ContainerWidget pres = pp.getPresentation();
            if (pres != null) {
                pres.firstInFocus();
            }
        }
    }

    /**
     * Returns the presentation containing the widget.
     * @return the presentation containing the widget.
     */
    public Presentation getPresentation() {
        Widget parent = this.parent;
        return (parent != null) ? parent.getPresentation() : null;
    }


    /**
     * Returns the default button.
     * @return the default button, or <code>null</code> if no default button exist.
     */
    public Widget getDefaultButton() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            return pp.getDefaultButton();
        }
        return null;
    }

    /**
     * Move the focus to the next widget with focusInterest() true.
     * This method should be overriden for custom next focus selection.
     */
    public void nextFocus() {
        findFocus(true);
    }

    /**
     * Move the focus to the previous widget with focusInterest() true.
     * This method should be overriden for custom previous focus selection.
     */
    public void previousFocus() {
        findFocus(false);
    }

    void findFocus(boolean forward) {
        if (parent != null) {
            parent.findFocus(this, true, forward);
        }
    }

    boolean findFocus(Widget from, boolean up, boolean forward) {
        // Candidates are the visible children in sorted position order. When "from" is not found,
        // or is null, the search starts before the first candidate going forward or after the last
        // going backward.
        FocusCandidate[] sorted = getFocusCandidates();
        int length = sorted.length;
        if (length == 0) {
            return false;
        }
        int idx = length;
        if (from != null) {
            for (idx = 0 ; idx < length ; idx++) {
                if (sorted[idx].widget == from) {
                    break;
                }
            }
        }
        if (idx == length) {
            idx = forward ? -1 : length;
        }

        int inc = forward ? 1 : -1;
        for (int i = idx +inc ; (i >= 0) && (i < length) ; i += inc) {
            Widget w = sorted[i].widget;
            if (w.focusInterest()) {
                // Going backward into a folder first tries the current page's own widgets, so
                // focus lands inside the page rather than on the folder tab.
                if ((w instanceof FolderWidget) && !forward) {
                    Widget cont = ((FolderWidget)w).currentPage();
                    if (cont.findFocus(null, false, forward)) {
                        return true;
                    }
                }
                w.requestFocus();
                return true;
            }
            // A candidate that does not take focus itself is searched for a focusable descendant,
            // and that search does not climb back up.
            if (w.findFocus(null, false, forward)) {
                return true;
            }
        }

        // Propagate the search upwards to the parent.
        if (up) {
            if (this instanceof Presentation) {
                return parent.findFocus(null, false, forward);
            } else {
                return parent.findFocus(this, true, forward);
            }
        }
        return false;
    }

    /**
     * Post an event to the target. If the widget doesn't handle it,
     * the event is translated and passed on to the parent.
     *
     * @param e event.
     */
    public boolean postEvent(Event e) {
        // The parent is read before handleEvent, which may detach this widget. An unhandled event
        // is moved into the parent's coordinates by this widget's offset plus its scroll.
        Widget t = this.parent;
        boolean res = handleEvent(e);
        if (res) {
            return true;
        }
        if (t != null) {
            e.translate(x + tx, y + ty);
            return t.postEvent(e);
        }
        return false;
    }


    /**
     * Gets the foreground color of this component.
     * @return this component's foreground color.
     * @see     marimba.gui.Widget#setForeground
     */
    public Color getForeground() {
        if (foreground == null) {
            return wForeground;
        } else {
            return foreground;
        }
    }

    /**
     * Sets the foreground color of the widget to the specified color.
     * @param c The color to be used for the foreground color.
     * @see     Widget#getForeground
     */
    public void setForeground(Color c) {
        if ((wForeground != c) && ((wForeground == null) || (!wForeground.equals(c)))) {
            wForeground = c;
            if (getPlayerPanel() != null) {
                inheritForeground();
                repaint();
            }
        }
    }

    /**
     * Inherit background from parent.
     */
    void inheritBackground() {
        Color f = (wBackground != null) ? wBackground : parent.background;
        if (!f.equals(background)) {
            background = f;
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget w = widgets[i];
                if (w != null) {
                    w.inheritBackground();
                }
            }
        }
    }

    /**
     * Returns the background color for selected items.
     */
    public Color getSelBackground() {
        Presentation pres = getPresentation();
        if (pres != null) {
            return pres.getSelBackground();
        }
        return new Color(0x00, 0x00, 0x7C);
    }

    /**
     * Handles the event, if it is handled, returns true,
     * otherwise returns false.
     * The default behavior is mouse interaction and tip
     * display.
     *
     * @see Widget#gotFocus
     * @see Widget#lostFocus
     * @see Widget#mouseEnter
     * @see Widget#mouseExit
     * @see Widget#mouseMove
     * @see Widget#mouseDown
     * @see Widget#mouseDrag
     * @see Widget#mouseUp
     * @see Widget#keyDown
     * @see Widget#keyUp
     */
    public boolean handleEvent(Event e) {
        switch (e.id) {
          case Event.KEY_PRESS:
		  switch (e.key) {
		  case Event.TAB:
		      // If Control key is down, disregard this TAB press.
		      if (e.controlDown()) {
			  return false;
		      }

	              // move the focus.
		      if (e.shiftDown()) {
	                  previousFocus();
		      } else {
	                  nextFocus();
		      }
                      return true;

		  // ENTER is always consumed, even when there is no default button.
		  case Event.ENTER:
		      Widget w1 = getDefaultButton();
		      if (w1 != null) {
			  w1.requestFocus();
			  w1.action();
		      }
		      return true;

		  case Event.ESCAPE: // escape
		      Widget w2 = getCancelButton();
		      if (w2 != null) {
			  w2.requestFocus();
			  w2.action();
			  return true;
		      }
                      // With no cancel button Escape returns false, so the parent also sees the key.
                      return false;

		  default:
		      return false;
		  }

            case Event.MOUSE_ENTER:
                return mouseEnter(e, e.x, e.y);

            case Event.MOUSE_EXIT:
                return mouseExit(e, e.x, e.y);

            case Event.MOUSE_MOVE:
                return mouseMove(e, e.x, e.y);

            case Event.MOUSE_DRAG:
                return mouseDrag(e, e.x, e.y);
 
            case Event.MOUSE_DOWN:
                return mouseDown(e, e.x, e.y);

            case Event.MOUSE_UP:
                return mouseUp(e, e.x, e.y);


            case Event.ACTION_EVENT:
                return action(e, e.arg);

            // Focus changes repaint first so a focus mark is redrawn whatever the handler returns.
            case Event.GOT_FOCUS:
                repaint();
                return gotFocus(e, e.arg);

            case Event.LOST_FOCUS:
                repaint();
                return lostFocus(e, e.arg);

            case Event.KEY_ACTION:
                return keyDown(e, e.key);

            case Event.KEY_ACTION_RELEASE:
            case Event.KEY_RELEASE:
                return keyUp(e, e.key);

            case REST_EVENT: { // show tip
                PlayerPanel pp = getPlayerPanel();
                // wTip is set by the assignment in the condition. stopAll and the hide-tip case
                // test it to decide whether popups need clearing.
                if ((pp != null) && pp.getTipsEnabled() && ((wTip = getTip(e.x, e.y)) != null)) {
                    new Tip(this, wTip, e.x, e.y, getTipFont());
                    return true;
                }
                break;
            }

            case WAKE_EVENT: { // hide tip
                if (wTip != null) {
                    wTip = null;
                    clearPopups();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Override this method to handle mouseDown event.
     */
    public boolean mouseDown(Event e, int x, int y) {
        return false;
    }

    /**
     * Returns the color used to draw the focus on selected items.
     */
    public Color getSelFocusColor() {
        // Yellow is used unless the selection background is already yellow.
        if (!getSelBackground().equals(Color.yellow)) {
            return Color.yellow;
        }
        return Color.black;
    }

    /**
     * @param e the event.
     * @param arg the arg.
     */
    public boolean action(Event e, Object arg) {
        return false;
    }

    /**
     * Posts an <code>ACTION_EVENT</code> to this component with the widget's value as argument.
     * @see marimba.gui.Widget#handleEvent
     */
    public void action() {
        postEvent(new Event(this, Event.ACTION_EVENT, getValue()));
    }

    /**
     * Override this method to handle mouseMove event.
     */
    public boolean mouseMove(Event e, int x, int y) {
        return false;
    }


   /**
    * Return class of the widget
    */
    public Class getWidgetClass() {
        // Generated subclasses are skipped, first those whose class name starts with "script." and
        // then those starting with "_", so the name of the widget class they extend is reported.
        Class c = getClass();
        while (c.getName().startsWith("script.")) {
            c = c.getSuperclass();
        }
        while (c.getName().startsWith("_")) {
            c = c.getSuperclass();
        }
        return c;
    }

    /**
     * Replace this widget in the widgets list of its parent.
     */
    public void replace(Widget w) {
        Widget parent = this.parent;
        if (parent != null) {
            parent.replace(this, w);
        }
    }

    /**
     * Replace widgets in widgets list
     * @param o original widget
     * @param n new widget
     */
    public void replace(Widget o, Widget n) {
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i] == o) {
                replace(i, n);
                return;
            }
        }
    }

    /**
     * Replace widgets in widgets list
     * @param i index of the old widget
     * @param n new widget
     */
    public void replace(int i, Widget n) {
        // The index is clamped to the last entry. This still reads widgets[i], so the list must
        // not be empty.
        if (n != null) {
            boolean initialized = getPlayerPanel() != null;
            if (i < 0) {
                i = 0;
            } else if (i >= nwidgets) {
                i = nwidgets - 1;
            }
            Widget o = widgets[i];
            if (initialized) {
                if (o.isShowing()) {
                    o.stopAll();
                }
                o.destroyAll();
            }
            // The old widget is detached and its area repainted before the new one goes in, so
            // both rectangles are redrawn.
            o.parent = null;
            widgets[i] = null;
            repaint(o.x, o.y, o.width, o.height);

            //  Detach the new widget from its old parent.
            if (n.parent != null) {
                n.parent.remove(n);
            }
            widgets[i] = n;
            n.parent = this;
            invalidate();
            repaint(n.x, n.y, n.width, n.height);
            if (initialized) {
                n.initAll();
                if (n.isShowing()) {
                    n.startAll();
                }
            }
        }
    }

    /**
     * This method is called repeatedly when an image is being updated.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // The widget repaints once the image is complete. Returning false on abort or error stops
        // further updates.
        if ((flags & ALLBITS) != 0) {
            repaint();
        }
        if ((flags & (ABORT | ERROR)) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Get the hilite color
     */
    public Color getHilite() {
        if (hilite == null) {
            return wHilite;
        } else {
            return hilite;
        }
    }

    /**
     * Sets the hilite color of the widget to the specified color.
     * @param c The color to be used for the hilite color.
     * @see     Widget#getHilite
     */
    public void setHilite(Color c) {
        if ((wHilite != c) && ((wHilite == null) || (!wHilite.equals(c)))) {
            wHilite = c;
            if (getPlayerPanel() != null) {
                inheritHilite();
                repaint();
            }
        }
    }

    /**
     * Update this widget.  Called when a widget needs to be updated.
     */
    public void update(Graphics g) {
        // This paints the whole scrolled area, which starts at (-tx,-ty), and then every child in
        // list order, so later children are drawn over earlier ones.
        paint(g, -tx, -ty, width, height);
        if (nwidgets > 0) {
            for (int i = 0 ; i < nwidgets ; i++) {
                Widget widget = widgets[i];
                if (widget != null) {
                    widget.paintAll(g, -tx, -ty, width, height);
                }
            }
        }
    }

    /**
     * Validates the <code>Widget</code>. Invoked automatically
     * before the widget is painted. Must be called explicitly if the
     * layout of this widget is invalidated.
     * @see Widget#invalidate
     * @see Widget#layout
     * @see Widget#show
     */
    public void validate() {
        // valid is set before layout and set again afterwards, so any invalidate caused by the
        // layout itself is dropped and validate does not loop.
        if (visible && !valid) {
            valid = true;
            layout();
            valid = true;
        }
    }

    /**
     * Returns the global resource key of the resource.
     * @param name the name of the resource
     */
    public String getKey(String name) {
        Presentation pres = getPresentation();
        if (pres != null) {
            return pres.findResourceKey(name, getLocale());
        }
        return name;
    }

    /**
     * Returns the global resource key of the resource.
     * @param name the name of the resource
     * @param ignoreCase ignore case flag
     */
    public String getKey(String name, boolean ignoreCase) {
        Presentation pres = getPresentation();
        if (pres != null) {
            return pres.findResourceKey(name, getLocale(), ignoreCase);
        }
        return name;
    }

    /**
     * Returns the global resources translation.
     * @param name the name of the resource
     */
    public char[] getKey(char[] name) {
        String key = getKey(new String(name));
        if (key != null) {
            return key.toCharArray();
        } else {
            return null;
        }
    }

    /*
     * Returns a sorted array of the widget's visible subwidgets.
     */
    FocusCandidate[] getFocusCandidates() {
        // Hidden children are left out, so focus never moves into a hidden subtree.
        Vector v = new Vector();
        for (int i = 0; i < nwidgets; i++) {
            Widget w = widgets[i];
            if ((w != null) && w.visible) {
                v.addElement(new FocusCandidate(w, w.x, w.y));
            }
        }
        int length = v.size();
        FocusCandidate[] result = new FocusCandidate[length];
        if (length > 0) {
            v.copyInto(result);
            if (length > 1) {
                QuickSort.sort(result, 0, length, null);
            }
        }
        return result;
    }

    /**
     * Returns the bounding rectangle of this component.
     * @return the bounding rectangle for this component
     * @see         marimba.gui.Widget#setBounds
     * @see         marimba.gui.Widget#getLocation
     * @see         marimba.gui.Widget#getSize
     */
    public Rectangle getBounds() {
        return bounds();
    }

    /**
     * Moves and resizes this component. The new location of the top-left
     * corner is specified by <code>x</code> and <code>y</code>, and the
     * new size is specified by <code>width</code> and <code>height</code>.
     * @param x the new x-coordinate of this component
     * @param y the new y-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     * @see     marimba.gui.Widget#getBounds
     * @see     marimba.gui.Widget#setLocation
     * @see         marimba.gui.Widget#setSize
     */
    public void setBounds(int x, int y, int width, int height) {
        reshape(x, y, width, height);
    }
    
    /**
     * Moves and resizes this component. The new location of the top-left
     * corner is specified by <code>x</code> and <code>y</code>, and the
     * new size is specified by <code>width</code> and <code>height</code>.
     * @param x the new x-coordinate of this component
     * @param y the new y-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     * @param repaint <code>true</code> to repaint after the move
     */
    public void setBounds(int x, int y, int width, int height, boolean repaint) {
        reshape(x, y, width, height, repaint);
    }

    /**
     * Method to update widgets within this widget.
     */
    protected void paintAll(Graphics g, int cx, int cy, int cwidth, int cheight) {
        // The clip rectangle comes in the parent's coordinates. It is cut to this widget's bounds
        // and then moved into its scrolled coordinates for paint and for the children. For
        // example, with x=20, tx=0 and a clip at cx=10 with width 30, paint gets ccx=0 with width
        // 20.
        if (visible) {
            int x1 = cx - x;

            if (x1 < 0) {
                cwidth += x1;
                x1 = 0;
            }
            if (x1 + cwidth > width) {
                cwidth = (x1 < width)? width - x1 : 0;
            }
            if (cwidth > 0) {
                int y1 = cy - y;

                if (y1 < 0) {
                    cheight += y1;
                    y1 = 0;
                }
                if (y1 + cheight > this.height) {
                    cheight = (y1 < height)? this.height - y1 : 0;
                }
                if (cheight > 0) {
                    // Layout is brought up to date right before painting, and only for widgets
                    // that actually intersect the clip.
                    validate();
                    Graphics child = g.create(x, y, width, height);
                    try {
                        child.translate(tx, ty);
                        int ccx = x1 - tx;
                        int ccy = y1 - ty;
                        try {
                            child.setFont(font);
                            child.setColor(foreground);
                            paint(child, ccx, ccy, cwidth, cheight);
                        } catch (ThreadDeath t) {
                            throw t;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        if (nwidgets > 0) {
                            for (int i = 0 ; i < nwidgets ; i++) {
                                Widget w = widgets[i];
                                if (w != null) {
                                    w.paintAll(child, ccx, ccy, cwidth, cheight);
                                }
                            }
                        }
                    } finally {
                        child.dispose();
                    }
                }
            }
        }
    }

    /**
     * Remove all subwidgets.
     */
    public synchronized void removeAll() {
        int nwidgetsBefore = nwidgets;
        int r1 = this.width;
        int r2 = this.height;
        int r3 = 0;
        int r4 = 0;
        // The repaint area starts as the inverted rectangle (width, height, 0, 0) and grows to the
        // union of all child bounds. The list is cleared only after every child has been stopped
        // and destroyed.
        for (int i = 0 ; i < nwidgets ; i++) {
            // Notify first, remove second
            Widget w = widgets[i];
            r1 = Math.min(r1, w.x);
            r2 = Math.min(r2, w.y);
            r3 = Math.max(r3, w.x + w.width);
            r4 = Math.max(r4, w.y + w.height);
            PlayerPanel pp = getPlayerPanel();
            if (pp != null) {
                if (w.isShowing()) {
                    w.stopAll();
                }
                w.destroyAll();
            }
            w.parent = null;
        }
        this.widgets = null;
        nwidgets = 0;
        // Repaint only when something was removed. With no children the starting rectangle would
        // be inverted.
        if (nwidgetsBefore != nwidgets) {
            invalidate();
            repaint(r1, r2, r3 - r1, r4 - r2);
        }
    }

    /**
     * Returns the cancel button.
     */
    public CommandButtonWidget getCancelButton() {
        PlayerPanel pp = getPlayerPanel();
        if (pp != null) {
            return pp.getCancelButton();
        }
        return null;
    }

    /**
     * Returns a description of the widget for debugging purposes.
     */
    public String getDescription() {
        String name = this.name;
        String result = getWidgetClass().getName();
        if (name == null) {
            return result;
        } else {
            return result + '[' + name + ']';
        }
    }


    /**
     * Returning -1 from tick is the default for a widget that wants no further timer calls.
     */
    public long tick(long tm, Object v) {
        return -1;
    }

    /**
     * Move the widget to the bottom of widgets list of his parent.
     */
    public void toBack() {
        Widget parent = this.parent;
        if (parent != null) {
            parent.toBack(this);
        }
    }

    /**
     * Move the widget to the bottom of widgets list.
     */
    public void toBack(Widget w) {
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i] == w) {
                // Entries before the widget shift up one slot and it goes to index 0, which is
                // painted first and so drawn underneath. For example, [a,b,w] becomes [w,a,b].
                System.arraycopy(widgets, 0, widgets, 1, i);
                widgets[0] = w;
                invalidate();
                repaint(0L, w.x, w.y, w.width, w.height);
                break;
            }
        }
    }

    /**
     * Gets the tip of the widget.
     * @return the tip of the widget, or <code>null</code> if no tips.
     */
    public String getTip() {
        return tip;
    }

    /**
     * Gets the tip of the widget.
     * @param x x coordinate of mouse position
     * @param y y coordinate of mouse position
     * @return the tip of the widget, or <code>null</code> if no tips.
     */
    public String getTip(int x, int y) {
        return getTip();
    }

    /**
     * Sets the tip of the widget.
     * @param tip The new tip of the widget.
     */
    public void setTip(String tip) {
        this.tip = tip;
        clearPopups();
    }

    /**
     * Gets the preferred size of this component.
     * @return the preferred size of this component
     */
    public Dimension getPreferredSize() {
        return new Dimension(100, 40);
    }

    /**
     * Checks whether the rectangle <code>(x, y, width, height)</code>
     * overlaps this widget's bounds.
     * @param x  a x coordinate stating starting position of rectangle to
     *            check against the widget bounds.
     * @param y  a y coordinate stating starting position of rectangle to
     *            check against the widget bounds.
     * @param width  width of rectangle to check against the widget bounds.
     * @param height  height of rectangle to check against the widget bounds.
     */
    public boolean overlap(int x, int y, int width, int height) {
        // The edges are strict, so rectangles that only share a border do not overlap.
        return ((this.x < x +width) && (this.y < y + height)) &&
               ((this.x + this.width > x) && (this.y + this.height > y));
    }
}
