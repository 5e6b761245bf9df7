package com.brameto.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Slot ids are read from PLC frames as unsigned big-endian shorts; frames are logged and filtered
 * as upper-case hex.
 */
public class FrameUtilsTest {

	@Test
	public void slotIdsAreUnsignedBigEndianAndFramesPrintAsHex() {
		byte[] frame = { 0x01, 0x02, 0x0F, (byte) 0xC8, (byte) 0x81 };
		assertEquals(0xC881, FrameUtils.getInstance().getUnsignedShortBigEndian(3, frame));
		assertEquals("01020FC881", StringUtil.byteToHexString(frame));
	}
}
