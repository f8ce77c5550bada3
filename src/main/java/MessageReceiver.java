/*
 * Queues each message that arrives on the owner's receive connection into Engine.receivedMessages,
 * ignores other connections and drops messages that fail to read.
 */
import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

class MessageReceiver implements MessageListener {

	private final Engine owner;

	MessageReceiver( Engine owner ) {
		this.owner = owner;
	}

    public void notifyIncomingMessage(MessageConnection conn) {
        if (conn == owner.receiveConnection) {
            try {
                Engine.receivedMessages.addElement(conn.receive());
            }
            catch (IOException e) {
            }
        }
    }
}
