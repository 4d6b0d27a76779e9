/*
 * Plays two JavaWidgets in a PlayerFrame built with TextViewTest.play and checks how they colour,
 * indent and bracket-match source. The widget "java" starts empty and is fed characters as
 * old-style KEY_PRESS Events posted directly to it, and the checks read its styles right after
 * type returns, with no polling. The widget "src" is loaded from rich text built in open,
 * containing names that later Java versions made into keywords. kind turns the style at a word
 * into a face number plus an RGB triple, so each assertion compares one short string.
 */
package marimba.text.editor;

import static org.junit.Assert.*;

import java.awt.Event;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import marimba.gui.PlayerFrame;
import marimba.text.StylePool;
import marimba.text.Text;
import marimba.text.TextViewTest;

/**
 * A JavaWidget played by class name in a PlayerFrame (under Xvfb), with keys delivered to it as
 * the player hands them on.
 */
public class JavaWidgetTest {
    static PlayerFrame frame;
    static JavaWidget java;
    static JavaWidget src;

    @BeforeClass
    public static void open() throws Exception {
        Text t = new Text();
        t.insert("class A {\n    Enumeration enum;\n    int assert;\n    strictfp f;\n}", 0);
        frame = TextViewTest.play("{class=\"marimba.gui.Presentation\", width=420, height=330, title=\"J\", widgets=[2, "
                                  + "{class=\"marimba.text.editor.JavaWidget\", name=\"java\", x=10, y=10, width=400, height=200}, "
                                  + "{class=\"marimba.text.editor.JavaWidget\", name=\"src\", x=10, y=220, width=400, height=100, richText=<"
                                  + TextViewTest.hex(t) + ">}]}");
        java = (JavaWidget) frame.player.getPresentation().findWidget("java");
        src = (JavaWidget) frame.player.getPresentation().findWidget("src");
    }

    @AfterClass
    public static void close() {
        frame.dispose();
    }

    static void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Each character is posted to the widget itself rather than to the player panel, with
            // the character as the key and no modifiers.
            java.postEvent(new Event(java, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, s.charAt(i), 0));
        }
    }

    /** Font face and colour of the style at the first s, from Style's printed form. */
    static String kind(String s) {
        return kind(java, s);
    }

    static String kind(JavaWidget w, String s) {
        StylePool p = w.getTextValue().getStyles();
        // The style used is the one at the first occurrence of s in the widget's text. Fields 1,
        // 3, 4 and 5 of Style's comma-separated printed form give strings such as "1 0,0,255".
        String f[] = p.getStyleAt(p.findStyleIndexFor(w.getText().indexOf(s))).toString().split(",");
        return f[1] + " " + f[3] + "," + f[4] + "," + f[5];
    }

    @Test
    public void typedSourceIsColouredByKind() throws Exception {
        java.setText("");
        // The typed text contains a block comment across a newline, a line comment, a string
        // holding an escaped quote that runs onto the next line, and a char constant.
        type("public class A { /* one\ntwo */ int x; // end\nString s = \"a\\\"\nb\"; char c = 'c'; }");
        assertEquals("1 0,0,0", kind("public"));
        assertEquals("1 0,0,255", kind("class"));
        assertEquals("0 0,0,0", kind("A {"));
        assertEquals("2 0,0,255", kind("two"));
        assertEquals("1 0,0,0", kind("int"));
        assertEquals("2 255,0,255", kind("end"));
        assertEquals("0 0,0,0", kind("String"));
        assertEquals("2 255,0,0", kind("b\""));
        assertEquals("2 178,0,0", kind("'c'"));

        // closing the comment early gives "two" back its plain style
        java.setCaret(java.getText().indexOf("one"));
        type("*/");
        assertEquals("0 0,0,0", kind("two"));
    }

    @Test
    public void tabIndentsAndBraceLinesUp() throws Exception {
        java.setText("");
        // The expected text shows the tab on the "if" line turned into four spaces and the closing
        // brace lined up with "if", while the tab on the "f(" line is kept. The braces inside the
        // string and the comment must not affect the indentation.
        type("class A {\n\tif (x) {\n\tf(\"}\", /* } */ 1);\n\t}\n}");
        assertEquals("class A {\n    if (x) {\n\tf(\"}\", /* } */ 1);\n    }\n}", java.getText());
    }

    @Test
    public void bracketMatchingSkipsStringsAndComments() throws Exception {
        // Offset 1 is the '(' after f, and last is the final ')'; the parentheses inside the
        // string and the comment must be skipped in both directions, with -1 searching back and 1
        // searching forward.
        java.setText("f(a, \")\", /* ) */ g(b))");
        JavaText text = (JavaText) java.getTextValue();
        int last = java.getText().length() - 1;
        assertEquals(1, text.getMatchingParen(last, -1));
        assertEquals(last, text.getMatchingParen(1, 1));
        // a double quote in a char constant opens no string
        java.setText("f('\"', g(b))");
        // The final ')' must still match offset 1, because the '"' inside single quotes does not
        // start a string.
        assertEquals(1, text.getMatchingParen(java.getText().length() - 1, -1));
    }

    @Test
    public void closerMatchesAnOpenerOnTheFirstLine() throws Exception {
        String s = src.getText();
        // The closing '}' at the end of src must match the '{' on its first line.
        assertEquals(s.indexOf('{'), ((JavaText) src.getTextValue()).getMatchingParen(s.length() - 1, -1));
    }

    @Test
    public void laterJavaWordsArePlain() throws Exception {
        // enum, assert and strictfp are given the plain style, while int gets face 1 like the
        // other keywords.
        assertEquals("0 0,0,0", kind(src, "enum"));
        assertEquals("0 0,0,0", kind(src, "assert"));
        assertEquals("0 0,0,0", kind(src, "strictfp"));
        assertEquals("1 0,0,0", kind(src, "int"));
    }
}
