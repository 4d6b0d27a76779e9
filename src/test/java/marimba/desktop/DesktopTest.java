/*
 * Checks the plain Desktop's fallbacks on an unrecognised OS: one shared instance, no URL display
 * and no services, network enabling reported as done, a disconnected dial-up status, hide
 * succeeding and the clipboard returning the object set.
 */
package marimba.desktop;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class DesktopTest {
    /** This OS is not one the code knows, so the plain Desktop answers with its fallbacks. */
    @Test
    public void unfamiliarOsGetsPlainDesktop() {
        Desktop d = Desktop.getDesktop();
        assertSame(Desktop.class, d.getClass());
        assertSame(d, Desktop.getDesktop());
        assertEquals(Desktop.OS_UNKNOWN, Desktop.getOSID());
        assertFalse(d.supports(Desktop.SHOWURL));
        assertFalse(d.showURL("http://localhost/"));
        assertFalse(d.registerService("s", "b", null));
        assertTrue(d.EnableNetwork(null));
        assertEquals(Desktop.NETWORK_DISCONNECTED, d.getDialupStatus());
        assertTrue(d.hide(new File(".")));
        Object o = new Object();
        d.setClipboard(o);
        assertSame(o, d.getClipboard());
    }
}
