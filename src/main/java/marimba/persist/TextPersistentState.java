/*
 * Reads and writes PersistentObject trees in a text syntax. An object is braces around
 * comma-separated name=value attributes; a value is an integer, a quoted string, hex bytes in
 * angle brackets, a nested object, or a bracketed array led by its length. Objects are numbered in
 * the order they first appear, and a later occurrence is written as '@' with that number, so
 * shared and cyclic structure survives a round trip. The writer keeps numbers in hash and index,
 * the reader in values, and both carry over between calls on one instance. main converts files
 * between this format and BinaryPersistentState.
 */
package marimba.persist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.ScannerInputStream;
import marimba.io.SyntaxError;

public class TextPersistentState extends PersistentState {
    /**
     * Every PersistentObject read so far, in order of appearance; its position is the number an
     * '@' reference uses.
     */
    Vector values = new Vector();

    // scanner tokens: -2 integer, -3 identifier, -4 string

    public PersistentObject loadPersistentObject(ScannerInputStream is) throws SyntaxError {
        PersistentObject obj;
        if (is.next('@')) {
            // The integer is read from the scanner before expect(-2) checks the token type and
            // moves on.
            int num = (int)is.intValue;
            is.expect(-2);
            return(PersistentObject)values.elementAt(num);
        } else if (is.tok == -3 && "null".equals(is.strValue)) {
            is.scan();
            return null;
        }
        obj = new PersistentObject(10);
        // Appended before its attributes are parsed, so nested objects get later numbers and a
        // reference back to this object from inside it resolves.
        values.addElement(obj);

        is.expect('{');
        obj.add(loadAttribute(is));
        while(is.next(',')) {
            obj.add(loadAttribute(is));
        }
        is.expect('}');

        return obj;
    }

    boolean saveNeeded(FastOutputStream os, Object v, int type) {
        if (type == 3) {
            Integer num = (Integer)hash.get(v);
            if (num != null) {
                os.print('@');
                os.print(num.intValue());
                return false;
            } else {
                hash.put(v, new Integer(index++));
            }                
        }
        return true;
    }

    /**
     * Expects a mode, an input path and an output path: -encode reads text and writes binary,
     * -decode does the reverse, and any other mode does nothing.
     */
    public static void main(String args[]) {
        try {
            if (args[0].equals("-encode")) {
                System.out.println("encoding... ");
	            TextPersistentState ps = new TextPersistentState();
                ScannerInputStream is = new ScannerInputStream(args[1]);
                System.out.println("loading...");
                PersistentObject pobj = ps.loadPersistentObject(is);
                System.out.println("loaded from text");
                is.close();
                BinaryPersistentState bs = new BinaryPersistentState();
                FastOutputStream fos = new FastOutputStream(args[2]);
                System.out.println("saving...");
                bs.save(fos, pobj);
                System.out.println("saved to binary");
                fos.close();
            } else if (args[0].equals("-decode")) {
                System.out.println("decoding... ");
                BinaryPersistentState bs = new BinaryPersistentState();
                FastInputStream fis = new FastInputStream(args[1]);
                System.out.println("loading...");
                PersistentObject pobj = bs.loadPersistentObject(fis);
                System.out.println("loaded from binary");
                fis.close();
                TextPersistentState ps = new TextPersistentState();
                FastOutputStream os = new FastOutputStream(args[2]);
                System.out.println("saving...");
                ps.save(os, pobj);
                System.out.println("saved to text");
                os.close();
            }
        } catch (SyntaxError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void save(FastOutputStream os, PropertyObject root) {
        // Freezing first puts PropertyObject keys in hash next to the Integer numbers that
        // saveNeeded adds for PersistentObject keys.
        save(os, freezeObject(root));
    }

    public void save(FastOutputStream os, PersistentObject obj) {
        // A root this instance has already written is printed only as its reference.
        if (saveNeeded(os, obj, 3)) {
            saveObject(os, obj);
        }
        os.println();
    }

    public Object loadObject(ScannerInputStream is) throws SyntaxError {
        // Parses a tree, then thaws it, so shared references come back as shared instances.
        return (Object)thawObject(loadPersistentObject(is));
    }

    PersistentAttribute loadAttribute(ScannerInputStream is) throws SyntaxError {
        PersistentAttribute a;
        // The name is captured before any token is consumed. An '@n' in the name position refers
        // to entry n of values: an attribute there is reused whole, and a string there becomes the
        // name.
        String name = is.strValue;
        if (is.next('@')) {
            int num = (int)is.intValue;
            is.expect(-2);
            Object o = values.elementAt(num);
            if (o instanceof PersistentAttribute) {
                return(PersistentAttribute)o;
            } else {
                name = (String)o;
            }
        } else {
            is.expect(-3);
        }
        is.expect('=');
        // The token after '=' chooses the type code: integer 1, string 2, '<' hex bytes 4, '['
        // array 5, '{' object 3, and '@' a reference whose type follows the runtime class of the
        // referenced value.
        switch(is.tok) {
            case -2:
                {
                    long value = is.intValue;
                    is.scan();
                    Long v = new Long(value);
                    a = new PersistentAttribute(name, 1, v);
                }
                break;
            case -4:
                {
                    String value = (String)is.strValue;
                    is.scan();
                    a = new PersistentAttribute(name, 2, value);
                }
                break;
            case '<':
                {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int val = is.scanHexByte();
                    while (val >= 0) {
                        bao.write(val);
                        val = is.scanHexByte();
                    }
                    is.expect('>');
                    byte v[] = bao.toByteArray();
                    is.scan();
                    a = new PersistentAttribute(name, 4, v);
                }
                break;
            case '[':
                {
                    is.scan();
                    // The text is '[n' followed by one ',' element per slot, where '*' marks null.
                    // Slots not mentioned stay null, and more than n elements overflow arr.
                    int nelems = (int)is.intValue;
                    is.expect(-2);
                    PersistentObject arr[] = new PersistentObject[nelems];
                    int index = 0;
                    while(is.next(',')) {
                        if (!is.next('*')) {
                            arr[index++] = loadPersistentObject(is);
                        } else {
                            index++;
                        }
                    }

                    is.expect(']');

                    a = new PersistentAttribute(name, 5, arr);
                }
                break;
            case '{':
                {
		            a = new PersistentAttribute(name, 3, loadPersistentObject(is));
                }
                break;
            case '@':
                is.scan();
                int num = (int)is.intValue;
                is.expect(-2);
                Object o = values.elementAt(num);
		        if (o instanceof Long) {
		            a = new PersistentAttribute(name, 1, o);
                } else if (o instanceof String) {
                    a = new PersistentAttribute(name, 2, o);
		        } else if (o instanceof Object[]) {
		            a = new PersistentAttribute(name, 5, o);
		        } else if (o instanceof byte[]) {
		            a = new PersistentAttribute(name, 4, o);
		        } else {
		            // Anything that is not a Long, String or array, including the
		            // PersistentObjects that values holds, becomes an object attribute.
		            a = new PersistentAttribute(name, 3, o);
		        }
                break;
            default:
                // If is.error returns rather than throws, the caller receives null.
                is.error("value expected: " + is.tok);
                return null;
        }
        return a;
    }

    void saveObject(FastOutputStream os, PersistentObject obj) {
        os.println();
        os.print('{');
        PersistentAttribute atts[] = obj.atts;
        for(int index = 0; index < obj.natts; index++) {
            PersistentAttribute a = atts[index];
            if(index > 0) {
                os.print(',');
            }

            // saveNeeded numbers only type 3, so this check and the name check below always pass,
            // and every attribute and name is written in full.
            if (!saveNeeded(os, a, 14)) {
                continue;
            }
            if (saveNeeded(os, a.name, 2)) {
                os.print(a.name);
            }

            os.print('=');
            // For an object written earlier, this prints '@n' after the '=' and skips the body.
            if (!saveNeeded(os, a.value, a.type)) {
                continue;
            }

            switch(a.type) {
                case 1:
                    long myval = ((Long)a.value).longValue();
                    os.print(myval);
                break;

                case 2:
                    String val = (String)a.value;
                    char c;
                    os.print('\"');
                    for(int i = 0, len = val.length(); i < len; i++) {
                        switch(c = val.charAt(i)) {
                            case '\"':
                                os.print("\\\"");
                                continue;

                            case '\\':
                                os.print("\\\\");
                                continue;

                            case '\'':
                                os.print("\\'");
                                continue;

                            case '\n':
                                os.print("\\n");
                                continue;

                            case '\r':
                                os.print("\\r");
                                continue;

                            case '\t':
                                os.print("\\t");
                                continue;

                            case '\f':
                                os.print("\\f");
                                continue;
                        }
                        // Characters below 255 are written as they are. Character 255 and above
                        // become a backslash-u escape padded to four hex digits: 0x100 gives
                        // "100", padded to u0100.
                        if(c < 255) {
                            os.print((char)(c & 0XFF));
                        } else {
                            String s = Integer.toHexString(c);
                            os.print("\\u" + "0000".substring(0, 4 - s.length()) + s);
                        }
                    }
                    os.print('\"');
                break;

                case 3:
                    saveObject(os, (PersistentObject)a.value);
                break;

                case 4:
                    byte bval[] = (byte[])a.value;
                    os.print('<');
                    int blen = bval.length;
                    for(int j = 0; j < blen; j++) {
                        // Each byte becomes two lowercase hex digits, high nibble first; byte -1
                        // masks to 0xFF and is written ff.
                        int bv = ((int)bval[j]) & 0XFF;
                        os.print(Character.forDigit((bv >> 4) & 0XF, 16));
                        os.print(Character.forDigit(bv & 0XF, 16));
                    }
                    os.print('>');
                break;

                case 5:
                    PersistentObject arr[] = (PersistentObject[])a.value;
                    os.print('[');
                    int nelems = arr.length;
                    os.print(nelems);
                    for(int i = 0; i < nelems; i++) {
                        PersistentObject o = arr[i];
                        os.print(',');
                        if(o != null) {
                            if (saveNeeded(os, o, 3)) {
                                saveObject(os, o);
                            }
                        } else {
                            os.print("*");
                        }
                        // Breaks the line after every 32nd element (i = 31, 63, ...).
                        if(i%32==31) {
                            os.println();
                        }
                    }
                    os.print(']');
                break;
            }
        }
        os.print('}');
    }
}
