package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) API, which MicroEmulator 2.0.4 lacks: told when a message has
 * arrived on a connection, which conn.receive() then returns.
 */
public interface MessageListener {
	void notifyIncomingMessage(MessageConnection conn);
}
