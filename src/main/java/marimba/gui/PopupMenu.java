/*
 * A pop-up menu whose PopupMenuItemWidget entries live in the content of a
 * ScrollingContainerWidget: popup adds the container and sizes the menu from the items' preferred
 * sizes (limited by maxVisible), and fit and layoutContainer keep it inside the player, while
 * popdown removes the container and returns focus to the owner. current is the highlighted item,
 * shared by key handling, mouse handling and the items' own enter and exit handlers. Arrow keys
 * move it, skipping disabled items, and Enter or space runs its action. Dragging tracks the item
 * under the pointer; dragging past the top or bottom registers the menu with the master timer,
 * whose tick scrolls the content every 30 ms. The dragged and mouseUpPopDown flags decide whether
 * a mouse release runs an item, closes the menu, or ends the click that opened it.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import marimba.util.Timer;
import marimba.util.TimerClient;

public
class PopupMenu extends PopupWidget implements TimerClient {     public PopupMenuItemWidget current;
    /**
     * Widget that gets focus back on popdown.
     */
    public Widget owner;
    /**
     * Read by each item's paint to draw a focus rectangle around the selected item.
     */
    public boolean itemFocus = false;
    /**
     * When positive, the popup height covers only the first maxVisible items; zero sizes it for
     * all items.
     */
    public int maxVisible = 0;
    /**
     * Holds the items in its content; added to the menu on popup and removed on popdown.
     */
    protected ScrollingContainerWidget container = new ScrollingContainerWidget();
    /**
     * True once the pointer has moved or dragged inside the menu, so that a mouse release runs
     * current instead of just closing.
     */
    protected boolean dragged = false;
    /**
     * Whether the menu is registered with Timer.master for auto-scrolling.
     */
    protected boolean ticking = false;
    /**
     * Signed distance of the pointer beyond the top (negative) or bottom (positive) edge while
     * dragging.
     */
    protected int scrollJump = 0;
    /**
     * When false, the first release without a drag keeps the menu open; popdown sets it false and
     * popup never resets it, so setMouseUpPopDown(true) is needed for release-to-close.
     */
    protected boolean mouseUpPopDown = true;
    /**
     * Set by popdown so the focus loss it causes does not call popdown a second time.
     */
    protected boolean poppingDown;

    public Widget	getOwner() 		{ return(owner); }

    public void setOwner(Widget w)
    {
	owner = w;
    }

    public void popup(Widget w, int x, int y)
    {
        add(container);
        container.setScrollbarColors(getForeground(), new Color(232,232,232), getBackground());
        container.setConstrained(true);
        dragged = false;
        invalidate();
	super.popup(w, x, y);
        setSize(getPreferredSize().width, getPopupHeight());
        fit();
        layoutContainer();
        // Content taller than the menu gets 15 extra pixels of width for the vertical scrollbar.
        if (container.contHeight > height) setSize(width + 15, height);
    }

    public void popup(Widget w, int x, int y, int width)
    {
        add(container);
        container.setScrollbarColors(getForeground(), new Color(232,232,232), getBackground());
        container.setConstrained(true);
        dragged = false;
        invalidate();
	// Unlike the other popup, this one keeps the caller's width and adds no scrollbar width.
	super.popup(w, x, y);
        setSize(width, getPopupHeight());
        fit();
    }

    public void fit()
    {
        // If super.fit moved the menu up, the top is restored and the height shrinks by the shift:
        // oy 500 moved to 420 gives height minus 80 at y 500.
        int oy = y;
        super.fit();
        if (y < oy)
        {
            int deltaY = oy - y;
            setSize(width, height - deltaY);
            setLocation(x, oy);
        }
    }

    public void add(String label)
    {
        add(new PopupMenuItemWidget(label));
    }

    public void add(PopupMenuItemWidget item)
    {
        if (item == null)
        {
            System.err.println("ERROR: add(PopupMenuItemWidget), null item specified");
            return;
        }
        container.content.add(item);
    }

    public
    boolean getItemFocus()
    {
        return itemFocus;
    }

    public
    void setItemFocus(boolean b)
    {
        itemFocus = b;
    }

    public void select(int i)
    {
        // The index is clamped: -3 selects item 0, and 99 with five items selects item 4.
        select(getItem(Math.max(0, Math.min(i, getItemCount()-1))));
    }

    public void select(PopupMenuItemWidget item)
    {
        // item must not be null, since it is selected directly; the container then scrolls so the
        // item is visible.
        if (item != current)
        {
            if (current != null)
            {
                current.select(false);
                current = null;
            }
            current = item;
            current.select(true);
            container.focusContent(current.x, current.y, current.width, current.height);
        }
    }

    public int indexOf(PopupMenuItemWidget item)
    {
        for (int i = 0; i < getItemCount(); i++) if (getItem(i) == item) return i;
        return -1;
    }

    public int getItemCount()
    {
        // Counts every child of the content, separators included.
        return container.content.nwidgets;
    }

    public int getMaxVisible() {
	return (maxVisible);
    }

    /**
     * @see #getMaxVisible
     */
    public void setMaxVisible(int maxVisible) {
	this.maxVisible = maxVisible;
    }

    public Dimension preferredSize()
    {
        return getPreferredSize();
    }

    protected void layoutContainer()
    {
        ((GroupWidget)container.content).setLineMode(NONE);
        // The container is limited to the space between the menu's origin and the player's right
        // and bottom edges, while its content keeps the full preferred size.
        int h = height;
        int w = width;
        if( player != null )
        {
            if (h > player.size().height - y)
		h = player.size().height - y;
            if (w > player.size().width - x)
		w = player.size().width - x;
        }
        container.setBounds(0, 0, w, h);
	container.setFillMode(SCROLLBAR);
        container.setHorzmode(NEVER);
        container.setVertmode(OPTIONAL);
        Dimension contDim = getPreferredSize();
        container.setContHeight(contDim.height);
        container.setContWidth(contDim.width);

    }

    public void layout()
    {
        layoutContainer();
	Dimension prefSize = null;
        // Items are stacked from y 1, each the content width minus 2; the scrollbar's line size
        // becomes the last item's height so one step moves one item.
        int y = 1;
        for (int i = 0; i < getItemCount(); i++)
        {
            PopupMenuItemWidget c = getItem(i);
            prefSize = c.getPreferredSize();
            c.setBounds(1, y, container.content.width - 2, prefSize.height);
            y = y + prefSize.height;
        }
        if (container.vert != null && prefSize != null)
	  container.vert.setLineSize(prefSize.height);
    }

    public PopupMenuItemWidget getCurrentItem()
    {
        return current;
    }

    public void selectNextItem()
    {
        // indexOf(null) is -1, so with no current item the first is chosen; the last item wraps to
        // the first, and a disabled next item is skipped by recursing.
        int i = indexOf(current);
        if (i >= getItemCount() - 1)
        {
           select(0);
        }
        else
        {
           select(i+1);
           if (getItem(i+1).disabled)
           {
              selectNextItem();
           }
        }
    }

    public void selectPreviousItem()
    {
        // With no current item or the first one, selection wraps to the last item; disabled items
        // are skipped by recursing.
        int i = indexOf(current);
        if (i <= 0)
        {
           select(getItemCount() - 1);
        }
        else
        {
           select(i-1);
           if (getItem(i-1).disabled)
           {
              selectPreviousItem();
           }
        }
    }

    public void remove(int position)
    {
        // The position is clamped to an existing index.
        position = Math.max(Math.min(getItemCount() - 1, position), 0);
        container.content.remove(container.content.widgets[position]);
    }

    public void remove(String label)
    {
        if (label != null)
        {
            Widget gw = container.content;
            for (int j = 0; j < gw.nwidgets; j++)
            {
                // Only the first item whose text equals the label is removed.
                if (label.equals(gw.widgets[j].getText()))
                {
                    container.content.remove(gw.widgets[j]);
                    break;
                }
            }
        }
    }

    public void remove(PopupMenuItemWidget item)
    {
        if (item != null)
        {
            container.content.remove(item);
        }
    }

    protected int getPopupHeight()
    {
        int h = 0;
        // With maxVisible 3 and items 17 pixels tall, the height is 51 plus 2 for the border, 53.
        if (maxVisible > 0)
        {
	    for (int i = 0; i < getItemCount() && i < maxVisible; i++) {
		Dimension d = getItem(i).getPreferredSize();
		h = h + d.height;
	    }
            h = h + 2;
        }
	else
            h = getPreferredSize().height;
        return h;
    }
    
    public PopupMenuItemWidget getItem(int i)
    {
        // i must not be negative; indices past the end give null.
        if (i < getItemCount())
            return (PopupMenuItemWidget)container.content.widgets[i];
        return null;
    }

    public void nextItem()
    {
        selectNextItem();
    }

    public void paint(Graphics g, int sx, int sy, int sw, int sh)
    {
        Graphics sub = null;
        try {
            // The copy is clipped to leave out the vertical scrollbar's width, offset by the
            // translation, and disposed in finally even if painting throws.
            sub = g.create();
            if (container.vert != null)
                sub.clipRect(-tx, -ty, width - container.vert.width, height);
            super.paint(sub, sx, sy, sw, sh);
        } finally {
            if (sub != null)
                sub.dispose();
        }
    }

    public void previousItem()
    {
        selectPreviousItem();
    }

    public void addSeparator()
    {
        // A separator is an item labelled "-", which the item constructor disables.
        add("-");
    }

    public void addSeparator(int position)
    {
        insert("-", position);
    }

    public void insert(String label, int position)
    {
        insert(new PopupMenuItemWidget(label), position);
    }

    public void insert(PopupMenuItemWidget item, int position)
    {
        if (item == null)
            return;
        // The position is clamped to 0 through the item count, so the count itself appends.
        position = Math.max(Math.min(getItemCount(), position), 0);
        container.content.add(position, item);
    }

    public long tick(long deadline, Object obj)
    {
	// Moves the content by a third of scrollJump per tick: a pointer 30 pixels below the menu
	// scrolls it 10 pixels, and the next tick is asked for 30 ms after this deadline.
	container.scrollContent(0, container.content.ty - (scrollJump / 3));
        return deadline + 30;
    }

    public boolean focusInterest()
    {
        if (disabled)
           return false;
        return true;
    }

    public Dimension getPreferredSize()
    {
        int h = 0;
        int w = 0;
	for (int i = 0; i < getItemCount(); i++) {
	    Dimension d = getItem(i).getPreferredSize();
	    w = Math.max(w, d.width);
	    h = h + d.height;
	}
        // Widest item and summed heights plus 2 for the one-pixel border on each side: items 40
        // and 60 wide and 17 tall give 62 by 36.
        return new Dimension(w + 2, h + 2);
    }

    public void setMouseUpPopDown(boolean b)
    {
        mouseUpPopDown = b;
    }

    public
    void clear()
    {
        container.content.removeAll();
    }

    public void popdown()
    {
        // Set before super.popdown so the LOST_FOCUS it triggers is ignored.
        poppingDown = true;
	super.popdown();
        remove(container);
        dragged = false;
        mouseUpPopDown = false;
        if (owner != null) owner.requestFocus();
    }

    public boolean handleEvent(Event e) {
	switch (e.id) {
        case Event.KEY_PRESS:
            switch(e.key) {
            case Event.ENTER:
            case ' ':
                // Runs the current item unless it is disabled, and clears it before the menu
                // closes.
                if (current != null && !current.isDisabled())
                {
                    current.action();
                    current.select(false);
                    current = null;
                }
                popdown();
                return true;
            case Event.ESCAPE:
                popdown();
                return true;
            case Event.TAB:
                // Tab is consumed so focus stays in the menu.
                return true;
            default:
               return super.handleEvent(e);
            }
        case Event.KEY_ACTION:
            switch(e.key) {

            case Event.DOWN:
            {
               // A scroll event is posted only when the selection actually moved.
               PopupMenuItemWidget item = getCurrentItem();
               selectNextItem();
               if (item != getCurrentItem())
                  postEvent(new Event(this, Event.SCROLL_LINE_DOWN, null));

               return true;
            }
            case Event.UP:
            {
               PopupMenuItemWidget item = getCurrentItem();
               selectPreviousItem();
               if (item != getCurrentItem())
                  postEvent(new Event(this, Event.SCROLL_LINE_UP, null));
               return true;
            }
            default:
            return super.handleEvent(e);
            }
        case Event.MOUSE_DOWN:
            // A press outside a drag closes the menu.
            if (!dragged)
                popdown();
            return true;
        case Event.MOUSE_UP:
            // Any release stops auto-scrolling first.
            if (ticking)
            {
                ticking = false;
                Timer.master.remove(this);
            }
            if (dragged)
            {
                if (current != null &&
                   !current.isDisabled())
                {
                    current.action();
                    current.select(false);
                    current = null;
                }
                popdown();
                return false;
            }
            else
            {
                // A release without a drag either closes the menu or, when mouseUpPopDown is
                // false, only arms it so the next release closes or runs an item.
                if (mouseUpPopDown)
                    popdown();
                else {
                    dragged = true;
                    mouseUpPopDown = true;
                }
            }
            return true;
        case Event.MOUSE_MOVE:
            // Moving inside the menu marks it as dragged; moving outside clears the mark.
            if (e.x >= 0 && e.x <= (width - 1) &&
                e.y >=0 && e.y <= (height - 1))
                dragged = true;
            else
                dragged = false;
            break;
        case Event.MOUSE_DRAG:
            if (e.x >= 0 && e.x <= (width - 1) &&
                e.y >=0 && e.y <= (height - 1))
            {
                if (ticking) {
                    Timer.master.remove(this);
                    ticking = false;
                }
                // Pointer coordinates are offset by the menu's position before hit-testing.
                Widget ew = getWidgetAt(e.x + x, e.y + y);
                PopupMenuItemWidget item = null;
                if (ew instanceof PopupMenuItemWidget)
                    item = (PopupMenuItemWidget)ew;
                if (item != current)
                {
                    if (current != null) current.select(false);
                    current = item;
                    if (current != null) current.select(true);
		}
                dragged = true;
            }
            else if (((e.y < 0 || e.y > (height - 1))) && dragged)
            {
                if (!ticking) {
                    Timer.master.add(this);
                    ticking = true;
                }
                if (e.y < 0)
                    scrollJump = e.y;
                else
                    scrollJump = e.y - height;
            }
            else
            {
                // Dragging out sideways stops scrolling and clears the selection.
                if (ticking) {
                    ticking = false;
                    Timer.master.remove(this);
                }
                if (current != null) {
                    current.select(false);
                    current = null;
                }
                dragged = false;
            }
            return true;
        case Event.LOST_FOCUS:
            // Closes on focus loss unless popdown itself caused it.
            if (!poppingDown)
                popdown();
            poppingDown = false;
            break;
        default:
            break;
	}
	return super.handleEvent(e);
    }
}
