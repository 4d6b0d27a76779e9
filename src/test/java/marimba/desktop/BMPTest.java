package marimba.desktop;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BMPTest {
    /** MenuServer turns an icon into a .bmp through BMP; it reads back whole. */
    @Test(timeout = 20000)
    public void iconBecomesBmp() throws Exception {
        BufferedImage src = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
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
        assertEquals(102, Integer.reverseBytes(f.readInt()));
        assertEquals(102, f.length());
        f.close();
    }
}
