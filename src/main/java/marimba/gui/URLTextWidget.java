/*
 * Draws non-editable text as a hyperlink. paint places the text by alignment and records its
 * bounds. handleEvent uses those bounds for hover highlighting, the hand cursor and the pressed
 * state, and a release after a press calls action. action opens the link through
 * Environment.showURL: mailto, ftp and https links are passed as given, and others are resolved
 * through the presentation. It then posts an ACTION_EVENT whose argument is a Boolean telling
 * whether the link opened. With detectFollow on, the followed state and its colour track the last
 * result.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Environment;

public
class URLTextWidget
    extends TextWidget
{
    public static final Color defaultSelColor = Color.red;
    public static final Color defaultFollowColor = new Color(200,10,200);
    public static final Color defaultFocusColor = Color.yellow;

    /**
     * The colour that paint uses depends on state, in this order of precedence: selColor while
     * pressed, then focusColor while hovered, then followColor once followed, and otherwise the
     * normal foreground.
     */
    public Color selColor = defaultSelColor;
    public Color followColor = defaultFollowColor;
    public Color focusColor = defaultFocusColor;
    /**
     * A null or empty url makes action post a failure event without trying to open anything.
     */
    public String url;
    public int align = LEFT;
    /**
     * Only when this is true does action update followed; turning it off also clears followed.
     */
    public boolean detectFollow = false;
    public boolean followed = false;
    public boolean underlined = true;
    public boolean changeCursor = true;

    /**
     * Raw text, kept non-null by setText. Painting and preferred size use getText(), which passes
     * it through getKey, while getLength and adjustSize use this field directly.
     */
    protected String text;
    /**
     * Text bounds in widget coordinates, rewritten by every paint; until the first paint they are
     * all zero, so hit testing matches only the point (0,0).
     */
    protected int textLeft = 0;
    protected int textRight = 0;
    protected int textTop = 0;
    protected int textBottom = 0;
    /**
     * True between a press or drag inside the text and a release or a drag outside it; a release
     * only triggers action while this is set.
     */
    protected boolean down = false;
    protected boolean focused = false;

    protected static Options alignOptions;
    static {
        // Maps the persisted names "left", "right" and "center" to alignment codes for property
        // storage.
        alignOptions = new Options();
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        alignOptions.add("center", CENTER);
    }

    public
    void setFollowed(boolean b)
    {
        if (b != followed)
        {
            followed = b;
            repaint();
        }
    }

    public
    char[] getTextChars()
    {
        return getText().toCharArray();
    }

    public static
    Options getAlignOptions()
    {
        return alignOptions;
    }

    public
    int getAlign()
    {
        return align;
    }

    public
    void setAlign(int a)
    {
        // Values other than LEFT, RIGHT or CENTER are ignored without notice.
        if ((a == LEFT || a == RIGHT || a == CENTER) && align != a)
        {
            align = a;
            repaint();
        }
    }

    public
    boolean isUnderlined()
    {
        return underlined;
    }

    public
    int leftMargin()
    {
        // Both margins are zero here; paint and adjustSize add them, so overriding either one
        // shifts the text layout.
        return 0;
    }

    public
    int getLength()
    {
        return text.length();
    }

    public
    boolean getChangeCursor()
    {
        return changeCursor;
    }

    public
    void setChangeCursor(boolean change)
    {
        changeCursor = change;
    }

    public
    void setCursor(int type)
    {
        // When changeCursor is false, every cursor request, including the hand cursor set on
        // hover, is dropped.
        if (changeCursor)
        {
            super.setCursor(type);
        }
    }

    protected
    boolean eventInText(Event e)
    {
        // Edges count as inside, matching the pixel bounds paint recorded.
        if (e.x >= textLeft && e.x <= textRight &&
                e.y >= textTop && e.y <= textBottom)
        {
            return true;
        }
        return false;
    }

    public
    void setValue(String value, String url)
    {
        setValue(value);
        setURL(url);
    }

    public
    int rightMargin()
    {
        return 0;
    }

    public
    URLTextWidget()
    {
        this("URL");
    }

    public
    URLTextWidget(String text)
    {
        this(text, null);
    }

    public
    URLTextWidget(String text, String url)
    {
        setValue(text);
        setURL(url);
        // Turns off editing and gives the text a blue foreground on the default background.
        editable = false;
        wBackground = defaultBackground;
        wForeground = Color.blue;
    }

    public
    boolean isFollowed()
    {
        return followed;
    }

    public
    void setUnderlined(boolean underlined)
    {
        if (this.underlined != underlined)
        {
            this.underlined = underlined;
            repaint();
        }
    }

    public
    void paint(Graphics g)
    {
        String txt = getText();
        FontMetrics fm = g.getFontMetrics(font);
        int leftMargin = leftMargin();
        int rightMargin = rightMargin();
        int margin = leftMargin + rightMargin;
        int x = leftMargin + 5;
        // Centres the line vertically with y as the baseline. For example, height 20, font height
        // 14 and ascent 11 give y = 3 + 11 = 14.
        int y = (height - fm.getHeight()) / 2 + fm.getAscent();
        int tw = fm.stringWidth(txt);

        // The initial x of leftMargin + 5 survives only for an unknown align value, because each
        // listed case replaces it. For example, width 100, text width 40 and zero margins give
        // x=30 for CENTER, x=0 for LEFT and x=55 for RIGHT, leaving a 5-pixel gap on the right.
        switch (align)
        {
            case CENTER:
                x = leftMargin + (width - margin - tw) / 2;
                break;
            case LEFT:
                x = leftMargin;
                break;
            case RIGHT:
                x = width - rightMargin - (tw + 5);
                break;
        }

        // These bounds feed eventInText, so hit testing always uses the layout of the last paint.
        textLeft = x;
        textRight = x + tw;
        textTop = y - fm.getAscent();
        textBottom = textTop + fm.getHeight();

        if (down)
        {
            g.setColor(selColor);
        }
        else if (focused)
        {
            g.setColor(focusColor);
        }
        else
        {
            g.setColor(followed ? followColor : foreground);
        }

        g.drawString(txt, x, y);

        if (underlined)
        {
            // The underline runs 2 pixels below the baseline, across the text width, in the text
            // colour.
            g.drawLine(textLeft, y + 2, textRight, y + 2);
        }
    }

    public
    void adjustSize()
    {
        // Measures with the default toolkit instead of a Graphics. Height is font height plus
        // ascent, and width is the margins plus the raw text width with no padding.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        FontMetrics fm = toolkit.getFontMetrics(font);
        int leftMargin = leftMargin();
        int rightMargin = rightMargin();
        int h = fm.getHeight() + fm.getAscent();

        setSize(leftMargin + rightMargin + fm.stringWidth(text), h);
    }

    public
    boolean getDetectFollow()
    {
        return detectFollow;
    }

    public
    void setDetectFollow(boolean detectFollow)
    {
        if (detectFollow != this.detectFollow)
        {
            this.detectFollow = detectFollow;
            if (!detectFollow)
            {
                this.followed = false;
            }
            repaint();
        }
    }

    protected
    void setFocused(boolean focused)
    {
        if (focused != this.focused)
        {
            this.focused = focused;
            repaint();
        }
    }

    public
    void getProperties(PropertyList p)
    {
        super.getProperties(p);
        // Each property is written alongside the same default that setProperties uses when reading
        // it back.
        p.setColor("selcolor", selColor, defaultSelColor);
        p.setColor("followcolor", followColor, defaultFollowColor);
        p.setColor("focuscolor", focusColor, defaultFocusColor);
        p.setBoolean("underlined", underlined, true);
        p.setOption("align", alignOptions, align, LEFT);
        p.setString("text", text, null);
        p.setURL("URL", url, null);
        p.setBoolean("changeCursor", changeCursor, true);
        p.setBoolean("detectFollow", detectFollow, false);
        p.setBoolean("followed", followed, false);
    }

    public
    void setProperties(PropertyList p)
    {
        super.setProperties(p);
        selColor = p.getColor("selcolor", defaultSelColor);
        followColor = p.getColor("followcolor", defaultFollowColor);
        focusColor = p.getColor("focuscolor", defaultFocusColor);
        underlined = p.getBoolean("underlined", true);
        align = p.getOption("align", alignOptions, LEFT);
        // Missing text becomes the empty string and a missing URL becomes null.
        text = p.getString("text", "");
        url = p.getURL("URL", null);
        changeCursor = p.getBoolean("changeCursor", true);
        detectFollow = p.getBoolean("detectFollow", false);
        followed = p.getBoolean("followed", false);

        // Every load forces transparency on, whatever the superclass properties said.
        transparent = true;
    }

    public
    Dimension getPreferredSize()
    {
        Font f = getFont();
        FontMetrics fm = getFontMetrics(f);
        String txt = getText();
        // Pads by 30 horizontally and 6 vertically; text 60 pixels wide with font height 15 gives
        // 90 by 21.
        int w = fm.stringWidth(txt);
        int h = fm.getHeight();
        return new Dimension(w + 30, h + 6);
    }

    public
    String getURL()
    {
        return url;
    }

    public
    void setURL(String url)
    {
        this.url = url;
    }

    public
    void action()
    {
        Presentation pr = getPresentation();

        // Failure here leaves followed as it was, even when detectFollow is on.
        if (pr == null || url == null || url.length() == 0)
        {
            postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));
            return;
        }

        // These schemes are shown as given; others are resolved against the presentation
        if (url.toLowerCase().startsWith("mailto:") ||
                url.toLowerCase().startsWith("ftp:") ||
                url.toLowerCase().startsWith("https:"))
        {
            // If opening fails, a failure event is posted and, with detectFollow on, the link is
            // marked not followed.
            if (!Environment.showURL(url))
                {
                postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));

                if (getDetectFollow())
                {
                    setFollowed(false);
                }
                return;
            }
        }
        else
        {
            // Any other link, relative or not, is first resolved through the presentation's
            // getURL.
            boolean b = Environment.showURL(pr.getURL(url));

            if (!b)
            {
                System.out.println("showURL failed!");

                postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(false)));

                if (getDetectFollow())
                {
                    setFollowed(false);
                }

                return;
            }
        }

        // Reached only after showURL succeeded in one of the two branches.
        postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(true)));

        if (getDetectFollow())
        {
            setFollowed(true);
        }
    }

    public
    boolean handleEvent(Event e)
    {
        // A disabled widget consumes every event, so it neither highlights nor fires.
        if (disabled)
        {
            return true;
        }

        switch (e.id)
        {
            case Event.MOUSE_DOWN:
                // Returning false reports the press as unhandled even when it started a click.
                if (eventInText(e))
                {
                    down = true;
                    repaint();
                }
                return false;

            case Event.MOUSE_UP:
                // The action fires on release wherever the pointer is, as long as the press is
                // still down; dragging outside the text clears down and so cancels the click.
                if (down)
                {
                    down = false;
                    action();
                    repaint();
                }
                return true;

            // Hover updates then fall through to the superclass handler.
            case Event.MOUSE_MOVE:
                if (eventInText(e))
                {
                    setFocused(true);
                    setCursor(Frame.HAND_CURSOR);
                }
                else
                {
                    setFocused(false);
                    resetCursor();
                }
                break;

            case Event.MOUSE_ENTER:
                // Only enter and exit events aimed at this widget change the hover state.
                if (e.target == this)
                {
                    if (eventInText(e))
                    {
                        setFocused(true);
                        setCursor(Frame.HAND_CURSOR);
                    }
                    else
                    {
                        setFocused(false);
                        resetCursor();
                    }
                }
                break;

            case Event.MOUSE_EXIT:
                if (e.target == this)
                {
                    setFocused(false);
                    resetCursor();
                }
                break;

            case Event.MOUSE_DRAG:
                if (eventInText(e))
                {
                    setFocused(true);
                    if (!down)
                    {
                        down = true;
                        repaint();
                    }
                }
                else
                {
                    setFocused(false);
                    down = false;
                    repaint();
                }
                // Drags are consumed and never reach the superclass handler.
                return true;
        }

        return super.handleEvent(e);
    }

    public
    String getText()
    {
        return getKey(text);
    }

    public
    void setText(String value)
    {
        // Null is stored as the empty string, which keeps getLength and adjustSize working.
        if (value == null) value = "";

        // Unchanged text skips the repaint and only calls select with the text length; focus(0)
        // runs in both cases.
        if (!value.equals(this.text))
        {
            text = value;
            repaint();
        }
        else
        {
            select(getLength());
        }

        focus(0);
    }
}
