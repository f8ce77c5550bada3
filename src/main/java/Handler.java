/*
 * Runs HTTP GET and POST requests on its own pausable worker thread for callers that poll by
 * request id. startGet or startPost stores the URL, body and destination ranges, sets state to 30
 * and wakes the thread; step then calls performRequest, which sends queued headers and the body,
 * reads the reply into CommandInterpreter.memoryBytes or responseBody, records response headers,
 * follows redirects, then sets state back to 1 and pauses. Callers read the outcome with poll,
 * getResultCode and the header getters. checkTimeout resets the handler once idle time exceeds
 * timeoutMillis, and a TickThread built with this handler runs until onFinish.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Handler extends PausableThread {
	/**
	 * When true, each request also sends the header Encrypted: true.
	 */
	public static boolean encryptionEnabled = false;
	public static String hexKey = "C0DEFEEDDEADBEEF";
	/**
	 * Idle limit for checkTimeout, in milliseconds; the idle clock restarts on connect and on each
	 * read pass.
	 */
	public int timeoutMillis = 20000;

	private HttpConnection connection;

	int responseCode = -1;

	/**
	 * Set by reset(); while true, poll on an idle handler reports 30 instead of errorCode.
	 */
	public boolean pendingReset = false;

	/**
	 * Body sent when bodyOffset is 0; its own length then replaces bodyLength in Content-length.
	 */
	public byte[] requestBody;

	public byte[] responseBody;

	private String[] headerNames;

	private String[] headerValues;

	public int resultCode;

	/**
	 * Id of the request that owns the handler, -1 when free; reset() and an idle poll clear it.
	 */
	public int requestId = -1;

	private String url;

	/**
	 * Start and size of the POST body in CommandInterpreter.memoryBytes; a negative bodyLength
	 * makes the request a GET.
	 */
	private int bodyOffset;

	private int bodyLength;

	/**
	 * Start and capacity of the reply area in CommandInterpreter.memoryBytes; performRequest
	 * overwrites destLength with the received size.
	 */
	private int destOffset;

	private int destLength;

	public int bytesReceived;

	public int contentLength;

	/**
	 * Set by cancel(); makes checkTimeout report a timeout and stops the read loops.
	 */
	private boolean aborted;

	/**
	 * 1 means idle, as isBusy tests; 30 means a request is waiting or running.
	 */
	private int state;

	/**
	 * What poll reports for an idle handler with no connection: 10 by default, 5 after a
	 * SecurityException on open, -1 after other open failures.
	 */
	private int errorCode;

	/**
	 * Parallel queues of extra request headers; performRequest sends them once and empties both.
	 */
	private Vector requestHeaderNames = new Vector();

	private Vector requestHeaderValues = new Vector();

	private TickThread watchdog;

	/**
	 * Time of the last network activity; 0 disarms checkTimeout.
	 */
	private long lastActivityTime = 0L;

	public Handler() {
		super(true);
		this.state = 1;
		this.errorCode = 10;
		this.connection = null;
		this.aborted = false;

		this.watchdog = new TickThread(this);
		this.watchdog.start();
		start();
	}

	protected void onFinish() {
		if (this.watchdog != null) {
			this.watchdog.stop();
			this.watchdog = null;
		}
	}

	/**
	 * Closes the connection, clears the owner id, marks pendingReset, returns to state 1 and
	 * pauses the thread. Callers wanting another errorCode must set it after this call, because
	 * reset() restores 10.
	 */
	void reset() {
		this.requestId = -1;
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (Throwable ignored) {
		}
		this.errorCode = 10;
		this.connection = null;
		this.requestId = -1;
		Engine.networkIdle = false;
		this.pendingReset = true;
		this.state = 1;
		pause();
		this.lastActivityTime = 0L;
	}

	/**
	 * An abort counts at once without a reset, and a lastActivityTime of 0 means no clock runs.
	 * With timeoutMillis 20000 and last activity 21000 ms ago, 21000 > 20000, so reset() runs and
	 * true is returned.
	 */
	boolean checkTimeout() {
		if (this.aborted)
			return true;
		long idle = System.currentTimeMillis() - this.lastActivityTime;
		if (this.lastActivityTime == 0L)
			return false;
		if (idle > this.timeoutMillis) {
			reset();
			return true;
		}
		return false;
	}

	/**
	 * Swallows any error so the worker thread survives a failed request.
	 */
	public void step() {
		try {
			performRequest();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The switch runs only while state is 30; each break leaves it, and the code after it decides
	 * whether a redirect starts another pass.
	 */
	public void performRequest() {
		// Captured now because reset() can set requestId to -1 mid-request, while queueLikeResult
		// at the end needs the original id.
		int id = this.requestId;
		this.resultCode = -1;

		// follows at most five redirects
		int redirectCount = 0;
		// Saved before destLength is overwritten with a response size; it caps the copy below on
		// every pass, redirects included.
		int capacity = this.destLength;
		while (redirectCount < 5) {
			// Runs on every pass, so a redirect location gets the same treatment.
			this.url = this.url.replace(' ', '+');
			switch (this.state) {
			case 30:
				this.responseCode = -1;
				if (this.connection != null) {
					try {
						this.connection.close();
					} catch (Exception ignored) {
					}
				}
				try {
					// Mode 3 is Connector.READ_WRITE, needed to send a body and read the reply;
					// true asks for timeout exceptions.
					this.connection = ((HttpConnection) Connector.open(this.url, 3, true));
				} catch (SecurityException e) {
					// Each open failure resets first and sets errorCode afterwards, since reset()
					// would overwrite it.
					Engine.networkIdle = false;
					reset();
					this.errorCode = 5;
					this.connection = null;
					GameView.muted = true;
					break;
				} catch (IllegalArgumentException e) {
					Engine.networkIdle = false;
					reset();
					this.errorCode = -1;
					this.connection = null;
					GameView.muted = true;
					break;
				} catch (Throwable e) {
					Engine.networkIdle = false;
					reset();
					this.errorCode = -1;
					this.connection = null;
					GameView.muted = true;
					break;
				}

				if (!CGame.inputActive)
					GameView.muted = true;
				this.lastActivityTime = System.currentTimeMillis();
				try {
					// startGet sets bodyLength to -1, giving GET; a POST with bodyLength 0 sends
					// no body.
					if (this.bodyLength < 0)
						this.connection.setRequestMethod("GET");
					else
						this.connection.setRequestMethod("POST");
					this.connection.setRequestProperty("Connection",
							"Close");

					for (int idx = 0; idx < this.requestHeaderNames.size(); idx++) {
						String str = ((String) this.requestHeaderValues
								.elementAt(idx)).replace(' ', '+');
						System.err
								.println("set header "
										+ ((String) this.requestHeaderNames
												.elementAt(idx)) + ": " + str);
						// An empty value is logged but not sent.
						if (str.length() == 0)
							continue;
						this.connection
								.setRequestProperty(
										(String) this.requestHeaderNames
												.elementAt(idx), str);
					}
					if (encryptionEnabled) {
						this.connection.setRequestProperty("Encrypted",
								"true");
					}
					// Queued headers apply to one request only, so a redirected pass goes out
					// without them.
					this.requestHeaderNames.removeAllElements();
					this.requestHeaderValues.removeAllElements();
					if (this.bodyLength > 0) {
						this.connection.setRequestProperty(
								"Content-length",
								Integer.toString(this.bodyLength));

						OutputStream out = this.connection
								.openOutputStream();
						// A nonzero bodyOffset takes the body from CommandInterpreter.memoryBytes.
						// Zero falls back to requestBody and its own length.
						if (this.bodyOffset != 0) {
							// For bodyOffset 100 and bodyLength 3 this sends
							// memoryBytes[100..102].
							byte[] bytes = new byte[this.bodyLength];
							int idx;
							for (idx = 0; idx < this.bodyLength; idx++) {
								bytes[idx] = CommandInterpreter.memoryBytes[(this.bodyOffset + idx)];
							}
							for (idx = 0; idx < bytes.length; idx++) {
								out.write(bytes[idx]);
							}
						} else if (this.requestBody != null) {
							this.connection.setRequestProperty(
									"Content-length",
									Integer.toString(this.requestBody.length));
							out.write(this.requestBody, 0,
									this.requestBody.length);
						}
						// An abort during upload skips reading the reply.
						if (this.aborted) {
							out.close();
							break;
						}
						out.flush();
						out.close();
					}

					if (checkTimeout())
						break;
				} catch (Throwable e) {
					try {
						this.connection.close();
					} catch (Exception ignored) {
					}
					this.errorCode = 10;
					this.connection = null;
					break;
				}
				this.bytesReceived = 0;
				InputStream in = null;
				try {
					if (this.aborted)
						break;
					in = this.connection
							.openInputStream();
					if (in == null) {
						this.errorCode = 10;
						this.connection.close();
						this.connection = null;
						break;
					}

					if (checkTimeout()) {
						in.close();
						break;
					}
					// Throws so the catch below closes the stream and records the response code.
					if (isStopped())
						throw new IOException("");

					// Clears the whole area first: with capacity 100 and a 40-byte reply, bytes 40
					// to 99 read as zero.
					if (this.destOffset != 0)
						for (int idx = 0; idx < capacity; idx++) {
							CommandInterpreter.memoryBytes[(this.destOffset + idx)] = 0;
						}
					byte[] buf = null;
					// getLength gives -1 when the server sends no length; only a positive length
					// takes the fixed-size read.
					int length = (int) this.connection.getLength();
					this.contentLength = length;
					System.err.println("length is " + length);
					if (length > 0) {
						this.destLength = length;
						buf = new byte[this.destLength];
						int chunkSize = 4096;
						int count = 0;
						int pos = 0;
						// For length 10000 the reads ask for 4096, 4096, then 1808 bytes.
						while ((pos != length) && (count != -1)) {
							this.lastActivityTime = System
									.currentTimeMillis();
							int toRead = chunkSize;
							if (toRead > length - pos) {
								toRead = length - pos;
							}
							count = in.read(buf, pos, toRead);

							if (checkTimeout())
								break;
							if (this.aborted) {
								this.errorCode = 20;
								this.connection.close();
								this.connection = null;
								break;
							}
							if (count > 0) {
								this.bytesReceived += count;
							}
							pos += count;
						}
					} else {
						// Reads until read returns 0 or less; a thrown read also ends the loop
						// because count stays 0.
						ByteArrayOutputStream collected = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						while (true) {
							this.lastActivityTime = System
									.currentTimeMillis();
							int count = 0;
							try {
								count = in.read(chunk, 0, chunk.length);
							} catch (Exception ignored) {
							}
							if (count <= 0)
								break;
							collected.write(chunk, 0, count);
							this.bytesReceived += count;
							if (checkTimeout())
								break;
							if (this.aborted) {
								this.errorCode = 20;
								this.connection.close();
								this.connection = null;
								break;
							}
						}
						buf = collected.toByteArray();
						this.destLength = buf.length;
						this.contentLength = this.destLength;
					}
					// Never copies past the caller's capacity: 250 bytes received into capacity
					// 100 copies 100.
					if (this.destOffset != 0)
						System.arraycopy(buf, 0,
								CommandInterpreter.memoryBytes,
								this.destOffset,
								Math.min(this.bytesReceived, Math.max(capacity, 0)));
					else {
						this.responseBody = buf;
					}
					in.close();

					if (this.aborted)
						break;
					int headerCount = 0;
					try {
						int idx = 0;
						// An exception keeps the count reached so far.
						while (this.connection.getHeaderFieldKey(idx) != null) {
							idx++;

							headerCount = idx;
						}
					} catch (Exception ignored) {
					}
					try {
						this.headerNames = new String[headerCount];
						this.headerValues = new String[headerCount];
						for (int idx = 0; idx < headerCount; idx++) {
							String name = this.connection
									.getHeaderFieldKey(idx);

							String value = this.connection
									.getHeaderField(name);
							this.headerNames[idx] = name;
							this.headerValues[idx] = value;
						}
					} catch (Exception ignored) {
					}

					// Any status other than a redirect ends the loop below.
					this.responseCode = this.connection.getResponseCode();
					if (this.responseCode == 403) {
						this.errorCode = 10;
						break;
					}
					if (this.responseCode == 400) {
						this.errorCode = 10;
						break;
					}
					this.errorCode = 10;
				} catch (Throwable e) {
					try {
						in.close();
					} catch (Exception ignored) {
					}
					try {
						this.responseCode = this.connection.getResponseCode();
						this.connection.close();
					} catch (Exception ignored) {
					}
					this.errorCode = 10;
					this.connection = null;
				}
				break;
			}

			System.err.println("statusCode " + this.responseCode);
			// Redirects rerun the loop with state still 30. At most five requests go out: the
			// fifth redirect raises redirectCount to 5 and only stores its location in url.
			switch (this.responseCode) {
			case 301:
			case 302:
			case 307:
				try {
					this.url = this.connection.getHeaderField("location");
					redirectCount++;
					continue;
				} catch (Exception e) {
					break;
				}
			default:
				break;
			}
			break;
		}

		// Returns to idle and disarms the idle clock whatever the outcome.
		this.state = 1;
		pause();
		this.lastActivityTime = 0L;
		System.err.println("url " + this.url);
		System.err.println("response_count is " + this.bytesReceived
				+ " contentlength " + this.contentLength);
		try {
			// A null connection makes this throw, giving -1.
			this.resultCode = this.connection.getResponseCode();
		} catch (Exception e) {
			this.resultCode = -1;
		}
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (Exception ignored) {
		}
		if ((Engine.debugEnabled) && (Heap.heapStorage != null))
			if (!isStopped())
				ScriptManager.queueLikeResult(id);
	}

	/**
	 * Drops queued headers unless poll reports -20; a running request is marked aborted and its
	 * connection closed so blocked reads end.
	 */
	public void cancel() {
		if (poll(this.requestId) > -20) {
			this.requestHeaderNames.removeAllElements();
			this.requestHeaderValues.removeAllElements();
		}
		if (isBusy())
			try {
				this.aborted = true;
				if (this.connection != null)
					this.connection.close();
			} catch (Exception ignored) {
			}
	}

	/**
	 * Returns resultCode only when idle and poll reports 30 or more.
	 */
	public int getResultCode() {
		if (isBusy())
			return -1;
		if (poll(this.requestId) >= 30) {
			try {
				return this.resultCode;
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	public int getBytesReceived() {
		return this.bytesReceived;
	}

	/**
	 * Returns 0 and changes nothing while busy. The fields are set before state becomes 30 and
	 * resumeThread() wakes the thread.
	 */
	public int startGet(int id, String url, int destOffset, int destLength) {
		if (isBusy()) {
			return 0;
		}
		this.aborted = false;
		this.requestId = id;
		this.url = url;
		this.bodyOffset = -1;
		this.bodyLength = -1;
		this.destOffset = destOffset;
		this.destLength = destLength;
		this.state = 30;
		resumeThread();
		return 1;
	}

	/**
	 * Same contract as startGet; bodyOff 0 sends requestBody instead of memoryBytes.
	 */
	public int startPost(int id, String url, int bodyOff, int bodyLen, int destOff,
			int destLen) {
		if (isBusy())
			return 0;
		this.aborted = false;
		this.url = url;
		this.requestId = id;
		this.bodyOffset = bodyOff;
		this.bodyLength = bodyLen;
		this.destOffset = destOff;
		this.destLength = destLen;
		this.state = 30;
		resumeThread();
		return 1;
	}

	/**
	 * Returns -20 when another id owns the handler or state is 30; an aborted request gives 20
	 * once idle, -10 before. Idle clears requestId and returns 30 if pendingReset is set or a
	 * connection object remains, else errorCode.
	 */
	public int poll(int id) {
		if ((this.requestId != id) && (this.requestId != -1))
			return -20;

		if (this.aborted) {
			if (this.state == 1)
				return 20;
			else {
				return -10;
			}
		}

		switch (this.state) {
		case 1:
			this.requestId = -1;
			if ((!this.pendingReset) && (this.connection == null)) {
				return this.errorCode;
			}
			return 30;
		case 30:
			return -20;
		}

		this.requestId = -1;
		return 10;
	}

	public boolean isBusy() {
		return this.state != 1;
	}

	/**
	 * Queues only when poll does not report -20; poll may clear requestId as a side effect.
	 */
	public void addHeader(String name, String value) {
		if (poll(this.requestId) > -20) {
			this.requestHeaderNames.addElement(name);
			this.requestHeaderValues.addElement(value);
		}
	}

	public void onStatus(String status) {
	}

	public int getHeaderCount() {
		if (this.headerNames == null) {
			return 0;
		}
		return this.headerNames.length;
	}

	public String getHeaderName(int i) {
		if (this.headerNames == null) {
			return "";
		}
		if ((i < 0) || (i >= this.headerNames.length)) {
			return "";
		}
		return this.headerNames[i];
	}

	public String getHeaderValue(int i) {
		if (this.headerValues == null) {
			return "";
		}
		if ((i < 0) || (i >= this.headerValues.length)) {
			return "";
		}
		return this.headerValues[i];
	}

	/**
	 * Asks the held connection directly; null when there is none or the call throws.
	 */
	public String getHeader(String key) {
		if (this.connection == null)
			return null;
		try {
			return this.connection.getHeaderField(key);
		} catch (Exception e) {
		}
		return null;
	}
}
