/*
 * Turns the sparse drop-down list into an editable combo box. The text box accepts typing and the
 * menu opens without item focus. setValue copies the value into the text box, and getStringValue
 * reads it back trimmed, with blank text returned as null.
 */
package marimba.gui;

import java.awt.Event;

public class SparseDropDownComboBoxWidget extends SparseDropDownListBoxWidget {
	@Override
protected DropDownMenu newDropDown() {
		final DropDownMenu m = super.newDropDown();
		m.setItemFocus(false);
		return m;
	}

	@Override
public void setValue(final String v) {
		super.setValue(v);
		if(this.text != null) {
			this.text.setText(v);
		}
	}

	public SparseDropDownComboBoxWidget() {
	}

	public SparseDropDownComboBoxWidget(final String name, final int width, final int height, final String value) {
		super(name, width, height, value);
	}

	@Override
protected DropDownTextBoxWidget newTextBox() {
		final DropDownTextBoxWidget t = super.newTextBox();
		t.setEditable(true);
		return t;
	}

	@Override
public String getStringValue() {
		if (this.text != null) {
			final String val = this.text.getText().trim();
			return (val.length() == 0) ? null : val;
		} else {
			return super.getStringValue();
		}
	}

	@Override
public boolean handleEvent(final Event evt) {
		switch (evt.id) {
		case Event.KEY_ACTION:
			switch (evt.key) {
			case Event.UP:
			case Event.DOWN:
				// Up and down keys create a fresh drop-down menu and give it focus.
				newDropDown().requestFocus();
				return true;

			default:
				return super.handleEvent(evt);
			}
		case Event.MOUSE_DOWN:
			// A mouse press whose argument is Boolean false is reported as unhandled.
			if (!((Boolean) evt.arg)) {
				return false;
			}
			break;
		}
		return super.handleEvent(evt);
	}
}
