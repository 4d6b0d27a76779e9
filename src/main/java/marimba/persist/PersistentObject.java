/*
 * Holds a composite value as a Hashtable from attribute name to value, plus atts, which keeps
 * every added attribute in order, including ones with repeated names. natts counts the slots used
 * in atts. Equality and hashing are by identity, overriding Hashtable's comparison by content, so
 * hash tables keyed on these objects keep distinct objects apart.
 */
package marimba.persist;

import java.util.Hashtable;

/**
 * A composite value.
 *
 **/
public class PersistentObject extends Hashtable implements PersistentConstants {
    
  public String toString() { 
    return getClass().getName() + "[natts=" + natts + "]";
  }

  
   /**
    * The number of slots used in atts. saveObject writes exactly these attributes, in this order.
    */
   int natts;
  PersistentAttribute[] atts;
  
  
  PersistentObject(int capacity) {
    super(capacity);
    atts = new PersistentAttribute[capacity];
  }
  
  
  PersistentObject(PropertyObject ths) {
    super(8);
    atts = new PersistentAttribute[8];
    Class cls = ths.getClass();
    Class temp = cls;
    // Walks up past classes whose names start with "script." to the first class that does not.
    // That class is recorded as "class", and the script class itself, if there is one, as
    // "sclass".
    while (temp.getName().startsWith("script.")) { 
      temp = temp.getSuperclass();
    }
    add("class", 2, temp.getName());
    if (cls != temp) { 
      add("sclass", 2, cls.getName());
    }
  }


  /**
   * Each object is itself alone: the tables that freeze and thaw keep look
   * objects up by identity, not by their attributes.
   **/
  public boolean equals(Object obj) {
    return this == obj;
  }

  public int hashCode() {
    return System.identityHashCode(this);
  }


  void add(String name, int type, Object value) { 
    if (value == null) {
      new Exception().printStackTrace();
    }
    add(new PersistentAttribute(name, type, value));
  }
  
  void add(PersistentAttribute a) {
    if (a == null) { 
      new Exception().printStackTrace();
      return;
    }
    // A repeated name replaces the earlier value in the table, but both attributes stay in atts.
    put(a.name, a.value);
    if (atts != null) {
      // When full, the array doubles in size, for example from 8 slots to 16.
      if (natts == atts.length) {
        PersistentAttribute[] newatts = new PersistentAttribute[atts.length * 2];
	System.arraycopy(atts, 0, newatts, 0, natts);
	atts = newatts;
      }
      atts[natts++] = a;
    }
  }
  
  
  /**
   * @see #add(String, String)
   **/
  public void add(String name, int value) { 
    // Integers are stored as type 1 Long values, the type the binary codec writes for integers.
    add(name, 1, new Long(value));
  }
  
  /**
   * @see #add(String, int)
   **/
  public void add(String name, String value) {
    // A null string is skipped, so no attribute is added for it.
    if (value != null) {
      add(name, 2, value);
    }
  }
}
