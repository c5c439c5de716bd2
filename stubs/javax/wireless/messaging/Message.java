// Stand-in for WMA (JSR-120, javax.wireless.messaging), which MicroEmulator lacks: a message.
package javax.wireless.messaging;

public interface Message {
	String getAddress();
}
