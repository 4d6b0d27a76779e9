package marimba.text.editor;

import java.awt.Color;

import marimba.text.CharString;
import marimba.text.StyleChange;
import marimba.text.Text;

public class JavaText extends Text {
    static StyleChange keywordStyle = (new StyleChange()).makePlain().makeBold().setColor(Color.blue);
    static StyleChange stringStyle = (new StyleChange()).makePlain().makeItalic().setColor(Color.red);
    static StyleChange typeStyle = (new StyleChange()).makePlain().makeBold().setColor(Color.black);
    static StyleChange storageStyle = typeStyle;
    static StyleChange commentStyle = (new StyleChange()).makePlain().makeItalic().setColor(Color.blue);
    static StyleChange plainStyle = (new StyleChange()).makePlain().setColor(Color.black);
    static StyleChange slashComment = (new StyleChange()).makePlain().makeItalic().setColor(Color.magenta);
    static StyleChange chconst = (new StyleChange()).makePlain().makeItalic().setColor(Color.red.darker());


    public JavaText() {
        super();
    }



    //
    // Find matching paren skipping strings & comments
    //

    public int getMatchingParen(int x, int dir) {
        boolean in_comment = false, accept_newline = false;
        int match_pos = -1, pos, paren_count = 0;
        char match_char = 0, ch;
        int newline_paren_count = 0, data_len = count;
        char[] data = this.data;

        // Scanning starts one step away from x, so the character at x itself is never counted; dir
        // is -1 to search backward and +1 to search forward.
        for (pos = x + dir; pos >= 0 && pos < data_len; pos += dir) {
            ch = data[pos];
            if (ch == '/' && !isBackSlashed(pos)) {
                boolean new_in_comment = in_comment;
                if (pos > 0 && data[pos - 1] == '*') {
                        // an end comment indicator '*/'
                    new_in_comment = dir >= 0? false: true;
                    if (!new_in_comment && !in_comment) {
                            // reset the paren count
                        match_char = 0;
                        paren_count = 0;
                    }
                } else if (pos + 1 < data_len && data[pos + 1] == '*') {
                        // a start comment indicator '/*'
                    new_in_comment = dir <= 0? false: true;
                    if (!new_in_comment && !in_comment) {
                            // reset the paren count
                        match_char = 0;
                        paren_count = 0;
                    }
                } else if (pos + 1 < data_len && data[pos + 1] == '/') {
                    // This branch runs when searching forward; going backward a '//' takes the
                    // else branch instead.
                    if (dir > 0) {
                        for (; pos < data_len && data[pos] != '\n'; ++pos)
                            /*EMPTY*/;
                    } else {
                        // Going backward, text seen so far on this line belonged to a '//'
                        // comment, so the count is restored to what it was at the newline and any
                        // tentative match is dropped.
                        match_char = 0;
                        paren_count = newline_paren_count;
                        match_pos = -1;
                    }
                }
                // comment markers inside a string or char constant don't count
                if (match_char == 0) {
                    in_comment = new_in_comment;
                }
            } 

            if (!in_comment) {
                switch (ch) {
                  case '(': case '{': case '[':
                    if (match_char == 0 && !isBackSlashed(pos)) {
                        // An opener adds dir and a closer subtracts it, so paren_count drops below
                        // zero exactly when an unmatched bracket is found in the direction of
                        // travel.
                        paren_count += dir;
                    }
                    break;

                  case ')': case '}': case ']':
                    if (match_char == 0 && !isBackSlashed(pos)) {
                        paren_count -= dir;
                    }
                    break;

                  case '"': case '\'':
                    if (!isBackSlashed(pos)) {
                        // One match_char serves both quote kinds: a quote of the other kind
                        // inside a literal is ignored and does not close it.
                        if (match_char == ch) {
                            match_char = 0;
                        } else if (match_char == 0) {
                            match_char = ch;
                        }
                    }
                    break;

                  case '\n':
                    // Going backward, a match is only kept once its whole line has been scanned
                    // without hitting a '//' that cancels it.
                    if (match_pos >= 0) {
                        return match_pos;
                    }
                    if (dir < 0) {
                        newline_paren_count = paren_count;
                    }
                    accept_newline = true;
                    break;
                }
            }

            if (paren_count < 0 && match_pos == -1) {
                // Forward, or backward before any newline has been seen, the first unmatched
                // bracket is returned directly; otherwise it is held in match_pos until its line
                // is confirmed.
                if (dir >= 0 || !accept_newline) {
                    break;
                }
                match_pos = pos;
            }

        }

        // Running off either end of the buffer yields -1, or the match held on the first line.
        if (pos < 0 || pos >= data_len) {
            return match_pos;
        }

        return pos;
    }


    public void fontifyRegion(int start, int end) {
        // Expand to start of line
        start = scan('\n', start, -1) + 1;
        // Expand to end of line
        end = scan('\n', end, 1);
        if (end == -1) {
            end = this.length();
        }

        // Backup a little to catch the end of a preceeding comment
        int i = styles.findStyleIndexFor(start - 1);
        // If the character before start is inside a styled run, such as a multi-line comment,
        // rescanning starts from the beginning of that run so the whole token is styled again.
        if (!styles.getStyleAt(i).equals(styles.getStyleAt(0))) {
            start = styles.getStylePosAt(i);
        }

        int tok, tok_start = start, tok_end = start;

        Scanner scanner = new Scanner(this, start, this.length());
        CharString token = scanner.token;
        StyleChange style;

        while ((tok = scanner.scan()) != -1) {

            switch (tok) {
              case 1: // keyword
                style = keywordStyle;
                break;

              case 2: // type
                style = typeStyle;
                break;

              case 3: // storage class
                style = storageStyle;
                break;

              case 4: // comment
                style = commentStyle;
                break;

              case 5: // string constant
                style = stringStyle;
                break;

              case 6: // slash comment
                style = slashComment;
                break;

              case 7: // char constant
                style = chconst;
                break;

              default:
                continue;

            }

            tok_start = token.off;
            tok_end = tok_start + token.length;
            // Text between tokens is reset to plain so old styles left by edits are cleared.
            if (tok_start > start) {
                applyStyleChangeCheck(plainStyle, start, tok_start);
            }
            boolean changed = applyStyleChangeCheck(style, tok_start, tok_end);

            // Stop once past the region with nothing changed and at a style boundary
            start = tok_start + token.length;
            // Stop only after end, when the last token's style did not change and a style run
            // starts exactly here; past that point the text already has correct styles.
            if (start > end && !changed) {
                i = styles.findStyleIndexFor(start);
                if (styles.getStylePosAt(i) == start) {
                    break;
                }
            }
        }

        // When the scanner runs out of tokens, everything after the last token is reset to plain.
        if (tok == -1) {
            this.applyStyleChange(plainStyle, start, this.length());
        }

    }



    //
    // Returns true if this position is '\'ed, i.e. preceded by
    // an odd number of backslashes
    //

    final boolean isBackSlashed(int pos) {
        int slashcount = 0;
        char[] data = this.data;

        // Backslashes are counted going back from pos; an odd run means the character is escaped,
        // so "\\\\(" is not escaped.
        while (pos > 0 && data[--pos] == '\\') {
            slashcount++;
        }

        if ((slashcount & 1) == 0) {
            return false;
        } else {
            return true;
        }
    }


    protected void notifyDeleteAfter(int start, int len) {
        super.notifyDeleteAfter(start, len);
        // After a delete, the lines on both sides of the join are restyled, starting one character
        // before the deleted range.
        this.fontifyRegion(start - 1, start);
    }


    protected void notifyInsert(int start, int len) {
        super.notifyInsert(start, len);
        this.fontifyRegion(start, start + len);
    }

}
