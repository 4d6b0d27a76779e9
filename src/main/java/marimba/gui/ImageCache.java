/*
 * Keeps one copy of each image per URL in a static table shared by all callers, creating it on the
 * first request and returning the same Image afterwards. flush drops and flushes every entry whose
 * URL has the given URL as a prefix, so a single call can clear a whole directory of images.
 */
package marimba.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This cache consists of copies of images loaded using the default Toolkit,
 * created using createImage(getImage().getSource()). Flushing a URL removes
 * and flushes every cached image whose URL starts with it.
 *
 */
public final class ImageCache {
    protected static final double FAC = 0.75;
    /**
     * Maps each URL to its entry; get(URL) and flush reach it while holding the class lock.
     */
    protected static final Hashtable hash = new Hashtable();
    protected static final Toolkit tk = Toolkit.getDefaultToolkit();
    protected Image img;

    public static Image get(String src) {
        try {
            return get(new URL(src));
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    public static synchronized Image get(URL src) {
        // Any failure while creating the image yields null, except ThreadDeath, which is rethrown
        // so the thread can still be stopped.
        try {
            return getCached(src).img;
        }
        catch (ThreadDeath t) {
            throw t;
        }
        catch (Throwable t) {
            return null;
        }
    }

    protected ImageCache(URL u) {
        img = tk.createImage(tk.getImage(u).getSource());
    }

    /**
     * True when both URLs share protocol, host and port and u2's file part starts with u1's. A
     * file part of /img/ matches /img/a.gif but not /pics/a.gif.
     */
    protected static boolean prefixURL(URL u1, URL u2) {
        if (u1.getProtocol().equals(u2.getProtocol()) && 
            u1.getHost().equals(u2.getHost()) &&
            u1.getPort() == u2.getPort()) {
            String s1 = u1.getFile();
            String s2 = u2.getFile();
            if (s2.startsWith(s1)) {
                return true;
            }
        }
        return false;
    }

    protected static ImageCache getCached(URL u) {
        ImageCache ici = (ImageCache) hash.get(u);
        if (ici == null) {
            hash.put(u, ici = new ImageCache(u));
        }
        return ici;
    }

    public static synchronized void flush(URL u) {
        Vector v = null;
        // Matching keys are gathered first and removed afterwards, so the table is not changed
        // while its keys are being enumerated.
        for (Enumeration en = hash.keys(); en.hasMoreElements();) {
            URL u2 = (URL) en.nextElement();
            if (prefixURL(u, u2)) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(u2);
            }
        }
        
        if (v != null) {
            for (Enumeration en = v.elements(); en.hasMoreElements();) {
                ImageCache ici = (ImageCache) hash.remove(en.nextElement());
                ici.img.flush();
            }
        }
    }
}
