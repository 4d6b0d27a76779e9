/*
 * Holds a bounded integer value and shows it in a SpinBoxTextWidget child that covers the whole
 * widget. The child turns button presses and arrow keys into SCROLL_LINE_UP or SCROLL_LINE_DOWN
 * events posted here. Each such event steps value by increment, wrapping from one limit to the
 * other, records the direction in pressedButton and schedules tick on Timer.master 500 ms later;
 * tick then repeats the step every 50 ms until the child removes this client on release. With
 * trackAll each step fires action(); otherwise the child fires it once on release. Focus loss and
 * Enter commit typed text through setValue, which clamps to the limits and rewrites the child's
 * text.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

public
class SpinBoxWidget extends ValueWidget implements TimerClient {
    public int align = LEFT;
    public int increment = 1;
    protected static Options alignOptions;
    public int fillMode = CONTENT;
    protected static Options fillOptions;
    static {
        alignOptions = new Options();
        {
            alignOptions.add("left", LEFT);
            alignOptions.add("right", RIGHT);
            alignOptions.add("center", CENTER);
        }
        fillOptions = new Options();
        {
            fillOptions.add("none", NONE);
            fillOptions.add("content", CONTENT);
            fillOptions.add("buttons", BUTTON);
            // 26 has no named constant here; newTextBox, setProperties and setFillMode test the
            // literal for the both mode.
            fillOptions.add("both", 26);
        }
    }

    /**
     * When true, every step fires action(), timer repeats included; when false, only a finished
     * press that changed the value does.
     */
    public boolean trackAll;
    public SpinBoxTextWidget spin;
    /**
     * Direction that tick keeps stepping in; the scroll events set it.
     */
    public int pressedButton = NONE; /* 9: no button pressed */

    public void setValue(int v) {
        // Out-of-range values clamp rather than wrap: with min 0 and max 10, setValue(14) stores
        // 10.
        if (v < minValue) {
            v = minValue;
        }
        else if (v > maxValue) {
            v = maxValue;
        }
        if (v != value) {
            value = v;
            spin.repaintText();
        }
        // value equals the clamped v at this point, so whenever spin is set the text is rewritten,
        // which also replaces any unparsed typing with the stored number.
        if (spin != null && value == v) {
            spin.setText(String.valueOf(v));
        }
    }

    public void setDisabled(boolean dis) {
        super.setDisabled(dis);
        // The child gets the same state, and its handleEvent then swallows all input.
        spin.setDisabled(dis);
    }

    public SpinBoxWidget() {
        super();
        // Builds the text child with the default fill mode and alignment; setProperties builds
        // another one from the loaded values.
        newTextBox();
    }

    public void setTrackAll(boolean trackAll) {
        this.trackAll = trackAll;
    }

    public void getChildProperties(PropertyList p) {
    }

    public static Options getAlignOptions() {
        return alignOptions;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int a) {
        if (align == a) return;
        align = a;
        if (spin != null) spin.setAlign(a);
    }

    protected void newTextBox() {
        spin = new SpinBoxTextWidget();
        spin.setBackground(background);
        spin.setAlign(align);
        spin.setEditable(true);

        // content or both filled
        if(fillMode == CONTENT || fillMode == 26)
            spin.setStyle(FILLED);
        else
            spin.setStyle(BOXED);

        // buttons or both filled
        if(fillMode == BUTTON || fillMode == 26)
            spin.setFillButtons(true);
        else
            spin.setFillButtons(false);

        // The child starts out showing the current value.
        spin.setText(String.valueOf(value));
        spin.setDisabled(isDisabled());
        add(spin);
    }

    public long tick(long now, Object arg) {
        int oldValue = getIntegerValue();
        // Same wrapping step as the scroll events: at max an up step goes to min, otherwise value
        // + increment is clamped, so with max 10, value 9 and increment 5 it lands on 10 and the
        // next tick wraps to min.
        if (pressedButton == UP) {
            if (value >= maxValue) {
                setValue(minValue);
            }
            else {
                setValue(value + increment);
            }
        }
        else if (pressedButton == DOWN) {
            if (value <= minValue) {
                setValue(maxValue);
            }
            else {
                setValue(value - increment);
            }
        }
        if (trackAll && getIntegerValue() != oldValue) {
            // data did change -- post value
            action();
        }
        // The return is the next tick time, 50 ms ahead, so the step repeats until the child
        // removes this client from the timer.
        return System.currentTimeMillis() + 50;
    }

    public void setIncrement(int n) {
        increment = n;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(double n) {
        getRange();
    }

    public SpinBoxTextWidget getSpinBoxTextWidget() {
        return spin;
    }

    public boolean tracksAll() {
        return trackAll;
    }

    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setBoolean("disabled", disabled, false);
        p.setOption("fillmode", fillOptions, fillMode, CONTENT);
        p.setOption("align", alignOptions, align, LEFT);
        p.setBoolean("trackAll", trackAll, false);
        p.setInteger("increment", increment, 1);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
        disabled = p.getBoolean("disabled", false);
        fillMode = p.getOption("fillmode", fillOptions, CONTENT);
        // Only the both mode makes the outer widget opaque.
        transparent = fillMode != 26;
        align = p.getOption("align", alignOptions, LEFT);
        trackAll = p.getBoolean("trackAll", false);
        setIncrement(p.getInteger("increment", 1));
        // newTextBox reads fillMode and align, so it runs after both are loaded.
        newTextBox();
    }

    public Dimension getPreferredSize() {
        // The child's preferred size, whose height is fixed at 22.
        return spin.getPreferredSize();
    }

    public static Options getFillOptions() {
        return fillOptions;
    }

    public void layout() {
        spin.setBounds(0, 0, width, height);
    }

    public boolean handleEvent(Event evt) {
        // Captured before handling so the scroll and focus cases can tell whether the value
        // changed.
        int oldValue = getIntegerValue();
        switch(evt.id) {
        case Event.KEY_PRESS:
            // The child posts this after each accepted character; it only refreshes the text and
            // is consumed without reaching the base class.
            if(spin.getLength() > 0) {
                // make sure it shows correctly...
                spin.repaintText();
            }
            return true;
            
        case Event.SCROLL_LINE_UP:
            // At or above max the up step wraps to min rather than clamping.
            if (value >= maxValue) {
                setValue(minValue);
            }
            else {
                setValue(value + increment);
            }
            // Tells tick which way to keep stepping.
            pressedButton = UP;
            Timer.master.add(this, System.currentTimeMillis() + 500, null);
            if (trackAll && getIntegerValue() != oldValue) {
                // data did change -- post value
                action();
            }
            return true;

        case Event.SCROLL_LINE_DOWN:
            if (value <= minValue) {
                setValue(maxValue);
            }
            else {
                setValue(value - increment);
            }
            pressedButton = DOWN;
            Timer.master.add(this, System.currentTimeMillis() + 500, null);
            if (trackAll && getIntegerValue() != oldValue) {
                // data did change -- post value
                action();
            }
            return true;

        case Event.LOST_FOCUS:
            int newValue;
            // Empty text commits minValue. Non-numeric text, such as a lone "-", keeps the
            // current value.
            if (spin.getLength() > 0) {
                try {
                    newValue = Integer.parseInt(spin.getText());
                }
                catch (NumberFormatException e) {
                    newValue = value;
                }
            }
            else {
                newValue = minValue;
            }
            if (newValue > maxValue) {
                setValue(maxValue);
            }
            else if (newValue < minValue) {
                setValue(minValue);
            }
            else {
                setValue(newValue);
            }
            // Fires action only when focus loss changed the stored value: typing 50 with max 10
            // stores 10 and fires only if the value was not 10 already.
            if (getIntegerValue() != oldValue) {
                // data did change -- post value
                action();
            }
        }
        // Reached by focus loss and by event types not listed; KEY_PRESS and the scroll events
        // return before this.
        return super.handleEvent(evt);
    }

    /**
     * Gets the fill mode of this SpinBoxWidget.
     */
    public int getFillMode() {
        return fillMode;
    }

 /**
     * Sets the fill mode of the SpinBoxWidget.
     * @param mode The fill mode of this SpinBoxWidget. Valid values are
     * 9 (none), 39 (content), 41 (buttons) or 26 (both)
     */
    public void setFillMode(int mode) {
        if (fillMode == mode) return;
        // Every mode except both leaves the widget transparent; content and both give the child
        // the FILLED style, and only buttons and both fill its buttons.
        transparent = true;
        int newStyle = FILLED;
        boolean newButtonFill = false;

        switch(mode) {
        case NONE:
            fillMode = mode;
            newStyle = BOXED;
            break;

        case 26:
            fillMode = mode;
            newButtonFill = true;
            transparent = false;
            break;

        case CONTENT:
            fillMode = mode;
            break;

        case BUTTON:
            fillMode = mode;
            newStyle = BOXED;
            newButtonFill = true;
            break;
        }

        // The existing child is restyled in place instead of being rebuilt as setProperties does.
        if(spin != null) {
            spin.setStyle(newStyle);
            spin.setFillButtons(newButtonFill);
            spin.repaint();
        }
    }
}
