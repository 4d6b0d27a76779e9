/*
 * Windows implementation of the desktop services, mostly thin wrappers over native methods with
 * some bookkeeping on the Java side. Most public calls first pass checkSecurity, then either call
 * a native method directly or, for DDE, lazily start an MDDEServer through startMDDE. An "Icon
 * Notifier" thread is forked on first use of task icons or the clipboard; it creates the native
 * message window and runs its message loop, while callers block on this object's monitor until
 * that window exists or the clipboard version leaves zero. Dial-up work is handed to a
 * WindowsDialupThread, which reports each state back through networkStateChanged, and
 * EnableNetwork waits on the same monitor for those reports.
 */
package marimba.desktop;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import marimba.util.ThreadUtil;

class WindowsDesktop extends Desktop
    implements Runnable, NetWatcher {
    /**
     * Capacity of the icon handler table; it matches the length of both arrays below, and
     * addHandler refuses new ids once nHandlers reaches it.
     */
    int maxHandlers = 10;
    int nHandlers = 0;
    /**
     * Idle timeout in milliseconds given to each new WindowsDialupThread; -1 means none was set,
     * so the thread keeps its own default.
     */
    int idleTimeout = -1;

    /**
     * Parallel arrays in which slot i maps a task icon id to its handler. Slots below nHandlers
     * can be freed by removeHandler (handler null, id 0) and reused by addHandler.
     */
    int               iconHandlerIds[] = new int[10];
    TaskIconHandler   iconHandlers[] =  new TaskIconHandler[10];

    /**
     * Maps a DDE service name to the handler that ddeInvoke sends requests to.
     */
    Hashtable serviceHandlers = new Hashtable();
    Thread    iconThread = null;
    MDDEServer mddeServer = null;
    WindowsDialupThread dialupThread = null;
    NetWatcher watcher = null;
    int notifyHandler;
    int currentId = -1;
    /**
     * clipVersion counts clipboard changes and stays 0 until the first handleClipboardChanged.
     * lastVersion is the version whose contents clipObject already holds, so getClipboard can skip
     * the native read.
     */
    int clipVersion = 0;
    int lastVersion = -1;

    MenuServer menuServer = new MenuServer(this);
    DialupWatcher dialupWatcher;

    /**
     * Set by createMessageWindow on the notifier thread; waitForMessageWindow blocks until it is
     * true.
     */
    boolean messageWindowCreated = false;
    /**
     * Streams captured when the class loads, restored by redirectOutput(null).
     */
    static PrintStream stdOut = System.out;
    static PrintStream stdErr = System.err;

    /**
     * The handler is stored before the native registration so that an incoming request can find
     * it. If registration fails the entry is removed and false is returned. Registering the same
     * name again replaces the earlier handler.
     */
    public synchronized boolean registerService(String service_name, String topic_name, ServiceHandler handler){
        checkSecurity();

        startMDDE();
        serviceHandlers.put(service_name, handler);
        if (!registerDDEService(service_name, topic_name)) {
            serviceHandlers.remove(service_name);
            return false;
        }
        return true;
    }

    private native boolean addIcon(int id, String tip, String hilite, String icon_name);
    public boolean hide(File file){
        return hide_n(file.getAbsolutePath());
    }

    /**
     * Forks the notifier thread if needed, then incrementClipVersion blocks until clipVersion has
     * left 0. Setting lastVersion to the new version makes the next getClipboard return o from the
     * cache instead of reading the native clipboard. Only String values reach the native
     * clipboard.
     */
    public void setClipboard(Object o) {
        if (iconThread==null)
            iconThread = ThreadUtil.forkSystem("Icon Notifier" , this);
    super.setClipboard(o);
    incrementClipVersion();
    lastVersion = clipVersion;
    if (o instanceof String)
            setClipboardText_n((String) o);
    }


    /**
     * Returns the cached object while no clipboard change has been counted since the last read.
     * Example: after setClipboard, clipVersion and lastVersion are both 2, so the cache is
     * returned; a change notification raises clipVersion to 3 and the next call reads the native
     * text. A null native result keeps the previous clipObject.
     */
    public Object getClipboard() {
        if (iconThread==null)
            iconThread = ThreadUtil.forkSystem("Icon Notifier" , this);
        if (clipVersion == lastVersion) {
            return clipObject;
        }

        lastVersion = clipVersion;
        byte data[] = getClipboardText_n();
        if (data != null)
            clipObject = new String(data, 0, data.length);
        return clipObject;
    }

    void handleStateChange(int state) {
    if(dialupThread != null) {
            dialupThread.handleStateChange(state);
    }
    }

    /**
     * Blocks the caller until the notifier thread has created its message window; an interrupt
     * ends the wait early.
     */
    private synchronized void waitForMessageWindow() {
    try {
        while (!messageWindowCreated)
        wait();
    } catch (InterruptedException e) {}
    }

    public void redirectOutput(PrintStream p) {
        if (p != null) {
            System.setOut(p);
            System.setErr(p);
        } else {
            System.setOut(stdOut);
            System.setErr(stdErr);
        }

    }
    public boolean removeMenuShortcut(String  menuName, String menuItem){
        checkSecurity();
        return removeMenuShortcut_n(menuName, menuItem);
    }

    private synchronized native boolean showURL_n(String name);
    private native boolean isExplorerShell();
    /**
     * Scans the used slots. An id found before any free slot fails, and the first freed slot is
     * reused; if neither happens the handler is appended while there is room. Example: with ids
     * [4, freed, 7], adding 9 reuses slot 1, and so does adding 7, because the scan stops at the
     * free slot before it reaches 7.
     */
    private boolean addHandler(int id, TaskIconHandler handler) {
        int i;
        for (i = 0; i < nHandlers; i++) {
            if (iconHandlerIds[i] == id)
                return false;
            if (iconHandlers[i] == null) {
                iconHandlers[i] = handler;
                iconHandlerIds[i] = id;
                return true;
            }
        }
        if (nHandlers == maxHandlers)
            return false;

        iconHandlerIds[nHandlers] = id;
        iconHandlers[nHandlers] = handler;
        nHandlers += 1;
        return true;
    }
    public int getDialupStatus() {
    return WindowsDialupThread.getDialupStatus();
    }
    /**
     * Returns null rather than an empty array when no drives are reported.
     */
    public String[] getLogicalDrives() {
    int ndrives = getNumberOfDrives();
    if(ndrives == 0) return null;
    String[] drives = new String[ndrives];
    for(int i = 0; i < ndrives; i++) drives[i] = getDriveAt(i);
    return drives;
    }
    private native void deleteNotifyHandler();
    public void abortDialup() {
        if (dialupThread != null)
            dialupThread.abortConnection();
    }
    private native int getNumberOfDrives();

    synchronized boolean showNativeURL(String name) {
        startMDDE();
        return showURL_n(name);
    }

    /**
     * The request is queued on menuServer and true is returned as soon as it is queued, so the
     * outcome of the native change is not reported to the caller.
     */
    public synchronized boolean addMenuShortcut(String submenu,
                                                String entry,
                                                String input,
                                                String command,
                                                String help) {
        checkSecurity();
        menuServer.addRequest(new MenuRequest(submenu, entry, input, command, help, true));
        return true;
    }

    /**
     * Same as addMenuShortcut, but with no entry and the final flag false.
     */
    public synchronized boolean addShortcut(String host,
                                            String input,
                                            String command,
                                            String help) {
        checkSecurity();
        menuServer.addRequest(new MenuRequest(host, null, input, command, help, false));
        return true;
    }
    /**
     * Returns null when dial-up support cannot be loaded or no servers are configured; otherwise
     * the server names in native index order.
     */
    public String[] getDialupServers() {
    String[] dservers = null;
    int ndservers = 0;
    checkSecurity();
        if(!dialupAvailable()) return null;
    ndservers = WindowsDialupThread.getNumberOfServers();
    if(ndservers == 0) return null;
    dservers = new String[ndservers];
    for(int i = 0; i < ndservers; i++) dservers[i] = WindowsDialupThread.getServerFromIndex(i);
    return dservers;
    }
    native boolean hide_n(String name);
    public native boolean MD5Add(byte input[], int length, int context[]);
    public synchronized void setDialupWatcher(DialupWatcher w)
    {
    dialupWatcher = w;
    }

    private native boolean deleteIcon(int id);

    /**
     * Converts '/' in the icon path to the platform separator before the native change.
     */
    public synchronized boolean changeTaskIcon(int id,
                                               String iconName,
                                               String tip) {
        checkSecurity();
        if (iconName!=null) {
            iconName = iconName.replace('/',File.separatorChar);
        }
        return changeIcon(id, tip, iconName);
    }

    public synchronized boolean unRegisterService(String name) {
        checkSecurity();

        startMDDE();
        return unRegisterDDEService(name);
    }

    public boolean sendToService(String service,
                                 String topic,
                                 String command){
        checkSecurity();

        startMDDE();
        return sendDDEMessage(service, topic, command);
    }
    private native boolean removeMenuShortcut_n(String  menuName, String menuItem);
    native void runMDDE();
    native void initMDDE();
    public boolean clearMenuShortcuts(String name) {
        checkSecurity();
        menuServer.addRequest(new ClearMenuRequest(name));
        return true;
    }
    private native boolean changeIcon(int id, String tip, String icon_name);

    /**
     * Records w to receive state changes. If a dial-up server is set, it starts or joins a
     * connection and waits on this monitor, returning true at state 5 and false at 0 or 6. With no
     * server set it returns true at once and drops any dial-up thread.
     */
    public synchronized boolean EnableNetwork(NetWatcher w)  {
        watcher = w;
    if(dialupServer == null) {
        if(dialupThread != null) dialupThread = null;
        return true;
    }
    if(!dialupAvailable()) return false;
    if(dialupThread == null) dialupThread = new WindowsDialupThread(this, dialupServer, this, idleTimeout);
    dialupThread.startConnection(dialupServer);
        int dstate = dialupThread.getState();
        // Each wait releases this lock, so the dial-up thread can call networkStateChanged, which
        // notifies this thread and lets it read the state again.
        while (dstate != 0 && dstate != 6) {
            switch(dstate) {
            case 5:
            return true;

            default:
            try { wait(); }
            catch (InterruptedException e) {}
            dstate = dialupThread.getState();
        }
        }
    return false;
    }
    /**
     * Counts a clipboard change; the step from 0 to 1 releases callers blocked in
     * incrementClipVersion.
     */
    private synchronized void handleClipboardChanged() {
        clipVersion++;
        if (clipVersion == 1)
        notifyAll();
    }
    private static native boolean loadRas();
    /**
     * The notify handler is deleted only if createNotifyHandler returned a positive value; an
     * active dial-up connection is also dropped.
     */
    public void dispose() {
        if (notifyHandler > 0)
            deleteNotifyHandler();

        if (dialupThread != null)
            dialupThread.abortConnection();
    }
    public String getDialupPhoneNumber(String server) {
        return WindowsDialupThread.getDialupPhoneNumber(server);
    }
    public boolean showWindow(String name) {
        return showWindow_n(name);
    }
    /**
     * Body of the Icon Notifier thread. The message window must exist before processMessages, and
     * creating it releases callers in waitForMessageWindow.
     */
    public void run() {
        createMessageWindow();
        processMessages();
    }

    protected boolean init() {
        try {
            Runtime.getRuntime().loadLibrary("marimba");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    private native boolean showWindow_n(String name);
    private native boolean isIconic_n(String name);

    /**
     * Waits until the first clipboard change has been counted, then adds one for this local
     * change.
     */
    private synchronized void incrementClipVersion() {
    while (clipVersion == 0)
        try {
        wait();
    } catch (InterruptedException e) {}
    clipVersion++;
    }

    /**
     * Linear search over the used slots; returns null for unknown or removed ids.
     */
    private TaskIconHandler getHandler(int id) {
        for (int i = 0; i < nHandlers; i++) {
            if (iconHandlerIds[i] == id)
                return iconHandlers[i];
        }
        return null;
    }
    public boolean setDialupServer(String name) {
        checkSecurity();
        return super.setDialupServer(name);
    }
    /**
     * Capability codes 0 to 2 depend on the native Explorer shell check, 3 to 5 are always
     * supported, 6 only when the dial-up libraries load, and any other code is unsupported.
     */
    public boolean supports(int what)
    {
        switch (what) {
            case 0:
            case 1:
            case 2:
            return isExplorerShell();

            case 3:
            case 4:
            return true;

            case 5:
            return true;

            case 6:
            return dialupAvailable();

            default:
            return false;
        }
    }
    public String getDialupServer() {
        checkSecurity();
        return dialupServer;
    }

    private native String getDriveAt(int driveNumber);
    synchronized native boolean addMenuShortcut_n(String submenu,
                                    String entry,
                                    String input,
                                    String command,
                                    String help);

    synchronized native boolean addShortcut_n(String host,
                                    String input,
                                    String command,
                                    String help);

    /**
     * Passes a native icon event to the handler registered for id; events for unknown ids are
     * dropped.
     */
    private void iconNotify(int id, String type) {
        TaskIconHandler handler;

        handler = getHandler(id);
        if (handler != null) {
            handler.iconNotify(id, type);
        }
    }
    public String getDialupUser(String server) {
        checkSecurity();
        if (dialupAvailable())
            return WindowsDialupThread.getDialupUser(server);
        else return null;
    }
    native boolean registerDDEService(String service_name, String topic_name);
    public int getDriveType(String driveName) {
    return getDriveType_n(driveName);
    }

    /**
     * Creates the DDE server on first need and reuses it afterwards; start runs before init.
     */
    private void startMDDE() {
        if (mddeServer == null) {
            mddeServer = new MDDEServer(this);
            mddeServer.start();
            mddeServer.init();
        }
    }
    /**
     * A null server falls back to the currently selected dial-up server; false when dial-up
     * support cannot be loaded.
     */
    public boolean configureUser(String server, String username, String password) {
        checkSecurity();
        if(dialupAvailable()) {
            if(server == null) server = dialupServer;
            return WindowsDialupThread.configureUser(server, username,
                             password);
        }
        else return false;
    }
    native void processMessages();
    /**
     * The handler is registered before the native icon, so a notification arriving right after
     * addIcon finds it. It is removed again if addIcon fails. True only when the icon was added.
     */
    public synchronized boolean addTaskIcon(int id,
                                               String iconName,
                                               String tip,
                                               String command,
                                               TaskIconHandler handler) {
        //Instantiate taskbar thread
        checkSecurity();
        // A duplicate id or a full table rejects the icon before any native call.
        if (addHandler(id, handler)) {
            if (iconName!=null) {
                iconName = iconName.replace('/',File.separatorChar);
            }
            if (iconThread==null)
                iconThread = ThreadUtil.forkSystem("Icon Notifier" , this);
            // addIcon needs the notifier thread's message window, so this waits for it after
            // forking the thread.
            waitForMessageWindow();
            if (!addIcon(id, tip, iconName, command)) {
                    removeHandler(id);
                    return false;
            }
            return true;
        }
        return false;
    }
    native boolean sendDDEMessage(String service, String topic, String command);
    /**
     * Releases all users of the connection; the dial-up thread then starts its idle countdown
     * rather than hanging up at once.
     */
    public synchronized void DisableNetwork() {
    if (dialupThread != null) dialupThread.stopConnection();
    }

    public boolean isIconic(String name) {
        return isIconic_n(name);
    }

    /**
     * Returns 3 when dial-up support cannot be loaded; otherwise the native verification code.
     */
    public int verifyServerConfig(String serverName) {
        checkSecurity();
        if (!dialupAvailable())
            return 3;
        else
            return marimba.desktop.WindowsDialupThread.verifyServerConfig_n(serverName);
    }
    /**
     * Runs on the notifier thread; notifyAll wakes waitForMessageWindow and any other waiters on
     * this monitor.
     */
    private synchronized void createMessageWindow() {
        notifyHandler = createNotifyHandler();
        messageWindowCreated = true;
        notifyAll();
    }

    public synchronized void networkStateChanged(int state) {
    if (watcher != null) watcher.networkStateChanged(state);
    notifyAll(); // we were notified if we are dialing up.
    }
    native boolean clearMenuShortcuts_n(String  name);

    /**
     * True only when both the RAS library and the dial-up thread's library load. loadRas is tried
     * first, and the second load is skipped if it fails.
     */
    private boolean dialupAvailable() {
        if (loadRas())
            if (marimba.desktop.WindowsDialupThread.load())
                return true;

            return false;
    }
    public String getDialupPassword(String server) {
        checkSecurity();
        if (dialupAvailable())
            return WindowsDialupThread.getDialupPassword(server);
        else return null;
    }
    private native int createNotifyHandler();
    /**
     * Clears every slot holding this id, leaving it free for reuse without shrinking nHandlers.
     */
    private boolean removeHandler(int id) {
        int i;
        for (i = 0; i < nHandlers; i++) {
            if (iconHandlerIds[i] == id) {
                iconHandlers[i] = null;
                iconHandlerIds[i] = 0;
            }
        }
        return true;
    }
    public boolean configureServer(String server) {
        checkSecurity();
        if (dialupAvailable())
            return WindowsDialupThread.configureServer(server);
        else
            return false;
    }

    /**
     * Stores the timeout for dial-up threads created later and passes it to the current one.
     */
    public boolean setIdleTimeout(int mseconds) {
        checkSecurity();

        idleTimeout = mseconds;
        if (dialupThread != null)
            dialupThread.setIdleTimeout(idleTimeout);

    return false;
    }

    private native void setClipboardText_n(String s);
    private native byte[] getClipboardText_n();
    private native int getDriveType_n(String drive);

    native boolean unRegisterDDEService(String name);

    /**
     * A request with no space goes to the handler with null arguments. Otherwise the request is
     * split on whitespace, with the first token as the command and the rest as the arguments.
     * Example: "open a b" becomes invoke("open", {"a", "b"}). Requests for unregistered services
     * are ignored.
     */
    private void ddeInvoke(String service_name, String request) {
        ServiceHandler handler;

        handler = (ServiceHandler)serviceHandlers.get(service_name);
        if (handler != null) {

            int spindex = -1;
            spindex = request.indexOf(' ');
            if( spindex == -1) {
                handler.invoke(request, null);
            } else {
                StringTokenizer dtokken = new StringTokenizer(request);
                int ntokns = dtokken.countTokens();
                String strCmd = dtokken.nextToken();
                String[] args = new String[ntokns - 1];
                int index = 0;
                while(dtokken.hasMoreElements()) args[index++] = dtokken.nextToken();
                handler.invoke(strCmd, args);
                }
        }
    }

    /**
     * Without a security manager every call is allowed. With one, it must be a DesktopSecurity,
     * whose checkDesktopMethod decides; any other manager causes a SecurityException.
     */
    private void checkSecurity() {
        SecurityManager security;

        security = System.getSecurityManager();
        if (security != null) {
            try {
                ((DesktopSecurity)security).checkDesktopMethod();
            } catch (ClassCastException e) {
                throw new SecurityException("Invalid ClassLoader");
            }
        }
    }

    /**
     * The handler is removed before the native icon, so a late notification for this icon finds no
     * handler. Returns false when the native delete fails.
     */
    public synchronized boolean deleteTaskIcon(int id){
        checkSecurity();
        if (!removeHandler(id))
            return false;
        if (!deleteIcon(id))
            return false;
        return true;
    }

}
