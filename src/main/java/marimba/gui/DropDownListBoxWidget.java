package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * A choice widget shown as a read-only DropDownTextBoxWidget that pops up a DropDownMenu of the
 * choices; the text box always fills this widget's bounds.
 */
public
class DropDownListBoxWidget extends ChoiceWidget {

    /**
     * What is the text alignment?
     * Valid values are:
     * <p>
     * LEFT<br>
     * RIGHT
     * <p>
     * The default value for align is RIGHT.
     */
    public int align = RIGHT;

    /**
     * Maps the persisted names "left" and "right" to the alignment codes 11 and 12.
     */
    protected static Options alignOptions = new Options();

    /**
     * What is the style of the border?
     * Valid values are:
     * <p>
     * BOXED<br>
     * PLAIN<br>
     * UNDERLINE<br>
     * FILLEDBOX
     * <p>
     * The default value for style is FILLEDBOX.
     */
    public int style = FILLED;

    /**
     * Maps the persisted style names to codes 23 to 26; setStyle accepts only these four codes.
     */
    protected static Options styleOptions;

    // The edittext part of this widget
    public DropDownTextBoxWidget text;

    /**
     * The maximum number of items that can be seen in the DropDownListBox.
     */
    public int maxVisible = 0;

    /**
     * This property is used to indicate whether the background of the button inside the widget needs to filled - gets propogated on to the textbox inside the DDLB.
     */
    public boolean fillButton;

    /**
     * This property is set to true if the width of the popup menu should be the same as that of the parent DDLB.
     */
    public boolean fixedWidth = true;

    Color scrollbarForeground;

    /**
     * Unlike the foreground and background, the highlight has a non-null default, so getHilite()
     * is used only after it is set to null.
     */
    Color scrollbarHilite = new Color(232, 232, 232);

    Color scrollbarBackground;

    static {
        alignOptions.add("left", LEFT);
        alignOptions.add("right", RIGHT);
        styleOptions = new Options();
        styleOptions.add("plain", PLAIN);
        styleOptions.add("boxed", BOXED);
        styleOptions.add("filled", FILLED);
        styleOptions.add("underline", UNDERLINE);
    }

    public void stop() {
        clearPopups();
    }

    /**
     * Return the set of displayable stylistic options.
     */
    public static Options getStyleOptions() {
        return styleOptions;
    }

    public boolean getFillButton() {
        return fillButton;
    }

    public void setFillButton(boolean fillButton) {
        this.fillButton = fillButton;
        if (text != null) text.setFillButton(fillButton);
    }


    /**
     * Create the drop down menu for the choices.
     */
    protected DropDownMenu newDropDown() {
        // The menu sizes itself to its items when fixedWidth is false, otherwise it takes this
        // widget's width.
        DropDownMenu menu = new DropDownMenu(this, getChoices(), fixedWidth == false, maxVisible);

        menu.setBackground(hilite);
        menu.setItemFocus(true);
        // Drag and mouse-up events in the menu are reposted to the text box, which releases the
        // arrow button.
        menu.setOwner(text);
        menu.select(current);
        menu.setMouseUpPopDown(false);

        // A scrollbar color left null falls back to the widget's own color.
        Color scfg = scrollbarForeground  == null ? getForeground() : scrollbarForeground;

        Color schi = scrollbarHilite      == null ? getHilite() : scrollbarHilite;

        Color scbg = scrollbarBackground  == null ? getBackground() : scrollbarBackground;

        menu.container.setScrollbarColors(scfg, schi, scbg);

        return menu;
    }

    /**
     * Set the current value.
     */
    public void setValue(int value) {
        super.setValue(value);
        if (text != null) {
            // A negative current means no selection, so the text is cleared rather than indexing
            // choices.
            text.setText((current < 0) ? null : getKey(choices[current]));
        }
    }


    /**
     * Set whether this widget is disabled.
     */
    public void setDisabled(boolean disable) {
        super.setDisabled(disable);
        if (text != null) text.setDisabled(disable);
    }

    /**
     * Set whether the popupmenu size is set to a fixed width.
     * By default, the popup menu is the same width as the ddlb.
     */
    public void setFixedWidth(boolean fw) {

        fixedWidth = fw;

    }

    public DropDownListBoxWidget() {
        // The text box is made after field initializers run, so it picks up the default align,
        // style and fillButton.
        add(text = newTextBox());
    }

    /**
     * Create a choice with the given initial value, style, alignment and choices.
     */
    public DropDownListBoxWidget(String initial, int style, int align, String choices) {
        // The choices are set before the initial value so the value can be looked up among them;
        // the text box is added last and copies the final state.
        setChoices(choices);
        setValue(initial);
        setStyle(style);
        setAlign(align);
        add(text = newTextBox());
    }

    /**
     * Paint the widget.
     */
    public void paint(Graphics g) {
        // Copies the current key straight into the text box's buffer, with the caret and selection
        // at the end, whenever the shown text has drifted from the current choice. A null key
        // shows as empty.
        if (current >= 0) {
            String str = getKey(choices[current]);
            if (str == null) str = "";
            if (!str.equals(text.getText())) {
                int len = str.length();
                char[] val = new char[len];

                str.getChars(0, len, val, 0);
                text.text = val;
                text.len = text.selEnd = text.selStart = len;
            }
        }
        super.paint(g);
    }

    /**
     * Return the stylistic type.
     */
    public int getStyle() {
        return style;
    }

    /**
     * Set the style.
     */
    public void setStyle(int style) {

        // Any code outside the four styles is ignored, as is a repeat of the current style.
        if ((style == PLAIN || style == BOXED || style == FILLED || style == UNDERLINE) && this.style != style) {
            this.style = style;
            if (text != null) text.setStyle(style);
        }
    }

    /**
     * Return the set of displayable alignment options.
     */
    public static Options getAlignOptions() {
        return alignOptions;
    }

    /**
     * Return the alignment type.
     */
    public int getAlign() {
        return align;
    }

    /**
     * Set the text alignment.
     */
    public void setAlign(int align) {
        if (this.align != align) {
            this.align = align;
            if (text != null) text.setAlign(align);
        }
    }

    /**
     * A method used to create the TextBoxWidget part of this DDLB.
     */
    protected DropDownTextBoxWidget newTextBox() {
        DropDownTextBoxWidget textbox = new DropDownTextBoxWidget();

        textbox.setAlign(align);
        textbox.setEditable(false);
        textbox.setStyle(style);
        textbox.setFillButton(fillButton);
        // The current choice is read at creation, so a text box made after setValue already shows
        // it.
        textbox.setText((current < 0) ? null : getKey(choices[current]));
        textbox.setDisabled(disabled);
        return textbox;
    }


    /**
     * Check if the DDLB has a fixed width popup.
     */
    public boolean hasFixedWidth() {

        return fixedWidth;

    }


    /**
     * Return the max number of visible entries in the DDLB list box.
     */
    public int getMaxVisible() {

        return maxVisible;
    }

    /**
     * Set the max number of visible entries in the list box.
     */
    public void setMaxVisible(int max) {

        maxVisible = max;

    }


    /**
     * Get properties.
     */
    public void getProperties(PropertyList props) {
        super.getProperties(props);
        props.setOption("align", alignOptions, align, RIGHT);
        props.setColor("scrollbarForeground", scrollbarForeground, null);
        props.setColor("scrollbarHilite",  scrollbarHilite,    null);
        props.setColor("scrollbarBackground", scrollbarBackground, null);
        props.setOption("style", styleOptions, style, FILLED);
        props.setBoolean("fillButton", fillButton, false);
        props.setInteger("maxVisible", maxVisible, 0);
        props.setBoolean("fixedWidth", fixedWidth, true);
    }

    /**
     * Set properties.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);
        // Fields are assigned directly, bypassing the setters, so the new text box created below
        // is what carries them into the display.
        align = props.getOption("align", alignOptions, RIGHT);
        scrollbarForeground = props.getColor("scrollbarForeground", null);
        scrollbarHilite  = props.getColor("scrollbarHilite",  null);
        scrollbarBackground = props.getColor("scrollbarBackground", null);
        style = props.getOption("style", styleOptions, FILLED);
        fillButton = props.getBoolean("fillButton", false);
        maxVisible = props.getInteger("maxVisible", 0);
        fixedWidth = props.getBoolean("fixedWidth", true);
        // A fresh text box is added on every call, so the old one is not reused.
        add(text = newTextBox());
    }

    public Dimension getPreferredSize() {
        // The preferred size is the text box's size, 100 pixels wide at its own height.
        return (text.getPreferredSize());
    }

    public void setScrollbarColors(Color fg, Color hl, Color bg) {
        scrollbarForeground = fg;
        scrollbarHilite  = hl;
        scrollbarBackground = bg;
    }

    /**
     * Layout the choice widget.
     */
    public void layout() {
        text.setBounds(0, 0, width, height);
    }

    /**
     * Handle events.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
            case Event.KEY_PRESS:
                // Space opens the menu and gives it focus so arrow keys move within the list.
                if (evt.key == ' ') newDropDown().requestFocus();
                break;

            case Event.KEY_ACTION:
                int old = current;
                switch (evt.key) {
                    case Event.UP:
                        // Steps up past entries starting with "*" or "-", which act as separators
                        // or headers, never going below index 0.
                        setValue(Math.max(0, current - 1));
                        while ((current > 0) && ((getStringValue().startsWith("*")) || getStringValue().startsWith("-"))) {
                            setValue(Math.max(0, current - 1));
                        }
                        break;

                    case Event.DOWN:
                        // setValue clamps the index to the last choice.
                        setValue(Math.min(getChoiceCount(), current + 1));
                        while ((current < getChoiceCount() - 1) && ((getStringValue().startsWith("*")) || getStringValue().startsWith("-"))) {
                            setValue(Math.min(getChoiceCount(), current + 1));
                        }
                        break;

                    default:
                        return super.handleEvent(evt);
                }
                // If no real choice lies that way, the step ends on such an entry or where it
                // began; the value stays and no action is posted.
                if ((current == old) || getStringValue().startsWith("*") || getStringValue().startsWith("-")) {
                    setValue(old);
                } else {
                    action();
                }
                return true;

            case Event.MOUSE_DOWN:
                if (!disabled) {
                    // The text box sets arg to true when the press lands on the arrow, so only
                    // then is the button drawn pressed.
                    if (((Boolean) evt.arg).booleanValue()) text.setDown(true);
                    newDropDown().requestFocus();
                }
                // Returning false lets the event carry on, so the text box still handles it.
                return false;

            case Event.MOUSE_UP:
                text.setDown(false);
                clearPopups();
                return true;

            case Event.MOUSE_DRAG:
                return true;

            case Event.ACTION_EVENT:
                // Only actions from menu items are passed on here; other action events go to the
                // superclass.
                if (evt.target instanceof PopupMenuItemWidget) {
                    action();
                    return true;
                } else {
                    break;
                }
        }

        return super.handleEvent(evt);
    }

}
