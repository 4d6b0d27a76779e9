package marimba.io;

import java.io.IOException;
import java.io.InputStream;

/** 
 * A class that implements a random access file as an input stream.
 *
 */
public class RAFInputStream extends InputStream {
    
    java.io.RandomAccessFile raf;

    /**
     * Close the stream.
     */
    public void close() throws IOException {
	raf.close();
    }

    /**
     * Opens the named file for reading and writing.
     */
    public RAFInputStream(String filename) throws IOException {
	this(new java.io.File(filename));
    }

    public RAFInputStream(java.io.File file) throws IOException {
	// The file is opened read-write, so it needs write permission and is created if it does not
	// exist.
	this(new java.io.RandomAccessFile(file, "rw"));
    }

    public RAFInputStream(java.io.RandomAccessFile rafile) {
	raf = rafile;
    }

    /**
     * Reads a single byte.
     */
    public int read() throws IOException {
	return raf.read();
    }

    /**
     * Reads bytes into a buffer.
     */
    public int read(byte[] b) throws IOException {
	int t = raf.read(b, 0, b.length);
	// A read that asked for bytes but got none means end of file; a zero-length request still
	// returns 0.
	if ((t <= 0) && (b.length > 0)) {
	    return -1;
	} else {
	    return t;
	}
    }

    /**
     * Reads bytes into a buffer at a given offset.
     */
    public int read(byte[] b, int off, int len) throws IOException {
	int t = raf.read(b, off, len);
	if ((t <= 0) && (len > 0)) {
	    return -1;
	} else {
	    return t;
	}
    }

    /**
     * Returns the bytes left before the end of the file.
     */
    public int available() throws IOException {
	// Counts the bytes from the current file position to the end of the file.
	return (int) (raf.length() - raf.getFilePointer());
    }

    /**
     * Write an integer.
     */
    public void write(int b) throws IOException {
	// Writes share the file position used by reads, so a write moves where the next read starts.
	raf.write(b);
    }

    /**
     * Write bytes.
     */
    public void write(byte[] b) throws IOException {
	raf.write(b, 0, b.length);
    }

    /**
     * Write bytes.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	raf.write(b, off, len);
    }

    /*
     * Seek to a specific pos.
     */
    public void seek(long pos) throws IOException {
	raf.seek(pos);
    }

    /*
     * Returns the current file position.
     */
    public long getFilePointer() throws IOException {
	return raf.getFilePointer();
    }

    /*
     * Skips n bytes.
     */
    public long skip(long n) throws IOException {
	// The count is cast to int, and RandomAccessFile.skipBytes never skips past the end of the
	// file.
	return raf.skipBytes((int) n);
    }

    public long length() throws IOException {
	return raf.length();
    }
}
