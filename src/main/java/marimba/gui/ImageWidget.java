/*
 * Shows an image loaded from src and lays it out centred, stretched to fill, scaled with its
 * aspect ratio kept, or at the top left. start asks the toolkit to prepare the image. If the image
 * is ready at once it is shown; otherwise imageUpdate stores it and repaints when all bits have
 * arrived. Changing the source through setValue or setProperties clears img, and start loads only
 * while img is null, so a cleared image is loaded again on the next start. A mouse press inside
 * the widget posts an action event.
 */
package marimba.gui;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import marimba.persist.Options;
import marimba.persist.PropertyList;

/**
 * The image widget imports an image resource.
*/
public
class ImageWidget extends ResourceWidget {
    /**
     * Persisted names of the layout modes, used by getProperties, setProperties and paramString.
     */
    protected static Options modeOptions = new Options();
    public Image img;
    public int mode;

    static {
	modeOptions.add("center",       CENTER);
	modeOptions.add("scale",        SCALE);
	modeOptions.add("proportional", PROPORTIONAL);
	modeOptions.add("topleft",      TOPLEFT);
    }

    public Object getValue() {
        return getStringValue();
    }

    /**
     * An Image is stored directly without a repaint. A null argument resolves to the String
     * overload and clears both source and image. Other types are ignored.
     */
    public void setValue(Object o) {
        if (o instanceof String) {
            setValue((String) o);
        } else if (o instanceof Image) {
            img = (Image) o;
        } else if (o == null) {
            setValue(null);
        }
    }

    public void setValue(String v) {
        src = v;
        img = null;
        repaint();
        // Loads at once only while showing; otherwise img stays null until start is called.
        if (isShowing()) {
            start();
        }
    }

    public ImageWidget() {
        src = "archiv.gif";
        mode = CENTER;
    }

    /**
     * Get The imported image layout mode.
     * @see marimba.gui.WidgetConstants
     */
    public int getMode() {
	return mode;
    }

    /**
     * Set The imported image layout mode.
     * @see marimba.gui.WidgetConstants
     */
    public void setMode(int m) {
	// Values other than the four layout modes are ignored.
	if (m == CENTER || m == SCALE || 
	    m == PROPORTIONAL || m == TOPLEFT) {
	    mode = m;
	    repaint();
	}
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);
        // The dirty rectangle; each case draws only when the image's box meets it.
        Rectangle clip = new Rectangle(x, y, w, h);
        if (img != null) {
            switch (mode) {
              case CENTER: {
                int iw = img.getWidth(this);
                int ih = img.getHeight(this);
                // Width and height are not positive while the size is still unknown, and then
                // nothing is drawn. For a 100 pixel wide widget and a 40 pixel wide image, x is
                // 30.
                if (iw > 0 && ih > 0) { // sanity check
                    x = (width - iw) / 2;
                    y = (height - ih) / 2;
                    Rectangle rect = new Rectangle(x, y, iw, ih);
                    if (clip.intersects(rect)) {
                        g.drawImage(img, x, y, this);
                    }
                }
                break;
              }
              case SCALE:
                // SCALE stretches the image to the widget's full size and draws without a clip
                // test.
                g.drawImage(img, 0, 0, width, height, this);
                break;
              case PROPORTIONAL: {
                int iw = img.getWidth(this);
                int ih = img.getHeight(this);
                int sw = 0;
                int sh = 0;
                // Scale along the axis with the smaller widget-to-image ratio, keeping the aspect
                // ratio. For a 100x50 widget and a 200x50 image, width gives 1/2 against 1, so the
                // image is drawn 100x25 at the top left.
                if (width * ih < height * iw) {
                    sh = (ih * width) / iw;
                    sw = width;
                } else {
                    sw = (iw * height) / ih;
                    sh = height;
                }
                Rectangle rect = new Rectangle(0, 0, sw, sh);
                if (clip.intersects(rect)) {
                    g.drawImage(img, 0, 0, sw, sh, this);
                }
                break;
    	      }
              // TOPLEFT and any other mode draw the image at its own size from the origin.
              default: {
                int iw = img.getWidth(this);
                int ih = img.getHeight(this);
                Rectangle rect = new Rectangle(0, 0, iw, ih);
                if (clip.intersects(rect)) {
                    g.drawImage(img, 0, 0, this);
                }
	        break;
              }
            }
        }
    }

    public String getStringValue() {
        return src;
    }

    public Image getImageValue() {
        return img;
    }

    public boolean imageUpdate(Image iimg, int infoflags, int x, int y, int w, int h) {
	// Once all bits arrive the image is stored and shown, and returning false stops further
	// updates. An error also stops them but leaves img unchanged.
	if ((infoflags & ALLBITS) != 0) {
	    img = iimg;
	    repaint();
	    return false;
	}
	if ((infoflags & ERROR) != 0) {
	    return false;
	}
	return true;
    }

    public void start() {
	// Nothing to do when an image is already held or there is no source.
	if (img != null || src == null) {
            return;
        }

	Image nimg = getImage(src);
        // The scaled modes prepare the image at the widget's size, the others at the image's own
        // size. prepareImage returning true means the image is ready now; otherwise imageUpdate
        // completes the load.
        switch (mode) {
          case SCALE:
          case PROPORTIONAL:
            if (Toolkit.getDefaultToolkit().prepareImage(nimg, width, height, this)) {
                img = nimg;
                repaint();
            }
            break;
          default:
            if (Toolkit.getDefaultToolkit().prepareImage(nimg, -1, -1, this)) {
                img = nimg;
                repaint();
            }
            break;
        }
    }

    public void getProperties(PropertyList p) {
	super.getProperties(p);
	p.setOption("mode", modeOptions, mode, CENTER);
    }

    public void setProperties(PropertyList p) {
	super.setProperties(p);
	mode = p.getOption("mode", modeOptions, CENTER);
	// Clearing img makes the next start load the image afresh.
	img = null;
    }

    public void action(int x, int y) {
        postEvent(new Event(this, Event.ACTION_EVENT, new Point(x, y)));
    }

    public static Options getModeOptions() {
	return modeOptions;
    }

    /**
     * Drop cached images under this widget's source and reload it if showing.
     */
    public void flush() {
        // Without a presentation nothing is flushed and img is kept. Otherwise every cached image
        // under the source's URL is dropped and, if the widget is showing, the image is loaded
        // again.
        Presentation p = getPresentation();
        if (p != null) {
            ImageCache.flush(p.getURL(src));
            img = null;
            if (isShowing()) {
                start();
            }
	}
    }

    public void init() {
	// Loads in advance only when preload is set.
	if (preload) {
	    start();
        }
    }

    public boolean handleEvent(Event e) {
	switch (e.id) {
	  case Event.MOUSE_DOWN: {
	    // Only presses inside the widget's bounds post the action; the event is passed on to super
	    // either way.
	    if (e.x >= 0 && e.x < width && e.y >= 0 && e.y < height) {
	        action(e.x, e.y);
	    }
	    break;
    	  }
	}
	return super.handleEvent(e);
    }

    public void paramString(StringBuffer s) {
        super.paramString(s);
        s.append(",mode=");
        s.append(modeOptions.get(mode));
    }
}
