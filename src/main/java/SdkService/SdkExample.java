package SdkService;

/**
 * Example: asks the SDK for data from the stand-ins in stubs/ (remote data server on
 * 127.0.0.1:8089, box on 8088, log server on 8090) and closes it.
 */
public class SdkExample {
	public static void main(String[] args) throws InterruptedException {
		// Only set when no value came with -D on the command line.
		if (System.getProperty("stormSdkLog.serverUrl") == null)
			System.setProperty("stormSdkLog.serverUrl", "http://127.0.0.1:8090/logserver/log.ashx");
		StormSdkService sdk = new StormSdkService("storm-demo", "storm-demo-secret", "127.0.0.1", 8089);
		// The box list and the bill code rule arrive from the remote data server just after start.
		Thread.sleep(1000);

		// A numeric bill code, a non-numeric one and an empty request.
		String[] requests = {
				"{\"billCode\":\"3100000000001\",\"dataType\":\"001\",\"scene\":\"departure\"}",
				"{\"billCode\":\"ABC-1\",\"dataType\":\"001\",\"scene\":\"departure\"}",
				"" };
		for (String request : requests) {
			StringBuilder outMessage = new StringBuilder();
			// The call writes its message into outMessage and returns whether it succeeded.
			boolean result = sdk.GetDataByApiName(request, outMessage);
			System.out.println("request '" + request + "' -> " + result + ", outMessage: " + outMessage);
		}
		// Closed before System.exit so the SDK can shut down its own work first.
		sdk.close();
		// The data service's threads stay for a next instance; the example ends the process at once.
		System.exit(0);
	}
}
