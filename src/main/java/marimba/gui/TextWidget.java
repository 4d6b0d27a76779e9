package marimba.gui;

import java.awt.Cursor;
import java.awt.Event;

import marimba.persist.PropertyList;

/**
 * This abstract subclass of Widget provides standard behavior for
 * widgets that present text that the user might want to interact
 * with.
 */ 
public abstract 
class TextWidget extends Widget implements CutNPaste {
    /**
     * Get this Widget's primary Object value.  A subclass should
     * specialize this to return some useful value, like an integer,
     * a Collection, and so on.  By default, return the text.
     */
    public Object getValue() {
	return getText();
    }

    /**
     * Set this widget to show the value of the given object.
     * This default version just calls setText() with the String value
     * of o (if o is a String, or whatever o.toString() returns if not,
     * or the empty string if o is null)
     */
    public void setValue(Object o) {
	// null becomes the empty string, other non-strings their String.valueOf form.
	if (o instanceof String) {
	    setText((String)o);
	} else if (o == null) {
	    setText("");
	} else {
	    setText(String.valueOf(o));
	}
    }

    /**
     * Get the selected text as a String.
     * @see marimba.gui.TextWidget#getSelStart
     * @see marimba.gui.TextWidget#getSelEnd
     * @see marimba.gui.TextWidget#getText
     */
    public String getSelected() {
	// By default getSelStart and getSelEnd span the whole text, so this returns all of it.
	return getText().substring(getSelStart(), getSelEnd());
    }

    /**
     * Is this widget editable?  
     * @returns true if the text is editable.
     */
    public boolean isEditable() {
	return editable;
    }

    /**
     * Set whether this widget is editable.  An editable widget
     * that is not disabled is interested in the focus.
     * <p>
     *
     * Setting this property to the current value does nothing.
     * Otherwise, the widget is repainted.
     */
    public void setEditable(boolean b) {
	if (editable != b) {
	    editable = b;
	    repaint();
	}
    }

    /**
     * Is this character an "alpha numeric"?
     */
    public static boolean isWord(char ch) {
	// ASCII only: other letters and digits are not word characters, while '_' and '$' are.
	return ('a' <= ch && ch <= 'z')
	    || ('A' <= ch && ch <= 'Z')
	    || ('0' <= ch && ch <= '9')
	    || (ch == '_')
	    || (ch == '$');
    }

    /**
     * Insert a single character at the current caret position.
     */
    public void insert(char c) { 
	char[] chr = { c };
	insert(new String(chr));
    }

    /**
     * Insert the given text at the current caret position.
     */
    public void insert(String s) {
    }

    /**
     * Append a single character at the end of the current text.
     */
    public void append(char c) { 
	// The caret moves to the end before inserting. The base insert(String) does nothing, so append
	// has no effect unless a subclass overrides it.
	select(getLength());
	insert(c);
    }

    /**
     * Append the given String at the end of the current text.
     */
    public void append(String s) { 
	select(getLength());
	insert(s);
    }

    /**
     * Move the focus to the character position i.
     * Does nothing by default.
     */
    public void focus(int i) { 
    }

    /**
     * Deselects everything (removes any selected text).
     * Convenience function for "select(0,0);"
     */
    public void clearSelection() {
        select(0,0);
    }

    /**
     * Select a single character.  Convenience for "select(loc,loc,0);"
     *
     * @param i the character to select
     */
    public void select(int i) {
        select(i,i,0);
    }

    /**
     * Select the given region.  Convenience for "select(cp0,cp1,0);"
     *
     * @param cp0 the start of the region -- it must be non-negative
     * @param cp1 the end of the region -- they must be non-negative.
     */
    public void select(int cp0, int cp1) {
        select(cp0,cp1,0);
    }

    /**
     * Select the given region.  
     * <P>
     *
     * By convention, select uses the GUI's paradigm for "selections":
     *  <UL>
     *      <LI>a character position is the boundary <I>between</I> characters
     *      <LI>offsets start at 0 ([0..size])
     *      <LI>everything from [cp0,cp1) is selected
     *  </UL>
     *
     * This widget takes the selection of its presentation.
     *
     * @param cp0 the start of the region -- it must be non-negative
     * @param cp1 the end of the region -- they must be non-negative.
     */
    public void select(int cp0, int cp1, int flags) {
        // The range and flags are not stored here; this only hands the presentation's selection to
        // this widget.
        Presentation p = getPresentation();
        if (p != null) {
            p.takeSelection(this);
        }
    }

    public String getStringValue() {
	return getText();
    }

    /**
     * Only an editable widget that is not disabled wants the focus.
     */
    public boolean focusInterest() {
        if (editable && !disabled) {
            return true;
        } else {
            return false;
        }
    }

    public void selectAll() {
	select(0, getLength());
    }

    public void delete() { }

    public void clear() {
	// Passes null, whereas setValue(null) passes "".
	setText(null);
    }

    public void setKeyLookup(boolean b) {
	keyLookup = b;
    }

    public boolean isKeyLookup() {
	return keyLookup;
    }

    /**
     * Defaults match the field defaults: editable false, keyLookup true.
     */
    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setBoolean("disabled", disabled, false);
	p.setBoolean("editable", editable, false);
	p.setBoolean("expand keys", keyLookup, true);
    }

    public void setProperties(PropertyList p) {
	super.setProperties(p);
	setDisabled(p.getBoolean("disabled", false));
	// editable is assigned directly, so there is no repaint as with setEditable.
	editable = p.getBoolean("editable", false);
	setKeyLookup(p.getBoolean("expand keys", true));
    }

    /**
     * Query the value of the current selection start point.
     * @see marimba.gui.TextWidget#select
     */
    public int getSelStart() { 
        return 0; 
    }
      
    /**
     * Query the value of the current selection end point.
     * @see marimba.gui.TextWidget#select
     */
    public int getSelEnd() { 
        return getLength(); 
    }

    /**
     * Return the length of this text widget's text.
     */
    public int getLength() { 
        return getText().length(); 
    }

    public boolean handleEvent(Event e) {
	switch (e.id) {
	case Event.MOUSE_MOVE:
	    // MOUSE_MOVE is always consumed; the text cursor shows only over an editable, enabled
	    // widget.
	    if (editable && !disabled) {
		if (eventInText(e)) {
		    setCursor(Cursor.TEXT_CURSOR);
		} else {
		    resetCursor();
		}
	    }
	    return true;
	    
	case Event.MOUSE_ENTER: 
	    if (editable && !disabled && eventInText(e)) {
		setCursor(Cursor.TEXT_CURSOR);
	    }
	    break;
	    
	case Event.MOUSE_EXIT: 
	    if (editable && !disabled && e.target == this) {
		resetCursor();
	    }
	    break;
	}
	return super.handleEvent(e);
    }

    protected boolean eventInText(Event e) {
	/* assume the text starts immediately adjacent to the left-hand edge. */
	if (e.target == this && e.x > 0 && e.x < width && e.y > 0 && e.y < height) {
	    return true;
	}
	return false;
    }

    boolean editable;
    boolean keyLookup = true;
}
