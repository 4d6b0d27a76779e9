/*
 * Renders three horizontal gradient strips, for red, green and blue, each with an arrow marking
 * that channel's current value. Clicking or dragging on a strip sets its channel, and each change
 * rebuilds the gradients, repaints and fires action(). The current color is previewed above the
 * start color, and each channel's number is drawn beside its strip. createImages needs
 * getPlayerPanel, so images are only built once start has run or a player panel is present. In
 * constrained mode, channels are snapped to multiples of 51.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.MemoryImageSource;

import marimba.persist.PropertyList;

public class ColorPickerWidget
extends Widget
{
    public boolean filled;
    protected Color startColor = null;

    protected int red = 0;
    protected int green = 0;
    protected int blue = 0;

    protected java.awt.Image redImage = null;
    protected java.awt.Image greenImage = null;
    protected java.awt.Image blueImage = null;
    protected boolean netscapePalette = false;

    /**
     * Each array holds one 128-pixel row, one pixel per two channel steps, and is stretched to
     * imgWidth x imgHeight when drawn.
     */
    protected int redpix[] = new int[128];
    protected int greenpix[] = new int[128];
    protected int bluepix[] = new int[128];
    protected int imgLeft = 15;
    protected int redTop = 10;
    protected int greenTop = 35;
    protected int blueTop = 60;
    protected int imgHeight = 8;
    protected int imgWidth = 128;

    // mouse control: 52 = red, 53 = green, 54 = blue, -1 = none
    protected int tracking = -1;

    protected void createImages() {

        // Each pixel varies only its own channel (i*2, so 0..254) and keeps the other two channels
        // at their current values. Each strip therefore previews the colors that moving its slider
        // would produce, and all three must be rebuilt after any channel changes.
        for(int i = 0; i < 128; i++)
        {
            int x = i*2;
            redpix[i] = 0xff000000 | (x << 16) | (green << 8) | blue;
            greenpix[i] = 0xff000000 | (red << 16) | (x << 8) | blue;
            bluepix[i] = 0xff000000 | (red << 16) | (green << 8) | x;
        }

        java.awt.Component comp = getPlayerPanel();
        redImage = comp.createImage(new MemoryImageSource(128, 1, redpix, 0, 128));
        greenImage = comp.createImage(new MemoryImageSource(128, 1, greenpix, 0, 128));
        blueImage = comp.createImage(new MemoryImageSource(128, 1, bluepix, 0, 128));
        return;
    }

    public void setValue(Object value)
    {
	if (value instanceof Color) {
            Color c = (Color) value;
	    red = c.getRed();
            green = c.getGreen();
            blue = c.getBlue();

            // Images need a component to create them, so without a player panel only the channel
            // values change until start builds the images.
            if(getPlayerPanel() != null) {
                createImages();
            }
            repaint();
	}
    }

    public void setFilled(boolean flag)
    {
	if (flag != filled) {
	    filled = flag;
	    repaint();
	}

    }

    public Object getValue()
    {
        return getColorValue();
    }

    public ColorPickerWidget()
    {
    }

    public ColorPickerWidget(Color c) {
        red = c.getRed();
        green = c.getGreen();
        blue = c.getBlue();
        startColor = c;
    }

    public boolean isFilled()
    {
	return filled;
    }

    public void paint(Graphics g)
    {
	if (filled) {
	    g.setColor(background);
	    g.fillRect(0, 0, width, height);
	}
        g.setFont(font);
        g.setColor(java.awt.Color.black);
        drawRed(g);
        drawGreen(g);
        drawBlue(g);
        drawPreview(g);
        drawText(g);
    }

    protected void drawRed(Graphics g) {

        g.drawImage(redImage, imgLeft, redTop, imgWidth, imgHeight, this);
        // Draw Box
        g.setColor(java.awt.Color.black);
        g.drawRect(imgLeft, redTop, imgWidth, imgHeight);

        // draw red slider
        int px = imgLeft+(red/2);
        // Draw arrow
        int xv[] = new int[3]; int yv[] = new int[3];
        xv[0] = px; yv[0] = redTop+imgHeight+1;
        xv[1] = px-5; yv[1] = redTop+imgHeight+6;
        xv[2] = px+5; yv[2] = redTop+imgHeight+6;
        if (tracking == RED) {
            g.setColor(java.awt.Color.red);
            g.fillPolygon(xv, yv, 3);
        }
        g.setColor(foreground);
        g.drawPolygon(xv, yv, 3);
        return;
    }

    public void setStartValue(Object value) {
        if (value instanceof Color) {
            startColor = (Color) value;
        }
    }

    protected void drawBlue(Graphics g) {
        g.drawImage(blueImage, imgLeft, blueTop, imgWidth, imgHeight, this);
        // Draw Box
        g.setColor(java.awt.Color.black);
        g.drawRect(imgLeft, blueTop, imgWidth, imgHeight);
        g.setColor(foreground);
        // draw blue slider
        int px = imgLeft+(blue/2);
        // Draw arrow
        int xv[] = new int[3]; int yv[] = new int[3];
        xv[0] = px; yv[0] = blueTop+imgHeight+1;
        xv[1] = px-5; yv[1] = blueTop+imgHeight+6;
        xv[2] = px+5; yv[2] = blueTop+imgHeight+6;

        if (tracking == BLUE) {
            g.setColor(java.awt.Color.blue);
            g.fillPolygon(xv, yv, 3);
        }
        g.setColor(foreground);
        g.drawPolygon(xv, yv, 3);

        return;
    }

    public void start()
    {
        createImages();
    }

    // some overrides to store the filled value
    // in the presentation file
    public void getProperties(PropertyList properties)
    {
	super.getProperties(properties);
	properties.setInteger("red", red, red);
	properties.setInteger("green", green, green);
	properties.setInteger("blue", blue, blue);
	properties.setBoolean("filled", filled, false);
    }

    public void setProperties(PropertyList properties)
    {
	super.setProperties(properties);
	red = properties.getInteger("red", red);
	green = properties.getInteger("green", green);
	blue = properties.getInteger("blue", blue);
	filled = properties.getBoolean("filled", false);
	// Fill and transparency are kept opposite, so an unfilled picker lets its parent show through.
	transparent = !filled;
    }

    /**
     * Switching constrained mode off only clears the flag and leaves channels at their rounded
     * values.
     */
    public void constrainColors(boolean value) {
        netscapePalette = value;

        if (value) {
            red = round(red);
            green = round(green);
            blue = round(blue);

            if(getPlayerPanel() != null) {
                createImages();
            }
            repaint();
        }
    }

    /**
     * A new Color is built from the three channel fields on every call, and getValue returns this
     * same color.
     */
    public java.awt.Color getColorValue() { return new java.awt.Color(red, green, blue); }

    /**
     * Snaps 0..255 to the nearest multiple of 51 (0, 51, ..., 255), the six levels per channel of
     * the 216-color cube. Example: 100 gives 102, and 130 gives 153.
     */
    public static int round(int c) {
        if (c <= 25) {
            c = 0;
        } else if (c <= 77) {
            c = 51;
        } else if (c <= 128) {
            c = 102;
        } else if (c <= 179) {
            c = 153;
        } else if (c <= 230) {
            c = 204;
        } else {
            c = 255;
        }
        return c;
    }

    protected void drawGreen(Graphics g)
    {
        g.drawImage(greenImage, imgLeft, greenTop, imgWidth, imgHeight, this);
        // Draw Box
        g.setColor(java.awt.Color.black);
        g.drawRect(imgLeft, greenTop, imgWidth, imgHeight);
        g.setColor(foreground);
        // draw green slider
        int px = imgLeft+(green/2);
        // Draw arrow
        int xv[] = new int[3]; int yv[] = new int[3];
        xv[0] = px; yv[0] = greenTop+imgHeight+1;
        xv[1] = px-5; yv[1] = greenTop+imgHeight+6;
        xv[2] = px+5; yv[2] = greenTop+imgHeight+6;

        if (tracking == GREEN) {
            g.setColor(java.awt.Color.green);
            g.fillPolygon(xv, yv, 3);
        }
        g.setColor(foreground);
        g.drawPolygon(xv, yv, 3);
        return;
    }

    public boolean handleEvent(Event evt)
    {
        int value;
        switch(evt.id) {
            case Event.MOUSE_DOWN:
                // A press counts within 5 pixels either side of the strips. Vertically, each
                // strip's band also covers its arrow area, for example y 10..24 for red.
                if (evt.x < imgLeft-5 || evt.x > (imgLeft+imgWidth)+5) {
                    break;
                }
                if (evt.x <= imgLeft) {
                    value = 0;
                }
                else if (evt.x >= (imgLeft+imgWidth)) {
                    value = 255;
                } else {
                    // Each pixel covers two channel steps. Example: x=80 gives (80-15)*2=130, and
                    // positions past the strip's right end give 255.
                    value = (evt.x - imgLeft)*2; // i.e. 255 wide
                }
                if (evt.y >= redTop && evt.y <= (redTop+imgHeight)+6 ) {
                    // Move the red arrow

                    red = value;

                    // The tracked channel is recorded here, so later drag and up events change
                    // this channel even if the pointer leaves its band.
                    createImages();
                    tracking = RED;
                    repaint();
                    action();
                    break;

                }
                if (evt.y >= greenTop && evt.y <= (greenTop+imgHeight)+6 ) {
                    // Move the green arrow

                    green = value;
                    createImages();
                    tracking = GREEN;
                    repaint();
                    action();
                    break;

                }
                if (evt.y >= blueTop && evt.y <= (blueTop+imgHeight)+6 ) {
                    // Move the blue arrow
                    blue = value;

                    createImages();
                    tracking = BLUE;
                    repaint();
                    action();
                    break;
                }
                break;
            case Event.MOUSE_UP:
            case Event.MOUSE_DRAG:
                if (evt.x <= imgLeft) {
                    value = 0;
                }
                else if (evt.x >= (imgLeft+imgWidth)) {
                    value = 255;
                } else {
                    value = (evt.x - imgLeft)*2; // i.e. 255 wide
                    // Rounding is only needed in the interior, because 0 and 255 are already
                    // levels of the constrained set.
                    if (netscapePalette) {
                        value = round(value);
                    }
                }
                // With no channel tracked (tracking -1), no channel changes, but images are still
                // rebuilt and action() still fires.
                switch(tracking) {
                    case RED:
                        red = value;
                        break;
                    case GREEN:
                        green = value;
                        break;
                    case BLUE:
                        blue = value;
                        break;
                }

                createImages();

                repaint();
                action();

                // Tracking ends only after the final value is applied, so releasing the mouse
                // still updates the tracked channel once more.
                if (evt.id == Event.MOUSE_UP) { tracking = -1; }
                break;
        }

	return super.handleEvent(evt);
    }

    protected void drawPreview(Graphics g) {
        /* Draw Preview */
        g.setColor(new java.awt.Color(red, green, blue));
        g.fillRect(width-28, 13, 25, 25);

        // Draw Box around preview
        int x = width-28, y = 37;
        int size = 25;
        // With no start color, the lower half of the preview is hatched, in the same way the
        // palette marks a null color.
        if (startColor == null)
        {
            g.setColor(foreground);
            int i = 1;
            do
            {
                g.drawLine(x+1+i, y+1, x+size, y+size-i);
                g.drawLine(x+1, y+size-i, x+1+i, y+size);
                i += 3;
            }
            while (i < size);
         }
        else
        {
            g.setColor(startColor);
            g.fillRect(width-28, 38, 25, 25);
        }

        g.setColor(java.awt.Color.black);
        g.drawRect(width-28, 13, 25, 50);
        g.setColor(foreground);
        g.drawRect(width-30, 11, 29, 54);

        return;
    }

    protected void drawText(Graphics g)
    {
        int y=0;
        String s="";
        FontMetrics font_metric = g.getFontMetrics();
        g.setColor(foreground);

        s = "R";
        // Each label's baseline centres the text on its strip's midline: for red, (2*14 -
        // fontHeight)/2 + ascent. The value is right-aligned at x=166, just past the strip's end.
        y = (2*(redTop+imgHeight/2)-font_metric.getHeight())/2 + font_metric.getAscent();
        g.drawString(s, 0, y);
        s = "" + red;
        g.drawString(s, 166-font_metric.stringWidth(s), y);
        s = "G";
        y = (2*(greenTop+imgHeight/2)-font_metric.getHeight())/2 + font_metric.getAscent();
        g.drawString(s, 0, y);
        s = "" + green;
        g.drawString(s, 166-font_metric.stringWidth(s), y);
        s = "B";
        y = (2*(blueTop+imgHeight/2)-font_metric.getHeight())/2 + font_metric.getAscent();
        g.drawString(s, 0, y);
        s = "" + blue;
        g.drawString(s, 166-font_metric.stringWidth(s), y);
        return;
    }
}
