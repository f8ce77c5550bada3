import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** HTTP through Handler and HttpFetcher against servers on 127.0.0.1, and SMS delivery to the engine. */
public class NetworkTest {
	static HttpServer server;
	static ServerSocket silent; // its backlog completes connections, nothing ever answers
	static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		CommandInterpreter.memoryBytes = new byte[65536];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies "METHOD:X-Test header:request body", 201 to a POST, with an X-Reply header.
		server.createContext("/echo", ex -> {
			String text = ex.getRequestMethod() + ":" + ex.getRequestHeaders().getFirst("X-Test") + ":"
					+ new String(readAll(ex.getRequestBody()), "UTF-8");
			reply(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, text);
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", base + "/echo");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop(0);
		silent.close();
	}

	static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.getResponseHeaders().add("X-Reply", "yes");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	/** Waits (at most 8 s) until the handler is idle and has its result. */
	static void await(Handler h, boolean expectResult) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while ((h.isBusy() || expectResult && h.getResultCode() == -1) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("request still running", h.isBusy());
	}

	static String header(Handler h, String name) {
		for (int i = 0; i < h.getHeaderCount(); i++)
			if (name.equalsIgnoreCase(h.getHeaderName(i)))
				return h.getHeaderValue(i);
		return null;
	}

	@Test
	public void getReturnsStatusHeadersAndBody() throws Exception {
		Handler h = new Handler();
		assertEquals(1, h.startGet(3, base + "/echo", 0, 0));
		await(h, true);
		assertEquals(200, h.getResultCode());
		assertEquals("yes", header(h, "X-Reply"));
		assertEquals("GET:null:", new String(h.responseBody, "UTF-8"));
	}

	@Test
	public void postSendsHeaderAndMemoryBodyIntoMemory() throws Exception {
		Handler h = new Handler();
		byte[] body = "a=1&b=2".getBytes("UTF-8");
		System.arraycopy(body, 0, CommandInterpreter.memoryBytes, 100, body.length);
		h.addHeader("X-Test", "hello world");
		assertEquals(1, h.startPost(4, base + "/echo", 100, body.length, 1000, 64));
		await(h, true);
		assertEquals(201, h.getResultCode());
		assertEquals("yes", header(h, "X-Reply"));
		String expected = "POST:hello+world:a=1&b=2";
		assertEquals(expected, new String(CommandInterpreter.memoryBytes, 1000, expected.length(), "UTF-8"));
		assertEquals(0, CommandInterpreter.memoryBytes[1000 + expected.length()]);
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		Handler h = new Handler();
		h.startGet(5, base + "/moved", 0, 0);
		await(h, true);
		assertEquals(200, h.getResultCode());
		assertEquals("GET:null:", new String(h.responseBody, "UTF-8"));
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		Handler h = new Handler();
		h.timeoutMillis = 1500;
		long start = System.currentTimeMillis();
		h.startGet(6, "http://127.0.0.1:" + silent.getLocalPort() + "/", 0, 0);
		await(h, false);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// reset() leaves the handler idle with pendingReset: poll reports 30 and there is no status
		assertEquals(30, h.poll(6));
		assertEquals(-1, h.getResultCode());
	}

	@Test
	public void fetcherGetsLocalUrl() throws Exception {
		HttpFetcher f = HttpFetcher.getInstance();
		f.ensureStarted();
		assertEquals(0, f.request(base + "/echo", null));
		long end = System.currentTimeMillis() + 8000;
		while (f.isBusy() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(200, f.getResponseCode());
		assertEquals("GET:null:", new String((byte[]) f.getResult(), "UTF-8"));
	}

	@Test
	public void smsReachesReceivedMessages() throws Exception {
		Engine.onScriptLoaded(); // opens the receive connection on the default port 5000
		MessageConnection out = (MessageConnection) Connector.open("sms://+15550100:5000");
		TextMessage m = (TextMessage) out.newMessage(MessageConnection.TEXT_MESSAGE);
		m.setPayloadText("hello");
		out.send(m);
		out.close();
		long end = System.currentTimeMillis() + 5000;
		while (Engine.receivedMessages.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, Engine.receivedMessages.size());
		assertEquals("hello", ((TextMessage) Engine.receivedMessages.elementAt(0)).getPayloadText());
	}
}
