/*
 * Declares the typed key/value interface that persistent objects use to write and read their
 * properties. Each setter takes a default next to the value, and each getter takes the default to
 * return when the key is absent.
 */
package marimba.persist;

import java.awt.Color;
import java.awt.Font;

public abstract class PropertyList {
    public abstract void setColor(String key, Color val, Color defval);
    public abstract Color getColor(String key, Color defval);

    public abstract void setString(String key, String val, String defval);
    public abstract String getString(String key, String defval);

    /**
     * The int stands for a choice in Options; PersistentState stores that choice's text label.
     */
    public abstract void setOption(String key, Options options, int val, int defval);
    public abstract int getOption(String key, Options options, int defval);

    public abstract void setBoolean(String key, boolean val, boolean defval);
    public abstract boolean getBoolean(String key, boolean defval);

    public abstract void setFont(String key, Font val, Font defval);
    public abstract Font getFont(String key, Font defval);

    public abstract void setLong(String key, long val, long defval);
    public abstract long getLong(String key, long defval);

    public abstract void setURL(String key, String val, String defval);
    public abstract String getURL(String key, String defval);

    public abstract void setInteger(String key, int val, int defval);
    public abstract int getInteger(String key, int defval);

    public abstract void setByteArray(String key, byte val[], byte defval[]);
    /**
     * nelems, not val.length, gives how many elements are kept.
     */
    public abstract void setObjectArray(String key, int nelems, Object val[]);

    public abstract byte[] getByteArray(String key, byte defval[]);
    public abstract Object[] getObjectArray(String key, Object defval[]);

    /**
     * Takes a default like the other setters, though PersistentState ignores it.
     */
    public abstract void setObject(String key, Object val, Object defval);
    public abstract Object getObject(String key, Object defval);
}
