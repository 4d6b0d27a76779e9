/*
 * Draws and drives a slider that maps an integer value between minValue and maxValue onto a pixel
 * offset along a horizontal or vertical track, which may be flipped. valueToPixels and
 * pixelsToValue do the mapping. paint uses them to draw the slot, then calls paintSliderIndicator
 * and paintTickMarks. handleEvent turns mouse drags, clicks on the track and arrow, page, home and
 * end keys into values snapped by setValueIncremental. The event cases share oldValue and
 * keyActionPress so that action() fires once per gesture: on every change when trackAll is set,
 * otherwise on mouse or key release. getProperties and setProperties store and restore the
 * settings by name.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

public 
class SliderWidget extends ValueWidget {
    // 20 = vertical, 21 = horizontal
    public int orientation = HORIZONTAL;
    /**
     * Maps the names "vertical" and "horizontal" to orientation codes, for property storage and
     * paramString.
     */
    protected static Options orientationOptions;
    static {
	orientationOptions = new Options();
	orientationOptions.add("vertical", VERTICAL);
	orientationOptions.add("horizontal", HORIZONTAL);
    }

    // 17 = normal, 18 = reversed
    public int direction = 17;
    /**
     * Maps "normal" to 17 and "reversed" to 18; isReversed decides which orientation is actually
     * drawn flipped for each code.
     */
    protected static Options directionOptions;
    static {
	directionOptions = new Options();
	directionOptions.add("normal", 17);
	directionOptions.add("reversed", 18);
    }

    // 9 = not pressed, 22 = pressed
    protected int pressed = NONE;
    /**
     * Distance from the indicator's leading edge to the pointer at MOUSE_DOWN, kept so a drag
     * moves the indicator without it jumping under the pointer.
     */
    protected int dragoff;
    /**
     * Value at the start of the current gesture; it is compared with value to decide whether
     * action() must fire, and is reset after it fires.
     */
    protected int oldValue;
    /**
     * True until the first key action of a run; that first press snapshots oldValue and clears the
     * flag, and KEY_ACTION_RELEASE sets it again, so auto-repeated presses share one starting
     * value.
     */
    protected boolean keyActionPress = true;

    /**
     * Indicator size along the track (indWidth) and across it (indHeight), in horizontal terms;
     * getIndicatorWidth and getIndicatorHeight swap them for the vertical layout.
     */
    public int indWidth = 9;
    public int indHeight = 15;
    public boolean filled;
    /**
     * Margin in pixels kept around the slider for the focus rectangle; every drawing and hit-test
     * coordinate is offset by it.
     */
    protected final static int FOCUSSPACE = 5;

    /**
     * Step used by setValueIncremental snapping and by the arrow and page keys.
     */
    public int incrementValue = 1;

    public boolean useTickMarks = true;
    public int tickMarkInterval = 10;
    public int tickMarkSize = 4;
    public boolean trackAll = false; /*By default, only action will be called
					 only on button release.*/

    public SliderWidget() {
    }

    public SliderWidget(int orientation) {
	this.orientation = orientation;
    }

    /**
     * Hatches a rectangle with a diagonal line on every second pixel to show the indicator as
     * pressed: gray on a white background, white otherwise. For a horizontal slider it also dots
     * the pointed tip below the body.
     */
    public void paintBrightPattern(
	Graphics g, int x, int y, int width, int height
    ) {
	Color background = getPresentation().getBackground();
	Color patternColor;
	if ( background.equals(Color.white) )
	    patternColor = Color.gray; 
	else
	    patternColor = Color.white;

	// paint brightpattern
	{	
	    // The hatching is drawn on a copy so the clip rectangle does not stay on g; the finally
	    // block disposes of the copy even if drawing throws.
	    Graphics pg = g.create();
	    try {
		pg.setColor(patternColor);
		pg.clipRect(x, y, width, height);
		// Lines run at 45 degrees and are as long as the larger side, so after clipping they cross
		// the whole rectangle.
		int l = Math.max(width, height);
		for( int i = x; i <= x+width; i += 2 )
		    pg.drawLine(i, y, i + l, y + l);
	        for( int i = y; i <= y+height; i += 2 )
		    pg.drawLine(x, i, x + l, i + l);
	    } finally {
		pg.dispose();
	    }
	}
	
	// pattern over the pointed tip of the horizontal indicator
	if( orientation == HORIZONTAL ) {
	    // The tip is half the indicator width tall, so its last row lies indHeight plus half the
	    // width below y.
	    int h = width / 2;
	    // last row of the tip
	    int yEnd = y + indHeight + h; 
	    int xC = h + x; 

	    g.setColor(patternColor);

	    // first row of the tip
	    int yA = y + indHeight - 2;
	    // Each row starts and ends one pixel further in when indHeight is odd; indHeight 15 gives
	    // shift 1.
	    int shift = indHeight % 2;
	    // each row gets narrower by one pixel on both sides
	    for( int step = 0; yA + step <= yEnd; step++ ) {
		// Start and end both move in by step, so row n is 2n pixels narrower than the first.
		int xEnd = x - 1 + width - step - shift;
		for( int i = x + step + shift; i <= xEnd; i += 2)
		    g.drawLine(i, yA + step, i, yA + step);
	    }

	} 
    } 

    public int getDirection() {
	return direction;
    }

    public void setDirection(int direction) {
	// Values other than 17 and 18 are ignored, as is the current direction; only a real change
	// repaints.
	if ( direction != this.direction )
	{
            if ( direction == 17 || direction == 18 )
	    {
	        this.direction = direction;
		repaint();
	    }
        }
    }

    public int getIndHeight() {
	return indHeight;
    }

    /**
     * A vertical indicator is turned on its side, so across the drawing its height is indWidth and
     * its width is indHeight.
     */
    public int getIndicatorHeight() {
	if( orientation == VERTICAL )
	    return indWidth;
	else
	    return indHeight;
    }

    /**
     * Non-positive or unchanged sizes are ignored; setIndWidth below does the same.
     */
    public void setIndHeight(int indHeight) {
	if ( indHeight > 0 && indHeight != this.indHeight )
	{
	    this.indHeight = indHeight;
	    repaint();
	}
    }

    public int getIndWidth() {
	return indWidth;
    }

    public int getIndicatorWidth() {
        if( orientation == VERTICAL )
	    return indHeight;
	else
	    return indWidth;
    }

    public void setIndWidth(int indWidth) {
        if ( indWidth > 0 && indWidth != this.indWidth )
	{
	    this.indWidth = indWidth;
	    repaint();
	}
    }

    public int getIncrementValue() {
	return incrementValue;
    }

    /**
     * Zero or negative steps are ignored, since nrOfIncrements and setValueIncremental divide by
     * this value; unlike the other setters this one does not repaint.
     */
    public void setIncrementValue(int incrementValue) {
	if ( incrementValue > 0 && incrementValue != this.incrementValue ) {
	    this.incrementValue = incrementValue;
	}
    }

    public int getTickMarkInterval() {
	return tickMarkInterval;
    }

    public void setTickMarkInterval(int tickMarkInterval) {
	if ( tickMarkInterval > 0 &&
	     tickMarkInterval != this.tickMarkInterval )
	{
	    this.tickMarkInterval = tickMarkInterval;
	    repaint();
	}
    }

    public int getTickMarkSize() {
	return tickMarkSize;
    }

    public void setTickMarkSize(int tickMarkSize) {
	if ( tickMarkSize > 0 && tickMarkSize != this.tickMarkSize )
	{
	    this.tickMarkSize = tickMarkSize;
	    repaint();
	}
    }

    /** Size across the slider track. */
    public int getHeight() {
	int mySize;
	if( orientation == VERTICAL)
	    mySize = width;
	else
	    mySize = height;
	
	return mySize;
    }

    /**
     * Number of pixels the indicator can travel: the length along the track less the indicator
     * width and 12 more pixels. For example, width 125 with indWidth 9 gives 104.
     */
    public int getMaxWidth() {
	int mySize;
	if( orientation == VERTICAL)
	    mySize = height;
	else
	    mySize = width;
	
	return mySize - indWidth - 2 - 10;
    }
  
    /**
     * Reports whether drawing value with the given range would place the indicator on a different
     * pixel than the current value does. The formula repeats valueToPixels but takes min and max
     * as parameters.
     */
    protected boolean repaintFor(int value, int min, int max) {
        boolean repaint = false;
        int old = valueToPixels(this.value);
	int delta = (max - min);
        int tmp = (int)(getMaxWidth() * ((float)(value - min) / (delta == 0 ? 1 : delta)));
	if( orientation == VERTICAL ) {
	    if ( direction == 17 ) {
	       tmp = height - 10 - tmp - indWidth - 2;
	    }
	} else if( orientation == HORIZONTAL ) {
	    if ( direction == 18 )
	       tmp = width - 10 - tmp - indWidth - 2;
	}
	if ( old != tmp )
	    repaint = true;
	return repaint;
    }

    /** For given value returns the index of pixel, where the
	indicator should be drawn. */
    public int valueToPixels(int val) {
        int delta = getRange();
	if(delta == 0)
	    delta = 1;
	// Scales the offset from minValue to the travel length and truncates. With travel 104 and
	// range 0..100, value 25 gives 26; in reversed mode the result is mirrored as travel minus
	// tmp, here 78. A zero range counts as 1, so a single-value slider does not divide by zero.
	int tmp = (int)(getMaxWidth() * ((float)(val - minValue) / delta));
	if( orientation == VERTICAL ) {
	    if ( direction == 17 ) {
	       tmp = height - 10 - tmp - indWidth - 2;
	    }
	} else if( orientation == HORIZONTAL ) {
	    if ( direction == 18 )
	       tmp = width - 10 - tmp - indWidth - 2;
	}

	return tmp;
    }

    /** For given pixel position returns corresponding value to be set. */
    public int pixelsToValue(int pixels) {
	int delta = getRange();
        if(delta == 0)
	    delta = 1;
	// Inverse of valueToPixels, rounded to nearest by adding 0.5 before truncating. With travel
	// 104 and range 0..100, pixel 52 gives 50.5, truncated to 50. Reversed mode then maps the
	// result to min+max-val.
	int val = (int)((float)delta/getMaxWidth() * pixels + 
			minValue + 0.5);
	if( isReversed() )
	        val = minValue + maxValue - val;
	
	return val;
    }

    /**
     * Slot length up to the far edge of the indicator at the end of travel. The end is maxValue
     * normally and minValue when reversed; both give the full travel, to which indWidth and 1 are
     * added, e.g. 104+9+1=114.
     */
    public int barSize() {
        int size;
        if( isReversed() )
	    size = valueToPixels(minValue) + indWidth +1;
	else           
	    size = valueToPixels(maxValue) + indWidth +1;

	return size;
    }

    /**
     * True for vertical with direction 17 and for horizontal with direction 18, so a "normal"
     * vertical slider has minValue at the bottom.
     */
    public boolean isReversed() {
	if( ((orientation == VERTICAL) && 
	     (direction == 17))          ||
	    ((orientation == HORIZONTAL)   && 
	     (direction == 18)) )
	    return true;
	else
	    return false;
    }

    public boolean getUseTickMarks() {
	return useTickMarks;
    }

    public void setUseTickMarks(boolean useTickMarks) {
	if ( this.useTickMarks != useTickMarks )
	{
	    this.useTickMarks = useTickMarks;
	    repaint();
	}
    }

    public static Options getOrientationOptions() {
        return orientationOptions;
    }

    public static Options getDirectionOptions() {
	return directionOptions;
    }

    /**
     * Integer division, so a remaining partial step is not counted: range 0..10 with step 3 gives
     * 3.
     */
    public int nrOfIncrements() {
	return ((maxValue - minValue) / incrementValue);
    }

    /**
     * Rounds to the nearest multiple of incrementValue counted from minValue, with halves going
     * up. With min 0 and step 5, value 7 gives (7+2)/5*5 = 5 and value 8 gives 10. Offsets below
     * minValue truncate toward zero.
     */
    public void setValueIncremental(int value) {
        int valueOffset = (value + incrementValue / 2) - minValue;
	setValue(minValue + (valueOffset / incrementValue) * incrementValue);
    }

    public void paintTickMarks(Graphics g) {
	if( !useTickMarks )
            return;

	// If one interval would land less than 2 pixels from the start, the ticks are spaced by the
	// value of 2 pixels instead; if even that spacing reaches the indicator width, no ticks are
	// drawn.
	int tmI = tickMarkInterval;
	if( valueToPixels(minValue + tickMarkInterval) < 2 ) {
	    tmI = pixelsToValue(2) - minValue;
	    if( tmI >= pixelsToValue(indWidth) - minValue )
	        return;
	}

	g.setColor(foreground);
        if ( orientation == VERTICAL ) {
	    // Vertical sliders get short ticks on both sides of the indicator: the left ones at
	    // FOCUSSPACE, the right ones past indHeight and another margin. Each tick sits at the
	    // indicator centre for its value.
	    int startTickX = FOCUSSPACE;
	    int endTickX = FOCUSSPACE + indHeight + (tickMarkSize + FOCUSSPACE);
	    // use here the indicator width from the up side
	    int tickY = FOCUSSPACE + indWidth / 2 + 1; 
	    for( int val = minValue; val <= maxValue; val += tmI ) { 
	        int highTickY = tickY + valueToPixels(val);
                g.drawLine(startTickX, highTickY, startTickX + 
			   tickMarkSize, highTickY);
                g.drawLine(endTickX, highTickY, endTickX + 
			   tickMarkSize, highTickY);
	    }
        } else {
            // Horizontal ticks hang 3 pixels below the indicator body; startTickY also serves as
            // the x offset of the indicator centre.
            int startTickY = FOCUSSPACE + indWidth / 2; 
	    int endTickY = startTickY + indHeight + 3;
	    for( int val = minValue; val <= maxValue;val += tmI ) {
	        int highTickX = startTickY + valueToPixels(val);
	        g.drawLine(highTickX, endTickY, 
		           highTickX, endTickY + tickMarkSize);
	    }
        }
    }

    public boolean isFilled()
    {
	return filled;
    }

    /** 
     * If the slider is filled from minimum position to the
     * actual value position. 
     */
    public void setFilled( boolean filled )
    {
	if( this.filled != filled )
	{
	    this.filled = filled;
	    repaint();
	}
    }

    public void setTrackAll(boolean trackAll) {
	this.trackAll = trackAll;
    }

    /**
     * Draws in a fixed order: the two halves of the slot on either side of the indicator, their
     * inner lines, then the indicator on top, then the ticks and finally the focus rectangle, so
     * later parts are not covered.
     */
    public void paint(Graphics g) {
	g.setColor(background);
	int betw = 1;
	// align the slider
        int fY = 0;
        if ( orientation == VERTICAL ) {
	    fY = FOCUSSPACE + betw;
        } else {
            fY = FOCUSSPACE + betw;
        }
	// With indHeight 15 this puts the 4-pixel slot FOCUSSPACE + 1 + 5 pixels in, centred on the
	// indicator body.
	fY += (indHeight - 4) / 2; // height -4 comes from width(4) of cage

	// tmp is the indicator's offset along the track and barSize the slot length, both derived from
	// valueToPixels.
	int tmp = valueToPixels(value);
	int barSize = barSize();

	// Paint the slot into which the indicator will get.
	if( orientation == VERTICAL ) {
	    int tickOffset = 0;
	    // Ticks sit left of a vertical slot, so the slot and indicator move right by the tick size
	    // plus 2; handleEvent subtracts the same amount from the mouse x.
	    if( useTickMarks ) {
	        // so the tickmarks can be seen
	        tickOffset = tickMarkSize + 2;
		fY += tickOffset;
	    }
	    // upper slot
	    Bevel.drawRect(g, fY, FOCUSSPACE, 4, tmp + 1, false, betw);
            // bottom slot
            Bevel.drawRect(g, fY, FOCUSSPACE + tmp + indWidth, 4, 
			   barSize - tmp - indWidth, false, betw);
	    /* Clear the pixel where the indicator will be.
	       The indicator now paint itself.*/
	    // left slot
	    if( tmp > 0 ) {
	        // The segment before the indicator exists only when the indicator is not at the start.
	        // Its inner line is black when enabled and background when disabled and filled; filled
	        // sliders also get a background stripe beside it.
	        if( !disabled || filled )
		{
	            g.setColor(disabled ? background : Color.black);
		    g.drawLine(fY + 1, FOCUSSPACE + 1,
	                       fY + 1, FOCUSSPACE + tmp - 1);
		}

		if( filled )
		{
	            g.setColor(background);
		    g.drawLine(fY + 2, FOCUSSPACE + 1,
	                       fY + 2, FOCUSSPACE + tmp - 1);
		}
	    }
            // right slot
	    if( tmp + indWidth + 2 < barSize ) {
	        if( !disabled || filled )
		{
	            g.setColor(disabled ? background : Color.black);
		    g.drawLine(fY + 1, FOCUSSPACE + tmp + indWidth, 
	                       fY + 1, FOCUSSPACE + barSize - 3);
		}

		if( filled )
		{
	            g.setColor(background);
		    g.drawLine(fY + 2, FOCUSSPACE + tmp + indWidth, 
	                       fY + 2, FOCUSSPACE + barSize - 2);
		    g.drawLine(fY + 1, FOCUSSPACE + barSize - 2, 
	                       fY + 1, FOCUSSPACE + barSize - 2);
		}
	    }
	    paintSliderIndicator(g, FOCUSSPACE + tickOffset, FOCUSSPACE + tmp);    
	} else {
	    fY++;
	    // left slot
	    Bevel.drawRect(g, FOCUSSPACE, fY, tmp + 1, 4, false, betw);
            // right slot
            Bevel.drawRect(g, FOCUSSPACE + tmp + indWidth , fY, 
			   barSize - tmp - indWidth, 4, false, betw);
	    /* Clear the pixel where the indicator will be.
	       The indicator now paint itself.*/
	    // left slot
	    if( tmp > 0 ) {
	        if( !disabled || filled )
		{
	            g.setColor(disabled ? background : Color.black);
		    g.drawLine(FOCUSSPACE + 1, fY + 1, 
	                       FOCUSSPACE + tmp - 1, fY + 1);
		}

		if( filled )
		{
	            g.setColor(background);
		    g.drawLine(FOCUSSPACE + 1, fY + 2, 
	                       FOCUSSPACE + tmp - 1, fY + 2);
		}
	    }
	    // right slot
	    if( tmp + indWidth + 2 < barSize ) {
	        if( !disabled || filled )
		{	
	            g.setColor(disabled ? background : Color.black);
		    g.drawLine(FOCUSSPACE + tmp + indWidth, fY + 1, 
	                       FOCUSSPACE + barSize - 3, fY + 1);
		}

		if( filled )
		{
	            g.setColor(background);
		    g.drawLine(FOCUSSPACE + tmp + indWidth, fY + 2, 
	                       FOCUSSPACE + barSize - 2, fY + 2);
		    g.drawLine(FOCUSSPACE + barSize - 2, fY + 1, 
	                       FOCUSSPACE + barSize - 2, fY + 1);
		}
	    }
	    paintSliderIndicator(g, FOCUSSPACE + tmp, FOCUSSPACE);    
	}
	if ( useTickMarks )
	    paintTickMarks(g);

	// The focus outline is gray unless the background is itself gray, and it is sized to enclose
	// the slot, the ticks and the indicator tip of the current layout.
	if (hasFocus()) {
	    // Draw x-hatch rect around widget
	    Color backgroundColor = 
		getPresentation().getBackground();
            if ( !backgroundColor.equals(Color.gray) )
	        g.setColor(Color.gray);
	    else
		g.setColor(Color.black);
	    if( orientation == VERTICAL ) {
	        int fWidth = fY * 2 + FOCUSSPACE;
		int fHeight = height;
		Dash.drawFocusRect(g, 0, 0, fWidth, fHeight);
	    } else {
		int fWidth = width;
		int fHeight = 2 * FOCUSSPACE;
	        fHeight += indHeight;
		fHeight += indWidth / 2 + 2;
		if( useTickMarks )
		    fHeight += tickMarkSize + 2;
		Dash.drawFocusRect(g, 0, 0, fWidth, fHeight);
	    }
	}
    }

    /**
     * Disabled sliders refuse focus.
     */
    public boolean focusInterest() {
        if (disabled)
	    return false;
	else
	    return true;
    }

    public void paramString(StringBuffer buf) {
        super.paramString(buf);
        buf.append(",");
        buf.append(orientationOptions.get(orientation));
    }

    /**
     * Posts an AWT event with the given id, carrying the current value as an Integer, then calls
     * the plain action() hook.
     */
    public void action(int event) {
        postEvent(new Event(this, event, new Integer(value)));
        action();
    }

    /**
     * Each property is written together with its default value; these defaults match the field
     * initialisers and the ones setProperties reads back with.
     */
    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setBoolean("disabled", disabled, false);
	p.setBoolean("filled", filled, false);
        p.setOption("orientation", orientationOptions, 
		     orientation, HORIZONTAL);
	p.setOption("direction", directionOptions, 
		     direction, 17);
        p.setInteger("indWidth", indWidth, 9);
        p.setInteger("indHeight", indHeight, 15);
        p.setInteger("increment", incrementValue, 1);
        p.setBoolean("tickMarks", useTickMarks, true);
        p.setInteger("tickInterval", tickMarkInterval, 10);
        p.setInteger("tickMarkSize", tickMarkSize, 4);
        p.setBoolean("trackAll", trackAll, false);
    }

    public void setProperties(PropertyList p) {
        super.setProperties(p);
	// Most settings go through the setters, which keep the current value when the stored one is
	// invalid or non-positive. disabled, filled, useTickMarks and trackAll are assigned directly,
	// without a repaint.
	disabled = p.getBoolean("disabled", false);
	filled = p.getBoolean("filled", false);
	setOrientation(p.getOption("orientation", 
				   orientationOptions, HORIZONTAL));
	setDirection(p.getOption("direction", 
				 directionOptions, 17));
        setIndWidth(p.getInteger("indWidth", 9));
        setIndHeight(p.getInteger("indHeight", 15));
        setIncrementValue(p.getInteger("increment", 1));
        useTickMarks = p.getBoolean("tickMarks", true);
        setTickMarkInterval(p.getInteger("tickInterval", 10));
        setTickMarkSize(p.getInteger("tickMarkSize", 4));
        trackAll = p.getBoolean("trackAll", false);
    }

    public Dimension getPreferredSize() {
	return new Dimension( 125, 40 );
    }

    public boolean tracksAll() {
    	return trackAll;
    }

    public void setOrientation(int orientation){
        if ( orientation != this.orientation )
        {
            if ( orientation == HORIZONTAL || 
		 orientation == VERTICAL )
            {
                this.orientation = orientation;
		repaint();
            }
        }
    }

    public int getOrientation() {
	return orientation;
    }

    public void paintSliderIndicator(Graphics g, 
				     int indPixelPos, 
				     int betw) {
	// w and h are swapped for the vertical layout, so the same offsets draw both layouts.
	int w = getIndicatorWidth();
	int h = getIndicatorHeight();
	// Vertical indicator: a w by h box, bright on the top and left, darker on the bottom and
	// right, with a black line just outside the bottom and right edges.
	if( orientation == VERTICAL ) {
	    // top
            int tmp = indPixelPos + w; 
	    g.setColor(background.brighter());
	    g.drawLine(indPixelPos, betw, tmp, betw);	    
	    g.drawLine(indPixelPos, betw + 1, indPixelPos, betw + h);  

	    // bottom
            tmp = betw + h;
	    g.setColor(background.darker());
	    g.drawLine(indPixelPos + 1, tmp, indPixelPos + w, tmp);
	    g.drawLine(indPixelPos + w, betw + h, indPixelPos + w, betw + 1);
	    
	    g.setColor(Color.black);
	    // top
            tmp = h + betw + 1;
	    int tmp1 = indPixelPos + w + 1;
	    g.drawLine(indPixelPos, tmp, tmp1, tmp);
	    tmp = betw;
	    g.drawLine(tmp1, tmp + h + 1, tmp1, tmp);

	    if( filled )
	    {
	        g.setColor(background);
		g.fillRect(indPixelPos + 1, betw + 1, w - 1, h - 1);
	    }

	    if( pressed != NONE )
	        paintBrightPattern(g, indPixelPos + 2, betw + 2, 
				   w - 2, h - 2);
	} else {
	    // A horizontal indicator is a w by h box with a point below it: baseoff is half the width,
	    // and peakoff puts the tip baseoff pixels below the body. With w 9 and h 15 the tip is at
	    // offset 4, 19.
	    int baseoff = w / 2;
	    int peakoff = baseoff + h;
	    // For odd widths the centre falls between pixels, so the right slope ends at baseoff+1;
	    // for even widths both slopes meet at baseoff.
	    int oddShift = (w % 2 != 0) ? 0 : 1;

	    // top
	    g.setColor(background.brighter());
	    g.drawLine(indPixelPos, betw, indPixelPos + w, betw);	    
	    g.drawLine(indPixelPos, betw + 1, indPixelPos, betw + h);  
	    g.drawLine(indPixelPos, betw + h, indPixelPos + baseoff, 
		       betw + peakoff);

	    // bottom
	    g.setColor(background.darker());
	    g.drawLine(indPixelPos + w, betw + 1, indPixelPos + w, betw + h);
	    if( oddShift != 0 )
	        g.drawLine(indPixelPos + w, betw + h, 
			   indPixelPos + baseoff, betw + peakoff);
	    else
	        g.drawLine(indPixelPos + w, betw + h, 
			   indPixelPos + baseoff + 1, betw + peakoff);

	    g.setColor(Color.black);
	    // top
	    g.drawLine(indPixelPos + w + 1, betw, indPixelPos + w + 1, betw + h);
	    if( oddShift != 0 )
	        g.drawLine(indPixelPos + w + 1, betw + h, 
			   indPixelPos + baseoff, betw + peakoff + 1);
	    else
		g.drawLine(indPixelPos + w + 1, betw + h, 
			   indPixelPos + baseoff + 1, betw + peakoff + 1);
	    if( filled )
	    {
	        g.setColor(background);
		g.fillRect(indPixelPos + 1, betw + 1, w - 1, h);

		int x;
		int y; // the shaded angle height
		// Fills the tip row by row, each row one pixel narrower on each side.
		for( int i = 0; i < baseoff - 1; i++ ) {
		    y = betw + h + 1 + i;
		    x = i + 2;
	            g.drawLine(indPixelPos + x, y, 
	                       indPixelPos - 2 + w - i, y);
		}
	    }

	    if( pressed != NONE )
	        paintBrightPattern(g, indPixelPos + 2, betw + 2, w - 2, h - 2);
	}
    }

    /**
     * For a vertical slider, the tick offset is taken off x and then x and y are swapped, so the
     * rest of the method hit-tests as if the slider were horizontal.
     */
    public boolean handleEvent(Event evt) {
        if ( disabled )
	    return super.handleEvent(evt);

	int x = evt.x;
	int y = evt.y;

	// set the x, y to horizontal ones
	if( orientation == VERTICAL ) {
	    int tmp = 0;
	    if( useTickMarks )
                tmp = tickMarkSize + 2;
            x -= tmp;

	    tmp = x;
	    x = y;
	    y = tmp;
	}
	
	switch( evt.id )
	{
	  case Event.MOUSE_DOWN:
	  {
	    int tmp = valueToPixels(value);

	    // lower edge of the area reacting to the mouse
	    int x1; 
	    // x1 is the lower edge of the clickable band: for a horizontal slider it includes the tip,
	    // about half the indicator width.
	    if( orientation == HORIZONTAL )
	        x1 = FOCUSSPACE + indHeight + indWidth / 2;
	    else
	        x1 = FOCUSSPACE + indHeight;
	    // A press inside the indicator starts a drag: the widget takes focus and records the
	    // pointer offset and the starting value for MOUSE_UP.
	    if ( x > tmp + FOCUSSPACE && 
		 x < tmp + FOCUSSPACE + indWidth &&
		 y > FOCUSSPACE && 
		 y < x1 )
	    {
	        requestFocus();
		pressed = DRAG;
		dragoff = x - (FOCUSSPACE + tmp);
		repaint();
		this.oldValue = this.value;
		return false;
	    }
	    else if ((y >= FOCUSSPACE) && 
	             (y <= x1) && 
		     (x <= barSize()) )
	    { // pressed on the bar beside the indicator: move it there
		requestFocus();
		int f = pixelsToValue(x - indWidth / 2 - FOCUSSPACE);
		setValueIncremental(f);
		repaint();
		if( this.value != this.oldValue ) 
		{
		    action();
		    this.oldValue = this.value;
		}
		return false;
	    }
	    return false;
	  }
	  case Event.MOUSE_DRAG:
	    if (pressed == DRAG) {
		// v is value per pixel and pos is the indicator's leading edge; reversed sliders count
		// down from maxValue. With travel 104 and range 0..100, pos 26 gives 25 normally and 75
		// when reversed.
		float v = (float)(maxValue - minValue) / 
		          (getMaxWidth());
		   int pos = x - (dragoff + FOCUSSPACE);
		   if( isReversed() )
	               setValueIncremental((int)(maxValue - ((float) pos) * v + 
			                   0.5));
		   else
	               setValueIncremental((int)(minValue  + ((float) pos) * v + 
					                         0.5));
		   // With trackAll, each change fires action with SCROLL_ABSOLUTE; otherwise only a scroll
		   // event is posted, and action waits for MOUSE_UP.
		   if( trackAll && this.value != this.oldValue ) {
                       action(Event.SCROLL_ABSOLUTE);
                       this.oldValue = this.value;
		   }
		   else
		       postEvent(new Event(this, Event.SCROLL_ABSOLUTE, 
					   new Integer(value)));
	    }
	    return true;
	  case Event.MOUSE_UP:
	    // Ends the press; without trackAll, this is where the change since MOUSE_DOWN is reported.
	    if( !trackAll && pressed != NONE &&
		this.value != this.oldValue ) {
                action();
                this.oldValue = this.value;
	    }
	    pressed = NONE;
	    repaint();
	    return true;
          case Event.KEY_PRESS:
	    switch(evt.key) {
	      // Key code 32 only switches the pressed look until that key is released; the value does
	      // not change.
	      case 32:
		pressed = DRAG;
		repaint();
		return true;
	      default:
		return super.handleEvent(evt);
	    }
	  case Event.KEY_RELEASE:
	    switch(evt.key) {
	      case 32:
		pressed = NONE;
		repaint();
		return true;
	      default:
		return super.handleEvent(evt);
	    }
	  case Event.KEY_ACTION:
	    switch(evt.key) {
		// HOME goes to the start of the track, which is maxValue when the slider is reversed;
		// action fires at once if the value moved.
		case Event.HOME:
		    this.oldValue = this.value;
		    if( isReversed() )
		        setValueIncremental(maxValue);
		    else
			setValueIncremental(minValue);
		    if( this.oldValue != this.value ) {
			action();
			this.oldValue = this.value;
		    }
		    return true;
		case Event.END:
		    this.oldValue = this.value;
		    if( isReversed() )
		        setValueIncremental(minValue);
		    else
			setValueIncremental(maxValue);
		    if( this.oldValue != this.value ) {
			action();
			this.oldValue = this.value;
		    }
		    return true;
		case Event.PGUP :
		    int oldPix;

		    if( this.keyActionPress ) {
			this.oldValue = this.value;
			this.keyActionPress = false;
		    }
		    // If one step is smaller than a pixel, the indicator would not move, so the value is
		    // recomputed from a pixel position at or near oldPix to force a visible move.
		    oldPix = valueToPixels(value);
		    if( isReversed() ) {
			setValueIncremental(this.value + incrementValue);
			if( valueToPixels(value) == oldPix )
			    setValueIncremental(pixelsToValue(oldPix - 2));
		    } else {
	    	        setValueIncremental(this.value - incrementValue);
			if( valueToPixels(value) == oldPix )
			    setValueIncremental(pixelsToValue(oldPix));
		    }
		    // Without trackAll, the action waits for KEY_ACTION_RELEASE.
		    if( trackAll && this.oldValue != this.value ) {
                        action();
                        this.oldValue = this.value;
		    }
		    return true;
	          case Event.PGDN :

		    if( this.keyActionPress ) {
			this.oldValue = this.value;
			this.keyActionPress = false;
		    }
		    oldPix = valueToPixels(value);
		    if( isReversed() ) {
		        setValueIncremental(this.value - incrementValue);
			if( valueToPixels(value) == oldPix )
			    setValueIncremental(pixelsToValue(oldPix));
		    } else {
		        setValueIncremental(this.value + incrementValue);
			if( valueToPixels(value) == oldPix )
			    setValueIncremental(pixelsToValue(oldPix + 2));
		    }
		    if( trackAll && this.oldValue != this.value ) {
                        action();
                        this.oldValue = this.value;
		    }
		    return true;
		case Event.UP :
		case Event.LEFT :
	          // The first press of a run stores the starting value; repeats keep it, so with
	          // trackAll off the release reports the whole run as one change.
	          if( this.keyActionPress ) {
		   // save old value and block multiple actions
		    this.oldValue = this.value; 
		    this.keyActionPress = false;
		  }
		  oldPix = valueToPixels(value);
		  if( isReversed() )
		      setValueIncremental(this.value + incrementValue);
		  else
		      setValueIncremental(this.value - incrementValue);
		  if( trackAll && (this.oldValue != this.value) ) {
                      action();
                      this.oldValue = this.value;
		  }
		  return true;
		case Event.DOWN :
		case Event.RIGHT :
	          if( this.keyActionPress ) {
		    this.oldValue = this.value;
		    this.keyActionPress = false;
		  }
		  if( isReversed() )
		      setValueIncremental(this.value - incrementValue);
		  else 
		      setValueIncremental(this.value + incrementValue);
		  if( trackAll && this.oldValue != this.value ) {
                      action();
                      this.oldValue = this.value;
		  }		  
		  return true; 
	      default :
	          return super.handleEvent(evt);
	    }
	  case Event.KEY_ACTION_RELEASE:
	    switch(evt.key)
	    {
	    case Event.UP :
	    case Event.DOWN :
	    case Event.LEFT :
	    case Event.RIGHT :
	    case Event.PGUP :
	    case Event.PGDN :
               // Reports the whole key run once when trackAll is off, then re-arms keyActionPress
               // for the next run.
               if( !trackAll && (this.value != this.oldValue) ) {
                   action();
                   this.oldValue = this.value;
               }
	       this.keyActionPress = true; // reset
               return true;
	    default :
	        return super.handleEvent(evt);
	    }
	  default:
	    break;
        }
        return super.handleEvent(evt);
    }
}
