package marimba.desktop;

import java.io.IOException;

/** worker thread class - starts a netscape browser for the given URL
    and records whether it could be launched
*/
class NetscapeLauncher extends Thread {
    String toOpen = null;
    boolean success = false;
    boolean ready = false;
    SolarisDesktop unixD = null;
    
    // called to check return value after run()
    public synchronized boolean success() {
        return success;
    }
    
    NetscapeLauncher(SolarisDesktop d, String url) {
        toOpen = url;
        unixD = d;
    }

    /**
     * Notifies on the desktop's monitor to wake showURL's wait. The IOException path sets ready
     * without notifying, so showURL relies on its timed wait there.
     */
    synchronized public void run() {
        String cmd[] = new String[2];
        cmd[0] = "netscape";
        cmd[1] = toOpen;

        try {
            Process p = Runtime.getRuntime().exec(cmd);
            ready = true;
            success = true;
            if(p == null) {
                success = false;
            }
            synchronized (unixD) {
                unixD.notify();
            }
        }
        catch(IOException e) {
            ready = true;
            success = false;
            return;
        }
    }

    public boolean ready() {
        return ready;
    }
}
