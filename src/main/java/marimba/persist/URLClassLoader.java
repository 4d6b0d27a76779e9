/*
 * Loads classes from a base URL, layered over an optional chain of parent loaders of the same
 * type. loadClass checks this loader's cache and sends java.* names to the system loader. If the
 * parent has the same URL, it hands the name to the parent; otherwise findLocalClass tries parent
 * and system (when parentFirst) before fetching the class file through load. Loaded classes stay
 * cached by name until flush, flushPrefix or close. Resource lookups and signing go to the topmost
 * ancestor.
 */
package marimba.persist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class URLClassLoader extends java.lang.ClassLoader
				implements PersistentStateClassLoader {
    /**
     * Filled by findLocalClass and keyed by class name; close sets it to null, after which
     * loadClass throws ClassNotFoundException.
     */
    protected Hashtable	    classes = new Hashtable();
    /**
     * Created lazily by loadScriptClass and dropped by flushScripts.
     */
    private Hashtable 	    scriptClasses = null;
    protected URLClassLoader parent;
    protected URL	    url;
    protected boolean	    parentFirst = true;
    private String	    rootPath;


    /* 
       PersistentStateClassLoader Interface 
     */

    public Class loadPersistentClass(String name) throws ClassNotFoundException {
	return loadClass(name);
    }

    /**
     * Tries the cache, then (if parentFirst) parent and system, then this loader's URL, then
     * parent or system as a fallback. Failures go to report instead of being thrown; a null result
     * becomes ClassNotFoundException in loadClass.
     */
    private synchronized Class findLocalClass(String name) {

	Class c = (Class)classes.get(name);

	if (c != null) {
	    return c;
	}

	try {
	    if (parentFirst) {
		try {
		    if (parent != null) {
			c = parent.loadClass(name, false);
		    }
		    if (c == null) {
			c = findSysClass(name);
		    }
		} catch (ClassNotFoundException cnf) {
		    // not found above; try loading it from our own URL
		}
	    }
	    if (c == null) {
		c = load(name);
		if (c != null) {
		    // A class defined from this loader's own URL must pass the security manager's
		    // package-definition check.
		    SecurityManager sm = System.getSecurityManager();
		    if (sm != null) {
			int i = name.lastIndexOf('.');
			if (i >= 0) {
			    sm.checkPackageDefinition(name.substring(0, i));
			}
		    }
		} else if (parent != null) {
		    c = parent.loadClass(name, false);
		} else {
		    try {
			c = findSysClass(name);
		     } catch (ClassNotFoundException cnf) {
			c = Class.forName(name);
		     }
		    if (c == null) {
			throw new ClassNotFoundException(name);
		    }
		}
	    }

	    // Rejects bytes that define a different name than the one asked for, for example a/B.class
	    // holding a.C; such a class is reported and not cached.
	    if (!name.equals(c.getName())) {
		Class cy = c;
		c = null;
		throw new ClassFormatError(name + " != " + 
						cy.getName());
	    }
	    classes.put(name, c);
	} catch (ClassNotFoundException e) {
	    report("Class " + e.getMessage() + 
			    " not found while loading: " + name);
	} catch (ClassFormatError e) {
	    report("Class format exception while loading: " + name);
	} catch (Exception e) {
	    e.printStackTrace();
	    report(e + " exception while loading: " + name);
	} catch (ThreadDeath d) {
	    report(d + " killed while loading: " + name);
	    throw d;
	} catch (Throwable e) {
	    report(e + " error while loading: " + name);
	}

	return c;
    }

    /**
     * Runs the security manager's package-access check before asking the system loader, for
     * example on java.util for java.util.Vector.
     */
    Class findSysClass(String name) throws ClassNotFoundException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            int i = name.lastIndexOf('.');
            if (i >= 0) {
                sm.checkPackageAccess(name.substring(0,i));
            }
        }
	return findSystemClass(name);
    }

    public synchronized void flushScripts() {
	scriptClasses = null;
    }

    public synchronized void close() {
	classes = null;
	parent = null;
	url = null;
	rootPath = "bogus";
    }

    public URL getResource(String name) {
	// only use the root loader
        if (this.parent == null) {
            return null;
        } else {
            URLClassLoader urlClassLoader = this.parent;
            while ((urlClassLoader.getParentLoader()) != null) {
                urlClassLoader = urlClassLoader.getParentLoader();
            }
            return urlClassLoader.getResource(name);
        }
    }

    public String toString() {
	return getClass().getName() + "[url=" + url.toExternalForm() + ",parent=" + parent + ",rootPath=" + rootPath + "]";
    }

    public URLClassLoader(URLClassLoader parent, URL _url) {
	this(parent, _url, null);
    }

    public URLClassLoader(URLClassLoader parent, URL _url, String _rootPath) {
	String s = _url.toExternalForm();
	int l = s.lastIndexOf('/');
	if (l >= 0 && l < s.length()) {
	    s = s.substring(0, l + 1);
	}
	l = s.lastIndexOf('/', l - 1);
	if (l > 0 && s.charAt(l - 1) == '/' && (l < 2 || s.charAt(l - 2) != ':')) {
	    s = s.substring(0, l) + s.substring(l + 1);
	}
	this.parent = parent;
	this.rootPath = _rootPath;
	try {
	    url = new URL(s);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}
    }

    public URLClassLoader getParentLoader() {
	return parent;
    }

    protected void report(String msg) {
	System.out.println("  [" + msg + "]");
    }

    /**
     * Defines an unnamed class from raw bytecode and resolves it. The key is the array's identity
     * hash, so passing the same array object again returns the cached class.
     */
    public Class loadScriptClass(String name, byte data[]) {
	synchronized (this) {
	    if (scriptClasses == null) {
		scriptClasses = new Hashtable();
	    }
	}
	Integer dataKey = new Integer(data.hashCode());
	Class c = (Class)scriptClasses.get(dataKey);
	if (c == null) {
	    c = defineClass(null, data, 0, data.length);
	    resolveClass(c);
	    scriptClasses.put(dataKey, c);
	    setClassSigner(c);
	}
	return c;
    }

    /**
     * Turns a.b.C into a/b/C.class relative to the base URL, then defines and signs it, closing
     * the stream in any case. A missing file gives null, and a SecurityException falls back to
     * Class.forName.
     */
    protected Class load(String name) throws IOException, ClassNotFoundException {
	try {
	    URL classURL = new URL(url, name.replace('.', '/') + 
								".class");
	    URLConnection connection = classURL.openConnection();
	    InputStream in = connection.getInputStream();
	    Class c = null;
	    try {
		c = load(in, connection.getContentLength());
		if (c != null) {
		    setClassSigner(c);
		}
	    } finally {
		if (in != null) in.close();
	    }
	    return c;
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	} catch (SecurityException e) {
	    return Class.forName(name);
	} catch (FileNotFoundException e) {
	}
	return null;
    }

    /**
     * With an unknown length (-1), the buffer starts at 4096 bytes and doubles whenever it fills,
     * so 4096 becomes 8192. With a known length, reading stops once that many bytes have arrived.
     */
    protected Class load(InputStream in, int len) throws IOException
    {
	int l;
	byte data[] = new byte[(len <= 0) ? 4096 : len];
	int o = 0;
	while (true) {
	    l = in.read(data, o, data.length - o);
	    if (l < 0)
		break;
	    o += l;
	    if (o == data.length) {
		if (len >= 0)
		    break;
		byte copy[] = new byte[o * 2];
		System.arraycopy(data, 0, copy, 0, o);
		data = copy;
	    }
	}
	return(defineClass(null, data, 0, o));
    }

    public InputStream getResourceAsStream(String name) {
        if (this.parent == null) {
            return null;
        } else {
            URLClassLoader urlClassLoader = this.parent;
            while ((urlClassLoader.getParentLoader()) != null) {
                urlClassLoader = urlClassLoader.getParentLoader();
            }
            return urlClassLoader.getResourceAsStream(name);
        }
    }

    public String getRootPath() {
	return rootPath;
    }

    /**
     * On backslash platforms, a file URL path becomes a local path, so /C|/dir/ turns into
     * C:\dir\.
     */
    private void setClassSigner(Class c) {
	String path = url.getFile();
	if ("file".equals(url.getProtocol())) {
	    if (File.separatorChar == '\\') {
		if (path.length() > 2 &&
			(path.charAt(0) == '/' || path.charAt(0) == '\\') &&
			(path.charAt(2) == '|' || path.charAt(2) == ':')) {
		    path = path.substring(1, 2) + ":" + path.substring(3);
		}
		if (path.indexOf('/') != -1) {
		    path = path.replace('/', '\\');
		}
	    }
	}
	setClassSigner(path, c);
    }

    protected void setClassSigner(String fileName, Class c) {
	URLClassLoader cl = parent;
	while (cl != null && cl.getParentLoader() != null) {
	    cl = cl.getParentLoader();
	}
	if (cl != null) {
	    cl.setClassSigner(fileName, c);
	}
    }

    protected synchronized void flush() {
	flushScripts();
	classes.clear();
    }

    /**
     * Removes matching names here and then in each ancestor in turn.
     */
    public void flush(String prefix) {
	flushPrefix(prefix);
	if (parent != null) {
	    parent.flush(prefix);
	}
    }

    public URL getUrl() {
	return url;
    }

    public Class loadClass(String name) throws ClassNotFoundException {
	return loadClass(name, true);
    }

    protected Class loadClass(String name, boolean resolve)  throws ClassNotFoundException {

	Hashtable table = classes;
	if (table == null) {
	    throw new ClassNotFoundException(name);
	}
	Class c = (Class)table.get(name);

	if (c == null) {
	    if (name.startsWith("java.")) {
		return findSysClass(name);
	    }
	    // a loader sharing its parent's URL delegates to the parent
	    if (parent != null && url != null && url.equals(parent.url)) {
		c = parent.loadClass(name, false);
	    } else {
		c = findLocalClass(name);
	    }
	}
	if (c == null) {
	    throw new ClassNotFoundException(name);
	}
	// Classes from findLocalClass and the parent calls arrive unresolved; resolution happens here
	// only when requested.
	if (resolve) {
	    resolveClass(c);
	}
	return c;
    }

    /**
     * Keys are gathered first and removed afterwards, so the table is not changed while its keys
     * are being enumerated.
     */
    synchronized void flushPrefix(String prefix) {
	Vector flush = new Vector();
	Enumeration e = classes.keys();
	while (e.hasMoreElements()) {
	    Object key = e.nextElement();
	    if (((String)key).startsWith(prefix)) {
		flush.addElement(key);
	    }
	}
	e = flush.elements();
	while (e.hasMoreElements()) {
	    classes.remove(e.nextElement());
	}
    }
}
