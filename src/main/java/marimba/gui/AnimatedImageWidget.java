package marimba.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import marimba.persist.PropertyList;

/**
 * This class is used to animate a series of images on the screen.
 * Images are named using a specific format:  The path to the image
 * has a frame number preceeded by a capital T and terminated with .gif.  If your animated GIF is a set of
 * 12 images in the <code>jon</code> directory, numbered from 1 to 12,
 * then the images would be named jon/T1.gif, jon/T2.gif...jon/T12.gif.
 * If both the start and end frame are 0, the source is a single image.
 **/

public class AnimatedImageWidget extends AnimatedWidget {

    /**
     * The name of the image to animate.
     * @undoc
     **/
    public String src;

    /**
     * The starting frame number 
     * @undoc
     **/
    public int startframe;

    /**
     * The end frame number
     * @undoc
     **/
    public int endframe;

    /**
     * The X coordinate of the image.
     * @undoc
     **/
    public float imgx;

    /**
     * The Y coordinate of the image.
     * @undoc
     **/
    public float imgy;

    /**
     * The X movement, in pixels per second.
     * @undoc
     **/
    public int dx;

    /**
     * The Y movement, in pixels per second.
     * @undoc
     **/
    public int dy;

    /**
     * Should we preload the images?
     * @undoc
     **/
    public boolean preload;

    /**
     * The backing image array.
     * @undoc
     **/
    protected Image imgs[];

    /**
     * Sets the first frame to be displayed.  If the starting frame
     * matches the existing one, no change will be made.
     */

    public void setStartframe(int stframe) {
	// Each frame setter re-runs init() so the image array matches the new range.
	if (startframe != stframe) {
	    startframe = stframe;
	    init();
	}
    }

    /**
     * Retrieves the source of the animated image.
     */
    
    public String getSource() {
	return src;
    }

    /**
     * Sets the source (first component) of the animated image.
     * If the source matches the existing one, no change will be made.
     */
    
    public void setSource(String source) {
	if ((source != null) && !source.equals(src)) {
	    src = source;
	    init();
	}
    }

    public AnimatedImageWidget() {
	// Defaults: source "jon", 7 frames per second, frames 1 to 8.
	this("jon", 7, 1, 8);
    }

    /**
     * Specifies the direction of animation.  Assuming you are
     * looking at an image facing to the right, a positive X
     * direction means the picture is moving to the right.  A
     * positive Y number means it is moving down. <p>
     *
     * Moving off one side of the component causes the animation
     * to jump off the opposite side of the Widget's
     * boundaries.  If you are moving up and hit the top in the middle
     * of your image, you'll still have to finish drawing the image at the
     * bottom of the Widget, but the middle of the image will be
     * vertically aligned with the bottom of the window as it scrolls
     * upwards.
     */
    public void setDirection(int x_dir, int y_dir) {
        dx = x_dir;
        dy = y_dir;
    }

    public AnimatedImageWidget(String url, int rate, int a, int b) {
	src = url;
	fps = rate;
	startframe = a;
	endframe = b;
    }

    /**
     * Draws the current image at the current X,Y position using the
     * JDK drawImage call.
     * @undoc
     **/
    public synchronized void paint(Graphics g) {
	if (imgs != null && imgs.length > 0) {
            // The modulo keeps the index inside the array for any non-negative frame set through
            // setValue(). The observer is null while a timer repaints each tick; with fps <= 0
            // there is no timer, so imageUpdate() must trigger the repaint.
            g.drawImage(imgs[frame % imgs.length], (int) imgx, (int) imgy, fps > 0 ? null : this);
	}
    }
    
    /**
     * @return An int containing the increment by which the animation
     * will be moved in the horizontal direction.  This number is based
     * on the number of pixels per second.
     */
    
    public int getDx() {
        return dx;
    }
    
    /**
     * Sets the change that will occur to the animation.
     * @param num The number of pixels to change per second
     */
    public void setDx(int num) {
        dx = num;
    }

    /**
     * Move to the next image and repaint the area the image is in.
     * @undoc
     **/
    public void advance() {
        if (imgs != null) {
            // Wraps to the first image after the last, e.g. with 8 images frame 7 becomes 0.
            frame = (frame + 1 < imgs.length) ? frame + 1 : 0;
	    if (dx != 0) {
		// dx is pixels per second spread over fps ticks, e.g. dx=10 and fps=5 moves 2 pixels per
		// frame.
		imgx += (float) dx / (float) fps;
		// Width of the first image is used for all frames; getWidth() gives -1 until it is known,
		// so no wrapping happens before loading.
		int w = imgs[0].getWidth(null);
		if (w > 0) {
		    // Wrap around to the opposite side
		    if (imgx + w < 0) {
			// Fully off the left re-enters from the right, e.g. width 100, w 20, imgx -21 becomes
			// 99; past the right, 101 becomes -19.
			imgx = imgx + (float) width + (float) w;
		    }  else if (imgx > width) {
			imgx = imgx - (float) (width + w);
		    }
		}
	    }
	    if (dy != 0) {
		imgy += (float) dy / (float) fps;
		int h = imgs[0].getHeight(null);
		if (h > 0) {
		    if (imgy + h < 0) {
			imgy = imgy + (float) height + (float) h;
		    }  else if (imgy > height) {
			imgy = imgy - (float) (height + h);
		    }
		}
	    }
	    repaint();
        }
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int num) {
        dy = num;
    }

    /**
     * @undoc
     **/
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	// Returning false ends notifications for a complete or aborted image; a repaint is needed only
	// when the finished image is the one now showing.
	if ((flags & ALLBITS) != 0) {
	    if (imgs != null && imgs.length > 0 &&
		imgs[frame % imgs.length] == img) {
		repaint();
	    }
	    return false;
	} else if ((flags & ABORT) != 0) {
	    return false;
	} else {
	    return true;
	}
    }

    public void start() {
	super.start();
	// Starts loading every frame at once, with this widget notified as each arrives.
	if (src != null && imgs != null) {
	    Toolkit tk = Toolkit.getDefaultToolkit();
	    for (int i = 0 ; i < imgs.length ; i++) {
		tk.prepareImage(imgs[i], -1, -1, this);
	    }
	}
    }
    
    public void getProperties(PropertyList props) {
	super.getProperties(props);
	props.setBoolean("preload", preload, false);
	props.setInteger("dx", dx, 0);
	props.setInteger("dy", dy, 0);
	// Each default here matches the one read back in setProperties().
	props.setInteger("startframe", startframe, 1);
	props.setInteger("endframe", endframe, 0);
	props.setURL("src", src, null);
    }
    
    public void setProperties(PropertyList props) {
	super.setProperties(props);
	preload = props.getBoolean("preload", false);
	dx = props.getInteger("dx", 0);
	dy = props.getInteger("dy", 0);
	startframe = props.getInteger("startframe", 1);
	endframe = props.getInteger("endframe", 0);
	src = props.getURL("src", null);
	// Loading properties always puts the image back at the top-left corner.
	imgy = imgx = 0;
    }
    
    public Dimension getPreferredSize() {
	return new Dimension(75, 75);
    }

    /** 
     * @return An int corresponding to the last frame in the animation.
     */
    public int getEndframe() {
        return endframe;
    }

    /**
     * Sets the last frame in the animation.  If the end frame
     * matches the existing one, no change will be made.
     */
    public void setEndframe(int frame) {
	if (endframe != frame) {
	    endframe = frame;
	    init();
	}
    }
    
    public void init() {
	// Both frames 0 means src names one image, used as is.
	if (startframe == 0 && endframe == 0) {
	    imgs = new Image[1];
	    imgs[0] = getImage(src);
	// If the start frame is past the end frame, the images
	// are left as they are.
	} else if (startframe <= endframe) {
	    Toolkit tk = Toolkit.getDefaultToolkit();
	    // One image per frame inclusive, e.g. startframe 1 and endframe 8 give 8 images,
	    // src/T1.gif to src/T8.gif.
	    imgs = new Image[(endframe - startframe) + 1];
	    for (int i = 0; i < imgs.length; i++) {
		imgs[i] = getImage(src + "/T" + (i + startframe) + ".gif");
		if (preload) {
		    tk.prepareImage(imgs[i], -1, -1, this);
		}
	    }
	}
    }
    
    public int getStartframe() {
	return startframe;
    }
}
