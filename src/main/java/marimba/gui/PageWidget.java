package marimba.gui;

import java.awt.Event;

import marimba.persist.PropertyList;

/**
 * PageWidgets are used to group other Widgets in a presentation into pages and to provide those pages with a title to be displayed on their TabWidget counterpart.<p>
 * 
 * PageWidgets are most commonly used with "tab" pages.<p>
 * 
 * The <i>title</i> property is a string, null by default, and is looked up as a key.
 * When started, the widget posts a PAGE_ADDED event, informing that it is ready to be made visible.
 */
public class PageWidget extends GroupWidget {
    public String title;

    /**
     * Applies the specified properties and repaints the parent widget.
     * @param p List of presentation properties
     */
    public void applyProperties(PropertyList p) {
        super.applyProperties(p);
	Widget parent;
	// The parent is repainted, not this widget; nothing is repainted while unattached.
	parent = this.parent;
        if (parent != null)
            parent.repaint();
    }

    /**
     * Starts the PageWidget and posts a PAGE_ADDED event.
     */
    public void start() {
        // Posts an event with this widget as target and no argument.
        postEvent(new Event(this, PAGE_EVENT, null));
    }

    public void getProperties(PropertyList list) {
        super.getProperties(list);
        // The title defaults to null, both when saving and when loading.
        list.setString("title", title, null);
    }

    public void setProperties(PropertyList list) {
        super.setProperties(list);
        title = list.getString("title", null);
    }

    /**
     * Returns the current title of this PageWidget, localized as necessary.
     * @return The title of this PageWidget.
     */
    public String getText() {
        // Only reading localizes; setText stores the title as given.
        return getKey(title);
    }

    /**
     * Sets the title of this PageWidget.
     * @param s The title String to assign to this PageWidget.
     */
    public void setText(String s) {
        this.title = s;
	Widget parent;
	parent = this.parent;
        if (parent != null)
            parent.repaint();
    }
}
