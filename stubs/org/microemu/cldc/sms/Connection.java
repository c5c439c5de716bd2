// Stand-in for the phone's SMS sending (WMA), which MicroEmulator lacks. MicroEmulator's Connector opens the
// scheme "sms" with this class (it looks up org.microemu.cldc.<scheme>.Connection). Each text message sent is
// recorded: printed on the emulator's console and kept in Connection.sent as "number: text". An address that is not
// a phone number can't be opened, as on a phone.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
	/** Every message sent so far, as "number: text". */
	public static final Vector sent = new Vector();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		final String number = name.substring(name.indexOf("://") + 3);
		if (!number.matches("\\+?[0-9]+(:[0-9]+)?")) // JSR-120: sms://<msisdn>[:<port>], an msisdn is + and digits
			throw new IllegalArgumentException("not an SMS address: " + name);
		return new MessageConnection() {
			public Message newMessage(String type) {
				if (!TEXT_MESSAGE.equals(type))
					throw new IllegalArgumentException("message type not supported: " + type);
				return new TextMessage() {
					private String text;

					public String getAddress() {
						return "sms://" + number;
					}

					public String getPayloadText() {
						return text;
					}

					public void setPayloadText(String data) {
						text = data;
					}
				};
			}

			public void send(Message msg) throws IOException {
				String line = number + ": " + ((TextMessage) msg).getPayloadText();
				sent.addElement(line);
				System.out.println("SMS to " + line);
			}

			public void close() {
			}
		};
	}
}
