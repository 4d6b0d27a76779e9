/*
 * Static file and socket helpers that try a native library first and fall back to java.io where
 * they can. Each native path calls loadLibrary, and callers catch UnsatisfiedLinkError when it
 * cannot link. Write-type operations ask the SecurityManager first when one is installed. remove
 * unlinks natively and, when that throws, checks for absence or a directory; directories are
 * emptied by clearDirectory, which calls remove on each entry, so nesting is handled by mutual
 * recursion. A FileSystem instance only runs that removal on a background thread.
 */
package marimba.desktop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.util.ThreadUtil;

public
class FileSystem implements Runnable
{
    public static final boolean debug = false;
    File file;

    /**
     * Set before the load is tried, so a failed load is not retried; later native calls then throw
     * UnsatisfiedLinkError, which the callers catch.
     */
    private static boolean loaded = false;

    public static boolean remove(String path) {
        DebugStr("remove(1) called");
        return remove(path, false);
    }

    public static boolean remove(File path) {
        DebugStr("remove(2) called");
        return remove(path, false);
    }

    public static boolean remove(String path, boolean recursive) {
        DebugStr("remove(3) called");
        return remove(new File(path), recursive);
    }

    public static boolean remove(File path, boolean recursive) {
        DebugStr("remove(4) called");
        SecurityManager sm = System.getSecurityManager();

        if (sm != null)
            sm.checkWrite(path.getPath());

        try 
        {
            loadLibrary();
            // On IOException, a path that no longer exists counts as removed, a directory goes to
            // removeDirectory, and anything else fails.
            unlink(path.getPath());
        } 
        catch(IOException ex) 
        {
            // File must not be a normal file, or doesn't exist
            // Check for directory, or quit
            if(!path.exists())
                return true;

            else if(path.isDirectory())
                return removeDirectory(path, recursive);

            else
                return false;
        }
        catch(UnsatisfiedLinkError e) 
        {
            // No java.io fallback is tried here, so without the library even plain files report
            // failure.
            return false;
        }
        return true;
    }

    public static FileOutputStream createFile(File f) throws IOException {
        DebugStr("createFile called");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(f.getPath());
        }
        try {
            return new FileOutputStream(f);
        }
        catch (IOException ex) {
            // The first failure is taken as a missing parent: it is created and the open tried
            // once more; if mkdirs fails, the original exception is rethrown.
            File p = new File(f.getParent());
            if (!p.exists()) {
                if (!p.mkdirs()) 
                    throw ex;
            }
            return new FileOutputStream(f);
        }
    }

    FileSystem(File file) {
        super();
        this.file = file;
    }

    private static native boolean setSocketLinger_n(Socket sock, int timeout);

    public static boolean setReadonly(File path, boolean readonly) {
        DebugStr("setReadonly called");
        SecurityManager sm = System.getSecurityManager();

        if (sm != null) 
            sm.checkWrite(path.getPath());
        try 
        {        
            loadLibrary();

            return setReadonly0(path.getPath(), readonly);
        }
        catch(UnsatisfiedLinkError e) 
        {
            // No native library: let java.io.File set it
            return readonly ? path.setReadOnly() : path.setWritable(true);
        }
    }

    public static boolean renameFile(File src, File dest) {
        DebugStr("renameFile called");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(src.getPath());
            sm.checkWrite(dest.getPath());
        }

        // On failure the parent of dest is created and the rename retried once; if the parent
        // already existed, false is returned with no retry.
        if (!src.renameTo(dest)) {
            File p = new File(dest.getParent());
            if (!p.exists()) {
                if (p.mkdirs()) {
                    return src.renameTo(dest);
                }
            }
            return false;
        }
        return true;
    }

    public static
    boolean touch(File f) 
    {
        DebugStr("touch called");
        try 
        {
            String path = f.getAbsolutePath();
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkWrite(path);
            }
            
            loadLibrary();
            // The native call gets the same absolute path the SecurityManager checked.
            return touchNative(path);
        }
        catch(UnsatisfiedLinkError e) 
        {
            // No luck through native code, try the old way :(
            if (f.exists()) 
            {
                try {
                    // Rewrites the first byte in place to update the modification time;
                    // an empty file is cut back to empty after the write.
                    RandomAccessFile tf = new RandomAccessFile(f, "rw");
                    try {
                        int ch = tf.read();
                        tf.seek(0);
                        tf.write(ch);
                        if (ch == -1) tf.setLength(0);
                        return true;
                    }
                    finally {
                        tf.close();
                    }
                }
                catch(IOException e1) 
                {
                }
            }
        }
        return false;
    }
    
    public static void main(String args[]) {
        DebugStr("main called");
        // Any second argument makes the file read-only; with only a path it is made writable.
        setReadonly(new File(args[0]), (args.length > 1));
    }

    private static native void unlink(String path) throws IOException;

    private static
    boolean removeDirectory(File path, boolean recursive) 
    {
        DebugStr("removeDirectory called");

        if (recursive) 
        {
            // Returns true at once and the thread's result is never reported. The thread runs
            // removeDirectory with recursive false, which still reaches nested directories through
            // clearDirectory and remove.
            ThreadUtil.fork("RemoveDirectory", new FileSystem(path));
            return true;
        }
        else {
            try 
            {
                // The directory itself is removed only if every entry was; an IOException from
                // rmdir or a missing library gives false.
                if (clearDirectory(path))
                {
                    loadLibrary();
                    rmdir(path.getPath());
                    return true;
                }
            }
            catch(UnsatisfiedLinkError ex)
            {
            }
            catch(IOException ex2) 
            {
            }
            return false;
        }
    }

    private static native void rmdir(String path) throws IOException;

    public static boolean setSocketLinger(Socket sock, int timeout) {
        DebugStr("setSocketLinger called");
        
        try 
        {
            loadLibrary();
        
            return setSocketLinger_n(sock, timeout);
        }
        catch (UnsatisfiedLinkError e) {
            // Without the native library no linger is set and false is returned.
            return false;
        }
    }

    public static void DebugStr(String msg) {
        if (debug) {
            System.err.println("[FileSystem." + msg+"]");
        }
    }

    public void run() {
        DebugStr("run called");
        // Low priority so background deletion yields to other threads.
        Thread.currentThread().setPriority(2);
        removeDirectory(file, false);
    }

    /**
     * Breadth-first search from path, with tovisit a FIFO of directory paths. Names match exactly
     * when complete is true, otherwise by substring, and matching directories are still descended
     * into. Returns null rather than an empty Vector when nothing matches.
     */
    public static Vector find(String path, String str, boolean complete) {
        DebugStr("find called");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkRead(path);
        }
        File f;

        Vector tovisit = new Vector();
        Vector matches = new Vector();

        tovisit.addElement(path);

        while(tovisit.size() > 0) {
            f = new File((String)tovisit.elementAt(0));
            tovisit.removeElementAt(0);
            if (f.isDirectory()) {
                String contents[] = f.list();
                // list returns null for an unreadable directory, which is then skipped.
                int i = (contents == null) ? 0 : contents.length;
                while(--i >= 0) {
                    File cf = new File(f, contents[i]);
                    if ((complete && contents[i].equals(str)) ||
                        (!complete && contents[i].indexOf(str) >= 0)) {
                        matches.addElement(cf.getPath());
                    }
                    if (cf.isDirectory()) {
                        tovisit.addElement(cf.getPath());
                    }
                }
            }
        }
        if (matches.size() > 0)
            return matches;
        
        return null;
    }


    private static
    void loadLibrary() {
        DebugStr("loadLibrary called");
        if (!loaded) {
            loaded = true;
            System.loadLibrary("marimba");
        }
    }


    
    public static
    boolean clearDirectory(File dir) {
        DebugStr("clearDirectory called");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(dir.getPath());
        }
        boolean ret = true;
        String p[] = dir.list();
        // Keeps going past failures so as much as possible is removed, but reports false if any
        // entry remained.
        int i = p.length;
        while(--i >= 0) {
            if (!remove(new File(dir, p[i]), false)) {
                ret = false;
            }
        }
        return(ret);
    }
    
    static native boolean setReadonly0(String path, boolean readonly);

    private static native boolean touchNative(String path);

    public static void copyFile(File src, File dest) throws IOException {
        FastInputStream in = new FastInputStream(src);
        FastOutputStream out = new FastOutputStream(dest);
        byte buff[] = new byte[4096];
        int n;

        // Copies in 4 KB chunks until read returns 0 or less.
        while((n = in.read(buff)) > 0) {
            out.write(buff, 0, n);
        }
        in.close();
        out.close();
    }

}
