/*
 * A bordered container that draws an optional label in a gap along the top edge of an etched frame
 * and places its content group below that label band. paint draws the frame and label only when
 * the damaged area reaches the border strips, then narrows the clip to the inner area; layout uses
 * the same band-height formula so the content lines up with the frame. setText stores an empty
 * label as null, which switches both paint and layout to the unlabeled form.
 */
package marimba.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A container object that groups widgets together.
 */
public
class GroupBoxWidget extends ContainerWidget {

    /**
     * What is the label content?
     */
    public String label;

    /**
     * What is the text alignment?
     * Valid values are:
     * <p>
     * LEFT<br>
     * CENTER<br>
     * RIGHT<br>
     * <p>
     * The default value for align is LEFT.
     */
    public int align = LEFT;

    /**
     * What font is the label rendered in?
     */
    public Font labelFont;

    /**
     * Maps the persisted names to the alignment constants, for property reading and writing and
     * for paramString.
     */
    protected static Options alignOptions = new Options();

    static {
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        alignOptions.add("center", CENTER);
    }

    /**
     * Return the label font.
     */
    public Font getLabelFont() {
        return labelFont;
    }

    /**
     * Set the label font.
     */
    public void setLabelFont(Font labelFont) {
        // A null font is ignored, so this setter cannot clear labelFont; an equal font skips the
        // invalidate and repaint.
        if ((labelFont != null) && !labelFont.equals(this.labelFont)) {
            this.labelFont = labelFont;
            invalidate();
            repaint();
        }
    }

    /**
     * Paint the groupbox.
     */
    public void paint(Graphics g, int x, int y, int w, int h) {
        String label = getKey(this.label);

        
	if (label == null) {
            // The frame is redrawn only when the damaged rectangle touches the 2-pixel border
            // strip; otherwise only the clip is narrowed.
            if ((x < 2) || (y < 2) || (x + w > width - 2) || (y + h > height - 2)) {
                g.setColor(background);
                Bevel.drawRect(g, 0, 0, width, height, true, 1);
                Bevel.drawRect(g, 1, 1, width - 2, height - 2, false, 1);
            }
            g.clipRect(2, 2, width - 4, height - 4);
            return;
        }

        if (labelFont != null) {
            g.setFont(labelFont);
        }

        FontMetrics fm = g.getFontMetrics();
        // The band height is half the font height, rounded up to a multiple of 5; for a font
        // height of 15, 7 + 4 = 11, then 11 / 5 * 5 = 10.
        int hi = ((fm.getHeight() / 2) + 4) / 5 * 5;

        if ((x < 2) || (y < hi + 2) || (x + w > width - 2) || (y + h > height - 2)) {
            int left = 0;
            // right starts as the label width plus 4 pixels of padding on each side, and the
            // switch turns that width into gap edges; for LEFT with a 40-pixel label, left = 5 and
            // right = 53.
            int right = fm.stringWidth(label) + 8;

            switch (align) {
                case CENTER:
                    left = (width - right) / 2;
                    right = (width + right) / 2;
                    break;

                case LEFT:
                    left = 5;
                    right += left;
                    break;

                case RIGHT:
                    left = width - 5 - right;
                    right = width - 5;
                    break;
            }

            // x0 keeps the unclamped start so clamping never shifts the text. For CENTER with
            // width 60 and a label 80 pixels wide, left = -14 and right = 74, clamped to 5 and 55;
            // the text starts at -10 and is clipped to 9..51.
            int x0 = left;

            left = Math.max(5, left);
            right = Math.min(width - 5, right);

            // Bright lines with dark lines one pixel off give the etched look; the top edge is
            // drawn in two pieces, leaving the label gap between left and right.
            g.setColor(Bevel.getBrighter(background, true));
            g.drawLine(0, hi, 0, height - 1);
            g.drawLine(0, height - 2, width - 2, height - 2);
            g.drawLine(width - 2, hi, width - 2, height - 2);
            g.drawLine(0, hi, left, hi);
            g.drawLine(right, hi, width - 1, hi);

            g.setColor(Bevel.getDarker(background, true));
            g.drawLine(1, hi + 1, 1, height - 3);
            g.drawLine(0, height - 1, width - 1, height - 1);
            g.drawLine(width - 1, hi, width - 1, height - 1);
            g.drawLine(1, hi + 1, left, hi + 1);
            g.drawLine(right, hi + 1, width - 3, hi + 1);

            g.setColor(foreground);
            // A copy takes the label clip, so g keeps its wider clip for the final content clip;
            // disposing in finally releases the copy even if drawing throws.
            Graphics f = g.create();

            try {
                f.clipRect(left + 4, 0, right - left - 8, height);
                // This baseline centres the text vertically on the frame line at hi.
                f.drawString(label, x0 + 4, hi - fm.getHeight() / 2 + fm.getAscent());
            } finally {
                f.dispose();
            }
        }

        g.clipRect(2, hi + 2, width - 4, height - (hi + 4));
    }


    /**
     * Return the set of displayable alignment options.
     */
    public static Options getAlignOptions() {
        return alignOptions;
    }

    /**
     * Return the alignment type.
     */
    public int getAlign() {
        return align;
    }

    /**
     * Set the alignment type.
     */
    public void setAlign(int align) {
        if (align != this.align) {
            this.align = align;
            repaint();
        }
    }


    /**
     * Create the content group of this box.
     */
    public Widget newContent() {
        GroupWidget c = new GroupWidget();
        c.lineMode = NONE;
        return c;
    }


    /**
     * Get properties.
     */
    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setOption("align", alignOptions, align, LEFT);
	props.setString("label", label, null);
	props.setFont("labelfont", labelFont, null);
    }

    /**
     * Set properties.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);
        align = props.getOption("align", alignOptions, LEFT);
	label = props.getString("label", null);
        labelFont = props.getFont("labelfont", null);
    }

    /**
     * Layout the containers components..
     */
    public void layout() {
        if (label == null) {
            content.setBounds(0, 0, width, height);
        } else {
            // Recomputes the band height from paint so the content starts where the frame's top
            // line is drawn.
            int hi = ((getFontMetrics((labelFont != null) ? labelFont : font).getHeight() / 2) + 4) / 5 * 5;
            content.setBounds(0, hi, width, height - hi);
        }
    }


    /**
     * Append a debugging description of this group box.
     */
    public void paramString(StringBuffer buf) {
        super.paramString(buf);
        buf.append(",label=");
        buf.append(label);
        buf.append(",align=");
        buf.append(alignOptions.get(align));
    }

    /**
     * Get the label.
     */
    public String getLabel() {
        return getText();
    }

    /**
     * Set the label.
     */
    public void setLabel(String label) {
        setText(label);
    }

    /**
     * Get the label.
     */
    public String getText() {
        return getKey(label);
    }

    /**
     * Set the label.
     */
    public void setText(String label) {
        // A null or unchanged label does nothing; an empty one clears the label back to null.
        if ((label != null) && !label.equals(this.label)) {
            if (label.length() == 0) {
                this.label = null;
            } else {
                this.label = label;
            }

            invalidate();
            repaint();
        }
    }

}
