/*
 * A thread that runs the desktop's MDDE setup and then its loop; init blocks its caller until
 * initMDDE has returned, with initDone and notify under the object lock carrying the signal.
 */
package marimba.desktop;

class MDDEServer extends Thread{
    private static final boolean debug = false;
    // mdde stuff
   
    WindowsDesktop dt;
    boolean initDone = false;

    public MDDEServer(WindowsDesktop wt) {
        super("MDDEServer");
        this.dt = wt;
    }

    public synchronized void initServer() {
        dt.initMDDE();
        initDone= true;
        notify();
    }


    public synchronized void init() {
        try {
            // An interrupt ends the wait early, even though setup has not finished.
            while(!initDone) {
                wait();
            }
        }
        catch(InterruptedException e) {
        }
    }
    
    public void run() {
        if (debug) {
            System.err.println("starting mddeserver");
        }
        this.initServer();
        dt.runMDDE();
        if (debug) {
            System.err.println("exiting mddeserver");
        }
    }
    
}
