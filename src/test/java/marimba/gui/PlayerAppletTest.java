/*
 * Tests PlayerApplet hosted in a plain Frame with a hand-made AppletStub. The stub answers only
 * the "presentation" parameter, naming applet.gui, and gives a document base inside the harness
 * folder, where encode wrote that file. The test runs the applet through init, start, stop and
 * destroy in that order, checking the played presentation and a click on its check box.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;

import org.junit.Test;

public class PlayerAppletTest {
    @Test
    public void playsThePresentationParameterAgainstTheDocumentBase() throws Exception {
        encode("applet", "{class=\"marimba.gui.Presentation\", width=300, height=150, title=\"Applet\", widgets=[1,\n"
               + " {class=\"marimba.gui.CheckBoxWidget\", name=\"check\", x=10, y=10, width=200, height=24, label=\"Check\"}]}");
        // page.html is never written; it serves only as the base against which "applet.gui"
        // resolves to the encoded file.
        URL page = new URL(dir().toURI().toURL(), "page.html");
        PlayerApplet applet = new PlayerApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return page; }
            public URL getCodeBase() { return page; }
            // Every other parameter name gets null.
            public String getParameter(String name) { return "presentation".equals(name) ? "applet.gui" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        Frame f = new Frame();
        try {
            f.add("Center", applet);
            applet.init();
            f.pack();
            f.show();
            applet.start();
            // The player shows only after start, and possibly after it returns, hence the wait.
            waitFor(() -> applet.player.isShowing());
            settle();
            assertEquals("Applet", applet.player.getPresentation().getTitle());
            assertEquals(300, applet.player.getWidth());
            CheckBoxWidget check = (CheckBoxWidget)applet.player.getPresentation().findWidget("check");
            // With no PlayerFrame here, the click goes straight to the applet's player panel
            // through the PlayerPanel overload.
            click(applet.player, check.x + 5, check.y + 5, 1, 0);
            assertTrue(check.getBooleanValue());
        } finally {
            applet.stop();
            applet.destroy();
            f.dispose();
        }
    }
}
