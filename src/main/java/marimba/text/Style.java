package marimba.text;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;

import marimba.gui.WidgetConstants;

/**
 Style object holds basic style information for text regions
 Allows the user to serialize the style as a string or stream.

 */

public class Style implements Cloneable, WidgetConstants {
    /**
     * Character wrapping style.
     */
    public static final byte CHAR_WRAP = 0;

    /**
     * Truncate wrapping style.
     */
    public static final byte TRUNCATE = 1;

    /**
     * Word wrapping style.
     */
    public static final byte WORD_WRAP = 2;

    /**
     * Indexed by wrapStyle, so the order must match CHAR_WRAP, TRUNCATE, WORD_WRAP.
     */
    public static final char[] wrapNames = { 'C', 'T', 'W' };
    public static final String[] wrapStrings = { "char", "truncate", "word" };
    public static final String[] alignStrings = { "left", "right", "both", "center" };

    /**
     The general font family for that font size.
     */
    FontFamily family;

    /**
     The font face bits (plain, bold, italic, ...)
     */
    int fontFace;

    /**
     The size of the font
     */
    int fontSize;

    /**
     The color of the text
     */
    Color color;

    /**
     The color of the background
     */
    Color background;

    /**
     Additional space to the left of the paragraph
     */
    int leftMargin;

    /**
     Additional space to the right of the paragraph
     */
    int rightMargin;

    /**
     The way in which words are wrapped at the end of the line.
     See CHAR_WRAP, TRUNCATE and WORD_WRAP.
     */
    int wrapStyle = Style.WORD_WRAP;

    /**
     The way in which lines are justified
     (10 = center, 11 = left, 12 = right, 36 = full)
     */
    int justifyStyle = LEFT;

    public String toString() {
        return getClass().getName() + "[" + toString(null) + "]";
    }

    /**
     * Throws NullPointerException if family or color is null, as in the end style StylePool
     * creates with no fields set.
     */
    public int hashCode() {
        return family.hashCode()
                ^ fontFace
                ^ fontSize
                ^ color.hashCode()
                ^ wrapStyle
                ^ justifyStyle
                ;
    }

    /**
     Return a serialized version of this style.
     Only the fields that differ from defaultStyle are output.

     format is fontFamily,fontFace,fontSize,red,green,blue,wrap,justify
     */
    public String toString(Style defaultStyle) {
        // Always eight comma-separated fields, and an empty field means same as defaultStyle. With
        // no default, Courier, face 1, size 12, black, word wrap and left give
        // "Courier,1,12,0,0,0,W,L"; a style differing from its default only in size 14 gives
        // ",,14,,,,,".
        StringBuffer sb = new StringBuffer();
        if ((defaultStyle == null) || (defaultStyle.family != family))
            sb.append((family != null) ? family.name : "(null)");
        sb.append(',');
        if ((defaultStyle == null) || (defaultStyle.fontFace != fontFace))
            sb.append(String.valueOf(fontFace));
        sb.append(',');
        if ((defaultStyle == null) || (defaultStyle.fontSize != fontSize))
            sb.append(String.valueOf(fontSize));
        sb.append(',');
        // Family and color are compared by reference. A null color is also written as empty
        // fields, so a reader keeps its current color.
        if (((defaultStyle != null) && (defaultStyle.color == color)) || (color == null))
            sb.append(",,,");
        else
            sb.append(color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ",");
        if ((defaultStyle == null) || (defaultStyle.wrapStyle != wrapStyle))
            sb.append(wrapNames[wrapStyle]);
        sb.append(',');
        if ((defaultStyle == null) || (defaultStyle.justifyStyle != justifyStyle)) {
            int ch;
            switch (justifyStyle) {
            case CENTER:
                ch = 'C';
                break;
            case RIGHT:
                ch = 'R';
                break;
            case FILL:
                ch = 'F';
                break;
            default:
                ch = 'L';
                break;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }

    public void setFontFamily(FontFamily ff) {
        family = ff;
    }

    public void setColor(Color cl) {
        color = cl;
    }

    public int getAlign() {
        return justifyStyle;
    }

    public void setAlign(int align) {
        justifyStyle = align;
    }

    public int getWrap() {
        return wrapStyle;
    }

    public void setWrap(int wrap) {
        wrapStyle = wrap;
    }

    /**
     Look up the device font for this style, creating and caching it
     in the font family if it does not exist yet.
     */
    DeviceFont getFont() {
        // Only the bold and italic bits pick a device font, so face 5 uses entry 1.
        int fFace = fontFace & 3;
        // family.sizes maps a point size to a row of family.faces and is grown to fontSize + 1
        // entries on demand; 0 means no row yet.
        if (fontSize >= family.sizes.length) {
            byte [] newSizes = new byte[fontSize + 1];
            System.arraycopy(family.sizes, 0, newSizes, 0, family.sizes.length);
            family.sizes = newSizes;
        }
        int fontNumber = family.sizes[fontSize];
        if (fontNumber == 0) {
            fontNumber = family.nextSlot++;
            family.sizes[fontSize] = (byte) fontNumber;
            if (fontNumber >= family.faces.length) {
                DeviceFont[][] newFaces = new DeviceFont[fontNumber + 5][];
                System.arraycopy(family.faces, 0, newFaces, 0, family.faces.length);
                family.faces = newFaces;
            }
            family.faces[fontNumber] = new DeviceFont[4];
        }
        DeviceFont df = family.faces[fontNumber][fFace];
        if (df == null)
            df = (family.faces[fontNumber][fFace] = new DeviceFont(family.name, fFace, fontSize));
        return df;
    }

    public void setFont(Font f) {
        family = FontFamily.lookup(f.getFamily());
        fontFace = f.getStyle();
        fontSize = f.getSize();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Style))
            return false;
        Style s = (Style) obj;
        // Family is compared by identity, and color.equals throws if this color is null.
        if ((family != s.family)
                || (fontFace != s.fontFace)
                || (fontSize != s.fontSize)
                || (!color.equals(s.color))
                || (leftMargin != s.leftMargin)
                || (rightMargin != s.rightMargin)
                || (wrapStyle != s.wrapStyle)
                || (justifyStyle != s.justifyStyle))
            return false;
        return true;
    }

    public Object clone() {
        try {
            // Shallow copy: the family and color objects are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Reads one field up to stopChar or end of stream, consuming the stop character. ch is the
     * field's first character if already read, else -1. Returns null for an empty field: "," gives
     * null and "12," gives "12".
     */
    private String readUntil(int stopChar, int ch, InputStream in) throws IOException {
        if (ch == -1)
            ch = in.read();
        if (ch == stopChar)
            return null;
        char[] arry = new char[8];
        int ix = 0;
        arry[ix++] = (char) ch;
        while ((ch = in.read()) != stopChar && ch != -1) {
            if (ix == arry.length) {
                char[] na = new char[ix + 16];
                System.arraycopy(arry, 0, na, 0, ix);
                arry = na;
            }
            arry[ix++] = (char) ch;
        }
        return new String(arry, 0, ix);
    }

    /**
     Read the style from a given stream.
     */
    public Style fromStream(int ch, InputStream in) throws IOException {
        // Empty fields keep the current value, so readers clone the previous style and apply the
        // delta that toString(previous) wrote. The last field ends at '}'.
        String out;
        if ((out = readUntil(',', ch, in)) != null)
            family = FontFamily.lookup(out);
        if ((out = readUntil(',', -1, in)) != null)
            fontFace = Integer.parseInt(out);
        if ((out = readUntil(',', -1, in)) != null) {
            int size = Integer.parseInt(out);
            // Only 0..32767 is accepted; getFont allocates fontSize + 1 entries.
            if ((size < 0) || (size > Short.MAX_VALUE))
                throw new RuntimeException("Bad format: invalid font size: " + out);
            fontSize = size;
        }
        if ((out = readUntil(',', -1, in)) != null) {
            int r = Integer.parseInt(out);
            // Once red is present, green and blue must be too; an empty one makes parseInt throw.
            int g = Integer.parseInt(readUntil(',', -1, in));
            int b = Integer.parseInt(readUntil(',', -1, in));
            color = new Color(r, g, b);
        } else { // skip the remaining empty color fields
            // Reading the empty red field consumed its comma; these skip the commas of the empty
            // green and blue fields, which toString writes together with red.
            in.read();
            in.read();
        }
        if ((out = readUntil(',', -1, in)) != null)
            switch (out.charAt(0)) {
            case 'C':
                wrapStyle = CHAR_WRAP;
                break;
            case 'T':
                wrapStyle = TRUNCATE;
                break;
            case 'W':
                wrapStyle = WORD_WRAP;
                break;
            default:
                // An unknown letter is reported and the previous value kept.
                System.out.println("Unknown wrap style: " + out);
            }
        if ((out = readUntil('}', -1, in)) != null)
            switch (out.charAt(0)) {
            case 'C':
                justifyStyle = CENTER;
                break;
            case 'F':
                justifyStyle = FILL;
                break;
            case 'L':
                justifyStyle = LEFT;
                break;
            case 'R':
                justifyStyle = RIGHT;
                break;
            default:
                System.out.println("Unknown justification style: " + out);
            }
        return this;
    }

}
