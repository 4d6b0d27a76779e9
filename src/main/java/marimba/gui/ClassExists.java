/*
 * Reports whether Class.forName can load the named class, and returns false on
 * ClassNotFoundException instead of throwing.
 */
package marimba.gui;

class ClassExists {

    //---------------------------------------------------------------
    // classExists
    //---------------------------------------------------------------
    static boolean classExists(String className) {
	Class clazz = null;
	try {
	    clazz = Class.forName(className);
	} catch (ClassNotFoundException cnfe) {}
	if (clazz != null) {
	    return true;
	}
	return false;
    }
}
