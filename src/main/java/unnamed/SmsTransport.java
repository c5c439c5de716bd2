package unnamed;

/**
 * Sends one SMS text to a recipient and reports the outcome as a boolean.
 */
public interface SmsTransport
{
    boolean sendSms(String recipient, String text);
}
