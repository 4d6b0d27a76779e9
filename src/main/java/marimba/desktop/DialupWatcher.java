package marimba.desktop;

/**
 * Generic interface to provide call back from dialup switching code
 */
public
interface DialupWatcher 
{
    /**
     * called to indicate the end of dialup process
     */
    public void done();

    /** 
     * Called to start a dialup
     */
    public void start(String name);

    /** 
     * Called to indicate the current state of the dialup process 
     */
    public void statusChange(int status);

    /**
     * Called to see if we've encountered an error
     */
    public boolean error();
}
