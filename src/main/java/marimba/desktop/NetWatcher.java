package marimba.desktop;

/**
 * Generic interface to be told of changes in the network connection
 */
public
interface NetWatcher 
{
    /**
     * Called when the state of the network connection changes
     * @param state one of the Desktop.NETWORK_ values
     */
    public void networkStateChanged(int state);
}
