/*
 * Plays one presentation holding a patterned group, a group box, a three-page folder, a window, a
 * scrolling container and an AWT component. It checks their drawing, layout and input through
 * clicks, drags and keys at player coordinates. Each test goes through play() so pat.png is
 * written into the harness folder before the presentation loads. Pixel checks read the screen with
 * a Robot, so the frame must be visible and unobscured.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ContainersTest {
    /**
     * Positions inside a container are relative to it; clicks add the container's origin, e.g. the
     * folder's 10,100.
     */
    static final String CONTAINERS = "{class=\"marimba.gui.Presentation\", width=520, height=400, title=\"Containers\", widgets=[6,"
        + " {class=\"marimba.gui.GroupWidget\", name=\"grp\", x=10, y=10, width=150, height=80, linemode=\"solid\", fillmode=\"pattern\", pattern=\"pat.png\"},"
        + " {class=\"marimba.gui.GroupBoxWidget\", name=\"gb\", x=170, y=10, width=160, height=80, label=\"Box\", content={class=\"marimba.gui.GroupWidget\", linemode=\"none\", widgets=[1,"
        + "   {class=\"marimba.gui.CheckBoxWidget\", name=\"cb\", x=10, y=10, width=100, height=24, label=\"In box\"}]}},"
        + " {class=\"marimba.gui.FolderWidget\", name=\"fold\", x=10, y=100, width=240, height=140, widgets=[3,"
        + "   {class=\"marimba.gui.PageWidget\", name=\"p1\", title=\"One\", widgets=[1, {class=\"marimba.gui.TextBoxWidget\", name=\"t1\", x=10, y=10, width=100, height=24, text=\"first\"}]},"
        + "   {class=\"marimba.gui.PageWidget\", name=\"p2\", title=\"Two\", widgets=[1, {class=\"marimba.gui.ComponentWidget\", name=\"awt2\", x=10, y=10, width=100, height=30, component=\"java.awt.Button\", label=\"On two\"}]},"
        + "   {class=\"marimba.gui.PageWidget\", name=\"p3\", title=\"Three\"}]},"
        + " {class=\"marimba.gui.WindowWidget\", name=\"win\", x=270, y=100, width=200, height=120, title=\"Window\"},"
        + " {class=\"marimba.gui.ScrollingContainerWidget\", name=\"sc\", x=10, y=250, width=200, height=120, contWidth=400, contHeight=300, content={class=\"marimba.gui.GroupWidget\", widgets=[1,"
        + "   {class=\"marimba.gui.CheckBoxWidget\", name=\"far\", x=250, y=200, width=80, height=24, label=\"Far\"}]}},"
        + " {class=\"marimba.gui.ComponentWidget\", name=\"awt\", x=270, y=250, width=120, height=30, component=\"java.awt.Label\", label=\"AWT label\"}]}";

    static PlayerFrame play() throws Exception {
        // an 8x8 red and green checker as the group's pattern
        BufferedImage b = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            // A square is red when x plus y is even, so (0,0) is red and (1,0) is green.
            b.setRGB(i % 8, i / 8, (i % 8 + i / 8) % 2 == 0 ? 0xff0000 : 0x00ff00);
        }
        ImageIO.write(b, "png", new File(dir(), "pat.png"));
        return PlayerHarness.play(CONTAINERS);
    }

    static Color pixel(PlayerFrame f, int x, int y) throws Exception {
        Point p = f.player.getLocationOnScreen();
        // Robot reads screen pixels, so the player's screen position is added to x and y.
        return new Robot().getPixelColor(p.x + x, p.y + y);
    }

    static boolean checkbox(PlayerFrame f, String name) {
        return ((Boolean)((CheckBoxWidget)widget(f, name)).getValue()).booleanValue();
    }

    @Test
    public void groupsDrawPatternAndLineAndHoldTheirWidgets() throws Exception {
        PlayerFrame f = play();
        try {
            GroupWidget g = (GroupWidget)widget(f, "grp");
            // Waiting for the pattern image, then repainting and settling, makes the pixels below
            // come from the loaded pattern.
            g.waitForPattern();
            g.repaint();
            settle();
            // 10,10 is the group's corner, on its solid line. 12,12 and 13,12 are pattern cells
            // (2,2) and (3,2) counted from that corner, which are red and green.
            assertEquals(Color.black, pixel(f, 10, 10));
            assertEquals(Color.red, pixel(f, 12, 12));
            assertEquals(Color.green, pixel(f, 13, 12));
            // the box's content starts below its label
            Widget cb = widget(f, "gb.cb");
            // The content group is placed below the label, so its y is positive.
            assertTrue(cb.parent.y > 0);
            Point q = at(cb, 5, 12);
            click(f, q.x, q.y, 1);
            assertTrue(checkbox(f, "gb.cb"));
        } finally {
            close(f);
        }
    }

    @Test
    public void folderSwitchesPagesByTabAndCtrlTab() throws Exception {
        PlayerFrame f = play();
        try {
            FolderWidget fold = (FolderWidget)widget(f, "fold");
            Component awt = ((ComponentWidget)widget(f, "fold.p2.awt2")).comp;
            assertEquals(0, fold.current);
            assertFalse(awt.isShowing());
            Rectangle r = fold.getTabBounds(1);
            // Tab bounds are folder-relative; adding the folder's 10,100 gives the click point.
            click(f, 10 + r.x + r.width / 2, 100 + r.y + r.height / 2, 1);
            assertEquals(1, fold.current);
            // The AWT button on page two shows only while that page is current.
            assertTrue(awt.isShowing());
            // Ctrl+Tab moves to the next page and Ctrl+Shift+Tab to the previous one.
            key(f, KeyEvent.VK_TAB, '\t', InputEvent.CTRL_MASK);
            assertEquals(2, fold.current);
            assertFalse(awt.isShowing());
            key(f, KeyEvent.VK_TAB, '\t', InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
            assertEquals(1, fold.current);
            // from a text box inside a page too
            fold.gotoPage(0);
            Point q = at(widget(f, "fold.p1.t1"), 5, 12);
            click(f, q.x, q.y, 1);
            key(f, KeyEvent.VK_TAB, '\t', InputEvent.CTRL_MASK);
            assertEquals(1, fold.current);
            // deleting the first page selects the page that takes its place
            fold.gotoPage(0);
            // Once page one is deleted, page two takes index 0 and becomes current, so its button
            // shows again.
            fold.deletePage();
            assertEquals(0, fold.current);
            assertTrue(waitFor(() -> awt.isShowing()));
        } finally {
            close(f);
        }
    }

    @Test
    public void windowMovesResizesAndCloses() throws Exception {
        PlayerFrame f = play();
        try {
            WindowWidget w = (WindowWidget)widget(f, "win");
            // Grabbing the title bar 8 px below the top and moving by -20,+20 shifts the window
            // from 270,100 to 250,120.
            drag(f, 300, 108, 280, 128);
            assertEquals(new Rectangle(250, 120, 200, 120), w.getBounds());
            // 445,235 is 5 px in from the new bottom-right corner at 450,240; moving by +20,+30
            // grows the window to 220 by 150.
            drag(f, 445, 235, 465, 265);
            assertEquals(new Rectangle(250, 120, 220, 150), w.getBounds());
            // 460,128 is near the right end of the moved title bar, and a click there hides the
            // window.
            click(f, 460, 128, 1);
            assertFalse(w.isVisible());
        } finally {
            close(f);
        }
    }

    @Test
    public void scrollingContainerFollowsItsBars() throws Exception {
        PlayerFrame f = play();
        try {
            ScrollingContainerWidget sc = (ScrollingContainerWidget)widget(f, "sc");
            // A click near the bottom of the vertical bar scrolls the content up by 10.
            click(f, 10 + sc.vert.x + 5, 250 + sc.vert.height - 5, 1);
            assertEquals(-10, sc.content.ty);
            click(f, 10 + sc.horz.width - 20, 250 + sc.horz.y + 5, 1);
            assertEquals(-138, sc.content.tx);
            // dragged to the end, the content's bottom meets the view's
            drag(f, 10 + sc.vert.x + 7, 250 + 25, 10 + sc.vert.x + 7, 250 + 85);
            assertEquals(sc.content.height - 300, sc.content.ty);
            Point q = at(widget(f, "sc.far"), 5, 12);
            // Far, at 250,200 in the content, is now in view, and the click reaches it through the
            // scroll offset.
            click(f, q.x, q.y, 1);
            assertTrue(checkbox(f, "sc.far"));
        } finally {
            close(f);
        }
    }

    @Test
    public void componentWidgetPlacesItsAWTComponent() throws Exception {
        PlayerFrame f = play();
        try {
            java.awt.Label l = (java.awt.Label)((ComponentWidget)widget(f, "awt")).comp;
            assertEquals("AWT label", l.getText());
            assertTrue(l.isShowing());
            // A top-level ComponentWidget gives its component the widget's own bounds in the
            // player.
            assertEquals(new Rectangle(270, 250, 120, 30), l.getBounds());
        } finally {
            close(f);
        }
    }

    @Test
    public void clickOnAWidgetTakesTheKeyboardBackFromAnAWTComponent() throws Exception {
        // A TextField can take focus, unlike the Label it replaces.
        PlayerFrame f = PlayerHarness.play(CONTAINERS.replace("java.awt.Label", "java.awt.TextField"));
        try {
            Point q = at(widget(f, "fold.p1.t1"), 5, 12);
            click(f, q.x, q.y, 1);
            assertTrue(waitFor(() -> f.player.isFocusOwner()));
            Component field = ((ComponentWidget)widget(f, "awt")).comp;
            // Focus moves to the AWT field, so the second click on the text box has to take it
            // back to the player.
            field.requestFocus();
            assertTrue(waitFor(() -> field.isFocusOwner()));
            // the same text box again
            click(f, q.x, q.y, 1);
            assertTrue(waitFor(() -> f.player.isFocusOwner()));
        } finally {
            close(f);
        }
    }
}
