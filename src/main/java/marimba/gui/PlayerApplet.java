package marimba.gui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.util.ThreadUtil;

/**
 * PlayerApplets are a simple Applet containing a PlayerPanel.
 */
public class PlayerApplet extends Applet
{
    /**
     * The PlayerPanel for this PlayerApplet.
     */
    public PlayerPanel player;

    /**
     * Stops the associated PlayerPanel from running.
     */
    public void stop()
    {
	if (player != null) player.stop();
    }

    /**
     * Destroys the associated PlayerPanel and any associated threads.
     * @see marimba.gui.PlayerPanel.destroy()
     */
    public void destroy()
    {
	if (player != null) player.destroy();
    }

    /**
     * Starts the associated PlayerPanel
     */
    public void start()
    {
	if (player != null) player.start();
    }

    /**
     * Initalizes the PlayerApplet.
     */
    public void init()
    {
	// Set before anything else in init.
	ThreadUtil.systemGroup = Thread.currentThread().getThreadGroup();

       	try
	{
	    String presURLStr = getParameter("presentation");
	    // Without the parameter, player stays null and start, stop and destroy do nothing.
	    if (presURLStr == null)
	    {
		System.out.println("No Presentation specified");
		return;
	    }
	    System.out.println("Loading: " + presURLStr);
	    // A relative parameter is resolved against the page's document base.
	    URL presURL = new URL(getDocumentBase(), presURLStr);
	    
	    System.out.println("url to presentation constructed, url==" +
			       presURL);

	    Presentation pres = Presentation.getPresentation(presURL);
	    System.out.println("presentation loaded from " + presURL);
	    setLayout(new BorderLayout());
	    player = new PlayerPanel( this );
	    add( "Center", player );
	    player.setPresentation(pres);

        }
        catch (MalformedURLException e)
        {
            // On a bad URL, player also stays null.
            e.printStackTrace();
        }
    }

    /**
     * Return the PlayerPanel associated with this Applet.
     */
    public PlayerPanel getPlayerPanel()
    {
	return player;
    }

}
