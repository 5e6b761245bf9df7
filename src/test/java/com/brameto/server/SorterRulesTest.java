/*
 * Checks the rules the sorter jobs rest on, against the same RunningServer harness as
 * SorterJobsTest. These rules are frame validation, the complement's fallback slot, result upload
 * without ACK and the re-upload sweep, the OBR value clamp, the intercept time window, the bag id
 * format and the licence gate on scans. Tests that change shared switches (autoAck, intercept
 * mode, the MD5 flag) restore them in finally blocks so later tests see the defaults.
 */
package com.brameto.server;

import static com.brameto.server.RunningServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortInfoManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the sorter server's jobs rest on: frame checks, the complement's trash fallback, the
 * upload's ACK and sweep, the OBR clamp, the intercept window, the bag id and the licence gate.
 */
public class SorterRulesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		RunningServer.start();
	}

	@Test
	public void frameNotStarting0102DropsThePlc() throws Exception {
		try (Plc other = new Plc()) {
			// These bytes do not open a valid frame, so the server closes the socket. The only
			// frame the PLC may have got is the welcome text.
			other.sendRaw(0x01, 0x03, 0x0B);
			await("the PLC dropped", () -> other.closed);
			for (byte[] frame : other.frames) {
				assertEquals("Welcome to connect to the server", new String(frame, "UTF-8"));
			}
		}
	}

	@Test
	public void unknownCommandIsIgnored() throws Exception {
		Plc plc = plc();
		plc.frames.clear();
		plc.send(0x7F, two(1));
		// The pause lets the server handle the unknown command before the 0x0B query. An answered
		// query, no other frame and an open socket together show the command was ignored.
		Thread.sleep(300);
		plc.send(0x0B);
		plc.expect(0x0B);
		assertTrue(plc.frames.isEmpty());
		assertFalse(plc.closed);
	}

	@Test
	public void complementWithoutUsableSlotGoesToTrash() throws Exception {
		String barcode = scan(barcode(), "");
		Plc plc = plc();
		Monitor monitor = monitor();
		plc.send(0x03, one(1), two(8), code(barcode));
		monitor.expect("PacketOn");
		// A complement with no slot falls back to PLC slot 0005 and is recorded as noslot.
		sendUpstream("CP:" + barcode + ",,8");
		assertEquals("020107" + "0008" + hex(code(barcode)) + "01" + "0005" + "010d0a",
				hex(plc.expect(0x07)));
		assertEquals("noslot", awaitValue("select complementResult from tt_yunda_complement where barcode=?", barcode));
		upstream.clear();
		plc.send(0x08, two(8), two(5), code(barcode), one(1));
		String result = upstream("SM-" + barcode + ":");
		// A drop into that slot yields a result carrying 901 and ",0,8,VCS,".
		assertTrue(result, result.contains(",901,") && result.contains(",0,8,VCS,"));
	}

	@Test
	public void resultWithoutAckIsFlaggedAfter4sThenReUploaded() throws Exception {
		String barcode = scan(barcode(), "101");
		// With the harness not acknowledging, the result must be flagged 1 about 4 s after it was
		// sent. 3900 ms leaves slack for timer jitter.
		autoAck = false;
		try {
			upstream.clear();
			plc().send(0x08, two(7), two(1), code(barcode), one(1));
			upstream("SM-" + barcode + ":");
			long sent = System.currentTimeMillis();
			awaitValue("select id from tt_yunda_packet_off_week where barcode=? and uploadFlag=1", barcode);
			assertTrue(System.currentTimeMillis() - sent >= 3900);
		} finally {
			autoAck = true;
		}
		// The sweep then resends the flagged result, and the restored ACK clears the flag.
		assertTrue(SQLCommandExecutor.getInstance().executeCmd(CommandCreator.getInstance().createCommand("QuerySortResult", null)));
		upstream("SM-" + barcode + ":");
		await("flag cleared", () -> value("select id from tt_yunda_packet_off_week where barcode=? and uploadFlag=1", barcode) == null);
	}

	@Test
	public void obrOutside1To9IsSentAs6() throws Exception {
		String barcode = scan(barcode(), "102");
		upstream.clear();
		// An OBR value of 10 lies outside 1 to 9, so both OBR fields in the result are sent as 6.
		plc().send(0x08, two(7), two(2), code(barcode), one(10));
		String result = upstream("SM-" + barcode + ":");
		assertTrue(result, result.contains(",3,6,20240101120000,") && result.endsWith(",6/2"));
	}

	@Test
	public void interceptOnlyBetween15DaysAndBeforeHoursAgo() throws Exception {
		String recent = barcode();
		String ancient = barcode();
		String old = barcode();
		// Parcels were first seen 1 hour, 16 days and 3 hours ago. With intercept mode on, only
		// the 3-hour one may be flagged: 16 days is past the 15-day limit, and 1 hour is inside
		// the recent hours that are excluded.
		String sql = "insert into tt_yunda_packet_on(barcode,recordDate) values (?, now() - interval ? hour)";
		update(sql, recent, 1);
		update(sql, ancient, 16 * 24);
		update(sql, old, 3);
		SorterParameter.getInstance().setInterceptMode(true);
		try {
			for (String barcode : new String[] { recent, ancient, old }) {
				scan(barcode, "101");
				Monitor monitor = monitor();
				plc().send(0x03, one(1), two(5), code(barcode));
				monitor.expect("PacketOn");
			}
		} finally {
			SorterParameter.getInstance().setInterceptMode(false);
		}
		SortInfo oldInfo = SortInfoManager.getInstance().getSortInfoFromPLC(old);
		await("the old parcel intercepted", () -> oldInfo.getInterceptFlag() == 1);
		assertEquals(0, SortInfoManager.getInstance().getSortInfoFromPLC(recent).getInterceptFlag());
		assertEquals(0, SortInfoManager.getInstance().getSortInfoFromPLC(ancient).getInterceptFlag());
	}

	@Test
	public void bagIdIsMd5OnlyWhenConfigured() throws Exception {
		SorterParameter parameter = SorterParameter.getInstance();
		// The configured flag is saved and restored, since the bag id format for all later slots
		// depends on it.
		boolean configured = parameter.isBagIdMd5Flag();
		try {
			parameter.setBagIdMd5Flag(false);
			// Without MD5 the id is client, slot and a 17-digit time stamp. With MD5 it is 32
			// lowercase hex digits.
			assertTrue(SlotManager.getInstance().createSlotBindUUID("S01", "101").matches("S01-101-\\d{17}"));
			parameter.setBagIdMd5Flag(true);
			assertTrue(SlotManager.getInstance().createSlotBindUUID("S01", "101").matches("[0-9a-f]{32}"));
		} finally {
			parameter.setBagIdMd5Flag(configured);
		}
	}

	@Test
	public void scanIsDroppedWithoutValidLicence() throws Exception {
		String barcode = barcode();
		ServerParam.isCodeValid = false;
		upstream.clear();
		sendUpstream("ST-" + barcode + ":1," + barcode + ",1,101,20240101120000");
		List<String> seen = new ArrayList<String>();
		// Each PING/PONG round acts as a barrier. Upstream lines stepped over before PONG are
		// gathered from skipped, and the scan's ACK must not be among them.
		for (int i = 0; i < 2; i++) {
			sendUpstream("PING");
			upstream("PONG");
			seen.addAll(skipped);
		}
		assertFalse(seen.toString(), seen.contains("ACK-ST-" + barcode));
		assertNull(SortInfoManager.getInstance().getSortInfoFromPLC(barcode).getDataObj());
		assertNull(value("select id from tt_yunda_scanned_info where barcode=?", barcode));
	}
}
