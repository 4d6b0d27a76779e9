package marimba.gui;

import java.awt.Event;

import marimba.persist.PropertyList;
import marimba.util.TimerClient;

/**
 * The abstract class used to derive Marimba Widgets that are
 * animated.  This class derives from the Marimba Widget base
 * class, but also implements the TimerClient interface.<p>
 *
 * The only major attributes that AnimatedWidgets have are a
 * "frame counter" and a "frames per second" rate.<p>
 *
 * For all other uses, this class behaves like a normal Marimba
 * Widget.
 **/

public abstract class AnimatedWidget extends Widget implements TimerClient
{
    /**
     * The number of frames shown per second.
     * @undoc
     **/
    public int fps = 10;

    /**
     * The frame number being displayed.
     * @undoc
     **/
    public int frame;

    /**
     * The PlayerPanel used to check whether we are in edit mode.
     **/
    protected PlayerPanel player;

    /**
     * Removes this widget from the master timer.
     **/
    
    public void stop() {
	marimba.util.Timer.master.remove(this);
	player = null;
    }

    /**
     * Retrieves the integer value (the animation rate) as an Integer.
     */

    public Object getValue() {
	// The value read is the rate (fps), while setValue(int) writes the frame number.
	return new Integer(getIntegerValue());
    }

    /**
     * @undoc
     */
    public void setValue(Object value){
	if (value instanceof Number) {
	    setValue(((Number)value).intValue());
	} else if (value instanceof String) {
	    try {
		// Strings that are not integers are ignored.
		setValue(Integer.parseInt((String)value));
	    } catch (NumberFormatException ex) {
		// Not a number; the value is ignored.
	    }
	}
    }

    /**
     * Sets the current frame displayed and repaints if it changed.
     */
    public void setValue(int num) {
	if (frame != num) {
	    frame = num;
	    repaint();
	}
    }

    /**
     * Called to enable or disable this component.
     * @param disable If true, disables this component, otherwise enables it.
     */

    public void setDisabled(boolean disable) {
	super.setDisabled(disable);
	// Disabling takes the widget off the timer; enabling puts it back through start().
	if (disabled) {
	    stop();
	} else {
	    start();
	}
    }

    /**
     * Sets the frames per second desired.  Same as setFps.
     * @param newfps The new rate of animation desired
     */
    public void setFPS(int newfps) {
	setFps(newfps);
    }

    /**
     * @return An int containing the current frame being displayed in the animation.
     */
    public int getFrame() { 
        return frame; 
    }

    /**
     * Sets the current frame in the animation.
     * @param first The frame to display.
     */
    public void setFrame(int first) {
	setValue(first);
    }

    /**
     * Move to the next position 
     * @undoc
     **/
    public void advance() {
	setValue(frame + 1);
    }

    /**
     * For this timer, tick just calls advance.
     * @undoc
     **/
    
    public long tick(long when, Object arg) {
	if (!disabled) {
	    // Frames advance only with a player panel outside edit mode, but the next tick is still
	    // scheduled while editing.
	    if ((player != null) && !player.editing()) {
		advance();
	    }
	    if (fps > 0) {
		// Next tick time in milliseconds, e.g. fps 10 gives when + 100; 0 is returned instead when
		// fps is not positive or the widget is disabled.
		return when + 1000 / fps;
	    } else {
		return 0;
	    }
	} else {
	    return 0;
	}
    }
    
    public void start() {
	player = getPlayerPanel();
	// Registered only with a positive rate and while enabled.
	if ((fps > 0) && !disabled) {
	    marimba.util.Timer.master.add(this);
	}
    }
    
    public void getProperties(PropertyList props) {
	super.getProperties(props);
	props.setBoolean("disabled", disabled, false);
	props.setInteger("fps", fps, 10);
    }

    public void setProperties(PropertyList props) {
	super.setProperties(props);
	disabled = props.getBoolean("disabled", false);
	fps = props.getInteger("fps", 10);
    }

    /**
     * @undoc
     */
    public int getIntegerValue() {
	return fps;
    }

    /**
     * @undoc
     */
    public boolean handleEvent(Event e) {
	switch (e.id) {
	case Event.MOUSE_DOWN:
	    // The action fires only when enabled; returning false leaves the event unhandled for
	    // others.
	    if (!disabled) action();
	    return false;
	case Event.MOUSE_UP:
	case Event.MOUSE_DRAG:
	    return false;
	default:
	    return super.handleEvent(e);
	}
    }

    /**
     * @undoc
     */
    public void paramString(StringBuffer buf) {
	super.paramString(buf);
	buf.append(",fps=");
	buf.append(fps);
	buf.append(",frame=");
	buf.append(frame);
    }
    
    public int getFps() {
	return getIntegerValue();
    }
    
    public void setFps(int num) {
	if (fps != num) {
	    // Removed before re-adding so a rate change does not register twice; a rate of 0 or less
	    // leaves it off the timer.
	    marimba.util.Timer.master.remove(this);
	    fps = num;
	    if (fps > 0) {
		marimba.util.Timer.master.add(this);
	    }
	}
    }
}
