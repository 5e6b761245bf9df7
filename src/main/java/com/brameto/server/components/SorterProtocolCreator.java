package com.brameto.server.components;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.SortInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Builds the frames sent to the PLC: REPLY_HEADER, the command, its content, a one-byte serial
 * and REPLY_ENDER. Numbers are big-endian, a barcode is PROTOCOL_BARCODE_LENGTH ASCII characters
 * padded with spaces.
 */
public class SorterProtocolCreator {

	private static class SorterProtocolCreatorHolder {
		private static final SorterProtocolCreator INSTANCE = new SorterProtocolCreator();
	}

	private static final Logger logger = Logger.getLogger(SorterProtocolCreator.class);

	/**
	 * Every frame carries serial 0x01.
	 */
	private static final byte[] SERIAL_NUMBER = { 0x01 };

	public static SorterProtocolCreator getInstance() {
		return SorterProtocolCreatorHolder.INSTANCE;
	}

	private SorterProtocolCreator() {
	}

	public void init() {
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger), "SorterProtocolCreator initialize successfully", LogTask.DEBUG));
	}

	/**
	 * Command 0x04, the slots of a scanned parcel for its plat: plat (1), barcode (13), slot count
	 * (1), slots (2 each).
	 */
	public byte[] createSortInfoWithPlat(SortInfo sortInfo) {
		// Three slots give 1 + 13 + 1 + 3 * 2 = 21 content bytes.
		ByteBuffer content = ByteBuffer.allocate(1 + CommonDefines.PROTOCOL_BARCODE_LENGTH + 1
				+ sortInfo.getSlotsList().size() * CommonDefines.PROTOCOL_SLOT_BUFFER_SIZE);
		// The plat id must be decimal, or parseInt throws NumberFormatException. Only the low byte
		// is kept, so 258 is sent as 2.
		content.put((byte) Integer.parseInt(sortInfo.getPlatId()));
		putBarcodeAndSlots(content, sortInfo);
		return createReplyFrame(CommonDefines.COMMAND_0X04_SCANNED_BARCODE, content.array());
	}

	/**
	 * Command 0x07, the complemented slots of a parcel on a car: car (2), barcode (13), slot count
	 * (1), slots (2 each). The car number is the part of the car id after the machine name.
	 */
	public byte[] createSortInfoWithCarID(SortInfo sortInfo) {
		ByteBuffer content = ByteBuffer.allocate(CommonDefines.PROTOCOL_CAR_ID_SIZE + CommonDefines.PROTOCOL_BARCODE_LENGTH
				+ 1 + sortInfo.getSlotsList().size() * CommonDefines.PROTOCOL_SLOT_BUFFER_SIZE);
		String carId = sortInfo.getCarId();
		// "M1-0042" gives 42. Without a '-' the whole id is parsed. The short keeps the low 16
		// bits, so 70000 is sent as 4464.
		content.putShort((short) Integer.parseInt(carId.substring(carId.lastIndexOf('-') + 1)));
		putBarcodeAndSlots(content, sortInfo);
		return createReplyFrame(CommonDefines.COMMAND_0X07_CARID_SORT_INFO_COMMAND, content.array());
	}

	/**
	 * Wraps content into a frame to the PLC.
	 */
	public byte[] createReplyFrame(byte command, byte[] content) {
		// A 21-byte content gives a frame of header + 1 + 21 + 1 + ender bytes.
		ByteBuffer replyBuffer = ByteBuffer.allocate(CommonDefines.REPLY_HEADER.length + 1 + content.length
				+ SERIAL_NUMBER.length + CommonDefines.REPLY_ENDER.length);
		replyBuffer.put(CommonDefines.REPLY_HEADER);
		replyBuffer.put(command);
		replyBuffer.put(content);
		replyBuffer.put(SERIAL_NUMBER);
		replyBuffer.put(CommonDefines.REPLY_ENDER);
		// array() is the whole frame, because the buffer was allocated to exactly that size.
		return replyBuffer.array();
	}

	/**
	 * The system time as TIME_STAMP_LENGTH_LONG bytes: milliseconds since 1970-01-01 UTC.
	 */
	public byte[] createSystemTimeToBuffer() {
		// putLong needs at least 8 bytes, or it throws BufferOverflowException.
		return ByteBuffer.allocate(CommonDefines.TIME_STAMP_LENGTH_LONG).putLong(System.currentTimeMillis()).array();
	}

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public String getMd5Val(String text) {
		return DigestUtils.md5Hex(text);
	}

	private void putBarcodeAndSlots(ByteBuffer content, SortInfo sortInfo) {
		byte[] barcode = new byte[CommonDefines.PROTOCOL_BARCODE_LENGTH];
		Arrays.fill(barcode, (byte) ' ');
		byte[] barcodeBytes = sortInfo.getBarcode().getBytes(StandardCharsets.US_ASCII);
		// A barcode longer than 13 bytes is cut off. A character outside ASCII becomes '?'.
		System.arraycopy(barcodeBytes, 0, barcode, 0, Math.min(barcodeBytes.length, barcode.length));
		content.put(barcode);
		List<Integer> slots = sortInfo.getSlotsList();
		// Only the low eight bits of the slot count are written.
		content.put((byte) slots.size());
		for (Integer slot : slots) {
			// Slot 300 is written as 0x01 0x2C.
			content.putShort(slot.shortValue());
		}
	}

}
