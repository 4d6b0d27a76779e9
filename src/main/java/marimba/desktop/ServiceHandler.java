package marimba.desktop;

/**
 * Generic interface to handle the messages sent to a registered service
 */
public
interface ServiceHandler 
{
    /**
     * Called when a message reaches the service
     * @param command the first word of the message
     * @param args the words after it, or null when the message is one word
     */
    public void invoke(String command, String args[]);
}
