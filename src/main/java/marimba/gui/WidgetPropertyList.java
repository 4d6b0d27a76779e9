/*
 * Stores a widget's properties as WidgetPropertyItem objects, each held twice: in a Hashtable for
 * lookup by key and in a Vector that keeps first-insertion order for list, toString, equals and
 * getProperties. Three-argument setters go through setProperty, which creates an item with its
 * type code and default the first time a key is seen and afterwards only replaces the value.
 * Two-argument setters update an existing item and do nothing for an unknown key. Typed getters
 * read through getPropertyValue and cast the result, returning the caller's default when the key
 * is missing or its value reads as null.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.persist.Options;
import marimba.persist.PropertyList;

public class WidgetPropertyList extends PropertyList {
    /**
     * properties and propsVector hold the same item objects; setProperty adds to both together,
     * and nothing here removes from either.
     */
    protected Hashtable properties = new Hashtable();
    protected Vector propsVector = new Vector();
    
    public Object getObject(String key, Object defaultValue) {
        Object value;
        
        // A null result gives defaultValue; it comes from a missing key, a stored null, or an
        // empty string nulled by WidgetPropertyItem.getValue.
        if ((value = getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
    
    protected WidgetPropertyItem getProperty(String key) {
        WidgetPropertyItem propItem = (WidgetPropertyItem)properties.get(key);
        return propItem; 
    }

    protected void setProperty(int type, String key, Object value, Object defaultValue){
        setProperty(type, key, null, value, defaultValue);
    }
    
    protected void setProperty(int type, String key, Options opts, Object value, Object defaultValue) {
        WidgetPropertyItem propItem;
        // For an existing key only the value changes, and the type, default and Options passed
        // here are ignored, so the first setter call for a key fixes them. For example,
        // setString("a","x","d") then setString("a","y","z") leaves the default "d".
        if ((propItem = getProperty(key)) == null) {
            propItem = new WidgetPropertyItem(type, key,  
                    opts, value, defaultValue);
            properties.put(key, propItem);
            propsVector.addElement(propItem);
        } else {
            // update property
            propItem.setValue(value);
        }
    }

    public String getString(String key, String defaultValue) {
        String value;
        
        // The cast throws ClassCastException if the key was stored by a setter of another type,
        // such as setColor.
        if ((value=(String)getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
    
    public void setString(String key, String value, String defaultValue) {
        setProperty(WidgetPropertyItem.V_STRING, key, value, defaultValue);
    }
    
    /**
     * Gets the value of a string property, given the key.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Sets the value of a string property, given the key.
     */
    public void setString(String key, String value) {
        // Keys never created through a three-argument setter are ignored without error, as in the
        // other two-argument setters.
        WidgetPropertyItem propItem;
        
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(value);
        }
    }
    
    
    public int getOption(String key, Options dictionary, int defaultValue) {
        String value;
        
        if ((value=(String)getPropertyValue(key)) != null) {
            // The stored value is a name string, mapped to its int through the dictionary passed
            // here, not through the Options kept with the item.
            return dictionary.get(value);
        } else {
            return defaultValue;
        }
    }
    
    public void setOption(String key, Options dictionary, int value, int defaultValue) {
        // Both value and default are converted through dictionary.get(int) before storing, and the
        // dictionary is kept as the item's Options.
        setProperty(WidgetPropertyItem.V_OPTION, key, dictionary, 
                dictionary.get(value),
                dictionary.get(defaultValue));
    }

    public void list() {
        Enumeration e = propsVector.elements();
        while(e.hasMoreElements()){
            System.out.println(e.nextElement());
        }
    }
    
    public boolean equals(Object o) {
        Vector itemsList;
        boolean isEquals = false;
        // Lists match only if they hold the same number of items and each pair at the same
        // position is equal, so the same items added in a different order compare unequal.
        if (o instanceof WidgetPropertyList &&
                (itemsList = ((WidgetPropertyList)o).getProperties()).size() == propsVector.size()) {
            isEquals = true;
            for (int i=0;i<itemsList.size();i++) {
                if (!((WidgetPropertyItem)itemsList.elementAt(i)).equals(propsVector.elementAt(i))) {
                    isEquals = false;
                    break;
                }
            }
        }
        return isEquals;
        
    }
    
    public long getLong(String key, long defaultValue) {
        Long value;
        
        if ((value=(Long)getPropertyValue(key)) != null) {
            return value.longValue();
        } else {
            return defaultValue;
        }
    }
    public void setLong(String key, long value, long defaultValue) {
        // Longs and ints share type V_INT and are both stored as Long, so getLong and getInteger
        // can read each other's keys.
        setProperty(WidgetPropertyItem.V_INT, key, new Long(value), new Long(defaultValue));
    }
    public long getLong(String key){
        return getLong(key, 0);
    }
    public void setLong(String key, long value) {
        WidgetPropertyItem propItem;
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(new Long(value));
        }
    }
    
    public byte[] getByteArray(String key, byte [] defaultValue) {
        byte[] value;
        
        if ((value=(byte[])getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public Object[] getObjectArray(String key, Object [] defaultValue) {
        Object[] value;
        
        if ((value=(Object[])getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
    
    public void setByteArray(String key, byte[] value, byte[] defaultValue) {
        setProperty(WidgetPropertyItem.V_BYTE_ARRAY, key,
                value, defaultValue);
    }
    
    public void setObjectArray(String key, int max,  Object[] value) {
        Object[] objs;
        if (value != null) {
            // Copies the first max elements into a new array of length max. System.arraycopy
            // throws IndexOutOfBoundsException when max exceeds value.length, and a negative max
            // makes the allocation throw NegativeArraySizeException. Object arrays are stored with
            // no default.
            objs = new Object[max];
            System.arraycopy(value,0,objs,0,max);
        } else {
            objs = value;
        }
        setProperty(WidgetPropertyItem.V_OBJECT_ARRAY, key,
                objs, null);
    }
    
    public void setByteArray(String key, byte[] value) {
        WidgetPropertyItem propItem;
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(value);
        }
    }
    
    public Object getPropertyValue(String key) {
        WidgetPropertyItem propItem;

        // An unknown key gives null rather than an exception, which is what lets each typed getter
        // fall back to its default.
        if ((propItem=getProperty(key)) == null) {
            return null;
        } else {
            return propItem.getValue();
        }
    }

    public String toString() {
        String str = "";
        Object propItem;
        Enumeration en = propsVector.elements();
        
        while(en.hasMoreElements()) {
            propItem = en.nextElement();
            // Each item goes on its own line in insertion order, in the form
            // WidgetPropertyItem.toString produces.
            str += propItem + "\n";
        }
        
        return str;
    }
    
    public Color getColor(String key, Color defaultValue) {
        Color value;
        
        if ((value=(Color)getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
    
    public void setColor(String key, Color value, Color defaultValue) {
        setProperty(WidgetPropertyItem.V_COLOR, key, value, defaultValue);
    }
    
    public Color  getColor(String key) {
        return getColor(key,null);
    }
    
    public void setColor(String key, Color value) {
        WidgetPropertyItem propItem;
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(value);
        }      
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value;
        
        if ((value=(Boolean)getPropertyValue(key)) != null) {
            return value.booleanValue();
        } else {
            return defaultValue;
        }
    }

    public Font getFont(String key, Font defaultValue) {
        Font f;
        if ((f=(Font)getPropertyValue(key)) != null) {
            return f;
        } else {
            return defaultValue;
        }          
    }

    public void setBoolean(String key, boolean value, boolean defaultValue) {
        setProperty(WidgetPropertyItem.V_BOOLEAN, key, new Boolean(value), new Boolean(defaultValue));
    }
    
    public void setFont(String key, Font value, Font defaultValue) {
        setProperty(WidgetPropertyItem.V_FONT, key, value, defaultValue);
    }
    
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public Font getFont(String key) {
        return getFont(key,null);
    }

    public void setBoolean(String key, boolean value) {
        WidgetPropertyItem pi;
        
        if ((pi=getProperty(key)) != null) {
           pi.setValue(new Boolean(value));
        }
    }
    
    public void setFont(String key, Font value) {
        WidgetPropertyItem pi;
        
        if ((pi=getProperty(key)) != null) {
            pi.setValue(value);
        }
    }
   
    /**
     * Returns the live Vector, not a copy, so changes a caller makes to it also change what list,
     * toString and equals see, though not the key table.
     */
    public Vector getProperties() {
        return propsVector;  
    }
    
    public String getURL(String key, String defaultValue)
    {
        String value;
        
        if ((value=(String)getPropertyValue(key)) != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
  
    public void setURL(String key, String value, String defaultValue)
    {
        setProperty(WidgetPropertyItem.V_URL, key, value, defaultValue);
    }
    
    public int getInteger(String key, int defaultValue) {
        Long value;
        
        if ((value=(Long)getPropertyValue(key)) != null) {
            // The cast keeps only the low 32 bits: a stored Long of 4294967297 (2^32 + 1) reads as
            // 1, and 2147483648 reads as -2147483648.
            return (int)value.longValue();
        } else {
            return defaultValue;
        }
    }

    public void setInteger(String key, int value, int defaultValue) {
        setProperty(WidgetPropertyItem.V_INT, key, new Long(value), new Long(defaultValue));
    }
  
    /**
     * A missing key or a null value reads as 0.
     */
    public int getInteger(String key){
        return getInteger(key, 0);
    }
    
    public String getURL(String key){
        return getURL(key, null);
    }

    public void setInteger(String key, int value) {
        WidgetPropertyItem propItem;
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(new Long(value));
        }      
    }

    public void setURL(String key, String value) {
        WidgetPropertyItem propItem;
        
        if ((propItem=getProperty(key)) != null) {
            propItem.setValue(value);
        }
    }

    public void setObject(String key, Object value, Object defaultValue)
    {
        setProperty(WidgetPropertyItem.V_OBJECT, key, value, defaultValue);
    }

}
