/*
 * Shares one tiled background per color and image URL through the getPattern cache. The first
 * fillRect or waitFor starts loading the image, and imageUpdate then builds an offscreen tile in
 * initPattern. Once the tile is complete it sets done, wakes waiters and forks a thread that
 * notifies observers registered by earlier fills. Until the tile exists, fillRect paints the plain
 * color.
 */
package marimba.gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.util.ThreadUtil;

public class Pattern implements ImageObserver, Runnable {
    protected static Hashtable patHash = new Hashtable();

    protected static final int PATWIDTH = 300;
    protected static final int PATHEIGHT = 200;
    /**
     * Hidden frame whose peer, created in the static block, lets initPattern call createImage
     * without showing any window.
     */
    protected static final Frame frm = new Frame();
    
    static {
	frm.addNotify();
    }
	
    protected Color col;
    protected URL url;
    protected Image patImg;
    protected int patWidth, patHeight;
    /**
     * initialized is set once loading has been started; done is set once the tile is complete or
     * loading has failed.
     */
    protected boolean initialized, done;
    protected Vector observers;

    public void fillRect(Graphics g, int rx, int ry, int rwidth, int rheight, ImageObserver obs) {
	fillRect(g, rx, ry, rwidth, rheight,
		 rx, ry, rwidth, rheight, obs);
    }

    public synchronized
    void fillRect(Graphics g, int rx, int ry, int rwidth, int rheight,
		  int dx, int dy, int dwidth, int dheight, ImageObserver obs) {
	// Clips the destination to the reference rectangle: for example rx=0, rwidth=100, dx=-20,
	// dwidth=50 gives dx=0, dwidth=30.
	if (dx < rx) {
	    dwidth -= rx - dx;
	    dx = rx;
	}
	if (dx + dwidth > rx + rwidth)
	    dwidth = rx + rwidth - dx;

	if (dwidth <= 0)
	    return;

	if (dy < ry) {
	    dheight -= ry - dy;
	    dy = ry;
	}
	if (dy + dheight > ry + rheight)
	    dheight = ry + rheight - dy;

	if (dheight < 0)
	    return;

	if (!initialized)
	    init();

	if (patImg == null) {
	    g.setColor(col);
	    g.fillRect(dx, dy, dwidth, dheight);
	} else {
	    Graphics g2 = g.create(dx, dy, dwidth, dheight);
	    try {
		// Aligns tiles to rx whatever dx is: with rx=0, dx=350 and patWidth=320, drawing starts at
		// -30 in g2, that is at 320.
		int xofs = rx + ((dx - rx) / patWidth) * patWidth - dx;
		int yofs = ry + ((dy - ry) / patHeight) * patHeight - dy;
		for (int y = yofs; y < dheight; y += patHeight)
		    for (int x = xofs; x < dwidth; x += patWidth)
			g2.drawImage(patImg, x, y, null);
	    } finally {
		g2.dispose();
	    }
	}

	if (obs != null && !done) {
	    if (observers == null) {
		observers = new Vector();
		observers.addElement(obs);
	    } else if (observers.indexOf(obs) < 0) {
		observers.addElement(obs);
	    }
	}
    }

    public String toString() {
	return (getClass().getName() + "[url=" + url.toExternalForm() + "," +
		patWidth + "x" + patHeight + (done ? ",done" : "") + "]");
    }

    protected Pattern(Color col, URL url) {
	this.col = col;
	this.url = url;
    }

    public int hashCode() {
	return col.hashCode() ^ url.hashCode();
    }

    protected synchronized void initPattern(Image img) {
	int width = img.getWidth(this);
	int height = img.getHeight(this);

	if (width < 0 || height < 0)
	    return;

	if (patImg == null) {
	    int w = PATWIDTH;
	    int h = PATHEIGHT;

	    // Rounds up to a whole multiple of the image size, so a 64x48 image gives a 320x240 tile.
	    w = (w + width - 1) / width * width;
	    h = (h + height - 1) / height * height;

	    patWidth = w;
	    patHeight = h;

	    patImg = frm.createImage(patWidth, patHeight);
	    Graphics g = patImg.getGraphics();
	    try {
		// Fills with col first so transparent parts of the image show that color.
		g.setColor(col);
		g.fillRect(0, 0, w, h);
	    } finally {
		g.dispose();
	    }
	}

	Graphics g = patImg.getGraphics();
	try {
	    done = g.drawImage(img, 0, 0, this);
	    // Doubles the copied width on each pass: a 64-pixel image copies 64, 128, then 256 pixels
	    // across, and rows are then doubled downward the same way.
	    for (int x = width; x < patWidth; x += x)
		g.copyArea(0, 0, x, height, x, 0);
	    for (int y = height; y < patHeight; y += y)
		g.copyArea(0, 0, patWidth, y, 0, y);
	} finally {
	    g.dispose();
	}

	if (done) {
	    notifyAll();
	    if (observers != null) {
		ThreadUtil.forkSystem("Pattern Notification", this);
	    }
	}
    }

    /**
     * True when both URLs share protocol, host and port and the file path of urlToCheck begins
     * with that of prefix.
     */
    protected static boolean prefixURL(URL prefix, URL urlToCheck) {
	return ((prefix.getProtocol().equals(urlToCheck.getProtocol())) &&
		(prefix.getHost().equals(urlToCheck.getHost())) &&
		(prefix.getPort() == urlToCheck.getPort()) &&
		(urlToCheck.getFile().startsWith(prefix.getFile())));
    }

    public synchronized
    boolean imageUpdate(Image img, int flags, int x, int y,
			int width, int height) {
	// Returning false stops further updates for this image; true keeps them coming while loading
	// continues.
	if ((flags & ALLBITS) != 0) {
	    initPattern(img);
	    return false;
	}
	if ((flags & ERROR) != 0) {
	    // A failed load still counts as done so waitFor returns, and fills keep the plain color.
	    done = true;
	    notifyAll();
	    return false;
	}

	return true;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof Pattern) {
            Pattern p = (Pattern) obj;
            if (col.equals(p.col) && url.equals(p.url))
                return true;
            else
                return false;
        } else
            return false;
    }

    public static synchronized Pattern getPattern(Color col, URL url) {
	Pattern pat = new Pattern(col, url);
        Pattern pat2 = (Pattern)patHash.get(pat);

        if (pat2 != null)
            return pat2;

        patHash.put(pat, pat);
	return pat;
    }

    public static synchronized void flush(URL url) {
	Vector v = null;
	// Matches are collected first and removed afterwards, so the table is not changed while its
	// keys are enumerated.
	for (Enumeration e = patHash.keys() ;
	     e.hasMoreElements() ;) {
	    Pattern pat = (Pattern)e.nextElement();
	    if (prefixURL(url, pat.url)) {
		if (v == null) {
		    v = new Vector();
		}
		v.addElement(pat);
	    }
	}
	if (v != null) {
	    for (Enumeration e = v.elements() ;
		 e.hasMoreElements() ;) {
		Pattern pat = (Pattern)e.nextElement();
		patHash.remove(pat);
	    }
	}
    }

    public void run() {
	int n = observers.size();
	for (int i = 0; i < n; i++) {
	    ImageObserver o = (ImageObserver)observers.elementAt(i);
	    o.imageUpdate(patImg, ALLBITS, 0, 0, patWidth, patHeight);
	}
	observers = null;
    }
    
    protected void init() {
	initialized = true;
	Image img = ImageCache.get(url);
	if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
	    /* XXX is the following necessary (initPattern
	       has presumably already been called)? */
	    initPattern(img);
	}
    }

    /**
     * Blocks until the tile is complete or loading has failed; an interrupt ends the wait
     * silently.
     */
    public synchronized void waitFor() {
	if (!initialized)
	    init();

	try {
	    while (!done) {
		wait();
	    }
	} catch (InterruptedException e) {
	}
    }
}
