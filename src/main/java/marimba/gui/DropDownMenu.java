package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

/**
 * A popup menu anchored just below its user widget, which reports the chosen index back to that
 * widget.
 */
public
class DropDownMenu extends PopupMenu {
    /**
     * The user of the menu.
     * This menu gives back values to this user.
     */
    public Widget user;

    /**
     * This property is set to true if the width of the popup menu should be the same as that of the parent DDLB.
     */
    public boolean autoSize;

    /**
     * Popup the menu.
     */
    public void popup() {
        // When autoSize is true, the width comes from the items; otherwise the menu matches the
        // user's width.
        if (autoSize == true) {
            popup(user, 0, user.height);
        } else {
            popup(user, 0, user.height, user.width);
        }

        layout();
    }

    /**
     * Fit the menu on the display.  Override the superclass method to recursively fix the fit for the owner of the menu.  This is so that it pops up
     * over entire container window.
     */
    public void fit() {

        // get height of menu
        final int totHeight = getPopupHeight();
        // totDist adds up the y offsets and ty scroll offsets up to and including the nearest
        // PopupWidget, giving the user's distance from that popup's top.
        int totDist = user.y;

        // Compute the user's vertical offset within the nearest containing PopupWidget.

        Widget c = user.parent;
        while (c != null) {
            totDist += c.y + c.ty;
            if (c instanceof PopupWidget) break;
            c = c.parent;
        }

        // Set up "totSpace" to compute the pixels at the bottom of the immediately containing popup not occupied by its children.

        int totSpace = 0;
        c = user;
        // totSpace adds up the gap below each ancestor's children up to the nearest PopupWidget,
        // giving the space left below the user.
        while (c != null) {
            if (c.parent != null) {
                totSpace += c.parent.height - (c.y + c.ty + c.height);
            }

            if (c instanceof PopupWidget) break;
            c = c.parent;
        }

        // if popup size > available space below && there is more space above than below, pop up above the user
        if ((totHeight > totSpace) && (totDist > totSpace)) {

            int x = this.x;
            int y = this.y;
            int height = this.height;
            Dimension size = player.size();

            if (x + width > size.width) x = size.width - width;
            if (x < 0) x = 0;
            if (y + height > totDist) y = totDist - height;
            // A negative y means there is not enough room above, so the menu is shortened by the
            // overflow and pinned to the top.
            if (y < 0) {
                height += y;
                y = 0;
            }
            setBounds(x, y, width, height);

        } else {
            super.fit();
        }
    }

    /**
     * @param user     who owns the menu.
     * @param autoSize if true, the width of the menu is set to maximum width of the items in the menu after layout.
     */
    public DropDownMenu(Widget user, boolean autoSize) {
        this(user, autoSize, 0);
    }


    /**
     * @param user       who owns the menu.
     * @param autoSize   if true, the width of the menu is set to maximum width of the items in the menu after layout.
     * @param maxVisible the maximum number of items that can be seen in the MenuList.
     */
    public DropDownMenu(Widget user, boolean autoSize, int maxVisible) {
        lineMode = SOLID;
        this.user = user;
        this.autoSize = autoSize;
        this.maxVisible = maxVisible;
    }

    public DropDownMenu(Widget user, String items[], boolean autoSize) {

        this(user, items, autoSize, 0);
    }


    /**
     * Create a dropdown menu and popup.
     */
    public DropDownMenu(Widget user, String items[], boolean autoSize, int maxVisible) {
        this.user = user;
        lineMode = SOLID;
        this.autoSize = autoSize;
        this.maxVisible = maxVisible;

        for (int i = 0; i < items.length; i++) {
            add(items[i]);
        }
        popup();
    }

    /**
     * Handle events.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.ACTION_EVENT:
                if (evt.target instanceof PopupMenuItemWidget) {
                    // The chosen item's position is sent to the user as an Integer, and then the
                    // user's action runs.
                    user.setValue(new Integer(indexOf((PopupMenuItemWidget) evt.target)));
                    user.action();
                }
                return true;

            case Event.MOUSE_DRAG:
                // Drag and mouse-up are sent on to the owner so it can reset its pressed arrow
                // state.
                owner.postEvent(evt);
                break;

            case Event.MOUSE_UP:
                owner.postEvent(evt);
                break;
        }
        return super.handleEvent(evt);
    }


    /**
     * Select the next item in the menu.
     */
    public void selectNextItem() {
        // Stops at the last item rather than letting the superclass move past it.
        if (indexOf(current) < getItemCount() - 1) {
            super.selectNextItem();
        }
    }


    /**
     * Select the previous item in the menu.
     */
    public void selectPreviousItem() {
        if (indexOf(current) > 0) {
            super.selectPreviousItem();
        }
    }

}
