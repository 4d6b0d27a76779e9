/*
 * Shows a scrolling tree whose content group holds the top-level TreeNodeWidget children, and acts
 * as that group's layout manager by stacking the children vertically and reporting their extent as
 * the scrollable content size. Selection, root lookup, node listing, expand and collapse all walk
 * the content's children and delegate to each tree node. Hiding the root clears its label and
 * saves it in rootLabel; showing it again puts that label back. The first GOT_FOCUS selects the
 * first visible node and sets hadFocus, after which focusInterest stops asking for focus.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Font;
import java.util.Vector;

import marimba.persist.PropertyList;

// The widget can either have the root node explicitly displayed (showRoot = true)
// or hidden (showRoot = false).

public
class TreeWidget
        extends ScrollingContainerWidget
        implements WidgetLayoutMgr
{
    public static final Font font1 = new Font("Dialog", Font.PLAIN, 12);
    public static final Font font2 = new Font("Dialog", Font.ITALIC, 12);

    /**
     * Assigning this field directly skips the label save and restore that setShowRoot performs.
     */
    public boolean showRoot = true;

    /**
     * Set on the first GOT_FOCUS and never cleared in this class, so focusInterest returns false
     * from then on.
     */
    protected boolean hadFocus = false;
    /**
     * Label given back to the root when it is shown again; the initial "Root" is used only if the
     * flag was turned off without going through setShowRoot.
     */
    protected String rootLabel = "Root";

    public
    void setShowRoot(boolean showRoot)
    {
        // Returning early on no change keeps a second hide from overwriting the saved label with
        // null.
        if (showRoot == this.showRoot) return;

        TreeNodeWidget root = getRoot();

        if (root != null)
        {
            if (showRoot)
            {
                // showing root node
                root.label = rootLabel;
                // The label change alters the node's size, so it is laid out again.
                root.layout();
            }
            else
            {
                // hiding root node
                rootLabel = root.label; // save old root label
                // The root stays in the tree; only its label is removed.
                root.label = null;
                root.layout();
            }
        }

        // The flag changes even when there is no root yet, but roots added later keep whatever
        // label they already have.
        this.showRoot = showRoot;
    }

    public
    TreeNodeWidget getSelected()
    {
        // Scans the children from last to first and returns the first non-null selection, so if
        // several top-level nodes report one, the later child wins; with none it returns null.
        for (int i = content.nwidgets; --i >= 0; )
        {
            if (content.widgets[i] instanceof TreeNodeWidget)
            {
                TreeNodeWidget node = ((TreeNodeWidget)content.widgets[i]).getSelectedNode();
                if (node != null) return node;
            }
        }

        return null;
    }

    public
    TreeNodeWidget getSelectedNode()
    {
        return getSelected();
    }

    public
    void add(TreeNodeWidget widget)
    {
        // The node is given its owning tree before it joins the content group.
        widget.setTreeWidget(this);
        content.add(widget);
    }

    public
    void expandAll()
    {
        // Expanding is the same walk as collapsing, with the collapse flag false.
        collapseAll(false);
    }

    public
    void focus(TreeNodeWidget widget)
    {
        // Get location of node relative to the content
        int x = widget.x, y = widget.y;
        // Adds each ancestor's position plus its tx/ty translation until the content group is
        // reached. For example, a node at y=10 inside a parent at y=40 with ty=0 ends at y=50. A
        // node whose parent chain hits null before the content group leaves the scroll position
        // unchanged.
        for (Widget p = widget.parent; p != content; p = p.parent)
        {
            if (p == null)
            {
                return;
            }
            x += p.x + p.tx;
            y += p.y + p.ty;
        }

        // If no horizontal scrolling, don't worry about the node's x location
        if (horzmode == Widget.NEVER) x = 0;

        // Scroll to the specified location
        focusContent(x, y, 1, Widget.NEVER);
    }

    public
    TreeNodeWidget getRoot()
    {
        // Takes the last TreeNodeWidget child of the content, climbs while its parent is also a
        // TreeNodeWidget, and then stops; it returns null when there are no tree nodes.
        TreeNodeWidget root = null;
        for (int i = content.nwidgets; --i >= 0; )
        {
            if (content.widgets[i] instanceof TreeNodeWidget)
            {
                root = (TreeNodeWidget)content.widgets[i];

                while (root.parent instanceof TreeNodeWidget)
                {
                    root = (TreeNodeWidget)root.parent;
                }
                break;
            }
        }
        return root;
    }

    public
    Vector getAllNodes()
    {
        // Every top-level node appends its nodes to the one shared vector, in child order.
        Vector v = new Vector();

        for (int i = 0; i < content.nwidgets; i++)
        {
            Widget w = content.widgets[i];

            if (w instanceof TreeNodeWidget)
            {
                ((TreeNodeWidget) w).getAllNodes(v);
            }
        }
        return v;
    }

    public
    boolean focusInterest() {
        // Wants focus only before it has ever had focus and while nothing is selected.
        if (hadFocus) return false;
        if (getSelectedNode() != null) return false;
        else return true;
    }

    protected
    Widget newContent() {
        // Registering this widget as layoutMgr is what routes the group's layout to layout(Widget)
        // below.
        GroupWidget widget = new GroupWidget();
        widget.lineMode = Widget.LOWERED;
        widget.layoutMgr = this;

        return widget;
    }

    public
    boolean getShowRoot() {
        return showRoot;
    }

    public
    void collapseAll()
    {
        collapseAll(true);
    }

    public
    void getProperties(PropertyList p) {
        super.getProperties(p);
        // The default of true here matches the default that setProperties reads back.
        p.setBoolean("showRoot", showRoot, true);
    }

    public
    void setProperties(PropertyList p) {
        super.setProperties(p);
        // Goes through setShowRoot so the root's label is hidden or restored, not just the flag
        // set.
        setShowRoot(p.getBoolean("showRoot", true));
    }

    public
    void collapseAll(boolean doit)
    {
        // The flag passes unchanged to every top-level node: true collapses and false expands.
        for (int i = content.nwidgets; --i >= 0; )
        {
            if (content.widgets[i] instanceof TreeNodeWidget)
            {
                ((TreeNodeWidget)content.widgets[i]).collapseAll(doit);
            }
        }
    }

    public
    Vector getNodes()
    {
        // Unlike getAllNodes, top-level nodes that are not visible are skipped entirely.
        Vector v = new Vector();

        for (int i = 0; i < content.nwidgets; i++)
        {
            Widget w = content.widgets[i];

            if (w instanceof TreeNodeWidget && w.isVisible())
            {
                ((TreeNodeWidget) w).getNodes(v);
            }
        }
        return v;
    }

    public
    void clear() {
        // Walking backwards keeps the indices of children not yet visited valid if remove shifts
        // later entries down; children that are not tree nodes stay.
        for (int i = content.nwidgets; --i >= 0; ) {
            Widget w = content.widgets[i];
            if (w instanceof TreeNodeWidget) {
                content.remove(w);
            }
        }
    }

    // WidgetLayoutMgr implementation ---------------------------------------
    public
    void layout(Widget parent) {
        // An empty group reports a zero content size.
        if (parent.nwidgets == 0) {
            setContentSize(0,0);
            return;
        }
        // Children are placed at a 4-pixel inset, each directly below the last. For example,
        // heights 20 and 30 with widths 100 and 80 end at y=54 and give a content size of (108,
        // 58).
        int x = 4;
        int y = 4;
        int maxx = 0;
        for (int i = 0; i < parent.nwidgets; i++) {
            Widget w = parent.widgets[i];
            w.setLocation(x, y);
            // Validating before reading height and width lets each child settle its size first.
            w.validate();
            y += w.height;
            maxx = Math.max(w.width, maxx);
        }
        setContentSize(maxx + 8, y + 4);
    }


    public
    boolean handleEvent(Event e)
    {
        switch (e.id)
        {
            // Picks the first visible tree node in child order, scrolls it into view, selects it
            // and gives it focus; the event is consumed even when no node is found.
            case Event.GOT_FOCUS:   // focus and select the first visible node
                hadFocus = true;
                TreeNodeWidget firstNode = null;
                for (int i = 0; i < content.nwidgets; i++)
                {
                    Widget w = content.widgets[i];
                    if (w instanceof TreeNodeWidget && w.isVisible())
                    {
                        firstNode = (TreeNodeWidget)w;
                        break;
                    }
                }

                if (firstNode != null)
                {
                    firstNode.focus();
                    firstNode.select();
                    firstNode.requestFocus();
                }
                return true;

            default:
                return super.handleEvent(e);
        }
    }
}
