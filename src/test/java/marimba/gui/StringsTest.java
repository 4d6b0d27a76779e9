/*
 * Tests string handling in the GUI player: @key@ text replaced from a properties resource chosen
 * per locale, typed characters converted to the encoding a widget inherits, the Java version check
 * in StringResources, and text streamed into a text box through TextOutputStream. Each test saves
 * any system property it changes and restores it in finally, and closes its frame there too.
 */
package marimba.gui;

import static org.junit.Assert.*;
import static marimba.gui.PlayerHarness.*;

import java.io.PrintStream;

import org.junit.Test;

public class StringsTest {
    @Test
    public void keyStringsComeFromThePropertiesBesideThePresentationPerLocale() throws Exception {
        // The base file supplies both keys and the French file overrides only ok, so the fr button
        // reads ok from the French file while the title comes from the base file.
        write("msgs.properties", "title=Greeting\nok=OK\n".getBytes("ISO-8859-1"));
        write("msgs_fr.properties", "ok=D'accord\n".getBytes("ISO-8859-1"));
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, title=\"@title@\", keyResource=\"msgs\", widgets=[3,"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"en\", x=10, y=10, width=80, height=28, label=\"@ok@\", locale=\"en\"},"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"fr\", x=10, y=50, width=80, height=28, label=\"@ok@\", locale=\"fr\"},"
            + " {class=\"marimba.gui.CommandButtonWidget\", name=\"no\", x=10, y=90, width=80, height=28, label=\"@none@\"}]}");
        try {
            assertEquals("Greeting", f.getTitle());
            assertEquals("OK", ((ButtonWidget)widget(f, "en")).getText());
            assertEquals("D'accord", ((ButtonWidget)widget(f, "fr")).getText());
            // A key with no entry in either file leaves the label as the literal @none@ instead of
            // failing.
            assertEquals("@none@", ((ButtonWidget)widget(f, "no")).getText());
        } finally {
            close(f);
        }
    }

    @Test
    public void typedKeysAreConvertedToTheEncodingAWidgetInherits() throws Exception {
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, encoding=\"Cp1252\", widgets=[1,"
            + " {class=\"marimba.gui.TextBoxWidget\", name=\"t\", x=10, y=10, width=200, height=24, editable=\"true\"}]}");
        // file.encoding is global to the JVM, so it is saved here and put back in finally to keep
        // other tests unaffected.
        String enc = System.getProperty("file.encoding");
        try {
            System.setProperty("file.encoding", "ISO-8859-1");
            click(f, 20, 20, 1);
            // With Cp1252 inherited from the presentation, the typed character U+0080 is taken as
            // byte 0x80, which Cp1252 maps to the euro sign U+20AC.
            type(f, "\u0080");
            assertEquals("\u20ac", ((TextBoxWidget)widget(f, "t")).getText());
        } finally {
            System.setProperty("file.encoding", enc);
            close(f);
        }
    }

    @Test
    public void aJava17PatchReleaseOrAJava10IsNotJdk10() {
        String v = System.getProperty("java.version");
        try {
            // Neither a Java 17 patch release, whose version ends in 10, nor Java 10 itself may be
            // reported as a 1.0 runtime.
            System.setProperty("java.version", "17.0.10");
            assertFalse(StringResources.isJDK10());
            System.setProperty("java.version", "10.0.2");
            assertFalse(StringResources.isJDK10());
        } finally {
            System.setProperty("java.version", v);
        }
    }

    @Test
    public void bytesWrittenToATextOutputStreamAppearAndTheCaretFollowsHalfASecondAfterFlush() throws Exception {
        PlayerFrame f = play("{class=\"marimba.gui.Presentation\", width=300, height=200, widgets=[1,"
            + " {class=\"marimba.gui.TextBoxWidget\", name=\"t\", x=10, y=10, width=200, height=24}]}");
        try {
            TextBoxWidget box = (TextBoxWidget)widget(f, "t");
            PrintStream out = new PrintStream(new TextOutputStream(box));
            out.print("ready");
            out.flush();
            assertEquals("ready", box.getText());
            box.focus(0);
            // The caret must still be at 0 after 200 ms and must later reach 5, the length of
            // "ready", within the wait.
            Thread.sleep(200);
            assertEquals(0, box.caretPos);
            assertTrue(waitFor(() -> box.caretPos == 5));
        } finally {
            close(f);
        }
    }
}
