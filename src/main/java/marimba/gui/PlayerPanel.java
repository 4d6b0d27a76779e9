/*
 * Hosts a player's widget tree inside an AWT panel: a stack of PopupWidgets, whose bottom entry
 * wraps the current Presentation and whose later entries sit on top of it, is kept in `widgets`.
 * Input arrives through the event handler in `evtHandler` and comes back through handleEvent,
 * which routes mouse events to the widget under the pointer, key events to the focus widget and
 * events from embedded AWT components to their AWTWidget. Painting goes either straight through
 * AWT (when GFIX is set) or through evtHandler.repaint, and in both cases ends in update(Graphics,
 * Widget, ...), which draws into the shared BackingStore and then copies the dirty area to the
 * screen. start and stop switch the popups between running and stopped, and setPresentation
 * rebuilds the stack and arms a first paint that gives the new presentation its initial focus.
 */
package marimba.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.util.Vector;

public class PlayerPanel extends Panel implements WidgetConstants {
    static final Font msgFont = new Font("Dialog", Font.BOLD, 14);
    /**
     * Sentinel stored in the evt field of a component event once it has been redirected to an
     * AWTWidget; handleEvent skips events carrying it, so the redirected event is not sent to the
     * widget again when it comes back up to this panel.
     */
    static final Event marker = new Event(null, 0, null);

    /**
     * Static, so one backing store serves every PlayerPanel; update(Graphics, Widget, ...) locks
     * on it while drawing.
     */
    static final BackingStore back = new BackingStore();

    /**
     * When true, repaint requests go through AWT's own repaint/update path; when false they are
     * queued on evtHandler.repaint.
     */
    public boolean GFIX = (NT && JDK10);

    private static Vector unsupportedEncodings = new Vector();
    
    /**
     * Display list of popups, lowest first; only the first nwidgets entries are in use, and index
     * 0 is the root popup built by setPresentation around the presentation.
     */
    protected Presentation presentation;
    protected int nwidgets;
    protected PopupWidget widgets[] = new PopupWidget[4];
    protected boolean tips = true;
    Object context;
    /**
     * True between start() and stop(); while false, added popups stay invisible and update()
     * starts the player on its first draw if AWT reports the panel as showing.
     */
    boolean showing;
    Image iconImg;

    /**
     * Widget that receives keyboard events; it may be set while the panel itself lacks focus, and
     * gotFocus then delivers the pending GOT_FOCUS.
     */
    Widget focusWidget;
    /**
     * Widget that took the last MOUSE_DOWN and gets the following drags and the release; null when
     * no button is held.
     */
    Widget mouseWidget;
    /**
     * Widget currently under the pointer; track() sends it MOUSE_ENTER and MOUSE_EXIT as this
     * changes.
     */
    Widget trackWidget;
    /**
     * While set, mouse events outside this widget are swallowed by handleEvent; drags and key
     * events still pass.
     */
    Widget modalWidget = null;

    /**
     * Set when a presentation is installed; the next paint clears it, starts the popups and gives
     * the presentation its first focus.
     */
    boolean firstUpdate;
    PlayerEventHandler evtHandler;

    /**
     * One-by-one pixel text area added to the panel while the hook is enabled; it holds the AWT
     * keyboard focus and forwards its key events to this panel.
     */
    public hookTextArea hook;
    public boolean hookFocus = false;
    public boolean hookEnabled = false;
    public boolean debugHook = false;

    //
    // Focus handling
    //
    protected void gotFocus() {
        // A focus widget that has stopped showing is dropped instead of getting GOT_FOCUS, so a
        // hidden widget never becomes active again through a panel focus change.
        if (focusWidget != null) {
            if (focusWidget.isShowing()) {
                focusWidget.focus = true;
                focusWidget.handleEvent(new Event(focusWidget, Event.GOT_FOCUS, null));
            } else {
                focusWidget = null;
            }
        }
    }

    /**
     * Only the widget's focus flag changes; focusWidget is kept, so gotFocus can hand focus back
     * to the same widget.
     */
    protected void lostFocus() {
        if (focusWidget != null) {
            focusWidget.focus = false;
            focusWidget.handleEvent(new Event(focusWidget, Event.LOST_FOCUS, null));
        }
    }

    /**
     * Sizes and decorates the enclosing window from the presentation: packs it, applies the
     * resizable flag and title, and for a Frame loads the icon; it does nothing beyond the
     * getParent check when the panel is not inside a Window.
     */
    public void fit() {
        Container    parent = getParent();

        if (parent instanceof Window) {
            Window window = (Window) parent;

            // A plain Window is packed only on PC; a Frame or Dialog is always packed.
            if (PC || parent instanceof Frame || parent instanceof Dialog) {
                window.pack();
            }
            if (PC) {
                if (JDK10) {
                    // Short pause before resizing under JDK 1.0
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {}
                }
                // Preferred size of the window after pack, which in turn asks this panel's
                // getPreferredSize, that is the presentation's size.
                window.resize(window.preferredSize());
            }
        }
        if (parent instanceof Frame) {
            Frame frame = (Frame) parent;

            frame.setResizable(presentation.isResizable());
            if (presentation.title != null) {
                frame.setTitle(presentation.getKey(presentation.title));
            }
            if (presentation.icon != null) {
                iconImg = presentation.getImage(presentation.icon);
                // prepareImage returns true only if the icon is already fully loaded; otherwise
                // this panel is the observer and imageUpdate sets the icon once all bits arrive.
                if (iconImg != null && getToolkit().prepareImage(iconImg, -1, -1, this)) {
                    frame.setIconImage(iconImg);
                }
            }
        } else if (parent instanceof Dialog) {
            Dialog dialog = (Dialog) parent;

            dialog.setResizable(presentation.isResizable());
            if (presentation.title != null) {
                dialog.setTitle(presentation.getKey(presentation.title));
            }
        }
    }

    public BackingStore getBackingStore() {
        return back;
    }

    public void setPaintInSeparateThread(boolean paintInSeparateThread) {
        setGFIX(paintInSeparateThread);
    }

    //
    // setGFIX
    //
    public void setGFIX(boolean enableGFIX) {
        // Passing false does not always clear the flag: on NT without JDK10 it yields true.
        GFIX = enableGFIX ? true : (NT && !JDK10);
    }

    //
    // getTipTime
    //
    public long getTipTime() {
        // Defers to the presentation; 1200 is used when no presentation is installed.
        if (presentation != null) {
            return presentation.getTipTime();
        } else {
            return 1200;
        }
    }

    //
    // currentFocus
    //
    public Widget currentFocus() {
        return focusWidget;
    }

    //
    // list
    //
    public void list(PrintStream out, int indent) {
        super.list(out, indent);
        // Each popup is listed one level deeper than the panel itself.
        if (presentation != null) {
            for (int i = 0 ; i < nwidgets ; i++) {
                widgets[i].list(out, indent + 1);
            }
        }
    }

    //
    // preferredSize
    //
    public Dimension preferredSize() {
        return getPreferredSize();
    }

    //
    // flush
    //
    public static void flush() {
        back.flush();
    }

    //
    // Overrides of Component/Container methods.
    //

    //
    // layout
    //
    public void layout() {
        // Only the root popup is stretched to the panel's size; popups above it keep the bounds
        // they were given.
        if (nwidgets > 0) {
            Dimension size = size();

            widgets[0].reshape(0, 0, size.width, size.height);
        }
    }

    
    //
    // remove
    //
    synchronized void remove(PopupWidget widget) {
        // Linear search by identity; a popup that is not in the list is ignored.
        for (int i = 0 ; i < nwidgets ; i++) {
            if (widgets[i] == widget) {
                // Shifts the entries after i down by one and shrinks the count; with nwidgets 3
                // and i 0, nwidgets becomes 2 and two entries move.
                System.arraycopy(widgets, i + 1, widgets, i, --nwidgets - i);
                // A held press on the removed popup is handed to its parent so the rest of the
                // drag still has a receiver.
                if (mouseWidget == widget) {
                    mouseWidget = widget.parent;
                }
                // Stopping is needed only while the player runs; destroyAll and clearing the links
                // happen in every case, and the vacated area is repainted so the layers below show
                // through.
                if (showing) {
                    widget.stopAll();
                    widget.visible = false;
                }
                widget.destroyAll();
                widget.player = null;
                widget.parent = null;
                repaint(0, widget.x, widget.y, widget.width, widget.height);
                break;
            }
        }
    }

    //
    // doInvalidate
    //
    void doInvalidate() {
        invalidate();
    }

    //
    // setHookEnabled
    //
    public synchronized void setHookEnabled(boolean enable) {
        // Only a change of state does anything, so repeated calls with the same value neither add
        // the hook twice nor steal focus again.
        if (hookEnabled != enable) {
            if (enable) {
                if (hook == null) {
                    logHook("create hook");
                    hook = new hookTextArea(this);
                }
                logHook("hook on");
                // The hook is kept at one pixel; it exists to take the keyboard focus, not to be
                // seen.
                hook.setSize(1, 1);
                add(hook);
                hookEnabled = true;
                hookFocus = true;
                hook.requestFocus();
            } else {
                logHook("hook off");
                // This is Container.remove(Component), since the hook is an AWT component and not
                // a PopupWidget; focus then goes back to the panel.
                remove(hook);
                hookEnabled = false;
                hookFocus = false;
                requestFocus();
            }
        }
    }

    //
    // destroy
    //
    public void destroy() {
        // Removes popups from the top down, including the root one, but leaves the presentation
        // field set.
        while (nwidgets > 0) {
            remove(widgets[nwidgets - 1]);
        }
    }

    //
    // Implementation of accessor methods
    //

    //
    // isGFIX
    //
    public boolean isGFIX() {
        return GFIX;
    }

    //
    // firstFocus
    //
    public void firstFocus() {
        Widget presentation = this.presentation;
        if (presentation != null) {
            presentation.firstFocus();
        }
    }

    //
    // getPresentation
    //
    public Presentation getPresentation() {
        return presentation;
    }

    //
    // getDefaultButton
    //
    public CommandButtonWidget getDefaultButton() {
        // Searches only the topmost popup and requires at least one popup; with none the index is
        // -1 and the array access throws.
        return getDefaultButton(widgets[nwidgets - 1]);
    }

    CommandButtonWidget getDefaultButton(Widget parent) {
        // Depth-first search that skips invisible subtrees and returns the first visible button
        // whose isDefault is true, the widget itself before its children in child order.
        if (!parent.visible) {
            return null;
        }
        if (parent instanceof CommandButtonWidget) {
            if (((CommandButtonWidget) parent).isDefault()) {
                return (CommandButtonWidget) parent;
            }
        }
        for (int i = 0 ; i < parent.nwidgets ; i++) {
            CommandButtonWidget w = getDefaultButton(parent.widgets[i]);
            if (w != null) {
                return (CommandButtonWidget) w;
            }
        }
        return null;
    }

    //
    // setPresentation
    //
    public void setPresentation(Presentation p) {
        // Installing the same presentation again is a no-op, so it is not torn down and rebuilt.
        if (p == presentation) {
            return;
        }

        // Clear the current presentation
        resetPlayer();
        presentation  = p;
        iconImg       = null;

        doInvalidate();
        if (presentation != null) {
            Widget     w = presentation;
            PopupWidget r = new PopupWidget();
 
            // The presentation always sits at the origin of the root popup, which layout()
            // stretches over the panel.
            presentation.x = (presentation.y = 0);

            fit();
            setBackground(presentation.background);
            setHookEnabled(presentation.hookEnabled);

            // The root popup draws no line or fill and takes the panel's font and colors, falling
            // back to the widget default font, black and gray when the panel has none.
            r.lineMode = r.fillMode = NONE;
            r.wFont = getFont();
            if (r.wFont == null) {
                r.wFont = Widget.defaultFont;
            }
            r.wForeground = getForeground();
            if (r.wForeground == null) {
                r.wForeground = Color.black;
            }
            r.wBackground = getBackground();
            if (r.wBackground == null) {
                r.wBackground = Color.gray;
            }
            r.wHilite = Widget.defaultHilite;
            // The presentation goes into the root popup, which add() appends as widgets[0] after
            // resetPlayer emptied the list.
            r.add(w);
            add(r);

            // Waits for the presentation's pattern before showing it; the first paint then starts
            // the player and sets initial focus through firstUpdate.
            presentation.waitForPattern();
            presentation.show();
            firstUpdate = true;
            doInvalidate();
            // If the panel holds focus now, the new presentation is told right away instead of
            // waiting for a later focus change.
            if (evtHandler.focus) {
                postEvent(new Event(presentation, Event.GOT_FOCUS, null));
            }
        }

        validate();
        repaint();
    }

    /**
     * Same rebuild as setPresentation, except that the presentation's position is not reset and
     * fit, setBackground, setHookEnabled and presentation.show are not called, so window size,
     * title, background and hook state stay as they were.
     */
    protected void replacePresentation(Presentation p) {
        if (p == presentation) {
            return;
        }

        // Clear the current presentation
        resetPlayer();
        presentation  = p;
        iconImg       = null;

        doInvalidate();
        if (presentation != null) {
            Widget     w = presentation;
            PopupWidget r = new PopupWidget();
 
            r.lineMode = r.fillMode = NONE;
            r.wFont = getFont();
            if (r.wFont == null) {
                r.wFont = Widget.defaultFont;
            }
            r.wForeground = getForeground();
            if (r.wForeground == null) {
                r.wForeground = Color.black;
            }
            r.wBackground = getBackground();
            if (r.wBackground == null) {
                r.wBackground = Color.gray;
            }
            r.wHilite = Widget.defaultHilite;
            r.add(w);
            add(r);

            presentation.waitForPattern();
            firstUpdate = true;
            doInvalidate();
            if (evtHandler.focus) {
                postEvent(new Event(presentation, Event.GOT_FOCUS, null));
            }
        }

        validate();
        repaint();
    }

    //
    // Event handling
    //

    //
    // logHook
    //
    public void logHook(Object log) {
        if (debugHook) {
            System.out.println(log);
        }
    }

    //
    // filterEvent
    //
    protected boolean filterEvent(Event evt) {
        return false;
    }

    //
    // widgetEvent
    //
    // Send an event to a widget, translating its coordinates by the
    // offsets of the widget and its parents up to the enclosing popup.
    //
    boolean widgetEvent(Widget widget, Event evt) {
        if (widget == null) {
            return false;
        }

        // Sums the offsets of the widget and each ancestor up to and including its popup: a widget
        // at x 10 in a popup at x 100, with no tx, gives 110, so a click at panel x 115 arrives at
        // widget x 5.
        int x = 0, y = 0;
        for (Widget w = widget; w != null; w = w.parent) {
            x += w.x + w.tx;
            y += w.y + w.ty;
            if (w instanceof PopupWidget) {
                break;
            }
        }
        evt.translate(-x, -y);
        evt.target = widget;
        return widget.postEvent(evt);
    }

    public boolean handleEvent(Event evt) {
        // Without a presentation the panel behaves as a plain AWT Panel.
        if (presentation == null) {
            return super.handleEvent(evt);
        }
        if (evt.target == this) {
            switch (evt.id) {
              case Event.GOT_FOCUS:
                gotFocus();
                return true;
              case Event.LOST_FOCUS:
                lostFocus();
                return true;
              default:
                if (filterEvent(evt)) {
                    return true;
                }
                // With a modal widget, the default case falls through to the key and drag cases,
                // so only events whose point misses the modal widget are consumed here.
                if (modalWidget != null) {
                    switch (evt.id) {
                      default:
                        if (modalWidget.getWidgetAt(evt.x, evt.y) == null) {
                            return true;
                        }
                      case Event.MOUSE_DRAG:
                      case Event.KEY_PRESS:
                      case Event.KEY_RELEASE:
                      case Event.KEY_ACTION:
                      case Event.KEY_ACTION_RELEASE:
                        break;
                    }
                }
                switch (evt.id) {
                  case Event.MOUSE_UP:
                    {
                        // The release goes to the widget that took the press, even if the pointer
                        // is now elsewhere; the pointer's widget is then tracked again from the
                        // handler's last position.
                        boolean handled = widgetEvent(mouseWidget, evt);
                        mouseWidget = null;
                        track(locateWidget(evtHandler.x, evtHandler.y));
                        return handled;
                    }
                  case Event.MOUSE_DOWN:
                    // A press takes the keyboard back from an AWT component in the panel, which
                    // AWT does not do itself for a panel with components.
                    requestFocus();
                    return widgetEvent(mouseWidget = track(locateWidget(evt.x, evt.y)), evt);
                  case Event.MOUSE_MOVE:
                    return widgetEvent(track(locateWidget(evt.x, evt.y)), evt);
                  // Updates the tracked widget and, inside a Frame, applies the presentation's
                  // cursor; the event then falls through to super.handleEvent.
                  case Event.MOUSE_ENTER:
                    track(locateWidget(evt.x, evt.y));
                    Container parent = getParent();
                    if (parent instanceof Frame) {
                        ((Frame)parent).setCursor(presentation.cursor);
                    }
                    break;
                  // track(null) sends MOUSE_EXIT to the widget that was under the pointer.
                  case Event.MOUSE_EXIT:
                    track(null);
                    break;
                  case Event.MOUSE_DRAG:
                    return widgetEvent(mouseWidget, evt);
                  case Event.KEY_PRESS:
                    // The key goes to the focus widget only when one exists and is showing;
                    // otherwise it is reported unhandled.
                    if (focusWidget != null && evt.target != focusWidget
                        && focusWidget.isShowing()) {
                        evt.target = focusWidget;
                        // The key character is converted from the default encoding to the focus
                        // widget's encoding before delivery.
                        evt.key = StringUtil.convertFromDefault((char) evt.key,
                            focusWidget.getEncoding());
                        return focusWidget.postEvent(evt);
                    }
                    return false;

                  case Event.KEY_ACTION:
                  case Event.KEY_ACTION_RELEASE:
                  case Event.KEY_RELEASE:
                    if (focusWidget != null && evt.target != focusWidget
                        && focusWidget.isShowing()) {
                        evt.target = focusWidget;
                        return focusWidget.postEvent(evt);
                    }
                    return false;

                  // Goes to the widget under the pointer; widgetEvent returns false when there is
                  // none.
                  case WAKE_EVENT:
                    return widgetEvent(trackWidget, evt);
                  // Re-tracks from the handler's stored pointer position first, so the event
                  // reaches the widget that is under the pointer now.
                  case REST_EVENT:
                    track(locateWidget(evtHandler.x, evtHandler.y));
                    if (trackWidget != null && trackWidget.isShowing()) {
                        return widgetEvent(trackWidget, evt);
                    }
                    break;
                }
            }
        } else if (evt.evt != marker) {
            //
            // System generated event
            //
            if (evt.target instanceof Component) {
                // Event from an AWT component inside the panel: the loop climbs to the panel's
                // direct child, and the AWTWidget holding that child receives the event.
                Component comp = (Component) evt.target;

                //
                // Find the ancestor of the target that is an
                // immediate child of this container.
                //
                while (comp != null && comp.getParent() != this) {
                    comp = comp.getParent();
                }
                if (comp != null) {
                    //
                    // Locate the AWTWidget with that component
                    // as its child.
                    //
                    AWTWidget w = findAWTWidget(presentation, comp);

                    if (w != null) {
                        //
                        // Translate the coordinates to this object
                        //
                        for (Widget v = w; v != null; v = v.parent) {
                            // The AWTWidget's own offset and each ancestor's are removed, up to
                            // and including its popup, the same chain widgetEvent walks.
                            evt.translate(-(v.x + v.tx), -(v.y + v.ty));
                            if (v instanceof PopupWidget) {
                                break;
                            }
                        }
                        //
                        // Set a marker in the evt field so that we don't process
                        // this event over and over.
                        //
                        evt.evt = marker;
                        // The marker must be set before posting; without it the event would be
                        // redirected again each time it came back up to this panel.
                        return w.postEvent(evt);
                    }
                }
            }
        }
        // Reached for unhandled panel events, events carrying the marker and component events with
        // no matching AWTWidget.
        return super.handleEvent(evt);
    }

    //
    // postEvent
    //
    public boolean postEvent(AWTEvent evt) {
        // Every 1.1 event goes to the handler object; this cast holds only for the handler created
        // by the constructor's PlayerEventHandler11 path.
        return ((PlayerEventHandler11) evtHandler).postEvent(evt);
    }

    //
    // postEvent
    //
    public boolean postEvent(Event evt) {
        // Only events aimed at the panel go to the handler first; anything it does not handle, and
        // events for other targets, take AWT's normal path.
        if (evt.target == this) {
            if (evtHandler.postEvent(evt)) {
                return true;
            }
        }
        return super.postEvent(evt);
    }

    //
    // Set the preventTabFix
    //
    public void preventTabFix(boolean b) {
        evtHandler.preventTabFix = b;
    }

    //
    // mouseLocation
    //
    public Point mouseLocation() {
        // Gives the handler's last pointer position, or null when the pointer is outside the
        // panel.
        if (evtHandler.inside) {
            return new Point(evtHandler.x, evtHandler.y);
        } else {
            return null;
        }
    }

    //
    // stop
    //
    public void stop() {
        // Stops and hides the popups from the top down; the showing flag makes a second call
        // harmless.
        if (showing) {
            showing = false;
            for (int i = nwidgets ; i-- > 0 ;) {
                Widget w = widgets[i];
                w.stopAll();
                w.visible = false;
            }
        }
    }

    //
    // overlay stuff
    //
    // Render the play background onto a Graphics object
    //
    void renderBack(Graphics g) {
        back.paint(g);
    }

    //
    // processEvent
    //
    public void processEvent(AWTEvent evt) {
        postEvent(evt);
    }

    //
    // Add a popup widget to the display list
    //
    synchronized void add(PopupWidget widget) {
        // A popup can belong to only one player, so it is first detached from any previous one.
        if (widget.player != null) {
            widget.player.remove(widget);
        }
        // Grows the array by doubling when full, 4 to 8 to 16, so appends stay cheap.
        if (nwidgets == widgets.length) {
            PopupWidget newwidgets[] = new PopupWidget[nwidgets * 2];
            System.arraycopy(widgets, 0, newwidgets, 0, nwidgets);
            widgets = newwidgets;
        }
        widgets[nwidgets++] = widget;
        widget.player = this;
        widget.initAll();
        if (showing) {
            widget.visible = true;
            widget.startAll();
            widget.repaint();
        }
        // If a button is held, the new popup takes over the press, so the rest of the drag and the
        // release go to it.
        if (mouseWidget != null) {
            mouseWidget = widget;
        }
    }

    //
    // Callback to subclasses.
    //
    public boolean editing() {
        return false;
    }

    //
    // Callback method for subclasses.  PlayerPanel, itself, does nothing
    // here.
    //
    public void paintOverlay(Graphics g, int x, int y, int w, int h) {
    }

    //
    // imageUpdate
    //
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // Set only when the image being loaded is the icon from fit, which registers this panel as
        // observer only when the parent is a Frame.
        if (img == iconImg && (flags & ALLBITS) != 0) {
            ((Frame)getParent()).setIconImage(iconImg);
        }
        return super.imageUpdate(img, flags, x, y, w, h);
    }

    public boolean getTipsEnabled() {
        return tips;
    }

    public void update(Graphics g) {
        // The AWT update path does not clear the background; it redraws the clip area, or the
        // whole panel when there is no clip, either at once or through the handler's queue.
        Rectangle r = g.getClipRect();
        if (r != null) {
            // With GFIX the redraw happens now and the backing store is copied through the given
            // Graphics.
            if (GFIX) {
                update(g, null, false, r.x, r.y, r.width, r.height);
            } else {
                evtHandler.repaint(0, null, r.x, r.y, r.width, r.height);
            }
            return;
        }
        Dimension size = size();
        if (GFIX) {
            update(g, null, false, 0, 0, size.width, size.height);
        } else {
            evtHandler.repaint(0, null, 0, 0, size.width, size.height);
        }
    }

    //
    // Request the player to repaint some area of the screen.
    //
    void update(Widget w, boolean check, int x, int y, int width, int height) {
        // With GFIX the request becomes an AWT repaint of the area, which comes back through
        // update(Graphics); without it the area is drawn now, without a Graphics, so the result is
        // copied through a fresh getGraphics.
        if (GFIX) {
            super.repaint(0, x, y, width, height);
        } else {
            update(null, w, check, x, y, width, height);
        }
    }

    void update(Graphics g, Widget w, boolean check, int x, int y, int width, int height) {
        // Holding the shared backing store's lock keeps two panels or threads from drawing into it
        // at once.
        synchronized (back){
            // A player that is not running yet is started here if AWT shows the panel; otherwise
            // nothing is drawn.
            if (!showing) {
                if (!isShowing()) {
                    return;
                } else {
                    start();
                }
            }
            // No backing graphics means nothing can be drawn, so the call returns without touching
            // the screen.
            Graphics gfx = back.getGraphics(this);
            if (gfx == null) {
                return;
            }
            try {
                // Coordinates are panel coordinates; the clip confines the drawing to the
                // requested area.
                gfx.clipRect(x, y, width, height);

                // Full redraw: the area is cleared in the backing store, filled with the panel
                // background and then every popup paints into it from the bottom up, so later
                // popups cover earlier ones.
                if (w == null) { // Draw player
                    back.clearArea(x, y, width, height);
                    gfx.setColor(getBackground());
                    gfx.fillRect(x, y, width, height);
                    for (int i = 0 ; i < nwidgets ; i++) {
                        widgets[i].paintAll(gfx, x, y, width, height);
                    }
                } else { // Paint or Update a widget
                    // dx and dy are the offsets of the widget's ancestors up to its popup; a popup
                    // itself needs none. For a widget at 10,5 in a popup at 100,50, the
                    // whole-widget case is x 110, y 55.
                    int dx = 0, dy = 0;
                    if (!(w instanceof PopupWidget)) {
                        for (Widget v = w.parent; v != null; v = v.parent) {
                            dx += v.x + v.tx;
                            dy += v.y + v.ty;
                            if (v instanceof PopupWidget) {
                                break;
                            }
                        }
                    }
                    // A separate Graphics holds the ancestor translation, so gfx stays in panel
                    // coordinates for paintOverlay.
                    Graphics new_gfx = gfx.create();
                    try {
                        new_gfx.translate(dx, dy);

                        // update is done only if the entire width
                        // is updated and the update is done within
                        // the area covered by the widget

                        if (x != dx + w.x || y != dy + w.y ||
                            width != w.width || height != w.height) {
                            // repaint
                            back.addArea(w, x, y, width, height);
                            // An area that does not match the widget's bounds exactly is always
                            // fully repainted into the backing store.
                            w.paintAll(new_gfx, x - dx, y - dy, 
                                       width, height);
                        } else { // update or invalid
                            if (!check) {
                                // repaint
                                back.addArea(w, x, y, width, height);
                                w.paintAll(new_gfx, x - dx, y - dy, 
                                           width, height);
                            } else if (w.directGraphics && g == null) {
                                // update directly on screen, no overlay or copy from backing store
                                Graphics widg_gfx = getGraphics();
                                // Direct drawing skips the backing store, the overlay and the
                                // final copy to the screen, which is why it returns early.
                                try {
                                    widg_gfx.clipRect(x, y, width, height);
                                    widg_gfx.translate(dx, dy);
                                    w.updateAll(widg_gfx);
                                } finally {
                                    widg_gfx.dispose();
                                }
                                return;
                            } else {
                                // The widget gets its incremental updateAll only when the backing
                                // store still holds a valid image of its area; otherwise it is
                                // repainted in full.
                                if (back.validArea(w, x, y, width, height)) {
                                    // update
                                    w.updateAll(new_gfx);
                                } else {
                                    // repaint
                                    back.addArea(w, x, y, width, height);
                                    w.paintAll(new_gfx, x - dx, y - dy, 
                                               width, height);
                                }
                            }
                        }
                    } finally {
                        new_gfx.dispose();
                    }
                }
                // Subclasses draw over the finished backing image before it is copied out; the
                // base method draws nothing.
                paintOverlay(gfx, x, y, width, height);
            } finally {
                gfx.dispose();
            }
            // Without a caller Graphics the panel's own is used; when getGraphics returns null, as
            // for a component not yet displayable, the NullPointerException is caught and the copy
            // is skipped.
            if (g == null) {
                try{
                    Graphics real_gfx = getGraphics();
                    try {
                        real_gfx.clipRect(x, y, width, height);
                        back.paint(real_gfx);
                    } finally {
                        real_gfx.dispose();
                    }
                } catch (NullPointerException npe) {}
            } else {
                g.clipRect(x, y, width, height);
                back.paint(g);
            }
        }
    }

    public synchronized boolean isHookEnabled() {
        return hookEnabled;
    }

    //
    // Start the display stuff (animations, sounds).
    //
    public void start() {
        // Starts from the top popup down; each is made visible, started and validated, and the
        // showing flag makes repeated calls harmless.
        if (!showing) {
            showing = true;
            for (int i = nwidgets ; i-- > 0 ;) {
                Widget w = widgets[i];
                w.visible = true;
                w.startAll();
                w.validate();
            }
        }
    }

    //
    // Implement methods to suport modal widgets.
    //
    public Widget getModalWidget() {
        return modalWidget;
    }

    public void setModalWidget(Widget modalWidget) {
        this.modalWidget = modalWidget;
    }

    //
    // locateWidget
    //
    // Locate the widget that is displayed at x,y on the screen.
    //
    public Widget locateWidget(int x, int y) {
        // Only the topmost popup is searched, so popups below it never receive mouse events.
        Widget widget = null;

        // With no popups the result is null.
        if (nwidgets > 0) {
            //
            // Fall back to the topmost PopupWidget itself
            //
            if ((widget = widgets[nwidgets - 1].getWidgetAt(x, y)) == null) {
                widget = widgets[nwidgets - 1];
            }
        }
        return widget;
    }

    //
    // getTrackWidget
    //
    // Return the widget to be tracked (the one capturing MOUSE_MOVE
    // messages)
    //
    public Widget getTrackWidget() {
        return trackWidget;
    }

    //
    // Enable/disable tool tips
    //
    public void enableTips(boolean enable) {
        tips = enable;
    }

    //
    // Clear the current presentation
    //
    void resetPlayer() {
       // Popups are stopped and hidden first, then removed from the top down, which also destroys
       // them.
       if (showing) {
          for (int i = nwidgets ; i-- > 0 ;) {
             Widget w = widgets[i];
             w.stopAll();
             w.visible = false;
          }
       }
       // Removes every popup, including the root that holds the presentation, before the fields
       // are cleared.
       while (nwidgets > 0) {
          remove(widgets[nwidgets - 1]);
       }
       presentation  = null;
       focusWidget   = null;
       mouseWidget   = null;
    }

    //
    // requestFocus
    //
    public void requestFocus() {
        // Under Netscape, request focus while holding the toolkit lock
        if (NETSCAPE) {
            synchronized (Toolkit.getDefaultToolkit()) {
                super.requestFocus();
            }
        } else {
            super.requestFocus();
        }
    }

    //
    // requestFocus
    //
    void requestFocus(Widget w) {
        // Nothing happens when the widget already has focus or is not showing; null clears the
        // focus widget.
        if (focusWidget != w && (w == null || w.isShowing())) {
            // The old widget is told it lost focus only if the panel has focus; otherwise it never
            // got GOT_FOCUS.
            if (focusWidget != null && evtHandler.focus) {
                focusWidget.focus = false;
                focusWidget.handleEvent(new Event(focusWidget, Event.LOST_FOCUS, null));
            }
            focusWidget = w;
            if (w != null) {
                // On PC with a newer AWT, or on JAVAOS, the panel asks for AWT focus every time a
                // widget is focused.
                if (PC && !JDK10 || JAVAOS) {
                    requestFocus();
                }

                // The widget gets GOT_FOCUS only while the panel holds focus; otherwise gotFocus
                // delivers it when the panel gains focus.
                if (evtHandler.focus) {
                    if (!(getParent() instanceof PlayerFrame)) {
                        requestFocus();
                    }
                    w.focus = true;
                    w.handleEvent(new Event(w, Event.GOT_FOCUS, null));
                }
            }
        }
    }

    //
    // getCancelButton
    //
    public CommandButtonWidget getCancelButton() {
        // Like getDefaultButton: searches the topmost popup, skips invisible subtrees, and needs
        // at least one popup.
        return getCancelButton(widgets[nwidgets - 1]);
    }

    CommandButtonWidget getCancelButton(Widget parent) {
        if (!parent.visible) {
            return null;
        }
        if (parent instanceof CommandButtonWidget) {
            if (((CommandButtonWidget) parent).isCancel()) {
                return (CommandButtonWidget) parent;
            }
        }
        for (int i = 0 ; i < parent.nwidgets ; i++) {
            CommandButtonWidget w = getCancelButton(parent.widgets[i]);
            if (w != null) {
                return (CommandButtonWidget) w;
            }
        }
        return null;
    }

    //
    // Find the AWTWidget with the given child Component
    //
    AWTWidget findAWTWidget(Widget widget, Component comp) {
        // Depth-first search by identity, checking the widget itself first and then its children
        // from last to first.
        if (widget instanceof AWTWidget) {
            AWTWidget awt = (AWTWidget) widget;

            if (awt.comp == comp) {
                return awt;
            }
        }
        for (int i = widget.nwidgets ; i-- > 0 ;) {
            AWTWidget w = findAWTWidget(widget.widgets[i], comp);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    //
    // PlayerPanel
    //
    public PlayerPanel() {
        // Under JDK 1.0 only the old event handler is used.
        if (JDK10) {
            evtHandler = new PlayerEventHandler(this, true);
        } else {
            try {
                // -1 sets every bit of the mask, so all event types reach processEvent and so the
                // 1.1 handler.
                enableEvents(-1L);
                // Tab and Ctrl-Tab reach the widgets instead of moving AWT focus.
                setFocusTraversalKeysEnabled(false);
            } catch (Exception e) {
                // If enabling 1.1 events throws, the 1.0 handler is used instead and the 1.1
                // handler is not loaded.
                System.out.println("Warning! Old AWT10 event model will be used");
                evtHandler = new PlayerEventHandler(this, true);
            }
            if (evtHandler == null) {
                try {
                    // The 1.1 handler is loaded by name and then initialised; if that throws, the
                    // trace is printed and evtHandler stays null.
                    evtHandler = (PlayerEventHandler) Class.
                        forName("marimba.gui.PlayerEventHandler11").
                        newInstance();
                    evtHandler.init(this, true);
                } catch (Throwable e) {
                    System.out.println("Error creating event handler!");
                    e.printStackTrace();
                }
            }
        }
    }

    //
    // PlayerPanel
    //
    public PlayerPanel(Object context) {
        this();
        this.context = context;
    }

    //
    // paint
    //
    public void paint(Graphics g) {
        // The first paint after a presentation change paints it directly and gives it initial
        // focus. It can come while the window is still being shown, before start(); the widgets
        // are started first, or no widget would be showing to take the focus.
        if (firstUpdate) {
            firstUpdate = false;
            Widget w = presentation;
            if (w != null) {
                start();
                w.paint(g);
                w.firstFocus();
            }
        }
        Rectangle r = null;

        // On PC the clip is not read, so the whole panel is redrawn.
        if (!PC) {
            r = g.getClipRect();
        }

        if (r != null) {
            // With GFIX, the paint draws at once through the panel's own Graphics over the whole
            // panel size, even when a clip rectangle exists.
            if (GFIX) {
                Graphics gfx;
                try {
                    gfx = getGraphics();
                } catch (NullPointerException npe) {
                    return;
                }
                try {
                    Dimension size = size();
                    update(gfx, null, false, 0, 0, size.width, size.height);
                } finally {
                    gfx.dispose();
                }
            } else {
                // Without GFIX only the clipped area is queued on the handler.
                evtHandler.repaint(0, null, r.x, r.y, r.width, r.height);
            }
            return;
        }
        Dimension size = size();
        if (GFIX) {
            Graphics gfx;
            try {
                gfx = getGraphics();
            } catch (NullPointerException npe) {
                return;
            }
            try {
                update(gfx, null, false, 0, 0, size.width, size.height);
            } finally {
                gfx.dispose();
            }
        } else {
            evtHandler.repaint(0, null, 0, 0, size.width, size.height);
        }
    }

    public void repaint() {
        // Without GFIX a full repaint is queued on the handler instead of going through AWT.
        if (GFIX) {
            super.repaint();
        } else {
            Dimension size = size();
            evtHandler.repaint(0, null, 0, 0, size.width, size.height);
        }
    }

    //
    // repaint
    //
    public void repaint(long tm, int x, int y, int width, int height) {
        evtHandler.repaint(tm, null, x, y, width, height);
    }

    //
    // repaint
    //
    void repaint(long tm, Widget widget, Widget last, int x, int y, int w, int h) {
        // Skips past the popup named by last; if last is not in the list, i reaches nwidgets and
        // the overlap check is skipped.
        int i = 0;
        while (i < nwidgets) {
            if (widgets[i++] == last) {
                break;
            }
        }
        // If any visible popup above last overlaps the area, the whole player area is redrawn,
        // since the widget alone would paint over that popup.
        while (i < nwidgets) {
            Widget rw = widgets[i++];
            if (rw.visible && rw.overlap(x, y, w, h)) {
                evtHandler.repaint(tm, null, x, y, w, h);
                return;
            }
        }
        // Nothing above covers the area, so only the given widget is repainted there.
        evtHandler.repaint(tm, widget, x, y, w, h);
    }

    //
    // minimumSize
    //
    public Dimension minimumSize() {
        return getMinimumSize();
    }

    //
    // disableMouse
    //
    public void disableMouse(boolean disable) {
        // Enabling always succeeds; disabling is refused while editing() is true, and the base
        // class never reports editing.
        if (!disable) {
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        } else if (!editing()) {
            disableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }
        logHook("player: mouse " + (disable ? "disabled" : "enabled"));
    }

    public Dimension getPreferredSize() {
        Widget presentation = this.presentation;
        // The panel wants exactly the presentation's size, or keeps its current size when there is
        // none; getMinimumSize returns the same.
        if (presentation != null) {
            return presentation.size();
        }
        return size();
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    //
    // track
    //
    Widget track(Widget widget) {
        // Leaving the old widget and entering the new one happen only on a real change; both
        // events carry the handler's last pointer position.
        if (trackWidget != widget) {
            if (trackWidget != null) {
                widgetEvent(trackWidget,
                            new Event(null, System.currentTimeMillis(),
                                      Event.MOUSE_EXIT, evtHandler.x, evtHandler.y, 0, 0));
            }
            trackWidget = widget;
            if (trackWidget != null) {
                widgetEvent(trackWidget,
                            new Event(null, System.currentTimeMillis(),
                                      Event.MOUSE_ENTER, evtHandler.x, evtHandler.y, 0, 0));
            }
        }
        return widget;
    }

    //
    // Clear any popup children of a widget
    //
    synchronized void clearPopups(Widget widget) {
        // Walks downward, so removing entry i shifts only entries already visited.
        for (int i = nwidgets ; i-- > 0 ;) {
            if (widgets[i].parent == widget) {
                remove(widgets[i]);
            }
        }
    }

    //
    // clearPopups
    //
    // Clear any popups, popupMenus and popupMessages that are not being
    // parented by the way back Widget (which really is only the main
    // panel controls).
    //
    public synchronized void clearPopups() {
        // Removes every popup except widgets[0], the root that holds the presentation.
        while (nwidgets > 1) {
            remove(widgets[nwidgets - 1]);
        }
    }


    //
    // setContext
    //
    public void setContext(Object targ) {
        context = targ;
    }

    //
    // getContext
    //
    public Object getContext() {
        return context;
    }


    //
    // hookTextArea
    //
    static class hookTextArea extends TextArea {
        /**
         * Panel that receives the forwarded keys and whose hookFocus and debug logging the focus
         * events update.
         */
        final PlayerPanel playerPanel;

        /**
         * Focus changes only set the panel's hookFocus flag and log; super is not called.
         */
        protected void processFocusEvent(FocusEvent e) {
            switch (e.getID()) {
            case FocusEvent.FOCUS_GAINED:
                playerPanel.logHook("hook: got focus");
                playerPanel.hookFocus = true;
                break;
            case FocusEvent.FOCUS_LOST:
                playerPanel.hookFocus = false;
                playerPanel.logHook("hook: lost focus");
                break;
            }
        }

        hookTextArea(PlayerPanel playerPanel) {
            this.playerPanel = playerPanel;
            // Under JDK 1.0 no 1.1 event masks are enabled, so neither override is called.
            if (!JDK10) {
                enableEvents(AWTEvent.FOCUS_EVENT_MASK);
                enableEvents(AWTEvent.KEY_EVENT_MASK);
            }
        }

        protected void processKeyEvent(KeyEvent e) {
            playerPanel.logHook("hook: keyEvent" + e);
            // The key is re-sent with the panel as its source and goes to the panel's event
            // handler; super.processKeyEvent is not called, so the text area's key listeners never
            // see it.
            playerPanel.processEvent(new KeyEvent(playerPanel, 
                                               e.getID(),
                                               e.getWhen(),
                                               e.getModifiers(),
                                               e.getKeyCode(),
                                               e.getKeyChar()));
        }
    }
}
