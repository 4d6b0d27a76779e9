/*
 * Checks that resting the pointer over a button that has a tip adds a Tip as the player's second
 * top-level widget within about tipTime, owned by that button, placed relative to the pointer and
 * wrapped into several phrases, and that moving the pointer far away removes it.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Point;

import org.junit.Test;

public class PopupsTest {
    @Test
    public void aTipPopsUpWrappedBelowTheRestingPointerAfterTipTimeAndGoesOnMoving() throws Exception {
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=500, height=300, tipTime=600, widgets=[1,"
            + " {class=\"marimba.gui.GroupWidget\", name=\"g\", x=40, y=30, width=200, height=100, widgets=[1,"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"b\", x=20, y=20, width=80, height=28, label=\"B\", tip=\"Saves the whole presentation to the file it came from\"}]}]}");
        try {
            long t = System.currentTimeMillis();
            move(f, 70, 60);
            settle();
            assertEquals(1, f.player.nwidgets);
            assertTrue(waitFor(() -> f.player.nwidgets == 2));
            // 1150 ms leaves slack above the 600 ms tipTime for event handling and polling.
            assertTrue(System.currentTimeMillis() - t < 1150);
            // The presentation has one top-level widget, so the tip is added after it at index 1.
            Tip tip = (Tip)f.player.widgets[1];
            assertSame(widget(f, "g.b"), tip.parent);
            // 10 pixels left of and 14 below the pointer, in player coordinates through the group
            assertEquals(new Point(60, 74), tip.location());
            // wrapped at word breaks, every word kept
            assertTrue(tip.m_size > 1);
            // Joining the phrases and trimming gives back the original text, so wrapping dropped
            // no word.
            assertEquals("Saves the whole presentation to the file it came from", String.join("", tip.m_phrase).trim());
            move(f, 450, 250);
            assertTrue(waitFor(() -> f.player.nwidgets == 1));
        } finally {
            close(f);
        }
    }
}
