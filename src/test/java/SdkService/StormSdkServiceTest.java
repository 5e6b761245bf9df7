/*
 * Exercises the SDK end to end against local Python processes: one each for the remote service,
 * the log server and the box, all fed from one data file. One SDK instance is started before the
 * tests and shared by them. A test that closes it restarts it before returning, so the next test
 * finds it open. Helpers poll for conditions instead of sleeping for fixed times. Tests that
 * change the SDK's targets, through a system property or SDKPubVar, put the old values back in
 * finally blocks.
 */
package SdkService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EntityOrEnum.EntityCommonData;
import EntityOrEnum.HostAddress;

import com.google.gson.Gson;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SDK as a caller uses it, against the stand-ins in stubs/ and their stubs/sdk-data.json.
 * The SDK keeps its state per process, so one instance is shared and every test leaves one open.
 */
public class StormSdkServiceTest {
	private static final String APP = "storm-demo", SECRET = "storm-demo-secret";
	/** On the box and the remote; only on the remote; on neither. */
	private static final String BOX_BILL = "3100000000001", REMOTE_BILL = "3100000000002", NO_BILL = "3100000000003";
	/**
	 * CONFIG is the SDK's local cache file, which the tests read for BoxList and ConfigGlobalList.
	 * ZIP is where compressed old logs wait for upload.
	 */
	private static final File CONFIG = new File("StormSDK.config"), ZIP = new File("SDK_LOG/Zip");

	private static Process remote, box, logServer;
	private static File remoteOut, logOut;
	private static int remotePort, logPort;
	private static StormSdkService sdk;

	@BeforeClass
	public static void startStandInsAndSdk() throws Exception {
		// Deleting the cache first means the later wait on "BoxList=" passes only once this run's
		// SDK has written it.
		CONFIG.delete();
		remotePort = freePort();
		logPort = freePort();
		remoteOut = output();
		logOut = output();
		remote = stub(remoteOut, "stubs/sdk_remote.py", "" + remotePort, "stubs/sdk-data.json");
		logServer = stub(logOut, "stubs/sdk_logserver.py", "" + logPort, "stubs/sdk-data.json");
		box = stub(output(), "stubs/sdk_box.py", "stubs/sdk-data.json");
		// The box process gets no port argument, so its readiness is checked on port 8088
		// alongside the two chosen ports. Each wait ends when a TCP connect succeeds.
		for (int port : new int[] { remotePort, logPort, 8088 })
			await(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
		// The log upload target goes in as a system property and is set before the SDK starts.
		// Tests that change it restart the SDK afterwards.
		logServerAt(logPort, "/logserver/log.ashx");
		sdk = start(SECRET);
		await(() -> read(CONFIG).contains("BoxList="));
	}

	@AfterClass
	public static void stop() {
		for (Process p : new Process[] { remote, box, logServer })
			if (p != null)
				p.destroy();
		if (sdk != null)
			sdk.close();
	}

	@Test
	public void startLogsFetchesAndCachesListsAndUploadsStatus() throws Exception {
		assertTrue(new File("SDK_LOG/sdkLog.log").isFile());
		String config = read(CONFIG);
		assertTrue(config, config.contains("BoxList=[{\"deviceUid\":\"BOX-0001\",\"internalIp\":\"127.0.0.1\""));
		assertTrue(config, config.contains("ConfigGlobalList=[{\"configName\":\"billCodeRule\",\"configValue\":\"^[0-9]{13}$\""));
		await(() -> read(remoteOut).contains("status of storm-demo: {\"apiID\":\"storm-demo\""));
	}

	@Test
	public void getDataGivesTheValueOfAKnownBillCode() {
		assertEquals("true 021-A12", ask(BOX_BILL, false));
		assertTrue(sdk.GetDataByApiName("{\"billCode\":\"" + BOX_BILL + "\",\"dataType\":\"001\"}", new StringBuilder()));
	}

	@Test
	public void billCodeRuleAndEmptyRequestAreRejected() {
		// "ABC-1" fails the thirteen-digit billCodeRule from the cached config, so it is rejected
		// before any lookup.
		assertEquals("false 无效的单号", ask("ABC-1", false));
		StringBuilder out = new StringBuilder();
		// An empty body is refused, and the reason is written into out.
		assertFalse(sdk.GetDataByApiName("", out));
		assertEquals("无效的请求体", out.toString());
	}

	@Test
	public void boxIsAskedFirstThenRemoteUnlessEmptyMayDo() {
		// REMOTE_BILL is missing on the box, so its value comes from the remote. With canBeNull
		// set, the same bill succeeds with an empty value instead.
		assertEquals("true 010-B07", ask(REMOTE_BILL, false));
		assertEquals("true ", ask(REMOTE_BILL, true));
		assertEquals("false 数据为空", ask(NO_BILL, false));
	}

	@Test
	public void timeoutSettingIsInForceAndCloseKeepsTheDataService() throws Exception {
		HostAddress stormAddress = SDKPubVar.StormIPWithPort;
		String result;
		long elapsed;
		// This socket takes connections into its backlog but never answers, so the SDK's read runs
		// into the 300 ms timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sdk.SetRequestStormTimeOut(300);
			SDKPubVar.StormIPWithPort = new HostAddress("127.0.0.1", silent.getLocalPort());
			elapsed = System.currentTimeMillis();
			result = ask(REMOTE_BILL, false);
			elapsed = System.currentTimeMillis() - elapsed;
		} finally {
			SDKPubVar.StormIPWithPort = stormAddress;
			sdk.SetRequestStormTimeOut(1000);
		}
		assertTrue(result, result.startsWith("false java.net.SocketTimeoutException"));
		// The window allows 300 ms plus overhead, but it excludes the earlier 1000 ms setting.
		assertTrue("elapsed " + elapsed, elapsed >= 300 && elapsed < 900);

		sdk.close();
		restart(SECRET);
		// After close and restart there is exactly one thread of this class: close left it
		// running, and the new start added none.
		assertEquals(1, threads("DalraTix.BoxManage$1"));
		remoteBack();
	}

	@Test
	public void oldLogIsZippedThenUploadedAndDeletedOnlyOnOk() throws Exception {
		File old = new File("SDK_LOG/sdkLog.log.1");
		Files.writeString(old.toPath(), "an old log line\n");
		try {
			// Pointing uploads at the remote's /nolog path makes the upload fail, and the remote
			// prints "/nolog rejected".
			logServerAt(remotePort, "/nolog");
			restart(SECRET);
			await(() -> read(remoteOut).contains("/nolog rejected"));
			// Zipping removes the old log, but the single gz file stays in ZIP because the upload
			// was not accepted.
			assertFalse(old.exists());
			String[] zipped = ZIP.list();
			assertEquals(1, zipped.length);
			assertTrue(zipped[0], zipped[0].endsWith("_sdkLog.log.1.gz"));
		} finally {
			logServerAt(logPort, "/logserver/log.ashx");
		}
		// With the real log server back, a restart uploads the kept gz and empties ZIP, and the
		// log server's output names the file.
		restart(SECRET);
		await(() -> ZIP.list().length == 0);
		assertTrue(read(logOut).contains("_sdkLog.log.1.gz, "));
	}

	@Test
	public void configFallsBackToTheLocalFileWhenTheRemoteRefuses() throws Exception {
		Map<String, String> localRule = new HashMap<>();
		localRule.put("configName", "billCodeRule");
		localRule.put("configValue", "^LOCAL");
		try {
			// The instance is closed and its tasks have ended before SetLocalConfig runs, so no
			// task of the old instance is still running while the local file changes.
			sdk.close();
			awaitLogAndSyncStopped();
			SdkFunction.SetLocalConfig("ConfigGlobalList", List.of(localRule));
			// With a wrong secret the remote refuses, so the rules come from the local file.
			// BOX_BILL then fails the "^LOCAL" rule, while "LOCAL-7" passes it and fails later
			// with "invalid signature".
			sdk = start("not-the-secret");
			assertEquals("false 无效的单号", ask(BOX_BILL, false));
			assertEquals("false invalid signature", ask("LOCAL-7", false));
		} finally {
			restart(SECRET);
			remoteBack();
		}
	}

	/** Returns "<result> <value>" on success, else "<result> <outMessage>". */
	private static String ask(String billCode, boolean canBeNull) {
		StringBuilder out = new StringBuilder();
		boolean result = sdk.GetDataByApiName("{\"billCode\":\"" + billCode + "\",\"dataType\":\"001\",\"scene\":\"departure\"}", canBeNull, out);
		// On success, out holds EntityCommonData JSON and only its value is kept; on failure, out
		// is the message itself.
		return result + " " + (result ? new Gson().fromJson(out.toString(), EntityCommonData.class).getValue() : out);
	}

	private static StormSdkService start(String secret) throws Exception {
		// Emptying the global dictionary first stops the wait below from passing on the previous
		// instance's rules.
		SDKPubVar.setDicConfigGlobal(new HashMap<>());
		StormSdkService started = new StormSdkService(APP, secret, "127.0.0.1", remotePort);
		await(() -> SDKPubVar.getDicConfigGlobal().containsKey("billCodeRule"));
		return started;
	}

	private static void restart(String secret) throws Exception {
		sdk.close();
		awaitLogAndSyncStopped();
		sdk = start(secret);
	}

	private static void awaitLogAndSyncStopped() throws Exception {
		// Zero matching threads means the old instance's sync, zip and upload tasks have all
		// ended.
		await(() -> threads("SdkService.SyncDataTask", "Logger.ZipTask", "Logger.UploadTask") == 0);
	}

	/** A failed remote is left out until its state check passes again. */
	private static void remoteBack() throws Exception {
		await(() -> ask(REMOTE_BILL, false).equals("true 010-B07"));
	}

	private static void logServerAt(int port, String path) {
		System.setProperty("stormSdkLog.serverUrl", "http://127.0.0.1:" + port + path);
	}

	private static long threads(String... classPrefixes) {
		// The match is on the thread object's class name, so only threads that are instances of
		// those classes are counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(classPrefixes).anyMatch(p -> t.getClass().getName().startsWith(p))).count();
	}

	private static Process stub(File out, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "python3";
		System.arraycopy(args, 0, command, 1, args.length);
		// stdout and stderr both go to out, which the tests read to see what the process received.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
	}

	private static File output() throws Exception {
		File out = File.createTempFile("sdk-stand-in", ".out");
		out.deleteOnExit();
		return out;
	}

	/**
	 * The socket is closed before returning, so the port is known to be free only at that moment;
	 * the Python process binds it later.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static String read(File file) throws Exception {
		// A missing file reads as empty, so a wait on its content simply keeps polling.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a
		// condition that turned true during the last sleep still passes.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}
}
