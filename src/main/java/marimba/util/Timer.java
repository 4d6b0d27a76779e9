package marimba.util;

import java.util.Vector;

/**
 * Calls its clients at the times they ask for, from a thread of its own.
 * An entry is keyed by its client and its argument: adding the same pair
 * again replaces the time of the first. Each tick returns the absolute
 * time of the next tick, or -1 (any time not above 0) to stop.
 *
 * @see marimba.util.TimerClient
 */
public class Timer implements Runnable {
    /**
     * The shared timer.
     */
    public static Timer master = new Timer();

    /**
     * Only waiting entries are kept here; the entry that is ticking is out of this list and held
     * in current.
     */
    Vector entries = new Vector();
    Entry current;
    Thread thread;

    static class Entry {
	TimerClient client;
	Object arg;
	long time;
	boolean removed;

	Entry(TimerClient client, Object arg, long time) {
	    this.client = client;
	    this.arg = arg;
	    this.time = time;
	}
    }

    public Timer() {
    }

    /**
     * Adds a client that ticks right away, with a null argument.
     */
    public void add(TimerClient client) {
	add(client, System.currentTimeMillis(), null);
    }

    /**
     * Adds a client that ticks at the given absolute time with the argument.
     */
    public synchronized void add(TimerClient client, long time, Object arg) {
	// The ticking entry is out of the list. Marking it removed stops run from putting it back at
	// the time its tick returns, so the new time wins.
	if (current != null && current.client == client && current.arg == arg) {
	    current.removed = true;
	}
	// The same client and arg pair only gets a new time, never a second entry.
	Entry e = find(client, arg);
	if (e == null) {
	    entries.addElement(new Entry(client, arg, time));
	} else {
	    e.time = time;
	}
	if (thread == null) {
	    thread = new Thread(this, "Timer");
	    // Daemon, so the timer thread does not keep the JVM alive.
	    thread.setDaemon(true);
	    thread.start();
	}
	// Wakes next so it looks for the earliest time again; otherwise an earlier new entry would
	// wait out the old delay.
	notify();
    }

    /**
     * Removes every entry of the client.
     */
    public synchronized void remove(TimerClient client) {
	if (current != null && current.client == client) {
	    current.removed = true;
	}
	// Walks backwards so a removal does not skip the element after it.
	for (int i = entries.size(); i-- > 0;) {
	    if (((Entry)entries.elementAt(i)).client == client) {
		entries.removeElementAt(i);
	    }
	}
    }

    /**
     * Removes the entry of the client with the argument.
     */
    public synchronized void remove(TimerClient client, Object arg) {
	if (current != null && current.client == client && current.arg == arg) {
	    current.removed = true;
	}
	Entry e = find(client, arg);
	if (e != null) {
	    entries.removeElement(e);
	}
    }

    Entry find(TimerClient client, Object arg) {
	for (int i = entries.size(); i-- > 0;) {
	    Entry e = (Entry)entries.elementAt(i);
	    // Client and arg are matched by identity, not equals.
	    if (e.client == client && e.arg == arg) {
		return e;
	    }
	}
	return null;
    }

    /**
     * Waits for the next entry that is due, takes it out and returns it.
     */
    synchronized Entry next() throws InterruptedException {
	while (true) {
	    Entry first = null;
	    for (int i = 0; i < entries.size(); i++) {
		Entry e = (Entry)entries.elementAt(i);
		// Strict <, so among entries due at the same time the one added first ticks first.
		if (first == null || e.time < first.time) {
		    first = e;
		}
	    }
	    long now = System.currentTimeMillis();
	    if (first != null && first.time <= now) {
		entries.removeElement(first);
		current = first;
		return first;
	    }
	    // wait(0) waits for a notify; otherwise the wait lasts until the earliest entry is due, a
	    // delay above 0 here.
	    wait(first == null ? 0 : first.time - now);
	}
    }

    /**
     * The timer thread: ticks each entry when it is due, without holding
     * the lock, and puts it back at the time the tick returns.
     */
    public void run() {
	while (true) {
	    Entry e;
	    try {
		e = next();
	    } catch (InterruptedException ex) {
		return;
	    }
	    long time = -1;
	    try {
		// Called without the lock, so other threads can add and remove entries while a client
		// ticks.
		time = e.client.tick(System.currentTimeMillis(), e.arg);
	    } catch (ThreadDeath t) {
		throw t;
	    } catch (Throwable t) {
		// The failure is printed, and since time stays -1 the entry is dropped.
		t.printStackTrace();
	    }
	    synchronized (this) {
		current = null;
		// A time of 0 or below, or a removal during the tick, leaves the entry out.
		if (time > 0 && !e.removed) {
		    e.time = time;
		    entries.addElement(e);
		}
	    }
	}
    }
}
