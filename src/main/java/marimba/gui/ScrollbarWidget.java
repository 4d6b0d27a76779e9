package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 * The ScrollbarWidget widget provides horizontal and vertical scrollbars.
 *
 */
public
class ScrollbarWidget extends ValueWidget implements TimerClient {

    /**
     * Type options for orientation property (20 = vertical, 21 = horizontal).
     */
    protected static Options orientationOptions =
    new Options();
    static {
        // Maps the orientation property names to the values stored in orientation.
        orientationOptions.add("vertical", VERTICAL);
        orientationOptions.add("horizontal", HORIZONTAL);
    }

    /**
     * Current orientation of scrollbars.
     */
    public int orientation = HORIZONTAL;

    /**
     * Whether thumb should dynamically change size based on value
     * and page size.
     */
    public boolean proportional = true;

    /**
     * Specifies the incrementation value of the scrollbar.
     */
    public int lineSize = 10;

    /**
     * Specifies the pages size of scrollbar.
     */
    public int pageSize = 10;

    /**
     * Specifies the speed, in "events per second" of which the
     * navigator moves with mouse button pressed.
     */
    public int speed = 10;

    /**
     * Specifies whether to automatically set the value to the new position
     * or not.
     */
    public boolean autoSetValue = true;

    /**
     * Whether scroll box must remain within scrollbar boundaries.
     */
    public boolean constrained = true;

    /**
     * The number of pixels above the maximum to which the scrollbox
     * will go past the end of the scrollbar.
     */
    public int scrollMore = 0;

    /**
     * Whether value-change events are sent when scrollbox moves
     * or only when scrollbox freed.
     */
    public boolean trackAll = true;

    /**
     * Size of the scroll buttons.
     */
    protected int buttonSize;

    /**
     * Stores which portion of the scrollbar is currently pressed:
     * 17/18 the arrow buttons, 47/48 the shaft before/after the box,
     * 22 the scroll box, 9 nothing.
     */
    protected int pressed = NONE;

    /**
     * The distance from the scroll knob to the pressed location.
     */
    protected float dragoff;

    /**
     * The position of mouse pointer in page scrolling mode
     * (along longer axis).
     */
    protected int changePagePos;

    /**
     * Whether we are currently scrolling by pages.
     */
    protected boolean pageScrolling = false;

    /**
     * Whether an arrow button is currently shown pressed.
     */
    protected boolean down = false;

    /**
     * Used when trackAll is false to keep track of value before
     * user pressed on scrollbox.
     */
    protected int oldValue;

    /**
     * The value of the scrollbar as dictated by user interaction
     * (may be different from "value" if autoSetValue is false).
     */
    protected int inputValue;

    /**
     * Returns the current orientation of scroll bar.
     *
     * @return        Orientation of scroll bar.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Repaints only the scrollbar shaft.
     */
    protected void repaintShaft() {
        if (orientation == VERTICAL) {
            // Covers the shaft between the buttons, inside the 1-pixel border.
            repaint(1, buttonSize, width-2, height-buttonSize*2);
        } else if (orientation == HORIZONTAL) {
            repaint(buttonSize, 1, width-buttonSize*2, height-2);
        }
    }

    /**
     * Returns the current page size of scroll bar.
     *
     * @return        Page size of scroll bar.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the page size of scroll bar. If the scrollbar is non-proportional,
     * it doesn't refresh itself.
     *
     * @param pageSize        New page size of scroll bar.
     */
    public synchronized void setPageSize(int pageSize) {
        // The page size never drops below the line size.
        if (pageSize < lineSize) pageSize = lineSize;
        if (pageSize != this.pageSize) {
            this.pageSize = pageSize;
            if (proportional) repaintShaft();
        }
    }

    /**
     * Returns size of scrollbar minus end caps.
     *
     * @return        Size of the scrollbar minus the end caps.
     */
    public int getShaftSize() {
        // Never negative, even when the buttons do not fit.
        return Math.max(0,
            (orientation == VERTICAL ? height : width)-2*buttonSize);
    }

    /**
     * Returns the number of pixels above the maximum to which the
     * scrollbox will go past the end of the scrollbar.
     *
     * @return                The number of pixels above the maximum to
     *                        which the scrollbox will go past the end
     *                        of the scrollbar.
     */
    public int getScrollMore() {
        return scrollMore;
    }

    /**
     * Sets the number of pixels above the maximum to which the
     * scrollbox will go past the end of the scrollbar.
     *
     * @param                scrollMore The number of pixels above
     *                        the maximum to which the scrollbox will
     *                        go past the end of the scrollbar.
     */
    public void setScrollMore(int scrollMore) {
        // scrollMore may be negative but not below -pageSize.
        if (scrollMore < -pageSize) scrollMore = -pageSize;
        this.scrollMore = scrollMore;
    }

    /**
     * Starts scrolling by pages as a result of mouse click.
     *
     * @param _pressed        Area of scrollbar that was pressed.
     * @param _changePagePos  Position of mouse pointer along long axis.
     */
    protected void startPageScrolling(int _pressed, int _changePagePos) {
        if (_pressed == PAGE_UP) {
            // A page step moves three quarters of a page but at least one line. Page 40 gives 30.
            // Page 10 with line 10 gives 10.
            setInputValue(value - Math.max(lineSize, pageSize*3/4));
            action(Event.SCROLL_PAGE_UP, trackAll);
        } else {
            setInputValue(value + Math.max(lineSize, pageSize*3/4));
            action(Event.SCROLL_PAGE_DOWN, trackAll);
        }
        pressed = _pressed;
        changePagePos = _changePagePos;
        pageScrolling = true;
        // The first repeat is delayed 500 ms. After that, tick drives the interval.
        Timer.master.add(this, System.currentTimeMillis() + 500, null);
        repaintShaft();
    }

    /**
     * Sets the track all flag of scroll bar.
     *
     * @param _trackAll        Whether we should keep track of all
     *                        events.
     */
    public void setTrackAll(boolean _trackAll) {
        trackAll = _trackAll;
    }

    /**
     * Whether automatically setting value on user-initiated event.
     *
     * @return        Whether setting value.
     */
    public boolean getAutoSetValue() {
        return autoSetValue;
    }

    /**
     * Causes the scrollbar to be laid out.
     */
    public void validate() {
        // The button is square on the cross axis, one pixel inside the border, and capped at 20
        // pixels.
        buttonSize = (orientation == VERTICAL) ? width-1 : height-1;
        if (buttonSize > 20) buttonSize = 20;
        // Re-applies the bounds, since shaft and box sizes may have changed.
        if (constrained) setInputValue(value);
    }

    /**
     * Sets whether automatically setting value on user-initiated event.
     *
     * @param _autoSetValue        Whether setting value.
     */
    public void setAutoSetValue(boolean _autoSetValue) {
        autoSetValue = _autoSetValue;
    }

    /**
     * Returns whether thumb size changes with value.
     *
     * @return        Whether box proportional to page size and
     *                maximum - minimum.
     */
    public boolean isProportional() {
        return proportional;
    }

    /**
     * Sets whether scroll box must remain within scrollbar boundaries.
     *
     * @param _constrained        Whether scroll box shall be contrained.
     */
    public void setConstrained(boolean _constrained) {
        if (constrained != _constrained) {
            constrained = _constrained;
            repaintShaft();
        }
    }

    /**
     * Sets the value range for the scroll bar.
     *
     * @param _value        Value of scroll bar.
     * @param _min                Minimum value of scroll bar.
     * @param _max                Maximum value of scroll bar.
     */
    public synchronized void setParam(int _value, int _min, int _max) {
        // Make sure max is consistent
        if (_max < _min) _max = _min;

        // Constrained bars, or values within max, are clamped into [min, max].
        if (constrained || _value <= _max) {
            if (_max < _min) _max = _min;
            if (_value < _min) _value = _min;
            else if (_value > _max) _value = _max;
            // repaintFor compares against the still-unchanged value, minValue and maxValue, so it
            // has to be evaluated before the assignments below.
            boolean repaint = repaintFor(_value, _min, _max);
            value = _value;
            minValue = _min;
            maxValue = _max;
            if (repaint) repaintShaft();

        } else if (!constrained) {
            if (_value > _max + scrollMore)
                _value = _max + scrollMore;
            boolean repaint = repaintFor(_value, _min, _max);
            value = _value;
            minValue = _min;
            maxValue = _max;
            if (repaint) repaintShaft();
        }
    }

    /**
     * Sets all the primary parameters for scroll bar.
     *
     * @param _value        Value of scroll bar.
     * @param _min                Minimum value of scroll bar.
     * @param _max                Maximum value of scroll bar.
     * @param _lineSize                Line size of scroll bar.
     * @param _pageSize                Page size of scroll bar.
     */
    public synchronized void setParam(int _value, int _min, int _max,
        int _lineSize, int _pageSize) {
        setParam(_value, _min, _max);
        // The line size is at least 1 and the page size at least the line size.
        if (_lineSize < 1) _lineSize = 1;
        if (_pageSize < _lineSize) _pageSize = _lineSize;
        lineSize = _lineSize;
        if (_pageSize != pageSize) {
            pageSize = _pageSize;
            if (proportional) repaintShaft();
        }
    }

    /**
     * Converts the pixel location inside the scrollbar to the
     * actual scroll bar value.
     *
     * @param position        Pixel position.
     * @return        Value of the scrollbar at specified pixel.
     */
    public int pixelsToValue(int position) {
        int newValue;
        if (position <= 0) {
            newValue = minValue;
        } else if (position >= getShaftSize() - getBoxSize()) {
            newValue = getMaxScrollValue();
        } else {
            int range = getMaxScrollValue() - minValue;
            if (range == 0) range = 1;
            float valueUnit = (float)range / (float)(getShaftSize() - getBoxSize());
            newValue = (int)(position * valueUnit + minValue);
        }
        return newValue;
    }

    /**
     * Repaints the corresponding arrow button after its status changed.
     *
     * @param pressed    The component that was pressed/released.
     */
    protected void repaintArrow(int pressed) {
        if (orientation == VERTICAL) {
            if (pressed == UP) {
                // Matches the arrow rectangles used in paint.
                repaint( 1, 1, width-2, buttonSize-1);
            } else if (pressed == DOWN) {
                repaint( 1, height-buttonSize, width-2, buttonSize-1);
            }
        } else if (orientation == HORIZONTAL) {
            if (pressed == UP) {
                repaint( 1, 1, buttonSize-1, height-2);
            } else if (pressed == DOWN) {
                repaint( width-buttonSize, 1, buttonSize-1, height-2);
            }
        }
    }

    /**
     * Returns the line size of scroll bar.
     *
     * @return        Line size of scroll bar.
     */
    public int getLineSize() {
        return lineSize;
    }

    /**
     * Sets the line size of scroll bar.
     *
     * @param _lineSize        New line size of scroll bar.
     */
    synchronized public void setLineSize(int _lineSize) {
        if (_lineSize < 1) _lineSize = 1;
        if (_lineSize != lineSize) lineSize = _lineSize;
    }

    /**
     * Returns size of scroll box.
     *
     * @return        Size of scroll box, or 0 if there is no room
     *                for a scroll box.
     */
    public int getBoxSize() {
        int boxSize;
        if (proportional) {
            // Proportional
            if(maxValue - minValue > 0 && pageSize > 0 && pageSize < maxValue - minValue) {
                int range = getRange();
                if (range == 0) range = 1;
                float pixelsPerUnit = (float)getShaftSize() / (float)range;
                boxSize = Math.max(buttonSize/2, (int)(pageSize*pixelsPerUnit));
            } else {
                boxSize = 0;
            }
        } else {
            // Not proportional
            boxSize = orientation == HORIZONTAL ? height : width;
            if (boxSize >= getShaftSize()) boxSize = 0;
        }
        return boxSize;
    }

    /**
     * Returns the options of the orientation property.
     *
     * @return        Orientation options.
     */
    public static Options getOrientationOptions() {
        return orientationOptions;
    }

    /**
     * Appends a string representing the state of scroll bar.
     *
     * @param str                String to store data.
     */
    public void paramString(StringBuffer str) {
        super.paramString(str);
        str.append(",page=");
        str.append(pageSize);
        str.append(",line=");
        str.append(lineSize);
        str.append(",");
        str.append(orientationOptions.get(orientation));
    }

    /**
     * Returns the maximum value that can be set to the scroll bar.
     *
     * @return        Maximum value.
     */
    public int getMaxScrollValue() {
        // The largest settable value leaves room for one page, so the far edge of the box lands on
        // maxValue. For example, max 100 and page 20 give 80.
        return (pageSize>0) ? maxValue-pageSize : maxValue;
    }

    /**
     * Sets whether all portion of scroll bar should be painted.
     *
     * @param _filled        Whether should be painted.
     */
    public void setFilled(boolean _filled) {
        // filled is stored inverted as transparent, and a repaint happens only on change.
        if (_filled == transparent) {
            transparent = !_filled;
            repaint();
        }
    }

    /**
     * Finds which section of the scrollbar is located at the point (x,y).
     *
     * @param x        X coordinate.
     * @param y        Y coordinate.
     * @return        17 or 18 for the arrow buttons, 47 or 48 for the
     *                shaft before or after the scroll box, or -1 if
     *                not found.
     */
    protected int findTarget(int x, int y) {
        if (orientation == HORIZONTAL) {
            if ((y >= 0) && (y <= height)) {
                if ((x >= 0) && (x <= buttonSize)) return UP;
                if ((x >= width - buttonSize) && (x <= width)) return DOWN;
                // Box position in component coordinates, past the leading button. A point inside
                // the box itself falls through to -1.
                int boxPosition = valueToPixels(value) + buttonSize;
                if (x >= buttonSize && x <= boxPosition) return PAGE_UP;
                if (x >= boxPosition + getBoxSize() && x <= width - buttonSize) return PAGE_DOWN;
            }
        } else {
            if ((x >= 0) && (x <= width)) {
                if ((y >= 0) && (y <= buttonSize)) return UP;
                if ((y >= height - buttonSize) && (y <= height)) return DOWN;
                int boxPosition = valueToPixels(value) + buttonSize;
                if (y >= buttonSize && y <= boxPosition) return PAGE_UP;
                if (y >= boxPosition + getBoxSize() && y <= height - buttonSize) return PAGE_DOWN;
            }
        }
        return -1;
    }

    /**
     * Sets whether scroll bar thumb should change proportionally to
     * pageSize/range and value/range.
     *
     * @param _proportional        Whether it should vary.
     */
    public void setProportional(boolean _proportional) {
        if (proportional != _proportional) {
            proportional = _proportional;
            repaintShaft();
        }
    }

    /**
     * Creates a scrollbar. The default orientation is horizontal.
     */
    public ScrollbarWidget() {
        this(HORIZONTAL);
    }

    /**
     * Creates a scrollbar with the specified orientation.
     *
     * @param _orientation        The orientation of scroll bar.
     */
    public ScrollbarWidget(int _orientation) {
        orientation = _orientation;
        // hilite is the shaft fill color used by paintScrollBox.
        setHilite(new Color(232, 232, 232));
    }

    /**
     * Returns whether and how scroll bar fills exterior area.
     *
     * @return        Whether and how element fills external area.
     */
    public boolean isFilled() {
        if (transparent) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Paints the scroll bar to the graphics context.
     *
     * @param g                Graphics to paint to.
     */
    public void paint(Graphics g, int updateX, int updateY, int updateWidth, int updateHeight) {
        super.paint(g, updateX, updateY, updateWidth, updateHeight);
        g.setColor(background);
        if (transparent) {
            Bevel.drawRect(g, 0, 0, width, height, false, 1);
        } else {
            Bevel.fillRect(g, 0, 0, width, height, false, 1);
        }
        Rectangle updateRect = new Rectangle( updateX, updateY, updateWidth, updateHeight);
        // Paint scrollbox
        if (orientation == VERTICAL) {
            Rectangle paintRect = new Rectangle( 1, 1, width-2, buttonSize-1);
            if (updateRect.intersects( paintRect)) Bevel.drawArrowButton( g,
                    paintRect.x, paintRect.y, paintRect.width, paintRect.height,
                    (down && pressed == UP) ? false : true,
                    UP, foreground, 2);
            paintRect = new Rectangle( 1, height-buttonSize, width-2, buttonSize-1);
            if (updateRect.intersects( paintRect)) Bevel.drawArrowButton( g,
                    paintRect.x, paintRect.y, paintRect.width, paintRect.height,
                    (down && pressed == DOWN) ? false : true,
                        DOWN, foreground, 2);
            paintRect = new Rectangle( 1, buttonSize, width-2, height-buttonSize*2);
            if (updateRect.intersects( paintRect))
                paintScrollBox(g, 1, valueToPixels(value)+buttonSize,
                        width-2, getBoxSize());
            return;
        } else if (orientation == HORIZONTAL) {
            Rectangle paintRect = new Rectangle( 1, 1, buttonSize-1, height-2);
            if (updateRect.intersects( paintRect)) Bevel.drawArrowButton( g,
                    paintRect.x, paintRect.y, paintRect.width, paintRect.height,
                    (down && pressed == UP) ? false : true,
                        LEFT, foreground, 2);
            paintRect = new Rectangle( width-buttonSize, 1, buttonSize-1, height-2);
            if (updateRect.intersects( paintRect)) Bevel.drawArrowButton( g,
                    paintRect.x, paintRect.y, paintRect.width, paintRect.height,
                    (down && pressed == DOWN) ? false : true,
                        RIGHT, foreground, 2);
            paintRect = new Rectangle( buttonSize, 1, width-buttonSize*2, height-2);
            if (updateRect.intersects( paintRect))
                paintScrollBox(g, valueToPixels(value)+buttonSize, 1,
                            getBoxSize(), height-2);
        }
    }

    /**
     * Performs line or page scrolling while a part of the scrollbar
     * stays pressed.
     *
     * @return        Time of the next tick, or -1 to stop.
     */
    public long tick(long tm, Object arg) {
        int end;
        switch (pressed) {
            case UP:
                // Line steps clamp to the ends here, while the first step on mouse-down relies on
                // setInputValue's bounds.
                setInputValue(value - lineSize > minValue ?
                    value - lineSize : minValue);
                action(Event.SCROLL_LINE_UP, trackAll);
                break;
            case DOWN:
                // Same end as setInputValue: one page short of max when constrained, scrollMore
                // beyond max otherwise.
                end = constrained ? getMaxScrollValue() : maxValue + scrollMore;
                setInputValue(value + lineSize < end ?
                    value + lineSize : end);
                action(Event.SCROLL_LINE_DOWN, trackAll);
                break;
            case PAGE_UP:
                setInputValue(value - Math.max(lineSize, pageSize*3/4));
                action(Event.SCROLL_PAGE_UP, trackAll);
                // Page repetition stops once the box has moved past the remembered pointer
                // position, because findTarget no longer reports the same shaft side there. The 1
                // is an arbitrary point inside the cross axis.
                if ((orientation == HORIZONTAL ? findTarget(changePagePos, 1)
                        : findTarget(1, changePagePos)) != PAGE_UP) {
                    pageScrolling = false;
                    repaintShaft();
                    return -1;
                }
                break;
            case PAGE_DOWN:
                setInputValue(value + Math.max(lineSize, pageSize*3/4));
                action(Event.SCROLL_PAGE_DOWN, trackAll);
                if ((orientation == HORIZONTAL ? findTarget(changePagePos, 1)
                        : findTarget(1, changePagePos)) != PAGE_DOWN) {
                    pageScrolling = false;
                    repaintShaft();
                    return -1;
                }
                break;
        }
        // Repeats every 1000/speed ms but never faster than every 50 ms. Speed 10 gives 100 ms,
        // and speed 40 gives 50 ms. With speed <= 0, ticking stops after a single step.
        return speed <= 0 ? -1 : System.currentTimeMillis() + Math.max(50, 1000/speed);
    }

    /**
     * Paints scroll box and track color in area scrolled by page.
     *
     * @param g         Graphics to paint to.
     * @param boxX              X coordinate of scroll box.
     * @param boxY              Y coordinate of scroll box.
     * @param boxWidth          Width of scroll box.
     * @param boxHeight         Height of scroll box.
     */
    protected void paintScrollBox(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight) {
        g.setColor(background);
        // The box is drawn only when enabled, not below its minimum size, and 0 < pageSize <
        // range. Otherwise the whole shaft is filled with hilite.
        if (!disabled && getBoxSize() >= buttonSize/2 &&
            pageSize > 0 && pageSize < maxValue - minValue) {
            if (orientation == HORIZONTAL) {
                // Skips drawing when the box is longer than the shaft.
                if (getShaftSize() < boxWidth) {
                    return;
                }
            } else {
                if (getShaftSize() < boxHeight) {
                    return;
                }
            }
            Bevel.drawBorder(g, boxX, boxY, boxWidth, boxHeight, true);
            // The page-scroll highlight uses gray instead of black when the color it sits on is
            // black, so it stays visible.
            Color darkColor = background.equals(Color.black) ? Color.gray : Color.black;
            if (!transparent) {
                darkColor = hilite.equals(Color.black) ? Color.gray : Color.black;
                g.setColor(hilite);
                if (orientation == VERTICAL) {
                    g.fillRect( boxX, buttonSize, boxWidth, boxY-buttonSize);
                    g.fillRect( boxX, boxY+boxHeight, boxWidth,
                                height-(boxY+boxHeight)-buttonSize);
                } else {
                    g.fillRect( buttonSize, boxY, boxX-buttonSize, boxHeight);
                    g.fillRect( boxX+boxWidth, boxY, width-(boxX+boxWidth)-buttonSize, boxHeight);
                }
            }
            // While page scrolling, the shaft side being paged through is darkened.
            if (pageScrolling) {
                if (pressed == PAGE_UP) {
                    g.setColor(darkColor);
                    if (orientation == VERTICAL)
                        g.fillRect( boxX, buttonSize, boxWidth, boxY-buttonSize);
                    else
                        g.fillRect( buttonSize, boxY, boxX-buttonSize, boxHeight);
                } else if (pressed == PAGE_DOWN) {
                    g.setColor(darkColor);
                    if (orientation == VERTICAL)
                        g.fillRect( boxX, boxY+boxHeight, boxWidth,
                                    height-(boxY+boxHeight)-buttonSize);
                    else
                        g.fillRect( boxX+boxWidth, boxY, width-(boxX+boxWidth)-buttonSize, boxHeight);
                }
            }
        } else if (!transparent) {
            g.setColor(hilite);
            if (orientation == VERTICAL)
                g.fillRect( boxX, buttonSize, boxWidth, height-(buttonSize*2));
            else
                g.fillRect( buttonSize, boxY, width-(buttonSize*2), boxHeight);
        }
    }

    /**
     * Converts the scroll bar value to pixel value.
     *
     * @param        rangedValue Scroll bar value.
     * @return        Pixel position of scrollbar value argument.
     */
    public int valueToPixels(int rangedValue) {
        // Values are clamped to the scrollable range before conversion, so the result always lies
        // within the track.
        int end = getMaxScrollValue();
        // Constrain
        if (rangedValue < minValue) rangedValue = minValue;
        else if (rangedValue > end) rangedValue = end;
        int range = end - minValue;
        if (range == 0) range = 1;
        // The fraction is computed in float before scaling so small values are not truncated to 0.
        // For example, min 0, max scroll 80, value 40 and an 80-pixel track give pixel 40.
        int pixelPosition = (int)((float)(rangedValue - minValue) / range * (getShaftSize() - getBoxSize()));
        if (pixelPosition < 0) pixelPosition = 0;
        else if (pixelPosition > getShaftSize() - getBoxSize()) pixelPosition = getShaftSize() - getBoxSize();
        return pixelPosition;
    }

    /**
     * Returns true if we are tracking changes to the scroll box while
     * it is being moved. Returns false if we only send an event when
     * the scroll box has been released.
     *
     * @return   Whether we are tracking scroll changes.
     */
    public boolean tracksAll() {
        return trackAll;
    }


    /**
     * Returns the properties which could be saved.
     * @param properties PropertyList to add properties
     */
    public void getProperties(PropertyList properties) {
        super.getProperties(properties);
        properties.setBoolean("disabled", disabled, false);
        properties.setBoolean("filled", !transparent, false);
        properties.setBoolean("proportional", proportional, true);
        properties.setInteger("linesize", lineSize, 10);
        // The page size default is the line size, matching the fallback in setProperties, so an
        // untouched page size is not written.
        properties.setInteger("pagesize", pageSize, lineSize);
        properties.setInteger("speed", speed, 10);
        properties.setOption("orientation", orientationOptions, orientation, HORIZONTAL);
        properties.setBoolean("constrained", constrained, true);
        properties.setInteger("scrollMore", scrollMore, 0);
        properties.setBoolean("trackAll", trackAll, true);
    }

    /**
     * Sets the specified properties.
     * Supersedes properties set at a previous time.
     * @param properties PropertyList with new properties
     */
    public void setProperties(PropertyList properties) {
        super.setProperties(properties);
        disabled = properties.getBoolean("disabled", false);
        // When "filled" is absent the widget becomes transparent. This matches the default of
        // false written by getProperties.
        transparent = !properties.getBoolean("filled", false);
        proportional = properties.getBoolean("proportional", true);
        lineSize = properties.getInteger("linesize", 10);
        pageSize = properties.getInteger("pagesize", lineSize);
        speed = properties.getInteger("speed", 10);
        orientation = properties.getOption("orientation", orientationOptions, HORIZONTAL);
        // A missing property keeps the current constrained setting instead of a fixed default.
        constrained = properties.getBoolean("constrained", constrained);
        // Goes through setScrollMore so the -pageSize floor applies, which is why pageSize must be
        // read first.
        setScrollMore(properties.getInteger("scrollMore", 0));
        trackAll = properties.getBoolean("trackAll", true);
    }

    /**
     * Returns the preferred dimensions for this component given
     * the information in this component.
     *
     * @return    The preferred dimensions for this component.
     */
    public Dimension getPreferredSize() {
        return new Dimension(125,20);
    }

    /**
     * Posts an action event as a result of value being changed and calls
     * action() method.
     *
     * @param id                ID of the action event.
     */
    public void action(int id) {
        // The event carries inputValue, which may differ from value when autoSetValue is false.
        postEvent(new Event( this, id, new Integer( inputValue)));
        action();
    }

    /**
     * Posts an action event as a result of value being changed and calls
     * action() method, if necessary.
     *
     * @param id                ID of the action event.
     * @param action        Whether to call action() method.
     */
    protected void action(int id, boolean action) {
        postEvent(new Event( this, id, new Integer( inputValue)));
        if (action) action();
    }

    /**
     * Sets the widget value and, if constrained is set to true, check the
     * minimum and the maximum values and sets them if necessary.
     *
     * @param _inputValue        Specifies the new value for the widget.
     */
    synchronized protected void setInputValue(int _inputValue) {
        // Unconstrained values may run scrollMore past maxValue. Constrained ones stop one page
        // before maxValue.
        int end = constrained ? getMaxScrollValue() : maxValue + scrollMore;
        if (_inputValue > end) {
            _inputValue = end;
        } else if (_inputValue < minValue) {
            _inputValue = minValue;
        }
        // With autoSetValue off, only inputValue tracks the user and value is left to the
        // listener. inputValue is always updated.
        if (autoSetValue) setValue(_inputValue);
        inputValue = _inputValue;
    }

    /**
     * Returns whether scrollbox is constrained by the dimensions
     * of the scrollbar.
     *
     * @return        Whether scrollbox is constrained to scrollbar
     *                dimensions.
     */
    public boolean isConstrained() {
        return constrained;
    }

    /**
     * Specifies the speed, in "events per second" of which the
     * navigator moves with mouse button pressed.
     *
     * @return        Current speed of navigator.
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Specifies the speed, in "events per second" of which the
     * navigator moves with mouse button pressed.
     *
     * @param _speed        The new speed of navigator.
     */
    public void setSpeed(int _speed) {
        speed = _speed;
    }

    /**
     * Deals with events generated by the scrollbar.
     * Handles scrollbox motion, line and page increment
     * and decrement.
     *
     * @param evt    The event.
     * @return    true if the event was handled, false otherwise.
     */
    public boolean handleEvent(Event evt) {
        // With no room for a box, even the arrow buttons stop responding.
        if (disabled || getBoxSize() <= 0) {
            return false;
        }
        switch (evt.id) {
        case Event.MOUSE_DOWN: {
            // Value at press time, compared on release when trackAll is false.
            oldValue = value;
            int boxSize = getBoxSize();
            int position = orientation == HORIZONTAL ? evt.x : evt.y;
            // Scroll by line
            if (position < buttonSize) {
                setInputValue(value-lineSize);
                action(Event.SCROLL_LINE_UP, trackAll);
                pressed = UP;
                down = true;
                Timer.master.add(this, System.currentTimeMillis() + 500, null);
                repaint();
                return false;
            } else if (position > getShaftSize()+buttonSize) {
                setInputValue(value+lineSize);
                action(Event.SCROLL_LINE_DOWN, trackAll);
                pressed = DOWN;
                down = true;
                Timer.master.add(this, System.currentTimeMillis() + 500, null);
                repaint();
                return false;
            }
            // Figure out cursor location
            int cursorLocation = valueToPixels(value);
            // Scroll by page
            if (position < cursorLocation + buttonSize) {
                startPageScrolling(PAGE_UP, orientation == HORIZONTAL ? evt.x : evt.y);
                return false;
            }
            // Drag the scroll box
            else if (position < cursorLocation + buttonSize + boxSize) {
                pressed = DRAG;
                // The grab point is stored as a fraction of the box length rather than in pixels,
                // so it stays proportional under the pointer if the box size changes during the
                // drag.
                dragoff = (float)(position - cursorLocation) / (float)boxSize;

                // Make sure we can drag
                int end = getMaxScrollValue();
                // With constrained off, the value can sit past getMaxScrollValue (up to maxValue +
                // scrollMore). It is pulled back to the end first so the drag starts from a value
                // the shaft can show.
                if (inputValue > end) {
                    setInputValue(end);
                    action(Event.SCROLL_ABSOLUTE, trackAll);
                }
                return false;
            }
            // Scroll by page
            else {
                startPageScrolling(PAGE_DOWN, orientation == HORIZONTAL ? evt.x : evt.y);
                return false;
            }
        }
        case Event.MOUSE_UP: {
            // Send event when scrollbox freed
            if (!trackAll && value != oldValue) {
                action();
            }
            // Stop repeating and switch to non-pressed
            Timer.master.remove(this);
            // Clearing pressed before repainting makes the arrow or shaft draw in its released
            // state.
            int oldPressed = pressed;
            pressed = NONE;
            if (oldPressed == UP || oldPressed == DOWN) {
                repaintArrow(oldPressed);
            } else {
                repaintShaft();
            }
            return true;
        }
        case Event.MOUSE_DRAG: {
            // Dragging off a held arrow pauses repetition and shows it released. Dragging back on
            // resumes it.
            if (pressed == UP || pressed == DOWN) {
                if (findTarget(evt.x, evt.y) == pressed) {
                    if (! down) {
                        down = true;
                        Timer.master.add(this);
                        repaint();
                    }
                } else {
                    if (down) {
                        down = false;
                        Timer.master.remove(this);
                        repaint();
                    }
                }
            } else if (pressed == DRAG) {   // Drag
                // Subtracting the grab offset turns the pointer position into the position of the
                // box's leading edge, which is what pixelsToValue maps to a value.
                float pixelPosFloat = (float)(orientation == HORIZONTAL ? evt.x : evt.y) - dragoff * (float) getBoxSize();
                setInputValue(pixelsToValue((int)pixelPosFloat));
                action(Event.SCROLL_ABSOLUTE, trackAll);
            } else if (pressed == PAGE_UP || pressed == PAGE_DOWN) {
                // Remembered so tick can tell when the box has reached the pointer.
                changePagePos = orientation == HORIZONTAL ? evt.x : evt.y;
                if (findTarget(evt.x, evt.y) != pressed) {
                    if (pageScrolling) {
                        pageScrolling = false;
                        Timer.master.remove(this);
                        repaintShaft();
                    }
                } else {
                    if (!pageScrolling) {
                        pageScrolling = true;
                        Timer.master.add(this);
                        repaintShaft();
                    }
                }
            }
            return true;
        }
        }
        return super.handleEvent(evt);
    }

    /**
     * Checks if the the scrollbox needs to be repainted because its
     * position differs between the current and the given parameters.
     *
     * Returns true if bar needs to be repainted, false otherwise.
     */
    protected boolean repaintFor(int _value, int _min, int _max) {
        boolean repaint = false;
        // The old pixel position uses the current fields, and the new one repeats valueToPixels
        // with the proposed min and max. Shaft and box sizes still come from the current state, so
        // this must run before setParam assigns the new fields.
        int oldPosition = valueToPixels(value);
        int end = pageSize > 0 ? _max - pageSize : _max;

        // Cf. valueToPixels
        if (_value < _min) _value = _min;
        else if (_value > end) _value = end;
        int range = (end - _min) == 0 ? 1 : end - _min;
        int position = (int)((float)(_value - _min) / range * (getShaftSize() - getBoxSize()));
        if (position < 0) position = 0;
        else if (position > getShaftSize() - getBoxSize()) position = getShaftSize() - getBoxSize();

        if (oldPosition != position) repaint = true;
        return repaint;
    }

    /**
     * Sets the orientation of the scroll bar.
     *
     * @param newOrientation
     *            The new orientation of the scroll bar.
     */
    public void setOrientation(int newOrientation) {
        // Change it if needed
        if (newOrientation != orientation &&
                (newOrientation == HORIZONTAL || newOrientation == VERTICAL)) {

            // Repaint the scroll bar
            orientation = newOrientation;
            // Only 20 and 21 are accepted. buttonSize is recomputed only in validate.
            repaint();
        }
    }
}
