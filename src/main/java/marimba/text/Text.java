/*
 * Holds editable text in a growable char array, of which only the first count entries are live,
 * and answers cursor questions over it: line starts and ends, tab-expanded columns, word
 * boundaries, whitespace runs and string search. Every insert or delete first reshapes the array
 * through roomFor or an in-place copy, then tells the StylePool and each registered TextView, so
 * they can shift their own positions. Style changes go to the StylePool and then mark the touched
 * region dirty in the views. Rich text is written and read through the StylePool, and those
 * readers rebuild the buffer after clearing it.
 */
package marimba.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * This class implements a text buffer which can be used to 
 * edit part or all of a file.
 */
public
class Text {
    /**
     * Bit flags per character value, looked up with the low eight bits of a char. For example 'a'
     * maps to LOWER, which lies inside both LETTER_MASK and WORD_MASK.
     */
    static byte charMap[] = new byte[256];
    static final int UPPER = 1;
    static final int LOWER = 2;
    static final int LETTER_MASK = UPPER | LOWER;
    static final int DIGIT = 4;
    static final int WORDMISC = 8;
    static final int WORD_MASK = DIGIT | LOWER | UPPER | WORDMISC;
    static final int OPENP  = 16;  // Open parenthesis
    static final int CLOSEP = 32;  // Close parenthesis
    static final int WHITE  = 64;  // Whitespace
    static {
		for (int i = 'a'; i <= 'z'; i++)
		    charMap[i] = LOWER;
		for (int i = 'A'; i <= 'Z'; i++)
		    charMap[i] = UPPER;
		for (int i = '0'; i <= '9'; i++)
		    charMap[i] = DIGIT;

		charMap['_'] = WORDMISC;

		charMap['['] = charMap['{'] = charMap['('] = OPENP;
		charMap[']'] = charMap['}'] = charMap[')'] = CLOSEP;
		// Only tab and space count as whitespace here, so the whitespace helpers never cross a
		// newline.
		charMap['\t'] = charMap[' '] = WHITE;
	    }
  
    public static boolean isWordChar(int c) {
		return (charMap[c & 0xff] & WORD_MASK) != 0;
    }
  
    protected char data[];
    protected int count;
    protected StylePool styles;

    public StylePool getStyles() {
		return styles;
    }

    /**
     * Removes the whitespace around pos, then fills to column tabStop with tabs while a whole tab
     * fits and pads the rest with spaces. For example, from column 3 to tabStop 20 it adds tabs to
     * 8 and 16, and then 4 spaces, returning pos + 4.
     */
    public synchronized int indentTo(int pos, int tabStop) {
		pos = deleteWhiteSpace(pos);
		int col = getColumnFor(pos);
		while (col < tabStop) {
		    int next = (col + 8) & ~7;
		    if (next > tabStop) {
			break;
		    }
		    insert('\t', pos++);
		    col = next;
		}
		// When col started below tabStop, the loop leaves a gap under 8 columns, so the
		// eight-space string is always long enough.
		insert("        ", pos, tabStop - col);
		return pos + tabStop - col;
    }

    public synchronized int getEndOfLine(int pos) {
		pos = scan('\n', pos, 1);
		if (pos == -1) {
		    return count;
		}
		return pos;
    }
  
    public static boolean isDigit(int c) {
		return (charMap[c & 0xff] & DIGIT) != 0;
    }
  
    /**
     * The forward scan tests pos itself, while the backward scan starts at pos - 1. Both return -1
     * when there is no match.
     */
    public final synchronized int scan(int chr, int pos, int dir) {
		char[] a = this.data;
		byte c = (byte)chr;
		if (dir > 0) {
		    int count = this.count;
		    while (pos < count) {
			if (a[pos] == c) return pos;
			pos++;
		    }
		    return -1;
		}
		if (pos > count) return -1;
		while (--pos >= 0) {
		    if (a[pos] == c) return pos;
		}
		return -1;
    }

    /**
     * Going forward, this returns the first non-whitespace position at or after pos. Going
     * backward, it returns the start of the whitespace run that ends just before pos.
     */
    public synchronized int skipWhiteSpace(int pos, int dir) {
		int count = this.count;
		byte[] charMap = this.charMap;
		if (dir > 0) {
		    while (pos < count && (charMap[data[pos]&0xff] & WHITE) != 0) {
			pos++;
		    }
		} 
		else {
		    while (pos > 0 && (charMap[data[pos-1]&0xff] & WHITE) != 0) {
			pos--;
		    }
		}
		return pos;
    }

    public synchronized int getBeginningOfLine(int pos) {
		// When no newline is found, scan gives -1, so the result becomes 0. A newline at pos
		// itself is skipped because the backward scan begins at pos - 1.
		return scan('\n', pos, -1) + 1;
    }

    /**
     * Opens a gap of num chars at at, but leaves count unchanged, so each caller adds num itself.
     * When it grows, the new capacity is (count + num) * 1.5, for example 30 for count 16 and num
     * 4.
     */
    private synchronized void roomFor(int num, int at) {
		if (count + num > data.length) {
		    // Increase by 50% of the space needed.
		    char[] newdata = new char[(int)( (count+num)*1.5 )];
		    System.arraycopy(data, 0, newdata, 0, at);
		    System.arraycopy(data, at, newdata, at + num, count - at);
		    data = newdata;
		} 
		else if (count > at) {
		    System.arraycopy(data, at, data, at + num, count - at);
		}
    }

    /**
     * Finds the position on pos's line at which display column col falls, stopping at a CR or
     * newline. For "abcdef" and col 2 it breaks on 'c', which is position 2 of the line.
     */
    public synchronized int getPosFor(int col, int pos) {
		pos = getBeginningOfLine(pos);
		int count = this.count;
		int column = 0;
		char a[] = this.data;
		while (pos < count) {
		    int c;
		    switch (c = a[pos] & 0xff) {
		    case '\t':
			column = (column + 8) & ~7;
			break;
		    case '\r':
		    case '\n':
			return pos;
		    default:
			if (c >= ' ')
			    column++;
		    }
		    if (column > col) {
			break;
		    }
		    pos++;
		}
		if (pos > count) {
		    return count;
		}
		return pos;
    }

    /**
     * These views receive the insert, delete and dirty-region notices. Only the first nviews slots
     * are in use.
     */
    TextView views[];
    int nviews = 0;

    public synchronized int getNextWordStart(int pos) {
		int count = this.count;
		while (pos < count && !isWordChar(data[pos])) {
		    pos++;
		}
		while (pos < count && isWordChar(data[pos])) {
		    pos++;
		}
		// The trailing skip stops at a newline, so the result never moves past the end of the
		// line.
		while (pos < count && !isWordChar(data[pos]) && data[pos] != '\n') {
		    pos++;
		}
		return pos;
    }

    public synchronized void applyStyleChange(StyleChange ch, int pos, int len) {
		styles.applyStyle(ch, pos, len);
		notifyDirtyRegion(pos, len);
    }

    public synchronized void deleteStyles(int pos, int len) {
		styles.deleteStyles(this, pos, len);
    }
  
    /**
     * The second argument is used as an exclusive end index, not as a length, which is why
     * substring(pos) passes count.
     */
    public synchronized String substring(int pos, int len) {
		return new String(data, pos, len - pos);
    }
  
    public synchronized String substring(int pos) {
		return substring(pos, count);
    }

    /**
     * Returns the backing array itself, which may be longer than length(). Only indices below
     * length() hold text.
     */
    public final char[] getChars() {
		return data;
    }
  
    public final int length() {
		return count;
    }
  
    /**
     * A view that is already registered is ignored. The array grows by exactly one slot each time
     * it is full.
     */
    protected void addView(TextView view) {
		for (int i = nviews; --i >= 0; ) {
		    if (views[i] == view) {
			return;
		    }
		}
		if (views == null || nviews == views.length) {
		    TextView[] snew = new TextView[nviews + 1];
		    if (views != null) {
			System.arraycopy(views, 0, snew, 0, nviews);
		    }
		    views = snew;
		}
		views[nviews++] = view;
    }

    /**
     * Steps past line newlines starting at pos, so a line of 0 returns pos unchanged. If the text
     * runs out of newlines first, it returns count.
     */
    public synchronized int getLinePos(int pos, int line) {
		while (--line >= 0) {
		    pos = scan('\n', pos, 1);
		    if (pos == -1) {
			return count;
		    }
		    pos++;
		}
		return pos;
    }
  
    public int getLinePos(int line) {
		return getLinePos(0, line);
    }
  
    /**
     * Forward, this lands just after the end of the next word. Backward, it lands on the first
     * character of the previous word.
     */
    public synchronized int getNextWord(int pos, int dir) {
		char[] a = this.data;
		if (dir > 0) {
		    int count = this.count;
		    while (pos < count) {
			if (isWordChar(a[pos])) break;
			pos++;
		    }
		    while (pos < count) {
			if (!isWordChar(a[pos])) break;
			pos++;
		    }
		} 
		else {
		    while (pos > 0) {
			if (isWordChar(a[pos - 1])) break;
			pos--;
		    }
		    while (pos > 0) {
			if (!isWordChar(a[pos - 1])) break;
			pos--;
		    }
		}
		return pos;
    }
  
    /**
     * Finds each candidate with scan on the first character, then compares the rest. An empty
     * value makes charAt(0) throw.
     */
    public final synchronized int search(String value, int pos, int dir) {
		char first = value.charAt(0);
		int count = this.count;
		char a[] = this.data;
		int vlen = value.length();
		while ((pos = scan(first, pos, dir)) >= 0) {
		    if (pos + vlen > count) {
			break;
		    }
		    int i = pos + 1;
		    int n = 1;
		    while (i < count && n < vlen && a[i] == value.charAt(n)) {
			i++;
			n++;
		    }
		    if (n == vlen) {
			return pos;
		    }
		    // Only the forward direction has to step past a failed candidate, because a backward
		    // scan already starts one position before pos.
		    if (dir > 0) {
			pos++;
		    }
		}
		return -1;
    }

    public synchronized String toString() {
		return substring(0, count);
    }

    public Text(int len) {
		data = new char[len];
		styles = new StylePool();
    }
  
    public Text() {
		this(16);
    }
  
    /**
     * delete calls this before the characters are removed, so the listeners still see the old
     * content.
     */
    protected void notifyDelete(int pos, int len) {
		styles.notifyDelete(pos, len);
		for (int i = nviews; --i >= 0; ) {
		    views[i].notifyDelete(pos, len);
		}
    }

    /**
     * Tabs advance to the next multiple of 8, and control characters take no width. For example,
     * in "ab\tc" the column of 'c' is 8.
     */
    public synchronized int getColumnFor(int pos) {
		int at = getBeginningOfLine(pos);
		int column = 0;
		char a[] = this.data;
		while (at < pos) {
		    int c;
		    switch (c = a[at] & 0xff) {
		    case '\t':
			column = (column + 8) & ~7;
			break;
		    default:
			if (c >= ' ')
			    column++;
			break;
		    }
		    at++;
		}
		return column;
    }
  
    public synchronized void insert(String value, int at) {
		insert(value, at, value.length());
    }
  
    public synchronized void insert(String value, int at, int len) {
		roomFor(len, at);
		value.getChars(0, len, data, at);
		count += len;
		notifyInsert(at, len);
    }
  
    public static boolean isLetter(int c){
		return (charMap[c & 0xff] & LETTER_MASK) != 0;
    }
  
    public synchronized void insert(char value[], int x, int num, int at) {
		roomFor(num, at);
		System.arraycopy(value, x, data, at, num);
		count += num;
		notifyInsert(at, num);
    }

    public synchronized void insert(int chr, int at) {
		roomFor(1, at);
		data[at] = (char)chr;
		count += 1;
		notifyInsert(at, 1);
    }
  
    /**
     * Reads in 1024-byte blocks and widens each byte to a char from 0 to 255. It sends a single
     * notifyInsert covering the total length once the stream ends.
     */
    public synchronized void insert(InputStream in, int at) throws IOException {
		int origAt = at;
		byte[] temp = new byte[1024];
		int num = 0;
		while ((num = in.read(temp, 0, temp.length)) >= 0) {
		    roomFor(num, at);
		    for (int k = 0; k < num; k++) {
			data[at + k] = (char)(temp[k] & 0xff);
		    }
		    count += num;
		    at += num;
		}
		int len = at - origAt;
		notifyInsert(origAt, len);
    }
  
    public synchronized boolean applyStyleChangeCheck(StyleChange ch,
													  int pos, int len) {
		// Views are repainted only when the StylePool reports that some style actually changed.
		boolean anyChange = styles.applyStyle(ch, pos, len);
		if (anyChange) {
		    notifyDirtyRegion(pos, len);
		}
		return anyChange;
    }
  
    public final synchronized char charAt(int pos) {
		if (pos >= count) {
		    throw new ArrayIndexOutOfBoundsException(pos + " >= " + count);
		}
		// Only the low eight bits of the stored char are returned.
		return (char)(data[pos] & 0xff);
    }
  
    public synchronized byte[] getRichText() {
		try {
		    FastOutputStream out = new FastOutputStream();
		    styles.writeStyles(data, 0, count, out);
		    return out.toByteArray();
		}
		catch (IOException e) {
		    return null;
		}
    }


    /* public method to translate old rich text formats */
    public synchronized String getOldRichText() {
		try {
		    FastOutputStream out = new FastOutputStream();
		    // The whole backing array is narrowed to bytes, but only the first count bytes are
		    // handed to writeOldStyles.
		    byte[] bytes = new byte[data.length];
		    for (int i = 0; i < data.length; i++) {
				bytes[i] = (byte)data[i];
		    }
		    styles.writeOldStyles(bytes, 0, count, out);
		    return out.toString();
		}
		catch (IOException e) {
		    return null;
		}
    }
    

    /**
     * This is an empty hook that runs after the array has been compacted and count has been
     * reduced.
     */
    protected void notifyDeleteAfter(int pos, int len) {
    }

    /**
     * readStyles refills this text after clear(). An IOException is swallowed, leaving whatever
     * had been read by then.
     */
    public synchronized void setRichText(byte[] text) {
		try {
		    clear();
		    FastInputStream in = new FastInputStream(text);
		    styles.readStyles(this, in);
		}
		catch (IOException e) {
		}
    }
  

    /* public method to translate old rich text formats */
    public synchronized void setOldRichText(String text) {
		try {
		    clear();
		    CharString out = new CharString();
		    StringBufferInputStream in = new StringBufferInputStream(text);
		    styles.readOldStyles(out, in);
		    // The buffer is replaced by the CharString's array, and views only get a dirty-region
		    // notice, with no insert notice.
		    data = out.data;
		    count = out.length;
		    notifyDirtyRegion(0, out.length);
		}
		catch (IOException e) {
		}
    }
  
    protected void notifyDirtyRegion(int pos, int end) {
		for (int i = nviews; --i >= 0; ) {
		    views[i].notifyDirtyRegion(pos, end);
		}
    }

    public void clear() {
		delete(0, count);
    }
  
    /**
     * A negative len deletes the range that ends at pos. For example, delete(10, -3) removes
     * positions 7 to 9.
     */
    public synchronized void delete(int pos, int len) {
		int end;
		if (len < 0) {
			end = pos;
			pos += len;
			len = -len;
		} 
		else {
			end = pos + len;
		}
		if (pos >= 0 && end >= pos && pos + len <= count) {
		    // Listeners are told before the tail is shifted left over the deleted range.
		    notifyDelete(pos, len);
		    System.arraycopy(data, end, data, pos, count - end);
		    count -= len;
		    notifyDeleteAfter(pos, len);
		} 
		else {
		    throw new ArrayIndexOutOfBoundsException("delete(" + pos + ", " + end + ")");
		}
    }
  
    /**
     * Returns -1 at the end of the text. When the last line has no newline, it returns count.
     */
    public synchronized int getNextLine(int pos) {
		if (pos == count) {
		    return -1;
		}
		pos = getEndOfLine(pos) + 1;
		if (pos > count) {
		    return count;
		}
		return pos;
    }
  
    /**
     * Forward, this extends to the end of the word only when the character before pos is a word
     * character, and otherwise returns pos. Backward, it moves to the start of the word only when
     * pos sits on a word character.
     */
    public synchronized int getWordEnd(int pos, int dir) {
		char[] a = this.data;
		if (dir > 0) {
		    int count = this.count;
		    if (pos != 0 && !isWordChar(a[pos - 1])) {
			return pos;
		    }
		    while (pos < count) {
			if (!isWordChar(a[pos])) break;
			pos++;
		    }
		    return pos;
		}
		if (pos >= count || !isWordChar(a[pos])) {
		    return pos;
		}
		while (pos > 0) {
		    if (!isWordChar(a[pos - 1])) {
			return pos;
		    }
		    pos--;
		}
		return pos;
    }
  
    /**
     * Later entries shift down by one slot, and the array itself is never shrunk.
     */
    protected void removeView(TextView view) {
		for (int i = nviews; --i >= 0; ) {
		    if (views[i] == view) {
			if (i == nviews - 1) {
			    views[i] = null;
			} 
			else {
			    System.arraycopy(views,
				    i + 1,
				    views,
				    i,
				    nviews - i - 1);
			}
			nviews--;
		    }
		}    
    }

    /**
     * Returns the position of the first non-whitespace character on the line holding pos.
     */
    public synchronized int getIndent(int pos) {
		return skipWhiteSpace(getBeginningOfLine(pos), 1);
    }

    protected void notifyInsert(int pos, int end) {
		styles.notifyInsert(pos, end);
		for (int i = nviews;--i >= 0; ) {
		    views[i].notifyInsert(pos, end);
		}
    }

    /**
     * Removes the whole run of spaces and tabs around pos and returns its start. For example, in
     * "a   b" with pos 2, it deletes positions 1 to 3 and returns 1.
     */
    public synchronized int deleteWhiteSpace(int pos) {
		int start = skipWhiteSpace(pos, -1);
		int end = skipWhiteSpace(pos, 1);
		delete(start, end-start);
		return start;
    }
}
