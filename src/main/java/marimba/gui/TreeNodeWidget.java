package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * TreeNodeWidget is a tree=structured, heirarchical list.
 */

public 
class TreeNodeWidget extends GroupWidget {
	/**
	 * INDENT1 is the x of the vertical connector line. INDENT2 is the x where child nodes start.
	 */
	protected static final int INDENT1 = 8;
	protected static final int INDENT2 = 16;
	
	/*@visd*/ protected Image img;
	/*@visd*/ protected Image expandImg;
	protected TreeWidget tree = null;
	public 	String src;
	/*@visd*/ protected String expandSrc;
	public 	String label;
	public 	boolean collapsed;
	public 	boolean selected;
	
	/**
	  * Invalidates TreeNodeWidgets. Since this can affect
	  * their parent, call this if adding or removing TreeNodeWidgets
	  * from a parent branch. 
	  */
	public void invalidate() {
		// Propagation stops at nodes that are already invalid, so a chain of invalidations walks
		// up each ancestor only once.
		if(valid) {
			super.invalidate();
			Widget parent = this.parent;
			// A parent branch's size depends on its children's layout, so it must be laid out
			// again too.
			if(parent instanceof TreeNodeWidget) {
				parent.invalidate();
			}
		}
	}
	
	/**
	  * Sets the selected state of the TreeNodeWidget.
	  */

	public void setSelected(boolean selected) {
		select(selected);
	}
	
	/**
	  * Find the selected TreeNodeWidget. If non is found, <code>null</code> is returned.
	  */
	public TreeNodeWidget getSelected() {
		if(isSelected()) {
			return this;
		}
		// Depth-first search that checks this node before its children and scans children from
		// last to first. It returns the first selected node it finds.
		for(int i = nwidgets; i-- > 0; ) {
			if(widgets[i] instanceof TreeNodeWidget) {
				TreeNodeWidget n = (((TreeNodeWidget)widgets[i]).getSelectedNode());
				if(n != null) {
					return n;
				}
			}
		}
		return (TreeNodeWidget)null;
	}
	
	/**
	 * Paint the label of the TreeNodeWidget.
	 */
	
	public void paintLabel(Graphics g) {
		String text = (String)getKey(label);
		
		if(text != null) {
			FontMetrics fm = getFontMetrics(font);
			int h = getLabelHeight();
			int x = 0;
			
			// leave room for the icon
			if(src != null || img != null || (!isCollapsed() && (expandSrc != null || expandImg != null))) {
				// 20 pixels are reserved on the left for the icon when one will be drawn.
				x = 20;
			}
			
			int w = fm.stringWidth(text);
			if(selected) {
				g.setColor(getSelBackground());
				g.fillRect(x-1, 1, w+3, h-2);
				g.setColor(getSelForeground());
			}
			else {
				g.setColor(foreground);
			}
			g.setFont(font);
			g.drawString(text, x, fm.getAscent() + 1);
			
			if (hasFocus()) {
				g.setColor(getSelFocusColor());
				Dash.drawFocusRect(g, x-1, 1, w+3, h-2);
			}
		}
	}
	
	/**
	  * Adds a sub-branch to this branch. 
	  */
	public void add(TreeNodeWidget item) {
		// New children take on this branch's collapsed state and share its TreeWidget reference.
		item.setVisible(!isCollapsed());
		item.setTreeWidget(getTreeWidget());
		super.add(item);
	}

	/**
	  * Expands the branch and all its children.
	  */
	public void expandAll() {
		// Expands every descendant but leaves this node's own state unchanged.
		collapseAll(false);
	}
	
	/**
	  * Returns the all the nodes within and including this node as a vector.
	  *
	  * @see #getAllNodes(java.util.Vector)
	  */
	public Vector getAllNodes() {
		Vector v = new Vector();
		getAllNodes(v);
		return v;
	}
	
	/**
	  * This method appends all the nodes in the tree to a vector that are contained in and including
	  * this node.
	  *
	  * @see #getAllNodes()
	  */
	protected void getAllNodes(Vector v) {
		v.addElement(this);
		for(int i = 0 ; i < nwidgets; i++) {
			Widget nextWidget = widgets[i];
			if(nextWidget instanceof TreeNodeWidget) {
				TreeNodeWidget n = (TreeNodeWidget)nextWidget;
				n.getAllNodes(v);
			}
		}
	}

	public void collapse() {
		setCollapsed(true);
	}
	
	public void collapse(boolean c) {
		// Does nothing when the state is unchanged, so it also stops the recursive ancestor walk
		// below.
		if(collapsed == c) {
			return;
		}
		
		if (c) { 
		    Vector v = getNodes();
		    TreeNodeWidget selected = getSelectedNode();

		    // When a collapse would hide the selected node, the selection moves to this node
		    // instead. getNodes includes this node itself.
		    if (v != null && selected != null && v.contains(selected)) {
			setSelected(true);
			focus();
			// give keyboard focus to the node that was just collapsed
			requestFocus();
		    }
		}
		else if (!hasChildren()) {
			// A node with no children can never be expanded.
			c = true;
		}
		
		collapsed = c;
		
		for(int i = nwidgets; i-- > 0; ) {
			widgets[i].setVisible(!c);
		}
		
		if (parent != null) {
			parent.repaint();

			Vector v = getNodes();
			// getNodes always contains at least this node. The last visible descendant is focused
			// first, then this node.
			if (v.size() > 0 && getTreeWidget() != null) {
			    getTreeWidget().focus((TreeNodeWidget)v.lastElement());
			}
			focus();
		}

		if(!c) {
			// uncollapse all my ancestors
			Widget pparent = parent;
			// Expanding a node also expands every TreeNodeWidget above it, so the node becomes
			// reachable.
			while(pparent instanceof TreeNodeWidget) {
				((TreeNodeWidget)pparent).setCollapsed(false);
				pparent = pparent.parent;
			}
		}
	}
	
	
	public void focus() {
		TreeWidget treeWidget = getTreeWidget();
		if (treeWidget != null) {
			// The tree and parent are validated before focusing so the node's position reflects
			// the current layout.
			treeWidget.validate();
			Widget w = parent;
			if (w != null) {
				w.validate();
			}
			treeWidget.focus(this);
		}
	}
	
	/**
	  * Sets the branch to be selected.
	  */

	public void select() {
		setSelected(true);
	}
	


	/**
	  * Sets the state of the TreeNodeWidget as selected.
	  *
	  * @see #getSelectedNode() 
	  */
	 
	public void select(boolean s) {
		if(selected == s) {
			return;
		}

		if (s) {
			// Only one node per tree is selected: any other selected node is deselected first.
			TreeNodeWidget n = getRoot().getSelectedNode();
			if(n != null && (TreeNodeWidget)n != this) {
				n.setSelected(false);
			}
		}		

		selected = s;
		repaint();
		Widget tree = getTreeWidget();
		// Selection events are posted to the enclosing TreeWidget when there is one, and to this
		// node otherwise.
		if(tree != null) {
			tree.postEvent(new Event(tree, selected ? Event.LIST_SELECT : Event.LIST_DESELECT, getText()));
		}
		else {
			postEvent(new Event(this, selected ? Event.LIST_SELECT : Event.LIST_DESELECT, getText()));
		}
	}
	
	/**
	  * Returns the immediate sub-branches of the node. 
	  *
	  * @see #getAllNodes() 
	  */
	public Vector getChildren() {
		Vector v = new Vector();
		for(int i = 0; i < nwidgets; i++) {
			Widget w = widgets[i];
			if(w instanceof TreeNodeWidget) {
				v.addElement(w);
			}
		}
		return v;
	}
	
	/**
	  * Sets the expanded icon.
	  *
	  * @see #getExpandSrc() 
	  */
	public void setExpandImage(Image image) {
		expandSrc = null;
		expandImg = image;
		if(isShowing()) {
			repaint();
		}
	}
	
	/**
	  * Returns the height of the label.
	  * The label height is defined as the height of the label's font plus 4 pixels. 
	  */
	public int getLabelHeight() {
		if(label != null) {
			FontMetrics fm = getFontMetrics(font);
			return fm.getHeight() + 4;
		}
		// A node without a label has no label row, and its children start at y 0.
		return 0;
	}

	public String getSrc() {
		return getImage();
	}

	public void setSrc(String s) {
		setImage(s);
	}
	
	public void start() {
		// Images are loaded lazily. Clearing img or expandImg in the setters makes this reload
		// them.
		if(img == null && src != null) {
			img = getImage(src);
			new ImageLoader(img);
			repaint();
		}
		if(expandImg == null && expandSrc != null) {
			expandImg = getImage(expandSrc);
			new ImageLoader(expandImg);
			repaint();
		}
	}
	
	/**
	  * Checks to see if this TreeNodeWidget is the root.
	  * If <code>true</code> is returned, it is a root.
	  * If <code>false</code> is returned, it is not a root.
	  */
	public boolean isRoot() {
		if(getRoot() != this) {
			return false;
		}
		return true;
	}
	
	/**
	  * Gets the collapsed icon as a URL.
	  *
	  * @see #setImage(java.lang.String)
	  */
	public String getImage() {
		return src;
	}
	
	/**
	  * Sets the collapsed icon from a URL.
	  *
	  * @see #getImage() 
	  */
	public void setImage(String url) {
		src = url;
		img = null;
		if(isShowing()) {
			start();
			repaint();
		}
	}

	/**
	  * Sets the collapsed icon as an image.
	  */
	public void setImage(Image image) {
		src = null;
		img = image;
		if(isShowing()) {
			repaint();
		}
	}

	public void paintIcon(Graphics g) {
		Image icon = null;
		// The expanded icon is used only while the node is open. Otherwise the collapsed icon is
		// used.
		if(expandImg != null && !isCollapsed()) {
			icon = expandImg;
		}
		else {
			icon = img;
		}
		
		if(icon != null) {
			int w = icon.getWidth(this);
			int h = icon.getHeight(this);
			
			// Nothing is drawn until the image reports its size. The icon is centred in the label
			// row, e.g. label height 20 and icon height 16 give y = 2.
			if(w > 0 && h > 0) {
				g.drawImage(icon, 0, (getLabelHeight() - h) / 2, this);
			}
		}
	}
	
	/**
	  * Finds the upper TreeWidget of this TreeNodeWidget, if any.
	  *
	  * @see #setTreeWidget(marimba.gui.TreeWidget)
	  */
	public TreeWidget getTreeWidget() {
		// The lookup is cached once found. While no TreeWidget ancestor exists, tree stays null
		// and the search repeats on each call.
		if(tree == null) {
			Widget w = parent;
			while(w != null) {
				if(w instanceof TreeWidget)
					break;
				w = w.parent;
			}
			tree = (TreeWidget)w;
		}
		return tree;
	}
	
	/**
	  * Sets the reference to the TreeWidget which this TreeNodeWidget is part.
	  */
	public void setTreeWidget(TreeWidget tw) {
		tree = tw;
	}

	/**
	  * Collapses the TreeNodeWidget.
	  */
	public void setCollapsed(boolean c) {
		collapse(c);
	}

	/**
	  * Causes the TreeNodeWidget to be laid out.
	  */
	public void layout() {
		int w = getLabelWidth();
		int h = getLabelHeight();
		
		// A collapsed node is sized to its label row only.
		if(collapsed) {
			for(int i = 0; i <  nwidgets; i++) {
				widgets[i].hide();
			}
		}
		else {
			for(int i = 0; i <  nwidgets; i++) {
				Widget nextWidget = widgets[i];
				nextWidget.validate();
				// Children are stacked below the label at INDENT2, and the width grows to fit the
				// widest child plus the indent.
				nextWidget.setLocation(INDENT2, h);
				h += nextWidget.height;
				w = Math.max(w, nextWidget.width + INDENT2);
			}
		}
		setSize(w, h);
	}
	
	public void paramString(StringBuffer param) {
		super.paramString(param);
		if(label != null) {	
			param.append(",label=");
			param.append(label);
		}
		if(src != null) {
			param.append(",src=");
			param.append(src);
		}
		if(hasChildren()) {
			param.append(",children");
		}
		if(isCollapsed()) {
			param.append(",collapsed");
		}
	}
	
	/**
	  * Indicates whether the tree node is collapsed.
	  *
	  * @return Returns <code>true</code> if the tree node is collapsed and <code>false</code>
	  * otherwise.
	  * @see #isSelected() 
	  */
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	  * Gets the expanded icon as a URL. This is the image resource for the
	  * icon displayed then the node is expanded.  
	  *
	  * @see #setExpandSrc(java.lang.String)
	  */
	public String getExpandSrc() {
		return expandSrc;
	}
	
	/**
	  * Constructor. Creates a new TreeNodeWidget with the default 
	  * label "node".
	  *
	  * @see #TreeNodeWidget(java.lang.String)
	  * @see #TreeNodeWidget(java.lang.String, java.lang.String)
	  */
	public TreeNodeWidget() {
		this("node");
	}
	
	/**
	  * Constructor. Creates a new TreeNodeWidget with the specified label.
	  *
	  * @see #TreeNodeWidget()
	  * @see #TreeNodeWidget(java.lang.String, java.lang.String)
	  */
	public TreeNodeWidget(String label) {
		this(label, "folder.gif");
	}
	
	/**
	  * Constructor. Creates a new TreeNodeWidget with the specified label and the given image.
	  *
	  * @see #TreeNodeWidget()
	  * @see #TreeNodeWidget(java.lang.String)
	  */
	public TreeNodeWidget(String label, String src) {
		this.label = label;
		this.src = src;
		lineMode = NONE;
		fillMode = NONE; 
		collapsed = false;
		invalidate();
	}


	/**
	  * Expands the TreeNodeWidget.
	  */
	public void expand() {
		setCollapsed(false);
	}
		
	/**
	  * Adds a child TreeNodeWidget to this node, sorted by key.
	  */
	public void addSorted(TreeNodeWidget item) {
		String k = item.key();
		if(k != null) {
			int i = nwidgets;
			// Scans from the end and inserts after the last child whose key sorts lower. Equal
			// keys therefore go before existing ones, and an item smaller than all keys goes
			// first.
			for (; i-- > 0; ) {
				if(widgets[i] instanceof TreeNodeWidget
				   &&
				   k.compareTo(((TreeNodeWidget)widgets[i]).key()) > 0) {
					content.add(i+1, item);
					return;
				}
			}
			add(0, item);
		}
		else {
			// Items with a null key are appended at the end.
			add(item);
		}
	}

	/**
	  * Indicates whether this TreeNodeWidget is selected.
	  * @return Returns <code>true</code> if this node is selected and <code>false</code>
	  * otherwise.
	  *
	  * @see #setSelected(boolean) 
	  * @see #isCollapsed() 
	  */
	public boolean isSelected() {
		return selected;
	}

	/**
	  * Finds the selected node in the tree.
	  *
	  * @return Returns the selected node, if there is one and <code>null</code>
	  * otherwise 
	  *
	  * @see #setSelected(boolean) 
	  * @see #getAllNodes() 
	  */
	public TreeNodeWidget getSelectedNode() {
		return getSelected();
	}

	/**
	  * Sets the icon image which appears when the TreeNodeWidget is expanded.
	  *
	  * @see #getExpandSrc() 
	  */
	public void setExpandSrc(String url) {
		expandSrc = url;
		expandImg = null;
		if(isShowing()) {
			start();
			repaint();
		}
	}
	
	public void paint(Graphics g, int xx, int yy, int w, int hh) {
		int h = getLabelHeight();
		if(yy < h) {
			paintIcon(g);
			paintLabel(g);
		}
		
		if(collapsed) {
			return;
		}
		
		// d is one row height. The connector for each child meets the middle of that child's label
		// row.
		int d = getFontMetrics(font).getHeight() + 4;
		int x = INDENT1;
		
		Dash dash = Dash.getDash(2, 1, (Color)null, Color.gray);
		// Nothing below the label is drawn when the clip area ends above the children.
		if(h > yy+hh) {
			return;
		}
		if(nwidgets > 0) {
			dash.dashLine(g, x, h, x, widgets[nwidgets-1].y + (d/2));
		}

		for(int i = 0; i < nwidgets; i++) {
			Widget nextWidget = widgets[i];
			int y = nextWidget.y + (d/2);
			// Rows more than 5 pixels outside the clip area are skipped, leaving room for the 8x8
			// expander box.
			if(y + 5 >= yy) {
				if(y > yy + hh + 5) {
					break;
				}
				dash.dashLine(g, x, y, INDENT2, y);
				if(nextWidget instanceof TreeNodeWidget) {
					TreeNodeWidget n = (TreeNodeWidget)nextWidget;
					if(n.hasChildren()) {
						g.setColor(Color.gray);
						g.drawRect(x-4, y-4, 8, 8);
						g.setColor(hilite);
						g.fillRect(x-3, y-3, 7, 7);
						g.setColor(foreground);
						g.drawLine(x-2, y, x+2, y);
						
						// The box shows a minus when expanded and a plus when collapsed.
						if(n.isCollapsed()) {
							g.drawLine(x, y-2, x, y+2);
						}
					}
				}
			}
		}
	}

	/**
	  * Finds the uppermost TreeNodeWidget of this TreeNodeWidget. 
	  *
	  * @see #setTreeWidget(marimba.gui.TreeWidget)
	  */
	public TreeNodeWidget getRoot() {
		if(getTreeWidget() != null) {
			return getTreeWidget().getRoot();
		}
		
		TreeNodeWidget root = this;
		while(root.parent instanceof TreeNodeWidget) {
			root = (TreeNodeWidget)root.parent;
		}
		return root;
	}
	
	public String key() {
		return getText();
	}

	public boolean focusInterest() {
		return selected;
	}

	
	/*
	 * Returns the width of the label.
	 */
	public int getLabelWidth() {
		String text = (String)getKey(label, false);
		int w;
		
		// 25 pixels cover the icon and the gap before the text.
		w = 25;
		if(text != null) {
			FontMetrics fm = getFontMetrics(font);
			w += fm.stringWidth(text);
		}
		return w;
	}
	
	protected void gotoNextNode() {
		Vector nodes = getRoot().getNodes();
		// Navigation follows visible nodes in display order from the root. At either end it does
		// nothing.
		int idx = nodes.indexOf(this);
		if(idx >= 0 && idx < nodes.size()-1) {
			TreeNodeWidget node = (TreeNodeWidget)nodes.elementAt(idx+1);
			node.focus();
			node.setSelected(true);
			node.requestFocus();
		}
	}
	
	protected void gotoPreviousNode() {
		Vector nodes = getRoot().getNodes();
		int idx = nodes.indexOf(this);
		if(idx > 0) {
			TreeNodeWidget node = (TreeNodeWidget)nodes.elementAt(idx-1);
			node.focus();
			node.setSelected(true);
			node.requestFocus();
		}
	}
	
	/**
	  * Collapses the TreeNodeWidget and its children.
	  */
	public void collapseAll() {
		collapseAll(true);
	}
	
	public void getProperties(PropertyList props) {
		super.getProperties(props);
		props.setBoolean("collapsed", collapsed, false);
		props.setString("label", label, null);
		props.setURL("image", src, null);
		props.setURL("expandImage", expandSrc, null);
	}
	
	public void setProperties(PropertyList props) {
		super.setProperties(props);
		// super.setProperties runs first so that hasChildren sees the restored children. A
		// childless node is always stored as collapsed.
		if(!hasChildren()) {
			setCollapsed(true);
		}
		else {
			setCollapsed(props.getBoolean("collapsed", false));
		}
		label = props.getString("label", null);
		src = props.getURL("image", null);
		expandSrc = props.getURL("expandImage", null);
		// A "src" property takes priority over "image".
		String isrc = props.getURL("src", null);
		if(isrc != null) {
			src = isrc;
		}
		// Images are cleared so that start() reloads them from the new URLs.
		img = null;
		expandImg = null;
	}
	
	/**
	  * Gets all visible descendent nodes of this node (and this one) as a vector.
	  * If there are no such nodes, then this node is the only node added to the vector.
	  */
	public Vector getNodes() {
		Vector v = new Vector();
		getNodes(v);
		return v;
	}
	
	/**
	  * Removes all the child nodes in the TreeNodeWidget.
	  */
	public void clear() {
		// Removes from the end so that removals do not shift the indices still to be visited.
		for(int i = nwidgets; i-- > 0; ) {
			Widget w = widgets[i];
			if(w instanceof TreeNodeWidget) {
				remove(w);
			}
		}
	}
	

	protected void getNodes(Vector v) {
		v.addElement(this);
		for(int i = 0; i < nwidgets; i++) {
			Widget nextWidget = widgets[i];
			// Hidden children are skipped, so a collapsed subtree contributes only its own node.
			if(nextWidget instanceof TreeNodeWidget && nextWidget.isVisible()) {
				TreeNodeWidget n = (TreeNodeWidget)nextWidget;
				n.getNodes(v);
			}
		}
	}

	/**
	 * Collapses all the children of the TreeNodesWidget.
	 */
	public void collapseAll(boolean collapse) {
		// Applies to descendants only, not to this node.
		for(int i = nwidgets; i-- > 0; ) {
			if(widgets[i] instanceof TreeNodeWidget) {
				TreeNodeWidget node = (TreeNodeWidget)widgets[i];
				node.setCollapsed(collapse);
				node.collapseAll(collapse);
			}
		}
	}

	/**
	  * Fires an action by the TreeNodeWidget.
	  */
	public void action() {
		if(hasChildren()) {
			setCollapsed(!isCollapsed());
		}
		else {
			super.action();
		}
	}

	/**
	  * Indicates whether this node has any children.
	  * If <code>true</code> is returned, then it has children.
	  */
	public boolean hasChildren() {
		if(nwidgets <= 0) {
			return false;
		}
		return true;
	}
	
	public boolean handleEvent(Event evt) {
		switch(evt.id) {
		case Event.MOUSE_DOWN:
			// A click in the label row selects the node, and a double click also runs action().
			if(evt.y < getLabelHeight()) {
                setSelected(true);
				requestFocus();
                if (evt.clickCount > 1) {
                    action();
                }
                return false;
			}
			
			// A click left of INDENT2 below the label toggles the expander of the child row it
			// falls in.
			if(evt.x < INDENT2) {
				for(int i = 0; i < nwidgets; i++) {
					Widget nextWidget = widgets[i];
					if(evt.y >= nextWidget.y && evt.y < nextWidget.y + nextWidget.height) {
						if(nextWidget instanceof TreeNodeWidget) {
							TreeNodeWidget node = (TreeNodeWidget)nextWidget;
							if(node.hasChildren()) {
								if(node.isCollapsed()) {
									node.expand();
									postEvent(new Event(node, EXPAND_EVENT, null));
								}
								else {
									node.setCollapsed(true);
									postEvent(new Event(node, COLLAPSE_EVENT, null));
								}
							}
						}
						break;
					}
				}
			}
			return false;
			
		case Event.KEY_PRESS:
			switch(evt.key) {
			case Event.ENTER:
				if (selected) {
					action();
				}
				return true;
			default:
				return super.handleEvent(evt);
			}
			
		case Event.KEY_ACTION:
			switch(evt.key) {
			case Event.DOWN:
				gotoNextNode();
				return true;
			case Event.UP:
				gotoPreviousNode();
				return true;
			// RIGHT expands a collapsed node. If the node is already open, it moves to the first
			// child node.
			case Event.RIGHT:
				if(isCollapsed() && hasChildren()) {
					expand();
					postEvent(new Event(this, EXPAND_EVENT, null));
				}
				else if(hasChildren()) {
					for(int i = 0; i < nwidgets; i++) {
						if(widgets[i] instanceof TreeNodeWidget) {
							TreeNodeWidget node = (TreeNodeWidget)widgets[i];
							node.focus();
							node.setSelected(true);
							node.requestFocus();
							return true;
						}
					}
				}
				return true;
			case Event.LEFT:
			    // LEFT collapses an open node. Otherwise it moves to the parent node.
			    if(isCollapsed() || !hasChildren()) {
					if(parent instanceof TreeNodeWidget) {
						TreeNodeWidget node = (TreeNodeWidget)parent;
						node.focus();
						node.setSelected(true);
						node.requestFocus();
					}
				}
				else {
					setCollapsed(true);
					postEvent(new Event(this, COLLAPSE_EVENT, null));
				}
				return true;
			}
			break;
			
		case Event.GOT_FOCUS:
			// When the tree hides its root, focus on the root passes to the next visible node.
			if (isRoot() && getTreeWidget() != null && !getTreeWidget().showRoot) {
				gotoNextNode();
				return true;
			}
		}
		
		return super.handleEvent(evt);
	}
	

	/**
	  * Returns the text held in the TreeNodeWidget
	  */
	public String getText() {
		return (String)getKey(label);
	}
	
	/**
	  * Sets the text held in the TreeNodeWidget
	  */
	public void setText(String text) {
		// The node is invalidated only when the label actually changes.
		if(text == null) {
			if(this.label != null) {
				this.label = null;
				invalidate();
				repaint();
			}
		}
		else if(!text.equals(label)) {
			this.label = text;
			invalidate();
			repaint();
		}
	}

}
