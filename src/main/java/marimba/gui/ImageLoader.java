package marimba.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Load an image synchronously
 *
 */
class ImageLoader implements ImageObserver {
    protected boolean loaded;

    public ImageLoader() {
    }

    public ImageLoader(Image img) {
	loadImage(img);
    }

    public synchronized void loadImage(Image img) {
	loadImage(img, 200);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
	if ((flags & ALLBITS) != 0) {
	    loaded = true;
	    return false;
	}
	// An error or abort ends the wait the same way as a complete load.
	if ((flags & (ERROR | ABORT)) != 0) {
	    loaded = true;
	    return false;
	}
	return true;
    }

    public synchronized void loadImage(Image img, long waitTime) {
	// prepareImage returns true when the image is already complete. Otherwise this waits until
	// imageUpdate reports all bits, an error or an abort. imageUpdate never notifies, so the loop rechecks
	// each time the wait times out, and interrupts are ignored.
	if (!Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
	    while (!loaded) {
		try {
		    wait(waitTime);
		}
		catch (InterruptedException ie) {
		}
	    }
	}
	// Reset so the same loader can load another image.
	loaded = false;
    }
}
