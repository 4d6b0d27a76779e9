/*
 * Runs the desktop's native property loop on its own thread, only if property setup in the
 * constructor succeeded.
 */
package marimba.desktop;

class PropServer extends Thread {
    SolarisDesktop dt;
    boolean initDone = false;

    public PropServer(SolarisDesktop d) {
        super("PropServer");
        dt = d;
        initDone = dt.initProps();
    }

    public boolean init() {
        return initDone;
    }
    
    public void run() {
        if (initDone) dt.runProps();
    }
}
