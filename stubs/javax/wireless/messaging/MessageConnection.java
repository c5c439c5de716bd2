// Stand-in for WMA (JSR-120, javax.wireless.messaging), which MicroEmulator lacks: an SMS connection,
// opened by Connector.open("sms://<number>") through org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
