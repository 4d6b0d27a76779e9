/*
 * Keeps a two-way map between option names and integer codes. In hash, each name maps to its
 * Integer and each code maps back to its name, and list keeps the names in the order they were
 * added. add fills all three, addSynonym gives a code one more name without listing it, and
 * equality and getOptionsString look only at the listed names.
 */
package marimba.persist;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Options { 
    Hashtable hash = new Hashtable(10);
    Vector list = new Vector();

    public int get(String s) { 
	return get(s, 0);
    }
    
    /**
     * A null name gives the default i. A name that is not present gives 0, not i.
     */
    public int get(String s, int i) { 
	if (s != null) { 
	    Integer j = (Integer)hash.get(s);
	    return (j != null) ? j.intValue() : 0;
	} else { 
	    return i;
	}
    }
    
    public String get(int i) { 
	// Finds the name for a code. Only add stores this reverse entry, so codes known only through
	// synonyms or the Hashtable constructor return null.
	return (String)hash.get(new Integer(i));
    }

    public String getOptionsString() { 
	StringBuffer buf = new StringBuffer();
	int i = 0;
	for (Enumeration en = list.elements(); en.hasMoreElements(); i++) {
	    if (i > 0) buf.append(',');
	    buf.append(en.nextElement());
	}
	return buf.toString();
    }

    public Options() {
    }
    
    public Options(Hashtable hash) {
	// Every String key is listed, in the table's enumeration order. Only keys with Integer values
	// get a name-to-code entry, and no code-to-name entries are made.
	for (Enumeration en = hash.keys(); en.hasMoreElements();) { 
	    Object key = en.nextElement();
	    if (key instanceof String) { 
		this.list.addElement(key);
	    }
	}
	for (int i = 0; i < this.list.size(); i++) { 
	    String key = (String)this.list.elementAt(i);
	    Object val = hash.get(key);
	    if (val instanceof Integer) { 
		this.hash.put(key, val);
	    }
	}
    }
    
    public void add(String s, int i) { 
	Integer j = new Integer(i);
	hash.put(s, j);
	hash.put(j, s);
	list.addElement(s);
    }

    public Vector getOptions() { 
	return list;
    }

    /**
     * Equal when the comma-joined name lists match. The codes and synonyms are not compared.
     */
    public boolean equals(Object obj) { 
	boolean eq = false;
	if (obj instanceof Options) { 
	    eq = ((Options)obj).getOptionsString().equals(getOptionsString());
	}
	return eq;
    }

    public void addSynonym(String s, int i) { 
	hash.put(s, new Integer(i));
    }

    public Object clone() { 
	Options o = new Options();
	// Hashtable and Vector clones are shallow: the two Options get separate tables that share the
	// same keys and values.
	o.hash = (Hashtable)hash.clone();
	o.list = (Vector)list.clone();
	return o;
    }
}
