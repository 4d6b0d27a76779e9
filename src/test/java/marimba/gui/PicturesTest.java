/*
 * Tests that picture widgets draw what their sources name, reading screen pixels with Robot once
 * the player has settled. image makes a solid-colour picture in memory and encodes it with
 * ImageIO. write puts the result in the harness folder beside the encoded presentation, and the
 * relative src and pattern names are found there. The last test reads animation fields instead of
 * pixels, checking that they freeze while the frame is hidden and move again once it is shown.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PicturesTest {
    /**
     * Fills a w by h picture with one colour and returns it encoded in the ImageIO format name
     * given, png or gif here; TYPE_INT_RGB has no alpha, so the colour stays exact for the pixel
     * checks.
     */
    static byte[] image(String format, int w, int h, Color c) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /**
     * x and y are player coordinates; adding the player's screen location turns them into the
     * screen coordinates Robot reads, so the window must be showing and on top.
     */
    static Color pixel(PlayerFrame f, int x, int y) throws Exception {
        Point p = f.player.getLocationOnScreen();
        return new Robot().getPixelColor(p.x + x, p.y + y);
    }

    @Test
    public void picturesLinesAndPatternsShowFromSourcesBesideThePresentation() throws Exception {
        write("red.png", image("png", 40, 30, Color.red));
        write("tile.gif", image("gif", 8, 8, Color.blue));
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, fillmode=\"pattern\", pattern=\"tile.gif\", widgets=[3,"
            + " {class=\"marimba.gui.ImageWidget\", name=\"img\", x=10, y=10, width=60, height=50, src=\"red.png\"},"
            + " {class=\"marimba.gui.ImageWidget\", name=\"none\", x=100, y=10, width=60, height=50, src=\"none.png\"},"
            + " {class=\"marimba.gui.LineWidget\", name=\"line\", x=10, y=100, width=200, height=15, linewidth=5, hilite=\"0/255/0\"}]}");
        try {
            ImageWidget img = (ImageWidget)widget(f, "img");
            // The picture loads asynchronously: wait for the img field, then settle so it has been
            // painted.
            assertTrue(waitFor(() -> img.img != null));
            settle();
            // (40, 35) lies inside img's bounds, 10 to 70 across and 10 to 60 down.
            assertEquals(Color.red, pixel(f, 40, 35));
            // missing art leaves the widget blank over the pattern
            assertEquals(Color.blue, pixel(f, 130, 35));
            // (110, 107) lies in the line widget's band, y 100 to 115, where its hilite 0/255/0
            // should show as pure green.
            assertEquals(Color.green, pixel(f, 110, 107));
        } finally {
            close(f);
        }
    }

    @Test
    public void aMissingSourceSetLaterClearsThePicture() throws Exception {
        write("red.png", image("png", 40, 30, Color.red));
        write("tile.gif", image("gif", 8, 8, Color.blue));
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, fillmode=\"pattern\", pattern=\"tile.gif\", widgets=[1,"
            + " {class=\"marimba.gui.ImageWidget\", name=\"img\", x=10, y=10, width=60, height=50, src=\"red.png\"}]}");
        try {
            ImageWidget img = (ImageWidget)widget(f, "img");
            assertTrue(waitFor(() -> img.img != null));
            settle();
            assertEquals(Color.red, pixel(f, 40, 35));
            // Pointing the widget at a file that does not exist must clear the red picture, so the
            // blue pattern shows again at the same pixel.
            img.setValue("gone.png");
            settle();
            assertEquals(Color.blue, pixel(f, 40, 35));
        } finally {
            close(f);
        }
    }

    @Test
    public void animationsStepOnTheTimerWhileThePlayerRuns() throws Exception {
        // Frames run/T1.gif to run/T3.gif go in a subfolder, for src "run" with startframe 1 and
        // endframe 3.
        new File(dir(), "run").mkdir();
        for (int i = 1; i <= 3; i++) {
            write("run/T" + i + ".gif", image("gif", 10, 10, Color.red));
        }
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, widgets=[2,"
            + " {class=\"marimba.gui.AnimatedImageWidget\", name=\"a\", x=10, y=10, width=60, height=60, src=\"run\", startframe=1, endframe=3, fps=20},"
            + " {class=\"marimba.gui.AnimatedTextWidget\", name=\"t\", x=10, y=100, width=200, height=30, text=\"Hi\", dx=100, fps=20}]}");
        try {
            AnimatedImageWidget a = (AnimatedImageWidget)widget(f, "a");
            AnimatedTextWidget t = (AnimatedTextWidget)widget(f, "t");
            Set frames = new HashSet();
            float x = t.strx;
            // frames.add is true only for a frame number not seen before, so the condition holds
            // once the third distinct frame appears.
            assertTrue(waitFor(() -> frames.add(a.frame) && frames.size() == 3));
            assertTrue(waitFor(() -> t.strx != x));
            // Once hidden, 100 ms lets any step in progress finish; the sampled values must then
            // stay put for 250 ms, five ticks at 20 fps.
            f.hide();
            Thread.sleep(100);
            int frame = a.frame;
            float x2 = t.strx;
            Thread.sleep(250);
            assertEquals(frame, a.frame);
            // A delta of 0 asks for exact float equality: the text must not have moved at all.
            assertEquals(x2, t.strx, 0);
            f.show();
            // Showing the frame again must restart the stepping.
            assertTrue(waitFor(() -> a.frame != frame));
        } finally {
            close(f);
        }
    }
}
