/*
 * Routes clipboard and URL-display requests to a Desktop obtained when the class loads, to the AWT
 * system clipboard, to an AppletContext, or to a static field. The static initializer sets APPLET
 * when Desktop.getDesktop() throws, and the clipboard methods set it whenever the system clipboard
 * fails. Once APPLET is set, later clipboard calls go only to the Desktop, and showURL uses only
 * the AppletContext. If desktop is null, setAppletContext must be called first for showURL to
 * return true.
 */
package marimba.util;

import java.applet.AppletContext;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.desktop.Desktop;

public abstract class Environment {

    static Desktop desktop;
    static AppletContext context;
    static boolean nativeDesktop = true;
    static Object clipboard;

    static String JAVA_VERSION = System.getProperty("java.version");
    /**
     * Versions starting with "1.0" or "inter" never use the AWT system clipboard and always
     * go through the Desktop.
     */
    static boolean JDK10 = JAVA_VERSION.startsWith("1.0") ||
			   JAVA_VERSION.startsWith("inter");
    static boolean APPLET = false;
    
    static {
        // Any Throwable here, not just an Exception, leaves desktop null and marks the applet
        // mode.
        try {
    	    desktop = Desktop.getDesktop();
        } catch (Throwable t) {
	    APPLET = true;
	}
    }

    public static void setClipboard(Object o) {
        if (desktop != null) {
	    // Only Strings can go to the system clipboard, since they are wrapped in a
	    // StringSelection; every other object is kept by the Desktop.
	    if (JDK10 || !(o instanceof String) || APPLET) {
	        desktop.setClipboard(o);
	        return;
	    }
	    try {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection data = new StringSelection((String)o);
                cb.setContents(data, data);
		return;
	    } catch (Throwable t) {
	        desktop.setClipboard(o);
	        // Set after the fallback write so that later set and get calls skip the system
	        // clipboard for the rest of the run.
	        APPLET = true;
		return;
	    }
        } else {
            // With no Desktop, the clipboard is this in-memory field, which getClipboard returns
            // unchanged.
            clipboard = o;
        }
    }

    public static Object getClipboard() {
        if (desktop != null) {
	    if (JDK10 || APPLET) {
	        return desktop.getClipboard();
	    } 
	    try {
	        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    	        Transferable data = cb.getContents(desktop);
    	        // An empty system clipboard falls back to the Desktop's own clipboard, which may
    	        // hold a non-String object.
    	        if (data == null) {
    	            return desktop.getClipboard();
    	        }
                Object o;
	        try {
    	            o = data.getTransferData(DataFlavor.stringFlavor);
	        } catch (IOException ex) {
	            o = desktop.getClipboard();
            } catch (UnsupportedFlavorException ex) {
	            o = desktop.getClipboard();
            }
	        return o;
	    } catch (Throwable t) {
	        APPLET = true;
	        return desktop.getClipboard();
	    }
        } else {
            return clipboard;
        }
    }

    public static boolean showURL(String url) {
        // A non-null desktop is bypassed once APPLET is set, so the request goes to the context or
        // fails.
        if (desktop != null && !APPLET) {
            return desktop.showURL(url);
        } else if (context != null) {
            try {
	        // A malformed URL string makes this overload return false instead of throwing.
	        context.showDocument(new URL(url));
	        return true;
            } catch (MalformedURLException ex) {
            }
        }
	return false;
    }

    public static boolean showURL(URL url) {
        if (desktop != null && !APPLET) {
            return desktop.showURL(url);
        } else if (context != null) {
            context.showDocument(url);
            return true;
        }
	return false;
    }

    public static boolean showURL(URL url, String target) {
        // The target is used only on the AppletContext path; the Desktop gets the URL alone.
        if (desktop != null && !APPLET) {
            return desktop.showURL(url);
        } else if (context != null) {
            context.showDocument(url, target);
            return true;
        }
	return false;
    }

    public static boolean showURL(String url, String target) {
        if (desktop != null && !APPLET) {
            return desktop.showURL(url);
        } else if (context != null) {
            try {
	        context.showDocument(new URL(url), target);
	        return true;
            } catch (MalformedURLException ex) {
            }
        }
	return false;
    }

    public static void setAppletContext(AppletContext ctx) {
        context = ctx;
    }
}
