/*
 * Holds one table row's cell values in a Vector, reusing the name, position, size and display
 * index it inherits from TableColumn. compareTo orders two rows by the text in one column for
 * sorting. getProperties and setProperties persist the cells through a PropertyList. Alongside the
 * raw array, per-index type tags are written so that cells read back as null can be rebuilt as
 * Boolean, Character, numeric or String values.
 */
package marimba.gui;

import java.util.Vector;

import marimba.persist.PropertyList;
import marimba.util.Sortable;

public
class TableRow extends TableColumn implements Sortable {
    public Vector data = new Vector();

    public TableRow() {
        this("", 0, 50, 0, new Vector());
    }

    /**
     * A null data vector is replaced by an empty one, so compareTo and the property methods can
     * call size() on it without a check.
     */
    public TableRow(String name, int pos, int size, int displayIndex, Vector data) {
        super(name, pos, size, displayIndex);
        if (data == null) {
            data = new Vector();
        }
        this.data = data;
    }
    
    /**
     * The Object argument is an Integer column index. A missing or null cell in this row sorts
     * first, even if the other row's cell is also null.
     */
    public int compareTo(Sortable s, Object o) {
        Vector v = ((TableRow)s).getData();
        int index = ((Integer)o).intValue();
        Object thisobj = (index < data.size())? data.elementAt(index) : null;
        Object thatobj = (index < v.size())? v.elementAt(index) : null;

        String str1 = null;
        String str2 = null;    
        if(thisobj==null)
            return -1;
        else if(thatobj==null)
            return 1;

        // Widget cells compare by their getText(). A cell of any other type gives a null string
        // and so sorts before the other row.
        if(thisobj instanceof String)
            str1 = (String)thisobj;
        else if(thisobj instanceof Widget)
            str1 = ((Widget)thisobj).getText();
        if(thatobj instanceof String)
            str2 = (String)thatobj;
        else if(thatobj instanceof Widget)
            str2 = ((Widget)thatobj).getText();
        if(str1==null)
            return -1;
        else if(str2==null)
            return 1;
        return str1.compareTo(str2);
    }
    
    public Vector getData() {
        return data;
    }

    // get row properties
    public void getProperties(PropertyList p) {
        super.getProperties(p);

        // data
        Object[] data_array = new Object[data.size()];
        data.copyInto(data_array);
        // The type tags below are written in the same order that setProperties tries them.
        // Reordering either list breaks the decoding.
        p.setObjectArray("data", data.size(), data_array);

        // data type
        for (int i = 0; i < data.size(); i++) {
            Object d = data.elementAt(i);
            if (d instanceof Boolean) {
                // Cells of other types, such as widgets, get no tag and rely only on the object
                // array.
                p.setString("__boolean__" + i, ((Boolean)d).toString(), null);
            } else if (d instanceof Character) {
                p.setString("__character__" + i, ((Character)d).toString(), null);
            } else if (d instanceof Double) {
                p.setString("__double__" + i, ((Double)d).toString(), null);
            } else if (d instanceof Float) {
                p.setString("__float__" + i, ((Float)d).toString(), null);
            } else if (d instanceof Integer) {
                p.setString("__integer__" + i, ((Integer)d).toString(), null);
            } else if (d instanceof Long) {
                p.setString("__long__" + i, ((Long)d).toString(), null);
            } else if (d instanceof String) {
                p.setString("__string__" + i, (String)d, null);
            }
        }
    }

    // set row properties
    public void setProperties(PropertyList p) {
        super.setProperties(p);

        // data
        data.removeAllElements();
        Object[] data_array = p.getObjectArray("data", null);
        for (int i = 0; i < data_array.length; i++) {
            data.addElement(data_array[i]);
        }

        // data type
        for (int i = 0; i < data.size(); i++) {
            // Only cells that came back null from the object array are decoded here. A non-null
            // cell leaves type at 0 and is kept as read.
            String d = null;

            // try to get element's value; the number of lookups made gives its type
            Object o = data.elementAt(i);
            int type = 0;
            // The loop stops at the first tag found, so type equals the number of lookups made.
            // For example, an Integer in cell 2 misses the boolean, character, double and float
            // keys, then finds "__integer__2" on the fifth try, which gives type 5. If no tag
            // exists, type ends at 7 with d null, and the cell stays null.
            for (int j = 0; (o == null) && (j < 7); j++) {
                switch (j) {
                case 0:
                    d = p.getString("__boolean__" + i, null);
                    break;

                case 1:
                    d = p.getString("__character__" + i, null);
                    break;

                case 2:
                    d = p.getString("__double__" + i, null);
                    break;

                case 3:
                    d = p.getString("__float__" + i, null);
                    break;

                case 4:
                    d = p.getString("__integer__" + i, null);
                    break;

                case 5:
                    d = p.getString("__long__" + i, null);
                    break;

                case 6:
                    d = p.getString("__string__" + i, null);
                    break;
                }
                o = d;
                type++;
            }

            // set element appropriately
            switch (type) {
            case 1:
                data.setElementAt(new Boolean(d), i);
                break;

            case 2:
                // Only the first character of the stored string is kept.
                data.setElementAt(new Character(d.charAt(0)), i);
                break;

            case 3:
                data.setElementAt(new Double(d), i);
                break;

            case 4:
                data.setElementAt(new Float(d), i);
                break;

            case 5:
                data.setElementAt(new Integer(d), i);
                break;

            case 6:
                data.setElementAt(new Long(d), i);
                break;

            case 7:
                data.setElementAt(d, i);
                break;
            }
        }
    }
}
