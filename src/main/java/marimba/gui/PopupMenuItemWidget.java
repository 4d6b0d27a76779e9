/*
 * One entry of a PopupMenu: a label drawn inset by 10 pixels, a thin bevelled separator when the
 * label is "-", or an embossed grey entry when disabled. getMenu reaches the menu as the third
 * ancestor (content, then scrolling container, then menu), which supplies itemFocus for painting,
 * is invalidated on a text change, and receives mouse enter and exit so they move its current
 * selection.
 */
package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

public
class PopupMenuItemWidget extends Widget
{
    public boolean selected;
    public String label;

    public Object getValue()
    {
        return getText();
    }

    public void setValue(Object o)
    {
        setText(String.valueOf(o));
    }

    public PopupMenuItemWidget(String l)
    {
        // A leading "*" disables the item and is stripped: "*Paste" becomes "Paste", disabled; a
        // label of "-" is a disabled separator.
        if (l.startsWith("*"))
        {
            l = l.substring(1);
            setDisabled(true);
        }
        label = l;
        if ("-".equals(l)) setDisabled(true);
    }

    public PopupMenuItemWidget(String name, String label)
    {
        this(label);
        setName(name);
    }

    public void paint(Graphics g)
    {
        String l = getKey(label);

        if ("-".equals(l))
        {
            g.setColor(background);
            Bevel.drawRect(g, 1, height/2, width - 2, 2, false, 1);
            return;
        }

	FontMetrics fm = getFontMetrics(font);
        if (disabled)
        {
            // Disabled text is drawn twice, a brighter copy one pixel right and down under a
            // darker one, for an embossed look.
            g.setColor(Bevel.getBrighter(background, true));
            g.drawString(l, 11, fm.getAscent() + 2);
            g.setColor(Bevel.getDarker(background, true));
            g.drawString(l, 10, fm.getAscent() + 1);
        }
        else
        {
            if (selected)
            {
                g.setColor(getSelBackground());
                g.fillRect(0, 0, width, height);
                if (getMenu().itemFocus)
                {
                    g.setColor(getSelFocusColor());
                    Dash.drawFocusRect(g, 0, 0, width, height);
                }
                g.setColor(getSelForeground());
            }
            else
                g.setColor(foreground);
            g.drawString(l, 10, fm.getAscent() + 1);
        }
    }

    public void select(boolean b)
    {
        // Disabled items ignore selection and stay unselected; a repaint happens only on a real
        // change.
        if ((b != selected) && !disabled)
        {
            selected = b;
            repaint();
        }
    }

    public PopupMenu getMenu()
    {
        // The item must sit three levels below its menu, as PopupMenu.add places it.
        return (PopupMenu) parent.parent.parent;
    }

    public Dimension getPreferredSize()
    {
        // Separators are 4 pixels tall; other items are the text width plus 20 and the font height
        // plus 3.
        if ("-".equals(label))
            return new Dimension(0, 4);

        FontMetrics fm = getFontMetrics(font);
        return new Dimension(fm.stringWidth(getKey(label)) + 20, fm.getHeight() + 3);
    }

    public Dimension preferredSize()
    {
        return getPreferredSize();
    }

    public boolean handleEvent(Event e)
    {
        PopupMenu m = getMenu();
        if (m != null)
        {
            switch (e.id)
            {
                case Event.MOUSE_ENTER:
                    // Entering selects through the menu so current is updated; exiting clears both
                    // this item and the menu's current.
                    if (e.target == this)
                    {
                        m.select(this);
                        return true;
                    }
                    break;
                case Event.MOUSE_EXIT:
                    if (e.target == this)
                    {
                        select(false);
                        if (m.current != null)
                        {
                            m.current.select(false);
                            m.current = null;
                        }
                        return true;
                    }
                    break;
            }
        }
	return super.handleEvent(e);
    }

    public void paramString(StringBuffer sb)
    {
	super.paramString(sb);
	sb.append(",label=");
        sb.append(label);
	if (disabled)
	    sb.append(",disabled");
    }

    public
    String getText()
    {
        return getKey(label);
    }

    public
    void setText(String text)
    {
        // Null becomes an empty label; an unchanged label skips the menu relayout.
        if (text == null) text = "";
        if (!label.equals(text)) {
            label = text;
            getMenu().invalidate();
            repaint();
        }
    }
}
