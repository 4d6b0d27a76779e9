/*
 * Exercises the value widgets in VALUES with mouse events dispatched straight to the player
 * component, plus synthesized keys. The tests cover scrollbar auto-repeat, pausing and dragging,
 * slider dragging, key steps and clicks, spin box repeat, wrap-around and typed commits, and
 * progress indicators drawn in blocks or with a percentage, sampled from the screen with Robot.
 * Auto-repeat tests hold the button down with sleeps, so their checks use lower bounds rather than
 * exact counts.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class ValuesTest {
    /**
     * The scrollbar steps by linesize 5 per arrow step and has pagesize 20; the spin box runs up
     * to 20.
     */
    static final String VALUES = "{class=\"marimba.gui.Presentation\", width=400, height=300, title=\"Values\", widgets=[5,"
        + " {class=\"marimba.gui.ScrollbarWidget\", name=\"sb\", x=20, y=20, width=200, height=20, max=100, linesize=5, pagesize=20, filled=\"true\"},"
        + " {class=\"marimba.gui.SliderWidget\", name=\"sl\", x=20, y=60, width=200, height=40, max=100, value=30},"
        + " {class=\"marimba.gui.SpinBoxWidget\", name=\"sp\", x=20, y=120, width=80, height=22, max=20, value=5},"
        + " {class=\"marimba.gui.ProgressIndicatorWidget\", name=\"pb\", x=20, y=160, width=122, height=25, value=50},"
        + " {class=\"marimba.gui.ProgressIndicatorWidget\", name=\"pp\", x=20, y=200, width=202, height=25, value=40, blockMode=\"false\", showPercent=\"true\"}]}";

    /**
     * One button-1 event in player coordinates with a click count of 1, dispatched to the player
     * component.
     */
    static void mouse(PlayerFrame f, int id, int x, int y) throws Exception {
        Component c = f.player;
        dispatch(c, new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    /** Holds the mouse down at x, y for ms milliseconds. */
    static void hold(PlayerFrame f, int x, int y, int ms) throws Exception {
        // The move comes first so the pointer is over the target before the press.
        mouse(f, MouseEvent.MOUSE_MOVED, x, y);
        mouse(f, MouseEvent.MOUSE_PRESSED, x, y);
        Thread.sleep(ms);
        mouse(f, MouseEvent.MOUSE_RELEASED, x, y);
        settle();
    }

    @Test
    public void scrollbarRepeatsPagesAndDrags() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            ScrollbarWidget sb = (ScrollbarWidget)widget(f, "sb");
            // x 215 is near the right end of the bar, which runs from x 20 to 220; holding there
            // for 900 ms must repeat to at least three steps of 5.
            hold(f, 215, 30, 900);
            int v = sb.value;
            assertTrue("repeated to " + v, v >= 15);
            // The value must not change after release, so the repeat has stopped.
            Thread.sleep(300);
            assertEquals(v, sb.value);
            sb.setValue(0);
            click(f, 200, 30, 1);
            assertEquals(15, sb.value);
            // The press point is the bar's left edge, past the arrow, plus the thumb offset for
            // value 15, and 5 pixels into the thumb; the 40-pixel drag is checked to land on 39.
            int box = 20 + sb.buttonSize + sb.valueToPixels(15) + 5;
            drag(f, box, 30, box + 40, 30);
            assertEquals(39, sb.value);
        } finally {
            close(f);
        }
    }

    @Test
    public void scrollbarRepeatPausesOffTheArrow() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            ScrollbarWidget sb = (ScrollbarWidget)widget(f, "sb");
            mouse(f, MouseEvent.MOUSE_PRESSED, 215, 30);
            // Dragging off the arrow while held pauses the repeat: the value stays at its first
            // step of 5 for 800 ms.
            mouse(f, MouseEvent.MOUSE_DRAGGED, 215, 60);
            waitFor(() -> sb.value > 0);
            Thread.sleep(800);
            assertEquals(5, sb.value);
            // Moving back onto the arrow resumes the repeat before the release.
            mouse(f, MouseEvent.MOUSE_DRAGGED, 215, 30);
            Thread.sleep(300);
            mouse(f, MouseEvent.MOUSE_RELEASED, 215, 30);
            assertTrue("resumed to " + sb.value, sb.value > 5);
        } finally {
            close(f);
        }
    }

    @Test
    public void sliderDragsAndSteps() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            SliderWidget sl = (SliderWidget)widget(f, "sl");
            // The press point is the slider's left edge plus FOCUSSPACE plus the pixel offset for
            // value 30, 4 pixels into the indicator.
            int ind = 20 + SliderWidget.FOCUSSPACE + sl.valueToPixels(30) + 4;
            drag(f, ind, 70, ind + 50, 70);
            assertEquals(58, sl.value);
            // Each Right key raises the value by one, from 58 to 59.
            key(f, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals(59, sl.value);
            // A click at the offset for 50 sets 50 directly rather than stepping toward it.
            click(f, 20 + SliderWidget.FOCUSSPACE + sl.valueToPixels(50) + 4, 70, 1);
            assertEquals(50, sl.value);
        } finally {
            close(f);
        }
    }

    @Test
    public void spinBoxRepeatsWrapsAndCommits() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            SpinBoxWidget sp = (SpinBoxWidget)widget(f, "sp");
            // x 94 is near the right edge of the box, which spans x 20 to 100, and y 125 is in its
            // upper half; holding there for 800 ms must count up past 7.
            hold(f, 94, 125, 800);
            assertTrue("repeated to " + sp.value, sp.value > 7);
            // The text field shown in the box tracks the value.
            assertEquals(String.valueOf(sp.value), sp.spin.getText());
            // The double click selects the text, so the typed "9" replaces it, and Enter commits
            // it.
            click(f, 30, 130, 2);
            type(f, "9");
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals(9, sp.value);
            key(f, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals(10, sp.value);
            sp.setValue(0);
            // y 136 is in the lower half of the box; stepping down from 0 wraps to the maximum,
            // 20.
            click(f, 94, 136, 1);
            assertEquals("down from the minimum wraps", 20, sp.value);
        } finally {
            close(f);
        }
    }

    @Test
    public void spinBoxEnterOnEmptyCommitsTheMinimum() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            SpinBoxWidget sp = (SpinBoxWidget)widget(f, "sp");
            click(f, 30, 130, 2);
            key(f, KeyEvent.VK_BACK_SPACE, '\b', 0);
            assertEquals("", sp.spin.getText());
            // Enter on an empty field commits 0 and rewrites the text to match.
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals(0, sp.value);
            assertEquals("0", sp.spin.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void spinBoxKeepsItsValueWhenOnlyTheSignIsLeft() throws Exception {
        // min -10 makes negative values valid, so a lone minus sign can be left in the field.
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=200, height=60, title=\"Sign\", widgets=[1,"
            + " {class=\"marimba.gui.SpinBoxWidget\", name=\"sp\", x=20, y=20, width=80, height=22, min=-10, max=10, value=-5}]}");
        try {
            SpinBoxWidget sp = (SpinBoxWidget)widget(f, "sp");
            click(f, 30, 30, 1);
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            key(f, KeyEvent.VK_BACK_SPACE, '\b', 0);
            assertEquals("-", sp.spin.getText());
            // A lone "-" parses to no number, so Enter keeps -5 and restores its text.
            key(f, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals(-5, sp.value);
            assertEquals("-5", sp.spin.getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void progressShowsBlocksAndPercent() throws Exception {
        PlayerFrame f = play(VALUES);
        try {
            Robot r = new Robot();
            Point p = f.player.getLocationOnScreen();
            // Robot reads real screen pixels, so the frame must be showing and uncovered; pb's
            // middle row is y 172 and pp's is y 212, both offset by the bars' x of 20.
            Color bar = ProgressIndicatorWidget.defaultBarColor;
            // four blocks of 15 with gaps for 50 of 100, none beyond
            assertEquals(bar, r.getPixelColor(p.x + 20 + 50, p.y + 172));
            assertNotEquals(bar, r.getPixelColor(p.x + 20 + 61, p.y + 172));
            assertNotEquals(bar, r.getPixelColor(p.x + 20 + 70, p.y + 172));
            ProgressIndicatorWidget pb = (ProgressIndicatorWidget)widget(f, "pb");
            pb.setValue(75);
            settle();
            // At 75 the filled blocks reach 85 pixels in.
            assertEquals(bar, r.getPixelColor(p.x + 20 + 85, p.y + 172));
            // 40% of the bar, and the text in the bar colour right of it
            assertEquals(bar, r.getPixelColor(p.x + 20 + 70, p.y + 212));
            assertNotEquals(bar, r.getPixelColor(p.x + 20 + 90, p.y + 212));
            // Counts bar-coloured pixels right of the 40% fill; any hit means the percentage text
            // was drawn in the bar colour.
            int text = 0;
            for (int x = 90; x < 200; x++) {
                if (r.getPixelColor(p.x + 20 + x, p.y + 212).equals(bar)) {
                    text++;
                }
            }
            assertTrue("percent text", text > 0);
        } finally {
            close(f);
        }
    }
}
