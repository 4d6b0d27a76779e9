/*
 * Tests PlayerFrame with the shipped examples/hello.txt and the presentation SECOND: typing into a
 * played text box, replacing a presentation in place, embedding one presentation in another, and
 * PlayerFrame.main. The main test starts a separate VM running the nested Main class. Main opens
 * one window for each argument and prints a line for each window with its title, size, whether
 * anything was drawn and which widget has the focus, then closes the focused window. The test
 * checks that output and the exit code.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlayerFrameTest {
    static final String SECOND = "{class=\"marimba.gui.Presentation\", width=300, height=150, title=\"Second\", widgets=[2,\n"
        + " {class=\"marimba.gui.CheckBoxWidget\", name=\"check\", x=10, y=10, width=200, height=24, label=\"Second window\"},\n"
        + " {class=\"marimba.gui.TextBoxWidget\", name=\"text\", x=10, y=60, width=200, height=24, text=\"second\", editable=\"true\"}]}";

    static String hello() throws Exception {
        // Read as ISO-8859-1, the charset encode uses to write the text form; the path is relative
        // to the working directory.
        return new String(java.nio.file.Files.readAllBytes(new File("examples/hello.txt").toPath()), "ISO-8859-1");
    }

    @Test
    public void playsTheShippedPresentation() throws Exception {
        PlayerFrame f = play(hello());
        try {
            assertEquals("Hello", f.getTitle());
            TextBoxWidget box = (TextBoxWidget)widget(f, "greeting");
            click(f, box.x + 5, box.y + 5, 1);
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            type(f, "!");
            // The box starts with "Hello from the marimba player", and End then "!" appends at the
            // end.
            assertEquals("Hello from the marimba player!", box.getText());
        } finally {
            close(f);
        }
    }

    /**
     * Runs PlayerFrame.main in a VM of its own, tells of each window, and
     * then closes the one with the focus as a window manager would.
     */
    public static class Main {
        public static void main(String args[]) throws Exception {
            // main gets the arguments from the test: a file path, a missing file, and a URL.
            PlayerFrame.main(args);
            Frame frames[] = Frame.getFrames();
            // frames is taken right after main returns; the wait lasts up to five seconds for all
            // of them to show.
            waitFor(() -> { for (Frame f : frames) if (!f.isShowing()) return false; return true; });
            for (int i = 0; i < frames.length; i++) {
                // Placed 400 px apart so the windows don't overlap and each screen capture reads
                // only its own window.
                frames[i].setLocation(400 * i, 0);
            }
            Thread.sleep(1000);
            settle();
            PlayerFrame focused[] = new PlayerFrame[1];
            // Up to four five-second waits for one player to take the focus.
            for (int i = 0; i < 4 && focused[0] == null; i++) {
                waitFor(() -> { for (Frame f : frames) if (((PlayerFrame)f).player.isFocusOwner()) focused[0] = (PlayerFrame)f; return focused[0] != null; });
            }
            for (Frame f : frames) {
                PlayerPanel p = ((PlayerFrame)f).player;
                int drawn = 0;
                if (p.getPresentation() != null) {
                    BufferedImage img = new Robot().createScreenCapture(new Rectangle(p.getLocationOnScreen(), p.getSize()));
                    // Counts pixels that differ from the background; more than 100 prints "drawn
                    // true", and a window without a presentation counts 0.
                    int back = p.getPresentation().getBackground().getRGB();
                    for (int x = 0; x < img.getWidth(); x++) {
                        for (int y = 0; y < img.getHeight(); y++) {
                            drawn += (img.getRGB(x, y) != back) ? 1 : 0;
                        }
                    }
                }
                Widget focus = p.currentFocus();
                System.out.println("window \"" + f.getTitle() + "\" " + p.getWidth() + "x" + p.getHeight() + " drawn " + (drawn > 100)
                                   + " focus " + ((focus != null) ? focus.getName() : null));
            }
            // Closing the focused window should end the VM with exit code 0; if it is still
            // running five seconds later, it prints "still open" and exits with 3, which fails the
            // exit check.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(focused[0], WindowEvent.WINDOW_CLOSING));
            Thread.sleep(5000);
            System.out.println("still open");
            System.exit(3);
        }
    }

    @Test
    public void mainOpensAWindowPerFileAndClosingOneExits() throws Exception {
        File hello = new File(encode("hello", hello()).toURI());
        File second = new File(encode("second", SECOND).toURI());
        // The child gets the same class path; hello is passed as a path, missing.gui as a path
        // that was never written, and second as a file URL.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                       Main.class.getName(), hello.getPath(), new File(dir(), "missing.gui").getPath(), second.toURI().toString())
            .redirectErrorStream(true).start();
        // Returns false if the child is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        // Output is the failure message, so a failing run shows what the child printed.
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("window \"Hello\" 360x220 drawn true focus greeting"));
        assertTrue(out, out.contains("window \"Second\" 300x150 drawn true focus check"));
        // redirectErrorStream merges stderr, where the missing file's FileNotFoundException
        // appears.
        assertTrue(out, out.contains("java.io.FileNotFoundException: " + new File(dir(), "missing.gui").getPath()));
        // the missing file leaves its window empty and the others go on
        assertTrue(out, out.matches("(?s).*window \"\" \\d+x\\d+ drawn false.*"));
    }

    @Test
    public void replaceSwapsThePresentationInTheSameWindow() throws Exception {
        PlayerFrame f = play(hello());
        try {
            Presentation second = Presentation.getPresentation(encode("second", SECOND));
            // replace swaps in the new presentation; the title stays "Hello", so the frame keeps
            // its title.
            f.player.getPresentation().replace(second);
            settle();
            assertSame(second, f.player.getPresentation());
            assertEquals("Hello", f.getTitle());
            TextBoxWidget text = (TextBoxWidget)widget(f, "text");
            assertTrue(text.isShowing());
            click(f, text.x + 5, text.y + 5, 1);
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            type(f, "!");
            assertEquals("second!", text.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void presentationWidgetPlaysItsSrcByAliasOrPath() throws Exception {
        encode("inner", SECOND);
        // With marimba.embeds pointing at the harness folder, src "~embeds/inner.gui" resolves to
        // the inner.gui written above.
        System.setProperty("marimba.embeds", dir().toURI().toString());
        String outer = "{class=\"marimba.gui.Presentation\", width=400, height=300, title=\"Outer\", widgets=[1,\n"
            + " {class=\"marimba.gui.PresentationWidget\", name=\"embed\", x=50, y=40, width=320, height=200, src=\"~embeds/inner.gui\"}]}";
        PlayerFrame f = play(outer);
        try {
            PresentationWidget embed = (PresentationWidget)widget(f, "embed");
            assertEquals("Second", embed.getPresentationValue().getTitle());
            TextBoxWidget text = (TextBoxWidget)embed.getPresentationValue().findWidget("text");
            // The frame's util finds a widget inside the embedded presentation by its plain name.
            assertSame(text, widget(f, "text"));
            // at adds the embed widget's position and scroll, so the click lands on the inner text
            // box.
            Point p = at(text, 5, 5);
            click(f, p.x, p.y, 1);
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            type(f, "?");
            assertEquals("second?", text.getText());
        } finally {
            close(f);
        }
        // With a null base, "~/a/b.gui" resolves against the user.dir directory.
        assertEquals(new File(System.getProperty("user.dir"), "a/b.gui").toURI().toURL(), Presentation.getURL(null, "~/a/b.gui"));
    }
}
