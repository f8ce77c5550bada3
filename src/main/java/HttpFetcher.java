/*
 * Runs HTTP GET or POST requests one at a time on a single background thread, shared through a
 * static instance. Callers start the thread with ensureStarted, hand over a URL and optional body
 * with request, then poll isBusy, isFailed and the progress counters until getResult returns the
 * body bytes. The worker sleeps on its own monitor and setState wakes it. fetch makes up to five
 * attempts, counting both redirects and exceptions, and gives up when 30 seconds pass without
 * activity. The state field drives all of this, with MIN_VALUE + 1 meaning failed, MIN_VALUE + 2
 * cancelled and MAX_VALUE - 1 ending the worker loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread {

	static HttpFetcher instance = new HttpFetcher(); 

	int state = Integer.MIN_VALUE;  // MIN_VALUE = not started, 0 = idle, 1 = request pending, other negatives = failed
	boolean cancelled = false; 
	String url;
	byte[] postData;
	Object result;
	String contentType;
	int contentLength;
	int bytesRead;
	int responseCode;

	String userAgent = null;
	String referer = null;
	String accept = null;
	Vector headerNames = new Vector();
	Vector headerValues = new Vector();
	
	private HttpFetcher() {}

	public static HttpFetcher getInstance() { return instance; }

	public void ensureStarted() {
		if (isActive()) return;
		start();
		state = 0;
	}

	public boolean isActive() {
		// Failed states still count as active; only MIN_VALUE and values from MAX_VALUE - 1 up
		// count as inactive.
		return state > Integer.MIN_VALUE && state < Integer.MAX_VALUE - 1;
	}

	public boolean isBusy() {
		return isActive() && state > 0;
	}

	public boolean isFailed() {
		return state < 0;
	}


	public synchronized void setUserAgent(String s) { userAgent = s; }



	/**
	 * Returns -1 and changes nothing while a request is pending; otherwise it records the inputs,
	 * resets the progress counters, wakes the worker and returns 0.
	 */
	public int request( String url, byte[] postData ) {
		if (isBusy()) return -1;
		this.url = url;
		this.postData = postData;
		this.contentLength = -1;
		this.bytesRead = 0;
		setState(1);
		return 0;
	}

	public Object getResult() { if (isBusy()) return null; else return result; }

	public void clearResult() { result = null; postData = null; }	

	public int getContentLength() { return contentLength; }
	public int getBytesRead() { return bytesRead; }

	public int getResponseCode() { return responseCode; }


	synchronized void setState(int s) {
		// The change is ignored before the thread starts and while a request is pending, so a
		// running fetch cannot be replaced.
		if (!isActive() || isBusy()) return;
		state = s;
		notify();
	}

	public synchronized void run() {
		// The monitor is held for the whole fetch and released only inside wait, so a setState
		// call from another thread blocks until the worker is idle.
		while (state != Integer.MAX_VALUE - 1) {  
			switch (state) {
				case 1:  // actual request
                                  try {
					result = fetch(url, postData);
                                  } catch(Exception e) {}

					// A failure state set by fetch stays in place; otherwise the state returns to
					// idle, even when fetch returned null.
					if (!isFailed()) state = 0;
					break;
			}
			try { wait(); } catch (InterruptedException e) {}
		}
	}
	
	private HttpConnection connection = null; 
	private long lastActivityTime = 0;
	
	boolean checkTimeout() {
		// Example: last activity at 1000 ms and a check at 31001 ms gives 30001, which is over the
		// limit, so the connection is closed and the request fails.
		if (System.currentTimeMillis() - lastActivityTime > 30000) {
			try { connection.close(); } catch (Exception ee) {}
			state = Integer.MIN_VALUE + 1;
			connection = null; 
			return true;
		}
		return false;
	}

	synchronized Object fetch(String url, byte[] data) {
		InputStream in = null;
		byte[] body;

		connection = null; 
	
		PROTOCOL: {
		int attempts = 0;
		REDIRECT: do {	
			// Every attempt, including one that follows a redirect, replaces spaces with '+' and
			// resets the cancelled flag.
			url = url.replace( ' ', '+' );
			cancelled = false; 
			try {

				connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

				connection.setRequestProperty("Host", extractHost(url));

				lastActivityTime = System.currentTimeMillis();

				if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
				if (referer != null) connection.setRequestProperty("Referer", referer); 
				if (accept != null) connection.setRequestProperty("Accept", accept); 
				for (int i = 0; i < headerNames.size(); ++i) {
					String value = ((String)headerValues.elementAt(i)).replace(' ', '+');
					connection.setRequestProperty( (String) headerNames.elementAt(i), value );
				}
				// Extra headers are cleared after the first attempt, so redirects and retries send
				// only the fixed headers.
				headerNames.removeAllElements();
				headerValues.removeAllElements();


				if (checkTimeout()) break PROTOCOL;
				connection.setRequestProperty("Connection", "Close");

				if (data != null) {
					connection.setRequestMethod( HttpConnection.POST );
					OutputStream out = connection.openOutputStream();
					if (out == null) { connection.close(); state = Integer.MIN_VALUE + 1; break PROTOCOL; }
					out.write(data);
					out.flush();
					out.close();
				} else {
					connection.setRequestMethod( HttpConnection.GET );

				}

				responseCode = connection.getResponseCode();

				if (checkTimeout()) break PROTOCOL;

				// handle redirects
				checkRedirect:
				switch (responseCode) {

					case HttpConnection.HTTP_OK: break checkRedirect;   

					// A redirect closes this connection and loops with the Location header as the
					// new URL; if that step throws, execution falls through to reading this
					// response.
					case HttpConnection.HTTP_TEMP_REDIRECT:
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_SEE_OTHER:
					case HttpConnection.HTTP_MOVED_TEMP:

						try {
						url = connection.getHeaderField("location"); 
						connection.close();
						attempts++;
						continue REDIRECT;
						} catch (Exception ee) { break checkRedirect; }

					default: state = Integer.MIN_VALUE + 1; break PROTOCOL;
				}



				contentLength = connection.getHeaderFieldInt("Content-length", -1);
				// A declared length of zero returns null with the state left pending, which run
				// then turns back to idle.
				if (contentLength == 0) break PROTOCOL;
				contentType = connection.getHeaderField("Content-type");


				in = connection.openInputStream();
				if (in == null) { connection.close(); state = Integer.MIN_VALUE + 1; break PROTOCOL; }

				if (checkTimeout()) break PROTOCOL;

				// The connection's own length replaces the header value; -1 or 0 selects the
				// byte-by-byte loop below.
				contentLength = (int) connection.getLength();



transfer:	do {
                if (contentLength > 0) {
		
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        // The buffer is a fifth of the length, clamped to 1..4096: 10000 gives
                        // 2000, 50000 gives 4096 and 3 gives 1.
                        int b = 0, chunk, bufferSize = contentLength / 5;
                        if (bufferSize < 1) bufferSize = 1;
                        if (bufferSize > 4096) bufferSize = 4096;
                        byte[] buffer = new byte[bufferSize];
			int i = 0;
                        while (true) {       
                        	// The loop ends when the declared length is reached or the stream ends
                        	// early, and returns whatever arrived.
                        	if (i == contentLength || b == -1) { body = received.toByteArray(); break transfer; }

                                chunk = bufferSize;
                                if (chunk > contentLength - i) chunk = contentLength - i;
		
				lastActivityTime = System.currentTimeMillis();
				b = in.read(buffer, 0, chunk);
				if (b > 0) {
					received.write(buffer, 0, b);
					bytesRead += b;
					i += b;
				}
				if (checkTimeout()) break PROTOCOL;
        		} 
        	} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true) {
				lastActivityTime = System.currentTimeMillis();
				int b = in.read();        
				if (b < 0) break;
				out.write(b);
				// Cancelling sets its own state but still returns the bytes read so far.
				if (cancelled) { state = Integer.MIN_VALUE + 2; break; }
				if (checkTimeout()) break PROTOCOL;
			}
			body = out.toByteArray();
			bytesRead = body.length;
			break transfer;
		}

               } while (true);





				try { in.close(); connection.close();} catch (Exception e) {} 
				return body;

			} catch (Exception e) {
				// Any exception counts toward the same five attempts, marks the request failed and
				// retries the current URL.
				attempts++;
				GameView.pauseDepth = 0;
				try { state = Integer.MIN_VALUE + 1; connection.close(); in.close();} catch (Exception ee) {} 
			}
		} while (attempts < 5);
		// Five redirects without an answer fail the request too.
		state = Integer.MIN_VALUE + 1;
		}
		// A request that ends early closes what it opened.
		try { in.close(); } catch (Exception e) {}
		try { connection.close(); } catch (Exception e) {}
		return null; // break here		
	}


	private String extractHost(String host) {
		int i = host.indexOf("://");
		if (i > 0) host = host.substring(i + 3);

		i = host.indexOf('@');
		if (i > 0) host = host.substring(i + 1);

		i = host.indexOf('/');
		if (i > 0) host = host.substring(0, i);

		return host;
	}


}
