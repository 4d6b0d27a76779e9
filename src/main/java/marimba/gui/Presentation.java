package marimba.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import marimba.io.FastInputStream;
import marimba.io.SyntaxError;
import marimba.persist.BinaryPersistentState;
import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.Options;
import marimba.persist.PropertyList;
import marimba.persist.URLClassLoader;

/**
 * Class Presentation
 *
 * <P>
 * Presentation is the root Widget of a widget tree loaded from a URL.
 * </P>
 * <P>
 * The Presentation's base URL and class loader are used to resolve
 * other resources needed by the widgets, such as images and string
 * resources.
 * </P>
 */
public class Presentation extends GroupWidget {
    public boolean saved = false; 	// this is a saved presentation.

    /**
     * Shared by all presentations; set by each call to getPresentation(URL).
     */
    public static boolean error;

    public boolean resizable = true;

    public int defaultCursor;
    public int cursor;

    public boolean hookEnabled;

    public String title;
    public String icon;
    
    public URL base;

    public URLClassLoader loader;
    	
    static Hashtable audioHash = new Hashtable();
    /**
     * Maps lower-cased alias names to base URLs; shared by all presentations.
     */
    static Hashtable baseHash = new Hashtable();

    static final Color defaultSelForeground = Color.white;
    static final Color defaultSelBackground = new Color(0, 0, 124);
    
    public Color selForeground = defaultSelForeground;
    public Color selBackground = defaultSelBackground;

    protected static Options cursorOptions;
    static {
	cursorOptions = new Options();
	cursorOptions.add("default", Cursor.DEFAULT_CURSOR);
	cursorOptions.add("cross", Cursor.CROSSHAIR_CURSOR);
	cursorOptions.add("text", Cursor.TEXT_CURSOR);
	cursorOptions.add("wait", Cursor.WAIT_CURSOR);
	cursorOptions.add("hand", Cursor.HAND_CURSOR);
	cursorOptions.add("move", Cursor.MOVE_CURSOR);
    }

    String keyResource;
    long tipTime = 1200;
    String builderVersion;

    private Hashtable resources = new Hashtable();

    private CutNPaste hasSelection = null;

    public Widget findWidget(String name) {
	Widget found=super.findWidget(name);
	// "presentation" names this root only when no child has that name.
	if (found==null && name.equals("presentation")) {
	    return this;
	}
	return found;
    }

/**
 * Get tool tip time
 */
    public long getTipTime() {
	return tipTime;
    }

/**
 * Set tip time to msec (or at least 0 milliseconds)
 */
    public void setTipTime(long msec) {
	tipTime = Math.max(0, msec);
    }


/**
 * Get the bases hashtable of alias names and base urls
 *
 * @return the hash table
 */
    public Hashtable getBases() {
	// Callers get a shallow copy and cannot change the shared table.
	return (Hashtable)baseHash.clone();
    }

/**
 * Replace this with that
 */
    public void replace(Widget current) {
	PlayerPanel player = getPlayerPanel();
	// Only the panel's current presentation is swapped; otherwise the call does nothing.
	if ((player != null) && (player.presentation == this)) {
	    Presentation p = (Presentation) current;
	    player.replacePresentation(p);
        }
    }

/**
 * Get our base url for this "file"
 */
    public URL getBase() {
	return base;
    }

/**
 * Set our base url for this "file" -- grab the current URLClassLoader and use it
 * as the parent in creating a new one.
 */
    public void setBase(URL base) {
	// If the loader cannot be created, the failure is swallowed and base and loader stay
	// unchanged.
	try {
	    URLClassLoader current = ClassLoaderThreadGroup.getCurrentURLClassLoader();
	    setBase(base, new URLClassLoader(current, base));
	} catch (Throwable t) {
        }
    }

/**
 * Set our base url and urlClassLoader from our file
 */
    public void setBase(URL base, URLClassLoader loader) {
	this.base = base;
	this.loader = loader;
    }

    // Find a resource in either our own URLClassLoader or the parents.
    public URL getResourceURL(String resource) {
	// Lookup order: own loader, then system resources when a loader exists, then this class's
	// loader, then system resources.
	URL u = null;
	if (loader != null) {
	    try { u = loader.getResource(resource); } catch (Throwable t) { }
	    if (u == null) {
		try { u = ClassLoader.getSystemResource(resource); } catch (Throwable t) { }
	    }
	}
	if (u == null) {
	    try { u = getClass().getResource(resource); } catch (Throwable t) { }
	}
	if (u == null) {
	    try { u = ClassLoader.getSystemResource(resource); } catch (Throwable t) { }
	}
	return u;
    }

// Use the URLClassLoader to load a class.  If that fails, just use Class.forName.

    public synchronized Object newInstance(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
	Class c = null;
	try {
	    if (loader != null)
		c = loader.loadPersistentClass(className);
	} catch (ThreadDeath td) {
	    // ThreadDeath is rethrown so a stopped thread is not swallowed. Other failures fall back
	    // to Class.forName, which may throw ClassNotFoundException.
	    throw td;
	} catch (Throwable t) {
	    // Failed.  Try using standard mechanism.
	}
	if (c == null) {
	    c = Class.forName(className);
	}
	return c.newInstance();
    }


    public boolean isSaved() {
	return saved;
    }
	    
    public
    Presentation() {
	visible = false;
	lineMode = NONE;
	north = west = east = south = 0;
    }
    
    public
    Presentation(URL base) {
	this();
	setBase(base);
	setSize(400, 300);
    }

    public
    void setResizable(boolean flag) {
	resizable = flag;
    }
    
    public 
    void setSelForeground(Color color) {
	selForeground = color;
    }

    public 
    void setSelColors(Color foreground, Color background) {
	setSelForeground(foreground);
	setSelBackground(background);
	
    }
    
    public 
    Color getSelForeground() { return selForeground; }
    
    public
    String getTitle() {
	return title;
    }

    public
    void setTitle(String title) {
	// A null or unchanged title is ignored. The frame title changes only when this is the panel's
	// current presentation and the panel sits directly in a Frame.
	if (title != null && !title.equals(this.title)) {
	    this.title = title;
	    PlayerPanel player = getPlayerPanel();
	    if (player != null && player.getPresentation() == this) {
		Container p = player.getParent();
		if (p instanceof Frame) {
		    ((Frame) p).setTitle(title);
                }
            }
        }
    }
    
    public boolean isResizable() {
	return resizable;
    }

    static
    public void addBase(String key, URL url) {
	if (url != null) {
	    // Keys are lower-cased so alias lookups ignore case; the key must not be null.
	    baseHash.put(key.toLowerCase(), url);
	}
    }
    
/**
 * Add a base to the base hash table.
 * Bases added this way take precedence over the "marimba.&lt;alias&gt;"
 * system properties.
 * @param key the base
 * @param value the base url string
 */
    static 
    public void addBase(String key, String value) {
	if (value != null) {
	    try {
		addBase(key, new URL(value));
	    } catch (MalformedURLException ex) {
		ex.printStackTrace();
	    }
	}
    }
    
    public
    Image getImage(String resource) {
	URL url = getURL(getKey(resource));
	if (url != null) {
	    return ImageCache.get(url);
	}
	return null;
    }

    public static
    Options getCursorOptions() {
	// A copy, so callers cannot change the shared cursor table.
	return (Options) cursorOptions.clone();
    }
    
    public
    void paramString(StringBuffer buf) {
	super.paramString(buf);
	if (base != null) {
	    buf.append(",base=").append(base.toExternalForm());
        }
        if (title != null) {
            buf.append(",title=").append(title);
        }
        if (icon != null) {
            buf.append(",icon=").append(icon);
        }
        if (resizable) {
            buf.append(",resizable");
        }
    }

    public
    int getDefaultCursor() {
	return defaultCursor;
    }

    public
    void setDefaultCursor(int m) {
	defaultCursor = m;
    }
    
    public
    int getCursor() {
	return cursor;
    }

    public
    void setCursor(int m) {
	cursor = m;
	Container c = getPlayerPanel();
	// Walk up to the nearest Frame. The cursor field is set even when there is none.
	while (c != null) {
	    if (c instanceof Frame) {
		((Frame) c).setCursor(m);
		break;
	    }
	    c = c.getParent();
	}
    }

    public
    void resetCursor() {
	setCursor(defaultCursor);
    }

    public URLClassLoader getURLClassLoader() { return loader; }
    public ClassLoader getClassLoader() {
	try {
	    Class cls;
	    // The helper class is picked by whether the loader is a ClassLoader. Any failure falls
	    // back to the loader of this class.
	    if (loader instanceof ClassLoader) {
		cls = Class.forName("marimba.gui.PresentationClassLoader");
	    }
	    else {
		cls = Class.forName("marimba.gui.NCPresentationClassLoader");
	    }
	    NCPresentationClassLoader ncpcl = (NCPresentationClassLoader)cls.newInstance();
	    return ncpcl.getClassLoader(this);
	} catch (Throwable t) {
	    // Failed.  At least return our own ClassLoader.
	    return this.getClass().getClassLoader();
	}
    }

    public void takeSelection(CutNPaste clipRef) {
	// *If* there is a currently selected area (associated with another
	// clipRef), then de-select it.  There can be only one Clipref
	// at a time per presentation
	if (hasSelection != null && !hasSelection.equals(clipRef)) {
	    hasSelection.clearSelection();
	}
	hasSelection = clipRef;
    }

/**
 * Returns the resource string for the passed in key.
 * @param key the key associated with a resource
 * @return the resource string
 */
    public String findResourceKey(String key) {
	return findResourceKey(key, getLocale());
    }    
/**
 * Returns the resource string for the passed in key and locale.
 * @param key the key associated with a resource
 * @param locale the locale used to pick the string resources
 * @return the resource string
 */
    public String findResourceKey(String key, Locale locale) {
	PlayerPanel player = getPlayerPanel();
	return findResourceKey(key, locale, player != null ? player.editing() : false);
    }
/**
 * Returns the resource string for the passed in key and locale.
 * @param key the key associated with a resource
 * @param locale the locale used to pick the string resources
 * @param editing when true, the key is returned unchanged
 * @return the resource string
 */
    public String findResourceKey(String key, Locale locale, boolean editing) {
	// The key comes back unchanged when editing, under JDK10, with no keyResource, for a non-key,
	// or for a missing string. Loaders are cached per locale; a failed load is not cached, so it
	// is retried.
	if (!WidgetConstants.JDK10 && !editing && (keyResource != null) && StringResources.isKey(key)) {
	    StringResources sr = (StringResources)resources.get(locale);
	    if (sr == null) {
		try {
		    ClassLoader cl = getClassLoader();
		    sr = new StringResources(keyResource,
					     locale,
					     getBase(),
					     cl);
		    resources.put(locale,sr);
		} catch (Exception ex) {
		    return key;
		}
	    }
	    String out = sr.getString(StringResources.stripKey(key));
	    if (out == null) {
		return key;
	    }
	    return out;
	}
	return key;
    }

    public String getIcon() {
	return icon;
    }

    public void setIcon(String p) {
	icon = p;
    }

    public
    void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setString("title", title, null);
	p.setBoolean("saved", saved, false);
	p.setBoolean("resizable", resizable, true);
	p.setString("icon", icon, null);
	p.setColor("selForeground", selForeground, defaultSelForeground);
	p.setColor("selBackground", selBackground, defaultSelBackground);
	p.setOption("cursor", cursorOptions, defaultCursor, 0);
	p.setLong("tipTime", tipTime, 1200);
	p.setString("keyResource", keyResource, null);
	// Records the running builder's system property, not the builderVersion field.
	p.setString("builderVersion", System.getProperty("marimba.builder.version"), "unknown");
	p.setBoolean("useNativeIME", hookEnabled, false);
    }
    
    public
    void setProperties(PropertyList p) {
	super.setProperties(p);
	title = p.getString("title", null);
	saved = p.getBoolean("saved", false);
	resizable = p.getBoolean("resizable", true);
	icon = p.getString("icon", null);
	selForeground = p.getColor("selForeground", defaultSelForeground);
	selBackground = p.getColor("selBackground", defaultSelBackground);
	Color c;
	// The alternate names selFore and selBack override only when they hold a non-default color.
	if (!(c = p.getColor("selFore", defaultSelForeground)).equals(defaultSelForeground)) {
	    selForeground = c;
        }
	if (!(c = p.getColor("selBack", defaultSelBackground)).equals(defaultSelBackground)) {
	    selBackground = c;
        }
	defaultCursor = p.getOption("cursor", cursorOptions, 0);
	setTipTime(p.getLong("tipTime", 1200));
	setKeyResource(p.getString("keyResource", null));
	builderVersion = p.getString("builderVersion", "not set");
	// Runs after defaultCursor is read, so the live cursor matches the loaded one.
	resetCursor();
	north = west = east = south = 0;
	hookEnabled = p.getBoolean("useNativeIME", false);
	PlayerPanel player = getPlayerPanel();
	if (player != null) {
	    player.setHookEnabled(hookEnabled);
	}
    }
    
/**
 * Get the resource - this is the file name in the StringResources
 * for finding the key. */
    public
    String getKeyResource() {
	return keyResource;
    }

/**
 *  Set the string resource file for finding resources keys. */
    public
    void setKeyResource(String keyResource) {
	if (WidgetConstants.JDK10) {
	    return;
        }
	// A new cache drops strings loaded for the previous keyResource.
	this.resources = new Hashtable();
	this.keyResource = keyResource;
	try {
	    ClassLoader cl = getClassLoader();
	    StringResources sr = new StringResources(keyResource,
						     getLocale(),
						     getBase(),
						     cl);
	    resources.put(getLocale(), sr);
	} catch (Exception ex) {
        }
    }

/**
 * Returns our Presentation...for methods like getImage
 */
    public
    Presentation getPresentation() {
	return this;
    }

    // Handle URLs of the form:
    //
    // ~/<anything>   (relative to the current directory)
    // ~alias/<anything> (relative to the base url for this alias)
    //
    public static URL getURL(URL base, String url) {
        try {
	    if (url.startsWith("~/")) {
		// The leading slash is kept, e.g. "~/img/a.gif" becomes user.dir + "/img/a.gif" with the
		// platform separator.
		return new URL("file:" + System.getProperty("user.dir") + url.substring(1).replace('/', File.separatorChar));
	    }
	    else if (url.startsWith("~")) {
		// "~foo/x" gives alias "foo". The table is checked first, then the system property
		// marimba.foo outside applets, and the result is cached. An unknown alias falls through to
		// plain resolution against base.
		int idx = url.indexOf('/');
		if (idx > 0) {
		    String name = url.substring(1, idx).toLowerCase();
		    URL base2 = (URL)baseHash.get(name);
		    if (base2 != null) {
			return new URL(base2, url.substring(idx + 1));
		    }
		    else if (!WidgetConstants.APPLET) {
			try {
			    String b = System.getProperty("marimba." + name);
			    if (b != null) {
				base2 = new URL(b);
				addBase(name, base2); // Save for later
				return new URL(base2, url.substring(idx + 1));
			    }
			} catch (SecurityException ex) { }
		    }
		}
	    }
            return new URL(base, url);
        } catch (MalformedURLException ex) {
            // A malformed URL yields null.
            return null;
        }
    }
    
    public
    URL getURL(String url) {
	url = getKey(url);
        URL u = getURL(base, url);
        // Probe by opening the stream. If that fails, including when u is null, try class loader
        // resources, and otherwise return u as is.
        try {
            InputStream is = u.openStream();
            if (is != null) {
                is.close();
            }
            return u;
        } catch (Exception ex) {
            // maybe it's up against the jar
            URL r = getResourceURL(url);
            if (r != null) {
                return r;
            }
            return u;
        }
    }
    
    static public
    synchronized Presentation getPresentation(URL base) {
        FastInputStream fis = null;
	// error is static, so the whole load is synchronized.
	error = false;
	Presentation p = null;
        try {
	    fis = new FastInputStream(base.openStream());
	    BinaryPersistentState bps = new BinaryPersistentState();

	    try {
		URLClassLoader parent = bps.getClassLoader();
		bps.setClassLoader(new URLClassLoader(parent, base));
	    } catch (ThreadDeath td) {
		throw td;
	    } catch (Throwable t) {
		// If we can't get the parent for some reason, use default bps loader.
	    }

	    p = (Presentation) bps.loadObject(fis);
	    if (p != null) {
		p.base = base;
		try {
		    p.loader = bps.getClassLoader();
		} catch (Throwable t) {
		    // If we can't get the url class loader for some reason, no big deal.
		}
		error = bps.error;
	    } else {
		System.out.println("failed to access presentation");
		System.out.println("state == " + bps);
		error = true;				
	    }
	    // Returned even when null; error is then true.
	    return p;
        } catch (SyntaxError ex) {
	    error = true;
	    ex.printStackTrace();
	} catch (IOException ioe) {
	    error = true;
	    ioe.printStackTrace();
	} finally {
	    if (fis != null) {
		try { fis.close(); } catch (IOException ignore) { }
	    }
        }
	// After a failed load, restore the .bak copy and move the original to .junk. If the swap
	// fails, the original is moved back. The retry cannot loop, because the .bak file no longer
	// exists after a successful rename.
	if ("file".equals(base.getProtocol())) {
	    /*
	     * Loading failed: try restoring the backup copy of the file. */
	    String file = base.getFile();
	    File backup = new File(file + ".bak");
	    if (backup.exists()) {
		File orig = new File(file);
		File junk = new File(file + ".junk");
		junk.delete();
		if (orig.renameTo(junk)) {
		    if (backup.renameTo(orig)) {
			return getPresentation(base);
		    } else {
			junk.renameTo(orig);
		    }
		}
	    }
	}
	return null;
    }
    

    public
    void setSelBackground(Color color) {
	selBackground = color;
    }
    
    public 
    Color getSelBackground() { return selBackground; }


    public static
    Presentation getPresentation(String file) { 
	try {
	    // Forward slashes are needed, e.g. C:\a\b.gui becomes file:C:/a/b.gui.
	    String name = "file:"+file.replace(File.separatorChar, '/');
	    URL url = new URL(name);
	    Presentation p = getPresentation(url);
	    return p;
	} catch (MalformedURLException ex) {
	    ex.printStackTrace();
	}
	return null;
    }
    
    public
    boolean handleEvent(Event evt) {
	return super.handleEvent(evt);
    }

    public
    String getBuilderVersion() {
	return builderVersion;
    }
}
