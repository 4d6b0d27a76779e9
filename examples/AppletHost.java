import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import marimba.gui.PlayerApplet;

/**
 * Plays a presentation in a PlayerApplet the way a page in a browser
 * would, for there is no applet host on JDK 17. The stub gives the applet
 * its "presentation" parameter and the document base, and no more; the
 * applet sits in this Frame.
 *
 *   javac -cp target/classes -d target/examples examples/AppletHost.java
 *   java -cp target/classes:target/examples AppletHost hello.gui [document-base-url]
 *
 * The parameter is resolved against the document base, as in a page;
 * without one the document base is the current directory.
 */
public class AppletHost extends Frame implements AppletStub {
    /**
     * The same URL serves as both document base and code base.
     */
    URL base;
    String presentation;
    PlayerApplet applet;

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        // Only "presentation" has a value; every other parameter name gets null.
        return "presentation".equals(name) ? presentation : null;
    }

    /**
     * There is no AppletContext, so an applet that asks for one gets null.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Stop comes before destroy, the order a page uses when it is left, and both finish
            // before the JVM exits.
            applet.stop();
            applet.destroy();
            System.exit(0);
        }
        super.processWindowEvent(e);
    }

    public static void main(String args[]) throws Exception {
        AppletHost host = new AppletHost();
        host.presentation = args[0];
        // With no second argument, the current directory becomes an absolute file: URL, so the
        // presentation name resolves as a relative file.
        host.base = (args.length > 1) ? new URL(args[1]) : new File(".").getAbsoluteFile().toURI().toURL();
        host.setTitle(host.presentation);
        // Without this mask, processWindowEvent never receives the closing event, since no
        // listener is added.
        host.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        host.applet = new PlayerApplet();
        // The stub must be set before init, or getParameter is not there when init asks for the
        // presentation.
        host.applet.setStub(host);
        host.add("Center", host.applet);
        host.applet.init();
        // Packing after init lets the frame take the size of what init put in the applet.
        host.pack();
        host.show();
        host.applet.start();
    }
}
