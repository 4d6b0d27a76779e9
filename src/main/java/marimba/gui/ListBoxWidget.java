package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * This class represents a combination of a ChoiceWidget and a list
 * (which displays the items in the list.)
 *
 * @see     marimba.gui.Widget
 * @see     marimba.gui.ListItemWidget
 * @see     marimba.gui.ListBoxItemWidget
 */
public class ListBoxWidget extends ChoiceWidget {
    /**
     * fillMode holds one of the fillOptions values: 9 none, 39 content, 40 scrollbar, 26 both.
     * horzmode and vertmode only accept 30, 31 or 32 through their setters.
     */
    public int fillMode = NONE;
    public ListWidget list = null;
    public int horzmode = OPTIONAL;
    public int vertmode = ALWAYS;
    public boolean corner = true;
    public boolean selections = true;

    protected Color scrollbarForeground;
    protected Color scrollbarHilite = new Color(232,232,232);
    protected Color scrollbarBackground;

    protected static Options fillOptions = new Options();
    static {
	fillOptions.add("none", NONE);
	fillOptions.add("content", CONTENT);
	fillOptions.add("scrollbar", SCROLLBAR);
	fillOptions.add("both", 26);
    }

    /**
     * The index is copied into the list only when current actually changed. When the change came
     * from the list's own 701 event, that item is already selected, so select() posts nothing
     * more.
     */
    public void setValue(int val) {
        int oval = current;
        super.setValue(val);
        if (oval != current && list != null) {
            list.setValue(list.getItem(current));
        }
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled != disabled) {
            this.disabled = disabled;
            list.setDisabled(disabled);
        }
    }

    /**
     * Create a new ListBoxWidget with no choices.
     *
     */
    public ListBoxWidget() {
        // newList must run before makeItems, because makeItems fills the list it creates.
        newList();
        makeItems();
    }

    /**
     * Create a new ListBoxWidget with a set of choices.  Extra
     * text on the choices after the '/' is used for the display
     * value in the static part of the ChoiceWidget.
     *
     * @param val   startup value
     * @param choiceList    the list of choices
     * @see         marimba.gui.ChoiceWidget
     */
    public ListBoxWidget(int val, String[] choiceList) {
	super(val, choiceList);
        newList();
        makeItems();
    }

    /**
     * Returns the horizontal scrollbar mode.
     *
     * @see         marimba.gui.ListBoxWidget#setHorzmode
     */
    public int getHorzmode() {
	return horzmode;
    }

    /**
     * Sets the horizontal scrollbar mode.  Values other than 30, 31
     * and 32 are ignored.
     *
     * @see         marimba.gui.ListBoxWidget#getHorzmode
     */
    public void setHorzmode(int mode) {
	if (mode == NEVER || mode == OPTIONAL || mode == ALWAYS) {
	    horzmode = mode;
	    if (list != null) {
		list.setHorzmode(mode);
	    }
	}
    }

    /**
     * Insert a choice at a specified position.
     *
     * @param choice The choice
     * @param i      The position
     * @see         marimba.gui.ChoiceWidget
     */
    public void insertChoiceAt(String choice, int i) {
        super.insertChoiceAt(choice, i);
        // Text after the last '/' is dropped only if something follows it. For example, "Red/R"
        // becomes "Red", but "a/" keeps its slash.
        int slashIndex = choice.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex < choice.length() - 1) {
            choice = choice.substring(0, slashIndex);
        }
        list.addItem(i, new ListBoxItemWidget(choice));
        // An insert shifts later indexes, so the item at current is selected again.
        list.setValue(list.getItem(current));
    }

    /**
     * Sets whether a corner is displayed
     *
     * @param val   if true the corner is displayed
     * @see         marimba.gui.ListBoxWidget#hasCorner
     */
    public void setCorner(boolean val) {
	corner = val;
	if (list != null) {
	    // The widget stays transparent unless both fill modes are on and there is no corner. The
	    // flag is only refreshed once a list exists.
	    transparent = ((fillMode != 26) || corner);
	    list.setCorner(val);
	}
    }

    /**
     * Set all of the choices.  Extra text on the choices after the '/' is
     * used for the display value in the static part of the ChoiceWidget.
     *
     * @param choiceList The choices
     * @param valueList  The values of the choices
     * @see              marimba.gui.ChoiceWidget
     */
    public void setChoices(String[] choiceList, String[] valueList) {
	super.setChoices(choiceList, valueList);
        makeItems();
    }

    /**
     * Returns the list that displays the choices.
     */
    public ListWidget getList() {
	return list;
    }

    /**
     * Scrolls the list so row idx is visible. Rows are font height + 2 tall and start at y = 2.
     * For example, a 14 px font and idx 3 give h = 16 and y = 50. A 5 px margin is added when it
     * still fits in contHeight, otherwise 2.
     */
    public void focus(int idx) {
        int h = getFontMetrics(font).getHeight() + 2;
        // idx is clamped to the choices. With no choices the upper bound is -1, so idx ends at -1.
        idx = Math.max(0, idx);
        idx = Math.min(getChoiceCount() - 1, idx);
        int y = 2 + idx * h;
        if (y + h + 5 < list.contHeight)
            h += 5;
        else
            h += 2;
        list.focusContent(list.tx, y, list.getContWidth(), h);
    }

    /**
     * Takes keyboard focus only when enabled, selectable and holding at least one item.
     */
    public boolean focusInterest() {
        if (!disabled && selections && list.countItems() > 0) {
            return true;
        }
        return false;
    }


    /**
     * The operative event handler of the ListBoxWidget.  Calls super
     * for mouse events.  Handles keyboard events internally.
     *
     * @param e The event
     * @return True if the event was handled
     */
    public boolean handleEvent(Event e) {
        int v;
        if (!disabled && selections) {
            switch (e.id) {
            // Takes focus, then lets ChoiceWidget handle the press. Returns false so the event
            // still counts as unhandled.
            case Event.MOUSE_DOWN:
                requestFocus();
                super.handleEvent(e);
                return false;
            case Event.KEY_ACTION:
                switch(e.key) {
                case Event.HOME:
                    list.setValue(list.getItem(0));
		    focus(0);
                    return true;                 
                case Event.END:
                    // On an empty list v is -1, getItem returns null, and the selection is
                    // cleared.
                    v = list.countItems() - 1;
		    list.setValue(list.getItem(v));
		    focus(v);
		    return true;
		  case Event.DOWN:
		  case Event.RIGHT:
		    // DOWN/RIGHT stop at the last choice and UP/LEFT stop at 0. The list's resulting 701
		    // event updates current in the branch below.
		    v = Math.min(getChoiceCount()-1, current+1);
		    list.setValue(list.getItem(v));
		    focus(v);
		    return true;
		case Event.UP:
		case Event.LEFT:
		    v = Math.max(0, current-1);
		    list.setValue(list.getItem(v));
		    focus(v);
		    return true;
		}
                break;
	    // Repaints the selected item so its focus rectangle appears, then scrolls it into view.
	    case Event.GOT_FOCUS: {
                Widget w = list.selectedItem();
                if (w != null) {
                    w.repaint();
                    focus(getIntegerValue());
                }
                return true;}
	    }
	    if (e.target == list) {
		switch(e.id) {
		  // 701 is the select event the list posts. It syncs current to the list's selected index.
		  case Event.LIST_SELECT:
		    setValue(list.getIntegerValue());
		    return false;
		  case Event.ACTION_EVENT: action(); return true;
		}
	    }
	    return super.handleEvent(e);
	}
	// When disabled or when selections are off, every event is consumed.
	return true;
    }

    /**
     * Get whether selections are allowed.
     *
     * @see         marimba.gui.ListBoxWidget#setSelections
     */
    public boolean getSelections() {
	return selections;
    }

    /**
     * Set whether selections are allowed.
     *
     * @see         marimba.gui.ListBoxWidget#getSelections
     */
    public void setSelections(boolean val) {
	selections = val;
	// Turning selections off also clears the current value.
	if (!val) {
	    setValue(-1);
	}
    }

    protected void newList() {
	list = new ListBoxContent();
        updateList();
    }

    /**
     * Pushes the stored modes, corner, disabled state, colors and selection into the list and adds
     * it as a child. Content fill 0 is set for content/both, and list fill 40 for scrollbar/both,
     * matching setFillMode.
     */
    public void updateList() {
        if (list != null) {
	    list.horzmode = horzmode;
	    list.vertmode = vertmode;
	    list.setCorner(corner);
	    list.setDisabled(isDisabled());
	    list.setScrollbarColors(scrollbarForeground,
				    scrollbarHilite,
				    scrollbarBackground);
            list.setValue(list.getItem(current));
            if (fillMode == CONTENT || fillMode == 26) {
                ((GroupWidget)list.getContent()).setFillMode(SOLID);
            }
            if (fillMode == SCROLLBAR || fillMode == 26) {
                list.setFillMode(SCROLLBAR);
            }
	    add(list);
        }
    }

    /**
     * Get the Options objects for fill modes.  Used by PropertyBoxes.
     */
    public static Options getFillOptions() {
	return fillOptions;
    }

    /**
     * Set the colors of the scrollbar, shadow and background.
     *
     * @param fore  the color of the scrollbar
     * @param hilite        the color of the shadow
     * @param back  the color of the background
     */
    public void setScrollbarColors(Color fore, Color hilite, Color back) {
	scrollbarForeground = fore;
	scrollbarHilite = hilite;
	scrollbarBackground = back;
        updateList();
    }

    public void removeChoiceAt(int i) {
        super.removeChoiceAt(i);
        list.deleteItem(i);
        // If current now lies past the end, getItem returns null and the list selection is
        // cleared.
        list.setValue(list.getItem(current));
    }

    public void clear() {
        setChoices("");
        setValue(-1);
        list.clear();
    }

    public void makeItems() {

        // Old items are removed first so repeated calls do not duplicate entries.
        if (list.countItems() > 0)
            list.clear();

        for (int i = 0; i < choices.length; i++) {
            ListItemWidget w =new ListBoxItemWidget(choices[i]);
            list.addItem(w);
            // Selects the item for the current choice so the list matches the choice value.
            if (current == i) w.select();
        }
        layout();

    }

    public int getFillMode() {
        return fillMode;
    }

    /**
     * Set the fill mode.
     *
     * @param mode the fill mode
     */
    public void setFillMode(int mode) {
        // Fill mode mapping: 9 fills neither, 39 sets the content group to 0, 40 sets the list to
        // 40, and 26 does both. An unlisted mode changes no fill but is still stored.
        GroupWidget gw = ((GroupWidget)list.getContent());
	if (fillMode != mode) {

	    switch(mode) {
	      case NONE:
                gw.setFillMode(NONE);
		list.setFillMode(NONE);
		break;
	      case CONTENT:
                gw.setFillMode(SOLID);
		list.setFillMode(NONE);
		break;
	      case SCROLLBAR:
                gw.setFillMode(NONE);
		list.setFillMode(SCROLLBAR);
		break;
	      case 26:
                gw.setFillMode(SOLID);
		list.setFillMode(SCROLLBAR);
		break;
              default:
                break;
	    }
	    fillMode = mode;
            transparent = ((fillMode != 26) || corner);
	    repaint();
	}

    }

    /**
     * Set the vertical scrollbar mode.  Values other than 30, 31
     * and 32 are ignored.
     *
     * @param val   the mode
     * @see marimba.gui.ListBoxWidget#getVertmode
     */
    public void setVertmode(int val) {
	if (val == NEVER || val == OPTIONAL || val == ALWAYS) {
	    vertmode = val;
	    if (list != null) {
		list.setVertmode(val);
	    }
	}
    }

    /**
     * Get the vertical scrollbar mode.
     *
     * @return the mode
     * @see marimba.gui.ListBoxWidget#setVertmode
     */
    public int getVertmode() {
	return vertmode;
    }

    /**
     * Get whether this ListBoxWidget has a corner.
     * @returns true if there is a corner
     * @see marimba.gui.ListBoxWidget#setCorner
     */
    public boolean hasCorner() {
	return corner;
    }

    public void getProperties(PropertyList props) {
	super.getProperties(props);
	props.setColor("scrollbarForeground", scrollbarForeground, null);
	props.setColor("scrollbarHilite", scrollbarHilite, null);
	props.setColor("scrollbarBackground", scrollbarBackground, null);
	props.setBoolean("selections", selections, true);
	props.setOption("fillmode", fillOptions, fillMode, NONE);
	props.setOption("horizontal", ScrollingContainerWidget.horzOptions,
			horzmode, OPTIONAL);
	props.setOption("vertical", ScrollingContainerWidget.vertOptions,
			vertmode, ALWAYS);
	props.setBoolean("corner", corner, false);
    }
    public void setProperties(PropertyList props) {
        super.setProperties(props);
        scrollbarForeground = props.getColor("scrollbarForeground", null);
	scrollbarHilite = props.getColor("scrollbarHilite", null);
	scrollbarBackground = props.getColor("scrollbarBackground", null);
	setSelections(props.getBoolean("selections", true));
	// Fields are set directly because newList below rebuilds the list from them. Selections go
	// through the setter so that turning them off clears the value.
	fillMode = props.getOption("fillmode", fillOptions, NONE);
	horzmode = props.getOption("horizontal", ScrollingContainerWidget.horzOptions, OPTIONAL);
	vertmode = props.getOption("vertical", ScrollingContainerWidget.vertOptions, ALWAYS);
	corner = props.getBoolean("corner", false);
        transparent = ((fillMode != 26) || corner);
        newList();
        makeItems();
    }

    /**
     * The list fills this widget's bounds.
     */
    public void layout() {
	list.setBounds(0, 0, width, height);
    }

    /**
     * Fixed at 100x100 whatever the number of choices.
     */
    public Dimension getPreferredSize() {
	return new Dimension(100,100);
    }
}
