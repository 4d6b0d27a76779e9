/*
 * Holds one named, typed widget property: its current value, its default value and an optional
 * Options table, with the type given by one of the V_ codes. Callers set and read these fields
 * through plain accessors. getValue has the only rule: for string and URL items with no default,
 * an empty string is turned into null. equals compares all five fields.
 */
package marimba.gui;

import marimba.persist.Options;

public class WidgetPropertyItem {
    /**
     * Type codes stored in type and chosen by each typed setter of a property list; the values
     * skip 9, so V_OBJECT through V_OBJECT_ARRAY run from 10 to 12.
     */
    public static final int V_NONE = 0;
    public static final int V_STRING = 1;
    public static final int V_OPTION = 2;
    public static final int V_INT = 3;
    public static final int V_FLOAT = 4;
    public static final int V_BOOLEAN = 5;
    public static final int V_COLOR = 6;
    public static final int V_FONT = 7;
    public static final int V_URL = 8;
    public static final int V_OBJECT = 10;
    public static final int V_BYTE_ARRAY = 11;
    public static final int V_OBJECT_ARRAY = 12;

    protected int type;
    protected String name;
    protected Object value;
    protected Object defaultValue;
    protected Options opts;

    public Object getValue() {
        // The reset writes back into value, so it lasts beyond this call. For example, a V_STRING
        // item holding "" with a null default returns null now and on every later call, while the
        // same item with a default of "x" keeps returning "".
        if ((type == V_STRING || type == V_URL) && "".equals(value) && 
            defaultValue == null) {
            value = null;
        }
        return (value);
    }

    public void setValue(Object newValue) {
        this.value = newValue;
    }

    public Object getDefaultValue() {
        return (defaultValue);
    }

    public void setDefaultValue(Object newDefaultValue) {
        this.defaultValue = newDefaultValue;
    }
    
    public String toString() {
        // The text starts with Object.toString() (class name and hash), then adds name and type,
        // and adds the value only when it is non-null.
        String str = super.toString();
        str += "name=" + this.name + ",type=" + type;
        if (value != null)
            str += ",value=" + value;
        return (str);
    }

    public WidgetPropertyItem(int type, String name, Object value, Object defaultValue) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
    }
    
    /**
     * opts is set after the four-argument constructor runs, so items made with that constructor
     * alone keep a null Options table.
     */
    public WidgetPropertyItem(int type, String name, Options opts, Object value, Object defaultValue) {
        this(type, name, value, defaultValue);
        this.opts = opts;
    }
    
    public Options getOptions() {
        return opts;
    }
    
    public void setOptions(Options opts) {
        this.opts = opts;
    }
    
    /**
     * Two items are equal when their type, name, value, default value
     * and options all match.
     */
    public boolean equals(Object o) {
        // Name, value, default and options each match when both are null or equals() holds; both
        // values are read through getValue(), which may null out an empty string first.
        boolean isEquals = false;
        if (o instanceof WidgetPropertyItem) {
            WidgetPropertyItem wpi = (WidgetPropertyItem) o;
            isEquals = (this.type == wpi.getType() &&
                    (this.name == wpi.getName() ||
                     this.name != null && this.name.equals(wpi.getName())) && 
                    (this.getValue() == wpi.getValue() || 
                     this.getValue() != null && this.getValue().equals(wpi.getValue())) &&
                    (this.defaultValue == wpi.getDefaultValue() ||
                     this.defaultValue != null && this.defaultValue.equals(wpi.getDefaultValue())) &&
                    (this.opts == wpi.opts ||
                            this.opts != null && this.opts.equals(wpi.getOptions())));
        }
        return isEquals;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
