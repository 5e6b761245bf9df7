package com.brameto.common.utils;

/**
 * String helpers.
 */
public class StringUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, without separators: {0x02, 0x1B} gives "021B"; null gives
	 * "".
	 */
	public static String byteToHexString(byte[] content) {
		if (content == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(content.length * 2);
		for (byte b : content) {
			// The masks keep negative bytes in range: (byte) 0xAB >> 4 is -6, and & 0x0F gives 10,
			// "A".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}
}
