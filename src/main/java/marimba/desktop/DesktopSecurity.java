package marimba.desktop;

/**
 * The security manager the Desktop asks before it shows a URL or runs
 * a desktop method. As with the other checks of a SecurityManager, a
 * check refuses by throwing a SecurityException, which reaches the
 * caller; a subclass overrides the checks it allows.
 */
public abstract
class DesktopSecurity extends SecurityManager
{
    /**
     * Check whether the given URL may be shown.
     * @param url
     */
    public void checkURL(String url)
    {
        // By default every URL is refused, so a subclass must override this to allow any.
        throw new SecurityException("showURL: " + url);
    }

    /**
     * Check whether the caller may use the desktop methods.
     */
    public void checkDesktopMethod()
    {
        // Refused unless a subclass overrides it.
        throw new SecurityException("desktop method");
    }
}
