/*
 * Exercises one WindowsDesktop, created and initialised once in the static block and shared by
 * every test, across task icons, menu and desktop shortcuts, services, the clipboard, drives,
 * URLs, MD5 and dial-up. Work that finishes on other threads is watched by polling: files named by
 * place, version fields or thread states, each within a bounded number of sleeps. Because d is
 * shared, state such as icon 7, the echo service or the dial-up server set on it carries between
 * tests.
 */
package marimba.desktop;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The Windows desktop on the stand-in for its native libraries (stubs/marimba.c),
 * made as getDesktop makes it on Windows NT.
 */
public class WindowsDesktopTest {
    static WindowsDesktop d = new WindowsDesktop();
    static {
        // A failed init throws inside the static initialiser, so the class fails to load and no
        // test runs against an uninitialised desktop.
        assertTrue(d.init());
    }

    /** A file of the stand-in's folder. */
    static File place(String name) {
        String tmp = System.getenv("TMPDIR");
        // An unset or empty TMPDIR falls back to /tmp, so with TMPDIR unset place("urls") is
        // /tmp/marimba-desktop/urls.
        return new File((tmp == null || tmp.length() == 0) ? "/tmp" : tmp, "marimba-desktop/" + name);
    }

    static List lines(File f) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), until the file exists and holds exactly
        // two lines. It then reads the file whatever the outcome, so a file that never appeared
        // fails here with an exception.
        for (int i = 0; i < 200 && !(f.exists() && Files.readAllLines(f.toPath()).size() == 2); i++)
            Thread.sleep(50);
        return Files.readAllLines(f.toPath());
    }

    @Test(timeout = 10000)
    public void taskIconAddChangeDelete() {
        TaskIconHandler h = new TaskIconHandler() {
            public void iconNotify(int type, String info) {}
        };
        assertTrue(d.supports(Desktop.TASKICONS));
        assertTrue(d.addTaskIcon(7, "a.ico", "tip", h));
        assertFalse(d.addTaskIcon(7, "a.ico", "tip", h));
        assertTrue(d.changeTaskIcon(7, "b.ico", "other tip"));
        assertTrue(d.deleteTaskIcon(7));
        // After the delete, id 7 is unknown, so both change and delete fail.
        assertFalse(d.changeTaskIcon(7, "b.ico", "tip"));
        assertFalse(d.deleteTaskIcon(7));
    }

    /** The menu server turns the icon into a .bmp, then the shortcut's file appears; it goes again. */
    @Test(timeout = 30000)
    public void menuShortcutComesAndGoes() throws Exception {
        File icon = File.createTempFile("icon", ".png");
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 2, 0xff0000);
        ImageIO.write(img, "png", icon);
        File f = place("Start Menu/Test Group/Hello");
        File g = place("Desktop/Hello Too");
        // Files left from an earlier run are removed first so lines() cannot pass on an old file.
        f.delete();
        g.delete();
        assertTrue(d.addMenuShortcut("/bin/hello", "Test Group", "Hello", "-x", icon.getPath()));
        assertEquals("/bin/hello -x", lines(f).get(0));
        assertEquals(icon.getPath() + ".bmp", lines(f).get(1));
        // A BMP's two headers take 14 and 40 bytes, so a size above 54 means pixel data was
        // written.
        assertTrue(new File(icon.getPath() + ".bmp").length() > 54);
        assertFalse(icon.exists());
        assertTrue(d.removeMenuShortcut("Test Group", "Hello"));
        assertFalse(f.exists());

        assertTrue(d.addShortcut("/bin/hello", "Hello Too", "-y", null));
        assertEquals("/bin/hello -y", lines(g).get(0));
        assertTrue(d.addMenuShortcut("/bin/hello", "Test Group", "Again", null, null));
        lines(place("Start Menu/Test Group/Again"));
        assertTrue(d.clearMenuShortcuts("Test Group"));
        for (int i = 0; i < 200 && place("Start Menu/Test Group").exists(); i++)
            Thread.sleep(50);
        assertFalse(place("Start Menu/Test Group").exists());
    }

    @Test(timeout = 10000)
    public void ddeServiceGetsCommandAndArgs() throws Exception {
        final Object got[] = new Object[2];
        ServiceHandler h = new ServiceHandler() {
            public synchronized void invoke(String command, String args[]) {
                got[0] = command;
                got[1] = args;
                notify();
            }
        };
        assertTrue(d.registerService("echo", "topic", h));
        // The lock on h is taken before sending. invoke is synchronized on h too, so it cannot
        // notify until wait releases the lock, and the loop on got[0] covers wakeups that come
        // before the answer.
        synchronized (h) {
            assertTrue(d.sendToService("echo", "topic", "open a b"));
            while (got[0] == null) h.wait();
        }
        // "open a b" arrives split on spaces: the first word is the command and the rest are the
        // arguments.
        assertEquals("open", got[0]);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) got[1]);
        assertTrue(d.unRegisterService("echo"));
        assertFalse(d.sendToService("echo", "topic", "open"));
    }

    /** Text set on the clipboard is read back natively once the message loop reports the change. */
    @Test(timeout = 10000)
    public void clipboardRoundTrip() throws Exception {
        d.setClipboard("copied");
        // Busy-waits in 20 ms steps until clipVersion differs from lastVersion; the test's timeout
        // bounds the wait.
        while (d.clipVersion == d.lastVersion)
            Thread.sleep(20);
        assertEquals("copied", d.getClipboard());
    }

    @Test
    public void drivesWindowsAndURLs() throws Exception {
        assertArrayEquals(new String[] {"/"}, d.getLogicalDrives());
        assertEquals(Desktop.DRIVE_FIXED, d.getDriveType("/"));
        assertEquals(Desktop.DRIVE_INVALID, d.getDriveType("Q:"));
        assertTrue(d.hide(new File("/")));
        assertFalse(d.hide(new File("/no/such/file")));
        assertTrue(d.showURL("tuner://localhost/x"));
        // The URL showURL opens is the last line of the urls file; the tuner scheme comes out as
        // http, with host and path kept.
        List urls = Files.readAllLines(place("urls").toPath());
        assertEquals("http://localhost/x", urls.get(urls.size() - 1));
    }

    /** MD5Add is the update step: the caller pads and adds the length, as MD5's final step does. */
    @Test
    public void md5OfAbc() {
        // The four state words A to D come first, set to MD5's standard initial values. As this
        // test reads them, ctx[4] and ctx[5] hold the bit count, low word first.
        int ctx[] = new int[22];
        ctx[0] = 0x67452301;
        ctx[1] = 0xefcdab89;
        ctx[2] = 0x98badcfe;
        ctx[3] = 0x10325476;
        assertTrue(d.MD5Add("abc".getBytes(), 3, ctx));
        // The length is copied before padding because each MD5Add raises the count. After "abc" it
        // is 24, stored as the bytes 24,0,0,0,0,0,0,0.
        byte bits[] = new byte[8];
        for (int i = 0; i < 8; i++)
            bits[i] = (byte) (ctx[4 + i / 4] >> (8 * (i % 4)));
        byte pad[] = new byte[64];
        pad[0] = (byte) 0x80;
        // 53 pad bytes bring the 3 data bytes to 56, leaving exactly 8 for the length, so the
        // message ends at 64 bytes, one block.
        assertTrue(d.MD5Add(pad, 53, ctx));
        assertTrue(d.MD5Add(bits, 8, ctx));
        String hex = "";
        for (int i = 0; i < 16; i++)
            hex += Integer.toHexString(0x100 | ((ctx[i / 4] >> (8 * (i % 4))) & 0xff)).substring(1);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex);
    }

    /** An unknown dial-up server fails; a configured one connects, on a desktop of its own. */
    @Test(timeout = 10000)
    public void dialup() {
        assertTrue(d.setDialupServer("nowhere"));
        assertFalse(d.EnableNetwork(null));

        WindowsDesktop w = new WindowsDesktop();
        assertTrue(w.configureServer("work"));
        assertTrue(w.configureUser("work", "me", "secret"));
        assertEquals(Desktop.DIALUP_OK, w.verifyServerConfig("work"));
        assertArrayEquals(new String[] {"work"}, w.getDialupServers());
        assertEquals("me", w.getDialupUser("work"));
        assertTrue(w.setDialupServer("work"));
        assertTrue(w.EnableNetwork(null));
        assertEquals(Desktop.NETWORK_CONNECTED, w.getDialupStatus());

        // another desktop finds the link up: its dial-up thread waits instead of spinning
        WindowsDesktop v = new WindowsDesktop();
        assertTrue(v.setDialupServer("work"));
        assertTrue(v.EnableNetwork(null));
        boolean waiting = false;
        // Samples up to 40 times, 50 ms apart. A sample counts as waiting only when no thread
        // named WindowsDialupThread is RUNNABLE, and the first such sample ends the loop.
        for (int i = 0; i < 40 && !waiting; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            waiting = true;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("WindowsDialupThread") && t.getState() == Thread.State.RUNNABLE) {
                    waiting = false;
                }
            }
        }
        assertTrue("a dial-up thread keeps running", waiting);
    }
}
