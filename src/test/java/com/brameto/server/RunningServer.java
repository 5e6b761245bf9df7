/*
 * Starts the whole sorter server once per JVM and gives the tests the peers it talks to. Daemon
 * threads accept the upstream link, split its STX/ETX bytes into text frames, ack SM frames while
 * autoAck is set and send PING while keepAlive is set. Tests read what the server sent through
 * helpers that scan a queue, skip unmatched items and fail after ten seconds. The PLC and monitor
 * connections are cached and reused. JDBC helpers read and change the database directly.
 */
package com.brameto.server;

import static org.junit.Assert.fail;

import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.server.netclient.DefaultClientManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The sorter server started once per JVM, as ServerMain starts it, with the etc/ settings; an
 * upstream system on 127.0.0.1:9092 that frames with STX/ETX, pings every 5 s and acknowledges
 * each SM; one PLC and one monitor connection shared by the tests.
 */
final class RunningServer {

	interface Body {
		void run() throws Exception;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Holds every framed text from the server in arrival order; tests clear it before an exchange
	 * they want to read.
	 */
	static final BlockingQueue<String> upstream = new LinkedBlockingQueue<String>();
	/** The frames passed over by the last {@link #upstream(String)}. */
	static final List<String> skipped = new ArrayList<String>();
	/**
	 * Together with auths, lets tests see reconnects and repeated AUTH:SORT-S01 frames.
	 */
	static final AtomicInteger upstreamConnects = new AtomicInteger();
	static final AtomicInteger auths = new AtomicInteger();
	/**
	 * These flags are volatile because tests set them while daemon threads read them.
	 */
	static volatile boolean autoAck = true;
	static volatile boolean keepAlive = true;
	/**
	 * Holds the latest accepted link; a reconnect replaces it, so sendUpstream writes to the
	 * newest one.
	 */
	static volatile Socket upstreamLink;
	static String startOutput;

	/**
	 * Seeded from the clock, so barcodes differ from those of earlier runs as long as the clock
	 * moves forward; each call adds one.
	 */
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private static boolean started;
	private static Plc plc;
	private static Monitor monitor;

	private RunningServer() {
	}

	/**
	 * synchronized, with started set before any work, so repeated or concurrent calls start the
	 * server once; after a failed init, later calls still return early.
	 */
	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// Binding before the server initialises means its upstream client finds a listener on 9092
		// from its first attempt.
		final ServerSocket listener = new ServerSocket(9092, 5, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				Socket link = listener.accept();
				upstreamLink = link;
				upstreamConnects.incrementAndGet();
				daemon(() -> readUpstream(link));
			}
		});
		daemon(() -> {
			while (true) {
				Thread.sleep(5000);
				if (keepAlive) {
					sendUpstream("PING");
				}
			}
		});
		PrintStream out = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// System.out is swapped only during init, so startOutput holds exactly what init printed;
		// it is then echoed to the real stream.
		System.setOut(new PrintStream(copy, true, "UTF-8"));
		try {
			ServerManager.getInstance().setRunMode("verbose");
			ServerManager.getInstance().init();
		} finally {
			System.setOut(out);
		}
		startOutput = copy.toString("UTF-8");
		out.print(startOutput);
		// start returns only once the client manager reports status 1.
		await("the upstream link", () -> DefaultClientManager.getInstance().getClientStatus() == 1);
	}

	static void daemon(Body body) {
		// Any exception, usually a closed socket, ends the thread silently, so a dead reader shows
		// only as missing frames or a set closed flag.
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Exception ex) {
				// the connection ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static void await(String what, Check check) throws Exception {
		// Ten-second deadline with 50 ms between checks; the check always runs at least once.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** A new 13-digit barcode. */
	static String barcode() {
		return String.valueOf(serial.incrementAndGet());
	}

	private static void readUpstream(Socket link) throws Exception {
		InputStream in = link.getInputStream();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// STX 0x02 discards whatever has been gathered and starts a frame; ETX 0x03 ends it; any
		// other byte is kept.
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (b == 0x02) {
				frame.reset();
			} else if (b != 0x03) {
				frame.write(b);
			} else {
				String text = frame.toString("UTF-8");
				if (text.startsWith("AUTH:SORT-S01")) {
					auths.incrementAndGet();
				}
				upstream.offer(text);
				if (autoAck && text.startsWith("SM-")) {
					// The ack names the part before the first colon, so "SM-123:..." gets
					// "ACK-SM-123".
					sendUpstream("ACK-" + text.substring(0, text.indexOf(':')));
				}
			}
		}
	}

	/**
	 * synchronized so the ping thread and the tests never interleave the bytes of two frames.
	 */
	static synchronized void sendUpstream(String text) throws Exception {
		await("the upstream link", () -> upstreamLink != null && !upstreamLink.isClosed());
		OutputStream out = upstreamLink.getOutputStream();
		out.write(0x02);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.write(0x03);
		out.flush();
	}

	/** The next frame from the server starting with prefix; the ones before it go to skipped. */
	static String upstream(String prefix) throws Exception {
		skipped.clear();
		long end = System.currentTimeMillis() + 10000;
		// The remaining time shrinks with each poll; once it runs out, poll returns null and the
		// loop ends in fail.
		for (String text; (text = upstream.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (text.startsWith(prefix)) {
				return text;
			}
			skipped.add(text);
		}
		fail("no upstream frame " + prefix + ", got " + skipped);
		return null;
	}

	/** Scans a parcel at plat 1 upstream, with the licence in force; returns the upstream id. */
	static String scan(String barcode, String slots) throws Exception {
		Plc plc = plc();
		// The server runs in this JVM, so the flag is set directly.
		ServerParam.isCodeValid = true;
		// Clearing the queue keeps an older ACK from being taken as this scan's.
		upstream.clear();
		sendUpstream("ST-" + barcode + ":1," + barcode + ",1," + slots + ",20240101120000");
		upstream("ACK-ST-" + barcode);
		plc.expect(0x04);
		return barcode;
	}

	/** The shared PLC connection, the only one the frame server holds. */
	static synchronized Plc plc() throws Exception {
		// A new Plc replaces one whose reader thread has stopped.
		if (plc == null || plc.closed) {
			plc = new Plc();
			plc.frames.poll(10, TimeUnit.SECONDS); // the welcome text
		}
		// Waits until the frame server counts exactly one channel, so a closed earlier PLC no
		// longer counts.
		await("one PLC channel", () -> FrameChannelManager.getInstance().getChannelCount() == 1);
		return plc;
	}

	static synchronized Monitor monitor() throws Exception {
		if (monitor == null) {
			monitor = new Monitor();
			// the Echo comes back once the server lists this monitor
			monitor.send("{\"ServiceName\":\"Echo\"}");
			monitor.expect("Echo");
		}
		// Cleared on every call, so a test sees only messages that arrive after it asked for the
		// monitor.
		monitor.lines.clear();
		return monitor;
	}

	static byte[] one(int value) {
		return new byte[] { (byte) value };
	}

	static byte[] two(int value) {
		// High byte first, so two(300) gives 01 2C.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	static byte[] code(String barcode) {
		// Left-justified and padded with spaces to 13 characters; a longer barcode is kept whole,
		// not cut.
		return String.format("%-13s", barcode).getBytes(StandardCharsets.US_ASCII);
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two lower-case hex digits per byte.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** A PLC: frames preceded by a one-byte count, PLC frames start 01 02 command. */
	static final class Plc implements AutoCloseable {
		final Socket socket;
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		volatile boolean closed;

		Plc() throws Exception {
			socket = new Socket("127.0.0.1", 9090);
			daemon(() -> {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						// The count byte is read unsigned, so 0 to 255, and it does not count
						// itself.
						byte[] frame = new byte[in.readUnsignedByte()];
						in.readFully(frame);
						frames.offer(frame);
					}
				} finally {
					closed = true;
				}
			});
		}

		void sendRaw(int first, int second, int command, byte[]... fields) throws Exception {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(new byte[] { 0, (byte) first, (byte) second, (byte) command });
			for (byte[] field : fields) {
				frame.write(field);
			}
			byte[] bytes = frame.toByteArray();
			// The placeholder first byte becomes the length of the rest: send(0x0B) with no fields
			// gives 03 01 02 0B.
			bytes[0] = (byte) (bytes.length - 1);
			socket.getOutputStream().write(bytes);
		}

		void send(int command, byte[]... fields) throws Exception {
			sendRaw(0x01, 0x02, command, fields);
		}

		/** The next frame 02 01 command, others passed over. */
		byte[] expect(int command) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			for (byte[] f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				// Server frames carry 02 01 before the command, the reverse of send's 01 02.
				// Length above 3 requires a byte after the command, and unmatched frames are
				// dropped.
				if (f.length > 3 && f[0] == 0x02 && f[1] == 0x01 && f[2] == command) {
					return f;
				}
			}
			fail("no frame " + command + " to the PLC");
			return null;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/** A monitor: one JSON text per line both ways. */
	static final class Monitor {
		final Socket socket;
		final BlockingQueue<JSONObject> lines = new LinkedBlockingQueue<JSONObject>();

		Monitor() throws Exception {
			socket = new Socket("127.0.0.1", 9091);
			daemon(() -> {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					// Each line must be a whole JSON object; a line that fails to parse ends the
					// reader thread.
					lines.offer(new JSONObject(line));
				}
			});
		}

		void send(String json) throws Exception {
			socket.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
		}

		/** The next message of that ServiceName, others passed over. */
		JSONObject expect(String serviceName) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			for (JSONObject o; (o = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (serviceName.equals(o.optString("ServiceName"))) {
					return o;
				}
			}
			fail("no " + serviceName + " to the monitor");
			return null;
		}
	}

	static Connection db() throws Exception {
		// Opens a new connection on each call; callers close it with try-with-resources.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/simba", "root", "");
	}

	static void update(String sql, Object... args) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// Binds the args in order from index 1, and setObject picks the SQL type from each
				// Java type.
				st.setObject(i + 1, args[i]);
			}
			st.executeUpdate();
		}
	}

	/** The first column of the query's first row, or null when there is none. */
	static String value(String sql, Object... args) throws Exception {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Waits until the query gives a row and returns its first column. */
	static String awaitValue(String sql, Object... args) throws Exception {
		String[] found = new String[1];
		// The one-element array lets the lambda pass the value it found back out; the SQL text
		// also serves as the wait's description.
		await(sql, () -> (found[0] = value(sql, args)) != null);
		return found[0];
	}
}
