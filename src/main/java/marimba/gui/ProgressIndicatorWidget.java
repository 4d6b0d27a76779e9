package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 *
 * This class implements a "progress indicator" widget.<para>
 *
 * Progress indication can be done either in block mode or
 * percentage mode.
 *
 * @see marimba.gui.ValueWidget
 * @see marimba.gui.Widget
 *
 * @see ValueWidget
 * @see Widget
 */
public class ProgressIndicatorWidget extends ValueWidget {

    /**
     * Default bar color, also the fallback in setBarColor and the default in both property
     * methods.
     */
    public static final Color defaultBarColor = new Color(0, 0, 0x7c);

    /**
     * Whether progress is drawn as separate blocks.
     */
    public boolean blockMode = true;

    /**
     * Size of blocks when in block mode. Zero means auto size.
     */
    public int blockWidth = 15;

    public Color barColor = defaultBarColor;

    public boolean showPercent = false;

    public boolean filled = false;

    /**
     * Get the percentage completion. In range 0 to 100 inclusive.
     */
    public int getPercentage() {
        // Integer division truncates: min 0, max 200, value 50 gives 5000 / 200 = 25. A zero range
        // divides by 1 instead of throwing.
        int range = getRange();
        int num = (value - minValue) * 100;
        return num / (range == 0 ? 1 : range);
    }

    /**
     * Determine whether percentage-complete is displayed.
     */
    public boolean getShowPercent() {
        return showPercent;
    }

    /**
     * transparent is always kept as the opposite of filled, and a repaint only happens on an
     * actual change.
     */
    public void setFilled(boolean f) {
        if (f != filled) {
            filled = f;
            transparent = !filled;
            repaint();
        }
    }

    /**
     * Toggle the display of user-friendly percentage-complete.
     *
     * Parameters:
     *    showPercent - whether to show percentage
     */
    public void setShowPercent(boolean showPercent) {
        if (showPercent != this.showPercent) {
            this.showPercent = showPercent;
            repaint();
        }
    }

    /**
     * Compute the size of 1 "square block", for block mode.
     */
    public int squareBlockWidth() {
        // n is how many square blocks of side height fit inside the 1-pixel border. The width is
        // then shared evenly among them: width 122, height 25 gives n = 120 / 25 = 4 and a block
        // width of 120 / 4 = 30.
        int n = Math.max(1, (width - 2) / height);
        return Math.max(1, (width - 2) / n);
    }

    /**
     * Constructs a default progress-indicator
     */
    public ProgressIndicatorWidget() {
        this(0, 100, 50);
    }

    /**
     * Constructs a progress-indicator with specified range and value.
     *
     * Parameters:
     *   min     - minimum value
     *   max     - maximum value
     *   value   - current value
     */
    public ProgressIndicatorWidget(int min, int max, int value) {
        minValue = min;
        maxValue = max;
        this.value = value;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean getBlockMode() {
        return blockMode;
    }

    public void setBlockMode(boolean bmode) {
        if (blockMode != bmode) {
            blockMode = bmode;
            repaint();
        }
    }

    public void paint(Graphics g) {
        // A zero range is treated as 1 so the block count below never divides by zero.
        int r = maxValue - minValue;
        if (r == 0)
            r = 1;

        g.setColor(background);
        Bevel.drawRect(g, 0, 0, width, height, false, 1);

        // The fill is inset 1 pixel in block mode and 2 pixels otherwise, leaving room for the
        // border drawn in percentage mode.
        if (filled) {
            g.setColor(hilite);
            int e = 1;
            if (!blockMode)
                e++;
            g.fillRect(e, e, width-2 * e, height-2 * e);
        }
        int v = value - minValue;

        // right edge of the drawn bar, used to split the percentage text
        int n = 0;

        g.setColor(barColor);
        if (blockMode) {
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            // This is the blocks that fit times the fraction done, evaluated left to right. Width
            // 122 and block width 15 fit 120 / 15 = 8 blocks, and value 50 of 100 gives 8 * 50 /
            // 100 = 4.
            int max = (width - 2) / w * v / r;
            for (int i = 0 ; i < max ; i++) {
                n += w;
                // Each block is drawn 2 pixels narrower than its slot, which leaves a gap between
                // blocks.
                g.fillRect(i * w + 2, 2, w - 2, height - 4);
            }
            // n ends at the right edge of the last block rather than the gap after it. Four blocks
            // of 15 give 58, and no blocks give 0.
            n = Math.max(0, n - 2);
        } else {
            // At 50% with width 122 this gives 50 * 117 / 100 = 58.
            n = getPercentage() * (width - 5) / 100;
            g.fillRect(2, 2, n, height - 4);

            /* now draw the border */
            g.setColor(Color.black);
            // top
            g.drawLine(1, 1, width - 2, 1);
            // left
            g.drawLine(1, 2, 1, height - 2);

            // Black top/left and background bottom/right make the bar look sunk in.
            g.setColor(background);
            // bottom
            g.drawLine(1, height - 2, width - 2, height - 2);
            // right
            g.drawLine(width - 2, height - 2, width - 2, 1);
        }
        if (showPercent) {

            /* center string */
            FontMetrics fm = getFontMetrics(getFont());

            String percentageString = getStringPercentage();
            int stringWidth = fm.stringWidth(percentageString);

            int xpos = (width - stringWidth) / 2 ;
            // This roughly centres the text vertically using half the font height. The same xpos
            // and ypos are used by both passes so the two halves join up.
            int ypos = (height + fm.getHeight() / 2) / 2 + 1;

            // Each pass works on its own copy, so its clip and color never reach g. The copy is
            // disposed in finally even if drawing throws.
            Graphics gs = g.create();

            /* draw string over the bar with the fill color */
            try {
                // Text over the bar uses the fill color, or the background when not filled, so it
                // stays readable against barColor.
                gs.clipRect(0, 0, n + 2, height);
                gs.setColor(isFilled() ? hilite : background);
                gs.drawString(percentageString, xpos, ypos);
            }
            finally {
                gs.dispose();
            }

            /* draw string beside the bar with the bar color */
            gs = g.create();
            try {
                // The rest of the text, right of the bar, is drawn in barColor.
                gs.clipRect(n + 2, 0, width - n - 3, height);
                gs.setColor(barColor);
                gs.drawString(percentageString, xpos, ypos);
            }
            finally {
                gs.dispose();
            }
        }
    }

    public boolean showsPercent() {
        return getShowPercent();
    }

    public String getStringPercentage() {
        StringBuffer buf = new StringBuffer();
        buf.append(String.valueOf(getPercentage()));
        buf.append("%");
        return buf.toString();
    }

    public void showPercent(boolean b) {
        setShowPercent(b);
    }

    /**
     * Convert a value into the pixel extent of the bar.
     * Outside block mode the current percentage is used.
     *
     * Parameters:
     *    pct - value
     *
     * Returns:
     *     x value
     */
    public int valueToPixels(int pct) {
        // Block mode returns whole blocks times w: 4 blocks of 15 give 60, 2 more than paint's n.
        // Outside block mode pct is ignored and the current value is used.
        if (blockMode) {
            int v = (pct - minValue);
            int r = maxValue - minValue;
            if (r == 0)
                r = 1;
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            return Math.max(0, (width - 2) / w * v / r * w);
        } else
            return getPercentage() * (width - 5) / 100;
    }

    /**
     * Returns the width of the blocks in block mode. Zero means auto size.
     */
    public int getBlockWidth() {
        return blockWidth;
    }

    /**
     * Sets the width of the blocks in block mode. Zero means auto size.
     */
    public void setBlockWidth(int width) {
        // Negative widths are ignored, and 0 selects squareBlockWidth.
        if (width >= 0 && blockWidth != width) {
            blockWidth = width;
            repaint();
        }
    }

    public void getProperties(PropertyList props) {
        super.getProperties(props);

        // These defaults match the field initializers and those read in setProperties. Change them
        // together.
        props.setColor("barColor", barColor, defaultBarColor);
        props.setBoolean("filled", filled, false);
        props.setBoolean("blockMode", blockMode, true);
        props.setInteger("blockWidth", blockWidth, 15);
        props.setBoolean("showPercent", showPercent, false);
    }

    public void setProperties(PropertyList props) {
        super.setProperties(props);

        barColor = props.getColor("barColor", defaultBarColor);
        filled = props.getBoolean("filled", false);
        blockMode = props.getBoolean("blockMode", true);
        // Only blockWidth goes through its setter, so a negative stored value keeps the current
        // width. The other fields are assigned directly without a repaint.
        setBlockWidth(props.getInteger("blockWidth", 15));
        showPercent = props.getBoolean("showPercent", false);
        // filled was set directly rather than through setFilled, so transparent has to be brought
        // back in step here.
        transparent = !filled;
    }

    public Dimension getPreferredSize() {
        // With the default block width of 15 this fits 120 / 15 = 8 blocks.
        return new Dimension(122, 25);
    }

    /**
     * Returns true only if moving to val in min..max would change the drawn bar extent, or the
     * percentage text when it is shown. Both new values are computed the same way as in paint.
     */
    protected boolean repaintFor(int val, int min, int max) {

        boolean damage = false;

        /* percentage currently shown */
        int oldpct = getPercentage();

        /* bar extent currently shown */
        int oldx = valueToPixels(value);

        int newpct;
        int v = val - min;
        int r = max - min;
        if (r == 0)
            r = 1;
        newpct = v * 100 / r;

        int newx;
        if (blockMode) {
            int w = (blockWidth > 0) ? blockWidth : squareBlockWidth();
            newx = Math.max(0, (width - 2) / w * v / r * w);
        } else {
            newx = newpct * (width - 5) / 100;
        }

        if (oldx != newx
            || (showPercent && (oldpct != newpct))) {
            damage = true;
        }
        return damage;
    }

    public void paramString(StringBuffer buf) {
        super.paramString(buf);

        buf.append(",blockWidth=");
        buf.append(blockWidth);
        buf.append(",color=");
        buf.append(barColor);
    }

    public Color getBarColor() {
        return barColor;
    }

    /**
     * Sets the color of the bar in the ProgressIndicator
     */
    public void setBarColor(Color color) {
        // Null resets the bar to the default color and always repaints.
        if (color == null) {
            barColor = defaultBarColor;
            repaint();
            return;
        }
        if (!color.equals(barColor)) {
            barColor = color;
            repaint();
        }
    }
}
