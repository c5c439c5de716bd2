// Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator lacks: the phone's address book.
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException() {
	}

	public PIMException(String message) {
		super(message);
	}
}
