/*
 * Splits a character stream into tokens, always holding one token and one character ahead. The
 * field ch is the character read but not yet scanned, and tok is the current token, either a plain
 * character code (zero or more) or one of the negative kind constants, with its value in intValue
 * or strValue. Each constructor primes ch and scans once, so tok is valid straight away. Parsers
 * then test and consume tokens with next and expect, and ln counts the line breaks passed so far.
 */
package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A handcoded scanner to tokenize an input stream.
 **/
public class ScannerInputStream extends FastInputStream {
    
    /**
     * The kind codes are negative so they never clash with single-character tokens, which are
     * their own character code (zero or more).
     */
    public static final int EOF = -1;
    public static final int INTEGER = -2;
    public static final int IDENTIFIER = -3;
    public static final int STRING = -4;
    
    /**
     * The current token. Single characters such as '{' stand for themselves, and anything else is
     * one of the constants above.
     */
    public int tok;
    /**
     * Starts at 1 and grows by one for each line break, including breaks inside strings; a CR LF
     * pair counts once.
     */
    public int ln = 1;
    public long intValue;
    public String strValue;

    /**
     * Lookahead: the character after the current token, already read but not yet tokenized.
     */
    int ch;
    /**
     * Shared by string and identifier scanning. It doubles when full (32, 64, 128, ...) and keeps
     * its size between tokens.
     */
    private char[] buf = new char[32];
    
    /**
     * On a mismatch, error throws before anything is consumed. Otherwise the token is consumed by
     * scanning the next one. A character token is shown as its character, and a kind code as its
     * number, e.g. -3.
     */
    public void expect(int t) throws SyntaxError {
        if (tok != t) { 
            if (t >= 0) {
                error("expected: "+(char)t);
            } else {     
                error("expected: "+t);
            } 
        } 
        scan(); 
    } 

    /**
     * Reads two hex digits starting at the lookahead, skipping blanks and line breaks. For
     * example, "3f" gives (3 << 4) | 15 = 63. It returns -1 when the first character is not a
     * letter or digit, and leaves that character as tok and ch.
     */
    public int scanHexByte() throws SyntaxError {
        // Starts from the lookahead ch, not from tok. Line breaks skipped here do not advance ln.
        int c = ch;
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') { c = read(); }
        int v;
        if (c >= '0' && c <= '9') { 
            v = (c - '0') << 4;
        } else if (c >= 'a' && c <= 'z') { 
            v = (c + 10 - 'a') << 4;
        } else if (c >= 'A' && c <= 'Z') { 
            v = (c + 10 - 'A') << 4;
        } else { 
            tok = ch = c;
            return -1; 
        }
        c = read();
        if (c >= '0' && c <= '9') { 
            v |= c - '0';
        } else if (c >= 'a' && c <= 'z') { 
            v |= c + 10 - 'a';
        } else if (c >= 'A' && c <= 'Z') { 
            v |= c + 10 - 'A';
        } else {
            throw new SyntaxError("hex digit expected");
        }
        // The character after the second digit becomes both ch and tok unscanned, so tok may be a
        // raw blank or letter rather than a scanned token.
        tok = ch = read();
        return v;
    }
    
    public ScannerInputStream(String file) throws IOException { 
        super(file); 
        // Reads the first character into ch, so the scan below can set tok to the first token.
        ch = read();
        scan();
    }
    
    public ScannerInputStream(File file) throws IOException { 
        super(file); 
        ch = read();
        scan();
    }

    public ScannerInputStream(InputStream in) {	
        super(in); 
        ch = read();
        scan();
    }
    
    /**
     * Loops over ch, reading further characters. Blanks, line breaks and comments continue the
     * loop, and every token case stores the next unread character in ch, sets tok and returns the
     * same value.
     */
    public int scan() {
        int c = ch;
        do { 
            switch (c) { 
            // A minus followed by a digit is a negative integer. For "-42", 4 is read, then 2
            // gives 4*10+2 = 42, and the value is negated to -42. Otherwise the minus is a token
            // of its own.
            case '-':
                c = read();
                if (c >= '0' && c <= '9') { 
                    intValue = c-'0';
                } else {
                    ch = c;
                    tok = '-';
                    return '-';
                }                
                c = read();
                while (c >= '0' && c <= '9') { 
                    intValue = intValue*10 + c - '0';
                    c = read();
                }
                intValue = -intValue;
                ch = c;
                tok = INTEGER;
                return INTEGER;
            case ' ':
            case '\t':
                c = read();
                continue;
              
            case '\n':
                ln++;
                c = read();
                continue;

            case '\r':
                ln++;
                c = read();
                // Swallows the LF of a CR LF pair, so the pair is counted as one line.
                if (c == '\n') { c = read(); }
                continue;

            case '#':
                // Skips to the end of the line but leaves the break itself in c, so the next pass
                // of the loop counts it in ln.
                do {
                    c = read();
                } while (c != '\n' && c != '\r' && c != EOF);
                continue;       
       
            case EOF:
                this.tok = EOF;
                ch = EOF;
                return EOF;

            case '"':
                { 
                    // n counts the characters stored so far. The opening quote is not stored. The
                    // closing quote is consumed and not stored, and the character after it becomes
                    // ch. At EOF the text collected so far is returned as the string.
                    int n = 0;
                    c = read();
                    while (c != EOF) { 
                        if (c == '"') { c = read(); break; }
                        if (n == buf.length) {
                            char[] temp = new char[n*2];
                            System.arraycopy(buf, 0, temp, 0, n);
                            buf = temp;
                        }
                        // Only the low 8 bits of each character are kept. For an escape, the
                        // backslash is stored first and then overwritten by the escaped character,
                        // so "\n" stores one newline.
                        buf[n++] = (char)(0xFF & c);
                        switch (c) { 
                        case '\\':
                            switch (c = read()) { 
                            case '"':
                                buf[n-1] = '"';
                                break;
                            case '\'':
                                buf[n-1] = '\'';
                                break;
                            case '\\':
                                buf[n-1] = '\\';
                                break;
                            case 'f':
                                buf[n-1] = '\f';
                                break;
                            case 'n':
                                buf[n-1] = '\n';
                                break;
                            case 'r':
                                buf[n-1] = '\r';
                                break;
                            case 't':
                                buf[n-1] = '\t';
                                break;
                            }                                
                            break;
                        case '\n':
                            ln++;
                            break;
                        case '\r':
                            ln++;
                            // A CR inside a string is stored as '\n', and a following LF is
                            // dropped. The continue then examines the character already in c
                            // without reading past it.
                            buf[n-1] = '\n';
                            c = read();
                            if (c == '\n') { c = read(); }
                            continue;
                        }
                        c = read();
                    }
                    this.strValue = new String(buf, 0, n);
                    this.ch = c;
                    tok = STRING;
                    return STRING;        
                }

            default:
                // Decimal digits accumulate left to right: "123" gives 1, then 12, then 123.
                if (c >= '0' && c <= '9') { 
                    intValue = c-'0';            
                    c = read();
                    while (c >= '0' && c <= '9') { 
                        intValue = intValue*10 + c - '0';
                        c = read();
                    }
                    ch = c;
                    tok = INTEGER;
                    return INTEGER;
                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') { 
                    int n = 1;
                    buf[0] = (char)c;            
                    c = read();
                    while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                           || (c >= '0' && c <= '9') || c == '_') { 
                        if (n == buf.length) {
                            char[] temp = new char[n*2];
                            System.arraycopy(buf, 0, temp, 0, n);
                            buf = temp;
                        }
                        buf[n++] = (char)c;
                        c = read();
                    }
                    this.strValue = new String(buf, 0, n);
                    this.ch = c;
                    tok = IDENTIFIER;
                    return IDENTIFIER;
                } else { 
                    // Any other character is returned as its own token code.
                    this.ch = read();
                    tok = c;
                    return c;
                }
            } 
        } while (true); 
    }

    public static void main(String[] args) {
        ScannerInputStream in = new ScannerInputStream(new FastInputStream(System.in));
        // The constructor has already scanned the first token.
        int t = in.tok;
        int nt = 0;
        long t0 = System.currentTimeMillis();
        // Counts tokens until EOF. The EOF token is not counted.
        while (t != EOF) { 
            nt += 1;
            t = in.scan();
        } 
        t0 = System.currentTimeMillis() - t0;
        System.out.println("done in "+t0+"ms");
        System.out.println("buf="+in.buf.length);
        System.out.println("tokens="+nt);
        // ln started at 1, so ln - 1 is the number of line breaks seen.
        System.out.println("lines="+(in.ln - 1));
    }

    /**
     * Consumes the current token only if it is t, and reports whether it did. The caller can use
     * this to test for optional tokens.
     */
    public boolean next(int t) { 
        if (this.tok == t) { 
            scan(); 
            return true;
        } else { 
            return false;
        }
    }
    
    /**
     * Prints the lookahead and the next 20 characters in quotes as context. These characters are
     * read and so consumed before SyntaxError is thrown.
     */
    public void error(String message) throws SyntaxError { 
        System.out.print('\"');
        System.out.print((char)this.ch);
        for (int i = 0; i < 20; i++) { 
            System.out.print((char)read());
        } 
        System.out.println('\"');
        throw new SyntaxError(message);
    }
}
