package Utility.NetWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import EntityOrEnum.EntityResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class HttpWebUtilityTest {

	@Test
	public void emptyReplyIs998AndNoConnectionIs999() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/box/commonData";
		EntityResponse<String, String> response;
		try {
			response = HttpWebUtility.GetResponse(HttpWebUtility.CreatePostRequestObject(url, "{}"), String.class, String.class);
		} finally {
			server.stop(0);
		}
		assertTrue(response.connectSuccess);
		assertFalse(response.success);
		assertEquals("998", response.errorCode);

		response = HttpWebUtility.GetResponse(HttpWebUtility.CreatePostRequestObject(url, "{}"), String.class, String.class);
		assertFalse(response.connectSuccess);
		assertEquals("999", response.errorCode);
	}
}
