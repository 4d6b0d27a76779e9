package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.Color;
import java.awt.Point;

import org.junit.Test;

public class ColourTest {
    @Test
    public void aSwatchOrThePickerBehindOtherSetsTheButtonsColour() throws Exception {
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=220, widgets=[1,"
            + " {class=\"marimba.gui.ColorButtonWidget\", name=\"cb\", x=20, y=20, width=60, height=24, color=\"255/0/0\"}]}");
        try {
            ColorButtonWidget cb = (ColorButtonWidget)widget(f, "cb");
            click(f, 40, 30, 1);
            // The palette opens on top of the presentation, as the second widget.
            assertTrue(f.player.widgets[1] instanceof ColorPaletteWidget);
            // the palette opens below the button; blue is the first swatch of the fourth row
            click(f, 20 + 12, 44 + 66, 1);
            assertEquals(Color.blue, cb.getColorValue());
            // Picking a swatch closes the palette, leaving only the presentation.
            assertEquals(1, f.player.nwidgets);

            click(f, 40, 30, 1);
            ColorPaletteWidget pal = (ColorPaletteWidget)f.player.widgets[1];
            Point p = at(pal.button, 5, 5);
            click(f, p.x, p.y, 1);
            assertTrue(waitFor(() -> pal.pickerDialog != null && pal.pickerDialog.isShowing()));
            // Clicks in the picker go to its own player panel, in that panel's coordinates.
            PlayerPanel d = pal.pickerDialog.player;
            // the red strip of the picker at 12,7 runs from x 15 at two values a pixel: 64 in is 128
            click(d, 12 + 15 + 64, 7 + 12, 1, 0);
            Widget ok = pal.pickerDialog.util.getWidget("ok");
            // right of the 216-color box, which overlaps the button's left end
            click(d, ok.x + 30, ok.y + 10, 1, 0);
            assertTrue(waitFor(() -> !pal.pickerDialog.isShowing()));
            // Red comes from the strip; green and blue keep the swatch's 0 and 255.
            assertEquals(new Color(128, 0, 255), cb.getColorValue());
        } finally {
            close(f);
        }
    }
}
