/*
 * Holds an integer value within an inclusive range for subclasses to display. Every setter goes
 * through setParam, which raises max to min if it is lower and clamps the value into the range.
 * setParam then stores all three and repaints only when repaintFor reports a difference from the
 * previous state. Subclasses can override repaintFor to limit repaints to the changes they
 * actually show. The range and value persist under "min", "max" and "value" with defaults 0, 100
 * and 0.
 */
package marimba.gui;

import marimba.persist.PropertyList;

public
abstract class ValueWidget
    extends Widget
{
    /**
     * minValue <= value <= maxValue holds after each setParam call, but these public fields can be
     * written directly, which bypasses the clamping.
     */
    public int value;
    public int minValue;
    public int maxValue = 100;

    public
    int getRange()
    {
        return maxValue - minValue;
    }

    public synchronized
    void setRange(int min, int max)
    {
        // Keeps the current value, clamped into the new range.
        setParam(value, min, max);
    }

    public
    Object getValue()
    {
        return new Integer(getIntegerValue());
    }

    public
    int getMinValue()
    {
        return minValue;
    }

    public
    void setMinValue(int val)
    {
        // For example, with max 100 and value 20, setting min to 50 also moves the value to 50.
        setRange(val, this.maxValue);
    }

    public
    void setValue(Object obj)
    {
        // Numbers are truncated through intValue, strings are parsed as decimal, and unparsable
        // strings or other types leave the value unchanged.
        if (obj instanceof Number)
        {
            setValue(((Number) obj).intValue());
            return;
        }

        if (obj instanceof String)
        {
            try
            {
                setValue(Integer.parseInt((String) obj));
            }
            catch (NumberFormatException e)
            {
            }

            return;
        }
    }

    public synchronized
    void setValue(int val)
    {
        setParam(val, minValue, maxValue);
    }

    public
    boolean repaint(int val, int min, int max)
    {
        boolean changed = false;

        // Clamps the same way setParam does but stores nothing and does not repaint; it only
        // reports whether repaintFor sees a change.
        if (max < min)
        {
            max = min;
        }

        if (val < min)
        {
            val = min;
        }
        else if (val > max)
        {
            val = max;
        }

        boolean update = repaintFor(val, min, max);

        if (update)
        {
            changed = true;
        }

        return changed;
    }

    public
    int getMaxValue()
    {
        return maxValue;
    }

    public
    void setMaxValue(int val)
    {
        setRange(minValue, val);
    }

    public synchronized
    void setParam(int val, int min, int max)
    {
        // For example, setParam(150, 10, 5) first raises max to 10 and then clamps the value to
        // 10.
        if (max < min)
        {
            max = min;
        }

        if (val < min)
        {
            val = min;
        }
        else if (val > max)
        {
            val = max;
        }

        // repaintFor must run before the fields are assigned, because it compares against the old
        // values.
        boolean update = repaintFor(val, min, max);
        value = val;
        minValue = min;
        maxValue = max;

        if (update)
        {
            repaint();
        }
    }

    public
    void getProperties(PropertyList p)
    {
        super.getProperties(p);
        p.setInteger("value", value, 0);
        p.setInteger("min", minValue, 0);
        p.setInteger("max", maxValue, 100);
    }

    public
    void setProperties(PropertyList p)
    {
        super.setProperties(p);
        // The range is set before the value so the loaded value is clamped against the loaded
        // range, not the previous one.
        setRange(p.getInteger("min", 0), p.getInteger("max", 100));
        setValue(p.getInteger("value", 0));
    }

    public
    int getIntegerValue()
    {
        return value;
    }

    public
    void paramString(StringBuffer buf)
    {
        super.paramString(buf);
        buf.append(",val=");
        buf.append(value);
        buf.append(",min=");
        buf.append(minValue);
        buf.append(",max=");
        buf.append(maxValue);
    }

    protected
    boolean repaintFor(int val, int min, int max)
    {
        boolean changed = false;

        // By default any difference in value, min or max counts as needing a repaint.
        if (val != value || min != minValue || max != maxValue)
        {
            changed = true;
        }

        return changed;
    }

    public
    String getText()
    {
        return String.valueOf(value);
    }
}
