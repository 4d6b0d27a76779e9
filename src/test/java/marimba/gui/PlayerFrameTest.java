package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Test;

public class PlayerFrameTest {
    @Test
    public void playsTheShippedPresentation() throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(new File("examples/hello.txt").toPath()), "ISO-8859-1");
        PlayerFrame f = play(text);
        try {
            assertEquals("Hello", f.getTitle());
            TextBoxWidget box = (TextBoxWidget)widget(f, "greeting");
            click(f, box.x + 5, box.y + 5, 1);
            key(f, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            type(f, "!");
            assertEquals("Hello from the marimba player!", box.getText());
        } finally {
            close(f);
        }
    }
}
