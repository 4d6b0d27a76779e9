/*
 * Edits Java source in a TextView over a JavaText buffer with a fixed-width font, taking over Tab
 * and '}' for keyboard commands whose code is 12. Both keys find the enclosing open bracket with a
 * backward getMatchingParen. They then read the column of that bracket line's indent, strip
 * whitespace at the caret and re-indent with indentTo. All other commands go to TextView.
 */
package marimba.text.editor;

import java.awt.Event;
import java.awt.Font;

import marimba.text.TextView;
import marimba.text.keymap.KeyboardCommand;

public class JavaWidget extends TextView {
    static final int NOWHERE_SPECIAL = 0;
    static final int UNKNOWN = 1;
    static final int IN_COMMENT = 2;
    static final int IN_STRING = 4;

    int where = UNKNOWN;

    /**
     * Step added per nesting level, and also the tab stop width used when the caret is already at
     * or past the computed indent.
     */
    static int indentIncrement = 4; // Number of spaces to indent {



    public JavaWidget() {
        super(new JavaText());
        setFont(new Font("Courier", Font.PLAIN, 12));
    }


    //
    // Here we intercept tab and '}' keys.
    //

    public void handleCommand(java.awt.Event e, KeyboardCommand keyCmd) {
        JavaText text = (JavaText) this.text;

        if (keyCmd.getCode() == 12) {
            switch (e.key) {
              case '\t':
              {
                int caret = this.getCaret();
                int indent = text.getIndent(caret);


                int col = text.getColumnFor(caret);

                // Only acts while the caret sits within the line's leading whitespace; elsewhere
                // the Tab falls through to the inherited handling.
                if (caret <= indent) {
                    int matching_paren = text.getMatchingParen(caret, -1);
                    int matching_bol = text.getIndent(matching_paren);
                    int matching_indent = text.getColumnFor(matching_bol);

                    int offset = text.deleteWhiteSpace(caret);

                    // A line that starts with '}' stays at the opening line's column instead of
                    // one level deeper.
                    if (offset == text.length() || text.charAt(offset) != '}') {
                        matching_indent += indentIncrement;
                    }

                    if (col >= matching_indent) {
                        // Example with increment 4: column 6 moves to 6 + 4 - 2 = 8 and column 8
                        // moves to 12, so repeated Tabs advance by tab stops.
                        matching_indent = col + indentIncrement - (col % indentIncrement);
                    }

                    this.setCaret(text.indentTo(offset, matching_indent));
                    return;
                }

                break;
              }

              case '}':
              {
                int caret = this.getCaret();
                int indent = text.getIndent(caret);

                if (caret <= indent) {
                    int matching_paren = text.getMatchingParen(caret, -1);
                    int matching_bol = text.getIndent(matching_paren);
                    int matching_indent = text.getColumnFor(matching_bol);

                    int offset = text.deleteWhiteSpace(caret);

                    this.setCaret(text.indentTo(offset, matching_indent));
                }
                // The brace is inserted whether or not the line was re-indented, and this key
                // never reaches TextView.
                this.insert('}');
                return;
              }
            }
        }

        super.handleCommand(e, keyCmd);
    }

    //
    // Position tracking isn't implemented; always reports UNKNOWN
    //

    public void getWhere(int pos) {
        this.where = UNKNOWN;
    }



}
