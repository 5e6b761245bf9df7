/*
 * Drives each job of the sorter server end to end against one server that RunningServer starts for
 * the class. Each test triggers a job through the simulated PLC socket, the monitor JSON channel
 * or the upstream text link. It then checks the replies, the PLC frames, the monitor events and
 * the database rows that job produces. The tests share static harness state (the upstream buffer,
 * autoAck, keepAlive and ServerParam.isCodeValid) and the server's singleton managers. No method
 * order is declared, so a test sets what it needs itself, and many clear the upstream buffer
 * before acting so that an older message cannot match.
 */
package com.brameto.server;

import static com.brameto.server.RunningServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.CountPacketOnExecutor;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.controllers.yunda.YundaCPModeManager;
import com.brameto.server.netclient.DefaultClientManager;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per job of the sorter server (S1-S14), against the server as ServerMain starts it.
 */
public class SorterJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		RunningServer.start();
	}

	/**
	 * Looks up the slot mapped from a PLC slot number for the local PLC address. s08 polls the
	 * returned object, so changes to the package count must show on it. s12 instead expects a
	 * different object after the slot file is read again.
	 */
	static FactualSlotInfo slot(int plcSlot) {
		return SlotManager.getInstance().getSlotInfoFromPLC(String.valueOf(plcSlot), "127.0.0.1");
	}

	@Test
	public void s01StartReadsSettingsAndStartsEverything() throws Exception {
		// Startup is confirmed by the banner captured from the server's output, then by the
		// upstream client authenticating.
		assertTrue(startOutput.contains("Simba Server has been Started!"));
		await("AUTH from the upstream client", () -> auths.get() > 0);
		assertEquals(9090, ServerManager.getInstance().getFrameServer().getInetSocketAddress().getPort());
		// These calls are made only so that the PLC and monitor channels must connect, and their
		// results are dropped.
		plc();
		monitor();
		// The connection is checked with a 2 s timeout and handed back to the pool, so later tests
		// do not find the pool short.
		Connection connection = SQLCommandExecutor.getInstance().getDbPool().getConnection();
		assertTrue(connection.isValid(2));
		SQLCommandExecutor.getInstance().getDbPool().releaseConnection(connection);
		// Every running background job is identified only by its thread name, so renaming a task
		// thread breaks this check.
		Set<String> threads = new HashSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			threads.add(thread.getName());
		}
		for (String task : new String[] { "Client-Net-Task", "Sorter-Status-Task", "Packet-On-Info-Task",
				"ReUpload-Sort-Result-Task", "Sorter-Info-Into-Database-Task", "Packet-On-Intercept-Task" }) {
			assertTrue(task, threads.contains(task));
		}
	}

	@Test
	public void s02PlcConnectsAndDisconnects() throws Exception {
		// Cleared so that the connect status read next comes from this new PLC and not from an
		// earlier link.
		upstream.clear();
		try (Plc other = new Plc()) {
			assertEquals("Welcome to connect to the server", new String(other.frames.take(), "UTF-8"));
			// On connect the status line ends with ",0,0,A".
			assertTrue(upstream("HE-").matches("HE-\\d+-S01:1,\\d{14},.*,0,0,A"));
		}
		// Status lines are read until one ends with ",1,1,A", skipping other HE- lines that may
		// arrive first. The loop has no bound of its own.
		String lost;
		do {
			lost = upstream("HE-");
		} while (!lost.endsWith(",1,1,A"));
		assertTrue(lost.matches("HE-\\d+-S01:1,\\d{14},.*,1,1,A"));
	}

	@Test
	public void s03ScanSendsSlotsToThePlat() throws Exception {
		Plc plc = plc();
		Monitor monitor = monitor();
		String barcode = barcode();
		// The scan is handled only with a valid licence (see
		// SorterRulesTest.scanIsDroppedWithoutValidLicence).
		ServerParam.isCodeValid = true;
		upstream.clear();
		sendUpstream("ST-" + barcode + ":1," + barcode + ",1,101|102,20240101120000");
		upstream("ACK-ST-" + barcode);
		// Both requested slots, 101|102, reach the PLC as the count 02 followed by 0001 and 0002.
		assertEquals("020104" + "01" + hex(code(barcode)) + "02" + "0001" + "0002" + "010d0a", hex(plc.expect(0x04)));
		assertTrue(monitor.expect("ScannedReceived").getString("content").contains(barcode));
		awaitValue("select id from tt_yunda_scanned_info where barcode=?", barcode);
	}

	@Test
	public void s04PacketOnWithoutSlotsAwaitsComplement() throws Exception {
		// A scan with no slots leaves the parcel waiting for a complement once it is on a car.
		String barcode = scan(barcode(), "");
		Monitor monitor = monitor();
		plc().send(0x03, one(1), two(7), code(barcode));
		assertTrue(monitor.expect("PacketOn").getString("content").contains("Barcode:" + barcode));
		// The car number 7 from the frame is stored with the prefix of the PLC's client name.
		assertEquals("S01-7", awaitValue("select carId from tt_yunda_packet_on where barcode=?", barcode));
		assertTrue(YundaCPModeManager.getInstance().ComplementListContainBarcode(barcode));
	}

	@Test
	public void s05PacketOffUploadsResultStoredAfterAck() throws Exception {
		String barcode = scan(barcode(), "101");
		FactualSlotInfo slot = slot(1);
		// The count is read before the drop so that the increment of exactly one can be checked.
		int count = Integer.parseInt(slot.getPackageNum());
		Monitor monitor = monitor();
		upstream.clear();
		plc().send(0x08, two(7), two(1), code(barcode), one(2));
		String result = upstream("SM-" + barcode + ":");
		// The result starts with the slot's current bag id, so it is read from the slot and
		// quoted.
		assertTrue(result, result.matches("SM-" + barcode + ":" + Pattern.quote(slot.getBindUUID()) + "," + barcode
				+ ",0,0,0,101,\\d{14},1,[^,]*,0,0,0,0,1,0,1,0,MES,0,\\d{14},null,3,2,20240101120000,7,0,0,0,1,2/2"));
		assertEquals(count + 1, Integer.parseInt(slot.getPackageNum()));
		assertEquals(101, monitor.expect("PacketOff").getInt("droppedSlotId"));
		// Flag 0 in both tables relies on the harness acknowledging the result.
		assertEquals("0", awaitValue("select uploadFlag from tt_yunda_packet_off where barcode=?", barcode));
		assertEquals("0", awaitValue("select uploadFlag from tt_yunda_packet_off_week where barcode=?", barcode));
	}

	@Test
	public void s06ReUploadSendsFlaggedRowsAgain() throws Exception {
		String barcode = barcode();
		// A row flagged 1 holds a prepared result text, and running the QuerySortResult command
		// directly must send that text back unchanged and then clear the flag.
		update("insert into tt_yunda_packet_off_week(barcode,uploadFlag,resultBuffer) values (?,1,?)", barcode,
				"SM-" + barcode + ":bag," + barcode);
		upstream.clear();
		assertTrue(SQLCommandExecutor.getInstance().executeCmd(CommandCreator.getInstance().createCommand("QuerySortResult", null)));
		upstream("SM-" + barcode + ":bag," + barcode);
		await("flag cleared", () -> "0".equals(value("select uploadFlag from tt_yunda_packet_off_week where barcode=?", barcode)));
	}

	@Test
	public void s07ComplementSendsSlotsByCar() throws Exception {
		String barcode = scan(barcode(), "");
		Plc plc = plc();
		Monitor monitor = monitor();
		// The parcel must be on a car before the complement arrives, so PacketOn is awaited first.
		plc.send(0x03, one(1), two(8), code(barcode));
		monitor.expect("PacketOn");
		upstream.clear();
		sendUpstream("CP:" + barcode + ",103,0");
		upstream("ACK-CP");
		// Slot 103 for car 8 reaches the PLC as car 0008, the code, count 01 and 0003.
		assertEquals("020107" + "0008" + hex(code(barcode)) + "01" + "0003" + "010d0a", hex(plc.expect(0x07)));
		assertEquals("success", awaitValue("select complementResult from tt_yunda_complement where barcode=?", barcode));

		// A complement for a barcode the server never saw is recorded as dropped.
		String unknown = barcode();
		sendUpstream("CP:" + unknown + ",103,0");
		upstream("ACK-CP");
		assertEquals("dropped", awaitValue("select complementResult from tt_yunda_complement where barcode=?", unknown));
	}

	@Test
	public void s08SlotPackLocksUploadsAndRenewsTheBag() throws Exception {
		Plc plc = plc();
		FactualSlotInfo slot = slot(2);
		// The expected count is taken before the drop, and the bag is read only after the drop is
		// counted.
		int count = Integer.parseInt(slot.getPackageNum()) + 1;
		plc.send(0x08, two(9), two(2), code(barcode()), one(1));
		await("the parcel counted", () -> Integer.parseInt(slot.getPackageNum()) == count);
		String bag = slot.getBindUUID();
		upstream.clear();
		plc.send(0x0F, two(2));
		// Packing PLC slot 2 reports slot 102 twice: a lock line with 1 and a bag line carrying
		// the old bag id and the parcel count.
		assertTrue(upstream("LC-").matches("LC-\\d{3}-S01:1,102,\\d{14}"));
		assertTrue(upstream("SB-").matches("SB-\\d{5}-S01:" + Pattern.quote(bag) + ",102,\\d{14}," + count + ",1,0"));
		awaitValue("select id from tt_yunda_slot_bind where bindUUID=?", bag);
		assertEquals("锁格", awaitValue("select slotFlag from tt_yunda_slot_pack where bindUUID=?", bag));
		// After the pack the slot holds a new bag id.
		assertNotEquals(bag, slot.getBindUUID());
	}

	@Test
	public void s09SlotUnlock() throws Exception {
		Plc plc = plc();
		String bag = slot(3).getBindUUID();
		upstream.clear();
		plc.send(0x25, two(3));
		// Unlocking sends the lock line with 2 instead of 1, and the bag's pack row is stored with
		// a package count of 0.
		assertTrue(upstream("LC-").matches("LC-\\d{3}-S01:2,103,\\d{14}"));
		assertEquals("0", awaitValue("select packageNum from tt_yunda_slot_pack where bindUUID=? and slotFlag='解锁'", bag));
	}

	@Test
	public void s10MachineStartAndClose() throws Exception {
		Plc plc = plc();
		Monitor monitor = monitor();
		upstream.clear();
		// Machine state 1 is reported upstream as 0 and state 2 as 1, each mirrored to the
		// monitor.
		plc.send(0x01, one(1));
		assertTrue(upstream("OW-").matches("OW-\\d+-S01:0,\\d{14}"));
		assertEquals("开机", monitor.expect("MachineStatus").getString("MachineStatus"));
		plc.send(0x01, one(2));
		assertTrue(upstream("OW-").matches("OW-\\d+-S01:1,\\d{14}"));
		assertEquals("关机", monitor.expect("MachineStatus").getString("MachineStatus"));
	}

	@Test
	public void s11PlcQueriesAreAnswered() throws Exception {
		Plc plc = plc();
		Monitor monitor = monitor();
		plc.send(0x12);
		// Queries 0x12 and 0x0B get fixed reply frames. A change in configured values would change
		// these expected hex strings.
		assertEquals("020112" + "01" + "0005" + "01" + "0006" + "010d0a", hex(plc.expect(0x12)));
		plc.send(0x0B);
		assertEquals("02010b" + "0006" + "01f4" + "03" + "010d0a", hex(plc.expect(0x0B)));
		plc.send(0x11);
		// The time reply carries an 8-byte big-endian millisecond value at offset 3. It must lie
		// within 5 s of the test clock.
		long time = ByteBuffer.wrap(plc.expect(0x11), 3, 8).getLong();
		assertTrue(Math.abs(System.currentTimeMillis() - time) < 5000);
		// A parcel status frame is not answered to the PLC. It only becomes a monitor event.
		plc.send(0x65, two(7), code("1234567890123"), one(3));
		assertEquals("Barcode:1234567890123, CarId:7, Status:3", monitor.expect("PacketStatus").getString("content"));
	}

	@Test
	public void s12PingAndReplacePackage() throws Exception {
		FactualSlotInfo before = slot(4);
		upstream.clear();
		sendUpstream("PING");
		upstream("PONG");
		sendUpstream("FB-7:replace");
		upstream("ACK-FB-7");
		// A replace message makes the server read the slot file again, which shows as a new slot
		// object.
		await("the slot file read again", () -> slot(4) != null && slot(4) != before);
	}

	@Test
	public void s13JsonServices() throws Exception {
		Plc plc = plc();
		Monitor monitor = monitor();
		monitor.send("{\"ServiceName\":\"Echo\"}");
		assertTrue(monitor.expect("Echo").has("Channel-Id"));
		monitor.send("{\"ServiceName\":\"CheckTime\"}");
		// CheckTime from the monitor makes the server send a time frame to the PLC.
		plc.expect(0x11);
		monitor.send("{\"ServiceName\":\"RenewTrashSlot\"}");
		monitor.expect("AckRenewTrashSlot");
		monitor.send("{\"ServiceName\":\"Nope\"}");
		assertEquals("unknown service : Nope", monitor.expect("Error").getString("Message"));
		// The date is formatted with the server's own format, so the CurrentDate field parses as
		// the server expects.
		String now = ServerManager.getInstance().getDateformat().format(new java.util.Date());
		monitor.send("{\"ServiceName\":\"RegisterNewCode\",\"CurrentDate\":\"" + now + "\",\"Data\":\"0123\"}");
		JSONObject status = monitor.expect("ExpireStatus");
		assertEquals("invalid code", status.getString("Message"));
		assertEquals(0, status.getInt("Status"));
		monitor.send("{\"ServiceName\":\"QueryExpireStatus\"}");
		status = monitor.expect("ExpireStatus");
		// The expected status follows whatever the licence flag holds at this moment, since other
		// tests change it.
		assertEquals(ServerParam.isCodeValid ? 1 : 0, status.getInt("Status"));

		// StartSortProcess drops the PLC connection and gives slot 1 a new bag.
		String bag = slot(1).getBindUUID();
		monitor.send("{\"ServiceName\":\"StartSortProcess\",\"clientIp\":\"127.0.0.1\",\"clientName\":\"S01\"}");
		assertEquals("S01", monitor.expect("StartSortProcess").getString("clientName"));
		await("the PLC disconnected", () -> plc.closed);
		assertNotEquals(bag, slot(1).getBindUUID());
	}

	@Test
	public void s14BackgroundTasks() throws Exception {
		Monitor monitor = monitor();
		// Heartbeat and status events arrive with no request, so they prove the periodic tasks
		// run.
		monitor.expect("SowWallHeartBeat");
		monitor.expect("SorterStatus");

		int connects = upstreamConnects.get();
		// Closing the link must lead to a new connection and to client status 1.
		upstreamLink.close();
		await("reconnect", () -> upstreamConnects.get() > connects && DefaultClientManager.getInstance().getClientStatus() == 1);
		// keepAlive is turned off and the last receive time is set 21 s back, so the silence check
		// must reconnect. The finally block turns keepAlive back on for later tests.
		keepAlive = false;
		try {
			int reconnects = upstreamConnects.get();
			SorterParameter.getInstance().setRecvMessageOverTime(System.currentTimeMillis() - 21000);
			await("reconnect after 20 s silence",
					() -> upstreamConnects.get() > reconnects && DefaultClientManager.getInstance().getClientStatus() == 1);
		} finally {
			keepAlive = true;
		}

		String counts = value("select count(*) from tt_yunda_packet_on_count");
		// Running the counting task directly must add rows to the count table.
		new CountPacketOnExecutor().run();
		assertNotEquals(counts, value("select count(*) from tt_yunda_packet_on_count"));

		String barcode = barcode();
		// A row dated 30 days back must fall outside the configured getBeforeDays() range, so
		// deletSortData removes it.
		update("insert into tt_yunda_scanned_info(barcode,recordDate) values (?, now() - interval 30 day)", barcode);
		assertTrue(SQLCommandExecutor.getInstance().executeCmd(CommandCreator.getInstance().createCommand("deletSortData",
				"tt_yunda_scanned_info|" + SorterParameter.getInstance().getBeforeDays())));
		assertNull(value("select id from tt_yunda_scanned_info where barcode=?", barcode));
	}
}
