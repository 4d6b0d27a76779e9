/*
 * Keeps one family object per name and, inside a family, one DeviceFont per point size and
 * bold/italic combination, created on first request.
 */
package marimba.text;

import java.util.Hashtable;

public class FontFamily {
    public final static int PLAIN = 0;
    public final static int BOLD = 1;
    public final static int ITALIC = 2;
    public final static int EMBOSS = 4;

    public static Hashtable families = new Hashtable();
    String name;
    /**
     * Maps a point size to its row in faces; 0 means no row yet, which is why nextSlot starts at
     * 1.
     */
    public byte[] sizes = new byte[0];
    public DeviceFont[][] faces;
    public int nextSlot = 1;

    FontFamily(String name) {
	this.name = name;
	try {
	    faces = new DeviceFont[0][4];
	} catch (Throwable t) {
	    t.printStackTrace();
	}
    }

    final DeviceFont getFont(int size, int style) {
	// Only the BOLD and ITALIC bits choose the face and EMBOSS is dropped, so style 5 gives face
	// 1.
	int face = style & 3;
	if (size >= sizes.length) {
	    byte[] newSizes = new byte[size + 1];
	    System.arraycopy(sizes, 0, newSizes, 0, sizes.length);
	    sizes = newSizes;
	}
	int slot = sizes[size];
	if (slot == 0) {
	    slot = nextSlot++;
	    sizes[size] = (byte)slot;
	    // Grows with spare room: the first size takes slot 1 and widens the empty array to 6 rows.
	    if (slot >= faces.length) {
		DeviceFont[][] newFaces = new DeviceFont[slot + 5][];
		System.arraycopy(faces, 0, newFaces, 0, faces.length);
		faces = newFaces;
	    }
	    faces[slot] = new DeviceFont[4];
	}
	DeviceFont deviceFont = faces[slot][face];
	if (deviceFont == null) {
	    faces[slot][face] = deviceFont = new DeviceFont(name, face, size);
	}
	return deviceFont;
    }

    public static FontFamily lookup(String name) {
	FontFamily family = (FontFamily)families.get(name);
	if (family == null) {
	    family = new FontFamily(name);
	    families.put(name, family);
	}
	return family;
    }
}
