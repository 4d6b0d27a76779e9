/*
 * Presents a RandomAccessFile opened for reading and writing as an OutputStream. Read, seek,
 * getFilePointer and length pass straight to the same file, so a caller can write, move back to
 * patch earlier bytes, and read them again through one object.
 */
package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that writes to a seekable file.
 **/ 
public class RAFOutputStream extends OutputStream {
    
    /**
     * The single file that every read, write, seek and close goes to.
     */
    RandomAccessFile raf;
    
    public void close() throws IOException { raf.close(); }
    
    public RAFOutputStream(String name) throws IOException { 
        this(new File(name));
    }

    public RAFOutputStream(File file) throws IOException {
        // Mode "rw" opens the file for both reading and writing, and creates it if it does not
        // exist.
        this(new RandomAccessFile(file, "rw"));
    }

    public RAFOutputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    public int read() throws IOException {
        return raf.read();
    }

    public int read(byte[] buf) throws IOException {
        int n = raf.read(buf, 0, buf.length);
        // A result of zero or less for a non-empty buffer is reported as end of stream (-1), while
        // an empty buffer gives 0.
        return (n <= 0 && buf.length > 0) ? -1 : n;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
	int n = raf.read(buf, off, len);
	return (n <= 0 && len > 0) ? -1 : n;
    }

    public void write(int ch) throws IOException {
        raf.write(ch);
    }

    public void write(byte[] buf) throws IOException {
        raf.write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        raf.write(buf, off, len);
    }

    public void seek(long o) throws IOException { raf.seek(o); } 

    public long getFilePointer() throws IOException { 
        return raf.getFilePointer(); 
    }

    /**
     * Empty because RandomAccessFile has no buffer of its own, so every write already goes to the
     * file.
     */
    public void flush() throws IOException {}

    public long length() throws IOException { return raf.length(); }
}
