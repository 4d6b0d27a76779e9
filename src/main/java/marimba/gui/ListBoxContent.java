/*
 * Lays out list box items as a single column of equal-size rows inside a content group whose
 * builder editor is turned off.
 */
package marimba.gui;

import java.awt.FontMetrics;

class ListBoxContent extends ListWidget {
    public Widget newContent() {
	GroupWidget w = (GroupWidget) super.newContent();
        w.setEditing(false);
        return w;
    }

    /**
     * Each child is cast to ListBoxItemWidget. Rows start at x = 2, y = 2, are font height plus 2
     * tall, and take the larger width of content width less 4 or widest label plus 10. With a
     * 12-pixel font and three items, rows start at 2, 16 and 30 and the content is 46 high.
     */
    public void layout(Widget g) {
        if (g.nwidgets == 0) {
            setContentSize(0, 0);
        } else {
            FontMetrics fm = getFontMetrics(font);
            int maxwidth = 0;
            for (int i = 0; i < g.nwidgets; i++) {
                marimba.gui.ListBoxItemWidget lb = (marimba.gui.ListBoxItemWidget) g.widgets[i];
                int ntw = fm.stringWidth(getKey(lb.label, false));
                maxwidth = Math.max(maxwidth, ntw);
            }
            
            int w = Math.max(content.width - 4, maxwidth + 10);
	    int y = 2;
            for (int i = 0; i < g.nwidgets; i++) {
	        Widget b = g.widgets[i];
                b.setBounds(2, y, w, fm.getHeight() + 2);
                b.validate();
                y += b.height;
	    }
            setContentSize(w, y + 2);
        }
    }
}
