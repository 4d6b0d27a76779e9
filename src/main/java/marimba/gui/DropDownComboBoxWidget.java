package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;

/**
 * Drop down menu of choices that acts as a combo box. The text of the box
 * can be edited.
 */
public class DropDownComboBoxWidget extends DropDownListBoxWidget {

    protected DropDownMenu newDropDown() {
        DropDownMenu d = super.newDropDown();

        // Menu items do not take focus, so typing stays in the text box.
        d.setItemFocus(false);
        return d;
    }

    /**
     * Sets the value of this widget and shows it in the text box.
     * @param s  string value that is set for this widget.
     */
    @Override
    public void setValue(String s) {
        super.setValue(s);
        if (text != null) {
            text.setText(s);
        }
    }

    public DropDownComboBoxWidget() {
    }

    /**
     * Creates a combo box; the arguments are passed on to DropDownListBoxWidget.
     */
    public DropDownComboBoxWidget(String initial, int style, int align, String choices) {
        super(initial, style, align, choices);
    }

    /**
     * Copies the current choice into the text box unless the text is being edited.
     * @param g graphic object.
     */
    public void paint(Graphics g) {
        String newText;

        // The text is replaced only when a choice is selected and the user is not editing.
        if ((current >= 0) && (!text.editingText)) {
            newText = getKey(choices[current]);
            if (newText == null) {
                newText = "";
            }
            if (!newText.equals(text.getText())) {

                // Set the text direct into buffer
                int l = newText.length();
                char[] buffer = new char[l];

                newText.getChars(0, l, buffer, 0);
                // Writes into the text box's buffer directly with the caret at the end; setText
                // would not be used here.
                text.text = buffer;
                text.selStart = (text.selEnd = (text.len = l));
            }
        }
    }

    /**
     * Creates the text box of the combo box, which is editable.
     * @return text box widget.
     */
    @Override
    protected DropDownTextBoxWidget newTextBox() {
        DropDownTextBoxWidget t = super.newTextBox();

        t.setEditable(true);
        return t;
    }

    /**
     * Returns the trimmed text of the box, or null if it is empty.
     * @return current value of the widget in the form of a String.
     */
    @Override
    public String getStringValue() {
        if (text != null) {
            String s = text.getText().trim();

            // Blank or whitespace-only text counts as no value.
            if (s.length() == 0) {
                return null;
            }
            return s;
        } else {
            return (super.getStringValue());
        }
    }

    /**
     * Up and down arrow keys move the focus to the drop down menu; other
     * events are passed on to the superclass.
     * @param e An event object.
     * @return True if event was handled; False if event was not handled in this level.
     * @see AWTWidget
     */
    @Override
    public boolean handleEvent(Event e) {
        switch (e.id) {
            case Event.KEY_ACTION:
                // Map up/down arrows to show dropdown;
                switch (e.key) {
                    case Event.UP:
                    case Event.DOWN:
                        // Up or down arrow opens the drop down menu and moves focus to it.
                        DropDownMenu d = newDropDown();

                        // Arrow keys go to the DropDownMenu
                        d.requestFocus();
                        return (true);
                    default:
                        return (super.handleEvent(e));
                }
            case Event.MOUSE_DOWN:
                // A false argument on mouse down is ignored; other mouse downs fall through to the
                // superclass.
                if (!((Boolean)e.arg).booleanValue()) {
                    return false;
                }
            default:
                return (super.handleEvent(e));
        }
    }
}
