/*
 * Runs one dial-up connection on a worker thread, counting the callers that need it in nUsers and
 * hanging up after an idle period with no users. startConnection counts a user, sets the state and
 * forks the worker. run waits for users, then dials or adopts an existing link and reports each
 * state through handleStateChange; after dialing it stays in doIdleWait until the count has been
 * zero for the whole timeout. While dialing, a shared Timer calls tick to pass status changes to
 * the desktop's DialupWatcher, and notifyAll on this object's monitor wakes the worker on each
 * change.
 */
package marimba.desktop;

import marimba.util.ThreadUtil;
import marimba.util.Timer;
import marimba.util.TimerClient;

class WindowsDialupThread implements Runnable, TimerClient {

    static final boolean debug = false;
    /**
     * Result of loading the dial-up native library: 0 not tried, 1 loaded, -1 failed. A failure is
     * cached and never retried.
     */
    static int loaded = 0;

    int currentState = 0;
    int nUsers = 0;
    boolean disconnectWhenIdle = false;
    /**
     * Default of 60000 ms, used unless the constructor or setIdleTimeout gives another value.
     */
    int idleTimeout = 60000;
    String server;
    Thread thread;
    WindowsDesktop desktop;
    NetWatcher watcher;
    /**
     * Shared by all instances and created on the first dial that has a DialupWatcher.
     */
    static Timer timer = null;
    int lastStatus = 0;

    synchronized int getState() {
        return currentState;
    }

    synchronized void setState(int newstate) {
        currentState = newstate;
    }

    /**
     * Used only after this thread dialed. With users present it waits for a notify and checks
     * again. With none it times the idle period, recomputing the remainder after each wakeup; for
     * example, with a timeout of 60000 and a wakeup after 20000, it waits 40000 more. Reaching the
     * timeout with no users hangs up and sets state 0. If users return but the link is no longer
     * state 5 and connected, it goes back to run to redial.
     */
    private synchronized void doIdleWait() {
        for (;;) {
            if (nUsers > 0) {
                waitForUsers(true);
                continue;
            }
            long tt1 = System.currentTimeMillis();
            long timeLeft = idleTimeout;
            long tt2;
            do {
                try {
                    wait(timeLeft);
                } catch (InterruptedException ie) {
                }
                tt2 = System.currentTimeMillis();
                timeLeft = idleTimeout-(tt2-tt1);
            } while (nUsers == 0 && (tt2-tt1) < idleTimeout);

            if (nUsers == 0) {
                disconnectFromServer();
                setState(0);
                break;
            } else if (currentState != 5 || !IsConnected(server)) {
                break;
            }
        }
    }

    WindowsDialupThread(WindowsDesktop impl, String server,
                            NetWatcher watcher, int idleTimeout) {
        this.desktop = impl;
        this.server = server;
        this.watcher = watcher;
        // Negative values keep the default, and 0 becomes 2000 ms. The thread starts in state 1.
        if( idleTimeout != -1 && idleTimeout >= 0) {
            if( idleTimeout == 0 )
                idleTimeout = 2000;
            this.idleTimeout = idleTimeout;
        }
        setState(1);
    }

    static native int verifyServerConfig_n(String dserver);
    private native boolean IsConnected(String rServer);
    static native String getServerFromIndex(int index);
    static native String getDialupPassword(String server);
    static native boolean configureServer(String server);
    static native String getDialupUser(String server);

    // Not synchronized: the watcher's lock is held by EnableNetwork while it asks for the state.
    void handleStateChange(int newstate) {
        setState(newstate);
        if (watcher != null) watcher.networkStateChanged(newstate);
    }

    /**
     * Reports status changes to the desktop's watcher. Statuses 5 and 6 return -1 instead of a
     * next time; any other status asks to run again two seconds later.
     */
    public long tick(long dt, Object context) {
        int status = getDialupStatus();
        if (status != lastStatus) {
            desktop.dialupWatcher.statusChange(status);
            lastStatus = status;
        }
        switch (lastStatus) {
        case 5:
        case 6:
            return -1;
        default:
            return nextTick();
        }
    }

    /**
     * Negative values are ignored and 0 becomes 2000. notifyAll lets doIdleWait recompute its
     * remaining wait with the new value.
     */
    synchronized void setIdleTimeout(int mseconds) {
        if( mseconds < 0 )
            return;
        if( mseconds == 0 )
            mseconds = 2000;
        idleTimeout = mseconds;
        notifyAll();
    }

    static synchronized boolean load() {
        if (loaded == 1) {
            return true;
        }
        if (loaded == -1)
            return false;
        try {
            Runtime.getRuntime().loadLibrary("mrmdial");
            loaded = 1;
        } catch (Throwable t) {
            loaded = -1;
        }
        if (loaded!=1){
            return false;
        }
        return true;
    }

    static native boolean configureUser(String server, String username,
                   String password);
    private native boolean connectToServer(String server);
    static native int getDialupStatus();
    /**
     * If some connection is up but not to this server, all users are dropped and the worker is
     * stopped without counting this caller. A state-5 link that has gone away forces a restart.
     * Otherwise the caller is counted: states 2 to 4 are left alone, and state 5 wakes the idle
     * waiter. Any other state restarts at 1 for the first user or after a reset, forking the
     * worker if none exists.
     */
    synchronized void startConnection(String server) {
        boolean mustReset = false;
        if (!IsConnected(server) && IsConnected(null)) {
            // Someone else has started a connection to another server.
            nUsers = 0;
            if (thread != null) {
                try {
                    thread.stop();
                } catch (IllegalThreadStateException ise) {
                }
                thread = null;
            }
            return;
        }
        if (currentState == 5
            && !IsConnected(server)) {
            setState(0);
            mustReset = true;
        }
        nUsers++;
        switch (currentState) {
        case 2: // fall through
        case 3: // fall through
        case 4: // fall through
            return;

        case 5:
            notifyAll();
            return;

        default:
            if (nUsers == 1 || mustReset == true) {
                setState(1);
                notifyAll();
                if (thread == null)
                    thread = ThreadUtil.forkSystem("WindowsDialupThread" , this);
            }
        }
    }

    /**
     * Hangs up at once, whatever nUsers is.
     */
    synchronized void abortConnection() {
        disconnectFromServer();
        setState(0);
    }
    static native String getDialupPhoneNumber(String server);
    native boolean disconnectFromServer();

    synchronized void stopConnection() {
        nUsers = 0;
        notifyAll();
    }

    static native int   getNumberOfServers();

    /**
     * newThread makes waitForUsers wait for a notify instead of returning at once with a single
     * user. A link found already up is taken as state 5 without disconnectWhenIdle, so the idle
     * timer does not hang it up.
     */
    public void run() {
        boolean newThread = false;
        while (true) {

            waitForUsers(newThread);
            disconnectWhenIdle = false;
            if (nUsers > 0 && getState() != 5) {
                if (IsConnected(server)) {
                    handleStateChange(5);
                    newThread = true;
                }
                else {
                    boolean retry;
                    // Dials again while the watcher's error() asks for a retry; without a watcher,
                    // a failure ends at state 0.
                    do {
                        if (desktop.dialupWatcher != null) {
                            desktop.dialupWatcher.start(server);
                            if (timer == null) timer = new Timer();
                            timer.add(this, nextTick(), null);
                        }
                        retry = false;
                        disconnectWhenIdle = true;
                        if(connectToServer(server)) {
                            if (desktop.dialupWatcher != null) {
                                timer.remove(this);
                                desktop.dialupWatcher.done();
                                lastStatus = 5;
                            }
                            handleStateChange(5);
                        } else {
                            if (desktop.dialupWatcher != null) {
                                timer.remove(this);
                                retry = desktop.dialupWatcher.error();
                            }
                            if (!retry) handleStateChange(0);
                            newThread = true;
                            disconnectWhenIdle = false;
                            lastStatus = 6;
                        }
                    } while (retry);
                }
            }
            if (disconnectWhenIdle) {
                doIdleWait();
                newThread = false;
            }
        }
    }

    /**
     * Returns at once only with exactly one user and ignoreNusers false; otherwise it waits for
     * one notify or interrupt.
     */
    synchronized void waitForUsers(boolean ignoreNusers) {
        if (nUsers == 1 && ! ignoreNusers) return;
        try {
            wait();
        } catch (InterruptedException e) {}
    }

    long nextTick() { return System.currentTimeMillis() + 2000L; }

}
