package marimba.text;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.Hashtable;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 This object keeps the information about the styles of a set of text,
 encapsulating it so as to make it easy to manipulate and save.
 <p>
 The styles are kept in an array parallel to an array of their start
 positions in the text, sorted by position.
 */
public final class StylePool {
    /**
     Record tags used in the serialized form of styles.
     */
    final static int STYLE = 1;
    /**
     * Tags prefix each record in writeStyles: STYLE carries a style delta, STYLE_REFERENCE a
     * decimal id, TEXT_DATA a UTF text chunk.
     */
    final static int STYLE_REFERENCE = 2;
    final static int TEXT_DATA = 3;

    /**
     The style array. These are the current lists of styles.
     */
    Style styles[];

    // shared initial arrays, copied before the styles are modified
    static final Style defaultStyleArray[] = new Style[2];
    static final int defaultStylePositions[] = new int[2];
    static {
        // the default style
        Style ds = new Style();
        ds.family = new FontFamily("Courier");
        ds.fontSize = 12;
        ds.color = Color.black;
        ds.rightMargin = 0;
        ds.leftMargin = 0;
        defaultStyleArray[0] = ds;
        // the end style
        defaultStyleArray[1] = new Style();
        // the style positions
        defaultStylePositions[0] = -1;
        // positions is sorted, and positions[i] is where styles[i] starts. Entry 0 at -1 covers
        // offset 0, and the last entry at Integer.MAX_VALUE ends the text and is never shifted.
        // nstyles counts both.
        defaultStylePositions[1] = 2147483647; // Integer.MAX_VALUE
    }
    /**
     The array of positions in the text
     */
    int positions[];

    /**
     The number of styles that have been initialized
     */
    int nstyles = 2;

    /**
     Apply a style change to the text between frm and to.
     Returns whether anything was changed.
     */
    boolean applyStyle(StyleChange sc, int frm, int to) {
        if (frm == to)
            return false;
        checkStyles();
        int frx = findStyleIndexFor(frm);
        int tox = findStyleIndexFor(to);
        Style oStyle = styles[frx];
        Style tStyle = styles[tox];
        Style nStyle = sc.makeStyleFrom(oStyle);
        // A range within one style, or one ending exactly where the next style starts, needs no
        // work if the change leaves the style equal.
        if (((frx == tox) || ((frx + 1 == tox) && (positions[tox] == to)))
                && (oStyle.equals(nStyle)))
            return false; // there is nothing to change
        int offset = addStyle(nStyle, frm);
        // addStyle returns 1 when it inserts, which shifts every later index by one.
        for (frx += offset, tox += offset;
                ++frx < tox;) {
            styles[frx] = sc.makeStyleFrom(styles[frx]);
            // Merge with an equal previous style; frx-- revisits the index the deletion shifted
            // into.
            if (styles[frx - 1].equals(styles[frx])) {
                delete(frx, frx);
                tox--;
                frx--;
            }
        }
        if (to > positions[tox]) {
            // update the last first, before adding in case add removes part of it
            styles[tox] = sc.makeStyleFrom(styles[tox]);
            if ((tox > 0) && styles[tox - 1].equals(styles[tox]))
                delete(tox, tox);
            // Text from to onwards keeps the style it had before.
            addStyle(tStyle, to);
        }
        return true;
    }

    /**
     Generate the basic elements of the style array.
     */
    StylePool() {
        styles = defaultStyleArray;
        positions = defaultStylePositions;
    }

    /**
     Update the styles after nlen characters were deleted at npos.
     */
    void notifyDelete(int npos, int nlen) {
        // s1 is the style in effect at npos, moved back one if a style starts exactly there so
        // that style counts as deleted; s2 is the style in effect at the end of the range.
        int s1 = findStyleIndexFor(npos);
        int s2 = findStyleIndexFor(npos + nlen);
        int ns2;
        if (positions[s1] == npos) // a style starts exactly at npos
            s1--;
        ns2 = s1 + 1;
        if (s1 < s2) {
            // remove the styles inside the deleted area
            if (s2 - s1 > 1)
                delete(s1 + 1, s2 - 1);
            ns2 = s1 + 2;
            // The style in effect at the end of the range now starts at npos. With starts -1, 5,
            // 10 and 4 characters deleted at 3, the starts become -1, 3, 6.
            positions[s1 + 1] = npos;
        }
        for (int t = ns2, limit = nstyles - 1; t < limit; t++)
            positions[t] -= nlen;
        while (nstyles > 2) {
            if (!styles[s1].equals(styles[s1 + 1]))
                break;
            delete(s1 + 1, s1 + 1);
        }
    }

    /**
     Return the style at a given index.
     use with getStylePosAt(l) to find out where the current style is.
     */
    public Style getStyleAt(int i) {
        return styles[i];
    }

    public int getStylePosAt(int i) {
        return positions[i];
    }

    /**
     Get the default style, making a private copy of the shared one if needed
     */
    Style getDefaultStyle() {
        Style ds = styles[0];
        checkStyles();
        if (ds == defaultStyleArray[0]) // create the default from the real default
            ds = (styles[0] = (Style) ds.clone());
        return ds;
    }

    /**
     Find the style for a given offset position
     */
    public int findStyle(int npos) {
        // Binary search for the first index whose start is >= npos. With starts -1, 5, 10, MAX,
        // npos 5 gives 1 and npos 7 gives 2.
        int upper = nstyles - 1;
        int lower = 0;
        if (upper == 0)
            return 0;
        while (upper - lower > 1) {
            int cpos = (upper + lower) / 2;
            int ncpos = positions[cpos];
            if (ncpos < npos)
                lower = cpos;
            else if (ncpos >= npos)
                upper = cpos;
        }
        if (positions[lower] >= npos)
            return lower;
        return lower + 1;
    }

    /**
     Set the default style. Styles that shared a value with the old default
     style take the new default's value.
     */
    public void setDefaultStyle(Style ns) {
        Style ds = getDefaultStyle();
        int i = 1;
        int limit = nstyles - 1;
        Style[] sa = styles;
        // Fields of other styles that equal the old default take the new value. The end entry is
        // skipped, and every other style must have a color.
        if ((ds.family != ns.family)
                || (ds.fontFace != ns.fontFace)
                || (ds.fontSize != ns.fontSize)
                || (!ds.color.equals(ns.color))
                || (ds.wrapStyle != ns.wrapStyle)
                || (ds.justifyStyle != ns.justifyStyle)) {
            sa[0] = ns;
            while (i < limit) {
                // A copy, as the old default itself or the shared one may stand at later indices
                Style s = sa[i] = (Style) sa[i++].clone();
                if (s.family == ds.family)
                    s.family = ns.family;
                if (s.fontFace == ds.fontFace)
                    s.fontFace = ns.fontFace;
                if (s.fontSize == ds.fontSize)
                    s.fontSize = ns.fontSize;
                if (s.color.equals(ds.color))
                    s.color = ns.color;
                if (s.wrapStyle == ds.wrapStyle)
                    s.wrapStyle = ns.wrapStyle;
                if (s.justifyStyle == ds.justifyStyle)
                    s.justifyStyle = ns.justifyStyle;
            }
        }
    }

    /**
     Find the style for a given offset position, but get the style that starts
     exactly at that position
     */
    public int findStyleIndexFor(int nofs) {
        // Index of the style in effect at nofs: with starts -1, 5, 10, both 5 and 7 give 1.
        int is = findStyle(nofs);
        if (positions[is] == nofs)
            return is;
        return is - 1;
    }

    private void checkStyles() {
        if (styles == defaultStyleArray) {
            // Copy-on-write of the shared styles array; positions stays shared until addStyle
            // reallocates both.
            styles = new Style[2];
            System.arraycopy(defaultStyleArray, 0, styles, 0, 2);
        }
    }

    /**
     Write the current set of styles and their strings in a string form
     */
    public void writeStyles(char chr[], int npos, int nlen, OutputStream out) throws IOException {
        Hashtable h = new Hashtable();
        int six = findStyleIndexFor(npos);
        int six1 = six + 1;
        int maxlen = 0;
        int uid = 0;
        FastOutputStream fos = new FastOutputStream(out);
        Style s = styles[0];
        // Ids follow first appearance, with id 0 being styles[0], and readStyles numbers styles in
        // the same order. The Hashtable matches by equals, so an equal style is sent as a
        // reference.
        h.put(s, new Integer(uid++));
        while (npos < nlen) {
            if (six > 0) // style 0 is the same as the default style
            {
                Style ns = styles[six];
                Integer id = (Integer) h.get(ns);
                if (id == null) {
                    // we've got to add to our style id table
                    fos.write(STYLE);
                    h.put(ns, new Integer(uid++));
                    // Written as a delta against the previously written style, which readStyles
                    // clones before applying it.
                    fos.writeUTF(ns.toString(s));
                } else {
                    fos.write(STYLE_REFERENCE);
                    fos.writeUTF(String.valueOf(id.intValue()));
                }
                s = ns;
            }
            // write until the end of the current style
            int spos = Math.max(npos, positions[six]);
            six1 = six + 1;
            if (((maxlen = positions[six1]) > nlen))
                maxlen = nlen;
            fos.write(TEXT_DATA);
            // writeUTF allows at most 65535 encoded bytes; 16384 chars take at most 49152, so
            // longer runs are split into several TEXT_DATA records.
            if (maxlen - spos > 16384) {
                while ((spos + 16384) < maxlen) {
                    fos.writeUTF(new String(chr, spos, 16384));
                    spos += 16384;
                    fos.write(TEXT_DATA);
                }
                fos.writeUTF(new String(chr, spos, maxlen - spos));
            } else
                fos.writeUTF(new String(chr, spos, maxlen - spos));
            six = six1;
            // nlen is an end offset, not a length.
            npos = maxlen;
        }
        fos.flush();
    }

    /**
     Read the current set of styles and their strings from a string form
     */
    public void readStyles(Text text, InputStream in) throws IOException {
        Style sArray[] = new Style[10];
        int sLen = 0;
        Style s = sArray[sLen++] = styles[0];
        FastInputStream fis = new FastInputStream(in);
        int ch;
        String str;
        while ((ch = fis.read()) != -1) {
            switch (ch) {

            case TEXT_DATA:
                str = fis.readUTF();
                // Text is appended, so text.count is where a following style starts.
                text.insert(str, text.count, str.length());
                break;
            case STYLE:
                // The added '}' ends the last field for Style.fromStream.
                str = fis.readUTF() + '}';
                StringBufferInputStream sis = new StringBufferInputStream(str);
                if (s == null)
                    s = new Style().fromStream(-1, sis);
                else {
                    s = (Style) s.clone();
                    s.fromStream(-1, sis);
                    if (sLen == sArray.length) {
                        Style[] newArray = new Style[sLen + 10];
                        System.arraycopy(sArray, 0, newArray, 0, sLen);
                        sArray = newArray;
                    }
                    sArray[sLen++] = s;
                }
                // it's a new style ...
                addStyle(s, text.count);

                break;
            case STYLE_REFERENCE:
                int id = 0;
                try {
                    id = Integer.valueOf(fis.readUTF()).intValue();
                } catch (NumberFormatException ne) {
                    throw new RuntimeException("Bad format: invalid style reference found");
                }
                if ((id < 0) || (id >= sLen))
                    throw new RuntimeException("Bad format: invalid style reference found");
                s = sArray[id];
                addStyle(s, text.count);

                break;
            }
        }
    }

    /**
     Write the current set of styles and their strings in a string form
     */
    public void writeOldStyles(byte chr[], int npos, int nlen, OutputStream out) throws IOException {
        Hashtable h = new Hashtable();
        int six = findStyleIndexFor(npos);
        int six1 = six + 1;
        int maxlen = 0;
        int uid = 0;
        DataOutputStream dos = new DataOutputStream(out);
        Style s = styles[0];
        h.put(s, new Integer(uid++));
        while (npos < nlen) {
            if (six > 0) // style 0 is the same as the default style
            {
                Style ns = styles[six];
                Integer id = (Integer) h.get(ns);
                // Old format: a style is {delta} or {id}, and braces and backslashes in the text
                // are escaped with a backslash. Characters are written as single bytes.
                out.write('{');

                if (id == null) {
                    // we've got to add to our style id table
                    h.put(ns, new Integer(uid++));
                    dos.writeBytes(ns.toString(s));
                } else
                    dos.writeBytes(String.valueOf(id.intValue()));
                out.write('}');
                s = ns;
            }
            // write until the end of the current style
            six1 = six + 1;
            if (((maxlen = positions[six1]) > nlen))
                maxlen = nlen;
            int spos = npos;
            for (int t = spos; t < maxlen; t++) {
                switch (chr[t]) {
                case '{':
                case '}':
                case '\\':
                    out.write('\\');
                    break;
                }
                out.write(chr[t]);
            }
            six = six1;
            npos = maxlen;
        }
    }

    /**
     Read the current set of styles and their strings from a string form
     */
    public void readOldStyles(CharString read, InputStream in) throws IOException {
        Style sArray[] = new Style[10];
        int sLen = 0;
        int spos = 0;
        byte[] col = new byte[8];
        int six = 0;
        FastOutputStream result = new FastOutputStream();
        Style s = sArray[sLen++] = styles[0];
        int ch;
        while ((ch = in.read()) != -1) {
            switch (ch) {

            case '\\':
                if ((ch = in.read()) == -1)
                    throw new RuntimeException("Unexpected EOF");
                result.write(ch);
                // spos counts decoded characters, so style positions refer to the unescaped text.
                spos++;
                continue;
            case '{':
                // A digit after '{' starts a reference; anything else is the first character of a
                // style delta.
                if (((ch = in.read()) < '0') || (ch > '9')) {
                    if (s == null)
                        s = new Style().fromStream(ch, in);
                    else {
                        s = (Style) s.clone();
                        s.fromStream(ch, in);
                    }
                    if (sLen == sArray.length) {
                        Style[] newArray = new Style[sLen + 10];
                        System.arraycopy(sArray, 0, newArray, 0, sLen);
                        sArray = newArray;
                    }
                    sArray[sLen++] = s;
                } else {
                    // it's a reference, follow it
                    six = ch - '0';
                    while (((ch = in.read()) >= 0) && (ch <= '9'))
                        six = six * 10 + ch - '0';
                    if ((ch != '}') || (six < 0) || (six >= sLen))
                        throw new RuntimeException("Bad format");
                    s = sArray[six];
                }
                // it's a new style ...
                addStyle(s, spos);
                continue;
            }
            result.write(ch);
            spos++;
        }
        read.length = result.size();
        byte[] bara = result.toByteArray();
        char[] caar = new char[bara.length];
        for (int t = 0; t < bara.length; t++)
            caar[t] = (char) (bara[t] & 0xff);
        read.data = caar;
    }

    /**
     Delete the styles between the given positions
     and mark that region of the text as dirty.
     */
    public void deleteStyles(Text text, int frx, int tox) {
        // Removes the styles that start in [frx, tox); if none do, delete gets tox = frx - 1 and
        // changes nothing.
        delete(findStyle(frx), findStyle(tox) - 1);
        text.notifyDirtyRegion(frx, tox);
    }

    /**
     Dump out the styles to stdout.
     */
    void dumpStyles() {
        System.out.println(nstyles + " styles");
        for (int t = 0; t < nstyles; t++)
            System.out.println(t + "@" + positions[t] + " = " + styles[t]);
    }

    /**
     Delete a style.
     This should not be done in the default case
     */
    void delete(int frx, int tox) {
        // frx and tox are inclusive, and the tail, end entry included, is shifted down. Slots past
        // nstyles are not cleared.
        int delta = 1 + tox - frx;
        System.arraycopy(styles, tox + 1, styles, frx, nstyles - tox - 1);
        System.arraycopy(positions, tox + 1, positions, frx, nstyles - tox - 1);
        nstyles -= delta;
    }

    void notifyInsert(int npos, int nlen) {
        int limit = nstyles - 1;
        int tst[] = positions;
        // Starts after npos move by nlen, walking back from the last real style and stopping at
        // the first start <= npos, since positions is sorted. A style starting exactly at npos
        // stays put.
        while (--limit >= 0) {
            if (tst[limit] > npos) {
                tst[limit] += nlen;
                if (limit > 0)
                    continue;
                return;
            }
            return;
        }
    }

    /**
     Add a style to the current set of styles at the given position.
     Returns 1 if a new entry was inserted, 0 if an existing entry was
     replaced or the previous style already matches.
     */
    int addStyle(Style s, int npos) {
        if (nstyles >= styles.length) {
            // expand by 1.5, but at least 10
            Style[] ns = new Style[Math.max((int) (styles.length * 1.5), 10)];
            // and the points ...
            int[] np = new int[ns.length];
            System.arraycopy(styles, 0, ns, 0, styles.length);
            System.arraycopy(positions, 0, np, 0, styles.length);
            styles = ns;
            positions = np;
        }
        int si;
        if (nstyles == 0)
            si = 0;
        else {
            // insert at this position,
            // unless there's already a style at this position
            // in which case you replace it.
            si = findStyle(npos);
            // Replacing in place and skipping a duplicate both return 0, telling callers that no
            // index shifted.
            if (npos == positions[si]) {
                styles[si] = s;
                return 0;
            }
            // if the previous style is this style, don't worry about it
            if ((si > 0) && (styles[si - 1].equals(s)))
                return 0;
            System.arraycopy(styles, si, styles, si + 1, nstyles - si);
            System.arraycopy(positions, si, positions, si + 1, nstyles - si);
        }
        styles[si] = s;
        positions[si] = npos;
        nstyles++;
        return 1;
    }
}
