/*
 * Round-trips FastOutputStream and FastInputStream over memory buffers, wrapped streams,
 * RandomAccessFile and file paths, and covers seek, skip, mark, reset and backup, the RAF stream
 * classes and ScannerInputStream. writeAll and readAll form one fixed sequence: every primitive, a
 * UTF string with a zero char, printed lines with three kinds of line end, and a two-object cycle
 * written through writeObject and writePersistentObject. Both must change together, since readAll
 * reads in exactly the order writeAll writes and then expects the end of the stream.
 */
package marimba.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import org.junit.Test;

import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;

public class StreamsTest {
    /** A saved object with a name and a reference. */
    public static class Item implements PropertyObject {
        String name;
        Object ref;

        public void getProperties(PropertyList pl) {
            pl.setString("name", name, null);
            pl.setObject("ref", ref, null);
        }

        public void setProperties(PropertyList pl) {
            name = pl.getString("name", null);
            ref = pl.getObject("ref", null);
        }
    }

    /**
     * The print calls give three lines ending in \r\n, \r and \n, so readLine must accept each
     * line end; a is written twice so the second write can come back as the same instance.
     */
    static void writeAll(FastOutputStream out, Item a) {
        out.writeBoolean(true);
        out.writeByte(-5);
        out.writeShort(-300);
        out.writeChar('\u20ac');
        out.writeInt(-70000);
        out.writeLong(-1L << 40);
        out.writeFloat(1.5f);
        out.writeDouble(-2.25);
        out.writeUTF("a\u00e9\u20ac\0z");
        out.print(-1234567L);
        out.print("\r\nsecond\rthird\n");
        out.writeObject(a);
        out.writePersistentObject(a);
        out.writePersistentObject(null);
        out.writePersistentObject("serial");
    }

    /**
     * After the last object the stream must be at its end, read gives -1, and no error flag may be
     * set.
     */
    static void readAll(FastInputStream in) throws Exception {
        assertTrue(in.readBoolean());
        assertEquals(-5, in.readByte());
        assertEquals(-300, in.readShort());
        assertEquals('\u20ac', in.readChar());
        assertEquals(-70000, in.readInt());
        assertEquals(-1L << 40, in.readLong());
        assertEquals(1.5f, in.readFloat(), 0);
        assertEquals(-2.25, in.readDouble(), 0);
        assertEquals("a\u00e9\u20ac\0z", in.readUTF());
        assertEquals("-1234567", in.readLine());
        assertEquals("second", in.readLine());
        assertEquals("third", in.readLine());
        Item a = (Item)in.readObject();
        assertEquals("a", a.name);
        // a.ref is b and b.ref is a, so following ref twice must lead back to the very same
        // object.
        assertSame("cycle kept", a, ((Item)a.ref).ref);
        assertSame("second write of the same object", a, in.readPersistentObject());
        assertNull(in.readPersistentObject());
        assertEquals("serial", in.readPersistentObject());
        assertEquals(-1, in.read());
        assertFalse(in.getError());
    }

    /**
     * Returns a, which refers to b while b refers back to a.
     */
    static Item pair() {
        Item a = new Item();
        Item b = new Item();
        a.name = "a";
        b.name = "b";
        a.ref = b;
        b.ref = a;
        return a;
    }

    @Test
    public void memoryAndStreamRoundTrip() throws Exception {
        // A small buffer makes the memory stream grow and the input refill as it goes.
        FastOutputStream out = new FastOutputStream(4);
        writeAll(out, pair());
        // toByteArray must cover exactly the size() bytes written.
        byte data[] = out.toByteArray();
        assertEquals(data.length, out.size());
        readAll(new FastInputStream(data));
        // A 16-byte buffer makes the reader refill many times while reading the same bytes.
        readAll(new FastInputStream(new ByteArrayInputStream(data), 16));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new FastOutputStream(bytes, 16);
        writeAll(out, pair());
        // Without flush, bytes still held in the 16-byte buffer would be missing from bytes.
        out.flush();
        readAll(new FastInputStream(bytes.toByteArray()));
    }

    @Test
    public void memorySeekSkipMarkAndBackup() throws Exception {
        FastOutputStream out = new FastOutputStream();
        out.writeInt(1);
        out.writeInt(2);
        // Seeking back overwrites the first int with 7, leaving the pointer right after it at 4.
        out.seek(0);
        out.writeInt(7);
        assertEquals(4, out.getFilePointer());
        // The window is eight bytes from index 2: 0,0,0,7 then 0,0,0,2.
        FastInputStream in = new FastInputStream(new byte[] {9, 9, 0, 0, 0, 7, 0, 0, 0, 2}, 2, 8);
        assertEquals(7, in.readInt());
        in.mark(0);
        // skipBytes passes the three zero bytes of the second int, so read gives its last byte, 2.
        assertEquals(3, in.skipBytes(3));
        assertEquals(2, in.read());
        in.reset();
        assertEquals(2, in.readInt());
        // backup(4) steps back over the int just read, so it can be read again.
        assertTrue(in.backup(4));
        assertEquals(2, in.readInt());
        // seek takes an index into the whole array, so 2 is the start of the window and 7 is read
        // again; 11 is past the array's length of 10 and throws.
        in.seek(2);
        assertEquals(7, in.readInt());
        try {
            in.seek(11);
            fail("seek past the end");
        } catch (java.io.IOException e) {
        }
    }

    @Test
    public void markSurvivesARefill() throws Exception {
        byte data[] = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)i;
        }
        // With an 8-byte buffer, reading bytes 3 to 9 crosses a refill after the mark at 3; the
        // read limit of 10 covers the seven bytes read, so reset still returns to 3.
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(data), 8);
        for (int i = 0; i < 10; i++) {
            if (i == 3) {
                in.mark(10);
            }
            assertEquals(i, in.read());
        }
        in.reset();
        assertEquals(3, in.read());
    }

    @Test
    public void fileFormsSeekAndFilePointer() throws Exception {
        File f = File.createTempFile("fast", ".bin");
        f.deleteOnExit();
        FastOutputStream out = new FastOutputStream(new RandomAccessFile(f, "rw"));
        out.writeInt(1);
        out.writeInt(2);
        assertEquals(8, out.getFilePointer());
        // writeUTF adds a 2-byte length and the 4 bytes of "tail", so the file grows from 8 to 14
        // bytes.
        out.writeUTF("tail");
        // Overwriting the second int leaves the pointer at 8 and the file length at 14.
        out.seek(4);
        out.writeInt(-2);
        assertEquals(8, out.getFilePointer());
        out.close();
        assertEquals(14, f.length());

        FastInputStream in = new FastInputStream(new RandomAccessFile(f, "r"));
        assertEquals(1, in.readInt());
        assertEquals(4, in.getFilePointer());
        in.seek(8);
        assertEquals("tail", in.readUTF());
        in.seek(4);
        assertEquals(-2, in.readInt());
        assertEquals(8, in.getFilePointer());
        in.close();

        in = new FastInputStream(f.getPath());
        assertEquals(1, in.readInt());
        // After the first int, 10 bytes remain: the second int and the 6-byte UTF string; skip
        // passes all of them.
        assertEquals(2 + 8, in.skip(10));
        assertEquals(-1, in.read());
        in.close();

        // Writes 5 and 6 over bytes 2 and 3 of the first int; the file keeps its 14 bytes.
        RAFOutputStream raf = new RAFOutputStream(f);
        raf.seek(2);
        raf.write(new byte[] {5, 6}, 0, 2);
        assertEquals(4, raf.getFilePointer());
        raf.close();
        RAFInputStream rin = new RAFInputStream(f.getPath());
        byte b[] = new byte[20];
        assertEquals(14, rin.available());
        assertEquals(14, rin.read(b, 0, 20));
        assertEquals(5, b[2]);
        assertEquals(6, b[3]);
        // The first read took all 14 bytes, so a second read at the end gives -1.
        assertEquals(-1, rin.read(b, 0, 20));
        rin.seek(3);
        assertEquals(6, rin.read());
        rin.close();
    }

    /**
     * Swaps System.in and System.out for the run of main and restores them in finally, then keeps
     * the output from "tokens=" on.
     */
    static String scan(String input) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // ISO-8859-1 gives one byte per char, so the scanner sees the input bytes as written.
        System.setIn(new ByteArrayInputStream(input.getBytes("ISO-8859-1")));
        System.setOut(new PrintStream(log, true));
        try {
            ScannerInputStream.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        String s = log.toString();
        return s.substring(s.indexOf("tokens="));
    }

    @Test
    public void scannerMainCountsTokensAndLines() throws Exception {
        String nl = System.getProperty("line.separator");
        // abc 12 -34 "s" x_1 - y { a = 1 , b = [ 2 ] } makes 18 tokens.
        assertEquals("tokens=18" + nl + "lines=4" + nl,
                     scan("abc 12 -34 \"s\\\"\r\nt\" # note\r\nx_1 - y\n{a=1,b=[2]}\r"));
        // The first input's four line ends include the \r\n inside the quoted string, and the last
        // ends in a bare \r; empty input counts neither tokens nor lines.
        assertEquals("tokens=0" + nl + "lines=0" + nl, scan(""));
    }

    @Test
    public void scannerValues() throws Exception {
        ScannerInputStream in = new ScannerInputStream(new ByteArrayInputStream(
            "-42 name \"q\\tx\" - <0a Ff >".getBytes()));
        // The constructor has already scanned the first token; "-42" is one INTEGER because the
        // minus sign is followed by a digit.
        assertEquals(ScannerInputStream.INTEGER, in.tok);
        assertEquals(-42, in.intValue);
        // expect accepts the INTEGER and moves on, which loads "name".
        in.expect(ScannerInputStream.INTEGER);
        assertEquals("name", in.strValue);
        // After next accepts the identifier, the string token is loaded with its \t escape
        // decoded.
        assertTrue(in.next(ScannerInputStream.IDENTIFIER));
        assertEquals("q\tx", in.strValue);
        // A minus sign followed by a space is returned as a char token of its own.
        assertEquals('-', in.scan());
        assertEquals('<', in.scan());
        // Each call reads one pair of hex digits, in either case; at ">" it gives -1 and leaves
        // ">" as the current token.
        assertEquals(0x0a, in.scanHexByte());
        assertEquals(0xff, in.scanHexByte());
        assertEquals(-1, in.scanHexByte());
        assertEquals('>', in.tok);
    }
}
