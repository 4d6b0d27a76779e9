package marimba.io;

import java.io.IOException;

import marimba.persist.BinaryPersistentState;
import marimba.persist.PersistentObject;
import marimba.persist.PropertyObject;

/**
 * Output stream like DataOutputStream, but faster and
 * with some additional convenience functions for
 * fast scratch stream output.
 *
 */ 
public final class FastOutputStream extends java.io.FilterOutputStream
    implements java.io.DataOutput {

    /**
     * Separator bytes are cast from chars, so they must be one or two single-byte chars.
     */
    private static int nln;
    private static byte nl0;
    private static byte nl1;
    
    static {
	String line = System.getProperty("line.separator");
	nln = line.length();
	nl0 = (byte) line.charAt(0);
	if (nln > 1) {
	    nl1 = (byte) line.charAt(1);
	}
    }

    BinaryPersistentState state;
    IOException error;
    protected byte[] buf;
    /**
     * Bytes waiting in buf. For a memory stream this is the total written.
     */
    protected int count;

    /**
     * Writes a string with a newline.
     */
    public void println(String s) {
        print(s);
        println();
    }

    /*
     * Writes an object with a newline.
     */
    public void println(Object x) {
        print(x);
        println();
    }

    /*
     * Writes a number with a newline.
     */
    public void println(long x) {
        print(x);
        println();
    }

    /*
     * Writes a newline.
     */
    public void println() {
        // Makes room for up to two separator bytes before writing them.
        if (count + 2 >= buf.length) {
            flushBuffer();
        }
        buf[count++] = nl0;
        if (nln == 2) {
            buf[count++] = nl1;
        }
    }

    /**
     * Writes single byte.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeByte(int v) {
        if (count + 1 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) (v);
    }
    
    /**
     * Writes a single object.
     */
    public void writeObject(PropertyObject obj) {
        if (state == null) {
	    state = new BinaryPersistentState();
	}
	PersistentObject ref = state.freeze(obj);
 	state.save(this, ref);
    }

    /**
     * Writes bytes to the output.
     *
     * @see   java.io.DataOutputStream
     */
    public void write(int b) {
	if (count == buf.length) {
	    flushBuffer();
	}
        buf[count++] = (byte) b;
    }

    /**
     * Writes a whole buffer of bytes to the output.
     *
     * @see   java.io.DataOutputStream
     */
    public void write(byte buf[], int start, int length) {
	// Fills the remaining space, flushes, and repeats. Example: length 4096, count 4000 and 300
	// bytes copies 96, flushes, then copies 204. Copying stops once an error is recorded.
	int left = this.buf.length - count;
	while (length > left && error == null) {
	    System.arraycopy(buf, start, this.buf, count, left);
	    start += left;
	    length -= left;
	    count += left;
	    flushBuffer();
	    left = this.buf.length - count;
	}
	if (length > 0 && error == null) { 
	    System.arraycopy(buf, start, this.buf, count, length);
	    count += length;
	}
    }

    /**
     * Returns how many bytes are currently buffered.
     */
    public int bufCount() {
	return count;
    }

    /**
     * Writes a unicode character to the output.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeChar(int v) {
        if (count + 2 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) ((v >>> 8) & 0xFF);
        buf[count++] = (byte) ((v) & 0xFF);
    }

    /**
     * Returns where the file pointer is.
     */
    public long getFilePointer() throws IOException {
	if (out != null) {
	    // Pending bytes are not yet in the file, so they are added to the file position. Only an
	    // RAFOutputStream passes the cast.
	    return ((RAFOutputStream) out).getFilePointer() + count;
	} else {
	    return count;
	}
    }

    /**
     * Flushes the buffer.
     */
    public void flush() throws IOException {
	if (out != null) {
	    flushBuffer();
	    out.flush();
	}
	// Reports the first failure recorded by any earlier write.
	if (error != null) {
	    throw error;
	}
    }

    /**
     * Returns byte array stored.
     */
    public byte[] getByteArray() {
	// Returns the internal array itself, which may be longer than count; only the first count
	// bytes are valid.
	return buf;
    }

    /**
     * Prints a digit to the output stream.
     */
    private void printDigit(long x) {
	// The recursion writes the most significant digit first: 305 gives '3', '0', '5'. There is no
	// space check here, so the caller reserves room.
	if (x >= 10) {
            printDigit(x / 10);
	}
	buf[count++] = (byte) ('0' + (x % 10));
    }

    /**
     * Closes the output stream.
     */
    public void close() throws IOException {
	if (out != null) {
	    super.close();
	}
	if (error != null) {
	    throw error;
	}
    }

    public void writeBoolean(boolean val) {
        if (count + 1 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) (val ? 1 : 0);
    }

    /**
     * Writes a float to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeFloat(float val) {
	writeInt(Float.floatToIntBits(val));
    }

    /**
     * Writes a long to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeLong(long v) {
        if (count + 8 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) ((v >>> 56) & 0xFF);
        buf[count++] = (byte) ((v >>> 48) & 0xFF);
        buf[count++] = (byte) ((v >>> 40) & 0xFF);
        buf[count++] = (byte) ((v >>> 32) & 0xFF);
        buf[count++] = (byte) ((v >>> 24) & 0xFF);
        buf[count++] = (byte) ((v >>> 16) & 0xFF);
        buf[count++] = (byte) ((v >>>  8) & 0xFF);
        buf[count++] = (byte) ((v >>>  0) & 0xFF);
    }

    /**
     * Creates a new file output stream from the specified
     * local filename.
     *
     * @param  filename  a local filename
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(String filename) throws IOException {
        this(new java.io.FileOutputStream(filename), 4096);
    }

    /**
     * Creates a new file output stream from the specified
     * Java.io.file  object.
     * 
     * @param  file  a Java file object
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(java.io.File file) throws IOException {
	this(new java.io.FileOutputStream(file), 4096);
    }

    /**
     * Creates a new file output stream from the specified
     * java.io.RandomAccessFile  object.
     *
     * @param  raf  a random access file
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(java.io.RandomAccessFile raf) throws IOException {
	this(new RAFOutputStream(raf), 4096);
    }

    /**
     * Creates a new file output stream from the specified
     * output stream. 
     *
     * @param  out  the output stream to wrap
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(java.io.OutputStream out) {
        this(out, 4096);
    }

    /**
     * Creates a new file output stream from the specified
     * output stream with the given buffer size.
     *
     * @param  out  the output stream to wrap
     * @param  size the buffer size
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(java.io.OutputStream out, int size) {
	super(out);
        buf = new byte[size];
    }

    /**
     * Creates a new file output stream from the specified
     * output stream. 
     *
     * @param  out  the output stream to wrap
     * @param  buffer  the buffer for writing
     * @see   marimba.io.FastOutputStream#FastOutputStream(java.io.OutputStream)
     */
    public FastOutputStream(java.io.OutputStream out, byte[] buffer) {
	super(out);
        // The caller's array is used directly as the buffer.
        buf = buffer;
    }

    /**
     * Writes a short to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeShort(int v) {
        if (count + 2 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) ((v >>> 8) & 0xFF);
        buf[count++] = (byte) ((v) & 0xFF);
    }

    /**
     * Writes a double to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeDouble(double d) {
	writeLong(Double.doubleToLongBits(d));
    }

    /**
     * Creates a new file output stream that wraps a buffer.  
     *
     * @see   marimba.io.FastOutputStream
     */ 
    public FastOutputStream() {
	this(4096);
    }

    public FastOutputStream(int size) {
	// A null target makes this a memory stream that grows instead of flushing.
	super(null);
        buf = new byte[size];
    }

    public void writeBytes(String s) throws IOException {
	print(s);
    }

    /**
     * Creates a new file output stream to write to the specified byte
     * array.
     * 
     * @param  buf   the buffer to write to
     * @see   marimba.io.FastOutputStream
     */
    public FastOutputStream(byte buf[]) {
	super(null);
	this.buf = buf;
    }

    /**
     * Returns the number of bytes written to a stream.
     * 
     * @exception RuntimeException if not a buffered stream.
     */
     public int size() {
        if (out != null) {
	    throw new java.lang.RuntimeException("not a memory stream");
        } else {
	    return count;
        }
    }

    /**
     * Returns a string from the buffer.
     */
     public String toString() {
        if (out == null) {
	    // Decodes the bytes with the platform default charset.
	    return new String(buf, 0, count);
        } else {
	    return getClass().getName() + "[count=" + count + "]";
        }
    }

    /**
     * Prints chars to the buffer.
     */
    public void writeChars(String s) throws IOException {
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    int v = (int) s.charAt(i);
	    write((v >>> 8) & 0xFF);
	    write((v >>> 0) & 0xFF);
	}
    }

    /**
     * Seeks to a given location; for use only with 
     * RandomAccessFile's.
     *
     * @param pos   the offset in bytes
     * @exception IOException if not supported or another 
     *             error.
     */
    public void seek(long pos) throws IOException {
	if (out != null) {
	    // Pending bytes are written before the seek so they land at the old position.
	    flush();
	    ((RAFOutputStream) out).seek(pos);
	} else {
	    // Moving count also sets where toByteArray and size end.
	    if ((pos >= 0) && (pos <= buf.length)) {
		count = (int) pos;
	    } else {
		throw new IOException("Illegal seek to: " + pos);
	    }
	}
    }

    /**
     * Flushes the buffer if the underlying output stream
     * is nonnull, otherwise increases the size of the buffer.
     */
    private void flushBuffer() {
	if (out == null) {
	    // A memory stream keeps everything, so its buffer doubles: 4096 becomes 8192.
	    byte[] newBuf = new byte[buf.length * 2];
	    System.arraycopy(buf, 0, newBuf, 0, count);
	    buf = newBuf;
	} else {
            try {
		if (count > 0) {
		    out.write(buf, 0, count);
		    count = 0;
		}
            } catch (java.io.IOException e) {
		// If the write fails, the pending bytes are discarded so later writes can go on, and the
		// first error is kept.
		count = 0;
		if (error == null) {
		    error = e;
		}
            }
	}
    }


    /**
     * Writes a persistent object.
     */
    public void writePersistentObject(Object obj) { 
	// One tag byte, then the body, in the form readPersistentObject expects. An object that
	// matches no kind is written as 0 and reads back as null.
	if (obj == null) {
	    write(0);
	} else if (obj instanceof Streamable) {
	    write(1);
	    // The reader loads this class by name and creates it with its no-arg constructor.
	    writeUTF(obj.getClass().getName());
	    ((Streamable) obj).writeObject(this);
	} else if (obj instanceof PropertyObject) {
	    write(2);
	    writeObject((PropertyObject) obj);
	} else if (obj instanceof java.io.Serializable) {
	    write(3);
	    try {
		// Each object gets its own serialization stream, header included, to match the reader.
		java.io.ObjectOutputStream oos =
		    new java.io.ObjectOutputStream(this);
		oos.writeObject(obj);
		oos.flush();
	    } catch (java.io.IOException e) {
		if (error == null) {
		    error = e;
		}
	    }
	} else {
	    write(0);
	}
    }
   
    /**
     * Writes strs to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeUTF(String str) {
	int strlen = str.length();
	int utflen = 0;

	for (int i = 0; i < strlen; i++) {
            int c = str.charAt(i);
            // Modified UTF-8: char 0 takes two bytes. 'A' takes 1 byte, 0xE9 takes 2, and 0x20AC
            // takes 3.
            if ((c >= 0x0001) && (c <= 0x007F)) {
		utflen++;
            } else if (c > 0x07FF) {
		utflen += 3;
            } else {
		utflen += 2;
            }
	}
	write((utflen >>> 8) & 0xFF);
	write((utflen >>> 0) & 0xFF);
	for (int i = 0; i < strlen; i++) {
            int c = str.charAt(i);
	    if ((c >= 0x0001) && (c <= 0x007F)) {
		write((char) c);
            } else if (c > 0x07FF) {
		write(0xE0 | ((c >> 12) & 0x0F));
		write(0x80 | ((c >>  6) & 0x3F));
		write(0x80 | ((c >>  0) & 0x3F));
            } else {
		write(0xC0 | ((c >>  6) & 0x1F));
		write(0x80 | ((c >>  0) & 0x3F));
            }
	}
    }

    /**
     * Closes the stream without flushing.
     */
    public void justClose() {
	// Pending buffered bytes are not written before closing.
	try {
	    out.close();
        } catch (java.io.IOException e) {
	    if (error == null) {
		error = e;
	    }
        }
    }

    /**
     * Returns the contents of a memory stream to a byte array.
     *
     * @exception RuntimeException if not a buffered stream.
     */
    public byte[] toByteArray() {
        if (out != null) {
            throw new java.lang.RuntimeException("not a memory stream");
        } else {
	    byte[] tbuf = getByteArray();
	    // Copies exactly count bytes, so buffer space beyond them is left out.
	    byte[] result = new byte[count];
	    System.arraycopy(tbuf, 0, result, 0, count);
	    return result;
        }
    }

    /**
     * Writes an int to the output stream.
     * This is both binary and byte order dependent.
     *
     * @see   java.io.DataOutputStream
     */
    public void writeInt(int v) {
        if (count + 4 > buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) ((v >>> 24) & 0xFF);
        buf[count++] = (byte) ((v >>> 16) & 0xFF);
        buf[count++] = (byte) ((v >>>  8) & 0xFF);
        buf[count++] = (byte) ((v >>>  0) & 0xFF);
    }

    /*
     * Prints a character.
     */
    public void print(char x) {
	if (count == buf.length) {
	    flushBuffer();
	    // If the flush failed the char is dropped.
	    if (error != null) {
		return;
	    }
	}
        // Only the low 8 bits of the char are kept.
        buf[count++] = (byte)x;
    }

    /*
     * Prints a string.
     */
    public void print(String x) {
	if (x == null) {
	    x = "null";
	}
	// Encodes with the platform default charset.
	byte[] tmp = x.getBytes();
	write(tmp, 0, tmp.length);
    }

    /*
     * Prints an object.
     */
    public void print(Object x) {
	print(String.valueOf(x));
    }

    /*
     * Prints a number.
     */
    public void print(long x) {
	// 32 bytes covers a sign and the at most 19 digits of a long.
	if (count + 32 > buf.length) {
	    flushBuffer();
        }
	if (x < 0) {
	    buf[count++] = '-';
	    x = -x;
        }
	printDigit(x);
    }

    /*
     * Returns whether an error occurred.
     */
    public boolean getError() {
	if (error == null) {
	    return false;
        } else {
	    return true;
        }
    }
    /*
     * Prints a character with a newline.
     */
    public void println(char x) {
        print(x);
        println();
    }
}
