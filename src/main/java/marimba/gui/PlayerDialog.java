package marimba.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * PlayerDialog is a Dialog containing a PlayerPanel.
 */

// Constructors without a modal flag create modal dialogs.

public class PlayerDialog extends Dialog implements WidgetConstants, Runnable {
    private boolean isVisibleNow = true;

    /**
     * The PlayerPanel for this PlayerDialog.
     */
    public PlayerPanel player;

    /**
     * The PlayerUtil for this PlayerDialog.
     */
    public PlayerUtil util;
    Thread motor = null;

    /**
     * The focus handler
     */
    public void requestFocus() {
	if (NETSCAPE) {
	    // On Netscape the focus request is made while holding the default Toolkit's lock.
	    synchronized (Toolkit.getDefaultToolkit()) {
		super.requestFocus();
	    }
	} else {
	    super.requestFocus();
	}
    }

    /**
     * Closes this PlayerDialog.
     */
    public void close() {
        hide();
        dispose();
        // On non-PC platforms, collect garbage and pause 200 ms; an interrupt only shortens the
        // pause.
        if (!PC)
            try {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e) {}
    }

    /**
     * Constructor.
     * @param parent The parent
     */
    public PlayerDialog(Frame parent) {
        this(parent, true);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param modal Whether modal or not
     */
    public PlayerDialog(Frame parent, boolean modal) {
        // The cast chooses the URL constructor; a bare null would match both the URL and
        // Presentation overloads.
        this(parent, (Object)null, (URL) null, modal);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param presentation The presentation URL
     */
    public PlayerDialog(Frame parent, URL presentation) {
        this(parent, presentation, true);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param presentation The presentation URL
     * @param modal Whether modal or not
     */
    public PlayerDialog(Frame parent, URL presentation, boolean modal) {
        this(parent, null, presentation, modal);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param obj Player resource object
     * @param presentation The presentation URL
     */
    public PlayerDialog(Frame parent, Object obj, URL presentation) {
        this(parent, obj, presentation, true);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param obj Player resource object
     * @param presentation The presentation URL
     * @param modal Whether modal or not
     */
    public PlayerDialog(Frame parent, Object obj, URL presentation, boolean modal) {
        super(parent, modal);
	
	// createPlayerPanel is called from the constructor, so an override runs before its subclass
	// fields are initialized.
	add("Center", player = createPlayerPanel(obj));
	util = new PlayerUtil(player);
        if (presentation != null)
            util.setPresentation(presentation);
        isVisibleNow = false;
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param obj The player resource object
     * @param p The presentation
     */
    public PlayerDialog(Frame parent, Object obj, Presentation p) {
        this(parent, obj, p, true);
    }

    /**
     * Constructor.
     * @param parent The parent
     * @param obj The player resource object
     * @param p The presentation
     * @param modal Whether modal or not
     */
    public PlayerDialog(Frame parent, Object obj, Presentation p, boolean modal) {
        super(parent, modal);
 
        add("Center", player = createPlayerPanel(obj));
	player.setPresentation(p);
	util = new PlayerUtil(player);
        isVisibleNow = false;
    }

    /**
     * Shows this Dialog in a seperate thread.
     */
    public void showInSeparateThread() {
	// At most one motor thread runs at a time; run clears motor when it ends.
	if (motor == null) {
	    motor = new Thread(this);
	    motor.start();
	}
    }

    /**
     * Hides to stop the player panel.
     */
    public void hide() {
	Container parent = this.getParent();
	if (parent instanceof PlayerFrame) {
	    PlayerFrame playerFrame = (PlayerFrame) parent;
	    if (playerFrame.player != null) {
	        // The parent's player has GFIX turned off while this dialog is hidden; show turns it
	        // on again.
	        playerFrame.player.setGFIX(false);
	    }
	} else if( parent instanceof PlayerDialog ) {
	    PlayerDialog playerDialog = (PlayerDialog) parent;
	    if (playerDialog.player != null) {
	        playerDialog.player.setGFIX(false);
	    }
	}
	// The player stops before the window hides, on every path.
	player.stop();
	if (JDK10 && !MAC) {
            /* NOTE: JDK10 on the MAC uses the normal hide(). */

	    if (isVisibleNow && isDisplayable()) {
	        // On JDK 1.0 other than Mac, the window is hidden directly and the parent is
	        // invalidated.
	        super.hide();
	        isVisibleNow = false;
		if (getParent() != null) {
		    getParent().invalidate();
		}
	    }
	} else {
	    super.hide();
	}

        if (PC) {
            Component parChild = getParent();
            if (parChild != null) {
                parChild.requestFocus();
            }
        }
    }

    /**
     * Returns the PlayerUtil associated with this PlayerDialog.
     */
    public PlayerUtil getPlayerUtil() {
	return util;
    }

    /**
     * Shows the player for this PlayerDialog.
     */
    public void show() {
	Container parent = this.getParent();
	if (parent instanceof PlayerFrame) {
	    PlayerFrame playerFrame = (PlayerFrame) parent;
	    if (playerFrame.player != null) {
	        playerFrame.player.setGFIX(true);
	    }
	} else if( parent instanceof PlayerDialog ) {
	    PlayerDialog playerDialog = (PlayerDialog) parent;
	    if (playerDialog.player != null) {
	        playerDialog.player.setGFIX(true);
	    }
	}
        // Center on screen only on PC, and only when not already visible.
        if (!isVisible() && PC) {
            Dimension size = size();
            Dimension screen = getToolkit().getScreenSize();
            move((screen.width - size.width) / 2,
                 (screen.height - size.height) / 2);
        }
	isVisibleNow = true;
	// The player is told it has focus, started, and given its first focus once the window is
	// shown; a modal show blocks until the dialog is hidden.
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		if (isVisible()) {
		    player.postEvent(new Event(player, Event.GOT_FOCUS, null));
		    player.start();
		    player.firstFocus();
		}
	    }
	});
	super.show();
    }

    /**
     * Disposes of the player for this PlayerDialog.
     */
    public void dispose() {
	if (NETSCAPE) {
	    synchronized (Toolkit.getDefaultToolkit()) {
	        super.dispose();
	        if (!JDK10) {
		    player.destroy();
		    hide();
	        } else {
		    hide();
		    removeNotify();	    
		    player.destroy();
	        }
	    }
	} else {
	    super.dispose();
	    // close hides before disposing and dispose hides again, so hide must tolerate repeated
	    // calls. JDK 1.0 hides and removes the peer before destroying the player.
	    if (!JDK10) {
		player.destroy();
		hide();
	    } else {
		hide();
		removeNotify();	    
		player.destroy();
	    }
	}
    }

    public void run() {
	// close runs only after show returns.
	show();
	close();
	motor = null;
    }

    /**
     * The event handler. Events targeted at a widget go to the parent; window
     * events close, stop or start the player.
     * @param event The Event to be handled
     */
    public boolean handleEvent(Event event) {
	if (event.target instanceof Widget) {
	    // Widget events go to the parent frame, which must not be null.
	    return(getParent().handleEvent(event));
        } else switch(event.id) {
	  case Event.WINDOW_DESTROY:
	    Widget cancel;
	    cancel = util.getWidget("dialog-cancel", false);
	    // With a "dialog-cancel" widget, closing the window acts as pressing it, and the dialog
	    // stays open.
	    if (cancel != null) {
		event.id = Event.ACTION_EVENT;
		event.target = cancel;
		return(getParent().handleEvent(event));
	    }
	    hide();
	    // When a motor thread exists, its run method does the close.
	    if (motor == null) close();
	    break;

	  case Event.WINDOW_ICONIFY:
	    // Iconifying stops the player; deiconifying starts it again.
	    player.stop();
	    break;
	    
	  case Event.WINDOW_DEICONIFY:
	    player.start();
	    break;
        }
	return(super.handleEvent(event));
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

    /**
     * Returns the PlayerPanel for this PlayerDialog.
     */
    public PlayerPanel getPlayerPanel() {
	return player;
    }

    /**
     * Creates the PlayerPanel for the specified resource object.
     */
    protected PlayerPanel createPlayerPanel(Object obj) {
	return new PlayerPanel(obj);
    }

}
