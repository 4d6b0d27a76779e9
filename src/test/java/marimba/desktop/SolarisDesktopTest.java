package marimba.desktop;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SolarisDesktopTest {
    /** In a JVM of its own: sends args[1] to the service args[0]; exits 0 when it was sent. */
    public static void main(String args[]) {
        // The exit status is the only result the parent JVM sees.
        System.exit(Desktop.getDesktop().sendToService(args[0], null, args[1]) ? 0 : 1);
    }

    static int send(String os, String msg) throws Exception {
        // os.name picks the desktop for that OS in the child, and the library path lets it load
        // the same natives as this JVM.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=" + os,
                                  "-Djava.library.path=" + System.getProperty("java.library.path"),
                                  "-cp", System.getProperty("java.class.path"),
                                  "marimba.desktop.SolarisDesktopTest", "echo", msg).inheritIO().start().waitFor();
    }

    /**
     * A service registered on the Solaris desktop is served by a ServiceThread: a
     * message sent to it from another JVM, on Solaris or HP-UX, finds it in the
     * native property store and reaches the handler as a command and its args.
     */
    @Test(timeout = 30000)
    public void serviceGetsMessagesFromOtherJVMs() throws Exception {
        SolarisDesktop d = new SolarisDesktop();
        assertTrue(d.init());
        final Vector got = new Vector();
        ServiceHandler h = new ServiceHandler() {
            public void invoke(String command, String args[]) {
                // Args are joined with commas, so "open a b" arrives as the command "open" with
                // the args a and b.
                got.addElement(command + " " + String.join(",", args));
            }
        };
        assertTrue(d.registerService("echo", null, h));
        assertEquals(0, send("Solaris", "open a b"));
        assertEquals(0, send("HP-UX", "open c"));
        // The messages arrive on the service thread, so this waits up to 5 s, 100 times 50 ms, for
        // both.
        for (int i = 0; i < 100 && got.size() < 2; i++)
            Thread.sleep(50);
        assertEquals("open a,b", got.elementAt(0));
        assertEquals("open c", got.elementAt(1));
        assertTrue(d.unRegisterService("echo"));
        // Once the service is unregistered, a send fails and the child exits 1.
        assertEquals(1, send("Solaris", "open"));

        assertTrue(d.showURL("http://localhost/y"));
        // The URL shown is checked as the last line of the urls file.
        List urls = Files.readAllLines(WindowsDesktopTest.place("urls").toPath());
        assertEquals("http://localhost/y", urls.get(urls.size() - 1));
    }
}
