package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) API, which MicroEmulator 2.0.4 lacks: a message and the
 * "sms://" address it is sent to or came with.
 */
public interface Message {
	String getAddress();

	void setAddress(String address);
}
