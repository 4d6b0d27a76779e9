/*
 * Holds the state and input handling shared by button widgets: a pressed flag, a boolean value, an
 * optional group name and a label. Mouse and keyboard events drive down for the pressed look and,
 * on release, toggle value and call action. Buttons under the same parent with equal group strings
 * act as a radio set: setting one true clears the others, and arrow keys move focus among the
 * set's enabled members in the order QuickSort gives. Painting is split into paintButton and
 * paintLabel hooks that are empty here.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;
import java.util.Vector;

import marimba.persist.PropertyList;
import marimba.util.QuickSort;

public abstract
class ButtonWidget extends Widget
{
    /**
     * True while the button is held by mouse or space bar; drives the pressed look only, not
     * value.
     */
    public boolean down;
    /**
     * Persistent on/off state; within a group at most one member is left true by
     * setValue(boolean).
     */
    public boolean value;
    /**
     * Buttons under the same parent whose group strings are equal form one group; null means
     * ungrouped.
     */
    public String group;
    /**
     * Raw label; getText returns it passed through getKey.
     */
    public String label = "";

    /**
     * Shared by every button: when the last tip showed or rest was recorded, so a tip can pop up
     * on enter within 1000 ms of that moment.
     */
    protected static long lastTipTime;

    public void paintButton(Graphics g, int x, int y, int w, int h) { }
    public void paintButton(Graphics g) { }

    /**
     * Always true here, so a click or space release toggles value; setSticky does not change it.
     */
    public boolean isSticky()
    {
        return true;
    }

    /**
     * Tests coordinates relative to the button, from 0 up to width and height exclusive.
     */
    protected boolean insideButton(int x, int y)
    {
        if (x >= 0 && x < width && y >= 0 && y < height) {
            return true;
        } else {
            return false;
        }
    }

    public Object getValue()
    {
        return new Boolean(getBooleanValue());
    }

    public void setValue(Object object)
    {
        // Booleans pass through, a String counts only when it is exactly "true", a Number counts
        // when its int value is nonzero, and any other object counts when it is not null.
        if (object instanceof Boolean) {
            setValue(((Boolean)object).booleanValue());
        } else if (object instanceof String) {
            setValue(object.equals("true"));
        } else if (object instanceof Number) {
            setValue(((Number)object).intValue() != 0);
        } else {
            setValue(object != null);
        }
    }

    public void setValue(boolean value)
    {
        // Does nothing when the value is unchanged, so no repaint happens.
        if (this.value != value) {
            // Turning a grouped button on clears any sibling in the same group that is on; turning
            // it off leaves the others alone, so a group can end with none selected.
            if (value && group != null) {
                for (int i = parent.nwidgets ; i-- > 0 ;) {
                    Widget widget = parent.widgets[i];
                    if (widget instanceof ButtonWidget) {
                        ButtonWidget button = (ButtonWidget) widget;
                        if (button.value && group.equals(button.group)) {
                            button.value = false;
                            button.repaint();
                        }
                    }
                }
            }
            this.value = value;
            repaint();
        }
    }

    public void paintLabel(Graphics g, int x, int y, int w, int h) { }
    public void paintLabel(Graphics g) { }

    /**
     * Counts this button plus every sibling with an equal group, disabled ones included; an
     * ungrouped button gives 1.
     */
    public int groupCount()
    {
        int cnt = 1;
        if (group != null) {
            for (int i = 0; i < parent.nwidgets; i++) {
                Widget w = parent.widgets[i];
                if ((w != this) && (w instanceof ButtonWidget)) {
                    ButtonWidget b = (ButtonWidget)w;
                    if (group.equals(b.group)) {
                        cnt += 1;
                    }
                }
            }

            return cnt;
        }

        return cnt;
    }

    public void paint(Graphics g, int x, int y, int w, int h)
    {
        // Calls both hook overloads in turn so a subclass can override whichever form it needs;
        // both are empty here.
        super.paint(g, x, y, w, h);
        this.paintButton(g);
        this.paintLabel(g);
        this.paintButton(g, x, y, w, h);
        this.paintLabel(g, x, y, w, h);
    }

    /**
     * Returns the following enabled button in the sorted group, or this when ungrouped or already
     * last; there is no wrap-around.
     */
    public ButtonWidget getNext()
    {
        ButtonWidget next = this;
        if (group != null) {
            ButtonWidget buttons[] = getGroupButtons();
            int mine = 0;
            // Finds this button's position; a disabled button is not in the list and leaves mine
            // equal to its length.
            while (mine < buttons.length && buttons[mine] != this) {
                mine += 1;
            }
            if (mine < buttons.length - 1) {
                next = buttons[mine + 1];
            }
        }
        return next;
    }

    /**
     * Mirror of getNext: returns the preceding button in the sorted group, or this when ungrouped
     * or first.
     */
    public ButtonWidget getPrevious()
    {
        ButtonWidget prev = this;
        if (group != null) {
            ButtonWidget buttons[] = getGroupButtons();
            int mine = 0;
            while (mine < buttons.length && buttons[mine] != this) {
                mine += 1;
            }
            if (mine > 0) {
                prev = buttons[mine - 1];
            }
        }
        return prev;
    }

    public boolean focusInterest()
    {
        // Disabled buttons take no focus.
        if (disabled) {
            return false;
        }
        return true;
    }

    public boolean getBooleanValue()
    {
        return value;
    }

    public void getProperties(PropertyList plist)
    {
        // Written with the same defaults that setProperties reads back, so a round trip keeps each
        // of these four values.
        super.getProperties(plist);
        plist.setBoolean("disabled", disabled, false);
        plist.setBoolean("value", value, false);
        plist.setString("group", group, null);
        plist.setString("label", label, "");
    }

    public void setProperties(PropertyList plist)
    {
        super.setProperties(plist);
        disabled = plist.getBoolean("disabled", false);
        value = plist.getBoolean("value", false);
        group = plist.getString("group", null);
        label = plist.getString("label", "");
    }

    /**
     * Ignores its argument; stickiness comes only from isSticky.
     */
    public void setSticky(boolean sticky)
    {
    }

    public boolean getSticky()
    {
        return isSticky();
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    /**
     * Returns the first sibling in the group that is on, or this when ungrouped or none is on.
     */
    public ButtonWidget getCurrent()
    {
        ButtonWidget current = this;
        if (group != null) {
            for (int i = 0; i < parent.nwidgets; i++) {
                Widget widget = parent.widgets[i];
                if (widget instanceof ButtonWidget) {
                    ButtonWidget button = (ButtonWidget) widget;
                    if (group.equals(button.group) && button.value) {
                        current = button;
                        break;
                    }
                }
            }
        }
        return current;
    }

    /**
     * Needs group to be non-null because group.equals is called on it; getNext and getPrevious
     * check this before calling.
     */
    protected ButtonWidget[] getGroupButtons()
    {
        // Create a list of enabled button widgets in this group
        Vector v = new Vector();
        for (int i = 0; i < parent.nwidgets; i++) {
            Widget widget = parent.widgets[i];
            if (widget instanceof ButtonWidget) {
                ButtonWidget button = (ButtonWidget) widget;
                if (!button.isDisabled() && group.equals(button.group)) {
                    // Wraps each widget with its x and y so QuickSort, given a null comparer,
                    // sorts the candidates.
                    v.addElement(new FocusCandidate(widget, widget.x, widget.y));
                }
            }
        }

        int len = v.size();
        FocusCandidate s[] = new FocusCandidate[len];
        if (len > 0) {
            // Copy button widgets
            v.copyInto(s);

            // Sort the buttons using the default sort
            if (len > 1)
                QuickSort.sort(s, 0, len, null);
        }
        ButtonWidget list[] = new ButtonWidget[len];

        // Convert button widgets
        for (int i = 0; i < len; i++) {
            list[i] = (ButtonWidget)s[i].widget;
        }

        return list;
    }

    /**
     * A disabled button handles nothing here; every event goes to the superclass.
     */
    public boolean handleEvent(Event evt)
    {
        if (!disabled) {
            switch (evt.id) {
              case Event.KEY_PRESS:
                switch (evt.key) {
                  case Event.TAB:
                    // While pressed, Tab is swallowed so focus cannot leave mid-press.
                    if (down) {
                        return true;
                    }
                    // Control-Tab is reported as unhandled and is not passed to the superclass.
                    if (evt.controlDown()) {
                        return false;
                    }
                    if (evt.shiftDown()) {
                        previousFocus();
                    } else {
                        nextFocus();
                    }
                    return true;
                  case ' ':
                    // Pressing space only shows the pressed look; the toggle and action wait for
                    // the release.
                    down = true;
                    repaint();
                    return true;
                }
                break;

              case Event.KEY_RELEASE:
                if (evt.key == ' ') {
                    down = false;
                    // In a group, releasing on a button that is already on keeps it on, so a radio
                    // choice cannot be cleared this way; ungrouped buttons flip each time.
                    if (isSticky() && (group == null || !value)) {
                        setValue(!value);
                    }
                    repaint();
                    action();
                    return true;
                }
                break;

              case Event.KEY_ACTION:
                if (down) {
                    return true;
                }
                // Arrow keys move focus within the group; for an ungrouped button both directions
                // return this, so focus stays.
                switch (evt.key) {
                  case Event.UP:
                  case Event.LEFT:
                    getPrevious().requestFocus();
                    return true;
                  case Event.DOWN:
                  case Event.RIGHT:
                    getNext().requestFocus();
                    return true;
                  default:
                    break;
                }
                break;

              case Event.MOUSE_DOWN:
              case Event.MOUSE_DRAG:
                // down follows whether the pointer is inside, so dragging out shows the button
                // released and dragging back shows it pressed.
                if (down != insideButton(evt.x, evt.y)) {
                    down = !down;
                    requestFocus();
                    repaint();
                }
                // Returns false without passing the event to the superclass.
                return false;

              case Event.MOUSE_UP:
                // Fires when released inside, or when still marked down; then toggles by the same
                // rule as the space release and calls action.
                if (insideButton(evt.x, evt.y) || down) {
                    down = false;
                    if (isSticky() && (group == null || !value)) {
                        setValue(!value);
                    }
                    repaint();
                    action();
                }
                return true;

              case Event.MOUSE_MOVE:
                // A move event aimed at this button while down clears the pressed look.
                if (evt.target == this &&
                    evt.x >= 0 && evt.y >= 0 &&
                    evt.x <= x + width &&
                    evt.y <= y + height) {
                    if (down) {
                        down = false;
                        repaint();
                    }
                }
                break;

              case Event.MOUSE_ENTER:
                long now = System.currentTimeMillis();
                // Shows a tip at once only when no tip is open and the last tip or rest was less
                // than 1000 ms ago, and only if the player panel has tips enabled and getTip
                // returns text.
                if ((wTip == null) && (now - lastTipTime < 1000)) {
                    PlayerPanel panel = getPlayerPanel();
                    if ((panel != null) &&
                        (panel.getTipsEnabled()) &&
                        (wTip = getTip(evt.x, evt.y)) != null) {
                        lastTipTime = System.currentTimeMillis();
                        new Tip(this, wTip, evt.x, evt.y, getTipFont());
                        return true;
                    }
                }
                break;

              case Event.LOST_FOCUS:
                if (down) {
                    down = false;
                    repaint();
                }
                break;

              case REST_EVENT:
                // While a tip is open the rest event is consumed; otherwise its time is stored for
                // the next enter.
                if (wTip != null) {
                    return true;
                }
                lastTipTime = System.currentTimeMillis();
                break;

              case WAKE_EVENT:
                // A wake event closes an open tip; with no tip it returns false and does not reach
                // the superclass.
                if (wTip != null) {
                    wTip = null;
                    clearPopups();
                    return true;
                }
                return false;
            }
        }

        return super.handleEvent(evt);
    }

    public void paramString(StringBuffer sb)
    {
        // Appends label and value, the group only when set, and a sticky marker when isSticky is
        // true.
        super.paramString(sb);
        sb.append(",label=");
        sb.append(label);
        sb.append(",value=");
        sb.append(value);
        if (group != null) {
            sb.append(",group=");
            sb.append(group);
        }
        if (isSticky()) {
            sb.append(",sticky");
        }
    }

    public String getLabel()
    {
        return getText();
    }

    public void setLabel(String str)
    {
        setText(str);
    }

    public String getText()
    {
        // The label goes through getKey before it is returned, so getText and the label field can
        // differ.
        return getKey(label);
    }

    public void setText(String str)
    {
        // Null or an unchanged label is ignored, so no repaint happens.
        if (str != null && !label.equals(str)) {
            label = str;
            repaint();
        }
    }
}
