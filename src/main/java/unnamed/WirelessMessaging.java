/*
 * Finds out whether SMS is available by loading the wireless messaging classes and then an
 * implementation class by name.
 */
package unnamed;

public final class WirelessMessaging {

	private static int supportState = -1;

	public static boolean isSupported() {
		if (supportState == -1) {
			// The result is cached: -1 not yet checked, 1 supported, 0 not supported.
			supportState = (getMessaging() != null) ? 1 : 0;
		}
		return (supportState == 1) ? true : false;
	}

	private static SmsTransport messagingImpl;
	public synchronized static SmsTransport getMessaging() {
		if (messagingImpl == null) {
			try {
				// A missing class, or any other Throwable while loading, leaves no transport.
				Class.forName("javax.wireless.messaging.MessageConnection");
				Class.forName("javax.wireless.messaging.TextMessage");

				final Class implementation = Class.forName("unnamed.WmaSmsTransport");

				messagingImpl = (SmsTransport) implementation.newInstance();
			} catch (Throwable t) {
				messagingImpl = null;
			}
		}
		return messagingImpl;
	}
}
