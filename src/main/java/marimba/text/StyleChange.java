package marimba.text;

import java.awt.Color;
import java.awt.Font;

/**
 StyleChange is a set of changes to a font

 */
public final class StyleChange {
    /**
     The new font family .. may be null
     */
    public FontFamily family;

    /**
     The accumulated new font face.
     fontFaceAdd adds the font bits
     fontFaceDel removes the font bits
     */
    public short fontFaceAdd, fontFaceDel;

    /**
     The font size.
     if setSize == true, then this sets the size
     if setSize == false, then this adds the size
     */
    public short fontSize;

    public boolean setSize;

    /**
     Any additional color changes.
     If color is null, then this color is not changed
     */
    public Color color;

    /**
     Create an empty style change
     */
    public StyleChange() {
    }

    /**
     * A plain font clears bold and italic; otherwise only its set bits are added. The size is
     * absolute.
     */
    public StyleChange(Font f) {
        if (f.isPlain())
            makePlain();
        else {
            if (f.isItalic())
                makeItalic();
            if (f.isBold())
                makeBold();
        }
        setSize = true;
        fontSize = (short) f.getSize();
    }

    public StyleChange(Color c) {
        color = c;
    }

    public StyleChange setColor(Color c) {
        color = c;
        return this;
    }

    public StyleChange changeFontSize(int fSize) {
        fontSize = (short) fSize;
        setSize = false;
        return this;
    }

    /**
     Apply the changes to the existing Style
     */
    Style makeStyleFrom(Style defS) {
        Style list = (Style) defS.clone();
        if (family != null)
            list.family = family;
        // Deletes apply before adds, so a bit in both ends up set: face 3 with del 3 and add 2
        // gives 2.
        list.fontFace = (list.fontFace & ~fontFaceDel) | fontFaceAdd;
        // Size 0 means unchanged in either mode, and an absolute size must be positive.
        if (fontSize != 0) {
            if (setSize) {
                if (fontSize > 0)
                    list.fontSize = fontSize;
            } else {
                // Relative change: 12 + (-4) gives 8, while 12 + (-14) gives -2, which falls back
                // to the base size 12.
                list.fontSize += fontSize;
                if (list.fontSize <= 0)
                    list.fontSize = defS.fontSize;
            }
        }
        if (color != null)
            list.color = color;
        return list;
    }

    /**
     For text, turn off the bold and italic
     */
    public StyleChange makePlain() {
        fontFaceDel = Font.BOLD | Font.ITALIC;
        return this;
    }

    /**
     Set the font family
     */
    public StyleChange setFamily(FontFamily ff) {
        family = ff;
        return this;
    }

    /**
     Set the bold flag
     */
    public StyleChange makeBold() {
        fontFaceAdd |= Font.BOLD;
        return this;
    }

    /**
     Set the italic flag
     */
    public StyleChange makeItalic() {
        fontFaceAdd |= Font.ITALIC;
        return this;
    }

    /**
     Set the embossed flag
     */
    public StyleChange makeEmbossed() {
        // Style.getFont keeps only the low two face bits, so this bit does not select a device
        // font.
        fontFaceAdd |= (1 << 2);
        return this;
    }

}
