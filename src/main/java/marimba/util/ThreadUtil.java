package marimba.util;

import java.io.PrintStream;

/**
 * Helpers to start threads and print the thread-group tree.
 */
public class ThreadUtil {
   /**
     * Fork a new thread
     */
    public static Thread fork(String name, Runnable run) {
	Thread thread = new Thread(run, name);
	thread.start();
	return thread;
    }

    /**
     * System thread group
     */
    public static ThreadGroup systemGroup = getSystemThreadGroup();

    /** 
     * Dump a thread
     */
    static void dumpThread(PrintStream out, Thread thread, int level) {
	for (int i = 0 ; i < level ; i++) {
	    out.print("  ");
	}
	// Prints only the simple class name: "java.lang.Thread" becomes "Thread".
	String cls = thread.getClass().getName();
	int index = cls.lastIndexOf('.');
	if (index >= 0) {
	    cls = cls.substring(index + 1);
	}
	out.print("- ");
	out.print(cls);
	out.print("[");
	out.print(thread.getName());
	out.print(", ");
	out.print(thread.getPriority());
	if (!thread.isAlive()) {
	    out.print(", dead");
	}
	if (thread.isDaemon()) {
	    out.print(", daemon");
	}
	out.println("]");
    }

    /**
     * Dump the current thread groups to stdout
     */
    public static void dumpThreadGroups() {
	System.out.println();
	System.out.println("-- thread group dump -- ");
	dumpThreadGroups(System.out, systemGroup);
    }
    
    /**
     * Dump the given thread groups to out
     */
    public static void dumpThreadGroups(PrintStream out, ThreadGroup tg) { 
	dumpThreadGroups(out, tg, 0);
    }
    
    static void dumpThreadGroups(PrintStream out, ThreadGroup tg, int level) { 
	for (int i = 0 ; i < level ; i++) {
	    out.print("  ");
	}	
	String cls = tg.getClass().getName();
	int index = cls.lastIndexOf('.');
	if (index >= 0) {
	    cls = cls.substring(index + 1);
	}
	out.print("* ");
	out.print(cls);
	out.print("[");
	out.print(tg.getName());
	out.print(", ");
	out.print(tg.getMaxPriority());
	if (tg.isDestroyed()) {
	    out.print(", destroyed");
	}
	if (tg.isDaemon()) {
	    out.print(", daemon");
	}
	out.println("]");
	
	// Print thread groups
	ThreadGroup[] tgs = new ThreadGroup[100];
	int ntg = tg.enumerate(tgs, false);
	for (int i = 0 ; i < ntg ; i++) {
	    dumpThreadGroups(out, tgs[i], level + 1);
	}

	// Print threads
	Thread[] threads = new Thread[100];
	int nthreads = tg.enumerate(threads, false);
	for (int i = 0 ; i < nthreads ; i++) {
	    dumpThread(out, threads[i], level + 1);
	}
    }
    
    /**
     * Returns the topmost thread group below the root group
     */
    private static ThreadGroup getSystemThreadGroup() {
	try {
	    Thread cur = Thread.currentThread();
	    ThreadGroup cltg = cur.getThreadGroup();
	    
	    // Stops at the group whose parent is the root: for a chain A, B, root it returns B.
	    while ((cltg.getParent() != null) &&
		   (cltg.getParent().getParent() != null)) {
		cltg = cltg.getParent();
	    }
	    
	    return cltg;
	} catch (Throwable e) {
	    return null;
	}
    }
    
    /**
     * Fork a new thread in the system thread group, or a plain one
     * if that is not permitted
     */
    public static Thread forkSystem(String name, Runnable run) {
	try {
	    Thread thread = new Thread(systemGroup, run, name);
	    thread.start();
	    return thread;
	} catch (SecurityException ex) {
	    return fork(name, run);
	}
    }
}
