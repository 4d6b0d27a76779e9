/*
 * Desktop.getDesktop picks this class when os.name is HP-UX, which getOSString maps to HPUX; it
 * extends SolarisDesktop with native methods.
 */
package marimba.desktop;

class HPUXDesktop extends SolarisDesktop {

    native boolean initProps_n();
    protected native boolean deleteProperty_n(String str);

    public native boolean MD5Add(byte[] stuff, int n, int hash[]); 

    native void runProps();
    protected native String getProperty_n(String str);
    protected native boolean setProperty_n(String name, String value); 
    protected native boolean showURL_n(String url);

}
