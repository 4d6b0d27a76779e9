package marimba.gui;

import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;

/**
 * The TableColumn class is a model class that represents the
 * properties of a single column in the TableWidget view.
 */
public
class TableColumn implements PropertyObject, WidgetConstants {
    /**
     * Model for one TableWidget column, persisted through PropertyList.
     */
    public String label;   // heading label (title)
    public int pos;        // position of this column
    public int size;       // width of this column
    /**
     * fill is neither persisted nor printed by toString.
     */
    public int fill = 0;
    public int displayIndex; //specifies the index where the column appears
    public int align = LEFT;  // alignment

    /**
     * value is not persisted.
     */
    protected Object value;

    /**
     * @return the Object value associated with this column
     */
    public Object getValue() {
	return value;
    }

    /**
     * @param object value to be associated with this column
     */
    public void setValue(Object object) {
	value = object;
    }
    
    public String toString() {
        String s = "";
        s +="label=" + label; 
        s +=",pos=" + pos;
        s +=",size=" + size;
        s +=",displayIndex=" + displayIndex;
        return s;
    }

    public TableColumn() {
    }

    public TableColumn(String label, int pos, int size, int displayIndex) {
        this.label = label;
        this.pos = pos;
        this.size = size;
        this.displayIndex = displayIndex;
    }

    /**
     * The defaults here must match those in setProperties, or a value equal to one side's default
     * comes back changed.
     */
    public void getProperties(PropertyList p) {
        p.setString("label", label, "");
        p.setInteger("pos", pos, 0);
        p.setInteger("size", size, 10);
        p.setInteger("displayIndex", displayIndex, 0);
        p.setInteger("align", align, LEFT);
    }

    public void setProperties(PropertyList p) {
        label = p.getString("label", "");
        pos = p.getInteger("pos", 0);
        size = p.getInteger("size", 10);
        displayIndex = p.getInteger("displayIndex", 0);
        align = p.getInteger("align", LEFT);
    }
}
