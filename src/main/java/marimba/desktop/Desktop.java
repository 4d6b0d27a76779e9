package marimba.desktop;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;

/**
 * Generic interface to provide desktop integration
 */
public
class Desktop 
{

    /**
     * DialupWatcher return status values
     */
    public static final int DIALUP_OK = 0;
    public static final int DIALUP_NO_USERNAME = 1;
    public static final int DIALUP_NO_PASSWORD = 2;
    public static final int DIALUP_SERVER_UNKNOWN = 3;
    public static final int DIALUP_SERVER_ERROR = 4;
    

    /**
     * DialupWatcher status change values
     */
    public static final int NETWORK_DISCONNECTED = 0; 
    public static final int NETWORK_CONNECTING = 1;
    public static final int NETWORK_AUTHENTICATING = 2;
    public static final int NETWORK_AUTHENTICATED = 3;
    public static final int NETWORK_WAITING = 4;
    public static final int NETWORK_CONNECTED = 5;
    public static final int NETWORK_CONNECT_ERROR = 6;
    public static final int NETWORK_AUTHENTICATION_ERROR = 7;
    

    /**
     * Values that can be returned by getDriveType
     */
    public static final int  DRIVE_INVALID = 0;
    public static final int  DRIVE_REMOTE = 1;
    public static final int  DRIVE_CDROM = 2;
    public static final int  DRIVE_REMOVABLE = 3;
    public static final int  DRIVE_FIXED = 4;

    /**
     * Base class for per-OS desktops; its methods are fallbacks that report a feature as not done.
     */
    protected static String ex = null;

    /** 
     * Features that support()ed by desktop
     */
    public static final int SHORTCUTS      = 0;
    public static final int MENUSHORTCUTS  = 1;
    public static final int TASKICONS      = 2;
    public static final int SHOWURL        = 3;
    public static final int SERVICES       = 4;
    public static final int CLIPBOARD      = 5;
    public static final int DIALUPNET      = 6;

    /** 
     * OS defs
     */
    public static final int OS_UNKNOWN     = -1;
    public static final int OS_WIN95       = 0;
    public static final int OS_WINNT       = 1;
    public static final int OS_SOLARIS     = 2;
    public static final int OS_MACOS       = 3;
    public static final int OS_JAVAOS      = 4;
    public static final int OS_WIN31       = 5;
    public static final int OS_GENERIC_UNIX= 6;

    /**
     * Run-time info
     */
    static int     osID         = OS_UNKNOWN;
    static String  osString     = null;
    static boolean PC           = false;
    
    // Singleton
    static Desktop theDesktop   = null;

    // Dialup
    static String  dialupServer = null;
    
    // Clipboard
    Object         clipObject   = null;

    /**
     * Delete the icon created by addTaskIcon()
     * @param iconId
     */
    public boolean deleteTaskIcon(int iconId) 
    {
            return false;
    }

    /**
     * Set the dialup server name to use
     * @param server
     * @return success
     */
    public boolean setDialupServer(String server) 
    {
            dialupServer = server;
            return true;
    }

    /**
     * Get the currently set dialup server name
     */
    public String getDialupServer() { return dialupServer; }

    /**
     * Return whether the operating environment supports the given 
     * feature (see Desktop class defs)
     * @param feature
     */

    public boolean supports(int feature) 
    {
            return false;    
    }

    /**
     * Hide the given file/directory
     * @param file
     */
    public boolean hide(File file) 
    {
            return true;    
    }

    /**
     * Set the clipboard
     * @param o 
     */
    public void setClipboard(Object o) 
    {
            clipObject = o;
    }

    /**
     * Retrieve contents of clipboard 
     */
    public Object getClipboard() 
    {
            return clipObject;
    }


    public static
    String getOSString() 
    {
        if (osString != null)
            return osString;

        // Result is cached in osString; osID and PC are set as a side effect, so getOSID relies on
        // this running first.
        String os = System.getProperty("os.name");

        if (os.equals("Solaris")) {
            osID = OS_SOLARIS;
        } else if (os.equals("HP-UX")) {
            os = "HPUX";
            osID = OS_GENERIC_UNIX;
        } else if (os.equals("Windows NT")) {
            osID = OS_WINNT;
            PC = true;
        } else if (os.equals("Windows 95")) {
            osID = OS_WIN95;
            PC = true;
        } else if(os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("Mac OS")) {  // The capital or lower case is really weird :(
            os = "MacOS";
            osID = OS_MACOS;
        } else if(os.equalsIgnoreCase("JavaOS")) {
            os = "JavaOS";
            osID = OS_JAVAOS;
        } else {
            // Unrecognized OS
            System.out.println("WARNING: Your operating system is unfamiliar. OS = " + os);
            osID = OS_UNKNOWN;
        }


        // Keeps only the first word, e.g. "Windows NT" becomes "Windows", which getDesktop uses to
        // pick the class.
        int idx = os.indexOf(' ');
        if (idx != -1) {
            os = os.substring(0,idx);
        } 

        osString = os;
        return osString;
    }

    /**
     * Retrieve user var given dialup name
     * @param connectionID
     */
    public String getDialupUser(String connectionID) 
    {
            return null;
    }

    /** 
     * Get the type of the given drive (one of DRIVE_ types above)
     * @param drive string
     * @return drive type
     */
    public int getDriveType(String drive) 
    {
            return 0;
    }

    /** 
     * Remove the menu shortcut
     * @param group
     * @param name
     * @return success
     */
    public boolean removeMenuShortcut(String group, String name) 
    {
            return false;
    }

    /**
     * Redirect all output to the given stream
     * @param s
     */
    public void redirectOutput(PrintStream s) 
    {
    }


    /**
     * Change user info given dialup name 
     * @param connectionID
     * @param dialupUser
     * @param dialupPassword
     */
    public boolean configureUser(String connectionID, String dialupUser, String dialupPassword) 
    {
            return false;
    }

    /** 
     * Get the current dialup status 
     */
    public int getDialupStatus() 
    {
            return NETWORK_DISCONNECTED;
    }

    /**
     * Add icon to the task bar
     * @param id (will be provided to taskbar handler)
     * @param icon
     * @param tip
     * @param tbh
     * @return success
     */
    public boolean addTaskIcon(int id, String icon, String tip, TaskIconHandler tbh) 
    {
            return addTaskIcon(id, icon, tip, null, tbh);
    }
    
    /**
     * Add icon to the task bar
     * @param id (will be provided to taskbar handler)
     * @param iconName
     * @param tip
     * @param iconPath
     * @param tbh
     * @return success
     */
    public boolean addTaskIcon(int id, String iconName, String tip, 
                               String iconPath, TaskIconHandler tbh)   
    {
            return false;
    }
    

    /**
     * Disable the network connection
     */
    public void DisableNetwork() 
    {
    }

    /** 
     * Abort an active dialup sequence 
     */
    public void abortDialup() 
    {
    }


    /**
     * Is this URL iconic (in the win95 sense) ? 
     * @param url
     */
    public boolean isIconic(String url) 
    {
            return false;
    }

    /** 
     * Do the equivalent of showURL(). Called by showURL
     * Default implementation returns false. Override for native
     * implementation.
     * @param url
     * @return true if url has been successfully displayed
     */
    boolean showNativeURL(String url) 
    {
        return false;
    }

    
    /**
     * Add a shortcut to the menu 
     * @param program
     * @param group
     * @param name
     * @param args
     * @param iconPath You can provide an alternate icon (on Windows) via the iconPath parameter
     */
    public boolean addMenuShortcut(String program, String group, String name, String args, 
                                   String iconPath) 
    {
            return false;
    }

    /**
     * Add a shortcut 
     * @param program
     * @param group
     * @param name
     * @param args
     */
    public boolean addShortcut(String program, String group, String name, String args)  
    {
            return false;
    }

    /** 
     * Get the local drive letters in this system
     * @return drives
     */
    public String[] getLogicalDrives() 
    {
            return null;
    }

    /**
     * Get the list of dialup servers in this system
     * @return dialup servers
     */
    public String[] getDialupServers() 
    {
            return null;
    }

    public int verifyServerConfig(String packageServer) 
    {
            return Desktop.DIALUP_SERVER_ERROR;
    }

    /**
     * Set dialup watcher
     */
    public void setDialupWatcher(DialupWatcher watcher) 
    {
    }

    /**  
     * Change the information currently displayed in the Task icon
     * @param id
     * @param name
     * @param tip
     */
    public boolean changeTaskIcon(int id, String name, String tip) 
    {
            return false;
    }

    /** 
     * UnRegister the specified service 
     * @param service 
     */
    public boolean unRegisterService(String service) 
    {
            return false;
    }

    /** 
     * Ask the service to perform the given action 
     * @param service 
     * @param action 
     * @param parameters 
     */
    public boolean sendToService(String service, String action, String parameters) 
    {
            return false;
    }


    /** 
     * Return the OS currently in use
     * Used for file paths, etc 
     * Use getOSID() to find out what the OS type 
     */
    public static int getOSID() 
    { 
        // Forces OS detection so osID is not still OS_UNKNOWN from startup.
        if (osString == null)
            getOSString();
        return osID;
    }

    protected Desktop() 
    {
        getOSString();
    }

    public boolean MD5Add(byte[] input, int len, int[] dest) {
        return false;
    }

    public String getDialupPassword(String connectionID) 
    {
        return null;
    }

    public boolean configureServer(String dialupServer) 
    {
        return false;
    }

    /** 
     * Get the Desktop instance for this OS
     * @return Desktop
     */
    public static
    Desktop getDesktop() 
    {
        if (theDesktop != null) {
            return theDesktop;
        }
        try {
            // Loads the class named from the OS string, e.g. "Solaris" gives
            // marimba.desktop.SolarisDesktop.
            theDesktop = (Desktop) Class.forName("marimba.desktop." 
                                                 + getOSString() + "Desktop").newInstance();

            // Give ourselfs a chance to initialize
            if (!theDesktop.init()) 
                theDesktop = new Desktop();

            return theDesktop;
        }
        catch(ClassNotFoundException ex) {
        }
        catch(InstantiationException ex) {
        }
        catch(IllegalAccessException ex) {
        }
        catch(IllegalArgumentException ex) {
        }
        // On any load failure the plain Desktop is used, so this never returns null.
        if (theDesktop == null) {
            theDesktop = new Desktop();
        }
        return theDesktop;
    }

    /**
     * clear previously registered menu shortcuts
     * @param group
     */
    public boolean clearMenuShortcuts(String group) 
    {
        return false;
    }

    /**
     * Enable the network connection
     * @param nw
     */
    public boolean EnableNetwork(NetWatcher nw) 
    {
        return true;
    }

    /** 
     * Set time in seconds before we assunme the desktop is idle
     */
    public boolean setIdleTimeout(int time) 
    {
        return false;
    }

    /** 
     * Open the given URL 
     * @param url
     * @return true if successfully opened URL 
     */
    public boolean showURL(String url) 
    {
        if (url != null) {
            if (url.startsWith("tuner:")){
                url = "http:" + url.substring(6);
            }
   
            SecurityManager sec = System.getSecurityManager();   

            // When a security manager is installed it must be a DesktopSecurity; any other kind
            // rejects every URL.
            if (sec != null) {
                try {
                    ((DesktopSecurity) sec).checkURL(url);
                }
                catch(ClassCastException e) {
                    throw new SecurityException("Invalid URL");
                }
            }
            // The plain Desktop always returns false here; subclasses override showNativeURL.
            return showNativeURL(url);
        }
        return false;
    }

    /**
     * Open the given URL 
     * @param url
     */
    public boolean showURL(java.net.URL url) 
    {
        if (url != null) {
            boolean rv = showURL(url.toExternalForm());            
            if(rv) {
                return true;
            }
        }
            return false;
    }
    
    /** 
     * free any resources used by the desktop handler
     */
    public void dispose()
    {
    }


    /**
     * Get the phone connect info for the given connectionID
     * @param connectionID
     */
    public String getDialupPhoneNumber(String connectionID) 
    {
        return null;
    }

    /** 
     * Make sure the window is currently displayed on the desktop 
     * If the window is coming up, wait for it to be displayed 
     * If the window is invisible, unminimize it
     * If the window is minimized behind other windows, bring it to 
     * the front
     * @param winTitle
     */
    public boolean showWindow(String winTitle) 
    {
            return true;
    }

    /** 
     * Performs any Desktop/OS-specific initialization 
     * @return success
     */
    protected boolean init() { return true;}

    /** 
     * Register a service 
     * @param serviceName
     * @param bindingName
     * @param handler
     */
    public boolean registerService(String serviceName, String bindingName, ServiceHandler handler) 
    {
        return false;   
    }

    

}
