import static org.junit.Assert.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Script HTTP requests (natives 15..22 through Engine.handlers, callback 13 on the request object)
 * and SMS (26, 27) against servers on 127.0.0.1, and HttpFetcher on its own. The game is started
 * without a script; each test loads its script and drives ScriptManager frame by frame.
 */
public class NetworkTest {
	static HttpServer server;
	static ServerSocket silent; // its backlog completes connections, nothing ever answers
	static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		EmulatorSupport.clearGame();
		EmulatorSupport.startGame();
		// Port 0 picks a free port, and base is built from the bound port once the server has
		// started. The redirect handler reads base when a request arrives, so its Location points
		// back at this same server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies "METHOD:X-Test header:request body", 201 to a POST, with an X-Reply header.
		server.createContext("/echo", ex -> {
			// getFirst gives null when the request has no X-Test header, which is why the GET
			// tests expect "GET:null:".
			String text = ex.getRequestMethod() + ":" + ex.getRequestHeaders().getFirst("X-Test") + ":"
					+ new String(readAll(ex.getRequestBody()), "UTF-8");
			reply(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, text);
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", base + "/echo");
			// A length of -1 tells HttpServer that no response body follows the 302.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The backlog lets the kernel finish the TCP handshake without any accept call. A request
		// therefore connects and then waits for a reply, so what ends it is the handler's timeout
		// rather than a refused connection.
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
		// Headers must be sent before the body is written, and the fixed length lets the client
		// stop after body.length bytes.
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at end of stream.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	static int field(int handle, int field) {
		// The handle indexes Heap.offsets to find the object's first word, and fieldOffsets maps
		// the field number to a word within the object. For example, field 43, declared at offset
		// 5, is read from Heap.data[start + 5].
		return Heap.data[Heap.offsets[handle] + ScriptManager.fieldOffsets[field]];
	}

	/**
	 * Loads a script whose game object makes a request object for handler h (field 43), runs
	 * start once (the request is local 0, its start result goes to field 42), then each frame
	 * takes an SMS into pooled slot 20 (field 44 = SMSTAKE's result). Callback 13 on the request:
	 * the 32 bytes at memory 1000 into slot 7, header i's name and value into slots 10 + 2i and
	 * 11 + 2i, field 43 = header count, REQFAIL if field 17 < 0, field 42 = 1 (done). Callback 42
	 * sets field 44.
	 */
	static void load(int h, BiConsumer<ScriptAssembler, ScriptAssembler.Code> start) throws Exception {
		ScriptAssembler a = new ScriptAssembler(false);
		// Both classes are 8 words long. Fields 42 to 44 take words 4 to 6, after fields 41, 16
		// and 17 at words 1 to 3.
		int game = a.addClass(0, 8), request = a.addClass(0, 8);
		a.field(42, 4);
		a.field(43, 5);
		a.field(44, 6);
		// Local 0 keeps the new request for the start lambda, and field 43 of the game object also
		// records it so that awaitCallback can find it.
		ScriptAssembler.Code main = a.method(1).push(request).op("NEW").op("DUP").op("STORE", 0).push(h).op("PUTF", 16)
				.op("THIS").op("LOAD", 0).op("PUTF", 43);
		start.accept(a, main);
		main.label("loop").nat("SMSCOUNT").jump("JZ", "idle").op("THIS").push(20).nat("SMSTAKE").op("PUTF", 44)
				.label("idle").op("YIELD").jump("JMP", "loop");
		// Local 1 is a 32-element array filled from memory 1000 and turned into the string of slot
		// 7. Local 0 is then reused as the header index i.
		ScriptAssembler.Code onResult = a.method(2).push(32).push(1).op("NEWARR").op("STORE", 1)
				.push(1000).op("LOAD", 1).push(0).push(32).nat("MEMREAD").op("POP")
				.op("LOAD", 1).push(0).push(32).push(7).op("ARR2STR")
				.push(0).op("STORE", 0).label("next").op("LOAD", 0).op("THIS").op("GETF", 16).nat("HTTPHEADERS")
				.op("LT").jump("JZ", "end");
		// Emits two passes with the same shape, one for the name and one for the value of header
		// i, aimed at slot 10 + 2i or 11 + 2i. Each native's result is popped.
		for (String kind : new String[] {"HTTPHEADERNAME", "HTTPHEADERVALUE"})
			onResult.op("THIS").op("GETF", 16).op("LOAD", 0).op("LOAD", 0).push(2).op("MUL")
					.push(kind.endsWith("NAME") ? 10 : 11).op("ADD").nat(kind).op("POP");
		onResult.op("LOAD", 0).push(1).op("ADD").op("STORE", 0).jump("JMP", "next")
				.label("end").op("THIS").op("THIS").op("GETF", 16).nat("HTTPHEADERS").op("PUTF", 43)
				.op("THIS").op("GETF", 17).push(0).op("LT").jump("JZ", "ok").op("THIS").op("REQFAIL")
				.label("ok").op("THIS").push(1).op("PUTF", 42).op("RET");
		ScriptAssembler.Code onFail = a.method(0).op("THIS").push(1).op("PUTF", 44).op("RET");
		int nop = a.method(0).op("RET").index;
		a.vtable(game, main.index, nop);
		a.vtable(request, nop, onResult.index, onFail.index);
		// Call targets are zero-based vtable slots. Callbacks 1, 2 and 13 go to slot 1, which is
		// nop for the game and onResult for a request. Callback 42 goes to slot 2, onFail.
		a.callTarget(1, 1);
		a.callTarget(2, 1);
		a.callTarget(13, 1);
		a.callTarget(42, 2);
		// DUP leaves the spawned game object on the stack, which makes it the default object that
		// the tests read through ScriptManager.defaultId.
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		a.install();
		ScriptManager.reset();
		assertTrue(Engine.errorText, ScriptManager.initEngine());
	}

	/** Runs frames until the request's callback 13 has run (at most 10 s); returns the request. */
	static int awaitCallback() throws InterruptedException {
		int req = 0;
		// Polls every 20 ms for up to 10 s, running one frame per pass. A fatal engine error fails
		// at once and reports its text.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ScriptManager.runFrame();
			assertFalse(Engine.errorText, Engine.fatal);
			// The request handle is read again on each pass. Field 42 of the request is set to 1
			// only by the last step of onResult.
			req = field(ScriptManager.defaultId, 43);
			if (field(req, 42) == 1)
				return req;
		}
		throw new AssertionError("no callback 13");
	}

	/** The body the callback read, up to the zeros the handler filled the window with. */
	static String body() {
		String s = Engine.getValue(7);
		// The 32-byte window is longer than any echoed text: "POST:hello+world:a=1&b=2" is 24
		// chars, which leaves 8 zeros, and indexOf(0) finds the first of them.
		return s.substring(0, s.indexOf(0));
	}

	static String header(int req, String name) {
		// Searches only the first field-43 headers that the callback stored, matching names
		// without regard to case. Returns null when no name matches.
		for (int i = 0; i < field(req, 43); i++)
			if (name.equalsIgnoreCase(Engine.getValue(10 + 2 * i)))
				return Engine.getValue(11 + 2 * i);
		return null;
	}

	@Test(timeout = 20000)
	public void scriptPostSendsHeaderAndBodyAndReadsReply() throws Exception {
		// Local 0 is replaced by a 16-element array holding the body that MEMWRITE places in
		// memory. The request can still be reached through field 43, which is where HTTPPOST takes
		// it from.
		load(0, (a, c) -> c.push(16).push(1).op("NEWARR").op("STORE", 0) // local 0 now the body array
				.op("LOAD", 0).push(0).push(100).op("STR", a.string("a=1&b=2")).op("LOAD", 0).push(0).op("STR2ARR")
				.nat("MEMWRITE").op("POP")
				.push(0).op("STR", a.string("X-Test")).op("STR", a.string("hello world")).nat("HTTPHEADER").op("POP")
				.op("THIS").push(0).op("THIS").op("GETF", 43).op("STR", a.string(base + "/echo")).push(100).push(7)
				.push(1000).push(32).nat("HTTPPOST").op("PUTF", 42));
		int req = awaitCallback();
		assertEquals(1, field(ScriptManager.defaultId, 42));
		// Field 17 holds the status, and the echo context answers 201 only to a POST.
		assertEquals(201, field(req, 17));
		assertEquals("yes", header(req, "X-Reply"));
		// The echo shows the header value as hello+world, so the space in the value reaches the
		// server as a plus.
		assertEquals("POST:hello+world:a=1&b=2", body());
		// Field 44 of the request stays 0 because the status was not negative, so REQFAIL and
		// callback 42 never ran.
		assertEquals(0, field(req, 44));
	}

	@Test(timeout = 20000)
	public void scriptGetFollowsRedirect() throws Exception {
		load(0, (a, c) -> c.op("THIS").push(0).op("LOAD", 0).op("STR", a.string(base + "/moved")).push(1000).push(32)
				.nat("HTTPGET").op("PUTF", 42));
		int req = awaitCallback();
		assertEquals(200, field(req, 17));
		assertEquals("yes", header(req, "X-Reply"));
		// The status and X-Reply come from /echo after the 302 was followed. The redirected
		// request is a GET with no X-Test header and an empty body.
		assertEquals("GET:null:", body());
	}

	@Test(timeout = 20000)
	public void silentServerTimesOutAndTheScriptHearsOfIt() throws Exception {
		load(1, (a, c) -> c.op("THIS").push(1).op("LOAD", 0).op("STR", a.string("http://127.0.0.1:" + silent.getLocalPort() + "/"))
				.push(1000).push(32).nat("HTTPGET").op("PUTF", 42));
		// Shortens handler 1's timeout to 1.5 s so that the failure arrives well inside the 10 s
		// callback wait and the 20 s test timeout.
		Engine.handlers[1].timeoutMillis = 1500;
		long start = System.currentTimeMillis();
		int req = awaitCallback();
		// The silent socket never replies, so the callback cannot come before the timeout has
		// passed.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// A status of -1 marks the failed request and makes onResult call REQFAIL.
		assertEquals(-1, field(req, 17));
		for (int i = 0; i < 3 && field(req, 44) == 0; i++)
			ScriptManager.runFrame(); // callback 42 from REQFAIL runs in the next frame
		assertEquals(1, field(req, 44));
	}

	@Test(timeout = 20000)
	public void smsReachesReceivedMessagesAndTheScript() throws Exception {
		// The empty lambda makes no request, so the main loop only polls for SMS.
		load(0, (a, c) -> {});
		MessageConnection out = (MessageConnection) Connector.open("sms://+15550100:5000");
		TextMessage m = (TextMessage) out.newMessage(MessageConnection.TEXT_MESSAGE);
		m.setPayloadText("hello");
		out.send(m);
		out.close();
		// The message is delivered asynchronously, so the test waits until it shows up in
		// receivedMessages.
		while (Engine.receivedMessages.isEmpty())
			Thread.sleep(20);
		assertEquals("hello", ((TextMessage) Engine.receivedMessages.elementAt(0)).getPayloadText());
		// SMSTAKE copies the text into pooled slot 20 and removes it from the queue. Its result,
		// 1, is stored in the default object's field 44.
		ScriptManager.runFrame();
		ScriptManager.runFrame();
		assertEquals(1, field(ScriptManager.defaultId, 44));
		assertEquals("hello", Engine.getValue(20));
		assertTrue(Engine.receivedMessages.isEmpty());
	}

	@Test(timeout = 20000)
	public void fetcherGetsLocalUrl() throws Exception {
		HttpFetcher f = HttpFetcher.getInstance();
		f.ensureStarted();
		// request returns 0 when the fetch is accepted, and the loop below waits until the worker
		// is no longer busy.
		assertEquals(0, f.request(base + "/echo", null));
		while (f.isBusy())
			Thread.sleep(20);
		assertEquals(200, f.getResponseCode());
		assertEquals("GET:null:", new String((byte[]) f.getResult(), "UTF-8"));
	}

	@Test(timeout = 20000)
	public void fetcherGivesUpOnClosingServerThenServesNextRequest() throws Exception {
		// The accept loop closes each connection at once, so every attempt fails without a
		// response. The loop ends when closing.close() makes accept throw.
		ServerSocket closing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		java.util.concurrent.atomic.AtomicInteger accepted = new java.util.concurrent.atomic.AtomicInteger();
		new Thread(() -> {
			try {
				for (java.net.Socket c; (c = closing.accept()) != null; c.close())
					accepted.incrementAndGet();
			} catch (java.io.IOException e) {}
		}).start();
		HttpFetcher f = HttpFetcher.getInstance();
		f.ensureStarted();
		assertEquals(0, f.request("http://127.0.0.1:" + closing.getLocalPort() + "/", null));
		while (f.isBusy())
			Thread.sleep(20);
		synchronized (f) { // the worker holds the monitor until its pass ends
			assertTrue(f.isFailed());
		}
		closing.close();
		assertTrue(accepted.get() <= 10); // 5 attempts, each of which the JDK's HTTP client may retry once
		// After a failed fetch, the same singleton still serves a normal request.
		assertEquals(0, f.request(base + "/echo", null));
		while (f.isBusy())
			Thread.sleep(20);
		assertEquals("GET:null:", new String((byte[]) f.getResult(), "UTF-8"));
	}

	@Test(timeout = 20000)
	public void fetcherClosesTheConnectionOfEachRedirectAndOfAnErrorStatus() throws Exception {
		ServerSocket raw = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + raw.getLocalPort() + "/";
		AtomicInteger closed = new AtomicInteger();
		Thread server = new Thread(() -> { // five redirects to itself, then a 404; each reply leaves its body unread
			for (int i = 0; i < 6; i++)
				try (Socket c = raw.accept()) {
					c.setSoTimeout(1000);
					BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
					// Reads and discards request lines up to the blank line that ends the headers.
					for (String line; (line = r.readLine()) != null && !line.isEmpty();)
						;
					String status = i < 5 ? "302 Found\r\nLocation: " + url : "404 Not Found";
					c.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 5\r\n\r\nhello").getBytes());
					// A read of -1 means the client closed its side without reading the 5-byte
					// body. The 1 s socket timeout throws instead, and then the connection is not
					// counted.
					if (r.read() < 0)
						closed.incrementAndGet();
				} catch (IOException e) {}
		});
		server.start();
		HttpFetcher f = HttpFetcher.getInstance();
		f.ensureStarted();
		// Sends two requests to the same URL. Together they use up all six replies, and the last
		// status seen is the 404.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, f.request(url, null));
			while (f.isBusy())
				Thread.sleep(20);
		}
		assertEquals(404, f.getResponseCode());
		server.join();
		raw.close();
		// All six connections, the redirects and the 404 alike, saw the client close them.
		assertEquals(6, closed.get());
	}
}
