/*
 * Checks that MenuServer.translateIcon turns a PNG icon into a .bmp beside it, deletes the PNG,
 * and writes pixels that read back unchanged with a file-size field matching the real length. A
 * second test has four threads convert icons at once and collects every failure in a shared
 * Vector, so one assertion at the end reports them all.
 */
package marimba.desktop;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BMPTest {
    /** MenuServer turns an icon into a .bmp through BMP; it reads back whole. */
    @Test(timeout = 20000)
    public void iconBecomesBmp() throws Exception {
        BufferedImage src = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        // Every pixel differs: red is x * 50 and green is y * 100, so pixel (4, 2) is red 200,
        // green 200, blue 7, and a swapped row or column would fail the comparison below.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                src.setRGB(x, y, (x * 50) << 16 | (y * 100) << 8 | 7);
        File icon = new File(Files.createTempDirectory("bmp").toFile(), "icon.png");
        ImageIO.write(src, "png", icon);

        String bmp = new MenuServer(null).translateIcon(icon.getPath());
        assertEquals(icon.getPath() + ".bmp", bmp);
        assertFalse(icon.exists());

        BufferedImage back = ImageIO.read(new File(bmp));
        assertEquals(5, back.getWidth());
        assertEquals(3, back.getHeight());
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                assertEquals(src.getRGB(x, y), back.getRGB(x, y));

        // the header's file size: 54 + 3 rows of 15 bytes padded to 16
        RandomAccessFile f = new RandomAccessFile(bmp, "r");
        f.seek(2);
        // readInt reads big-endian, but the BMP header stores the size little-endian, so the bytes
        // are reversed before the comparison.
        assertEquals(102, Integer.reverseBytes(f.readInt()));
        assertEquals(102, f.length());
        f.close();
    }

    /**
     * Icons converted from several threads at once, which makes the image loader's race with the
     * converting thread frequent, each come out with their own pixels.
     */
    @Test(timeout = 30000)
    public void iconsConvertedTogetherKeepTheirPixels() throws Exception {
        final File dir = Files.createTempDirectory("bmps").toFile();
        final Vector bad = new Vector();
        final long end = System.currentTimeMillis() + 4000;
        Thread threads[] = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread t names its icons from t * 1000 up to t * 1000 + 499, so no two threads write
            // the same file.
            final int first = t * 1000;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        // A thread stops early once any thread has recorded a failure or four
                        // seconds have passed, which keeps the run inside the timeout.
                        for (int n = first; n < first + 500 && bad.isEmpty()
                                 && System.currentTimeMillis() < end; n++) {
                            BufferedImage src = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
                            for (int y = 0; y < 3; y++)
                                for (int x = 0; x < 4; x++)
                                    src.setRGB(x, y, (n & 0xFF) << 16 | (x * 60) << 8 | y * 100 + 1);
                            File icon = new File(dir, n + ".png");
                            ImageIO.write(src, "png", icon);
                            String bmp = new MenuServer(null).translateIcon(icon.getPath());
                            if (bmp == null) {
                                bad.addElement(icon + ": no bitmap");
                                continue;
                            }
                            BufferedImage back = ImageIO.read(new File(bmp));
                            for (int p = 0; p < 12; p++)
                                if (src.getRGB(p % 4, p / 4) != back.getRGB(p % 4, p / 4)) {
                                    bad.addElement(bmp + ": wrong pixels");
                                    break;
                                }
                        }
                    } catch (Exception e) {
                        bad.addElement(e);
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        // Comparing against the string form makes a failure print every message collected.
        assertEquals("[]", bad.toString());
    }
}
