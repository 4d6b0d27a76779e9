/*
 * Supplies the loader of this class itself and ignores the presentation argument.
 */
package marimba.gui;

class NCPresentationClassLoader {
    ClassLoader getClassLoader(Presentation presentation) {
        return getClass().getClassLoader();
    }
}
