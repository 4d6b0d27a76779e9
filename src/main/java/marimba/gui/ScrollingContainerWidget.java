/*
 * Hosts a content widget in a viewport with optional horizontal and vertical scrollbars and a
 * header band above the content. layout sizes the content area from width, height, hdrHeight and
 * the two scrollbar modes, then creates, places or removes the ScrollbarWidget children.
 * scrollContent is the only place in this class that moves the content; it clamps the offset and
 * copies it into the bars. Size setters, layout, focusContent and scrollbar events in handleEvent
 * all go through it. Most setters rerun layout and repaint only on a real change, while
 * setProperties writes fields directly.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * Scrolling container widget.
 */
public class ScrollingContainerWidget extends ContainerWidget {
    /**
     * Thickness in pixels of each bar; layout takes it off the content area once for every bar
     * shown.
     */
    public static final int SCROLLSIZ = 15;

    /* Scrollbar modes: 30 = never, 31 = optional, 32 = always */
    protected static Options horzOptions = new Options();
    static {
        horzOptions.add("never", NEVER);
        horzOptions.add("optional", OPTIONAL);
        horzOptions.add("always", ALWAYS);
    }

    protected static Options vertOptions = new Options();
    static {
        vertOptions.add("never", NEVER);
        vertOptions.add("optional", OPTIONAL);
        vertOptions.add("always", ALWAYS);
    }

    /* Fill modes: 9 = none, 40 = scrollbars */
    protected static Options fillOptions = new Options();
    static {
        fillOptions.add("none", NONE);
        fillOptions.add("scrollbars", SCROLLBAR);
    }

    /**
     * Only NONE or SCROLLBAR; setFillMode ignores other values, and newScrollbar passes it on to
     * each new bar as setFilled.
     */
    public int fillMode = NONE;
    public boolean constrained = true;
    /**
     * Null while the bar is hidden; layout creates it when needed and removes and nulls it when
     * not, so every use checks for null first.
     */
    public ScrollbarWidget horz;
    public ScrollbarWidget vert;

    public static Options getHorzOptions() {
        return horzOptions;
    }

    /**
     * Pixels kept above the content; the content and the vertical bar both start at y = hdrHeight.
     */
    public int hdrHeight = 0;
    public int horzmode = ALWAYS;
    public int vertmode = ALWAYS;
    /**
     * Logical size of the scrolled content, apart from the content widget's own bounds; the scroll
     * range and the OPTIONAL bar decisions use these values.
     */
    public int contWidth = 500;
    public int contHeight = 500;
    /**
     * When true, each bar is shortened by SCROLLSIZ whenever both bars show, which leaves an empty
     * square where they meet.
     */
    public boolean corner = true;

    protected Color scrollbarForeground;
    protected Color scrollbarHilite = new Color(0xE8, 0xE8, 0xE8);
    protected Color scrollbarBackground;

    /**
     * Supplies the content widget: a GroupWidget drawn with a LOWERED line.
     */
    protected Widget newContent() {
        GroupWidget w = new GroupWidget();
        w.lineMode = LOWERED;
        return w;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
        if (horz != null) {
            horz.setConstrained(constrained);
        }
        if (vert != null) {
            vert.setConstrained(constrained);
        }
    }

    public int getHdrHeight() {
        return hdrHeight;
    }

    public void setHdrHeight(int val) {
        if (hdrHeight != val) {
            hdrHeight = val;
            layout();
            repaint();
        }
    }

    public int getContHeight() {
        return contHeight;
    }

    public void setContHeight(int val) {
        if (contHeight != val) {
            contHeight = val;
            layout();
            repaint();
        }
    }

    public static Options getFillOptions() {
        return fillOptions;
    }

    /**
     * Reclamps the current offset against the new size before the invalidate, so a smaller content
     * cannot stay scrolled past its end.
     */
    public void setContentSize(int width, int height) {
        if ((width != contWidth) || (height != contHeight)) {
            contWidth = width;
            contHeight = height;
            scrollContent(content.tx, content.ty);
            invalidate();
            repaint();
        }
    }

    public void layout() {
        // First pass: ALWAYS bars are counted at once, and an OPTIONAL bar is added when the
        // content is larger than the space left. Example: width 200, height 150, no header, both
        // OPTIONAL, content 300x100. 300 > 200 shows the horizontal bar and makes rheight 135. 100
        // > 135 is false, so there is no vertical bar.
        boolean sbshowh = (horzmode == ALWAYS);
        boolean sbshowv = (vertmode == ALWAYS);

        int rwidth  = sbshowv ? width - SCROLLSIZ : width;
        int rheight = (sbshowh ? height - SCROLLSIZ : height) - hdrHeight;

        if (horzmode == OPTIONAL && contWidth > rwidth) {
            rheight = height - SCROLLSIZ - hdrHeight;
            sbshowh = true;
        }
        if (vertmode == OPTIONAL && contHeight > rheight) {
            rwidth = width - SCROLLSIZ;
            sbshowv = true;
        }

        /* Clamp the scroll position to the new content size */
        scrollContent(content.tx, content.ty);
        // A bar counts as shown whenever the first pass asked for it. The clamp
        // still measures against the previous content bounds, because setBounds comes after it.
        boolean showh = sbshowh;
        boolean showv = sbshowv;
        // Second pass: a bar added above shrinks the other dimension, which can force the other
        // OPTIONAL bar on. With content 300x140 the first pass already adds the vertical bar. With
        // 300x130 the check 130 > 135 stays false, so the horizontal bar shows alone.
        if (showh && !showv && vertmode == OPTIONAL) {
            if (contHeight > (height - SCROLLSIZ - hdrHeight)) {
                showv = true;
                rwidth -= SCROLLSIZ;
            }
        } else if (showv && !showh && horzmode == OPTIONAL && contWidth > (width - SCROLLSIZ)) {
            showh = true;
            rheight -= SCROLLSIZ;
        }

        /* Place the content */
        content.setBounds(0, hdrHeight, rwidth, rheight);

        /* Place the horizontal scrollbar */
        if (showh) {
            if (horz == null) {
                horz = newScrollbar(HORIZONTAL);
                add(horz);
            }
            updateScrollbarColors(horz);
            int sbwidth = width;
            // Without a corner, the tie-break rwidth >= rheight versus rwidth < rheight lets at
            // most one bar give up the overlap square.
            if ((corner && showv) || (sbshowv && rwidth >= rheight)) {
                sbwidth -= SCROLLSIZ;
            }
            horz.setBounds(0, height - SCROLLSIZ, sbwidth, SCROLLSIZ);
            // The bar receives the offset as a positive number (-content.tx), the content width
            // and the visible width rwidth.
            horz.setParam(-content.tx, 0, contWidth, 10, rwidth);
        } else if (horz != null) {
            remove(horz);
            horz = null;
        }

        /* Place the vertical scrollbar */
        if (showv) {
            if (vert == null) {
                vert = newScrollbar(VERTICAL);
                add(vert);
            }
            updateScrollbarColors(vert);
            int sbheight = height - hdrHeight;
            if ((corner && showh) || (sbshowh && rwidth < rheight)) {
                sbheight -= SCROLLSIZ;
            }
            vert.setBounds(rwidth, hdrHeight, SCROLLSIZ, sbheight);
            vert.setParam(-content.ty, 0, contHeight, 10, rheight);
        } else if (vert != null) {
            remove(vert);
            vert = null;
        }
    }

    public int getFillMode() {
        return fillMode;
    }

    public void setFillMode(int val) {
        if (val == NONE || val == SCROLLBAR) {
            fillMode = val;
            if (horz != null) {
                horz.setFilled(val == SCROLLBAR);
            }
            if (vert != null) {
                vert.setFilled(val == SCROLLBAR);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            if (horz != null) {
                horz.setDisabled(disabled);
            }
            if (vert != null) {
                vert.setDisabled(disabled);
            }
            layout();
            repaint();
        }
    }

    public ScrollbarWidget getHorz() {
        return horz;
    }

    public int getHorzmode() {
        return horzmode;
    }

    public void setHorzmode(int val) {
        if (val == NEVER || val == OPTIONAL || val == ALWAYS) {
            horzmode = val;
            layout();
            repaint();
        }
    }

    /**
     * tx and ty are offsets of zero or less. Along an axis where the content is larger than the
     * viewport, the offset is kept between 20 - size and 0, so at least 20 pixels of the content
     * stay in view. Example: contWidth 500 and tx -600 give max(-600, -480) = -480. An axis whose
     * content fits is reset to 0.
     */
    public void scrollContent(int tx, int ty) {
        if (contHeight < content.height && contWidth < content.width) {
            tx = ty = 0;
        } else if (contHeight < content.height) {
            tx = Math.min(0, Math.max(tx, 20 - contWidth));
            ty = 0;
        } else if (contWidth < content.width) {
            tx = 0;
            ty = Math.min(0, Math.max(ty, 20 - contHeight));
        } else {
            tx = Math.min(0, Math.max(tx, 20 - contWidth));
            ty = Math.min(0, Math.max(ty, 20 - contHeight));
        }
        // When constrained, the offset stops where the content's bottom meets the viewport's
        // bottom. Example: contHeight 500, content.height 300, ty -400: 400 > 200, so ty becomes
        // -200.
        if (constrained && contHeight >= content.height && -ty > contHeight - content.height) {
            ty = content.height - contHeight;
        }
        content.scroll(tx, ty);
        // The bars get the offset read back from content, negated to a positive value, so they
        // match where the content actually went.
        if (horz != null) {
            horz.setValue(-content.tx);
        }
        if (vert != null) {
            vert.setValue(-content.ty);
        }
    }

    /**
     * Any scrollbar color left null falls back to this container's own color.
     */
    protected void updateScrollbarColors(ScrollbarWidget sb) {
        sb.setBackground((scrollbarBackground != null) ? scrollbarBackground : getBackground());
        sb.setHilite((scrollbarHilite != null) ? scrollbarHilite : getHilite());
        sb.setForeground((scrollbarForeground != null) ? scrollbarForeground : getForeground());
    }

    public void setCorner(boolean val) {
        if (corner != val) {
            corner = val;
            layout();
            repaint();
        }
    }

    public int getVertmode() {
        return vertmode;
    }

    public void setVertmode(int val) {
        if (val == NEVER || val == OPTIONAL || val == ALWAYS) {
            vertmode = val;
            layout();
            repaint();
        }
    }

    public int getContWidth() {
        return contWidth;
    }

    public void setContWidth(int val) {
        if (contWidth != val) {
            contWidth = val;
            layout();
            repaint();
        }
    }

    public boolean hasCorner() {
        return corner;
    }

    /**
     * New bars take the container's current constrained, fill, disabled and color settings,
     * because a bar can be created after those were set.
     */
    protected ScrollbarWidget newScrollbar(int type) {
        ScrollbarWidget scroll = new ScrollbarWidget(type);
        scroll.setConstrained(isConstrained());
        scroll.setFilled(getFillMode() == SCROLLBAR);
        scroll.setDisabled(isDisabled());
        updateScrollbarColors(scroll);
        return scroll;
    }

    public void getProperties (PropertyList props) {
        super.getProperties(props);
        props.setOption("fillmode", fillOptions, fillMode, NONE);
        props.setInteger("contWidth", contWidth, 500);
        props.setInteger("contHeight", contHeight, 500);
        props.setOption("horizontal", horzOptions, horzmode, ALWAYS);
        props.setOption("vertical", vertOptions, vertmode, ALWAYS);
        props.setBoolean("corner", corner, false);
        props.setColor("scrollbarForeground", scrollbarForeground, null);
        props.setColor("scrollbarHilite", scrollbarHilite, null);
        props.setColor("scrollbarBackground", scrollbarBackground, null);
    }

    /**
     * Fields are assigned directly, with no layout or repaint here.
     */
    public void setProperties (PropertyList props) {
        super.setProperties(props);
        setFillMode(props.getOption("fillmode", fillOptions, NONE));
        contWidth = props.getInteger("contWidth", 500);
        contHeight = props.getInteger("contHeight", 500);
        horzmode = props.getOption("horizontal", horzOptions, ALWAYS);
        vertmode = props.getOption("vertical", vertOptions, ALWAYS);
        corner = props.getBoolean("corner", false);
        scrollbarForeground = props.getColor("scrollbarForeground", null);
        scrollbarHilite = props.getColor("scrollbarHilite", null);
        scrollbarBackground = props.getColor("scrollbarBackground", null);
        // Clearing both references makes the next layout build fresh bars through newScrollbar,
        // with the loaded settings.
        vert = null;
        horz = null;
    }

    public static Options getVertOptions() {
        return vertOptions;
    }

    /**
     * Neither mode is checked against NEVER, OPTIONAL and ALWAYS here; the change invalidates
     * rather than calling layout directly.
     */
    public void setScrollbarModes(int horzmode, int vertmode) {
        if (this.horzmode != horzmode || this.vertmode != vertmode) {
            this.horzmode = horzmode;
            this.vertmode = vertmode;
            invalidate();
            repaint();
        }
    }

    public void setScrollbarColors(Color foreground, Color hilite, Color background) {
        scrollbarForeground = foreground;
        scrollbarHilite = hilite;
        scrollbarBackground = background;
        // Reruns layout because that is where updateScrollbarColors is applied to any shown bar.
        layout();
    }

    /**
     * Chooses an offset that brings the rectangle into view, then lets scrollContent clamp it. The
     * right and bottom edges are fitted first. If the left or top edge would then be hidden, that
     * edge is placed 5 pixels in from the viewport's edge. Example: content.width 200, x 300,
     * width 50, tx 0: 350 > 200 makes xp -150, and 300 < 150 is false, so it stays.
     */
    public void focusContent(int x, int y, int width, int height) {
        x = Math.max(0, Math.min(x, contWidth));
        y = Math.max(0, Math.min(y, contHeight));
        int xp = content.tx;
        int yp = content.ty;
        if (x + width + xp > content.width) {
            xp = content.width - (x + width);
        }
        if (x < -xp) {
            xp = 5 - x;
        }
        if (y + height + yp > content.height) {
            yp = content.height - (y + height);
        }
        if (y < -yp) {
            yp = 5 - y;
        }
        scrollContent(xp, yp);
    }

    public boolean isConstrained() {
        return constrained;
    }

    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.SCROLL_LINE_UP:
            case Event.SCROLL_LINE_DOWN:
            case Event.SCROLL_PAGE_UP:
            case Event.SCROLL_PAGE_DOWN:
            case Event.SCROLL_ABSOLUTE:
                // Turns a bar's positive value back into a content offset of zero or less on that
                // axis and keeps the other axis as it is. The event still goes on to the
                // superclass.
                if (evt.target == horz) {
                    scrollContent(-horz.value, content.ty);
                } else if (evt.target == vert) {
                    scrollContent(content.tx, -vert.value);
                }
                break;
        }
        return super.handleEvent(evt);
    }

    public ScrollbarWidget getVert() {
        return vert;
    }
}
