package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) API, which MicroEmulator 2.0.4 lacks: a message carrying text.
 */
public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String text);
}
