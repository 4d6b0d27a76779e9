/*
 * Converts PersistentObject trees to and from a compact byte format. The format is a magic int, a
 * major version byte (1) and a minor byte, followed by the root object. While saving, saveNeeded
 * gives each attribute, name and value an index in the order it is first met, and a repeat is
 * written as a back-reference: tag|0x40 with a one-byte index, or tag|0x80 with a two-byte index.
 * Loading rebuilds the same numbering by appending to v in the same order. Each save and load step
 * must therefore register its item at the same point the other side does.
 */
package marimba.persist;

import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.SyntaxError;

/**
 * This codec converts between PropertyObjects and a byte
 * stream.
 *
 * @see PropertyObject
 * @see PersistentObject
 **/
public class BinaryPersistentState extends PersistentState {
  
  /**
   * Items read so far, at the indices the writer gave them. Back-references are looked up here. It
   * is never cleared in this class, so indices carry on across loads made with the same instance.
   */
  Vector v = new Vector();
  
  
  /**
   * @exception SyntaxError Error in the data file.
   **/
  public PersistentObject loadPersistentObject(FastInputStream in) 
    throws SyntaxError
  {
    int magic = in.readInt();
    // The major version must be 1. The minor byte is read and dropped, so minor versions are
    // accepted without checks.
    if (magic != 0x322122) throw new SyntaxError("bad magic number: " + magic);
    int major = in.read();
    if (major != 1) { 
      throw new SyntaxError("incompatible major version: " + major);
    }
    // minor version, ignored
    in.read();
    return loadObj(in);
  }
  
  
  /**
   * Writes a back-reference if o was already saved and returns false,
   * otherwise records o and returns true.
   **/
  boolean saveNeeded(FastOutputStream out, Object o, int type) {
    boolean save;
    Integer ths = (Integer)hash.get(o);
    if (ths != null) { 
      int idx = ths.intValue();
      // Indices 0 to 255 fit the one-byte form. For example, index 300 is written as type|0x80
      // followed by the short 300.
      if (idx < 256)  { 
	out.write(type|0x40);
	out.write(idx);
      } else { 
        out.write(type|0x80);
        out.writeShort(idx); 
      }
      save = false;
    } else { 
      // A new item takes the next index. This must match the order in which the loader appends to
      // v.
      hash.put(o, new Integer(index++));
      save = true;
    }
    return save;
  }
  
  /**
   * Load an attribute.
   * A slot for the attribute is reserved in v before its name and value
   * are added, and is filled in once the attribute has been built.
   *
   * @exception SyntaxError Error in the data file.
   **/
  PersistentAttribute loadAttr(FastInputStream in) throws SyntaxError {
    int j;
    String name;
    // The writer numbers an attribute before its name and value. So a slot n is reserved in v
    // first, and is replaced by the finished attribute at the end.
    int i = in.read();
    int n = -1;
    // 0x40 and 0x80 mark back-references with a byte or short index
    switch (i) { 
    // A repeated attribute is returned from v as is, and adds nothing to v.
    case 14|0x40:
      return (PersistentAttribute)v.elementAt(in.read());        
    case 14|0x80:
      return (PersistentAttribute)v.elementAt(in.readUnsignedShort());        
    case 0x02:
      name = in.readUTF();
      n = v.size();
      v.addElement(null);
      // A new name takes the index right after its attribute's slot, matching saveNeeded's order.
      v.addElement(name);
      break;
    case 2|0x40:
      j = in.read(); 
      name = (String)v.elementAt(j);
      n = v.size();
      v.addElement(null);
      break;
    case 2|0x80:
      j = in.readUnsignedShort();
      name = (String)v.elementAt(j);
      n = v.size();
      v.addElement(null);
      break;     
    default:
      throw new SyntaxError("invalid attribute name: " + i);
    }
    PersistentAttribute a;
    int type;
    switch (type = in.read()) {
    case 8:
      // Tags 8 to 11 are integers stored in 1, 2, 4 or 8 bytes. They all become type 1 Long
      // values, with the byte form sign-extended, so the byte 0xFF reads as -1.
      a = new PersistentAttribute(name, 1, new Long((byte)in.read()));
      v.addElement(a.value);
      break;
    case 9:
      a = new PersistentAttribute(name, 1, new Long(in.readShort()));
      v.addElement(a.value);
      break;
    case 10:
      a = new PersistentAttribute(name, 1, new Long(in.readInt()));
      v.addElement(a.value);
      break;
    case 11:
      a = new PersistentAttribute(name, 1, new Long(in.readLong()));
      v.addElement(a.value);
      break;
    case 1|0x40:
    case 2|0x40:
    case 3|0x40:
    case 4|0x40:
    case 5|0x40:
      j = in.read();
      // Masking with 0x3F removes the back-reference flag and leaves the type code 1 to 5. The
      // value already in v is shared, and nothing new is registered.
      a = new PersistentAttribute(name, type&0x3F, v.elementAt(j));
      break;
    case 1|0x80:
    case 2|0x80:
    case 3|0x80:
    case 4|0x80:
    case 5|0x80:
      j = in.readUnsignedShort();
      a = new PersistentAttribute(name, type&0x3F, v.elementAt(j));
      break;
    case 2:
      a = new PersistentAttribute(name, 2, in.readUTF());
      v.addElement(a.value);
      break;        
    case 4:
      // The length is an unsigned short, 0 to 65535. The loop keeps reading because one read may
      // return fewer bytes than asked for.
      byte[] data = new byte[in.readUnsignedShort()];
      v.addElement(data);
      for (int k = 0; k < data.length;) {
        int nread = in.read(data, k, data.length - k);
        if (nread < 0) {
          throw new SyntaxError("unexpected EOF");
        }
        k += nread;
      }
      a = new PersistentAttribute(name, 4, data);
      break;
    case 3:
      int nattrs = in.readUnsignedShort();
      PersistentObject xobj = new PersistentObject(nattrs);
      // The nested object is registered before its attributes are loaded, so the indices of those
      // attributes follow it, as they did when written.
      v.addElement(xobj);
      for (int k = 0; k < nattrs; k++) {
        xobj.add(loadAttr(in));
      }
      a = new PersistentAttribute(name, 3, xobj);
      break;
    case 5:
      PersistentObject[] list = new PersistentObject[in.readUnsignedShort()];
      // The list is registered before its elements. Each element is read by loadObj, where a 0 tag
      // stands for a null entry.
      v.addElement(list);
      for (int k = 0; k < list.length; k++) {
        list[k] = loadObj(in);
      }
      a = new PersistentAttribute(name, 5, list);
      break;
    default:
      throw new SyntaxError("invalid attribute value: " + type);
    }
    if (n >= 0) { 
      v.setElementAt(a, n);
    }
    return a;
  }
  
  
  /**
   * @exception SyntaxError Error in the data file.
   **/
  PersistentObject loadObj(FastInputStream in) throws SyntaxError { 
    int n;
    PersistentObject o;
    int i = in.read();
    switch (i) { 
    // 0x03 starts a new object: an unsigned-short attribute count followed by that many
    // attributes.
    case 0x03:
      n = in.readUnsignedShort();
      o = new PersistentObject(n);
      v.addElement(o);
      for (int k = 0; k < n; k++) {
        o.add(loadAttr(in));
      }
      return o;
    case 3|0x40:
      return (PersistentObject)v.elementAt(in.read());
    case 3|0x80:
      return (PersistentObject)v.elementAt(in.readUnsignedShort());
    case 0x00:
      return null;
    default:
      throw new SyntaxError("unexpected: " + i);
    }  
  }
  
  
  /**
   * Save a PropertyObject to an output stream.
   **/
  public void save(FastOutputStream out, PropertyObject ths) {
    // freezeObject turns the property object into a PersistentObject tree, and that tree is then
    // written.
    save(out, freezeObject(ths));
  }
  
  
  /**
   * Save a PersistentObject to an output stream.
   **/
  public void save(FastOutputStream out, PersistentObject o) {
    // Header: the magic int, major version 1 and minor version 5. The root goes through
    // saveNeeded, so it takes index 0.
    out.writeInt(0x322122);
    out.write(1);
    out.write(5);
    if (saveNeeded(out, o, 3)) {
      saveObject(out, o);
    }
  }
  
  
  /**
   * Load a PropertyObject from an input stream.
   **/
  public Object loadObject(FastInputStream in) throws SyntaxError {
    return thawObject(loadPersistentObject(in));
  }
  
  
  void saveObject(FastOutputStream out, PersistentObject o) {
    // The 0x03 tag and the count written here are read by loadObj, or by loadAttr's type switch
    // when the object is nested.
    out.write(0x03);
    out.writeShort(o.natts);
    for (int i = 0; i < o.natts; i++) { 
      PersistentAttribute a = o.atts[i];
      if (saveNeeded(out, a, 14)) {
        // The name is written in full only the first time it is seen. After that it becomes a
        // back-reference tagged 2.
        if (saveNeeded(out, a.name, 2)) {
  	  out.write(0x02);
	  out.writeUTF(a.name);
        }
        if (saveNeeded(out, a.value, a.type)) {
          switch (a.type) { 
	  case 1:
	    long l0 = ((Long)a.value).longValue();
	    // Uses the smallest width that holds the value exactly. For example, 100 is written as tag
	    // 8 and one byte, 1000 as tag 9 and a short, and 100000 as tag 10 and an int.
	    if ((byte)(int)l0 == l0) {
              out.write(8);
	      out.write((int)l0);	      
            } else if ((short)(int)l0 == l0) {
              out.write(9);
	      out.writeShort((int)l0);
	    } else if ((int)l0 == l0) { 
              out.write(10); out.writeInt((int)l0);
	    } else {
              out.write(11); 
	      out.writeLong(l0);
            }
	    break;
	  case 2:
            out.write(0x02);
            String x = (String)a.value;
            String s = "";
            // decode \\uXXXX style escapes (four hex digits after a backslash)
            for (int i0 = 0; i0 < x.length(); i0++) { 
              int c;
              if (x.charAt(i0) == '\\') { 
                try {
                  // A backslash followed by four hex digits becomes the character with that code,
                  // so "a\0041b" is written as "aAb". If fewer than four characters follow, or
                  // they are not hex, the backslash is kept as a plain character.
                  c = Integer.parseInt(x.substring(i0+1, i0+5), 16);
                  i0 += 4;
                } catch (StringIndexOutOfBoundsException ignore) {
                  s += x.charAt(i0);
                  continue;
                } catch (NumberFormatException ignore) {
                  s += x.charAt(i0);
                  continue;
                }
                s += (char)c;
              } else {
                s += x.charAt(i0);
              }
            }
            out.writeUTF(s);
	    break;
	  case 4:
	    byte[] data = (byte[])a.value;
	    // The limit matches the unsigned-short length prefix that loadAttr reads.
	    if (data.length > 0xFFFF) {
	      throw new IllegalArgumentException("byte array too long: " + data.length);
	    }
	    out.write(4);
	    out.writeShort(data.length);
	    out.write(data, 0, data.length);
	    break;
          case 3:
            saveObject(out, (PersistentObject)a.value);
            break;
          case 5:
            PersistentObject[] list = (PersistentObject[])a.value;
            int nobjs = list.length;
	    out.write(5);
            out.writeShort(nobjs);
            for (int j = 0; j < nobjs; j++) { 
              PersistentObject o0 = list[j];
              // A null entry is written as a lone 0 byte, which loadObj reads back as null.
              if (o0 != null) { 
                if (saveNeeded(out, o0, 3)) {
                  saveObject(out, o0);
                }
              } else {
                out.write(0);
              } 
            }
            break;
            
          }        
        }
      }
    } 
  }
}
