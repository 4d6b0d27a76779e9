package marimba.gui;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A straight forward frame that can run only one Presentation.
 *
 * @see marimba.gui.PlayerPanel
 */
public 
class PlayerFrame
extends Frame
implements WidgetConstants {
    /** A reference to the presentation player this 
     * frame uses to render presentations.
     * This presentation player can be accessed to perform common actions, 
     * such as start, stop, and resume.
     * @see marimba.gui.PlayerPanel
     */
    public PlayerPanel player;

    /** A reference to the utility class that gets created automatically.
     * PlayerUtil provides assorted functions that may be used for more flexible 
     * interaction with the player.
     * @see marimba.gui.PlayerUtil
     */
    public PlayerUtil util;

    /**
     * When true, closing the window exits the VM.
     */
    boolean exit;

    // Last cursor set, used to skip repeated calls under JDK10.
    private int oldcursor = -1;

    /**
     * Starts true, so the first mouse move or enter on WIN95 or NT turns the player's mouse
     * handling on.
     */
    boolean disableMouse = true;
	
    public void requestFocus() {
        if (WidgetConstants.NETSCAPE) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            synchronized (toolkit) {
                super.requestFocus();
            }
	} else {
            super.requestFocus();
        }
    }

    /**
     * Constructs a frame but does not present it.
     * You must navigate to a presentation manually by calling
     * setPresentation() on the util instance.
     * @see #util
     */
    public PlayerFrame() {
        this(null, false);
    }

    /** Creates a new windows player for the specified URL,
     *  and displays it. 
     *  @param url The url of a location for a presentation.
     */
    public PlayerFrame(URL url) {
        this(null, false);
        util.setPresentation(url);
        show();
    }

    /** Creates a new window for the specified presentation,
     * and displays it.
     * @param presentation The presentation to use.
     */
    public PlayerFrame(Presentation presentation) {
        this(null, false);
        player.setPresentation(presentation);
        show();
    }

    /** Creates a frame designed to be used as a standalone program.
     * @param exit true if the frame should exit the VM when cancelled.
     */
    public PlayerFrame(boolean exit) {
        this(null, exit);
    }
        
    public PlayerFrame(Object obj, boolean exit) {
        this.exit = exit;
        // The player must exist before PlayerUtil, which is built on it.
        add("Center", player = createPlayerPanel(obj));
        util = new PlayerUtil(player);
    }

    /** Stops the player in addition to hiding the frame. */
    public void hide() {
        player.stop();
        super.hide();
    }

    /** Starts a player instance for each argument, either a url
     *  or a file.
     *  @param args The arguments passed in by the user.
     */
    public static void main(String args[]) {
        try {
            for (int i = 0; i < args.length; i++) {
                // One frame per argument, each with exit set, so closing any of them exits the VM.
                PlayerFrame ufp = new PlayerFrame(true);
                String name = args[i];
                if (name.indexOf(':') <= 2) {
                    name = "file:" + absoluteFile(name).replace(File.separatorChar, '/');
                }
                ufp.player.setPresentation(Presentation.getPresentation(new URL(name)));
                ufp.show();
            }
        } catch (MalformedURLException ex) {
            // A bad URL stops the loop; frames already shown stay open.
            System.err.println(ex);
        } catch (InternalError ex) {
            System.err.println(ex);
        }
    }
    
    /** Displays this frame, running the actual presentation instance.
     * Note that if called repeatedly will display the frame at its 
     * last location, if moved, or in the default location otherwise.
     */
    public void show() {
        Dimension dimension;
        // Position is only adjusted when the frame is hidden; a visible frame keeps where it is.
        if (!isVisible()) {
            if (player.getPresentation() != null) {
                dimension = size();
            } else {
                // With no presentation the frame is given a 200x100 size for the placement check.
                dimension = new Dimension(200, 100);
            }
            // keep the frame on the screen
            Dimension s = getToolkit().getScreenSize();
            Point p = location();
            // Pulls the frame back onto the screen. On a 1024-wide screen, x 900 with width 200
            // becomes 824. The checks for 0 come last, so a frame larger than the screen is
            // aligned to the left and top.
            if (p.x + dimension.width > s.width) {
                p.x = s.width - dimension.width;
            }
            if (p.x < 0) {
                p.x = 0;
            }
            if (p.y + dimension.height > s.height) {
                p.y = s.height - dimension.height;
            }
            if (p.y < 0) {
                p.y = 0;
            }
            move(p.x, p.y);
        }
        super.show();
        // The player is started on every call, even if the frame was already visible.
        player.start();
    }

    /** Performs necessary cleanup of the presentation.
     */
    public void dispose() {
        if (WidgetConstants.NETSCAPE) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            synchronized (toolkit) {
                // The player is destroyed before the frame's resources are released.
                player.destroy();
                super.dispose();
            }
        } else {
            player.destroy();
            super.dispose();
        }
    }

    /**
     * handle player specific events (ignore unknown events)
     * @return true if handled
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
        case Event.WINDOW_DESTROY:
            if (exit) {
                player.stop();
                player.destroy();
                // The player is cleared before the VM exits.
                player = null;
                System.exit(0);
            } else {
                player.stop();
                hide();
            }
            break;
        case Event.WINDOW_ICONIFY:
            player.stop();
            break;
        case Event.WINDOW_DEICONIFY:
            player.start();
            break;
        case Event.WINDOW_MOVED:
        case Event.MOUSE_EXIT:
            // The flag records the last state sent, so player.disableMouse is only called when the
            // state changes.
            if ((WIN95 || NT) && ! disableMouse) {
                player.disableMouse(true);
                disableMouse = true;
            }
            break;
        case Event.MOUSE_MOVE:
        case Event.MOUSE_ENTER:
            if ((WIN95 || NT) && disableMouse) {
                player.disableMouse(false);
                disableMouse = false;
            }
            break;
        case Event.GOT_FOCUS:
            // only for the frame's own focus events, to avoid looping
            if (evt.target == this && ! NT) {
                player.requestFocus();
            }
            break;
        }
        // Every event is still passed on to Frame, even those handled above.
        return super.handleEvent(evt);
    }

    /**
     * Once the player has the focus, the input method framework listens to
     * this window, and from then on its window events come here instead of
     * to handleEvent; they are passed on to handleEvent.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        Event evt = new PlayerEventHandler11().convertToOld(e);
        if (evt != null) {
            postEvent(evt);
        }
    }

    /** Creates the instance of the players panel that's inserted
     *  inside of the frame.
     *  This method can be overridden to provide a player panel subclass,
     *  which will be used by the frame.
     *  @param object passed on to the player panel
     */
    protected PlayerPanel createPlayerPanel(Object object) {
        return new PlayerPanel(object);
    }

    /**
     * Works as java.awt.Frame except that under JDK10
     * it doesn't set the cursor again to the value it already has.
     */
    public synchronized void setCursor(int cursorType) {
	// oldcursor starts at -1, so the first call always sets the cursor.
	if (!JDK10 || oldcursor != cursorType) {
	    oldcursor = cursorType;
	    super.setCursor(cursorType);
	}
    }

    /** Return the absolute file for the specified argument.
     */
    static String absoluteFile(String name) {
        // if the name begins with a '~', expand the file...
        if (name.startsWith("~")) {
            // Only a leading '~' is replaced by the home directory: "~/a" becomes home + "/a".
            name = System.getProperty("user.home") + name.substring(1);
        }
        File file = new File(name);
        return file.getAbsolutePath();
    }
}
