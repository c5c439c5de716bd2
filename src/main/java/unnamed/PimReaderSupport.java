package unnamed;

public final class PimReaderSupport {

	private static Task pimInstance;

	public static boolean isPimSupported() {
		if (System.getProperty("microedition.pim.version") != null) {
			return true;
		} else {
			return false;
		}
	}

	public static synchronized Task getPimProvider() {
		if (pimInstance == null) {
			try {
				Class.forName("javax.microedition.pim.PIM");
				pimInstance = (Task) (Task) Class.forName("unnamed.ContactLoader").newInstance();
			} catch (Throwable e) {
				pimInstance = null;
			}
		}
		return pimInstance;
	}
}
