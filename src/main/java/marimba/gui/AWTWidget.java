package marimba.gui;

import java.awt.Component;
import java.awt.Container;

/**
 * An abstract class used to implement Marimba Widgets that
 * are based on existing AWT Components (as opposed to bare
 * Java drawing).<p>
 *
 * An AWTWidget is someone who uses an existing AWT Component for
 * its implementation.  It needs to provide a getComponent() method,
 * and a newComponent() method to create that component object.
 **/

public abstract class AWTWidget extends Widget
{
    /** The AWT Component object used to actually render this widget.
     * @undoc */
    public Component comp;

    /**
     * The PlayerPanel being used by the Player using this widget.
     * This is used as a way for not showing the AWT object in
     * edit mode.
     **/
    protected PlayerPanel player;

    /**
     * Indicates if the widget has been started.
     **/
    protected boolean started;

    /**
     * Stop this AWTWidget's display
     * @undoc
     **/
    
    public void stop() {
	// Cleared first so a later validate() no longer positions or shows the component.
	started = false;
	if (comp != null) {
	    comp.show(false);
	}
    }

    /**
     * Create a new AWT Component.  Subclasses of this class should
     * re-implement this method to actually perform the creation of
     * their derivative AWT Component type.
     * @undoc
     **/

    abstract public Component newComponent();

    /**
     * Destroy this AWTWidget's display object.
     * @undoc
     **/
    public void destroy() {
	// Remove the component from the parent that contains it
	if (comp != null) {
	    // Nulling comp makes a repeated destroy() do nothing.
	    if (comp.getParent() != null) {
		comp.getParent().remove(comp);
	    }
	    comp = null;
	}
    }

    /**
     * Typesafe method for fetching the AWT Component associated with
     * this Marimba Widget.
     **/

    public Component getComponent() {
        return comp;
    }

    /**
     * Reshape the component to comply with our dimension
     * @undoc
     **/

    public void validate() {
	super.validate();
	// The AWT component is positioned and shown only after start() succeeded, inside a player
	// panel that is not in edit mode; otherwise it stays hidden.
	if (started && (comp != null)
	    && (player != null) && (!player.editing())) {
	    // Find our absolute location
	    int x = 0;
	    int y = 0;
	    Widget w = this;
	    // Sums x + tx of this widget and every ancestor to get the position in the panel, e.g.
	    // parent x=10, tx=0 and this x=5, tx=2 gives 17.
	    while (w != null) {
		x += w.x + w.tx;
		y += w.y + w.ty;
		w = w.parent;
	    }
	    comp.reshape(x, y, width, height);
	    comp.show(true);
	}
    }

    /**
     * Start this AWT Widget
     * @undoc
     **/

    public void start() {
	// Colors and font are copied again here, as they may have changed since init(); player is
	// recorded only outside edit mode, which is what validate() checks.
	if (comp != null && getPlayerPanel() != null && !getPlayerPanel().editing()) {
	    comp.setBackground(background);
	    comp.setForeground(foreground);
	    comp.setFont(font);
	    started = true;
	    player = getPlayerPanel();
	}
    }
    
    /**
     * Initialize the AWT Widget.  This calls the newComponent()
     * method to assign a new AWT Component, hides it, and then adds
     * the new Component to the panel returned by getPlayerPanel(),
     * if there is one.<p>
     *
     * Subclasses should re-implement the newComponent() method
     * for actual component creation rather than this init() method.
     * @undoc
     **/
    
    public void init() {
	// Created hidden so nothing appears until validate() has placed it.
	comp = newComponent();
	if (comp != null) {
	    // Set the component to be invisible
	    comp.show(false);
	    // Set our various display attributes
	    comp.setBackground(background);
	    comp.setForeground(foreground);
	    comp.setFont(font);
	    Container container = getPlayerPanel();
	    if (container != null) {
		container.add(comp);
	    }
	}
    }
}
