package marimba.gui;

/**
 * The DropDownListBoxWidget provides a data entry widget with a drop down menu
 * of choices.  The extension of this class, the SparseDropDownListBoxWidget,
 * provides is an implementation of a DropDownMenu that displays only the
 * objects that are visible at a given time, not all of the choices.
 *
 * @see marimba.gui.TextWidget
 * @see marimba.gui.ButtonWidget
 * @see marimba.gui.SparseDropDownMenu
 */
public
class SparseDropDownListBoxWidget extends DropDownListBoxWidget {
    /**
     * Gets a new menu for this widget.  Creates an instance of an
     * SparseDropDownMenu which displays only the objects that are
     * currently visible in the menu.
     * @see marimba.gui.SparseDropDownMenu
     */
    protected DropDownMenu newDropDown() {
        // Only as many items as fit in the popup are created up front; the rest come from getData
        // as they scroll into view.
        SparseDropDownMenu menu = new SparseDropDownMenu(this, getChoiceCount(),
                                                         !fixedWidth, maxVisible);
        menu.setBackground(hilite);
        menu.setItemFocus(true);
        menu.setOwner(text);
        menu.setMouseUpPopDown(false);
        return menu;
    }

    /**
     * Constructs a dropdown listbox widget.
     */
    public SparseDropDownListBoxWidget() {
        super();
    }
    /**
     * Constructs a dropdown listbox widget.
     * @param label The label of the widget.  Can be null.
     * @param cols The number of columns in the entry area.
     * @param maxVisible The maximum number of items visible.  If zero, automatically determined.
     * @param dispText The format of the data entry area for the widget.
     */
    public SparseDropDownListBoxWidget(String label, int cols, int maxVisible, String dispText) {
        super(label, cols, maxVisible, dispText);
    }
    /**
     * Gets a series of values from the internal list.
     * @param first The first index to return.
     * @param last The last index to return.
     */
    public synchronized String[] getData(int first, int last) {
        // Both bounds are inclusive, so first 3 and last 5 give an array of three values; last
        // below first - 1 makes a negative size and throws.
        String[] data = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            data[i - first] = getChoice(i);
        }
        return data;
    }
}
