package marimba.desktop;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class SolarisDesktopTest {
    /**
     * A service registered the Solaris way is served by a ServiceThread: a
     * message sent to it reaches the handler as a command and its args. Only
     * the native property store is kept in a Hashtable here.
     */
    @Test(timeout = 10000)
    public void serviceGetsCommandAndArgs() throws Exception {
        SolarisDesktop d = new SolarisDesktop() {
            Hashtable props = new Hashtable();
            boolean initProps() { return false; }
            protected String getProperty(String name) { return (String) props.get(name); }
            protected boolean setProperty(String name, String value) { props.put(name, value); return true; }
            protected boolean deleteProperty(String name) { return props.remove(name) != null; }
            protected String makeServiceAddress(String host, int port) { return super.makeServiceAddress("127.0.0.1", port); }
        };
        final Object got[] = new Object[2];
        ServiceHandler h = new ServiceHandler() {
            public synchronized void invoke(String command, String args[]) {
                got[0] = command;
                got[1] = args;
                notify();
            }
        };
        assertTrue(d.registerService("echo", null, h));
        synchronized (h) {
            assertTrue(d.sendToService("echo", null, "open a b"));
            while (got[0] == null) h.wait();
        }
        assertEquals("open", got[0]);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) got[1]);
        assertTrue(d.unRegisterService("echo"));
        assertFalse(d.sendToService("echo", null, "open"));
    }
}
