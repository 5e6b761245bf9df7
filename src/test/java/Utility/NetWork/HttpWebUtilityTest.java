/*
 * Runs a JDK HTTP server on loopback to check how HttpWebUtility turns replies into error codes. A
 * 200 with no body and a 404 HTML page both count as connected but unsuccessful, with code 998. A
 * request sent after the server has stopped counts as not connected, with code 999.
 */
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
	public void emptyOrNonJsonReplyIs998AndNoConnectionIs999() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the headers with no body at all.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		byte[] page = "<html><body>Not Found</body></html>".getBytes();
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// This path does not match /missing, so the root context answers it.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/box/commonData";
		EntityResponse<String, String> response, notFound;
		try {
			response = HttpWebUtility.GetResponse(HttpWebUtility.CreatePostRequestObject(url, "{}"), String.class, String.class);
			notFound = HttpWebUtility.GetResponse(HttpWebUtility.CreatePostRequestObject(url.replace("/api/box/commonData", "/missing"), "{}"), String.class, String.class);
		} finally {
			server.stop(0);
		}
		assertTrue(response.connectSuccess);
		assertFalse(response.success);
		assertEquals("998", response.errorCode);
		assertFalse(notFound.success);
		assertEquals("998", notFound.errorCode);

		// After stop(0) nothing listens on the port, so the connection itself fails.
		response = HttpWebUtility.GetResponse(HttpWebUtility.CreatePostRequestObject(url, "{}"), String.class, String.class);
		assertFalse(response.connectSuccess);
		assertEquals("999", response.errorCode);
	}
}
