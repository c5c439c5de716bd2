/*
 * Handles a sendSMS request. It parses tab-separated parameters and opens a text box for the
 * message. On confirmation it sends the SMS on a background thread, shows the result and follows
 * the success or failure URL through the PageView.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

public final class SmsSender implements Runnable, KeyValueSink {

    /**
     * True when the noEdit parameter is "1"; it makes the box uneditable and suppresses the
     * signature.
     */
    public boolean noEdit;
    public String recipient;
    public String message;
    public String signature;
    public String urlOnSuccess;
    public String urlOnFailure;
    public PageView controller;

    public SmsSender(PageView controller) {
        this.controller = controller;
    }

    public final void parseRequest(String query) {
        // Parameters follow the "sendSMS?" prefix and are separated by tabs.

        Hashtable params = new Hashtable();
        // A query no longer than the prefix has no parameters, so nothing is set and no box opens.
        if (query.length() <= "sendSMS?".length()) {
            return;
        }

        StringUtils.parseParams(query.substring("sendSMS?".length()), params, "\t");

        recipient = (String) params.get("to");
        message = (String) params.get("sms");
        noEdit = "1".equals(params.get("noEdit"));

        signature = (String)params.get("signature");
        urlOnSuccess = (String)params.get("urlOnSuccess");
        urlOnFailure = (String)params.get("urlOnFailure");

        // With noEdit the text is shown for the user to confirm, not to change.
        String title = Strings.get("Send SMS to") + " " + recipient;
        // Holds up to 1000 characters; the box hands its text back through put.
        EditTextBox box = new EditTextBox(title, message, 1000, noEdit ? TextField.UNEDITABLE : 0, null);
        box.setListener(this);
    }

    public void put(String text, Object data) {
        message = StringUtils.nullToEmpty(text);

        // The signature is appended after a space only when editing was allowed; for example, "hi"
        // and "sig" give "hi sig".
        if (!noEdit && !StringUtils.isEmpty(signature)) {
            message += " " + signature;
        }

        // Sending and waiting run off the caller's thread.
        new Thread(this).start();
    }

    public void run() {
        // Status panels go to whichever screen is current when the thread starts.
        Screen display = Screen.display.currentScreen;
        display.showMessage(Strings.get("Sending SMS to") + " " + recipient);

        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
        }

        boolean success = false;

        SmsTransport m = WirelessMessaging.getMessaging();

        // Without a messaging transport, the send counts as failed.
        if (m != null) {
            success = m.sendSms(recipient, message);
        }

        display.clearMessage();
        display.showWithFlags(Strings.get(success ? "SMS sent to" : "Could not send SMS to") + " " + recipient + ".", 0);

        // Wait for the alert panel to disappear before showing URL screen
        while (display.panel != null) {
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }


        // Only one of the two URL branches can fire, and only when its URL is set.
        if (success && !StringUtils.isEmpty(urlOnSuccess))  {
            WidgetProps sr = new WidgetProps();
            sr.url = urlOnSuccess;
            controller.handleActions(controller.activePage, sr, true);
        }

        if (!success && !StringUtils.isEmpty(urlOnFailure))  {
            WidgetProps sr = new WidgetProps();
            sr.url = urlOnFailure;
            controller.handleActions(controller.activePage, sr, true);
        }
    }
}
