package com.obdevo.android;

import java.io.IOException;

/**
 * This class is like URL encode only for DB identifiers.
 * Everything that is not A-Z, a-z or 0-9 is encoded.
 * It is just easier to follow a specific rather than a general rule.
 * 
 * @see android.net.Uri
 */
public class IdEncoder {

	/**
     * Prevent instantiation
     */
    private IdEncoder() {
    }
    
	/**
	 * Append an encoded string to an appendable.
     * @param out - the appendable to have the encoded string added to.
     * @param in - the string to encode.
	 * @return The same appendable that was passed in: `out`
	 * @throws IOException - if writing to the appendable throws an IOException
	 */
	public static Appendable append(Appendable out, CharSequence in)
		throws IOException
	{
		// Each character that is not an ASCII letter or digit becomes "_" plus two hex digits per
		// byte, e.g. "a b" -> "a_20b". '_' itself is encoded as "_5F", so every "_" in the output
		// starts an escape.
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i); 
			if (isValid(c)) {
				out.append(c);
			} else {
				out.append(escape(c));
			}
		}
		return out;
	}

	/**
	 * Append an encoded string to a string builder.
     * @param out The string builder to append to.
     * @param in The string to encode.
     * @return The result string builder, the same as the one provided.
	 * @throws RuntimeException - if writing to the appendable throws an IOException
	 */
	public static StringBuilder append(StringBuilder out, CharSequence in)
	{
		try {
			append((Appendable)out, in);
		} catch (IOException e) {
			// StringBuilder does not throw IOException; this wrap only satisfies the checked
			// signature.
			throw new RuntimeException(e);
		}
		return out;
	}

	/**
	 * Encode the input string.
     * @param in The string to encode.
     * @return The encoded string.
	 * @throws RuntimeException - if writing to the appendable throws an IOException
	 */
	public static String encode(CharSequence in)
	{
		StringBuilder out = new StringBuilder();
		return append(out, in).toString();
	}

	/**
	 * Escape a character.
     * @param c - The character to escape.
	 * @return The escaped value.
	 * @throws IOException - if the system does not support UTF-8 (very unlikely).
	 */
	public static String escape(char c)
		throws IOException
	{
		String retval = "";
		// Characters above '~' are written as their UTF-8 bytes, each escaped: 'é' -> "_C3_A9".
		if (c > '~') {
			StringBuilder out = new StringBuilder();
			byte[] bytes = String.valueOf(c).getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				out.append(String.format("_%1$02X", 0xFF & bytes[i]));
			}
			retval = out.toString();
		} else {
			// At most 0x7E here, so one byte is enough: '-' -> "_2D".
			retval = String.format("_%1$02X", 0xFF & c);
		}
		return retval;
	}

	/**
	 * Is the character valid in a DB identifier for ObdeVo.
     * @param c - The character to check.
	 * @return true if the identifier is valid, else false.
	 */
	public static boolean isValid(char c)
	{
		boolean retval = false;
		// Covers 'A'..'Z' and '0'..'9'. The punctuation between '[' and '`' falls to the else
		// branch and fails the 'a'..'z' test.
		if (c <= 'Z') {
			retval = (c >= 'A' || (c >= '0' && c <= '9'));
		} else {
			retval = (c <= 'z' && c >= 'a');
		}
		return retval;
	}
}
