/*
 * Writes a small object graph out and reads it back in both the binary and the text
 * persistent-state formats. It checks that shared references, a cycle and two equal-looking but
 * distinct objects come back as they were. Node is the only PropertyObject involved: the saver
 * calls getProperties to collect its values, and the loader calls setProperties to restore them,
 * so both methods must use the same property names. The last tests cover the error paths and the
 * encode/decode command line of TextPersistentState, with System.out and System.err swapped for
 * buffers and restored afterwards.
 */
package marimba.persist;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.ScannerInputStream;
import marimba.io.SyntaxError;

public class PersistenceTest {
    /** A graph node saved by name, with a list of children and one reference. */
    public static class Node implements PropertyObject {
        String name;
        Object kids[];
        Object ref;

        /**
         * A null name or ref is passed on to the list as is, while a null kids array is left out
         * entirely, so childless nodes are saved with no "kids" property.
         */
        public void getProperties(PropertyList pl) {
            pl.setString("name", name, null);
            if (kids != null) {
                pl.setObjectArray("kids", kids.length, kids);
            }
            pl.setObject("ref", ref, null);
        }

        public void setProperties(PropertyList pl) {
            name = pl.getString("name", null);
            // A node saved without "kids" gets the default, null, which matches how getProperties
            // skipped it.
            kids = pl.getObjectArray("kids", null);
            ref = pl.getObject("ref", null);
        }
    }

    static Node node(String name) {
        Node n = new Node();
        n.name = name;
        return n;
    }

    /** root -> [a, b, a'] where a and a' look alike, b refers to a and back to root. */
    static Node graph() {
        Node root = node("root");
        Node a = node("leaf");
        Node b = node("b");
        // The third child is a separate node with the same name as a, so checkGraph can tell
        // whether loading wrongly merged objects that only look alike.
        root.kids = new Object[] {a, b, node("leaf")};
        // b.ref shares a with root.kids[0], and b.kids points back at root, giving both sharing
        // and a cycle to preserve.
        b.ref = a;
        b.kids = new Object[] {root};
        return root;
    }

    static void checkGraph(Node root) {
        Node a = (Node)root.kids[0];
        Node b = (Node)root.kids[1];
        Node a2 = (Node)root.kids[2];
        assertEquals("root", root.name);
        assertEquals("leaf", a.name);
        assertEquals("leaf", a2.name);
        // assertNotSame and assertSame compare references, so these checks fail if the loader
        // copies a shared node or merges two distinct ones.
        assertNotSame("equal-looking objects stay apart", a, a2);
        assertSame("shared object kept", a, b.ref);
        assertSame("cycle kept", root, b.kids[0]);
    }

    @Test
    public void binaryRoundTripKeepsSharingCyclesAndIdentity() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        new BinaryPersistentState().save(out, graph());
        // The stream is flushed before the bytes are taken, so everything save wrote is present in
        // bytes when toByteArray is called.
        out.flush();
        FastInputStream in = new FastInputStream(bytes.toByteArray());
        checkGraph((Node)new BinaryPersistentState().loadObject(in));
    }

    @Test
    public void textRoundTripKeepsSharingCyclesAndIdentity() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        new TextPersistentState().save(out, graph());
        out.flush();
        // The text loader reads through a ScannerInputStream wrapped around the raw bytes, while
        // the binary loader reads the FastInputStream directly.
        ScannerInputStream in = new ScannerInputStream(new FastInputStream(bytes.toByteArray()));
        checkGraph((Node)new TextPersistentState().loadObject(in));
    }

    @Test
    public void unknownClassIsReportedAndSkipped() throws Exception {
        ScannerInputStream in = new ScannerInputStream(new FastInputStream(
            "{class=\"no.such.Class\", name=\"x\"}".getBytes()));
        TextPersistentState ps = new TextPersistentState();
        // An unknown class name makes loadObject return null and set the public error flag rather
        // than throw.
        assertNull(ps.loadObject(in));
        assertTrue(ps.error);
    }

    @Test(expected = SyntaxError.class)
    public void binaryWithBadMagicIsASyntaxError() throws Exception {
        // Sixteen zero bytes are expected to be rejected by the binary loader with a SyntaxError.
        new BinaryPersistentState().loadObject(new FastInputStream(new byte[16]));
    }

    /**
     * Runs the command-line entry point with System.out redirected to a buffer and returns what it
     * printed; the finally block puts System.out back even when main throws.
     */
    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            TextPersistentState.main(args);
        } finally {
            System.setOut(old);
        }
        return log.toString();
    }

    @Test
    public void encodeThenDecodeMain() throws Exception {
        File dir = Files.createTempDirectory("persist").toFile();
        File txt = new File(dir, "in.txt");
        File bin = new File(dir, "out.bin");
        File back = new File(dir, "back.txt");
        // The text uses a counted array, two equal-looking objects, @ references and a <...> byte
        // array, and it must come back unchanged after an encode and a decode.
        String text = "{class=\"Root\",name=\"r\",kids=[3,{class=\"Leaf\",v=1},{class=\"Leaf\",v=1},@1],self=@0,data=<0a0b>}";
        FileOutputStream fos = new FileOutputStream(txt);
        fos.write(text.getBytes());
        fos.close();
        run("-encode", txt.getPath(), bin.getPath());
        run("-decode", bin.getPath(), back.getPath());
        // All whitespace is removed, because the decoder may lay out its text differently from the
        // compact input.
        String decoded = new String(Files.readAllBytes(back.toPath())).replaceAll("\\s", "");
        assertEquals(text, decoded);

        fos = new FileOutputStream(txt);
        // A body with a trailing comma and no class, for which encoding is expected to fail.
        fos.write("{name=\"r\",}".getBytes());
        fos.close();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run("-encode", txt.getPath(), bin.getPath());
        } finally {
            System.setErr(err);
        }
        // main reports the failure on System.err rather than letting it escape, since the run call
        // above returned normally.
        assertTrue(log.toString(), log.toString().contains("SyntaxError"));
    }
}
