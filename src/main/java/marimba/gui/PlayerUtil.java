/*
 * Gives callers name-based access to the widgets of the presentation shown by a PlayerPanel: each
 * accessor resolves a dotted name through getWidget, then reads or changes that widget, and does
 * nothing (or returns null or false) when no widget matches. getWidget caches each resolved name
 * in widgetHash and keeps in widgetParent the container where the last tree search succeeded. Both
 * are dropped when the panel's presentation is no longer the one cached, or when setPresentation
 * loads a new one. The class is also a TimerClient: clearText registers a widget with the master
 * timer, tick blanks its text, and setText cancels any pending clear for that widget.
 */
package marimba.gui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import marimba.util.Timer;
import marimba.util.TimerClient;

public
class PlayerUtil implements TimerClient {
    /**
     * Panel whose current presentation is searched; getWidget rereads player.presentation on every
     * call to detect a change.
     */
    public PlayerPanel player;
    /**
     * Cache from the exact name string passed to getWidget to the widget found, or from full
     * dotted keys when built by createWidgetsHash; null until the first lookup or after
     * invalidation.
     */
    Hashtable widgetHash;
    /**
     * Presentation the cache belongs to, compared by reference with player.presentation.
     */
    Presentation presentation;
    /**
     * Container whose descendant matched the head of the last name found by a full search; the
     * next uncached lookup tries it first.
     */
    Widget widgetParent;

    public
    void appendText(String name, String text)
    {
        // Text widgets get the text appended and are passed the new length through focus; other
        // widgets get their current text and the new text concatenated.
        Widget w = getWidget(name);
        if (w instanceof TextWidget) {
            TextWidget tw = (TextWidget) w;
            tw.append(text);
            tw.focus(tw.getLength());
        } else if (w != null) {
            w.setText(w.getText() + text);
        }
    }


    public
    void clearList(String name)
    {
        // The name must denote a ListWidget, or the cast throws; the same holds for the other
        // typed accessors below.
        ListWidget lw = (ListWidget) getWidget(name);
        if (lw != null) lw.clear();
    }

    public
    Object getValue(String name)
    {
        Widget w = getWidget(name);
        if (w != null) {
            return w.getValue();
        } else {
            return null;
        }
    }

    public
    void setValue(String name, Object o)
    {
        Widget w = getWidget(name);
        if (w != null) w.setValue(o);
    }

    public
    PlayerUtil(PlayerPanel p)
    {
        player = p;
    }

    /**
     * Resolves the first part under w, then walks the rest of the dotted name starting at index
     * dot. For "a.b.c" with dot=1, it looks up "b" (up to the next dot at 3), then "c" (next<0
     * takes the tail). A dot of -1 means the name had no dot, so only the first lookup runs.
     */
    Widget findWidget(Widget w, String first, int dot, String name) {
        Widget found = w.findWidget(first);

        // Stops as soon as a part is missing (found is null) or no dot is left (dot is -1).
        while(found != null && dot >= 0) {
            int next = name.indexOf('.', dot + 1);
            found = found.findWidget(next < 0 ? name.substring(dot + 1) : name.substring(dot + 1, next));
            dot = next;
        }

        return found;
    }

    public synchronized Widget getWidget(String name) {
        return getWidget(name, true);
    }

    // Names may be fully qualified ("a.b.c.d") or partial ("c.d", "d").
    // The parent of the previous match is tried first, then the whole
    // presentation is searched for a widget named after the first part.

    public synchronized Widget getWidget(String name, boolean verbose)
    {
        // invalidate cache?
        if (presentation != player.presentation)
        {
            widgetHash = null;
            widgetParent = null;
            presentation = player.presentation;
        }

        // With no presentation every lookup yields null, and no cache is created.
        if (presentation == null) return null;

        if (widgetHash == null) widgetHash = new Hashtable();

        Widget w;

        // Keys are the strings as given, so "a.b" and "b" are cached separately even when they
        // reach the same widget.
        w = (Widget) widgetHash.get(name);
        if (w != null) {
            return w;
        }

        // p is the first dot or -1; for "panel.ok" p is 5, head is "panel", and findWidget then
        // looks up "ok".
        int p = name.indexOf('.');

        // 'a' from 'a.b.c...'
        String head = (p < 0) ? name : name.substring(0, p);

        // search previous winner first
        if (widgetParent != null)
        {
            // A hit below the previous parent is cached but leaves widgetParent unchanged.
            w = findWidget(widgetParent, head, p, name);
            if (w != null) {
                widgetHash.put(name, w);
                return w;
            }
        }

        // Full depth-first search; on success searchWidget also records the new widgetParent.
        w = searchWidget(player.presentation, head, p, name);

        if (w != null) {
            widgetHash.put(name, w);
            return w;
        }

        // Misses are not cached, so each repeated miss searches the whole tree again.
        if (verbose)
            System.err.println("warning: widget not found: '"+name+"'");

        return null;
    }

    public
    void setFPS(String name, int fps)
    {
        AnimatedWidget aw = (AnimatedWidget) getWidget(name);
        if (aw != null) aw.setFPS(fps);
    }

    public
    String getChoice(String name)
    {
        ChoiceWidget cw = (ChoiceWidget) getWidget(name);
        return cw != null ? cw.getStringValue() : null;
    }

    public
    void setChoice(String name, String s)
    {
        ChoiceWidget cw = (ChoiceWidget) getWidget(name);
        if (cw != null) cw.setValue(s);
    }

    public
    void gotoPage(String s)
    {
        // The page's parent must be a FolderWidget, which is asked to show that page.
        PageWidget pw = (PageWidget) getWidget(s);
        if (pw != null) {
            FolderWidget fw = (FolderWidget) pw.parent;
            fw.gotoPage(pw);
        }
    }

    public
    String currentPage(String name)
    {
        FolderWidget fw = (FolderWidget) getWidget(name);
        return fw != null ? fw.currentPage().getName() : null;
    }

    /**
     * Timer callback scheduled by clearText; o is the widget passed there, whose text is blanked.
     */
    public long tick(long t, Object o)
    {
        if (o instanceof Widget) ((Widget)o).setText("");
        return -1L;
    }

    public Hashtable getWidgetsHash()
    {
        // Returns the live cache, which may be null or hold only names looked up so far.
        return widgetHash;
    }

    public
    boolean getBoolean(String name)
    {
        CheckBoxWidget cw = (CheckBoxWidget) getWidget(name);
        // A missing checkbox reads as false.
        return cw != null ? cw.getBooleanValue() : false;
    }

    public
    void setBoolean(String name, boolean bool)
    {
        CheckBoxWidget cw = (CheckBoxWidget) getWidget(name);
        if (cw != null) cw.setValue(bool);
    }

    public
    void clearText(String name, long delay)
    {
        Widget w = getWidget(name);
        if (w != null) {
            // Schedules tick for now plus delay with w as its argument; a delay of 2000 blanks the
            // text about two seconds later unless setText cancels it first.
            Timer.master.add(this, System.currentTimeMillis() + delay, w);
        }
    }

    synchronized
    void putWidgets(Widget w, Hashtable h, String nspace) {
        // Unnamed widgets are given a permanent generated name from their class name and hash
        // code, so they still get a key.
        if (w.name == null) {
            Class cl = w.getWidgetClass();
            String s = cl.getName();
            if (s == null) s = "unknown";
            w.name = "_" + s + "_" + w.hashCode();
        }

        // Builds the table key from the namespace and the widget name, then recurses into the
        // children with that key as their namespace; the presentation's children start without
        // one, so the keys are the dotted names getWidget takes.
        String key = (nspace != null ? nspace + "." : "") + w.name;
        h.put(key, w);

        for(int i = 0; i < w.nwidgets; i++)
            putWidgets(w.widgets[i], h, w == presentation ? null : key);

    }

    public synchronized
    void setPresentation(String s)
    {
        // The file must be readable; its absolute path becomes a file: URL with forward slashes,
        // so "C:\x\p.gui" becomes "file:C:/x/p.gui".
        File f = new File(s);
        if (!f.canRead()) {
            System.err.println("error: can't read: "+s);
            return;
        }

        try {
            setPresentation(new URL("file:"+f.getAbsolutePath().replace(File.separatorChar, '/')));
        } catch (MalformedURLException ue) {
            ue.printStackTrace();
        }
    }

    public synchronized
    void setPresentation(URL u)
    {
        // The cache and widgetParent are cleared so no widget of the old presentation is returned.
        Presentation p = Presentation.getPresentation(u);
        player.setPresentation(p);
        widgetHash = null;
        widgetParent = null;
    }

    public
    Presentation getPresentation()
    {
        return player.presentation;
    }

    public
    void show(String pres)
    {
        show(pres, true);
    }

    public synchronized
    Hashtable createWidgetsHash()
    {
        // Recording the current presentation makes getWidget's change check keep this prebuilt
        // table instead of discarding it.
        presentation = player.presentation;
        if (presentation == null) return null;
        widgetHash = new Hashtable();
        putWidgets(presentation, widgetHash, null);
        return widgetHash;
    }

    public
    Hashtable flushWidgetsHash()
    {
        // Only the cache is dropped; widgetParent stays, and the next lookup creates an empty
        // table.
        widgetHash = null;
        return null;
    }

    /**
     * Pre-order search: tries the whole path under w, then each child in order, so the first match
     * in child order wins and its container becomes widgetParent.
     */
    Widget searchWidget(Widget w, String first, int dot, String name) {
        Widget found = findWidget(w, first, dot, name);
        if (found != null) {
            widgetParent = w;
            return found;
        }

        for(int i = 0; i < w.nwidgets; i++) {
            found = searchWidget(w.widgets[i], first, dot, name);
            if (found != null) return found;
        }

        return null;
    }

    public
    void show(String s, boolean visible)
    {
        Widget w = getWidget(s);
        if (w != null) w.setVisible(visible);
    }

    public
    PlayerPanel getPlayerPanel()
    {
        return player;
    }

    public
    void addList(String name, ListItemWidget widget)
    {
        ListWidget lw = (ListWidget) getWidget(name);

        if (lw != null) lw.addItem(widget);
    }

    public
    void addSortedList(String name, ListItemWidget widget)
    {
        ListWidget lw = (ListWidget) getWidget(name);

        if (lw != null) lw.addSorted(widget);
    }

    public
    String getText(String name)
    {
        Widget w = getWidget(name);

        return w != null ? w.getText() : null;
    }

    public
    void setText(String name, String text)
    {
        Widget w = getWidget(name);

        if (w != null) {
            w.setText(text);
            // Removes any pending clearText for this widget, so text set after clearText is not
            // blanked later.
            Timer.master.remove(this, w);
        }
    }
}
