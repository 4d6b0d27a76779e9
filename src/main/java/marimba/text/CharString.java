/*
 * Treats a slice of a char array (length chars from off) as a string-like value with content-based
 * hashing and equality, a backward character search and an append that copies.
 */
package marimba.text;

public class CharString {
    public char[] data;
    public int off;
    public int length;

    /**
     * Only stores the references, so the view shares the caller's array.
     */
    public void set(char[] _data, int _off, int _length) {
	data = _data;
	off = _off;
	length = _length;
    }

    public String toString() {
	return getClass().getName() + "[" + "off=" + off + ", " +
					     "length = " + length + ", " +
					     "value = " + new String(data, off, length) +
					     "]";
    }

    public CharString() {
	data = new char[16];
    }

    public CharString(char[] cbuf, int coff, int clen) {
	set(cbuf, coff, clen);
    }

    public CharString(String s) {
	length = s.length();
	data = new char[length];
	s.getChars(0, length, data, 0);
    }

    /**
     * Shifts left by two and adds each char. For "ab", h is 97, then 97*4+98 = 486.
     */
    public int hashCode() {
	int len = length;
	int h = 0;
	int j = off;
	char[] data = this.data;
	while (--len >= 0) {
	    h = (h << 2) + data[j++];
	}
	return h;
    }

    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	if (obj instanceof CharString) {
	    CharString s = (CharString)obj;
	    if (s.length != length) {
		return false;
	    }
	    int i = off;
	    char data1[] = data;
	    int j = s.off;
	    char data2[] = s.data;
	    int len = length;
	    while (--len >= 0) {
		if (data1[i++] != data2[j++]) {
		    return false;
		}
	    }
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The returned index is counted from off; -1 means no match.
     */
    public int rindex(int ch) {
	int i = off + length;
	int min = off;
	char[] data = this.data;
	while (--i >= min) {
	    if (data[i] == ch) {
		return i - off;
	    }
	}
	return -1;
    }

    /**
     * Leaves this unchanged; the result owns a new array of exactly length + s.length() chars.
     */
    public CharString append(String s) {
	int slen = s.length();
	char[] ndata = new char[length + slen];
	System.arraycopy(data, off, ndata, 0, length);
	s.getChars(0, slen, ndata, length);
	return new CharString(ndata, 0, ndata.length);
    }
}
