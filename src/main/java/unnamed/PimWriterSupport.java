package unnamed;

public final class PimWriterSupport
{
    private static PhoneBookWriter pimApi;

    /** Whether the device advertises any of the PIM interfaces. */
    public static boolean isPimSupported()
    {
        return System.getProperty("microedition.pim.version") != null;
    }

    /** Platform {@link PhoneBookWriter} implementation, or {@code null} when unsupported. */
    public static synchronized PhoneBookWriter getWriter()
    {
        // The writer is created once and reused. A failed attempt leaves null, so each later call
        // retries.
        if (pimApi == null)
        {
            try
            {
                // Probe the J2ME class first so the rest is skipped when unsupported.
                Class.forName("javax.microedition.pim.PIM");
                // Loaded by name, so the class that uses the PIM API is only loaded once the probe
                // succeeds.
                pimApi = (PhoneBookWriter) Class.forName("unnamed.ContactExporter").newInstance();
            }
            catch (Throwable t)
            {
                pimApi = null;
            }
        }
        return pimApi;
    }
}
