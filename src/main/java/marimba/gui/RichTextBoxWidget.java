package marimba.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;

import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.text.StyleChange;
import marimba.text.Text;
import marimba.text.TextView;

/**
 *
 * This class implements a "rich text box" widget.<para>
 *
 * A text box is used to let the user enter and edit text.  This
 * box allows multiple lines to be entered.
 *
 * @see marimba.gui.TextWidget
 * @see marimba.gui.Widget
 */
public class RichTextBoxWidget extends TextWidget {

    public TextView view;
    public Text text;
    public ScrollbarWidget vsbar;
    public boolean fillScrollbar;

    /**
     * Constructs a rich text box
     */
    public RichTextBoxWidget() {
        // vsbar is still null at this point, so the view starts without a scrollbar. text is taken
        // from the view once here, and setText, append and getText all work on it.
        add(view = newTextView());
        text = view.getTextValue();
        view.setScrollbar(vsbar);
    }

    /**
     * Creates the view used to display the text.
     */
    public TextView newTextView() {
        return new TextView();
    }

    /**
     * Appends text to the rich text box.  The style of the
     * text to be appended is determined by the style parameter.
     *
     * Parameters:
     *    text  - text to append
     *    style - font style to use (1 bold, 2 italic)
     */
    public void appendStyle(String text, int style, Color color) {
        StyleChange sc = new StyleChange();

        // Style is a bit mask, so 3 gives bold italic. A null color leaves the color unchanged.
        if ((style & 1) != 0)
            sc.makeBold();

        if ((style & 2) != 0)
            sc.makeItalic();

        if (color != null)
            sc.setColor(color);

        // The length is taken before the insert so the style covers exactly the appended range,
        // len to len + text.length().
        int len = this.text.length();

        this.text.insert(text, len);
        this.text.applyStyleChange(sc, len, len + text.length());
    }

    /**
     * Returns the font style of the rich text box.
     */
    public int getStyle() {
        return view.getStyle();
    }

    /**
     * Returns true if the rich text box has a scrollbar, otherwise false
     */
    public boolean hasScrollbar() {
        if (vsbar == null)
            return false;
        else
            return true;
    }

    /**
     * Sets the style of the rich text box.
     */
    public void setStyle(int style) {
        view.setStyle(style);
    }

    /**
     * Moves the caret to the given position.
     */
    public void focus(int place) {
        view.setCaret(place);
    }

    public void select(int start, int end) {
        view.select(start, end, 1);
    }

    public void select(int start, int end, int direction) {
        view.select(start, end, direction);
    }

    /**
     * Returns the shadow color of the view
     */
    public Color getShadowColor() {
        return view.getShadowColor();
    }

    /**
     * Sets the shadow color of the view
     */
    public void setShadowColor(Color shadowColor) {
        view.setShadowColor(shadowColor);
    }

    /**
     * Returns the color used for the caret
     */
    public Color getCaretColor() {
        return view.getCaretColor();
    }

    /**
     * Sets the color used for the caret
     */
    public void setCaretColor(Color caretColor) {
        view.setCaretColor(caretColor);
    }

    public Dimension preferredSize() {
        validate();
        // validate runs first so the view's size reflects current settings. getPreferredSize
        // returns a fixed size instead.
        return view.preferredSize();
    }

    public void layout() {
        if (vsbar == null) {
            // The scrollbar takes a fixed 15-pixel strip on the right.
            view.setBounds(0, 0, width, height);
        } else {
            view.setBounds(0, 0, width-15, height);
            vsbar.setBounds(width-15, 0, 15, height);
        }
    }

    public int getLength() {
        return text.length();
    }

    protected boolean eventInText(Event event) {
        // The strict bounds exclude the view's edge pixels.
        if (event.target == view &&
            event.x > 0 && event.x < view.width &&
            event.y > 0 && event.y < view.height) {
            return true;
        }
        return false;
    }

    /**
     * Returns the table of the styles that a rich text box can take
     */
    public Options getStyleOptions() {
        return view.styleOptions;
    }

    public Options getWrapOptions() {
        return view.wrapOptions;
    }

    public void setDisabled(boolean b) {
        super.setDisabled(b);
        view.setDisabled(b);
    }

    public boolean getScrolling() {
        return view.getScrolling();
    }

    public void setScrolling(boolean s) {
        view.setScrolling(s);
    }

    /**
     * Inserts a character into the rich text box at the
     * current cursor position
     */
    public void insert(char c) {
        view.insert(c);
    }

    /**
     * Inserts a string into the rich text box at the
     * current cursor position
     */
    public void insert(String text) {
        view.insert(text);
    }

    /**
     * Left empty, so the view and scrollbar are not written as child properties. getProperties
     * records them through the scrollbar flag and getTextProperties.
     */
    public void getChildProperties(PropertyList props) {
    }

    public boolean focusInterest() {
        return false;
    }

    public boolean getFillScrollbar() {
        return fillScrollbar;
    }

    public void setFillScrollbar(boolean fill) {
        // The setting is kept even with no scrollbar and applied when setScrollbar(true) creates
        // one.
        fillScrollbar = fill;
        if (vsbar != null) {
            vsbar.setFilled(fill);
        }
    }

    public void getProperties(PropertyList props) {
        super.getProperties(props);

        props.setBoolean("scrollbar", vsbar != null, false);
        view.getTextProperties(props);
        props.setBoolean("fillScrollbar", fillScrollbar, false);
    }

    public void setProperties(PropertyList props) {
        super.setProperties(props);

        // Either key turns filling on. fillsbar can set it but never clear it. This must come
        // before setScrollbar so a new scrollbar gets the right fill.
        fillScrollbar = props.getBoolean("fillScrollbar", false);
        if (props.getBoolean("fillsbar", false))
            fillScrollbar = true;
        setScrollbar(props.getBoolean("scrollbar", false));
        add(view);
        view.setTextProperties(props);
    }

    public void selectAll() {
        int len = text.length();
        view.select(0, len);
    }

    public boolean handleEvent(Event e) {

        /*
         * When this rich text box is in edit mode, simply
         * forward all events to the view.
         */
        if (editor != null) {
            return view.handleEvent(e);
        }

        if (e.target == vsbar) {
            Integer inte = (Integer)e.arg;
            // Scrollbar events without an Integer argument go straight to super.
            if (inte == null) {
                return super.handleEvent(e);
            }
            int val = inte.intValue();

            switch (e.id) {
                case Event.SCROLL_LINE_UP:
                case Event.SCROLL_LINE_DOWN:
                    // Line and page scrolling fall through to super afterwards, while absolute
                    // scrolling returns here.
                    view.scrollLine(e.id == Event.SCROLL_LINE_DOWN ? 1 : -1);
                    break;

                case Event.SCROLL_PAGE_UP:
                case Event.SCROLL_PAGE_DOWN:
                    view.scrollPage(e.id == Event.SCROLL_PAGE_DOWN ? 1 : -1);
                    break;

                case Event.SCROLL_ABSOLUTE:
                    view.scrollAbsolute(val, 5);

                    /*
                     * return that we handled this, so we do not return
                     * handleEvent to the scrollbar.
                     */
                    return true;
            }
        } else {
            switch (e.id) {
                case Event.MOUSE_EXIT:
                    // The cursor is reset only when leaving the view of an editable, enabled box.
                    if (editable
                        && !disabled
                        && (e.target == view)) {
                        resetCursor();
                    }
                    break;
            }
        }

        return super.handleEvent(e);
    }

    public void setForeground(Color color) {
        super.setForeground(color);
        invalidate();
    }

    /**
     * Appends one character to the end of text in the rich text box
     */
    public void append(char c) {
        text.insert(c, text.length());
    }

    /**
     * Appends one string to the end of text in the rich text box
     */
    public void append(String text) {
        this.text.insert(text, this.text.length());
    }

    /**
     * Gets the selected text from this rich text box
     */
    public String getSelected() {
        return view.getSelection();
    }

    /**
     * Gets the savetext setting of the view
     */
    public boolean getSavetext() {
        return view.getSavetext();
    }

    /**
     * Sets the savetext setting of the view
     */
    public void setSavetext(boolean b) {
        view.setSavetext(b);
    }

    /**
     * Returns the options for the alignment of the text in the component
     */
    public Options getAlignOptions() {
        return view.alignOptions;
    }

    /**
     * Gets the alignment of the text in the component
     */
    public int getAlign() {
        return view.getAlign();
    }

    /**
     * Sets the alignment of the text in the component
     */
    public void setAlign(int a) {
        if (a != getAlign()) {
            view.setAlign(a);
            add(view);
        }
    }

    /**
     * Returns the wrap of the text in the component
     */
    public int getWrap() {
        return view.getWrap();
    }

    /**
     * Sets the wrap of the text in the component
     */
    public void setWrap(int w) {
        if (w != getWrap()) {
            view.setWrap(w);
            add(view);
        }
    }

    /**
     * Gets the Text
     */
    public Text getTextValue() {
        return text;
    }

    /**
     * Gets the TextView
     */
    public TextView getTextViewValue() {
        return view;
    }

    /**
     * Gets the inset of the widget
     */
    public int getInset() {
        return view.getInset();
    }

    /**
     * Sets the inset of the widget
     */
    public void setInset(int i) {
        view.setInset(i);
        add(view);
    }

    /**
     * Adds or removes the vertical scrollbar.
     */
    public void setScrollbar(boolean state) {
        if (state) {
            // An existing scrollbar is reused, and is added again with the fill setting below.
            if (vsbar == null) {
                vsbar = new ScrollbarWidget(VERTICAL);
                vsbar.setAutoSetValue(false);
                vsbar.setConstrained(false);
            }
        } else {
            if (vsbar != null) {
                remove(vsbar);
                vsbar = null;
            }
        }

        // The view is told about the scrollbar, or its removal, before it is added as a child.
        view.setScrollbar(vsbar);
        if (vsbar != null) {
            add(vsbar);
            vsbar.setFilled(fillScrollbar);
        }
    }

    /**
     * Returns the scrollbar
     */
    public ScrollbarWidget getScrollbar() {
        return vsbar;
    }

    /**
     * Set the scrollbar
     */
    public void setScrollbar(ScrollbarWidget w) {
        // Passing null removes the current scrollbar.
        if (w != null) {
            if (vsbar != null && vsbar != w) {
                remove(vsbar);
            }
            w.setOrientation(VERTICAL);
            w.setAutoSetValue(false);
            w.setConstrained(false);
            vsbar = w;
            add(vsbar);
        } else if (vsbar != null) {
            remove(vsbar);
            vsbar = null;
        }
        view.setScrollbar(vsbar);
    }

    /**
     * Requests the keyboard focus for the view
     */
    public void requestFocus() {
        view.requestFocus();
    }

    public void setEditable(boolean editable) {
        super.setEditable(editable);
        view.setEditable(editable);
    }

    /**
     * Gets the text in the rich text box
     */
    public String getRichText() {
        return getText();
    }

    public boolean getSelections() {
        return view.getSelections();
    }

    /**
     * Returns the preferred size of the rich text box
     */
    public Dimension getPreferredSize() {
        // This is a fixed size, unlike preferredSize, which asks the view.
        return new Dimension(150, 75);
    }

    /**
     * Sets the selections setting of the view
     */
    public void setSelections(boolean b) {
        view.setSelections(b);
    }

    /**
     * Clears the text
     */
    public void clear() {
        // setText treats null as empty, so this just clears.
        setText(null);
    }

    /**
     * Deletes the selected text
     */
    public void delete() {
        view.deleteSelection();
    }

    /**
     * Returns the position of the selection end
     */
    public int getSelEnd() {
        return view.getSelectionEnd();
    }

    /**
     * Returns the editor of the view
     */
    public String getEditor() {
        return view.getEditor();
    }

    /**
     * Sets the editor of this widget and its view
     */
    public void setEditor(Object editor) {
        super.setEditor(editor);
        view.setEditor(editor);
    }

    /**
     * Returns the position of the selection start
     */
    public int getSelStart() {
        return view.getSelectionStart();
    }

    /**
     * Returns the text in the rich text box
     */
    public String getText() {
        return text.toString();
    }

    /**
     * Sets the text for the rich text box
     */
    public void setText(String text) {
        // The old text is cleared first, so null leaves the box empty.
        this.text.clear();

        if (text != null) {
            append(text);
        }
    }

    public void invalidate() {
        super.invalidate();
        // The view is invalidated with the widget so it re-lays out too. setForeground relies on
        // this.
        view.invalidate();
    }
}
