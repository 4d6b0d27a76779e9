/*
 * Exercises FileSystem's static helpers on fresh temporary folders: creating, protecting,
 * renaming, copying, finding, touching and removing files, and setting a socket's linger time.
 */
package marimba.desktop;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Vector;

import org.junit.Test;

public class FileSystemTest {
    File dir() throws Exception {
        return Files.createTempDirectory("fs").toFile();
    }

    /** main makes a file read-only, then writable; the Java paths move files about. */
    @Test
    public void mainAndJavaPaths() throws Exception {
        File d = dir();
        File a = new File(d, "sub/a.txt");
        // Neither sub nor, later, other exists yet, so these calls pass only when createFile and
        // renameFile make the missing folders.
        FileOutputStream out = FileSystem.createFile(a);
        out.write("abc".getBytes());
        out.close();

        FileSystem.main(new String[] {a.getPath(), "ro"});
        assertFalse(Files.getPosixFilePermissions(a.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        FileSystem.main(new String[] {a.getPath()});
        assertTrue(Files.getPosixFilePermissions(a.toPath()).contains(PosixFilePermission.OWNER_WRITE));

        File b = new File(d, "other/b.txt");
        assertTrue(FileSystem.renameFile(a, b));
        File c = new File(d, "c.txt");
        FileSystem.copyFile(b, c);
        assertEquals("abc", new String(Files.readAllBytes(c.toPath())));

        Vector found = FileSystem.find(d.getPath(), ".txt", false);
        // After the rename the tree holds other/b.txt and c.txt, so a search for every .txt match
        // finds two; with true only the first match comes back, and null when nothing matches.
        assertEquals(2, found.size());
        assertEquals(b.getPath(), FileSystem.find(d.getPath(), "b.txt", true).elementAt(0));
        assertNull(FileSystem.find(d.getPath(), "a.txt", true));
    }

    /** touch updates the time of an empty file and leaves it empty. */
    @Test
    public void touchKeepsEmptyFileEmpty() throws Exception {
        File f = new File(dir(), "empty");
        f.createNewFile();
        // A time of zero makes any update by touch visible as a larger lastModified.
        f.setLastModified(0);
        assertTrue(FileSystem.touch(f));
        assertEquals(0, f.length());
        assertTrue(f.lastModified() > 0);
    }

    /** remove takes a file, and a folder with all it holds in the background; clearDirectory empties a folder. */
    @Test(timeout = 10000)
    public void removeAndClearDirectory() throws Exception {
        File d = dir();
        File a = new File(d, "a");
        File sub = new File(d, "sub");
        sub.mkdir();
        a.createNewFile();
        new File(sub, "b").createNewFile();
        assertTrue(FileSystem.remove(a));
        assertFalse(a.exists());
        // Removing a file that is already gone still reports success.
        assertTrue(FileSystem.remove(a));
        assertTrue(FileSystem.clearDirectory(d));
        assertEquals(0, d.list().length);
        new File(d, "c").createNewFile();
        assertTrue(FileSystem.remove(d, true));
        // remove with true deletes in the background, so the test polls until the folder is gone,
        // bounded by the test's timeout.
        while (d.exists())
            Thread.sleep(20);

        Socket s = new Socket();
        // The socket is not connected, yet its linger time can still be set and read back.
        assertTrue(FileSystem.setSocketLinger(s, 5));
        assertEquals(5, s.getSoLinger());
        s.close();
    }
}
