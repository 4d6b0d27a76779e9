package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

/**
 * The SparseDropDownMenu provides an implementation of a DropDownMenu that
 * keeps only the currently visible items as widgets.  The remaining items are
 * fetched from the owning SparseDropDownListBoxWidget as they scroll into view.
 *
 * @see marimba.gui.DropDownMenu
 * @see marimba.gui.SparseDropDownListBoxWidget
 */
public
class SparseDropDownMenu extends marimba.gui.DropDownMenu {
    /**
     * The height of the internal popup menu, based on user attribute
     * <b>maxVisible</b>.
     */
    protected int getPopupHeight() {
        // The extra 2 pixels leave room for the one-pixel border above and below, so 4 items of
        // height 18 give 74. Fewer items than maxVisible give a shorter popup.
        return (maxVisible > 0) ? (Math.min(maxVisible, getItemCount()) * getItemHeight() + 2) : getPreferredSize().height;
    }
    /**
     * The number of rows in this item list.
     */
    protected int itemCount;
    /**
     * The internal index of the first visible item.
     */
    protected int firstItem;
    /**
     * The internal index of the last visible item.
     */
    protected int lastItem;
    /**
     * Gets a particular item, creating a new one from the owner's data if
     * it is not currently held.
     * @param index The index to fetch.
     */
    public PopupMenuItemWidget getItem(int index) {
        PopupMenuItemWidget item;
        if (index < firstItem || index > lastItem) {
            // An item outside the held window is built fresh from the owner's data, so callers get
            // a new widget that is never identical to one shown.
            String[] data = ((SparseDropDownListBoxWidget) user).getData(index, index);
            item = new PopupMenuItemWidget(data[0]);
        }
        else {
            // The held widgets are stored from firstItem onward, so the index is shifted by the
            // window start.
            item = (PopupMenuItemWidget) container.content.widgets[index - firstItem];
        }
        return item;
    }
    /**
     * Constructor.
     * @param owner The item that owns this drop down menu.
     * @param count The number of items in the popup menu.
     * @param autoSize If true, pops up without passing the owner's width.
     */
    public SparseDropDownMenu(SparseDropDownListBoxWidget owner, int count, boolean autoSize) {
        this(owner, count, autoSize, 0);
    }
    /**
     * Constructor.
     * @param owner The item that owns this drop down menu.
     * @param count The number of items in the popup menu.
     * @param autoSize If true, pops up without passing the owner's width.
     * @param maxVisible The maximum number of items visible.  If zero, automatically determined.
     */
    public SparseDropDownMenu(SparseDropDownListBoxWidget owner, int count, boolean autoSize, int maxVisible) {
        super(owner, autoSize, maxVisible);

        itemCount = count;
        firstItem = 0;
        // The initial window covers only the rows that fit in the popup height, counted from index
        // 0.
        lastItem = (getPopupHeight() / getItemHeight()) - 1;
        String[] data = owner.getData(firstItem, lastItem);
        for (int i = firstItem; i <= lastItem ; i++) {
            add(data[i - firstItem]);
        }
        layout();
        if (autoSize) {
            popup(owner, 0, owner.height);
        }
        else {
            popup(owner, 0, owner.height, owner.width);
        }
    }
    /**
     * Selects an item in this drop down menu.
     * @param index The index of the item to select.
     */
    public void select(int index) {
        super.select(index);

        int itemHeight = getItemHeight();
        // The focus rectangle starts one pixel above the item and is 3 pixels taller, matching the
        // border offset used by layout.
        container.focusContent(1, (index * itemHeight) - 1, 1, itemHeight + 3);
    }
    /**
     * Gets the index of the item widget.  Special implementation for the
     * SparseDropDownMenu since it only shows a few of the items at any given
     * time.
     * @param item The item to look for.
     */
    public int indexOf(PopupMenuItemWidget item) {
        if (item == null) {
            return -1;
        }
        // Only held items can match by identity, since getItem creates new widgets outside this
        // range.
        for (int i = firstItem; i <= lastItem; ++i) {
            if (getItem(i) == item) {
                return i;
            }
        }
        // Do the slow way.
        return ((SparseDropDownListBoxWidget) user).getValueIndex(item.getText());
    }
    /**
     * Gets the item count.
     */
    public int getItemCount() {
        return itemCount;
    }
    /**
     * Gets the current item indexes that are visible for this component.
     */
    public int[] getView() {
        Widget content = container.content;
        int itemHeight = getItemHeight();
        // ty is zero or negative when scrolled down, so its negation is the pixel offset of the
        // top.
        int top = -content.ty / itemHeight;
        int bottom = top + content.height / itemHeight;
        // When the top edge falls exactly on an item boundary the item just below the view is not
        // visible, so the range shrinks by one; with height 40, item height 20 and ty -60 the view
        // is 3 to 4.
        if ((top * itemHeight) == (-content.ty)) {
            // exactly at start of item
            bottom--;
        }
        int view[] = { top, bottom };
        return view;
    }
    /**
     * Gets the preferred size for this drop down menu.  Takes into account
     * the total number of items in this listbox.
     */
    public Dimension getPreferredSize() {
        int w = user.width;
        // The preferred height covers every item, not just the held ones, so the scrollbar
        // reflects the full list.
        int h = getItemCount() * getItemHeight();
        return new Dimension(w + 2, h + 2);
    }
    public int getItemHeight() {
        return getFontMetrics(user.getFont()).getHeight() + 3;
    }
    public void layout() {
        layoutContainer();
        int itemHeight = getItemHeight();
        // Items are positioned at their absolute offset in the full list, not relative to the
        // window, so scrolling shows them in place.
        int y = (firstItem * itemHeight) + 1;
        for (int i = firstItem; i <= lastItem ; i++) {
            getItem(i).setBounds(1, y, container.content.width - 2, itemHeight);
            y += itemHeight;
        }
        if (container.vert != null) {
            // One scroll line moves exactly one item.
            container.vert.setLineSize(itemHeight);
        }
    }
    /**
     * Process the events for this menu.  This includes the up/down key and
     * scroll events that trigger a call to recalculate which elements should
     * be visible at this time, i.e., updateView().
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
          case Event.KEY_PRESS:
          case Event.KEY_ACTION:
            {
                switch (evt.key) {
                  case Event.UP:
                  case Event.DOWN:
                      {
                          // The window is updated before the key is handled so the item being
                          // moved to exists as a widget.
                          updateView();
                          return super.handleEvent(evt);
                      }
                }
                return super.handleEvent(evt);
            }
          case Event.SCROLL_LINE_UP:
          case Event.SCROLL_LINE_DOWN:
          case Event.SCROLL_PAGE_UP:
          case Event.SCROLL_PAGE_DOWN:
          case Event.SCROLL_ABSOLUTE:
              {
                  updateView();
                  break;
              }
        }
        return super.handleEvent(evt);
    }
    /**
     * Updates which elements are visible depending on what indexes are
     * currently visible to the user.
     */
    public void updateView() {
        Widget content = container.content;
        SparseDropDownListBoxWidget user = (SparseDropDownListBoxWidget) this.user;

        // Get total view
        int[] view = getView();

        // If we're still in the visible range, we don't have to do anything.
        if (view[0] >= firstItem && view[1] <= lastItem) {
            return;
        }

        // See if there's any overlap
        int minLast  = Math.max(firstItem, view[0]);
        int maxFirst = Math.min(lastItem,  view[1]);
        // Looked up before any widget is removed so the selected widget can be reinserted and
        // selection is kept.
        int currentIndex = indexOf(current);

        if (minLast > maxFirst) {
            // There's no overlap!
            // Remove all of the old items, add in the new, but cache the
            // selected item
            content.removeAll();
            firstItem = view[0];
            lastItem = view[1];
            String[] data = user.getData(firstItem, lastItem);
            for (int i = firstItem; i <= lastItem; ++i) {
                if (i == currentIndex) {
                    content.add(current);
                }
                else {
                    add(data[i - firstItem]);
                }
            }
        }
        else {
            // There's some overlap.  Remove all the ones out of the range
            // i.e., all ones after maxFirst up to lastItem
            int i;
            // Trailing items are removed from the end first so the earlier widget offsets stay
            // valid.
            for (i = lastItem; i > maxFirst; --i) {
                content.remove(content.widgets[i - firstItem]);
                }
            // and all ones from firstItem to minLast (exclusive)
            for (i = firstItem; i < minLast; ++i) {
                // Each removal shifts the rest down, so the front widget is always at position 0.
                content.remove(content.widgets[0]);
            }
            // Now add anything if we have to.
            PopupMenuItemWidget menuItem;
            if (view[0] < minLast) {
                // Add in the ones bewtween
                String[] data = user.getData(view[0], minLast - 1);
                // Walks backward because each item is inserted at position 0, leaving them in
                // ascending order.
                for (i = minLast - 1; i >= view[0]; --i) {
                    // If it's that index, we should try to keep any object
                    // handles the same since we don't want our selection to change
                    if (i == currentIndex) {
                        menuItem = current;
                    }
                    else {
                        menuItem = new PopupMenuItemWidget(data[i - view[0]]);
                    }
                    content.add(0, menuItem);
                }
            }
            if (view[1] > maxFirst) {
                String[] data = user.getData(maxFirst + 1, view[1]);
                for (i = maxFirst + 1; i <= view[1]; ++i) {
                    if (i == currentIndex) {
                        menuItem = current;
                    }
                    else {
                        menuItem = new PopupMenuItemWidget(data[i - maxFirst - 1]);
                    }
                    content.add(menuItem);
                }
            }
            // The window bounds are updated only after all removals and additions, since those
            // loops index relative to the old firstItem.
            firstItem = view[0];
            lastItem = view[1];
        }

        layout();
    }
}
