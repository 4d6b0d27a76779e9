package marimba.gui;

import marimba.persist.PropertyList;

/**
 * This abstract class provides a superclass for Widget classes
 * that centralizes handling of a source URL.
 */
public abstract class ResourceWidget
    extends Widget {

    /** The source URL */
    public String src;

    /**
     * Whether the resource is preloaded.
     */
    public boolean preload;

    /**
     * Sets the source by setting the value of the widget.
     *
     * @param source the source URL.
     */
    public void setSource(String source) {
        // This goes through setValue rather than assigning src directly.
        setValue(source);
    }

    /**
     * Gets a list of properties.
     *
     * @param props the PropertyList to add properties to.
     */
    public void getProperties(PropertyList props) {
        super.getProperties(props);
        // src is stored as a URL property with a null default, and preload defaults to false.
        // setProperties reads them back with the same defaults.
        props.setURL("src", src, null);
        props.setBoolean("preload", preload, false);
    }

    /**
     * Sets a list of properties.
     *
     * @param props the PropertyList to set properties from.
     */
    public void setProperties(PropertyList props) {
        super.setProperties(props);
        src = props.getURL("src", null);
        preload = props.getBoolean("preload", false);
    }

    /**
     * Appends a representation of this component's state to the buffer.
     *
     * @param buf the buffer to append to.
     */
    public void paramString(StringBuffer buf) {
        super.paramString(buf);
        buf.append(",src=");
        buf.append(src);
    }

    public String getSource() {
        return src;
    }
}
