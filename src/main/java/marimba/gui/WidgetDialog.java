package marimba.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.net.URL;

/**
  WidgetDialog is a Dialog which is associated with a single widget.
  Events sent to the dialog, apart from iconify and deiconify,
  are forwarded to the widget whose event handling system then
  takes over.
*/

public
class WidgetDialog
        extends PlayerDialog
{
    protected Widget w;

    /**
      Constructs a WidgetDialog for the given Widget.
    */ 
    public WidgetDialog (Widget w, URL url) 
    {
        // The parent frame is null when the widget has no enclosing Frame.
        super(getFrame(w), null, url);
        this.w = w;
    }

    /**
      Constructs a WidgetDialog for the given Widget.
    */
    public WidgetDialog (Widget w, Presentation pre) 
    {
        super(getFrame(w), null, pre);
        this.w = w;
    }

    /**
     * Walks up from the player panel's parent to the nearest Frame. Returns null if the widget or
     * its panel is null, or if no Frame encloses it.
     */
    protected static
    Frame getFrame(Widget w)
    {
        if (w == null || w.getPlayerPanel() == null) return null;

        Container p = w.getPlayerPanel().getParent();

        while (p != null && !(p instanceof Frame))
        {
            if (p instanceof Component)
            {
                p = ((Component) p).getParent();
            }
            else
            {
                return null;
            }
        }

        if (p == null) return null;

        return (Frame) p;
    }

    /**
      Closes the dialog when the window is destroyed, lets the
      superclass handle iconify and deiconify, and forwards all
      other events (including the destroy event) to the widget.
    */
    public boolean handleEvent(Event e) 
    {
        switch (e.id)
        {
            case Event.WINDOW_DESTROY:
                close();
                break;

            case Event.WINDOW_ICONIFY:
            case Event.WINDOW_DEICONIFY:
                return super.handleEvent(e);

        default:
                break;
        }
        
        // forward all other events to the widget
        w.postEvent(e);
        // Every forwarded event counts as handled, so none propagates beyond the dialog.
        return true;
    }
}
