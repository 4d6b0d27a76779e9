/*
 * Provides properties, service registration over local sockets and URL display on Solaris, mostly
 * through the native marimba library. registerService opens a server socket on a free port,
 * publishes "host:port" as a property under "MARIMBA_" plus the name, and starts a ServiceThread.
 * sendToService reads that property back, connects, and writes one UTF message. The first
 * registration creates a PropServer, which is started once an address has been published. showURL
 * falls back to launching netscape on a helper thread and waits on this object for the result.
 */
package marimba.desktop;

import java.awt.Button;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import marimba.io.FastOutputStream;

/**
 * A Desktop for Solaris.
 *
 * Provides properties, services and URL display through native calls.
 */
class SolarisDesktop extends Desktop {
    static final boolean debug = false;
    Hashtable serviceHandlers = new Hashtable();

    Toolkit awtToolkit;

    //redirect channel data
    static PrintStream stdOut = System.out;
    /**
     * Captured when the class loads, so redirectOutput(null) can restore the original streams.
     */
    static PrintStream stdErr = System.err;

    public native boolean MD5Add(byte data[], int dataLen, int id[]);

    // ServiceThreads by service name, using a prime # for size
    Hashtable serviceThreads = new Hashtable(13);

    /**
     * Created on the first registerService and started only once; set back to null when publishing
     * an address fails.
     */
    Thread propThread = null;
 
    // joins host and port into a service address
    protected String makeServiceAddress(String host, int port) {
        return (host + ":" + port);
    }

    public boolean supports(int facilityID) {
        switch (facilityID) {
            case 3:
                return true;
                
            case 4:
                return true;
        }
        return false;
    }

    /**
     * Deletes the published address first so senders no longer find it. It then closes the socket,
     * so the blocked accept throws, and drops the thread from the table. Returns true even when no
     * thread was registered.
     */
    public boolean unRegisterService(String serviceFullName) {
        String serviceKey = makeServiceName(serviceFullName);
        deleteProperty(serviceKey);

        ServiceThread st = (ServiceThread)serviceThreads.get(serviceKey);
        if (st != null) {
            st.stopService();
            st.stop();
            serviceThreads.remove(serviceKey);
        }

        return true;
    }

    protected String getProperty(String name) {
        return getProperty_n(name);
    }

    protected boolean setProperty(String name, String value) {
        boolean bRet = setProperty_n(name, value);
        return bRet;
    }

    // actual methods to register/unregister services, send messages to services

    public boolean sendToService(String serviceFullName, String nota, String msg) {
        String serviceKey = makeServiceName(serviceFullName);

        String serviceInfo = getProperty(serviceKey);
        if(serviceInfo == null) {
            return false;
        }

        int index = serviceInfo.indexOf(':');
        if(index == -1) {
            return false;
        }

        int port = -1;
        try {
            port = Integer.parseInt(serviceInfo.substring(index + 1));
        }
        catch(NumberFormatException e) {
            return false;
        }

        Socket s = null;
        FastOutputStream out = null;

        try {
            s = new Socket(serviceInfo.substring(0, index), port);
            out = new FastOutputStream(s.getOutputStream());
            out.writeUTF(msg);
            // The finally block still closes the stream and the socket before this true reaches
            // the caller.
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            try {
                if (out != null) out.close();
                if (s != null) s.close(); 
            }
            catch (IOException e) {}
        }
    }

    public boolean registerService(String serviceFullName, String nota, ServiceHandler h) {
        if(propThread == null) {
            propThread = new PropServer(this);
        }

        ServerSocket ss = null;
        try {
            // Port 0 asks the system for any free port, with a backlog of 5 pending connections.
            ss = new ServerSocket(0, 5);
        }
        catch(IOException e) {
            return false;
        }

        String hostName = null;
        try {
            hostName = (InetAddress.getLocalHost()).getHostAddress();
        }
        catch(UnknownHostException e) {
            hostName = ss.getInetAddress().getHostName();
        }

        int servicePort = ss.getLocalPort();

        // add this info to the property list under its service name
        String serviceKey = makeServiceName(serviceFullName);

        // If the address cannot be published, the socket is closed and no ServiceThread is
        // started.
        if(!setProperty(serviceKey, makeServiceAddress(hostName, servicePort))) {
            try {
                propThread = null;
                ss.close();
            }
            catch(IOException e) {}
            return false;
        }

        serviceThreads.put(serviceKey, new ServiceThread(ss, this, h));

        // start the property server once
        if (propThread.getState() == Thread.State.NEW) {
            // A Thread can be started only once; the NEW check keeps later registrations from
            // starting it again.
            propThread.start();
        }

        return true;
    }

    protected boolean init() {
        try{
            Runtime.getRuntime().loadLibrary("marimba");
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    native void runProps();

    protected native String getProperty_n(String name);

    protected native boolean deleteProperty_n(String name);

    protected boolean deleteProperty(String name) {
        return deleteProperty_n(name);
    }

    protected native boolean setProperty_n(String name, String value);
    native boolean initProps_n();

    boolean initProps() {
        // The toolkit comes from a throwaway button, and native property setup runs while holding
        // its lock.
        awtToolkit = (new Button("")).getToolkit();
        synchronized(awtToolkit) {
            return initProps_n();
        }
    }
    protected native boolean showURL_n(String toOpen);

    synchronized boolean showNativeURL(String toOpen) {
        return showURL_n(toOpen);
    }

    public synchronized boolean showURL(String toOpen) {
        //
        // Try to use super.showURL() first
        //
        if(super.showURL(toOpen)) {
            return true;
        }

        NetscapeLauncher nl = new NetscapeLauncher(this, toOpen);
        nl.start();
    
        // wait releases this object's lock so the launcher's notify can get through. The 5000 ms
        // timeout rechecks ready because the launcher's IOException path sets ready without
        // notifying.
        while(!nl.ready()) {
            try {
                wait(5000);
            }
            catch(InterruptedException d) { }
        }

        return nl.success();
    }

    // redirect channel output/error to another stream
    public void redirectOutput(PrintStream redirect) {
        // A non-null stream receives both standard output and standard error; null restores the
        // streams saved at class load.
        if (redirect != null) {
            System.setOut(redirect);
            System.setErr(redirect);
        }
        else {
            System.setOut(stdOut);
            System.setErr(stdErr);
        }
    }

    protected String makeServiceName(String s) {
        // Both registerService and sendToService key properties through this prefix, so both sides
        // resolve the same name.
        return("MARIMBA_" + s);
    }
}
