/*
 * Converts graphs of PropertyObject instances into PersistentObject attribute trees (freeze) and
 * back again (thaw), acting as the PropertyList that each object's getProperties and setProperties
 * call with typed key/value pairs. The field current names the PersistentObject those calls read
 * or write; freezeObject and thawObject switch it to the object being processed and restore it
 * afterwards, so nested objects recurse cleanly. The hash table memoizes both directions, so an
 * object reached twice maps to one counterpart and cycles end, and it also caches parsed colors
 * and fonts. Setters skip values equal to the given default, and getters return that default when
 * a key is absent. Failures set the public error flag and are printed rather than thrown.
 */
package marimba.persist;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

public class PersistentState extends PropertyList implements PersistentConstants {
    /**
     * Resolves class names during thaw; the constructor takes it from the current thread group, or
     * setClassLoader sets it. When null, thawObject uses Class.forName and never loads scripted
     * classes.
     */
    PersistentStateClassLoader loader;
    /**
     * One table for every lookup: PropertyObject to PersistentObject while freezing,
     * PersistentObject to PropertyObject while thawing, encoded strings to Color or Font, and, in
     * TextPersistentState, objects to output numbers. Entries live as long as this instance, so a
     * second freeze of the same object returns the same PersistentObject.
     */
    Hashtable hash = new Hashtable();
    /**
     * Target of every get and set call, so it must be non-null when one runs; freezeObject and
     * thawObject set it for the duration of getProperties and setProperties.
     */
    PersistentObject current;
    /**
     * Next reference number handed out by TextPersistentState.saveNeeded, starting at zero.
     */
    int index;

    /**
     * Set to true by either reportException; nothing in this class clears it, so it records that
     * at least one failure happened.
     */
    public boolean error;

    // attribute type codes: 1 long, 2 string, 3 object, 4 byte array, 5 object array

    public Object getObject(String key, Object defval) {
        // The stored value must be a PersistentObject (type 3). Thawing goes through the memo
        // table, so an object referenced from two keys comes back as one instance.
        PersistentObject val = (PersistentObject)current.get(key);
        return (val!=null)?thawObject(val):defval;
    }

    /**
     * An object frozen before returns its earlier PersistentObject. A new one is put in hash
     * before getProperties runs, so a reference cycling back to o finds it instead of recursing
     * forever.
     */
    PersistentObject freezeObject(PropertyObject o) {
        PersistentObject pobject = (PersistentObject)hash.get(o);
        if (pobject == null) {
            PersistentObject prev = current;
            pobject = new PersistentObject(o);
            hash.put(o, pobject);
            // Set calls made by o.getProperties now land in the new object; the previous target is
            // restored below, even after a reported failure.
            current = pobject;
            try {
                o.getProperties(this);
            } catch (ThreadDeath t) {
                // ThreadDeath is rethrown so the thread can stop. Any other failure is reported,
                // and the partly filled object is still returned.
                throw t;
            } catch (Throwable t) {
                reportException(t, "while getting properties.");
            }
            current = prev;
        }
        return pobject;
    }

    public void setString(String key, String val, String defval) {
        // A value equal to defval reads back the same way when absent, so it is not stored; null
        // is never stored.
        if((val!=null)&&!val.equals(defval)) {
            current.add(key, 2, val);
        }
    }

    public String getString(String key, String defval) {
        String val = (String)current.get(key);
        return (val!=null)?val:defval;
    }

    public PersistentStateClassLoader getPersistentStateClassLoader() {
        return loader;
    }

    /**
     * Prints only the exception's class name and msg; the overload below prints the full stack
     * trace instead.
     */
    void reportException(Throwable t, String msg) {
        error = true;
        System.out.println(t.getClass().getName() + " " + msg);
    }

    void reportException(Throwable t) {
        error = true;
        t.printStackTrace();
    }

    public void setOption(String key, Options options, int val, int defval) {
        if(val!=defval) {
            // Stores the option's text label as a string (type 2), not the int; when options has
            // no label for val, nothing is stored. getOption maps the text back to an int.
            String text = options.get(val);
            if(text!=null) {
                current.add(key, 2, text);
            }
        }
    }

    /**
     * The class comes from the "class" attribute, or from loadScriptClass when "clazz" bytes and a
     * loader are both present, and it needs a public no-argument constructor. The new instance is
     * registered before setProperties runs, so cycles resolve to it. If loading fails, the error
     * is reported and null is returned with no properties read.
     */
    PropertyObject thawObject(PersistentObject pobject) {
        if(hash==null) {
            hash = new Hashtable();
        }
        PropertyObject obj = (PropertyObject)hash.get(pobject);
        if (obj == null) {
            PersistentObject prev = current;
            current = pobject;
            // These reads go to pobject because current was switched just above.
            String classname = getString("class", "unknown");
            byte clazz[] = getByteArray("clazz", null);
            try {
                Class theClass = null;
                if(clazz!=null && loader!=null) {
                    String sclass = getString("sclass", null);
                    theClass = loader.loadScriptClass(sclass, clazz);
                }
                // Also reached when loadScriptClass returns null, so the plain class name is the
                // fallback.
                if (theClass==null) {
                    theClass = loader!=null?loader.loadPersistentClass(classname):Class.forName(classname);
                }
                obj = (PropertyObject)theClass.newInstance();
                hash.put(pobject, obj);
            } catch (NoClassDefFoundError e) {
                reportException(e, "while loading "+((clazz!=null)?"scripted ":"")+classname+", make sure the class is accessible or in the CLASSPATH.");
            } catch (NoSuchMethodError e) {
                reportException(e, "while loading "+((clazz!=null)?"scripted ":"")+classname+", make sure there is a public default constructor.");
            } catch (ClassNotFoundException e) {
                reportException(e, "while loading "+((clazz!=null)?"scripted ":"")+classname+", make sure the class is accessible or in the CLASSPATH.");
            } catch (IllegalAccessException e) {
                reportException(e, "while loading "+((clazz!=null)?"scripted ":"")+classname+", make sure the class is public.");
            } catch (InstantiationException e) {
                reportException(e, "while loading "+((clazz!=null)?"scripted ":"")+classname+", make sure the class is public and has a public default constructor.");
            }
            try {
                if (obj != null) {
                    obj.setProperties(this);
                }
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                reportException(t);
            }
            current = prev;
        }
        return obj;
    }

    public int getOption(String key, Options options, int defval) {
        String text = (String)current.get(key);
        if(text!=null) {
            return options.get(text);
        } else {
            return defval;
        }
    }

    public void setLong(String key, long val, long defval) {
        if(val!=defval) {
            current.add(key, 1, new Long(val));
        }
    }

    public long getLong(String key, long defval) {
        Long val = (Long)current.get(key);
        return (val!=null)?val.longValue():defval;
    }

    public void setByteArray(String key, byte val[], byte defval[]) {
        // Compares references, not contents, so a copy holding the same bytes as defval is still
        // stored.
        if((val!=null)&&(val!=defval)) {
            current.add(key, 4, val);
        }
    }

    /**
     * nelems sets the stored length and must not exceed val.length. Elements that are not
     * PropertyObject, null included, become null slots, and repeated elements share one frozen
     * PersistentObject.
     */
    public void setObjectArray(String key, int nelems, Object val[]) {
        if(val != null) {
            PersistentObject arr[] = new PersistentObject[nelems];
            for(int index = 0; index < nelems; index++) {
                if(val[index] instanceof PropertyObject) {
                    arr[index] = freezeObject((PropertyObject)val[index]);
                }
            }
            current.add(key, 5, arr);
        }
    }

    public byte[] getByteArray(String key, byte defval[]) {
        byte val[] = (byte[])current.get(key);
        return (val!=null)?val:defval;
    }

    /**
     * Synchronized because current and hash are shared state: only one freeze or thaw runs at a
     * time on an instance. The recursive helpers need no lock of their own.
     */
    public synchronized PropertyObject thaw(PersistentObject pobject) {
        return thawObject(pobject);
    }

    public Object[] getObjectArray(String key, Object defval[]) {
        PersistentObject pval[] = (PersistentObject[])current.get(key);
        if(pval != null) {
            Object arr[] = new Object[pval.length];
            for(int index = 0; index < pval.length; index++) {
                // Null slots stay null in the result, matching the null slots setObjectArray
                // writes for non-PropertyObject elements.
                if(pval[index]!=null) {
                    arr[index] = thawObject(pval[index]);
                }
            }
            return arr;
        }
        return defval;
    }

    public void setClassLoader(PersistentStateClassLoader scl) {
        loader = scl;
    }

    public void setClassLoader(URLClassLoader ul) {
        loader = ul;
    }

    /**
     * Returns the loader itself when it is a URLClassLoader, or asks a ClassLoaderThreadGroup for
     * one. Any other loader, or any throwable, yields null.
     */
    public URLClassLoader getClassLoader() {
        try  {
            return (loader instanceof URLClassLoader)?
                (URLClassLoader)loader:
                ((loader instanceof ClassLoaderThreadGroup)?
                 ((ClassLoaderThreadGroup)loader).getURLClassLoader():
                 null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * When the current thread's group is itself a PersistentStateClassLoader, it becomes the
     * loader; otherwise loader stays null.
     */
    public PersistentState() {
        try {
            ThreadGroup g = Thread.currentThread().getThreadGroup();
            if (!(g instanceof PersistentStateClassLoader)) {
                return;
            }
            loader = (PersistentStateClassLoader)g;
        } catch (Exception except) {
            loader = null;
            return;
        }
    }

    public void setColor(String key, Color val, Color defval) {
        if((val!=null)&&!val.equals(defval)) {
            // Stored as red/green/blue text; Color(255, 128, 0) becomes "255/128/0".
            current.add(key, 2, val.getRed() + "/" + val.getGreen() + "/" + val.getBlue());
        }
    }

    public Color getColor(String key, Color defval) {
        String name = (String)current.get(key);
        if(name!=null) {
            Color c = (Color)hash.get(name);
            if(c == null) {
                // For "255/128/0", i = 3 and j = 7, giving 255, 128 and 0. The parsed Color is
                // cached in hash under the same string.
                int i = name.indexOf('/');
                int j = name.lastIndexOf('/');
                try {
                    c = new Color(Integer.parseInt(name.substring(0, i)), Integer.parseInt(name.substring(i+1, j)), Integer.parseInt(name.substring(j+1)));
                } catch(NumberFormatException e) {
                    reportException(e);
                }
                hash.put(name, c);
            }
            return c;
        }
        return defval;
    }

    public synchronized PersistentObject freeze(PropertyObject obj) {
        return freezeObject(obj);
    }

    public void setBoolean(String key, boolean val, boolean defval) {
        if(val!=defval) {
            // Booleans are stored as text; getBoolean treats any stored string other than "true"
            // as false.
            current.add(key, 2, val?"true":"false");
        }
    }

    public void setFont(String key, Font val, Font defval) {
        if((val!=null)&&!val.equals(defval)) {
            // Stored as name/style/size, e.g. "Serif/1/12". getFont ends the name at the first '/'
            // and starts the size after the last one.
            current.add(key, 2, val.getName()+"/"+val.getStyle()+"/"+val.getSize());
        }
    }

    public boolean getBoolean(String key, boolean defval) {
        Object val = current.get(key);
        return (val!=null)?val.equals("true"):defval;
    }

    public Font getFont(String key, Font defval) {
        String name = (String)current.get(key);
        if(name!=null) {
            Font f = (Font)hash.get(name);
            if(f == null) {
                int i = name.indexOf('/');
                int j = name.lastIndexOf('/');
                try {
                    f = new Font(name.substring(0, i), Integer.parseInt(name.substring(i+1, j)), Integer.parseInt(name.substring(j+1)));
                } catch(NumberFormatException e) {
                    reportException(e);
                }
                hash.put(name, f);
            }
            return f;
        }
        return defval;
    }

    public void setURL(String key, String val, String defval) {
        if((val!=null)&&!val.equals(defval)) {
            current.add(key, 2, val);
        }
    }

    public String getURL(String key, String defval) {
        String val = (String)current.get(key);
        return (val!=null)?val:defval;
    }

    public void setInteger(String key, int val, int defval) {
        if(val!=defval) {
            // Stored as a Long (type 1) like setLong; getInteger narrows it back with an int cast.
            current.add(key, 1, new Long(val));
        }
    }

    public int getInteger(String key, int defval) {
        Long val = (Long)current.get(key);
        return (val!=null)?(int)val.longValue():defval;
    }

    public void setObject(String key, Object val, Object defval) {
        // defval is not consulted. Only PropertyObject values are stored, so null or any other
        // object leaves the key absent.
        if(val instanceof PropertyObject) {
            current.add(key, 3, freezeObject((PropertyObject)val));
        }
    }
}
