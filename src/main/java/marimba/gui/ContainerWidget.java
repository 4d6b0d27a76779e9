package marimba.gui;

import java.awt.Dimension;

import marimba.persist.PropertyList;

/**
 * Base class for container widgets.
 * Function includes: find focus for widgets.
 **/
public class ContainerWidget extends Widget {
    public Widget content;

    /**
     * Find the first widget to focus in this container.
     * Notify the widget that it has focus.
     * Keeps track of current focused widget.
     */
    public void firstInFocus() {
        // If can't find anything in the widget, clear the focus
        if (!getContent().findFocus(null, false, true)) {
            clearFocus();
            return;
        }

        // The widget findFocus has just focused.
        Widget focus = currentFocus();

        // If a button got the focus, prefer the default button inside this content
        if ((focus instanceof CommandButtonWidget)) {
            Widget b = getDefaultButton();

            // The default button is preferred only if it is visible, wants focus, and lies inside
            // content.
            if ((b != null) && b.isVisible() && b.focusInterest()) {
                Widget outer = b.parent;

                // Walks up the parent chain to check that the default button sits inside content.
                while (outer != null) {
                    if (outer == content) {
                        b.requestFocus();
                        return;
                    }
                    outer = outer.parent;
                }
            }
        }
    }

    /**
     * Used to find the next widget in the panel.
     * @see findInFocus
     */
    public void nextInFocus() {
        findInFocus(true);
    }
    /**
     * Used to find the previous widget in the panel.
     * @see findInFocus
     */
    public void previousInFocus() {
        findInFocus(false);
    }

    /**
     * Finds next focus.
     * Notify the widget that it has focus.
     * Keeps track of current focused widget.
     */
    protected void findInFocus(boolean forward) {
        getContent().findFocus(currentFocus(), false, forward);
    }

    /**
     * Gets the content of a container.
     **/
    public Widget getContent() {
        return content;
    }

    public ContainerWidget() {
        // By default the container is its own content; subclasses that return another widget get
        // it added as a child.
        if ((content = newContent()) != this) {
            add(content);
        }
    }

    public Widget findWidget(String classname) {
        Widget w = super.findWidget(classname);
        // Searches content too when it is a separate child.
        if ((w == null) && (content != null) && (content != this)) {
            return content.findWidget(classname);
        }
        return w;
    }

    /**
     * Stores the child properties of this component into the given list.
     *
     * @param p PropertyList.
     **/
    public void getChildProperties(PropertyList p) {
        // A separate content widget is stored as the single "content" property instead of the
        // children.
        if (content == this) {
            super.getChildProperties(p);
        } else {
            p.setObject("content", content, null);
        }
    }

    protected Widget newContent() {
        return (this);
    }

    /**
     * Sets the properties of this component from the given list.
     * @param p PropertyList.
     **/
    public void setProperties(PropertyList p) {
        super.setProperties(p);
        // Content is restored from the list, or recreated when missing.
        content = (Widget)p.getObject("content", null);

        if (content == null) {
            content = newContent();
        }

        if (content != this) {
            add(content);
        }
    }

    /**
     * Returns the preferred size for the container widget.
     * @return preferred size for the container widget.
     */
    public Dimension getPreferredSize() {
        return (new Dimension(150, 75));
    }

    /**
     * Layout the container
     */
    public void layout() {
        if (content == this) {
            super.layout();
        } else {
            // Separate content fills the whole container.
            content.setBounds(0, 0, width, height);
        }
    }
}
