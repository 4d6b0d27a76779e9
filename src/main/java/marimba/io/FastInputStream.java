package marimba.io;

import java.io.IOException;

import marimba.persist.BinaryPersistentState;
import marimba.persist.PersistentObject;
import marimba.persist.PropertyObject;

/**
 * Input stream like DataInputStream, but faster and with some
 * additional convenience functions when reading memory streams.
 *
 */
public class FastInputStream extends java.io.FilterInputStream
    implements java.io.DataInput {

    /**
     * Created on first readObject call and reused for every later object read from this stream.
     */
    BinaryPersistentState state;
    /**
     * Holds only the first failure. The read methods never throw; they return -1, 0 or null and
     * leave the error here, and close() rethrows it.
     */
    IOException error;
    /**
     * Valid data lies in buf from index 0 (or from the start offset for a memory stream) up to
     * count; pos is the next byte to read.
     */
    protected byte[] buf;
    protected int count;
    protected int pos;
    /**
     * Kept across refills only while the marked bytes still fit in the buffer (see fill).
     */
    protected int markpos;
    char[] lineBuffer;

    /**
     * Returns the number of bytes skipped.
     */
    public final int skipBytes(int skippage) {
	// One skip call only skips what is buffered, so skipping loops until enough is skipped or skip
	// reports end of input.
	int total = 0;
	while (total < skippage) {
	    int val = (int) skip(skippage - total);
	    if (val <= 0) {
		break;
	    }
	    total += val;
	}
        return total;
    }

    /**
     * Reads input as a byte.
     */
    public final byte readByte() {
	// At end of input this returns -1 and records no error.
	if (pos < count) {
	    return buf[pos++];
	} else if (fill(1)) {
	    return buf[pos++];
	} else {
	    return -1;
	}
    }

    /**
     * Reads input as an unsigned byte.
     */
    public final int readUnsignedByte() {
	// integer value of byte is already unsigned
        return read();
    }

    /**
     * Reads input fully into a buffer.
     */
    public final void readFully(byte b[]) {
	readFully(b, 0, b.length);
    }
    
    /**
     * Reads input fully at a given offset and length.
     */
    public final void readFully(byte b[], int off, int len) {
        int total = 0;
	while (total < len) {
	    int val = read(b, off + total, len - total);
	    // At end of input the first error is recorded and b keeps whatever bytes were copied so
	    // far.
	    if (val < 0) {
		if (error == null) {
		    error = new IOException("unexpected EOF");
		}
		return;
	    }
	    total += val;
	}
    }

    /*
     * Reads a single unsigned byte, or -1 at end of input.
     */
    public final int read() {
	if (pos < count) {
	    return buf[pos++] & 0xff;
	} else if (fill(1)) {
	    return buf[pos++] & 0xff;
	} else {
	    return -1;
	}
    }

    /*
     * Reads bytes into a buffer at a given offset.
     */
    public final int read(byte[] b, int off, int len) {
	// Returns at most the bytes already buffered and refills only when the buffer is empty, so a
	// result shorter than len is normal.
	int left = count - pos;
	if (left <= 0) {
	    fill();
	    if ((left = count - pos) <= 0) {
		return -1;
	    }
	}
	if (left < len) {
	    len = left;
	}
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	return len;
    }

    /*
     * Refills the buffer; returns false if nothing more could be read.
     */
    private boolean fill() {
	// A memory stream has no source, so it can never be refilled.
	if (in == null) {
	    return false;
	}
	// Slides the unread bytes to the front, keeping the marked bytes when they still fit. Example:
	// length 4096, markpos 100, pos and count 4096 gives start 100; 3996 bytes move down, pos
	// becomes 3996, markpos 0, and 100 bytes are free.
	int start = (markpos < pos && count - markpos < buf.length) ? markpos : pos;
	if (count > start) {
	    System.arraycopy(buf, start, buf, 0, count - start);
	}
	count -= start;
	pos -= start;
	// A mark before start is lost and falls back to 0.
	markpos = (markpos >= start) ? markpos - start : 0;
	// Once an error is recorded the source is never read again.
	if (error == null && count < buf.length) {
	    try {
		int t = in.read(buf, count, buf.length - count);
		// A read of 0 bytes still counts as success, so fill(len) may call again.
		if (t >= 0) {
		    count += t;
		    return true;
		}
	    } catch (IOException e) {
		error = e;
	    }
	}
	return false;
    }

    /*
     * Fills until at least len bytes are buffered.
     */
    private boolean fill(int len) {
	// Keeps refilling until len bytes are buffered or a refill fails.
	while ((count - pos < len) && fill()) {

	}
	if (count - pos < len) {
	    return false;
	} else {
	    return true;
	}
    }

    /*
     * Marks input
     */
    public final void mark(int readlimit) {
	// readlimit is ignored; how long the mark lasts depends only on buffer space.
	markpos = pos;
    }

    /*
     * Reads input as an object.
     */
    public final PropertyObject readObject() {
	if (state == null) {
	    state = new BinaryPersistentState();
	}
	try {
	    PersistentObject ref = state.loadPersistentObject(this);
	    PropertyObject obj = state.thaw(ref);
	    return obj;
	} catch (SyntaxError e) {
	    e.printStackTrace();
	    if (error == null) {
      		error = new java.io.IOException(e.getMessage());
	    }
	    return null;
	}
    }

    /*
     * Skips a UTF encoded string.
     */
    public final void skipUTF() {
	if (count - pos < 2) {
	    if (!fill(2)) {
		return;
	    }
	}
	// Two-byte big-endian length in bytes, not chars: 0x01 0x02 means 258.
	int utflen = ((buf[pos++] & 0xFF) << 8) + (buf[pos++] & 0xff);
	// This local shadows the field; this.count is still the buffer end.
	int count = 0;
	try {
	    while (count < utflen) {
		if ((pos == this.count) && !fill(1)) {
		    return;
		}
		int c = buf[pos++] & 0xFF;
		// The top four bits pick the form: 0-7 one byte, 12-13 two bytes, 14 three bytes. 8-11 (a
		// continuation byte) and 15 are rejected.
		switch (c >> 4) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    /* 0xxxxxxx*/
		    count++;
		    break;
		case 12: case 13:
		    /* 110x xxxx   10xx xxxx*/
		    count += 2;
		    if (count > utflen) {
			throw new java.io.UTFDataFormatException();
		    }
		    // At end of input read() gives -1, and -1 & 0xC0 is 0xC0, so a truncated sequence also
		    // throws and is recorded.
		    if ((read() & 0xC0) != 0x80) {
			throw new java.io.UTFDataFormatException();
		    }
		    break;
		case 14:
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3;
		    if (count > utflen) {
			throw new java.io.UTFDataFormatException();
		    }
		    int c2 = read();
		    int c3 = read();
		    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80) {
			throw new java.io.UTFDataFormatException();
		    }
		    break;
		default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new java.io.UTFDataFormatException();
		}
	    }
	} catch (java.io.IOException e) {
	    if (error == null) {
		error = e;
	    }
	    return;
	}
    }

    /*
     * Reads input as an line.
     */
    public final String readLine() {
        int coun = 0;
	// The char buffer is reused across calls and doubled when full, so 128 becomes 256.
	char[] buf = lineBuffer;
        if (buf == null) {
	    buf = lineBuffer = new char[128];
        }
        while (true) {
            int c = read();
            switch (c) {
	    case -1: 
		if (coun == 0) {
		    return null;
		}
		return new String(buf, 0, coun);
	    case '\n': 
		return new String(buf, 0, coun);
	    // A CR followed by LF counts as one terminator. After a lone CR the following byte is
	    // pushed back; backup(1) can always do this because that byte was just read from the
	    // buffer.
	    case '\r': 
		int next = read();
		if (next != '\n' && next != -1) {
		    backup(1);
		}
		return new String(buf, 0, coun);
	    default:
		if (coun == buf.length) {
		    lineBuffer = new char[coun * 2];
		    System.arraycopy(buf, 0, lineBuffer, 0, coun);
		    buf = lineBuffer;
		}
		// Each byte becomes one char in 0-255; no charset decoding is done.
		buf[coun++] = (char) c;
            }
        }        
    }
    
    /*
     * Tells whether can mark or not
     */
    public final boolean markSupported() {
        return true;
    }
    
    /*
     * Reads input as a char.
     */
    public final char readChar() {
	// With fewer than two bytes left this returns 0 and consumes nothing.
	if (count - pos < 2) {
	    if (!fill(2)) {
		return 0;
	    }
	}
	return (char) (((buf[pos++] & 0xff) << 8) + (buf[pos++] & 0xff));
    }
    
    /*
     * Returns where the file pointer is.
     */
    public final long getFilePointer() throws IOException {
	if (in != null) {
	    // The source is ahead of the reader by the unread buffered bytes. Example: source at 4096,
	    // count 4096, pos 1000 gives 1000. Any source that is not an RAFInputStream fails the
	    // cast.
	    return ((RAFInputStream) in).getFilePointer() - (count - pos);
	} else {
	    // For a memory stream this is an index into the array and includes the start offset.
	    return pos;
	}
    }
    
    /*
     * Returns true if the buffer can be backed up.
     */
    public final boolean backup(int len) {
	// Can only move back over bytes still in the buffer.
	if (pos >= len) {
	    pos -= len;
	    return true;
	} else {
	    return false;
	}
    }

    /*
     * Closes the file pointer
     */
    public final void close() throws IOException {
	if (in != null) {
	    super.close();
	}
	// Reports the first recorded failure even after a successful close.
	if (error != null) {
	    throw error;
	}
    }
    
    /*
     * Reads input as a boolean.
     */
    public final boolean readBoolean() {
	// Any nonzero value reads as true.
	return (read() == 0) ? false : true;
    }
    
    /*
     * Returns a float value
     */
    public final float readFloat() {
	return Float.intBitsToFloat(readInt());
    }
    
    /*
     * Reset the pointer
     */
    public final void reset() {
	pos = markpos;
    }

    /*
     * Returns a long value
     */
    public final long readLong() {
	if (count - pos < 8) {
	    if (!fill(8)) {
		return 0;
	    }
	}
	// Big-endian, matching FastOutputStream.writeLong.
	return ((long) (buf[pos++] & 0xFF) << 56) | 
	    ((long) (buf[pos++] & 0xFF) << 48) |
	    ((long) (buf[pos++] & 0xFF) << 40) |
	    ((long) (buf[pos++] & 0xFF) << 32) |
	    ((long) (buf[pos++] & 0xFF) << 24) |
	    ((long) (buf[pos++] & 0xFF) << 16) |
	    ((long) (buf[pos++] & 0xFF) << 8) |
	    ((long) (buf[pos++] & 0xFF));
    }
    
    /**
     * Creates a new file input stream from the specified
     * local filename.
     *
     * @param  filename   a local filename
     * @throw IOException If the file cannot be found to read.
     * @see   marimba.io.FastInputStream#FastInputStream(java.io.InputStream)
     */
    public FastInputStream(String filename) throws IOException {
        this(new java.io.FileInputStream(filename), 4096);
    }

    /**
     * Creates a new file input stream from the specified
     * Java.io.file object. 
     * 
     * @param  file        a Java file object
     * @throw IOException   if the file cannot be found to read.
     * @see   marimba.io.FastInputStream#FastInputStream(java.io.InputStream)
     */
    public FastInputStream(java.io.File file) throws IOException {
	this(new java.io.FileInputStream(file), 4096);
    }

    /**
     * Creates a new file input stream from the specified
     * random access file. 
     * 
     * @param  raf  the random access file to read from
     * @see   marimba.io.FastInputStream#FastInputStream(java.io.InputStream)
     */
    public FastInputStream(java.io.RandomAccessFile raf) {
	this(new RAFInputStream(raf), 4096);
    }

    /**
     * Creates a new file input stream from the specified
     * input stream. 
     *
     * @param  in  the input stream to read from
     * @see   marimba.io.FastInputStream#FastInputStream(java.io.InputStream)
     */
    public FastInputStream(java.io.InputStream in) {
        this(in, 4096);
    }

    /**
     * Creates a new file input stream from the specified
     * stream. 
     *
     * @param  in  the input stream to read from
     * @param  size   the size to buffer
     * @see   marimba.io.FastInputStream#FastInputStream(java.io.InputStream)
     */
    public FastInputStream(java.io.InputStream in, int size) {
	super(in);
        buf = new byte[size];
    }

    /**
     * Creates a new file input stream from the specified byte array
     * 
     * @param  buffer   the buffer to read from
     * @see   marimba.io.FastInputStream
     */
    public FastInputStream(byte buffer[]) {
	this(buffer, 0, buffer.length);
    }

    /**
     * Creates a new file input stream from part of a byte array
     *
     * @param buffer   the buffer 
     * @param start    the start of relevant bytes in the buffer
     * @param len      the number of relevant bytes in the buffer
     * @see   marimba.io.FastInputStream
     */
    public FastInputStream(byte buffer[], int start, int len) {
	// A null source marks a memory stream: fill() returns false and seek works on array indices.
	super(null);
	buf = buffer;
	pos = start;
	// count is an end index, not a length: start 10 and len 5 give pos 10 and count 15.
	count = start + len;
    }

    /**
     * Reads input as a short.
     */
    public final short readShort() {
        try {
	    if (count - pos < 2) {
		if (!fill(2)) {
		    return 0;
		}
	    }
	    return (short) (((buf[pos++] & 0xff) << 8) + (buf[pos++] & 0xff));
	} catch (ArrayIndexOutOfBoundsException e) {
	    System.out.println("buf = " + buf.length);
	    System.out.println("count = " + count);
	    System.out.println("pos = " + pos);
	    throw (e);
	}
    }

    /**
     * Reads input as an unsigned short.
     * This is both binary and byte order dependent.
     */
    public final int readUnsignedShort() {
	if (count - pos < 2) {
	    if (!fill(2)) {
		return 0;
	    }
	}
	return ((buf[pos++] & 0xff) << 8) + (buf[pos++] & 0xff);
    }

    /*
     * Returns a double value
     */
    public final double readDouble() {
	return Double.longBitsToDouble(readLong());
    }

    /**
     * Returns the number of bytes available without blocking.
     */
    public final int available() throws IOException {
	return count - pos + (in != null ? in.available(): 0);
    }

    /**
     * Seeks to a given location; for use only with 
     * RandomAccessFile's.
     *
     * @param pos  the offset in bytes
     * @exception IOException if not supported or another 
     *             error.
     */
    public final void seek(long pos) throws IOException {
	if (in != null) {
	    ((RAFInputStream) in).seek(pos);
	    // The buffered bytes belong to the old position, so they are dropped.
	    this.pos = count = markpos = 0;
	} else {
	    // The position is an absolute array index and is limited to count.
	    if ((pos >= 0) && (pos <= count)) {
		this.pos = (int) pos;
		this.markpos = 0;
	    } else {
		throw new IOException("Illegal seek to: " + pos);
	    }
	}
    }

    /*
     * Reads a persistent object.
     */
    public Object readPersistentObject() {
	// The tag byte matches FastOutputStream.writePersistentObject: 0 null, 1 Streamable, 2
	// PropertyObject, 3 Java serialization.
	switch (read()) {
	case 0:
	    return null;
	case 1:
	    try {
		// The class is loaded without being initialized and must be Streamable before it is
		// created; it needs an accessible no-arg constructor.
		Class cls = Class.forName(readUTF(), false,
					  FastInputStream.class.getClassLoader());
		if (!Streamable.class.isAssignableFrom(cls)) {
		    if (error == null) {
			error = new java.io.IOException("invalid persistent object");
		    }
		    return null;
		}
		Streamable s = (Streamable) cls.newInstance();
		s.readObject(this);
		return s;
	    } catch (ClassNotFoundException e) {
		if (error == null) {
		    error = new java.io.IOException(e.getMessage());
		}
	    } catch (InstantiationException e) {
		if (error == null) {
		    error = new java.io.IOException(e.getMessage());
		}
	    } catch (IllegalAccessException e) {
		if (error == null) {
		    error = new java.io.IOException(e.getMessage());
		}
	    }
	    return null;
	case 2:
	    return readObject();
	case 3:
	    try {
		// A new ObjectInputStream is made for each object because the writer starts a fresh
		// serialization stream per object.
		return new java.io.ObjectInputStream(this).readObject();
	    } catch (ClassNotFoundException e) {
		if (error == null) {
		    error = new java.io.IOException(e.getMessage());
		}
	    } catch (java.io.StreamCorruptedException e) {
		if (error == null) {
		    error = new java.io.IOException(e.getMessage());
		}
	    } catch (java.io.IOException e) {
		if (error == null) {
		    error = e;
		}
	    }
	    return null;
	default:
	    if (error == null) {
		error = new java.io.IOException("invalid persistent object");
	    }
	    return null;
	}
    }

    /**
     * Reads a UTF encoded String from the stream.
     *
     * @return the input as a String
     * @see   java.io.DataInputStream
     */
    public final String readUTF() {
	int c;

	if (count - pos < 2) {
	    if (!fill(2)) {
		return null;
	    }
	}
	int utflen = ((buf[pos++] & 0xFF) << 8) + (buf[pos++] & 0xff);
	// A char never takes less than one byte, so utflen chars is always enough.
	char str[] = new char[utflen];
	int count = 0;
	int strlen = 0;
	try {
	    while (count < utflen) {
		if ((pos == this.count) && !fill(1)) {
		    return null;
		}
		c = buf[pos++] & 0xFF;
		switch (c >> 4) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    /* 0xxxxxxx*/
		    count++;
		    str[strlen++] = (char) c;
		    break;
		case 12: case 13: {
		    /* 110x xxxx   10xx xxxx*/
		    count += 2;
		    if (count > utflen) {
			throw new java.io.UTFDataFormatException();
		    }
		    int c2 = read();
		    if ((c2 & 0xC0) != 0x80) {
			throw new java.io.UTFDataFormatException();
		    }
		    str[strlen++] = (char)(((c & 0x1F) << 6) | (c2 & 0x3F));
		    break;
		}
		case 14: {
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3;
		    if (count > utflen) {
			throw new java.io.UTFDataFormatException();
		    }
		    int c2 = read();
		    int c3 = read();
		    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80) {
			throw new java.io.UTFDataFormatException();
		    }
		    str[strlen++] = (char)(((c & 0x0F) << 12) |
					   ((c2 & 0x3F) << 6) |
					   ((c3 & 0x3F) << 0));
		    break;
		}
		default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new java.io.UTFDataFormatException();
		}
	    }
	    return new String(str, 0, strlen);
	} catch (java.io.IOException e) {
	    if (error == null) {
		error = e;
	    }
	    return null;
	}
    }

    /**
     * Skips numBytes number of bytes.
     *
     * @param n the number of bytes to skip
     * @return the number of bytes skipped  (-1 if EOF).
     */
    public final long skip(long n) {
	/* can't call super because we need to count bytes */
	if (n < 0) {
	    throw new IllegalArgumentException("skip=" + n);
	}
	// Only skips bytes already buffered; skipBytes loops to skip further.
	long left = count - pos;
	if (left <= 0) {
	    fill();
	    if ((left = count - pos) <= 0) {
		return -1;
	    }
	}
	if (n <= left) {
	    // When n is larger than what is buffered, the whole buffer is dropped and the buffered
	    // count is returned.
	    pos += n;
	    return n;
	} else {
	    // only the buffered bytes are skipped
            pos = 0;
	    count = 0;
	    n -= left;
	    return left;
	}
    }

    /**
     * Reads four input as an int.  This is both binary and
     * byte order dependent.
     *
     * @see   java.io.DataInputStream
     */
    public final int readInt() {
	if (count - pos < 4) {
	    if (!fill(4)) {
		return 0;
	    }
	}
	// Big-endian; returns 0 without consuming anything if fewer than four bytes remain.
	return ((buf[pos++] & 0xFF) << 24) | ((buf[pos++] & 0xff) << 16) | 
		((buf[pos++] & 0xff) << 8) | ((buf[pos++] & 0xff));
    }

    /*
     * Returns true for an error.
     */
    public final boolean getError() {
	if (error == null) {
	    return false;
	} else {
	    return true;
	}
    }
}
