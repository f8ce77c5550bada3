package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR 120) API, which MicroEmulator 2.0.4 lacks. Connector.open("sms://:PORT")
 * gives a receiving connection, "sms://NUMBER:PORT" a sending one (see org.microemu.cldc.sms).
 */
public interface MessageConnection extends Connection {
	/**
	 * Lacks WMA's BINARY_MESSAGE and two-argument newMessage.
	 */
	String TEXT_MESSAGE = "text";

	/** A new message of the type; on a sending connection it is addressed to that connection. */
	Message newMessage(String type);

	/** Sends the message to its address. */
	void send(Message message) throws IOException;

	/** Blocks until a message has arrived on this receiving connection and returns it. */
	Message receive() throws IOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
