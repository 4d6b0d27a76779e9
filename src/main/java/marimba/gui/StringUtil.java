package marimba.gui;

import java.io.UnsupportedEncodingException;

/**
 * Converts text between the platform's default encoding and the encoding
 * of a widget.
 */
public class StringUtil {
    /**
     * Converts a string in the widget's encoding to the default encoding.
     */
    public static String convertToDefault(String str, String enc) {
	return convert(str, enc, System.getProperty("file.encoding"));
    }

    /**
     * Converts a string in the default encoding to the widget's encoding.
     */
    public static String convertFromDefault(String str, String enc) {
	return convert(str, System.getProperty("file.encoding"), enc);
    }

    /**
     * Converts a character in the default encoding to the widget's encoding.
     */
    public static char convertFromDefault(char ch, String enc) {
	String str = convertFromDefault(String.valueOf(ch), enc);
	// A character that converts to no characters, or to several, is kept as it was.
	return (str.length() == 1) ? str.charAt(0) : ch;
    }

    /**
     * Reads the characters of str, written in the from encoding, in the to encoding.
     */
    static String convert(String str, String from, String to) {
	// Null text, a null encoding, or the same encoding both ways returns str unchanged.
	if ((str == null) || (from == null) || (to == null) || from.equals(to)) {
	    return str;
	}
	try {
	    // Encodes with from and decodes those bytes as to; an encoding name that is not supported
	    // also returns str unchanged.
	    return new String(str.getBytes(from), to);
	} catch (UnsupportedEncodingException e) {
	    return str;
	}
    }
}
