package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.PropertyList;

/**
 * A text box with a SIZ-pixel arrow button on the left (align 11) or right (align 12).
 */
public class DropDownTextBoxWidget extends TextBoxWidget {

    /**
     * The size of the drop down arrow thing.
     */
    protected static final int SIZ = 17;

    /**
     * What is the text alignment?
     * Valid values are:
     * <p>
     * LEFT<br>
     * RIGHT
     * <p>
     * The default value for align is RIGHT.
     */
    public int align = RIGHT;

    /**
     * Is the choice down?
     */
    public boolean down;

    /**
     * This property is used to indicate whether the background of the button inside the widget needs to filled.
     */
    public boolean fillButton;

    /**
     * Set once text has been typed into the widget.
     */
    public boolean editingText = false;

    /**
     * Repaint the text area, leaving out the arrow button.
     */
    protected void repaintText() {
        switch (style) {
            case BOXED:
            case FILLED:
                if (align == LEFT) {
                    // Styles 23 and 26 draw a 2-pixel frame, so the repaint stays inside it and
                    // leaves out the arrow column.
                    repaint(SIZ, 2, width - SIZ - 2, height - 4);
                } else {
                    repaint(2, 2, width - SIZ - 2, height - 4);
                }
                break;

            default:
                if (align == LEFT) {
                    repaint(SIZ, 0, width - SIZ, height);
                } else {
                    repaint(0, 0, width - SIZ, height);
                }
                break;
        }
    }


    /**
     * Check if an event is within the bounds of the text.
     */
    protected boolean eventInText(Event evt) {
        boolean base = super.eventInText(evt);
        boolean result;

        if (align == LEFT) {
            result = base && evt.x > SIZ;
        } else {
            result = base && evt.x < width - SIZ;
        }

        return result;
    }


    public boolean getFillButton() {
        return (fillButton);
    }

    public void setFillButton(boolean fillButton) {

        if (this.fillButton != fillButton) {
            this.fillButton = fillButton;
            // The box is opaque only when the button is filled and the style is 26, the filled
            // style.
            transparent = !fillButton || (style != FILLED);

            repaint();
        }
    }

    /**
     * Get the left margin reserved for the arrow button.
     */
    public int leftMargin() {
        // This 15-pixel margin is narrower than SIZ (17); the drawn button is SIZ - 2 wide.
        return (align == LEFT) ? 15 : 0;
    }

    /**
     * Get the right margin reserved for the arrow button.
     */
    public int rightMargin() {
        return (align == RIGHT) ? 15 : 0;
    }

    /**
     * Create a new text box widget
     */
    public DropDownTextBoxWidget() {
        setBackground(null);
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        // A focused read-only box draws its text in the selection color; the color is restored
        // afterwards so later paints use the foreground.
        if (hasFocus() && !editable) {
            textColor = getSelForeground();
            super.paint(g, x, y, w, h);
            textColor = foreground;
        } else {
            super.paint(g, x, y, w, h);
        }
    }


    /**
     * Paint the background of this widget.
     */

    public void paintBackground(Graphics g, int x, int y, int w, int h) {
        Rectangle R = new Rectangle(x, y, w, h);

        super.paintBackground(g, x, y, w, h);

        int bx, by;    // button's co-ordinates

        // The button's x depends on the alignment, and its y inset is 2 pixels for the framed
        // styles 23 and 26.
        bx = (align == LEFT) ? 2 : width - SIZ;
        by = ((style == FILLED) || (style == BOXED)) ? 2 : 0;

        g.setColor(background);

        Rectangle buttonBounds = new Rectangle(bx, by, SIZ - 2, height - 2 * by);

        // The button is drawn only when it overlaps the area being repainted.
        if (buttonBounds.intersects(R)) {
            if (fillButton) {
                Bevel.fillArrowButton(g, bx, by, SIZ - 2, buttonBounds.height, !down, DOWN, foreground, 3);
            } else {
                Bevel.drawArrowButton(g, bx, by, SIZ - 2, buttonBounds.height, !down, DOWN, foreground, 3);
            }
        }

        if (hasFocus() && !editable) {
            int x0, y0;

            x0 = (align == LEFT) ? 18 : 3;
            y0 = (style == PLAIN) ? 0 : 3;

            g.setColor(getSelBackground());
            // The focus fill spans width - SIZ - 6 and begins after the button when it sits on the
            // left.
            g.fillRect(x0, y0, width - SIZ - 2 * 3, height - 2 * y0);

            g.setColor(getSelFocusColor());
            Dash.drawFocusRect(g, x0, y0, width - SIZ - 2 * 3, height - 2 * y0);
        }


        g.setColor(foreground);
    }

    /**
     * Set the stylistic type.
     */
    public void setStyle(int style) {
        super.setStyle(style);
        transparent = !fillButton || (style != FILLED);
    }

    /**
     * Get the alignment policy.
     */
    public int getAlign() {
        return align;
    }

    /**
     * Set the alignment policy.
     */
    public void setAlign(int align) {
        if (this.align != align) {
            this.align = align;
            repaint();
        }
    }

    /**
     * The widget is selectable unless it is disabled.
     */
    public boolean focusInterest() {
        if (disabled) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Get properties
     */
    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setBoolean("fillButton", fillButton, false);
    }

    /**
     * Set properties.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);

        fillButton = props.getBoolean("fillButton", false);
        transparent = (style != FILLED) || !fillButton;
    }

    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();

        // The preferred width is fixed at 100 pixels; only the height comes from the text box.
        return (new Dimension(100, preferredSize.height));
    }

    /**
     * Set the down/up state.
     */
    public void setDown(boolean down) {
        if (this.down != down) {
            this.down = down;
            repaint();
        }
    }

    /**
     * Notify parent of action.
     */
    public void action() {
        super.action();
        parent.action();
    }

    /**
     * Handle events.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.KEY_PRESS:
                // In a list box, which is not editable, Space goes on to the parent, which opens
                // the list.
                if (!editable && evt.key == ' ') return false;
                editingText = true;
                return super.handleEvent(evt);

            case Event.MOUSE_DOWN:
                // Filter events from the drop arrow.

                evt.arg = new Boolean(!eventInText(evt));
                // Presses on the arrow, or on a disabled box, skip text handling and return false.
                if (!disabled &&
                        ((align == LEFT && evt.x > SIZ) ||
                                (align == RIGHT && evt.x <= width - SIZ)
                        )

                ) return super.handleEvent(evt);

                return false;

            case Event.MOUSE_UP:
                if (evt.target instanceof DropDownMenu) {
                    setDown(false);
                    return true;
                }
                break;

            case Event.MOUSE_DRAG:
                if (down) {
                    // While the arrow is held, moving off the arrow area releases it; the y range
                    // covers the area above the box, which is open to the popup.
                    if (evt.y >= -height - 1 &&
                            evt.y <= 1) {
                        if (align == LEFT) {
                            if (!(evt.x >= 1 && evt.x <= SIZ - 1)) {
                                setDown(false);
                            }

                        } else if (align == RIGHT) {
                            if (evt.x >= width - SIZ + 1 &&
                                    evt.x <= width - 1) {
                            } else {
                                setDown(false);
                            }
                        }

                    } else {
                        setDown(false);
                    }
                }
                break;

            case Event.GOT_FOCUS:
                setDown(false);
                break;

            default:
                break;
        }

        // Default behavior
        super.handleEvent(evt);
        // Always returns false, so the parent also sees the event, whatever the superclass did
        // with it.
        return false;
    }

    /**
     * Check if the choice is down.
     */
    public boolean isDown() {
        return down;
    }
}
