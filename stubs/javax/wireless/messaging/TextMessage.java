// Stand-in for WMA (JSR-120, javax.wireless.messaging), which MicroEmulator lacks: a text message (SMS).
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String data);
}
