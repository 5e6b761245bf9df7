package com.brameto.common.utils;

/**
 * Reads numbers from frames.
 */
public class FrameUtils {

	private static class FrameUtilsHolder {
		private static final FrameUtils INSTANCE = new FrameUtils();
	}

	public static FrameUtils getInstance() {
		return FrameUtilsHolder.INSTANCE;
	}

	private FrameUtils() {
	}

	/**
	 * The unsigned big-endian short at position: bytes 0x01 0x02 give 258.
	 */
	public int getUnsignedShortBigEndian(int position, byte[] content) {
		// position + 1 must lie inside content. Masking stops sign extension: 0xFF 0xFF gives
		// 65535, not -1.
		return ((content[position] & 0xFF) << 8) | (content[position + 1] & 0xFF);
	}
}
