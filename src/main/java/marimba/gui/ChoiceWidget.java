/*
 * Keeps an ordered list of choice strings, a parallel names array of optional IDs, and current,
 * the selected index, where -1 means no selection. An entry written as "text/name" is split at its
 * last slash: the text goes into choices and the name into names at the same index. names may be
 * shorter than choices or hold nulls, so every read of names checks its bounds. Lookups by string
 * try names before choice texts. The string value is the name when one exists, otherwise the text.
 * Insert and remove shift current so that the same item stays selected. Choices and the value are
 * saved as a comma-joined "choices" string and a "value" string.
 */
package marimba.gui;

import java.util.StringTokenizer;
import java.util.Vector;

import marimba.persist.PropertyList;

//---------------------------------------------------------------------------
// ChoiceWidget class
//---------------------------------------------------------------------------
public abstract class ChoiceWidget extends Widget
{
    //---------------------------------------------------------------------
    // Instance Data
    //---------------------------------------------------------------------
    protected static final String NOCHOICE[] = new String[0];
    /**
     * Empty lists use the shared NOCHOICE array rather than null, so length checks never need a
     * null test.
     */
    protected String 			choices[]	= NOCHOICE;
    protected String 			names[] 	= NOCHOICE;
    public    int    			current 	= -1;

    //---------------------------------------------------------------------
    // Add choice
    //---------------------------------------------------------------------
    public void addChoice(String choice)
    {
	// Appends by inserting at the index equal to the current count.
	insertChoiceAt(choice, getChoices().length);
    }
    //---------------------------------------------------------------------
    // Get choice text
    //---------------------------------------------------------------------
    public String getChoiceText()
    {
	String choice = getChoiceValue();
	// Returns "" when nothing is selected, otherwise the key of the selected choice text.
	if (choice == null) {
	    return "";
	} else {
	    return getKey(choice);
	}
    }
    //---------------------------------------------------------------------
    // Get text
    //---------------------------------------------------------------------
    public String getText()
    {
	// Unlike getChoiceText, this prefers the selected name over the text.
	String value = getStringValue();
	if (value == null) {
	    return "";
	} else {
	    return getKey(value);
	}
    }
    //---------------------------------------------------------------------
    // Get current choice ID
    //---------------------------------------------------------------------
    public String getChoiceID()
    {
	String resID = null;
	// The ID is the selected name when present. Otherwise it is the choice text passed through
	// StringResources.stripKey, and null when nothing is selected.
	if (current >= 0 && current < names.length) {
	    resID = names[current];
	}
	if (resID == null) {
	    String value = getChoiceValue();
	    if (value != null) {
		resID = StringResources.stripKey(value);
	    }
	}
	return resID;
    }

    //---------------------------------------------------------------------
    // Insert choice at
    //---------------------------------------------------------------------
    public synchronized void insertChoiceAt(String choice, int index)
    {
	if (choice == null) {
	    choice = "";
	}
	String choices[] = getChoices();
	// An index equal to the length appends. Any index outside 0..length is ignored without error.
	if (index < 0 || index > choices.length) {
	    return;
	}
	// Only the last slash splits, so "a/b/c" gives text "a/b" and name "c".
	int slash = choice.lastIndexOf('/');
	if (slash >= 0) {
	    // The new names array is grown at least to index+1, so a name can be placed past the end
	    // of a shorter array. The gap is left as nulls.
	    String names[] = new String[Math.max(this.names.length + 1, index + 1)];
	    System.arraycopy(this.names, 0, names, 0, this.names.length);
	    // Shifts the entries from index onward one place right inside the new array. For example,
	    // names [a,b] inserting at 1 becomes [a,b,null], then [a,b,b], then [a,new,b].
	    System.arraycopy(names, index, names, index + 1, names.length - index - 1);
	    names[index] = choice.substring(slash + 1); 
	    this.names = names;
	    choice = choice.substring(0, slash);
	} else if (index < this.names.length) {
	    String names[] = new String[this.names.length + 1];
	    System.arraycopy(this.names, 0, names, 0, index);
	    System.arraycopy(this.names, index, names, index + 1, this.names.length - index);
	    this.names = names;
	}
	String temp[] = new String[this.choices.length + 1];
	System.arraycopy(choices, 0, temp, 0, index);
	temp[index] = choice;
	System.arraycopy(choices, index, temp, index + 1, choices.length - index);
	this.choices = temp;
	// Moves the selection up by one when the insert lands at or before it, so the same item stays
	// selected.
	if (current >= index) {
	    setValue(current + 1);
	}
    }
    //---------------------------------------------------------------------
    // Get choices
    //---------------------------------------------------------------------
    public String[] getChoices()
    {
	return choices;
    }
    
    //---------------------------------------------------------------------
    // Get choice
    //---------------------------------------------------------------------
    public String getChoice(int index)
    {
	// Indexes at or past the end give null.
	if (index < choices.length) {
	    return choices[index];
	} else {
	    return null;
	}
    }

    //---------------------------------------------------------------------
    // Set choices
    //---------------------------------------------------------------------
    public void setChoices(String choices)
    {
	if (choices == null) {
	    // A null string clears both choices and names.
	    setChoices(NOCHOICE, NOCHOICE);
	    return;
	}
	Vector choiceVector = new Vector();
	Vector nameVector = new Vector();
        // StringTokenizer drops empty tokens, so "a,,b" yields two choices.
        StringTokenizer st = new StringTokenizer(choices, ",");
        while (st.hasMoreTokens()) {
	    String str = st.nextToken();
	    int slash = str.lastIndexOf('/');
	    if (slash < 0) {
		choiceVector.addElement(str);
	    } else {
		choiceVector.addElement(str.substring(0, slash));
		// Pads names with nulls up to the current choice count, so each name sits at its choice's
		// index. For example, "a,b/x,c" gives choices [a,b,c] and names [null,x].
		nameVector.setSize(choiceVector.size()); // fill in nulls
		nameVector.setElementAt(str.substring(slash + 1), choiceVector.size() - 1);
	    }
	}
	if (choiceVector.size() > 0) {
	    String temp[] = new String[choiceVector.size()];
	    // names may come out shorter than choices, or empty when no token had a slash.
	    String names[] = new String[nameVector.size()];
	    choiceVector.copyInto(temp);
	    nameVector.copyInto(names);
	    setChoices(temp, names);
	} else {
	    setChoices(NOCHOICE, NOCHOICE);
	}
    }
    //---------------------------------------------------------------------
    // Set choices
    //---------------------------------------------------------------------
    public void setChoices(Vector choices)
    {
	if (choices != null && choices.size() > 0) {
	    // Vector elements are taken whole, with no slash splitting, and any previous names are
	    // dropped.
	    String temp[] = new String[choices.size()];
	    choices.copyInto(temp);
	    setChoices(temp, NOCHOICE);
	} else {
	    setChoices(NOCHOICE, NOCHOICE);
	}
    }
    //---------------------------------------------------------------------
    // Set choices
    //---------------------------------------------------------------------
    public void setChoices(String choices[])
    {
	if (choices != null) {
	    // The array itself is stored, not a copy, so later changes by the caller show in the
	    // widget.
	    setChoices(choices, NOCHOICE);
	} else {
	    setChoices(NOCHOICE, NOCHOICE);
	}
    }
    //---------------------------------------------------------------------
    // Set choices
    //---------------------------------------------------------------------
    public void setChoices(String choices[], String names[])
    {
	// null arrays become NOCHOICE. current is not adjusted here, which is why clear and
	// setProperties call setValue afterwards.
	if (choices == null) {
	    choices = NOCHOICE;
	}
	if (names == null) {
	    names = NOCHOICE;
	}
	this.choices = choices;
	this.names   = names;
    }
    //---------------------------------------------------------------------
    // Get current choice
    //---------------------------------------------------------------------
    public String getStringValue()
    {
	String value = null;
	// A selected name wins over its choice text, and the text is used when the name slot is
	// missing or null.
	if (current >= 0) {
	    if (current < names.length) {
		value = names[current];
	    }
	    if (value == null && current < choices.length) {
		value = choices[current];
	    }
	} 
	return value;
    }
    //---------------------------------------------------------------------
    // Remove all choices
    //---------------------------------------------------------------------
    public void removeAllChoices()
    {
	clear();
    }
    //---------------------------------------------------------------------
    // getName
    //---------------------------------------------------------------------
    public String getName(int index)
    {
	if (index < names.length) {
	    return names[index];
	} else {
	    return null;
	}
    }
    //---------------------------------------------------------------------
    // Remove a choice given the choice index
    //---------------------------------------------------------------------
    public void removeChoiceAt(int index)
    {
	String choices[] = getChoices();
	// Out-of-range indexes, including the -1 that removeChoice passes for an unknown string, are
	// ignored.
	if (index < 0 || index >= choices.length) {
	    return;
	}
	// names is only shrunk when it has an entry at the removed index.
	if (index < this.names.length) {
	    String[] names = getNames();
	    String[] temp = new String[this.names.length - 1];
	    System.arraycopy(names, 0, temp, 0, index);
	    System.arraycopy(names, index + 1, temp, index, names.length - index - 1);
	    this.names = temp;
	}
	String temp[] = new String[this.choices.length - 1];
	System.arraycopy(choices, 0, temp, 0, index);
	System.arraycopy(choices, index + 1, temp, index, choices.length - index - 1);
	this.choices = temp;
	// Removing the selected item leaves no selection. Removing an earlier item moves current down
	// so the same item stays selected.
	if (index == current) {
	    setValue(-1);
	} else if (index < current) {
	    setValue(current - 1);
	}
    }
    //---------------------------------------------------------------------
    // Returns a String describing this ChoiceWidget
    //---------------------------------------------------------------------
    public void paramString(StringBuffer sb)
    {
	super.paramString(sb);
	sb.append(",current=");
	sb.append(current);
	sb.append(",value=");
	// Appends "null" when nothing is selected.
	sb.append(getStringValue());
    }
    //---------------------------------------------------------------------
    // Get choice value
    //---------------------------------------------------------------------
    public String getChoiceValue()
    {
	// Returns the choice text only, ignoring names, or null when current is out of range.
	if (current >= 0 && current < choices.length) {
	    return choices[current];
	} else {
	   return null;
	}
    }

    //---------------------------------------------------------------------
    // Get value
    //---------------------------------------------------------------------
    public Object getValue()
    {
       return getStringValue();
    }

    //---------------------------------------------------------------------
    // Set value
    //---------------------------------------------------------------------
    public void setValue(Object value)
    {
       // Strings are matched by lookup and Numbers are used as an index. null is passed on as "",
       // which selects only a choice or name equal to "" and otherwise gives no selection. Any
       // other type is ignored.
       if (value instanceof String) {
	   setValue((String)value);
       } else if (value instanceof Number) {
	   setValue(((Number)value).intValue());
       } else if (value == null) {
	   setValue("");
       }
    }

    //---------------------------------------------------------------------
    // Set value
    //---------------------------------------------------------------------
    public void setValue(String value)
    {
	// A string matching no name or choice gives -1, which clears the selection.
	setValue(getValueIndex(value));
    }
    //---------------------------------------------------------------------
    // Set value
    //---------------------------------------------------------------------
    public void setValue(int ix)
    {
	// Clamps instead of rejecting. With 3 choices, 7 becomes 2 and -5 becomes -1. With no choices,
	// any index becomes -1.
	if (ix < 0) {
	    ix = -1;
	} else if (ix >= choices.length) {
	    ix = choices.length - 1;
	}

	if (current != ix) {
	    current = ix;
	}
    }

    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    public ChoiceWidget()
    {
	// A new widget starts with three sample choices and no selection.
	choices = new String[3];
	choices[0] = "one";
	choices[1] = "two";
	choices[2] = "three";
    }
    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    public ChoiceWidget(int n, String choices[])
    {
	// Copies the first n entries of the array given, and names stays empty.
	this.choices = new String[n];
	System.arraycopy(choices, 0, this.choices, 0, n);
    }
    //---------------------------------------------------------------------
    // Get choices string
    //---------------------------------------------------------------------
    public String getChoicesString()
    {
	// Builds the inverse of setChoices(String): choices [a,b] with names [null,x] give "a,b/x".
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < choices.length; i++) {
	    if (i > 0) {
		sb.append(',');
	    }
	    sb.append(choices[i]);
	    if (i < names.length && names[i] != null) {
		sb.append('/');
		sb.append(names[i]);
	    }
	}
	return sb.toString();
    }
    //---------------------------------------------------------------------
    // Get child properties
    //---------------------------------------------------------------------
    public void getChildProperties(PropertyList props)
    {
    }
    //---------------------------------------------------------------------
    // Get value index
    //---------------------------------------------------------------------
    public int getValueIndex(String value)
    {
	// null never matches, which gives -1.
	if (value == null) {
	    return -1;
	}
	// look at names first
	for (int i = 0; i < names.length; i++) {
	    // value is non-null, so equals safely returns false for null slots in names.
	    if (value.equals(names[i])) {
		return i;
	    }
	}
	// then the main choices
	for (int i = 0; i < choices.length; i++) {
	    if (value.equals(choices[i])) {
		return i;
	    }
	}
	return -1;
    }
    //---------------------------------------------------------------------
    // Get properties
    //---------------------------------------------------------------------
    public void getProperties(PropertyList props)
    {
	super.getProperties(props);
	props.setBoolean("disabled", disabled, false);
	// Choices are written in the same "text/name" form that setChoices(String) parses.
	props.setString("choices", getChoicesString(), "");
	props.setString("value", getStringValue(), null);
    }
    //---------------------------------------------------------------------
    // Set properties
    //---------------------------------------------------------------------
    public void setProperties(PropertyList props)
    {
	super.setProperties(props);
	disabled = props.getBoolean("disabled", false);
	// Choices have to be restored before the value, because setValue looks the value up in the new
	// lists and clamps to their length.
	setChoices(props.getString("choices", ""));
	setValue(props.getString("value", null));
    }
    //---------------------------------------------------------------------
    // Has choice
    //---------------------------------------------------------------------
    public boolean hasChoice(String choice)
    {
	// True when the string matches any name or any choice text.
	int ix = getValueIndex(choice);
	if (ix < 0)	{
	    return false;
	} else {
	    return true;
	}
    }
    
    public String[] getNames()
    {
	return names;
    }

    //---------------------------------------------------------------------
    // Remove choice
    //---------------------------------------------------------------------
    public void removeChoice(String choice)
    {
	// An unknown string gives -1, which removeChoiceAt ignores.
	removeChoiceAt(getValueIndex(choice));
    }
    //---------------------------------------------------------------------
    // Clear
    //---------------------------------------------------------------------
    public void clear()
    {
	// "" produces no tokens, so both lists become NOCHOICE, and the selection is then cleared.
	setChoices("");
	setValue(-1);
    }
    //---------------------------------------------------------------------
    // Get choice count
    //---------------------------------------------------------------------
    public int getChoiceCount()
    {
	return choices.length;
    }

    public int getIntegerValue()
    {
	return current;
    }

    public void setText(String t)	
    {
	// Selects a matching existing choice. It never adds the text as a new choice.
	setValue(t);
    }

    public void addUniqueChoice(String choice)
    {
	// Checks uniqueness on the name part when there is a slash, otherwise on the whole string. For
	// example, "Red/r" is skipped if "r" is already a name or a choice.
	int slash = (choice != null) ? choice.lastIndexOf('/') : -1;
	if (!hasChoice(slash >= 0 ? choice.substring(slash + 1) : choice)) {
	    insertChoiceAt(choice, getChoices().length);
	}
    }
}
