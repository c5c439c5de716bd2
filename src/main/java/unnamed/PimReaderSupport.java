/*
 * Loads ContactLoader by reflection only when the PIM class exists, so failure yields null and is
 * retried on the next call.
 */
package unnamed;

public final class PimReaderSupport {

	private static PhoneBookReader pimInstance;

	public static boolean isPimSupported() {
		if (System.getProperty("microedition.pim.version") != null) {
			return true;
		} else {
			return false;
		}
	}

	public static synchronized PhoneBookReader getReader() {
		if (pimInstance == null) {
			try {
				Class.forName("javax.microedition.pim.PIM");
				pimInstance = (PhoneBookReader) Class.forName("unnamed.ContactLoader").newInstance();
			} catch (Throwable e) {
				pimInstance = null;
			}
		}
		return pimInstance;
	}
}
