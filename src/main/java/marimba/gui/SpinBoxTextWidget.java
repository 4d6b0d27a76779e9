/*
 * Draws and drives the text part of a spin box: an editable numeric field with up and down arrow
 * buttons painted in a strip at its right edge, owned by the parent SpinBoxWidget. Mouse presses
 * on the buttons and the Up/Down arrow keys set target and down, then action() commits any typed
 * number to the owner and posts a scroll event to it. The owner steps the value and keeps stepping
 * from its timer until the release handlers here remove it from Timer.master. On release, if the
 * owner does not track every step and its value moved since the press, this widget fires the
 * owner's action once. Typed characters pass a parse check before they are accepted.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;
import marimba.util.Timer;

public
class SpinBoxTextWidget extends TextBoxWidget {

    /**
     * Whether the arrow buttons are drawn filled
     */
    public boolean fillButtons;

    /** Button under the pointer: 17 (up), 18 (down) or 9 (none) */
    public int target = NONE;

    /**
     * True while a button is held by mouse or arrow key; paintBackground draws the target button
     * lowered only while this is set, and the release handlers act only when it is true.
     */
    public boolean down = false;
    /**
     * Owner value captured when a press starts stepping; the release handlers compare the owner's
     * value against it to decide whether the press changed anything.
     */
    protected int startValue;

    /**
     * Only points that the base class accepts and that lie left of width - getButtonWidth() - 2
     * count as text, so a press over the button strip is not treated as a text press.
     */
    protected boolean eventInText(Event evt) {
        // only the area left of the buttons counts as text
        if (super.eventInText(evt)) {
            if (evt.x < width-getButtonWidth()-2) {
                return true;
            }
        }
        return false;
    }

    public SpinBoxWidget getOwner() {
        // The cast assumes the parent is a SpinBoxWidget, as newTextBox arranges; any other parent
        // type fails here with ClassCastException.
        return (SpinBoxWidget)parent;
    }

    /**
     * Override for special button painting features
     */
    public void paintButton(Graphics g,
                               int x,
                               int y,
                               int w,
                               int h,
                               int type,
                               int state) {
        marimba.gui.Bevel.drawArrowButton(g, x, y, w, h,
                                          state != LOWERED, // 5 means pressed
                                          type, foreground, 1);
    }

    public boolean getFillButtons() {
        return fillButtons;
    }

    public void setFillButtons(boolean fill) {
        if(fillButtons == fill) return;
        this.fillButtons = fill;
        // The widget is opaque only when the buttons are filled and the text style is FILLED;
        // every other combination leaves it transparent.
        transparent = !fillButtons || style != FILLED;
        repaint();
    }

    public int getButtonHeight() {
        // The two stacked buttons share the height minus 6 pixels of border and gap, and integer
        // division drops any odd pixel: height 22 gives 8, and height 23 also gives 8 with one
        // spare row.
        return (height - 6) / 2;
    }

    public int rightMargin() {
        return getButtonWidth();
    }


    public int getButtonWidth() {
        int w = 2 * getButtonHeight();	// twice as wide as it is tall
        // Widths above 25 grow at half rate: height 40 gives button height 17 and width 34,
        // reduced by (34 - 25) / 2 = 4 to 30.
        if(w > 25) w -= (w - 25) / 2;		// max
        return w;
    }

    public SpinBoxTextWidget() {
        // BOXED is only the starting style; SpinBoxWidget.newTextBox resets it from its fill mode.
        style = BOXED;
    }

    public void paintBackground(Graphics gc, int x, int y, int w, int h) {
        // The clip rectangle decides which buttons are redrawn, so a repaint limited to the text
        // area skips the button strip.
        Rectangle clipRect = new Rectangle(x, y, w, h);
        super.paintBackground(gc, x, y, w, h);
        gc.setColor(background);
        int buttonHeight = getButtonHeight();
        int buttonWidth = getButtonWidth();
        // The buttons sit inside a 2-pixel border at the top and right edges.
        int buttonX = width - 2 - buttonWidth;
        int buttonY = 2;
        // 5 is the pressed state, 4 the released one
        int state1 = (target == UP && down) ? LOWERED : RAISED;
        int state2 = (target == DOWN && down) ? LOWERED : RAISED;
        // Each button is painted one pixel wider and taller than getButtonWidth and
        // getButtonHeight report.
        Rectangle topButton = new Rectangle(buttonX, buttonY, buttonWidth + 1, buttonHeight + 1);

        if (clipRect.intersects(topButton)) {
            if (fillButtons)
                marimba.gui.Bevel.fillArrowButton(gc, topButton.x, topButton.y, topButton.width, topButton.height,
                                                  state1 != LOWERED, UP, foreground, 1);
            else
                paintButton(gc, topButton.x, topButton.y, topButton.width, topButton.height, UP, state1);
        }

        // With an odd height the spare row left by getButtonHeight pushes the bottom button down
        // one pixel; with filled buttons that row is drawn as a horizontal line from buttonX to x
        // = width - 2.
        int pad = (height % 2);
        if(fillButtons && pad == 1) {
            Rectangle aRect = new Rectangle(buttonX, buttonY + buttonHeight + 1, width - 2, buttonY + buttonHeight + 1);
            if(aRect.intersects(clipRect))
                gc.drawLine(aRect.x, aRect.y, aRect.width, aRect.height);
        }

        Rectangle bottomButton = new Rectangle(buttonX, buttonY + buttonHeight + 1 + pad, buttonWidth + 1, buttonHeight + 1);
        if (clipRect.intersects(bottomButton)) {
            if (fillButtons)
                marimba.gui.Bevel.fillArrowButton(gc, bottomButton.x, bottomButton.y, bottomButton.width, bottomButton.height,
                                                  state2 != LOWERED, DOWN, foreground, 1);
            else
                paintButton(gc, bottomButton.x, bottomButton.y, bottomButton.width, bottomButton.height, DOWN, state2);
        }
    }

    public void setStyle(int s) {
        super.setStyle(s);
        // Uses the same rule as setFillButtons, so the order of the two calls does not change the
        // resulting transparency.
        transparent = !fillButtons || s != FILLED;
    }

    public void insert(char ch) {
        // Only the caret end of the selection is used as the insertion index.
        int index = getSelEnd();
        // don't allow anymore inserts if the length will > the min/max
        String maxAsString = String.valueOf(getOwner().maxValue);
        String minAsString = String.valueOf(getOwner().minValue);
        // The digit limit is the longer decimal form of the owner's limits, sign included: with
        // min -50 and max 100 it is 3.
        int max = Math.max(maxAsString.length(), minAsString.length());
        // At the limit with nothing selected, further typing is dropped before any parsing.
        if (index == max && selStart == selEnd) return;
        try {
            char newText[];
            // The candidate text appends at the end or else overwrites the character at the caret:
            // typing 5 into 12 with the caret at 1 tests 15.
            if (index == len) {
                newText = new char[len+1];
            }
            else {
                newText = new char[len];
            }
            System.arraycopy(this.text, 0, newText, 0, index);
            newText[index] = ch;
            if (index != len) {
                System.arraycopy(this.text, index + 1, newText,
                                 index + 1, len - index - 1);
            }
            // A candidate that is not a whole int rejects the key, such as a lone minus sign or a
            // digit string too large for int.
            Integer.parseInt(new String(newText));
        }
        catch (NumberFormatException ex) {
            return;
        }
        /* check for inserting between digits */
        if (index < maxAsString.length() && selStart == selEnd) {
            // With the caret inside the number and nothing selected, the character at the caret is
            // selected and deleted before the base insert, so typing inside the number takes the
            // place of a digit.
            select(index, index + 1, 1);
            delete();
            focus(index - 1);
        }
        super.insert(ch);
        // The owner answers this KEY_PRESS only by repainting the text; the value is committed
        // later by Enter, a button press or focus loss.
        getOwner().postEvent(new Event(this, Event.KEY_PRESS, null));
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("fillButtons", fillButtons, false);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        fillButtons = p.getBoolean("fillButtons", false);
        transparent = style != FILLED || !fillButtons;
    }

    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // Height is fixed at 22 whatever the base class prefers, which with the button geometry
        // gives buttons 8 pixels high and 16 wide.
        return new Dimension(pref.width, 22);
    }

    public int findButton(int x, int y) {
        int buttonHeight = getButtonHeight();
        int buttonWidth = getButtonWidth();
        // Both hit regions span x from width - 2 - buttonWidth to width - 2; the up region runs
        // buttonHeight rows down from y 2, the down region the same distance up from height - 2.
        // At height 22 these are rows 2 to 10 and 12 to 20, so row 11 hits neither.
        int buttonX = width - 2;
        if (x >= buttonX-buttonWidth &&
            x <= buttonX) {
            if (y >= 2 &&
                y <= buttonHeight + 2) {
                return UP;
            }
            if (y >= height - 2 - buttonHeight &&
                y <= height - 2) {
                return DOWN;
            }
        }
        return NONE;
    }

    /**
     * First commits the typed text to the owner, then posts 601/602, which steps the value and
     * starts auto-repeat. With no button it only commits and fires the owner's action, so getText()
     * must then hold an integer.
     */
    public void action() {
        SpinBoxWidget spinner = getOwner();
        int type;
        if (target == UP) {
            type = Event.SCROLL_LINE_UP;
        }
        else if (target == DOWN) {
            type = Event.SCROLL_LINE_DOWN;
        }
        else {
            getOwner().setValue(Integer.parseInt(getText()));
            getOwner().action();
            return;
        }
        // Saved before the typed text is committed, so a release compares against the value as it
        // stood before this press.
        startValue = spinner.getIntegerValue();
        // Text that is no number, such as a lone "-", leaves the value as it is.
        try {
            spinner.setValue(Integer.parseInt(getText()));
        }
        catch (NumberFormatException e) {
        }
        // The owner steps the value, records the direction and schedules its timer when it handles
        // this event.
        spinner.postEvent(new Event(this, type, null));
    }

    public boolean handleEvent(Event evt) {
            // A disabled widget consumes every event, so neither typing nor the buttons reach the
            // owner.
            if (disabled) return true;
        SpinBoxWidget spinner = getOwner();
        switch (evt.id) {
        case Event.KEY_PRESS:
            if (evt.key == Event.ENTER) {
                int oldValue = spinner.getIntegerValue();
                // An empty box commits the minimum, as on focus loss.
                if (getLength() == 0) setText(String.valueOf(spinner.minValue));
                // Enter commits only when the typed number differs from the owner's value. Text
                // that is no number, such as a lone "-", shows the owner's value again.
                try {
                    if (Integer.parseInt(getText()) != oldValue) {
                        action();
                    }
                }
                catch (NumberFormatException e) {
                    spinner.setValue(oldValue);
                }
                return true;
            }
            // fall through
        case Event.KEY_ACTION:
            // Key presses other than Enter fall through to here, so the arrow keys work whether
            // they arrive as KEY_PRESS or KEY_ACTION.
            switch (evt.key) {
            case Event.UP:
                // The down check stops key auto-repeat from posting fresh scroll events;
                // repetition comes from the owner's timer instead.
                if (!down) {
                    target = UP;
                    down = true;
                    repaint();
                    action();
                }
                return true;
            case Event.DOWN:
                if (!down) {
                    target = DOWN;
                    down = true;
                    repaint();
                    action();
                }
                return true;
            }
            break;
        case Event.KEY_ACTION_RELEASE:
            switch (evt.key) {
            case Event.UP:
            case Event.DOWN:
                if (down) {
                    target = NONE;
                    down = false;
                    repaint();
                    Timer.master.remove(getOwner());
                    // target is already NONE, so action() takes its no-button path: it commits the
                    // text and fires the owner's action rather than posting another step.
                    if (!getOwner().trackAll &&
                        spinner.getIntegerValue() != startValue) {
                        // data did change -- post previous value
                        action();
                    }
                }
                return true;
            }
            break;
        case Event.LOST_FOCUS:
            // The owner parses and commits the text on focus loss; after the break the base class
            // still sees the event.
            parent.postEvent(evt);
            break;
        case Event.MOUSE_DOWN:
            // A press in the button strip starts stepping; a press elsewhere yields NONE and goes
            // on to the base text handling.
            target = findButton(evt.x, evt.y);
            if (target != NONE) {
                down = true;
                repaint();
                action();
                return false;
            }
            break;
        case Event.MOUSE_UP:
            // Mouse release ends stepping with the same logic as the arrow-key release.
            if (down) {
                down = false;
                target = NONE;
                repaint();
                Timer.master.remove(getOwner());
                if (!getOwner().trackAll &&
                    spinner.getIntegerValue() != startValue) {
                    // data did change -- post previous value
                    action();
                }
                return true;
            }
            break;
        case Event.MOUSE_DRAG:
            // Dragging off the pressed button pauses the repeat but keeps target, so dragging back
            // onto it calls action() again, which steps once more and resets startValue to the
            // value at that moment.
            if (target != NONE) {
                int t = findButton(evt.x, evt.y);
                if (t == target) {
                    if (t != NONE && !down) {
                        down = true;
                        repaint();
                        action();
                    }
                }
                else {
                    if (down) {
                        down = false;
                        repaint();
                        Timer.master.remove(getOwner());
                    }
                }
                return true;
            }
            break;
        }
        return super.handleEvent(evt);
    }

    /**
     * Repaints only the text area left of the buttons; BOXED and FILLED also keep the 2-pixel
     * border out of that area.
     */
    protected void repaintText() {
        switch (style) {
        case BOXED:
        case FILLED:
            repaint(2, 2, width - getButtonWidth() - 4, height - 4);
            break;
        case PLAIN:
        case UNDERLINE:
            repaint(0, 0, width - getButtonWidth() - 2, height);
            break;
        }
    }
}
