/*
 * Turns an AWT Image into an uncompressed 24-bit BMP stream. The constructor loads the image with
 * this object as observer and schedules a timer tick a second ahead. Once the size is known,
 * prepare allocates the pixel array and loads a copy through this filter, so filterRGB stores
 * every pixel. Each imageUpdate schedules another tick, ALLBITS or ERROR sets done and wakes
 * write, and tick sets done and aborted if the image is unfinished. write blocks until done, then
 * emits the header and the rows.
 */
package marimba.desktop;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import marimba.util.Timer;
import marimba.util.TimerClient;

/**
 *  Create a BMP buffer from a java.awt.Image
 */
public final 
class BMP extends RGBImageFilter implements ImageObserver, TimerClient {
    boolean done;
    boolean aborted = false;
    Image    img;
    int      data[];
    int      width;
    int      height;
    /**
     * Shared by all instances and created by the first constructor.
     */
    static Timer timer = null;
    private static final boolean test = false;

    public int 
    filterRGB(int x, int y, int rgb) {
        // Row-major store: with width 4, pixel (1,2) goes to index 9. The colour is returned
        // unchanged, so the filtered copy matches the source.
        data[y * width + x] = rgb;
        return rgb;
    }

    BMP(Image img) {
        super();

        if (timer == null)
            timer = new Timer();

        this.done = false;
        // Scheduled before loading starts, so a load that never reports still ends write through
        // tick.
        timer.add(this, nextTick() , null);
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Under the lock, as imageUpdate is: the loader may call prepare as soon as getWidth starts it.
        synchronized (this) {
            this.prepare(img);
            tk.prepareImage(img, -1, -1, this);
        }
    }

    boolean prepare(Image img) {
        // Both return -1 while the size is unknown; prepare then returns false, and imageUpdate
        // tries again when WIDTH or HEIGHT arrives.
        this.width = img.getWidth(this);
        this.height = img.getHeight(this);
        if (width < 0 || height < 0) {
            return false;
        }
        data = new int[this.width*this.height];
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Loading this filtered copy is what drives filterRGB, and its updates also come back to
        // imageUpdate.
        img = tk.createImage(new FilteredImageSource(img.getSource(), this));
        tk.prepareImage(img, -1, -1, this);
        return true;
    }

    /**
     * If no imageUpdate has re-armed the timer and the image is not done, marks it aborted. Either
     * way it returns -1, so the timer stops.
     */
    public long tick(long currentTime, Object arg) {
        if (!done) {
            this.done = true;
            this.aborted = true;
        }
        return -1;
    }

    public synchronized boolean imageUpdate(Image img, int infoflags, 
                                            int x, int y, int width, int height) {
        timer.add(this, nextTick() , null);
        // The null check allows one allocation; after a successful prepare, false ends updates for
        // the source image, and the copy's updates fall through to the checks below.
        if ((infoflags & (WIDTH | HEIGHT)) != 0 && data == null) {
            if (prepare(img)) {
                return false;
            }
            return true;
        }
        if ((infoflags & (ALLBITS | ERROR)) != 0) {
            this.width = width;
            this.height = height;
            this.done = true;
            notify();
            return false;
        }
        return true;
    }

    synchronized boolean write(OutputStream out) throws IOException {
        try {
            while (!done) {
                // wait releases the lock so imageUpdate can run, and the timeout also catches done
                // set by tick, which does not notify.
                wait(100);
            }
        } catch(java.lang.InterruptedException ex) {
            return false;
        }
        if(aborted) {
            return false;
        }

        if (width <= 0 || height <= 0)
            return false;

        writeWord(out, 0x4D42);           // Type
        // File size field: the 54-byte header and the rows, each padded to 4 bytes.
        writeDword(out, 54 + ((3*width + 3) & ~3)*height); // size
        writeWord(out,0);                 // res 1
        writeWord(out,0);                 // res 2
        writeDword(out,54);                // off bits
        writeDword(out,40);                // info header size
        writeDword(out,this.width);
        writeDword(out,this.height);
        writeWord(out,1);                  // planes
        writeWord(out,24);                 // bitsPerPixel
        writeDword(out,0);                 // compression
        writeDword(out,0);                 // imageSize
        writeDword(out,0);                 // xPelsPerMeter
        writeDword(out,0);                 // yPelsPerMeter
        writeDword(out,0);                 // clrUsed
        writeDword(out,0);                 // clrImportant

        int h = height;
        // Rows are written bottom to top, so i starts at the last row; after a row i has moved on
        // by width, and subtracting 2*width reaches the row above. Width 3, height 2: indices
        // 3..5, then 0..2.
        int i = width * (height-1);
        while (h-- > 0) {
            int w = width;
            while (w-- > 0) {
                int pixel = data[i];
                // Bytes go out blue, green, red; alpha is dropped.
                out.write(pixel & 0xFF);
                out.write((pixel >> 8) & 0xFF);
                out.write((pixel >> 16) & 0xFF);
                i++;
            }
            // Pad to 4 bytes
            for (int j=0; ((3*width)+j)%4 != 0; j++) {
                // With width 5 a row is 15 bytes, so one zero byte brings it to 16.
                out.write(0);
            }
            i -= 2 * width;
        }
        return true;
    }

    public static void main(String args[]) throws MalformedURLException, IOException {
    }


    void writeWord(OutputStream out, int value) throws IOException {
        // Low byte first, as BMP fields are little-endian.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    void writeDword(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * returns true if stream successfully contains a BMP image, false on failure
     */
    public static boolean img2bmp(Image img, OutputStream output) throws IOException {
        // Blocks until the image is done, failed or timed out.
        return new BMP(img).write(output);
    }

    long nextTick() {
        return (System.currentTimeMillis() + 1000);
    }

    public Object clone() {
        return this;
    }

};
