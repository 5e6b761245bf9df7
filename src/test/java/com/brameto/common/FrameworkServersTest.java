/*
 * Starts each framework server on a fixed local port from 19101 to 19107, talks to it through a
 * plain socket, and checks both the bytes sent back and the payloads the handler saw. Frames reach
 * the handler through a JsonProcessor wrapped around a RequestHandler, which records each payload
 * in the shared queue in arrival order. Bytes go both ways as ISO-8859-1, which maps each byte to
 * one char, so counts such as \3 and \0 can be written inside string literals. Each test stops its
 * own servers.
 */
package com.brameto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.common.PadFrameserver.PadFrameChannelManager;
import com.brameto.common.PadFrameserver.PadFrameServer;
import com.brameto.common.command.CommandParams;
import com.brameto.common.command.ICommand;
import com.brameto.common.command.WebCommandExecutor;
import com.brameto.common.delimiterserver.DelimiterChannelManager;
import com.brameto.common.delimiterserver.DelimiterServer;
import com.brameto.common.frameclient.connection.Channels;
import com.brameto.common.frameserver.FrameChannelHandler;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.common.frameserver.OctBFrameServer;
import com.brameto.common.frameserver.OneBFrameServer;
import com.brameto.common.frameserver.TwoBFrameServer;
import com.brameto.common.httpserver.HttpChannelManager;
import com.brameto.common.httpserver.HttpServer;
import com.brameto.common.jsonserver.JsonChannelHandler;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonserver.JsonServer;
import com.brameto.common.processor.JsonProcessor;
import com.brameto.common.processor.MessageProcessor;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.Test;

/**
 * Job S15: each framework server on 127.0.0.1 accepts a connection, hands each frame to the
 * caller's handler without its framing and frames what the handler writes back.
 */
public class FrameworkServersTest {

	/**
	 * Server threads fill this queue and the test thread reads it with a timeout, hence a blocking
	 * queue.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** Records each frame and answers it: a String by Channels.write, bytes by the manager. */
	private MessageProcessor answering(final ChannelManager manager, final Object answer) {
		return new JsonProcessor(new RequestHandler() {
			public void handleRequest(Channel channel, Object message) {
				received.add(new String((byte[]) message, StandardCharsets.ISO_8859_1));
				// A String answer goes out through Channels.write, as in the delimiter test. Byte
				// answers go through the manager, whose framing the counted tests check.
				if (answer instanceof String) {
					Channels.write(channel, (String) answer);
				} else {
					manager.commitResponse(channel, answer, false);
				}
			}

			public void onChannelConnected(Channel channel) {
			}

			public void onChannelDisconnected(Channel channel) {
			}
		}, manager);
	}

	private FrameChannelHandler answering(ChannelManager manager) {
		return new FrameChannelHandler(answering(manager, "ok".getBytes()));
	}

	/**
	 * readFully blocks until answerLength bytes have arrived, limited by the 5 s socket timeout,
	 * so answerLength must equal the exact framed answer.
	 */
	private String exchange(int port, String request, int answerLength) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			byte[] answer = new byte[answerLength];
			new DataInputStream(socket.getInputStream()).readFully(answer);
			return new String(answer, StandardCharsets.ISO_8859_1);
		}
	}

	private void assertReceived(String... frames) throws InterruptedException {
		for (String frame : frames) {
			// poll returns null after 5 s and the equality then fails, so a missing frame fails
			// the test instead of hanging it.
			assertEquals(frame, received.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void countedFramesLoseTheirCountInAndGetItOut() throws Exception {
		OneBFrameServer oneB = new OneBFrameServer("127.0.0.1", 19101, 1, 1, answering(FrameChannelManager.getInstance()));
		TwoBFrameServer twoB = new TwoBFrameServer("127.0.0.1", 19102, 1, 1, answering(FrameChannelManager.getInstance()));
		OctBFrameServer octB = new OctBFrameServer("127.0.0.1", 19103, 1, 1, answering(FrameChannelManager.getInstance()));
		PadFrameServer pad = new PadFrameServer("127.0.0.1", 19104, 1, 0, answering(PadFrameChannelManager.getInstance()));
		oneB.start();
		twoB.start();
		octB.start();
		pad.start();
		// One write carries two frames, count 3 then "abc" and count 2 then "de"; each is answered
		// with "\2ok", six bytes in all.
		assertEquals("\2ok\2ok", exchange(19101, "\3abc\2de", 6));
		assertReceived("abc", "de");
		// The two-byte count is high byte first, so "\0\3" means three bytes.
		assertEquals("\0\2ok", exchange(19102, "\0\3abc", 4));
		assertReceived("abc");
		// The eight-byte count is seven zero bytes followed by 3.
		assertEquals("\0\0\0\0\0\0\0\2ok", exchange(19103, "\0\0\0\0\0\0\0\3abc", 10));
		assertReceived("abc");
		// In this test the pad server's frames use the same two-byte count as TwoB's.
		assertEquals("\0\2ok", exchange(19104, "\0\3abc", 4));
		assertReceived("abc");
		oneB.stop();
		twoB.stop();
		octB.stop();
		pad.stop();
	}

	@Test
	public void textFramesLoseTheirEnderAndJsonAnswersGetALineEnd() throws Exception {
		DelimiterServer delimiter = new DelimiterServer("127.0.0.1", 19105, 1, 1, new FrameChannelHandler(answering(
				DelimiterChannelManager.getInstance(), "ok")));
		JsonServer json = new JsonServer("127.0.0.1", 19106, 1, 1, new JsonChannelHandler(answering(
				JsonChannelManager.getInstance(), "{}".getBytes())));
		delimiter.start();
		json.start();
		// A NUL ends each text frame: the handler gets "hi", and "ok" goes out with a NUL
		// appended.
		assertEquals("ok\0", exchange(19105, "hi\0", 3));
		assertReceived("hi");
		// The JSON server strips the CRLF from the request, and its "{}" answer ends with a single
		// "\n".
		assertEquals("{}\n", exchange(19106, "{\"ServiceName\":\"Echo\"}\r\n", 3));
		assertReceived("{\"ServiceName\":\"Echo\"}");
		delimiter.stop();
		json.stop();
	}

	@Test
	public void httpServerAnswersTheWebCommandExecutor() throws Exception {
		HttpServer http = new HttpServer("127.0.0.1", 19107, 1, 1, new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				// Echoes the request URI as the body, with Content-Length set so the client can
				// read the body whole.
				response.setContent(ChannelBuffers.wrappedBuffer(((HttpRequest) e.getMessage()).getUri().getBytes()));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());
				HttpChannelManager.getInstance().commitResponse(e.getChannel(), response, true);
			}
		});
		http.start();
		CommandParams.getInstance().init();
		assertTrue(WebCommandExecutor.getInstance().executeCmd(new ICommand() {
			public String getName() {
				return "QuerySlots";
			}

			// run returns true only when the server echoed the path and query exactly.
			public Boolean run(Object object) {
				try (CloseableHttpResponse response = WebCommandExecutor.getInstance().doHttpServiceByGet(
						new HttpGet("http://127.0.0.1:19107/slots?plat=1"))) {
					return "/slots?plat=1".equals(EntityUtils.toString(response.getEntity()));
				} catch (Exception ex) {
					return false;
				}
			}
		}));
		http.stop();
	}
}
