package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.util.Timer;
import marimba.util.TimerClient;

public class FolderWidget extends ContainerWidget implements TimerClient {

    static public final Font defaultTabFont = new Font("Dialog",Font.PLAIN,10);
    static public final Font defaultSelectFont = new Font("Dialog",Font.PLAIN,10);

    /**
     * The font to use for the tabs.
     * @property tabFont
     * @type Font
     */
    public Font tabFont = defaultTabFont;
    /**
     * The font to use for selected tabs.
     * @property selectFont
     * @type Font
     */
    public Font selectFont = defaultSelectFont;
    /**
     * The focus await mode. [none, anywhere, folder]
     * @property autoFocus
     * @type Option
     */
    public int focusMode = 38;
    protected static Options focusOptions = new Options();
    static {
	focusOptions.add("none", NONE);
	focusOptions.add("anywhere", ANYWHERE);
	focusOptions.add("folder", 38);
    }
    /**
     * The tab style. [none, top]
     * @property tabmode
     * @type Option
     */
    public int tabMode = TOP;
    protected static Options tabOptions = new Options();
    static {
	tabOptions.add("none", NONE);
	tabOptions.add("top", TOP);
    }
    /**
     * The extention style. [none, layers, scrolling]
     * @property extendmode
     * @type Option
     */
    public int extendMode = NONE;
    protected static Options extendOptions = new Options();
    static {
	extendOptions.add("none", NONE);
	extendOptions.add("layers", LAYERS);
	extendOptions.add("scrolling", SCROLLING);
    }
    /**
     * The currently selected page.
     */
    public int current = -1;

    protected int scrollSpeed = 5; // steps/sec
    protected Rectangle []tabBounds = new Rectangle[0];
    protected Rectangle []arrowBounds;

    // layer and scrolling state
    protected int []layerEnd;
    protected int []layerOrder;
    protected int []layerSpace;
    protected int scrollPos;
    protected int pressed;
    protected boolean down;
    protected int breakLine = RIGHT;

    static protected final int TAB_ARROW_SPACE = 6;

    /**
     * Add a new page after the current page of this FolderWidget, the new
     * page will become the default selection.
     * @see marimba.gui.PageWidget
     */
    public void newPage() {
	// New pages get the value registered as 9, "none" in the option tables, for fill and line
	// modes. They get the text "page" only when tabs are shown.
	PageWidget pagew = new PageWidget();
	pagew.fillMode = NONE;
	pagew.lineMode = NONE;
	if (tabMode != NONE)
	    pagew.setText("page");
	addPage(pagew);
    }

    /**
     * Add a page after the current page of the FolderWidget. The page will
     * become the default selection.
     */
    public void addPage(PageWidget s) {
	// Inserts right after the current page, at index 0 when nothing is selected, then selects it
	// through nextPage.
	add(current+1, s);
	nextPage();
    }

    /**
     * Shows the font which is currently used for the selected tab
     *
     * @see marimba.gui.FolderWidget#setSelectFont
     * @return Font
     */
    public Font getSelectFont() {
	return selectFont;
    }

    /**
     * Set the font which should be used  for the selected tab
     *
     * @see marimba.gui.FolderWidget#getSelectFont
     * @param f
     */
    public void setSelectFont(Font f) {
	if (f != null && !f.equals(selectFont)) {
	    selectFont = f;
	    layout();
	    repaint();
	}
    }

    protected boolean hasTitels() {
	for (int i = 0; i < nwidgets; i++) {
	    if (getPage(i).title != null) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Find the widget with the specified <code>name</code>.
     * The name, "next", "previous", "first", "last" and "current" can be used
     * to refer to the page in relation to the currently selected page.
     * @param name the name of the widget to find.
     * @return the widget if found, null if not.
     */
    public Widget findWidget(String name) {
	// Positional names apply only if no child is actually called that. "next" and "previous" wrap
	// around the ends, unlike nextPage and previousPage, which stop at the ends.
	Widget w = super.findWidget(name);
	if (w == null) {
	    if (name.equals("next")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[current+1 >= nwidgets ? 0 : current+1];
	    }
	    if (name.equals("previous")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[current == 0 ? nwidgets-1 : current-1];
	    }
	    if (name.equals("first")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[0];
	    }
	    if (name.equals("last")) {
		if (nwidgets <= 0) {
		    return null;
		}
		return widgets[nwidgets-1];
	    }
	    if (name.equals("current")) {
		if (current < 0) {
		    return null;
		}
		return widgets[current];
	    }
	}
	return w;
    }

    /**
     * Shows current selected widget.
     * @return the currently selected widget.
     * @see marimba.gui.Widget
     * @see marimba.gui.PageWidget
     */
    public PageWidget currentPage() {
	if (current >= 0) {
	    return getPage(current);
	}
	return null;
    }

    /**
     * Deletes the current Page. A new selection will be the previous one.
     * The FolderWidget must have atleast one Page.
     */
    public void deletePage() {
	// The previous page is selected before the removal; when the first page goes, the page that
	// moves into slot 0 is selected after it. The folder is never left empty: a fresh page is
	// added when the last one goes.
	if (nwidgets > 0) {
	    Widget del = widgets[current];
	    boolean first = current == 0;
	    previousPage();
	    remove(del);
	    if (first) {
		current = -1;
		gotoPage(0);
	    }
	    if (current >= nwidgets) {
		current = nwidgets-1;
	    }
	}
	if (nwidgets == 0) {
	    newPage();
	    current = 0;
	}
    }

    /**
     * Select the Page with the specified name.
     * @param name the name of the page.
     */
    public void gotoPage(String name) {
	gotoPage(name, true);
    }

    void gotoPage(String name, boolean focus) {
	Widget w = findWidget(name);
	if (w != null) {
	    gotoPage(w, focus);
	} else {
	    System.err.println("gotoPage: no page called '"+ name + "'");
	}
    }

    /**
     * Select the specified page.
     * @param w the page widget.
     */
    public void gotoPage(Widget w) {
	gotoPage(w, true);
    }

    protected void gotoPage(Widget w, boolean focus) {
	if (w != null) {
	    for (int i = 0 ; i < nwidgets ; i++) {
		if (widgets[i] == w) {
		    gotoPage(i, focus);
		    return;
		}
	    }
	}
    }

    /**
     * Selects a Page by number.
     * @param pageNum the page number. Range is clamped to [0, #pages-1].
     */
    public void gotoPage(int pageNum) {
	gotoPage(pageNum, true);
    }

    /**
     * Clamps to [0, nwidgets-1]. Only a real change hides the old page, shows the new one, scrolls
     * its tab into view and lays it out.
     */
    protected void gotoPage(int pageNum, boolean focus) {
	if (pageNum < 0) {
	    pageNum = 0;
	} else if (pageNum >= nwidgets) {
	    pageNum = nwidgets-1;
	}
	if (pageNum != current) {
	    if (current >= 0) {
		widgets[current].hide();
	    }
	    current = pageNum;
	    widgets[current].show();
	    if (focus) {
		focusFolder();
	    }
	    repaint();
	    scrollTo(pageNum);
	    layout();
	}
    }

    public int getLayerCount() {
	if (layerEnd == null) {
	    return 1;
	}
	return layerEnd.length;
    }

    /**
     * return the number of scroll steps per second
     */
    public int getScrollSpeed() {
	return scrollSpeed;
    }

    /**
     * set how many scroll steps per second are used for the scroll speed
     */
    public void setScrollSpeed(int s) {
	scrollSpeed = s;
    }

    /**
     * type 39 draws the raised selected tab in selectFont with a focus rectangle. type 12 omits
     * the right edge, which the selected tab covers. type 11 omits the left edge. first draws the
     * row's left edge at the scrolled origin instead of at x.
     */
    protected void paintTab(Graphics g, String text, int x, int y, int w,
			    int h, int type, boolean first)
    {
	Color b = Bevel.getBrighter(background, true);
	Color m = Bevel.getBright(background, true);
	Color d = Bevel.getDarker(background, true);

	if (type == 39) {
	    FontMetrics fm = getFontMetrics(selectFont);
	    int sw = fm.stringWidth(text);

	    // draw the right side
	    g.setColor(Color.black);
	    g.drawLine(x+w-1,  y+4, x+w-1, y+h+1);
	    g.drawLine(x+w-2,  y+3, x+w-2, y+h+1);
	    g.setColor(d);
	    g.drawLine(x+w-2,  y+4, x+w-2, y+h+1);

	    // draw the left side
	    g.setColor(b);
	    g.drawLine(x-2,  y+4, x-2, y+h+1);
	    g.drawLine(x-1,  y+3, x-1, y+3);
	    g.drawLine(x,  y+2, x+w-3, y+2);
	    g.setColor(m);
	    g.drawLine(x-1,  y+4,  x-1, y+h+1);
	    g.drawLine(x,  y+3,  x+w-3, y+3);

	    Graphics tg = null;
	    try {
		// draw string
		tg = g.create();
		tg.clipRect(x+1, y+5, w-4, h-5);
		tg.setColor(foreground);
		tg.setFont(selectFont);
		// Text is centred, clipped to the tab interior, and placed on a copy of g, so font and
		// clip changes do not leak to the caller.
		tg.drawString(text, x+(w-sw)/2-1, y+h-(fm.getDescent()+3));
	    } finally {
		if (tg != null) {
		    tg.dispose();
		}
	    }

	    if (hasFocus()) {
		g.setColor(getFocusColor());
		Dash.drawFocusRect(g, x+1, y+5, w-4, h-5);
	    }
	} else {
	    FontMetrics fm = getFontMetrics(tabFont);
	    int sw = fm.stringWidth(text);

	    if (type != RIGHT) {
		// draw the right side
		g.setColor(Color.black);
		g.drawLine(x+w-2, y+6, x+w-2, y+h);
		g.drawLine(x+w-3,  y+5, x+w-3, y+5);
		g.setColor(d);
		g.drawLine(x+w-3,  y+6, x+w-3, y+h);
	    }

	    // draw the string
	    Graphics tg = null;
	    try {
		tg = g.create();
		tg.clipRect(x+1, y+5, w-4, h-5);
		tg.setColor(foreground);
		tg.setFont(tabFont);
		tg.drawString(text, x+(w-sw)/2-1, y+h-(fm.getDescent()+1));
	    } finally {
		if (tg != null) {
		    tg.dispose();
		}
	    }

	    g.setColor(b);
	    if (first) {
		int offset = 2-scrollPos;

		// draw the left side
		g.drawLine(offset+1,  y+5,  offset+1, y+5);
		g.drawLine(offset,  y+6,  offset, y+h);

		// draw upper right side
		if (type != RIGHT) {
		    g.drawLine(offset+2,  y+4,  x+w-4, y+4);
		    g.setColor(m);
		    g.drawLine(offset+2,  y+5,  x+w-4, y+5);
		} else {
		    g.drawLine(offset+2,  y+4,  x+w-3, y+4);
		    g.setColor(m);
		    g.drawLine(offset+2,  y+5,  x+w-3, y+5);
		}
		g.drawLine(offset+1,  y+6,  offset+1, y+h);
	    } else {
		if (type != LEFT) {

		    // draw the left side
		    g.drawLine(x,  y+5,  x, y+5);
		    g.drawLine(x-1,  y+6,  x-1, y+h);

		    // draw upper right side
		    if (type != RIGHT) {
			g.drawLine(x+1,  y+4,  x+w-4, y+4);
			g.setColor(m);
			g.drawLine(x+1,  y+5,  x+w-4, y+5);
		    } else {
			g.drawLine(x+1,  y+4,  x+w-3, y+4);
			g.setColor(m);
			g.drawLine(x+1,  y+5,  x+w-3, y+5);
		    }
		    g.drawLine(x,  y+6,  x, y+h);
		} else {
		    g.drawLine(x,  y+4,  x+w-4, y+4);
		    g.setColor(m);
		    g.drawLine(x,  y+5,  x+w-4, y+5);
		}
	    }
	}
    }

    /**
     * scroll the tabs to the left one hidden tab we found
     */
    public void scrollToLeft() {
	// Scrolling back chooses the last tab lying under the current left edge, probe point
	// (scrollPos, tabHeight-2). scrollTo then brings that tab fully into view.
	if (extendMode != SCROLLING) {
	    return;
	}

	int n = getPageCount();
	int x = scrollPos;
	int y = getTabHeight()-2;

	int i;
	for (i = n-1; i >= 0; i--) {
	    Rectangle r = getTabBounds(i);
	    if (r != null) {
		if (r.inside(x, y)) {
		    break;
		}
	    }
	}

	scrollTo(i);
    }

    /**
     * scroll the tabs to the right one hidden tab we found
     */
    public void scrollToRight() {
	if (extendMode != SCROLLING) {
	    return;
	}

	int n = getPageCount();
	// Probes the point just left of the arrows in tab coordinates. This relies on arrowBounds,
	// which paint sets, so it must not run before the first paint in scrolling mode.
	int x = scrollPos+arrowBounds[0].x-TAB_ARROW_SPACE+1;
	int y = getTabHeight()-2;

	int i;
	for (i = 0; i < n; i++) {
	    Rectangle r = getTabBounds(i);
	    if (r != null) {
		if (r.inside(x, y)) {
		    break;
		}
	    }
	}

	scrollTo(i);
    }

    /**
     * get the height of the tab area
     */
    public int getTabHeight() {
	// The first row may be taller because it also fits the select font. Each further row adds its
	// own height less the 3-pixel overlap. Example: two rows of 24 and 20 give 24+17 = 41, minus 4
	// gives 37.
	int h = getTabHeight(0)+(getLayerCount()-1)*(getTabHeight(1)-3);
	if (getLayerCount() > 1) {
	    return h-4;
	} else {
	    return h-2;
	}
    }

    /**
     * return height of a particular tab row
     */
    protected int getTabHeight(int index) {
	int layerCount = getLayerCount();

	// An index equal to the layer count still gets a height here; only larger indexes return 0.
	if (index > layerCount) {
	    return 0;
	}

	int h = 0;
	switch (tabMode) {
	case TOP :
	    h = getFontMetrics(tabFont).getHeight()+8;
	    // Only the row that can hold the selected tab, the single row or row 0, is sized for the
	    // select font.
	    if ((layerCount > 1 && index == 0) || layerCount == 1) {
		h = Math.max(h, getFontMetrics(selectFont).getHeight()+8);
	    }
	}
	return h;
    }

    public void layout() {
	calculateLayers();
	calculateTabBounds();

	if (current >= 0) {
	    Widget w = widgets[current];
	    if (tabMode == NONE) {
		w.setBounds(0, 0, width, height);
	    } else {
		int top = getTabHeight()+3;
		w.setBounds(2, top, width-4, height-top-2);
	    }
	    w.validate();
	}
    }

    /**
     * Only the value registered as "layers" splits tabs into rows. Any other extend mode clears
     * all three arrays, and getLayerCount then reports 1.
     */
    protected synchronized void calculateLayers() {
	if (extendMode != LAYERS) {
	    layerEnd = null;
	    layerOrder = null;
	    layerSpace = null;
	    return;
	}

	int n = getPageCount();
	int []tmpEnd = new int[0];
	int []tmpSpace = new int[0];
	int sum = 0;
	int count = 0;

	// Greedy packing: a row closes before the tab that pushes the running width past width-4. The
	// first tab never closes a row, so one oversized tab still gets a row of its own.
	for (int i = 0; i < n; i++) {
	    int w = getTabWidth(i);
	    sum += w;
	    if (sum > width-4 && i>0) {
		int []tmp = new int [tmpEnd.length+1];
		System.arraycopy(tmpEnd, 0 , tmp, 0, tmpEnd.length);
		tmp[tmpEnd.length] = i-1;
		tmpEnd = tmp;

		tmp = new int [tmpSpace.length+1];
		System.arraycopy(tmpSpace, 0 , tmp, 0, tmpSpace.length);
		int div = Math.max(1, count);
		// The spare space of a closed row is shared among its non-zero-width tabs. Example: width
		// 200 with tabs 80, 80, 80 closes row 0 at index 1 with space (198-240+80)/2 = 19. The
		// last row is then (198-80)/1 = 118. Math.max(1, count) avoids dividing by zero when a row
		// has only untitled pages.
		tmp[tmpSpace.length] = (width-2-sum+w)/ div;
		tmpSpace = tmp;

		count = 0;
		sum = w;
	    }
	    if (w > 0) {
		count++;
	    }
	}

	layerEnd = new int[tmpEnd.length+1];
	System.arraycopy(tmpEnd, 0 , layerEnd, 0, tmpEnd.length);
	layerEnd[tmpEnd.length] = n-1;

	layerSpace = new int[tmpSpace.length+1];
	System.arraycopy(tmpSpace, 0 , layerSpace, 0, tmpSpace.length);
	layerSpace[tmpSpace.length] = (width-2-sum)/Math.max(1, count);

	// The row order is kept across layouts while the row count is unchanged, and reset to the
	// identity order when it changes.
	if (layerOrder == null || layerOrder.length != layerEnd.length) {
	    layerOrder = new int[layerEnd.length];
	    for (int i = 0; i < layerEnd.length; i++) {
		layerOrder[i] = i;
	    }
	}

	if (current >= 0) {
	    int i;
	    int start = 0;
	    // Finds the row containing the current page. The update expression reads layerEnd[i-1]
	    // only after i has been incremented, so it is never read at index -1.
	    for (i = 0; i < layerEnd.length; i++, start = layerEnd[i-1]+1) {
		if (current >= start && current <= layerEnd[i]) {
		    break;
		}
	    }

	    // exchange layer
	    if (i < layerEnd.length) {
		int []tmp = new int[layerOrder.length];
		tmp[0] = i;
		int t = 1;
		for (int j = 0; j < layerOrder.length; j++) {
		    if (layerOrder[j] != i) {
			tmp[t] = layerOrder[j];
			t++;
		    }
		}
		layerOrder = tmp;
	    }
	}
    }

    /**
     * The rightmost scroll offset at which the last titled tab ends just before the arrows. It is
     * 0 outside scrolling mode.
     */
    protected synchronized int getMaxScrollPos() {
	if (extendMode != SCROLLING) {
	    return 0;
	}

	int max = getPageCount()-1;
	while (max >= 0 && getPage(max).title == null) {
	    max--;
	}

	Rectangle r = getTabBounds(max);
	if (r == null) {
	    return 0;
	}
	return r.x + r.width  - arrowBounds[0].x + TAB_ARROW_SPACE -1;
    }

    /**
     * Shows possible values for the tabmode option
     */
    public static Options getTabOptions() {
	return tabOptions;
    }

    /**
     * Shows possible values for the extendmode option
     */

    public static Options getExtendOptions() {
	return extendOptions;
    }

    public Object getValue() {
	return new Integer(getIntegerValue());
    }

    public void setValue(Object value) {
	if (value instanceof String) {
	    gotoPage((String)value);
	} else if (value instanceof Number) {
	    gotoPage(((Number)value).intValue());
	} else if (value instanceof Widget) {
	    gotoPage((Widget)value);
	}
    }

    /**
     * Shows the font, which is currently used for the tabs
     *
     * @see marimba.gui.FolderWidget#setTabFont
     */
    public Font getTabFont() {
	return tabFont;
    }

    /**
     * Set the font, which should be used  for the tabs
     *
     * @see marimba.gui.FolderWidget#getTabFont
     */
    public void setTabFont(Font f) {
	if (f != null && !f.equals(tabFont)) {
	    tabFont = f;
	    layout();
	    repaint();
	}
    }

    /**
     * Get the page at the specified <code>index</code>.
     * The page range is between 0 and getPageCount()-1.
     * @param index the index to fetch.
     * @return a PageWidget at the specified index.
     * @see marimba.gui.FolderWidget#getPageCount
     * @see marimba.gui.PageWidget
     */
    public PageWidget getPage(int index) {
	return (PageWidget) widgets[index];
    }

    /**
     * Get the Page with the specified <code>name</code>.
     * @param name the name of the page to fetch.
     * @return a PageWidget with the specified name.
     * @see marimba.gui.PageWidget
     */
    public PageWidget getPage(String name) {
	return (PageWidget) getWidget(name);
    }

    /**
     * Select the next page.
     */
    public void nextPage() {
	nextPage(true);
    }

    protected void nextPage(boolean focus) {
	gotoPage(current+1 >= nwidgets ? current : current+1, focus);
    }

    /**
     * Select the previous page.
     */
    public void previousPage() {
	previousPage(true);
    }

    protected void previousPage(boolean focus) {
	gotoPage(current == 0? 0 : current-1, focus);
    }

    /**
     * Select the first page.
     */
    public void firstPage() {
	firstPage(true);
    }

    protected void firstPage(boolean focus) {
	gotoPage(0, focus);
    }

    /**
     * Select the last page.
     */
    public void lastPage() {
	lastPage(true);
    }

    protected void lastPage(boolean focus) {
	gotoPage(nwidgets-1, focus);
    }

    /**
     * Goto the next page with a title set.
     */
    public void nextTitledPage() {
	nextTitledPage(true);
    }

    /**
     * Advances to the next titled page. If only untitled pages follow, it falls back to searching
     * backwards. hasTitels guarantees one exists, so the two searches end.
     */
    protected void nextTitledPage(boolean focus) {
	if (hasTitels()) {
	    nextPage(focus);
	    int n = getPageCount();
	    while (current < n-1 && currentPage().title == null) {
		nextPage(focus);
	    }
	    if (currentPage().title == null) {
		previousTitledPage(focus);
	    }
	}
    }

    /**
     * Goto the previous page with a title set.
     */
    public void previousTitledPage() {
	previousTitledPage(true);
    }

    /**
     * Mirror of nextTitledPage: searches left, then right if nothing titled lies before.
     */
    protected void previousTitledPage(boolean focus) {
	if (hasTitels()) {
	    previousPage(focus);
	    while (current > 0 && currentPage().title == null) {
		previousPage(focus);
	    }
	    if (currentPage().title == null) {
		nextTitledPage(focus);
	    }
	}
    }

    /**
     * Goto the first page with a title set.
     */
    public void firstTitledPage() {
	firstTitledPage(true);
    }

    /**
     * Properties for the FolderWidget.
     * @table properties
     * @tableitem {boolean}, "disabled", "Disable this widget."
     * @tableitem {Option: none, anywhere, folder}, "autoFocus", "The auto focus mode. none:<br/>auto-focus no components in this FolderWidget.<br/>anywhere:</br/>auto-focus the first focusable component of the folder.<br/>folder:</br/>auto-focus the first component in the currently selected page."
     * @tableitem {Option: none, top}, "tabmode", "The style of tabs."
     * @tableitem {Option: none, layers, scrolling}, "extendmode", "The style of extended tabs. Can be layers or scrolling."
     * @tableitem {int}, "scrollSpeed", "If the <code>extendmode</code> is set to scrolling, this a scroll speed (steps/second)."
     * @tableitem {Font}, "tabfont", "The (default) font and size to use for the tabs."
     * @tableitem {Font}, "selectfont", "The (default) font and size to use for the selected tab."
     */
    public void getProperties(PropertyList list) {
        super.getProperties(list);

        list.setBoolean("disabled", disabled, false);
        list.setOption("autoFocus", focusOptions, focusMode, 38);
        list.setOption("tabmode", tabOptions, tabMode, TOP);
        list.setOption("extendmode", extendOptions, extendMode, NONE);
        // The stored default here is 10, while the field starts at 5. An unsaved folder therefore
        // reloads with speed 10.
        list.setInteger("scrollSpeed", scrollSpeed, 10);
        list.setFont("tabfont", tabFont, defaultTabFont);
        list.setFont("selectfont", selectFont, defaultSelectFont);
    }

    public void setProperties(PropertyList list) {
        super.setProperties(list);

        disabled = list.getBoolean("disabled", false);
        setFocusMode(list.getOption("autoFocus", focusOptions, 38));
        setTabMode(list.getOption("tabmode", tabOptions, TOP));
        setExtendMode(list.getOption("extendmode", extendOptions, NONE));
        scrollSpeed = list.getInteger("scrollSpeed", 10);
        tabFont = list.getFont("tabfont", defaultTabFont);
        selectFont = list.getFont("selectfont", defaultSelectFont);

        // Hides every page and clears the selection, so the following goto always counts as a
        // change and shows exactly one page.
        for (int i = nwidgets; i-->0;) {
            widgets[i].hide();
        }

        current = -1;
        scrollPos = 0;

        // With tabs shown, starts on the first page that has a tab.
        if (tabMode != NONE) {
            firstTitledPage();
        } else {
            gotoPage(0);
        }
    }

    protected void firstTitledPage(boolean focus) {
	if (hasTitels()) {
	    firstPage(focus);
	    while (currentPage().title == null) {
		nextPage(focus);
	    }
	} else {
	    gotoPage(0);
	}
    }

    /**
     * Goto the last page with a title set.
     */
    public void lastTitledPage() {
	lastTitledPage(true);
    }

    protected void lastTitledPage(boolean focus) {
	if (hasTitels()) {
	    lastPage(focus);
	    while (currentPage().title == null) {
		previousPage(focus);
	    }
	} else {
	    gotoPage(getPageCount()-1);
	}
    }

    /**
     * "anywhere" (37) focuses the first focusable item in the folder, and "folder" (38) the first
     * in the current page. The folder itself takes focus if neither finds one.
     */
    protected void focusFolder() {
	switch (focusMode) {
	case ANYWHERE:
	    firstFocus();
	    break;
	case 38:
	    currentPage().firstInFocus();
	    break;
	}
	if (currentFocus() == null) {
	    requestFocus();
	}
    }

    /**
     * Forward traversal first tries the current page's own components before leaving the folder.
     */
    protected void findFocus(boolean next) {
	if (!next || !currentPage().findFocus(null, false, true)) {
	    super.findFocus(next);
	}
    }

    protected boolean findFocus(Widget w, boolean next, boolean nest) {
	// Moving out of the current page lands on the folder's tabs when they can take focus.
	if (!nest && w == currentPage() && focusInterest()) {
	    requestFocus();
	    return true;
	}

	return super.findFocus(w, next, nest);
    }

    public Rectangle getTabBounds(int index) {
	if (index >= 0 && index < tabBounds.length) {
	    return tabBounds[index];
	}
	return null;
    }

    /**
     * Adjusts scrollPos so the tab at newIndex lies between the left edge and the left scroll
     * arrow. It does nothing outside "scrolling" mode, or before paint has created arrowBounds.
     */
    public synchronized void scrollTo(int newIndex) {
	if (extendMode != SCROLLING) {
	    return;
	}

	int n = getPageCount();

	// Out-of-range indexes snap to the first or last titled page. scrollToLeft passes -1 when no
	// tab is under the left edge.
	if (newIndex < 0) {
	    newIndex = 0;
	    while (getPage(newIndex).title == null) {
		newIndex++;
	    }
	}
	if (newIndex > n-1) {
	    newIndex = n-1;
	    while (getPage(newIndex).title == null) {
		newIndex--;
	    }
	}

	Rectangle r = getTabBounds(newIndex);
	if (r != null) {
	    if (arrowBounds == null) {
		return;
	    }

	    int rightX = arrowBounds[0].x-2-TAB_ARROW_SPACE+1;

	    int oldPos = scrollPos;
	    int newPos = r.x-scrollPos;
	    // If the tab passes the arrows, it is scrolled so its right edge meets them and breakLine
	    // is set to 11. If it starts left of the visible area, it is scrolled so its left edge
	    // shows, with a 2-pixel margin, and breakLine is set to 12. paint uses breakLine to choose
	    // the side that gets the dashed overflow edge.
	    if (newPos + r.width > rightX) {
		scrollPos += newPos+r.width-arrowBounds[0].x+TAB_ARROW_SPACE-1;
		breakLine = LEFT;
	    } else if (newPos < 0) {
		scrollPos += newPos -2;
		breakLine = RIGHT;
	    }

	    if (scrollPos != oldPos) {
		repaint();
	    }
	}
    }

    /**
     * Tab width is the key text width plus 14 pixels of padding. The selected tab is measured in
     * selectFont. Example: text 30 pixels wide gives 44. Pages without a title have width 0.
     */
    protected int getTabWidth(int index) {
	String text = getKey(getPage(index).title, false);
	if (text != null) {
	    int w;
	    FontMetrics fm = getFontMetrics(tabFont);
	    FontMetrics lfm = getFontMetrics(selectFont);

	    if (index == current) {
		w = lfm.stringWidth(text);
	    } else {
		w = fm.stringWidth(text);
	    }
	    return w+14;
	}

	return 0;
    }

    /**
     * Counts consecutive untitled pages directly after index, stopping at the first titled page or
     * the end.
     */
    protected int nullTitlesRightOf(int index) {
	int i = 1;
	int count = 0;
	while (index + i < nwidgets && getPage(index+i).title == null) {
	    i++;
	    count++;
	}
	return count;
    }

    protected int nullTitlesLeftOf(int index) {
	int i = 1;
	int count = 0;
	while (index - i >= 0 && getPage(index-i).title == null) {
	    i++;
	    count++;
	}
	return count;
    }

    public boolean handleEvent(Event event) {
        if (disabled) {
            return super.handleEvent(event);
        }
	switch (event.id) {
	case Event.KEY_PRESS :
	    switch (event.key) {
	    case Event.TAB:
		// Ctrl-Tab and Ctrl-Shift-Tab cycle titled pages even when focus is inside a page.
		if (event.controlDown()) {
		    if (event.shiftDown()) {
			action();
			previousTitledPage(false);
		    } else {
			action();
			nextTitledPage(false);
		    }
		    if (!hasFocus()) {
			focusFolder();
		    }
		    repaint();
		    return true;
		}
		break;
	    }
	    break;
	case Event.KEY_ACTION :
	    // Arrow keys and Home/End switch pages only while the folder itself has focus.
	    if (focus) {
		switch (event.key) {
		case Event.UP :
		case Event.LEFT :
		    action();
		    previousTitledPage(false);
		    return true;
		case Event.DOWN :
		case Event.RIGHT :
		    action();
		    nextTitledPage(false);
		    return true;
		case Event.HOME :
		    action();
		    firstTitledPage(false);
		    return true;
		case Event.END :
		    action();
		    lastTitledPage(false);
		    return true;
		}
	    }
	    break;
	case Event.MOUSE_DOWN :
	    int n = findTarget(event.x, event.y);
	    if (n >= 0) {
		if (n != current) {
		    action();
		    gotoPage(n, false);
		    if (!hasFocus()) {
			focusFolder();
		    } else {
			requestFocus();
		    }

		    repaint();
		    return true;
		} else {
		    requestFocus();
		}
	    } else if (extendMode == SCROLLING) {
		// -11 and -12 are the left and right scroll arrows
		if (n == -11) {
		    pressed = LEFT;
		    down = true;
		    scrollToLeft();
		    // The first repeat fires after a 500 ms delay, so a single click scrolls just one tab.
		    Timer.master.add(this,
					  System.currentTimeMillis()+500,
					  null);
		    invalidate();
		    repaint();
		} else if (n == -12) {
		    pressed = RIGHT;
		    down = true;
		    scrollToRight();
		    Timer.master.add(this,
					  System.currentTimeMillis()+500,
					  null);
		    invalidate();
		    repaint();
		}
	    }
	    return false;
	case Event.MOUSE_UP:
	    if (pressed == RIGHT || pressed == LEFT) {
		if (down) {
		    down = false;
		    Timer.master.remove(this);
		    repaint();
		}
		pressed = -1;
	    }
	    break;
	case Event.MOUSE_DRAG:
	    if (pressed == RIGHT || pressed == LEFT) {
		// findTarget returns the negated press code over an arrow, so this tests whether the
		// pointer is still on the arrow first pressed. Leaving the arrow pauses repeating;
		// returning to it resumes.
		if (findTarget(event.x, event.y) == -pressed) {
		    if (!down) {
			Timer.master.add(this);
			down = true;
			repaint();
		    }
		} else if (down) {
		    Timer.master.remove(this);
		    down = false;
		    repaint();
		}
	    }
	    break;
	}

	return super.handleEvent(event);
    }

    /**
     * Posts an action event carrying the current page.
     */
    public void action() {
        postEvent(new Event(this, Event.ACTION_EVENT, currentPage()));
    }

    /**
     * The folder takes keyboard focus only when enabled, showing tabs, and with at least one
     * titled page.
     */
    public boolean focusInterest() {
	if (!disabled && hasTitels() && tabMode != NONE) {
	    return true;
	}

	return false;
    }

    public int currentPageNumber() {
	return current;
    }

    /**
     * Get the currently selected page.
     */
    public Widget getContent() {
	return currentPage();
    }

    public int getTabMode() {
	return tabMode;
    }

    public void setTabMode(int newMode) {
	if (tabMode != newMode) {
	    tabMode = newMode;
	    invalidate();
	    repaint();
	}
    }

    public int getExtendMode() {
	return extendMode;
    }

    public void setExtendMode(int newMode) {
	if (extendMode != newMode) {
	    extendMode = newMode;
	    invalidate();
	    repaint();
	}
    }

    public static Options getFocusOptions() {
	return focusOptions;
    }

    public int getTabSpace() {
	return getTabHeight();
    }

    /**
     * Show the currently selected page name.
     */
    public String getStringValue() {
        if (current < 0) {
            return null;
        }
        return widgets[current].getName();
    }

    /**
     * Rebuilds one rectangle per page from the current layer split, so calculateLayers must run
     * first; layout() keeps that order. Untitled pages get a null entry, which getTabBounds
     * callers skip.
     */
    protected synchronized void calculateTabBounds() {
	tabBounds = new Rectangle[getPageCount()];
	switch (tabMode) {
	case TOP:
	    int h = 0;
	    int lc = getLayerCount();
	    int y0 = lc > 1 ? -1 : 1;
	    int total = 0;
	    // Rows are laid out from the last entry of layerOrder back to the first. Each row sits 3
	    // pixels higher in overlap, so the row at layerOrder[0], the one holding the current page,
	    // ends up lowest and next to the page body.
	    for (int l = lc-1; l >= 0 ; l--) {
		int startIndex = 0;
		int count = 0;
		if (lc > 1) {
		    int layerIndex = layerOrder[l];
		    if (layerIndex == 0) {
			startIndex = 0;
			count = layerEnd[0]+1;
		    } else {
			startIndex = layerEnd[layerIndex-1]+1;
			count = layerEnd[layerIndex]-startIndex+1;
		    }
		} else {
		    count = getPageCount();
		}
		// each row starts below the previous one, overlapping by 3 pixels
		y0 += h-3;
		h = getTabHeight(l);
		int x = 2;
		for (int i = startIndex; i < startIndex+count; i++) {
		    if (getKey(getPage(i).title) == null) {
			tabBounds[i] = null;
			continue;
		    }

		    int w = getTabWidth(i);

		    // With several rows every tab but the last is widened by its row's share of spare
		    // space. The last tab takes whatever is left up to width-2, so each row fills the full
		    // width.
		    if (lc > 1) {
			if (i < startIndex+count-1) {
			    w += layerSpace[layerOrder[l]];
			} else {
			    w = width-2-x;
			}
		    }
		    tabBounds[i] = new Rectangle(x, y0, w, h);
		    x += w;
		}
		total = startIndex+count;
	    }
	}
    }

    public int getPageCount() {
	return nwidgets;
    }

    /**
     * Returns a page index, or -11 / -12 for a live left or right arrow. A disabled arrow, empty
     * space, or the "none" tab mode gives -1. Tab rectangles are in unscrolled coordinates, so x
     * is shifted by scrollPos, and y by 2.
     */
    public int findTarget(int x, int y) {
	switch(tabMode) {
	case TOP:
	    if (extendMode == SCROLLING) {
		// In scrolling mode this reads arrowBounds, which only paint fills in.
		if (arrowBounds[0].inside(x, y)) {
		    if (scrollPos > 0) {
			return -11;
		    } else {
			return -1;
		    }
		} else if (arrowBounds[1].inside(x, y)) {
		    if (scrollPos < getMaxScrollPos()) {
			return -12;
		    } else {
			return -1;
		    }
		}
	    }
	    int n = getPageCount();
	    for (int i = 0; i < n; i++) {
		Rectangle r = getTabBounds(i);
		if (r != null) {
		    if (r.inside(x+scrollPos, y-2)) {
			return i;
		    }
		}
	    }
	}

	return -1;
    }

    /**
     * Create a new FolderWidget with one page.
     */
    public FolderWidget() {
	// Adding a page selects it, so the setText calls below title the page just created.
	newPage();
	currentPage().setText("page");
    }

    /**
     * Create a new FolderWidget with the specified number of pages.
     */
    public FolderWidget(int n)
    {
        for (int i=0; i<n; i++) {
            newPage();
            currentPage().setText("page " + (i+1));
        }
    }

    public FolderWidget(int npages, String []titles)
    {
        // titles must hold at least npages entries.
        for (int i=0; i<npages; i++) {
            newPage();
            currentPage().setText(titles[i]);
        }
    }

    /**
     * shows the auto focus mode
     */
    public int getFocusMode() {
	return focusMode;
    }

    /* set new auto focus mode */
    public void setFocusMode(int newMode) {
	if (focusMode != newMode) {
	    focusMode = newMode;
	}
    }

    public void paint(Graphics g, int x, int y, int w, int h) {

	// draw tab area
	Graphics tg = g.create();
	try {
	    synchronized(this){
		switch (tabMode) {
		case TOP:
		    {
			int tabHeight = getTabHeight();

			Color b = Bevel.getBrighter(background, true);
			Color m = Bevel.getBright(background, true);
			Color d = Bevel.getDarker(background, true);
			Color b2 = Bevel.getDark(background, true);

			// draw outer rectangle
			tg.setColor(Color.black);
			tg.drawLine(0, height-1, width, height-1);
			tg.drawLine(width-1, tabHeight+1, width-1, height);

			tg.setColor(d);
			tg.drawLine(1, height-2, width-2, height-2);
			tg.drawLine(width-2, tabHeight+1, width-2,height-2);

			tg.setColor(b);
			tg.drawLine(0,  tabHeight+1 ,  0, height-2);

			tg.setColor(m);
			tg.drawLine(1,  tabHeight+1 ,  1, height-3);

			// no need to draw folder
			if (y >= tabHeight+2) {
			    return;
			}

			// draw scroll arrows for extended tab mode
			if (extendMode == SCROLLING) {
			    // Arrow rectangles are rebuilt on every paint. When the tabs fit, they are placed
			    // just past the right edge so hit tests miss them, and scrolling is reset.
			    arrowBounds = new Rectangle[2];
			    int inset = tabHeight-2;
			    // The arrow buttons are two thirds of the tab inset wide, with the height 2 pixels
			    // more.
			    int defSize = inset-inset/3;
			    int lh = defSize +2;
			    int ly = tabHeight-lh+1;

			    int lx = width-2*defSize;
			    int rx = width-defSize;

			    int n = getPageCount()-1;
			    while (n >= 0 && getPage(n).title == null) {
				n--;
			    }

			    Rectangle r = getTabBounds(n);
			    if (r != null && (r.x+r.width) > width) {
				Color overlay;
				overlay = (scrollPos == 0) ? d : foreground;
				Bevel.drawArrowButton(tg, lx, ly, defSize, lh,
					   pressed != LEFT || !down,
					   LEFT, overlay,
					   2);

				arrowBounds[0] = new Rectangle(lx, ly,
							       defSize, lh);

				overlay = (scrollPos == getMaxScrollPos())
			                        ? d : foreground;
				Bevel.drawArrowButton(tg, rx, ly, defSize, lh,
					   pressed != RIGHT || !down,
					   RIGHT, overlay,
					   2);

				arrowBounds[1] = new Rectangle(rx, ly, defSize, lh);

				tg.setColor(b);
				tg.drawLine(lx-TAB_ARROW_SPACE-1, tabHeight+1, width-2,
					  tabHeight+1);
				tg.setColor(m);
				tg.drawLine(lx-TAB_ARROW_SPACE-1, tabHeight+2, width-3,
					  tabHeight+2);

				int x0 = 0;
				int p = 0;
				int dir = breakLine;
				int spany = 11;
				int starty = 4;

				// find where the dash between the tabs goes
				if (dir == LEFT) {
				    int lm = 0;
				    for (int i = 0; i < getPageCount(); i++) {
					r = getTabBounds(i);
					if (r != null) {
					    if (r.x+r.width > scrollPos) {
						lm = r.x;
						break;
					    }
					}
				    }
				    if (lm == scrollPos+2) {
					dir = NONE;
				    } else {
					x0 = 1;
					p = 0;
				    }
				} else if (dir == RIGHT) {
				    int edge = scrollPos+lx-TAB_ARROW_SPACE-1;
				    int lm = 0;
				    for (int i = getPageCount()-1; i >= 0; i--) {
					r = getTabBounds(i);
					if (r != null) {
					    if (r.x < edge) {
						lm = r.x+r.width;
						break;
					    }
					}
				    }
				    if (lm == edge+2) {
					dir = NONE;
				    } else  {
					x0 = lx-TAB_ARROW_SPACE-1;
					p = lx-TAB_ARROW_SPACE;
				    }
				}

				if (dir != NONE) {
				    // draw a dash for a overflowed border
				    tg.setColor(d);

				    Graphics cg = null;
				    try {
					cg = tg.create();
					cg.clipRect(0, 0, width, tabHeight+1);

					// Draws a zigzag in repeating 11-pixel steps along the cut edge, inside a clip
					// that stops at the folder border.
					for (int yy = starty; yy < tabHeight; yy+=spany) {
					    cg.drawLine(x0,  yy, x0, yy+3);
					    cg.drawLine(p,  yy+3, p, yy+6);
					    cg.drawLine(x0,  yy+6, x0, yy+9);
					}
				    } finally {
					if (cg != null) {
					    cg.dispose();
					}
				    }

				    if (dir == LEFT) {
					tg.setColor(b);
					tg.drawLine(0,  tabHeight+1,  2, tabHeight+1);
					tg.setColor(m);
					tg.drawLine(1,  tabHeight+2,  1, tabHeight+2);
					// set the clipping area
					tg.clipRect(2, 0, lx-TAB_ARROW_SPACE-1, height);
				    } else {
					tg.clipRect(0, 0, lx-TAB_ARROW_SPACE-1, height);
				    }
				} else {
				    tg.clipRect(0, 0, lx-TAB_ARROW_SPACE+1, height);
				}
			    } else {
				arrowBounds[0] = new Rectangle(width,
							       ly,
							       defSize, lh);
				arrowBounds[1] = new Rectangle(width+defSize,
							       ly,
							       defSize, lh);
				scrollPos = 0;
			    }
			} else {
			    arrowBounds = null;
			    scrollPos = 0;
			}

			int lc = getLayerCount();
			for (int l = lc-1; l >= 0 ; l--) {
			    int startIndex = 0;
			    int count = 0;
			    if (lc > 1) {
				int layerIndex = layerOrder[l];
				if (layerIndex == 0) {
				    startIndex = 0;
				    count = layerEnd[0]+1;
				} else {
				    startIndex = layerEnd[layerIndex-1]+1;
				    count = layerEnd[layerIndex]-startIndex+1;
				}
			    } else {
				count = getPageCount();
			    }

			    int xoffset = 0;
			    int skipped = 0;

			    Rectangle last = new Rectangle(2, 0, 0, 0);
			    for (int i = startIndex; i < startIndex+count; i++){
				String text = getKey(getPage(i).title);
				if (text == null) {
				    skipped++;
				    continue;
				}

				last = getTabBounds(i);
				xoffset = last.x-scrollPos;
				int state; // not current page

				// Tab state codes passed to paintTab: 39 is the selected tab, 12 the titled tab
				// just left of it, 11 the titled tab just right of it, and 9 any other tab.
				// Untitled pages in between are skipped when finding the neighbours.
				state = NONE;
				if (i == current) {
				    state = 39;
				    // Draws the body's top border up to the selected tab, leaving a gap so the tab
				    // joins the page.
				    if (i > startIndex) {
					tg.setColor(b);
					tg.drawLine(0,  tabHeight+1,
						    xoffset-2,  tabHeight+1);
					tg.setColor(m);
					tg.drawLine(1,  tabHeight+2,
						    xoffset-3,  tabHeight+2);
				    }
				} else if (current < startIndex+count) {
				    // active tab is right of this one
				    if ((i+nullTitlesRightOf(i))+1 == current) {
					state = RIGHT;
				    } else if (current >= startIndex) {
					// active tab is left of this one
					if ((i-skipped)-1 == current) {
					    state = LEFT;
					    tg.setColor(b);
					    tg.drawLine(xoffset,  tabHeight+1,
							width-2,  tabHeight+1);
					    tg.setColor(m);
					    tg.drawLine(xoffset,  tabHeight+2,
							width-3,  tabHeight+2);
					}
				    }
				}
				skipped = 0; // reset
				paintTab(tg, text,
					 xoffset,
					 last.y,
					 last.width,
					 last.height,
					 state,
					 i == startIndex);
				skipped = 0;
			    }
			    // If the selected page has no tab, the top border runs unbroken.
			    if (getPage(current).title == null) {
				tg.setColor(b);
				tg.drawLine(1,  tabHeight+1,
					    width-2,  tabHeight+1);
				tg.setColor(m);
				tg.drawLine(2,  tabHeight+2,
					    width-3,  tabHeight+2);
			    } else if (current == startIndex+count-1 - nullTitlesRightOf(current)) {
				xoffset = last.x+last.width-scrollPos;
				tg.setColor(b);
				tg.drawLine(xoffset,  tabHeight+1,
					    width-2,  tabHeight+1);
				tg.setColor(m);
				tg.drawLine(xoffset,  tabHeight+2,
					    width-3,  tabHeight+2);
			    }

			}
			// Leaves the clip on the body area. The local Graphics is still disposed in the
			// finally block.
			tg.clipRect(2, tabHeight+2,
				   width-4, height-(tabHeight+4));

			break;
		    }
		}
	    }
	} finally {
	    tg.dispose();
	}
    }

    /**
     * Same as findTarget.
     */
    public int findTab(int x, int y) {
      return findTarget(x, y);
    }

    /**
     * Timer callback while an arrow is held. It steps one tab per tick and returns -1 to stop at
     * either end or when scrollSpeed is not positive. Example: speed 5 gives the next tick in 200
     * ms; speed 100 is held to the 50 ms floor.
     */
    public long tick(long tick, Object data) {
	switch (pressed) {
	case LEFT:
	    scrollToLeft();
	    break;
	case RIGHT:
	    scrollToRight();
	    break;
	}
	if (scrollPos == 0 || scrollPos == getMaxScrollPos()) {
	    return -1;
	}

	if (scrollSpeed <= 0) {
	    return -1;
	}
	// ms
	return System.currentTimeMillis()+Math.max(50, 1000/scrollSpeed) ;
    }

    public String getTip(int x, int y) {
	int tab = findTarget(x, y);

	if (tab >= 0) {
	    String tip = getPage(tab).getTip();
	    if (tip != null) {
		return tip;
	    }
	}

	return super.getTip(x, y);
    }

    public int getIntegerValue() {
	return current;
    }

}
