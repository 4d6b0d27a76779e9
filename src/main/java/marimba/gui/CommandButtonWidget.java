package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * Button base class.<br>
 * <table width="100%" border=2>
 * <th colspan="3">Properties</th>
 * <tr><th align="left">Name</th><th>Type</th><th>Default</th>
 * <tr><td>mode<td>Option<td>raised<ul>
 * <li>invisible<li>raised<li>filled<li>square<li>rounded<li>picture
 * </ul>
 * <tr><td>default<td>boolean<td>false
 * <tr><td>cancel<td>boolean<td>false
 * <tr><td>focusable<td>boolean<td>true
 * <tr><td>sticky<td>boolean<td>false
 * <tr><td>src<td>URL<td>null
 * </table>
 * <br>In addition to the common properties of @see TextLabelWidget
 **/
public class CommandButtonWidget extends ButtonWidget {

    // Button modes
    public int     mode;

    /**
     * Maps mode names to the integer codes used throughout this class: invisible 8, raised 4,
     * filled 26, square 7, rounded 6, picture 33.
     */
    protected static Options modeOptions = new Options();

    /**
     * A sticky button cannot take focus or be the default button; clearing it also releases any
     * pressed state.
     */
    public boolean sticky;

    public String  src;

    /**
     * isDefault is kept false while the button is sticky or disabled.
     */
    protected boolean isDefault, isCancel;
    public Image   img;

    public boolean focusable = true;

    static {
        // Register the modeOptions for the buttons
        modeOptions.add("invisible", INVISIBLE);
        modeOptions.add("raised", RAISED);
        modeOptions.add("filled", FILLED);
        modeOptions.add("square", SQUARE);
        modeOptions.add("rounded", ROUNDED);
        modeOptions.add("picture", PICTURE);
    }

    /**
    * Returns <code>true</code> if this widget can be focused on; <code>false</code> otherwise.
    */
    @Override
    public boolean focusInterest() {
        // Invisible (8) and sticky buttons never take focus, whatever the superclass would say.
        return ((focusable) && !isSticky() && (mode != INVISIBLE))
               ? super.focusInterest()
               : false;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void paintLabel(Graphics g, String s, int x, int y) {
        g.drawString(s, x, y);
    }

    /**
     * Paints the button's label or image within the given area.
     * @param g the Graphics context.
     * @param mx the x position of the area to repaint.
     * @param my the y position of the area to repaint.
     * @param mw the width of the area to repaint.
     * @param mh the height of the area to repaint.
     */
    public void paintLabel(Graphics g, int mx, int my, int mw, int mh) {
        // Repaint area; only the parts of the label or image that overlap it are drawn.
        Rectangle r = new Rectangle(mx, my, mw, mh);

        String s = getKey(label);
        // Only paint when no editor is active
        if (editor == null) {
            switch (mode) {
                case INVISIBLE:
                    // Do nothing.
                    break;
                case PICTURE:
                    if (img != null) {
                        int iw = img.getWidth(this), ih = img.getHeight(this);

                        // Image size is not known yet while loading, so nothing is drawn until
                        // both sizes are positive.
                        if ((iw <= 0) || (ih <= 0)) {
                            break;
                        }

                        // Centers the image; a 20x10 image on a 75x25 button is drawn at (27, 7).
                        int ix = (width - iw) / 2, iy = (height - ih) / 2;
                        int sx = 1, sy = 1;

                        // The button looks pressed when exactly one of value and down is true, so
                        // the image shifts one pixel down and right to match the sunken border.
                        if (value ^ down) {
                            ix++;
                            iy++;
                            sx++;
                            sy++;
                        }

                        // Clip inside the bevel so the image cannot paint over the border: one
                        // pixel in, or two when pressed.
                        Rectangle clip = new Rectangle(sx, sy, width - 3,
                                                       height - 3);

                        if (clip.intersects(r)) {
                            // Clipping a copy keeps the caller's clip unchanged for the painting
                            // that follows.
                            Graphics g2 = g.create();

                            try {
                                g2.clipRect(sx, sy, width - 3, height - 3);
                                g2.drawImage(img, ix, iy, this);
                            } finally {
                                g2.dispose();
                            }
                        }
                    }
                    break;
                default:
                    // Every mode other than invisible and picture draws the text label.
                    Rectangle r2 = getLabelBounds();
                    if (r2.intersects(r)) {
                        FontMetrics fm = g.getFontMetrics();

                        // getLabelBounds gives the top of the text; drawString needs the baseline.
                        r2.y += fm.getAscent(); // Move down to baseline

                        if (disabled) {
                            // Raised buttons take the parent's background, since they are treated
                            // as transparent in setProperties.
                            Color bg = (mode == RAISED)
                                       ? parent.background
                                       : background;

                            // Disabled text is drawn twice, a bright copy offset by one pixel
                            // under a dark one, giving an engraved look; getLabelBounds widens the
                            // area by one to fit.
                            g.setColor(Bevel.getBrighter(bg, true));
                            paintLabel(g, s, r2.x + 1, r2.y + 1);
                            g.setColor(Bevel.getDarker(bg, true));
                            paintLabel(g, s, r2.x, r2.y);
                        } else {
                            g.setColor(foreground);
                            paintLabel(g, s, r2.x, r2.y);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Lets the button know that the size of the image supplied is completed.
     *
     * @param img The image associated with the bytestream.
     * @param flags A bit set of flags for the imageUpdate.
     * @param x The x position of the image.
     * @param y The y position of the image.
     * @param w The width of the image.
     * @param h The height of the image.
     */
    @Override
    public boolean imageUpdate(Image img, int flags, int x, int y, int w,
                               int h) {
        // Returning false stops further updates; the image is kept only once fully loaded, and
        // loading ends quietly on error.
        if ((flags & ALLBITS) != 0) {
            this.img = img;
            repaint();
            return false;
        } else if ((flags & ERROR) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Sets this button instance to be the default button.
     */
    public void setDefault(boolean b) {
        // A sticky or disabled button can never become the default.
        isDefault = b && !sticky && !disabled;
        repaint();
    }

    /**
    * Checks if this button is focusable.
    */
    public boolean isFocusable() {
        return focusable;
    }

    /**
     * Loads the button's image when it is in picture mode.
     */
    public void start() {
        // Clears any previous image so a failed or pending load never shows a stale picture.
        img = null;

        if ((mode == PICTURE) && (src != null)) {
            Image myimg = getImage(src);

            // prepareImage returns true only if the image is already fully loaded; otherwise
            // imageUpdate sets img once loading completes.
            if (Toolkit.getDefaultToolkit().prepareImage(myimg, -1, -1,
                    this)) {
                img = myimg;
                repaint();
            }
        }
    }
    /**
    * Gets the Image for this button that was assigned earlier.
    */
    public Image getImage() {
        return img;
    }
    /**
    * Sets the image for this button; a null image also clears the source.
    */
    public void setImage(Image img) {
        this.img = img;

        if (img == null) {
            // Clearing the image also drops the source, so start() will not load it again.
            src = null;
        }
        repaint();
    }

    /**
     * Gets the modeOptions for the button.
     */
    public static Options getModeOptions() {
        return modeOptions;
    }

    public void paramString(StringBuffer sb) {
        super.paramString(sb);
        sb.append(",mode=");
        sb.append(modeOptions.get(mode));
    }

    /**
     * Assigns the button as "cancel".
     */
    public void setCancel(boolean b) {
        isCancel = b;
    }

    /**
     * Sets the image source of the button.
     */
    public void setSource(String s) {
        src = s;
        img = null;
        // Loading only starts while showing; otherwise it happens on the next start().
        if (isShowing()) {
            start();
        }
        repaint();
    }

    /**
     * Gets the image source of the button.
     */
    public String getSource() {
        return src;
    }

    /**
     * Sets the focus to this Button Widget.
     */
    @Override
    public void requestFocus() {
        if (focusable && !sticky) {
            super.requestFocus();
        }
    }

    /**
     * Paints the focus rectangle inside the button.
     */
    public void paintFocus(Graphics g) {
        g.setColor(getFocusColor());
        Dash.drawFocusRect(g, 4, 4, width - 8, height - 8);
    }

    /**
     * Gets the cancel status of this button.
     */
    public boolean isCancel() {
        return isCancel;
    }

    public CommandButtonWidget() {
        // Default label "Button" in raised mode (4).
        this("Button", RAISED);
    }
    /**
    * A convenience constructor that creates an instance in raised mode.
    * 
    * @param label Takes a String object that specifies the properties of a new Button Widget instance.
    */
    public CommandButtonWidget(String label) {
        this(label, RAISED);
    }
    /**
     * The Button Widget constructor that takes two parameters. The first parameter
     * is the label and the second is one of the modes of
     * <code>Button Widget</code>: invisible, raised, filled, square, rounded and picture.
     * 
     * @param label Takes a String object that specifies the properties of a new Button Widget instance.
     * @param mode An <code>int</code> that specifies the appearance of the new Button Widget instance.
     */
    public CommandButtonWidget(String label, int mode) {
        this.label = label;
        this.mode = mode;
    }

    /**
     * This method returns the appearance of the Button Widget: invisible,
     * raised, filled, square, rounded or picture.
     */
    public int getMode() {
        return mode;
    }
    /**
    * Sets the Button Widget mode.
    * 
    * @param mode An <code>int</code> that specifies the appearance of the new Button Widget instance.
    */
    public void setMode(int mode) {
        this.mode = mode;
        // Entering picture mode reloads the image from the current source.
        if (mode == PICTURE) {
            setSource(src);
        }
        repaint();
    }

    public void setFocusable(boolean focusable) {
        if (this.focusable != focusable) {
            this.focusable = focusable;
            // If this button has the focus and becomes unfocusable, the focus moves to the first
            // focusable widget.
            if (hasFocus() && !focusable) {
                firstFocus();
            }
            repaint();
        }
    }

    /**
     * Returns a rectangle object which is the bounds of the text label to be displayed in the button.
     */
    protected Rectangle getLabelBounds() {
        String s = getKey(label);
        Rectangle r = new Rectangle();
        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);

        r.width = fm.stringWidth(s);
        r.height = fm.getHeight();
        // Centered: a 40x12 label in a 75x25 button starts at (17, 6).
        r.x = ((width - r.width) / 2);
        r.y = ((height - r.height) / 2);
        if (disabled) { // Compensate for shadowed effect
            r.width++;
            r.height++;
        }
        if (value ^ down) { // Compensate for click (i.e. pressed down)
            r.x++;
            r.y++;
        }
        return r;
    }

    /**
     * Stores the properties of this component into the given list.
     *
     * @param p PropertyList that receives the properties of this component.
     */
    @Override
    public void getProperties(PropertyList p) {
        super.getProperties(p);
        // Each property is stored with the default given here, matching the defaults in
        // setProperties.
        p.setBoolean("default", isDefault, false);
        p.setBoolean("cancel", isCancel, false);
        p.setBoolean("sticky", sticky, false);
        p.setBoolean("focusable", focusable, true);
        p.setOption("mode", modeOptions, mode, RAISED);
        p.setURL("src", src, null);
    }

    /**
     * Sets the properties of this component from the given list.
     * The names, type and default values of the properties of this widget are listed below.
     * <table width="100%" border="2">
     * <th colspan="3"> Properties </th>
     * <tr><th align="left" width="35%"> Name </th><th align="center"> Type </th><th align="center" width="35%"> Default </th></tr>
     * <tr><td> default </td><td> boolean </td><td> false </td></tr>
     * <tr><td> cancel </td><td> boolean </td><td> false </td></tr>
     * <tr><td> sticky </td><td> boolean </td><td> false </td></tr>
     * <tr><td> focusable </td><td> boolean </td><td> true </td></tr>
     * <tr><td> mode </td><td> Option </td><td> raised </td></tr>
     * <tr><td> src </td><td> URL </td><td> null </td></tr>
     * </table>
     */
    @Override
    public void setProperties(PropertyList p) {
        super.setProperties(p);
        // Sticky is set after default, so a sticky button also clears isDefault set on the line
        // before.
        setDefault(p.getBoolean("default", false));
        isCancel = p.getBoolean("cancel", false);
        setSticky(p.getBoolean("sticky", false));
        setFocusable(p.getBoolean("focusable", true));
        // Mode is set directly, so no image is loaded here; start() loads it.
        mode = p.getOption("mode", modeOptions, RAISED);
        src = p.getURL("src", null);
        // Invisible, raised and picture modes do not fill their background and are marked
        // transparent.
        transparent = ((mode == INVISIBLE) || (mode == RAISED)
                       || (mode == PICTURE));
    }

    /**
     * Returns the preferred size of this Button Widget.
     */
    public Dimension getPreferredSize() {
        return new Dimension(75, 25);
    }

    public void setSticky(boolean b) {
        // Assign the sticky flag
        if (sticky != b) {
            sticky = b;
            if (!sticky) {
                // Leaving sticky mode releases any pressed or toggled state.
                down = value = false;
            } else {
                isDefault = false;
            }
            if (hasFocus() && sticky) {
                firstFocus();
            }
            repaint();
        }
    }

    protected void draw3DBorder(Graphics g, int x, int y, int width,
                                int height, boolean up) {

        // A focused pressed button draws a plain dark rectangle instead of the bevel.
        if (!up && hasFocus()) {

            // To support full color and B&W palettes, we make buttons
            // with focus have both a light gray border (as always), and
            // a darker inside border as well.

            g.setColor(Bevel.getDarker(background, true));
            g.drawRect(x, y, width - 1, height - 1);
        } else {
            Bevel.drawBorder(g, x, y, width, height, up);
        }
    }

    /**
     * Handles keyboard and focus events. Pressing Enter triggers the button's
     * action; losing focus releases a pressed button.
     *
     * @param evt An event object.
     * @return <code>true</code> if handled successfully; <code>false</code> otherwise.
     *
     * @see AWTWidget
     */
    @Override
    public boolean handleEvent(Event evt) {
        // Disabled buttons skip the key and focus handling below.
        if (disabled) {
            return (super.handleEvent(evt));
        }

        switch (evt.id) {
            case Event.KEY_PRESS:
                switch (evt.key) {
                    case Event.ENTER:
                        // Enter clears down before action() so the button is drawn released.
                        down = false; // Signal ourself
                        repaint();
                        action();
                        return (true);
                    default:
                        return (super.handleEvent(evt));
                }
            case Event.GOT_FOCUS:
                break;
            case Event.LOST_FOCUS:
                // Losing focus releases a button held down by the keyboard.
                if (down) {
                    down = false;
                }
                break;
            default:
                return (super.handleEvent(evt));
        }

        // Now paint it, then paint the default button
        repaint();

        // The default button is repainted as well, since its border depends on which button has
        // focus.
        Widget b = getDefaultButton();
        if (b != null) {
            b.repaint();
        }
        return (true);
    }

    public String getEditor() {
        return "marimba.builder.CommandButtonWidgetEditor";
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Renders the button as directed by the mode.
     */
    public void paintButton(Graphics g, int mx, int my, int mw, int mh) {
        Rectangle r = new Rectangle(mx, my, mw, mh);
        int x = 0, y = 0, w = width, h = height;
        boolean border = false;

        // Compensate for focus
        if (!sticky && (focus || (isDefault
                && !(currentFocus() instanceof CommandButtonWidget)))) {
            border = true;
            x++;
            y++;
            w -= 2;
            h -= 2;
        }

        switch (mode) {
            case INVISIBLE:
                // Do nothing.
                return;
            // Raised, picture and unknown modes draw only the bevel, with no fill.
            default:
                // Raised, picture and any other mode
                if (border) {
                    g.setColor(Color.black);
                    g.drawRect(0, 0, width - 1, height - 1);
                }

                g.setColor(background);
                draw3DBorder(g, x, y, w, h, !(value ^ down));
                break;
            case FILLED:
                if (border) {
                    g.setColor(Color.black);
                    g.drawRect(0, 0, width - 1, height - 1);
                }

                g.setColor(background);
                // Only the part of the interior inside the repaint area is filled.
                Rectangle interior = r.intersection(new Rectangle(x + 1,
                        y + 1, w - 2, h - 2));

                g.fillRect(interior.x, interior.y, interior.width,
                           interior.height);

                draw3DBorder(g, x, y, w, h, !(value ^ down));
                break;
            case SQUARE:
                if (border) {
                    g.setColor(Color.black);
                    g.drawRect(0, 0, width - 1, height - 1);
                }

                // A pressed square or rounded button is filled with the highlight color.
                g.setColor(value ^ down ? hilite : background);
                interior = r.intersection(new Rectangle(x + 1, y + 1,
                        w - 2, h - 2));

                g.fillRect(interior.x, interior.y, interior.width,
                           interior.height);

                g.setColor(foreground);
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case ROUNDED:
                if (border) {
                    g.setColor(Color.black);
                    // Corner arcs are 14 pixels wide and high, for both border and body.
                    g.drawRoundRect(0, 0, width - 1, height - 1, 14, 14);
                }

                g.setColor(value ^ down ? hilite : background);
                g.fillRoundRect(x, y, w - 1, h - 1, 14, 14);

                g.setColor(foreground);
                g.drawRoundRect(x, y, w - 1, h - 1, 14, 14);
                break;
        }

        // Draw the focus rectangle
        if (!sticky && (focus && !disabled)) {
            paintFocus(g);
        }
    }
}
