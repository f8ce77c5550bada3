package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * In-process "sms://" connection, a stand-in for the WMA messaging that MicroEmulator 2.0.4 lacks.
 * MicroEmulator's Connector opens protocol P through org.microemu.cldc.P.Connection.
 * "sms://:PORT" listens on PORT in this JVM; "sms://NUMBER:PORT" sends: a message sent to a port
 * is queued on the connection listening there, and its listener is told on a new thread.
 * Connector returns this object itself (it wraps connections in a proxy only under Java Web Start
 * or with ConnectorImpl.debugConnectionInvocations), so the listener gets the very object that
 * Connector.open returned.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
	/** Receiving connections by port. */
	private static final Hashtable listening = new Hashtable();

	private String address;
	/** The port this connection receives on, null on a sending connection. */
	private Integer port;
	private final Vector queue = new Vector();
	private MessageListener listener;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		address = name;
		if (name.indexOf(':', 6) == 6) {
			port = Integer.valueOf(portOf(name));
			synchronized (listening) {
				if (listening.containsKey(port))
					throw new IOException("sms port in use: " + port);
				listening.put(port, this);
			}
		}
		return this;
	}

	/** The port of an "sms://[NUMBER]:PORT" address, -1 if it has none. */
	private static int portOf(String address) {
		int i = address.indexOf(':', 6);
		return i < 0 ? -1 : Integer.parseInt(address.substring(i + 1));
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		Text message = new Text();
		if (port == null)
			message.setAddress(address);
		return message;
	}

	/** Queues a copy on the connection listening on the message's port; dropped if none listens. */
	public void send(Message message) throws IOException {
		// Sends even after close, which WMA refuses with IOException.
		Connection to = (Connection) listening.get(Integer.valueOf(portOf(message.getAddress())));
		if (to == null)
			return;
		Text copy = new Text();
		copy.setAddress(message.getAddress());
		copy.setPayloadText(((TextMessage) message).getPayloadText());
		synchronized (to) {
			to.queue.addElement(copy);
			to.notifyAll();
		}
		final Connection receiver = to;
		final MessageListener l = to.listener;
		if (l != null)
			new Thread() {
				public void run() {
					l.notifyIncomingMessage(receiver);
				}
			}.start();
	}

	/**
	 * On a sending connection this waits forever; WMA throws IOException there.
	 */
	public synchronized Message receive() throws IOException {
		while (queue.isEmpty()) {
			if (closed)
				throw new InterruptedIOException("sms connection closed");
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		Message message = (Message) queue.elementAt(0);
		queue.removeElementAt(0);
		return message;
	}

	/**
	 * Accepted on a sending connection, where WMA throws IOException.
	 */
	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	/** Frees the port and ends a blocked receive. */
	public synchronized void close() {
		if (port != null)
			listening.remove(port);
		closed = true;
		notifyAll();
	}

	static class Text implements TextMessage {
		private String address, text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
