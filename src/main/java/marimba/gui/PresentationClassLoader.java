package marimba.gui;

/**
 * Returns the presentation's URLClassLoader as its ClassLoader.
 */

class PresentationClassLoader
    extends NCPresentationClassLoader
{
    /**
     * Used when the presentation's loader is a ClassLoader; it is returned as is.
     */
    ClassLoader getClassLoader(Presentation p) {
        return p.getURLClassLoader();
    }
}
