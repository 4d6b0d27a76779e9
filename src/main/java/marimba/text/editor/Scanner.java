package marimba.text.editor;

import java.util.Hashtable;

import marimba.text.CharString;
import marimba.text.Text;

/**
 * Splits Java source held in a Text into tokens. scan returns the kind of the next token and
 * leaves its place in token (off and length are positions in the text): 1 keyword, 2 type, 3
 * storage class, 4 comment, 5 string, 6 slash comment, 7 char constant, 0 anything else.
 * Comments, strings and char constants run to their closing mark, across lines if need be, or to
 * the end.
 */
public class Scanner {
    public static final int OTHER = 0;
    public static final int KEYWORD = 1;
    public static final int TYPE = 2;
    public static final int STORAGE = 3;
    public static final int COMMENT = 4;
    public static final int STRING = 5;
    public static final int SLASH_COMMENT = 6;
    public static final int CHAR_CONSTANT = 7;

    /**
     * Shared by every Scanner; keys are CharStrings, the type of token, so a token is looked up as
     * it is.
     */
    static Hashtable words = new Hashtable();

    static {
        String keywords[] = {
            "break", "case", "catch", "class", "const", "continue", "default", "do",
            "else", "extends", "finally", "for", "goto", "if", "implements", "import",
            "instanceof", "interface", "new", "package", "return", "super", "switch", "this",
            "throw", "throws", "try", "while"
        };
        String types[] = {
            "boolean", "byte", "char", "double", "float", "int", "long", "short", "void"
        };
        String storage[] = {
            "abstract", "final", "native", "private", "protected", "public", "static",
            "synchronized", "transient", "volatile"
        };
        addWords(keywords, KEYWORD);
        addWords(types, TYPE);
        addWords(storage, STORAGE);
    }

    static void addWords(String list[], int code) {
        for (int i = 0; i < list.length; i++) {
            words.put(new CharString(list[i]), new Integer(code));
        }
    }

    /**
     * One CharString is reused by every scan, so a caller must keep what it needs before it scans
     * again.
     */
    public CharString token = new CharString();

    Text text;
    int pos;
    int end;

    public Scanner(Text text, int start, int end) {
        this.text = text;
        this.pos = start;
        this.end = end;
    }

    public int scan() {
        // Positions are read straight from the array, so end must not exceed its length.
        char[] data = text.getChars();
        int pos = this.pos, end = this.end;

        // Every char up to ' ' counts as white space, control characters included.
        while (pos < end && data[pos] <= ' ') {
            pos++;
        }
        if (pos >= end) {
            this.pos = pos;
            // -1 means no token is left before end.
            return -1;
        }

        int start = pos;
        // A character that starts none of the cases below becomes a one-character OTHER token.
        int kind = OTHER;
        char ch = data[pos++];

        if (Text.isWordChar(ch)) {
            while (pos < end && Text.isWordChar(data[pos])) {
                pos++;
            }
            // Set here so the lookup sees the word; it is set again, with the same range, below.
            token.set(data, start, pos - start);
            Integer code = (Integer) words.get(token);
            if (code != null) {
                kind = code.intValue();
            }
        } else if (ch == '/' && pos < end && data[pos] == '*') {
            // Runs past the "*/" or to the end; "/*/" does not close itself.
            pos++;
            while (pos < end && !(data[pos] == '/' && data[pos - 1] == '*' && pos - 1 > start + 1)) {
                pos++;
            }
            if (pos < end) {
                // The closing '/' belongs to the comment; an unclosed comment stops at end.
                pos++;
            }
            kind = COMMENT;
        } else if (ch == '/' && pos < end && data[pos] == '/') {
            // The newline is left out of the token, and the next scan skips it as white space.
            while (pos < end && data[pos] != '\n') {
                pos++;
            }
            kind = SLASH_COMMENT;
        } else if (ch == '"' || ch == '\'') {
            while (pos < end && data[pos] != ch) {
                // A backslash carries the next char with it, so \" or \' does not close the
                // literal; a backslash just before end is taken alone.
                if (data[pos] == '\\' && pos + 1 < end) {
                    pos++;
                }
                pos++;
            }
            if (pos < end) {
                pos++;
            }
            // An unclosed literal still gets its kind and runs to end.
            kind = (ch == '"') ? STRING : CHAR_CONSTANT;
        }

        token.set(data, start, pos - start);
        this.pos = pos;
        return kind;
    }
}
