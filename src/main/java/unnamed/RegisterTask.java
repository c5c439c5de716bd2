/*
 * Registers a new account in the background, or reuses existing credentials. With a user and
 * password already set, it only shows them and logs in. Otherwise it POSTs a form to the register
 * endpoint and reads a line-based reply. Result 0 saves the credentials and shows them; any other
 * outcome or exception ends in a connection alert.
 */
package unnamed;

public final class RegisterTask implements Runnable {

    /**
     * Shows the credentials in an alert, pauses 500 ms, then starts the default login.
     */
    private static void showLoginInfo() {
        String info = Strings.get("Please take note") + ":\n" + Strings.get("Username")
                + ": " + Main.MORANGE.instance.getShownUsername() + "\n"
                + Strings.get("Password") + ": " + Main.MORANGE.instance.currentPassword;
        ArrayUtil.showAlert(Screen.display.currentScreen, info, true, 1);
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        Main.MORANGE.instance.loginDefault(true);
    }

    public final void run() {
        Main.MORANGE app = Main.MORANGE.instance;
        if (!StringUtils.isEmpty(app.currentUser)
                && !StringUtils.isEmpty(app.currentPassword)) {
            showLoginInfo();
            return;
        }

        Screen.display.currentScreen.showMessage(Strings.get("Initializing") + "... ");
        String action = "gen";
        String protocol = "m.";

        try {
            String url = ApiCenterClient.buildUrl("/register5");
            ApiCenterClient req = new ApiCenterClient();
            StringBuffer buffer = new StringBuffer();
            // Form fields a, l, p and d; only the domain value is URL-encoded, and it falls back
            // to the default domain when the app has none.
            buffer.append("a=").append(action).append("&");
            buffer.append("l=").append(StringUtils.language).append("&");
            buffer.append("p=").append(protocol).append("&");
            buffer.append("d=").append(StringUtils.urlEncode(StringUtils.defaultIfEmpty(app.domain, Strings.defaultDomain)));
            byte[] postBody = StringUtils.encodeUtf8(buffer.toString());
            byte[] rawResponse = (byte[]) req.request(Main.MORANGE.instance.connectionManager.getWapProxyIfEnabled(), url, "POST", null, postBody, null);
            String response = StringUtils.decodeUtf8(rawResponse);
            // Lines are split on CR and LF: r= gives the result code, e= the username and p= the
            // password. ret stays −1 without an r= line, and a bad number throws into the catch.
            // User and password are stored on the app before the result is checked.
            Tokenizer st = new Tokenizer(response, "\r\n");
            int ret = -1;
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                if (line.startsWith("r=")) {
                    ret = Integer.parseInt(line.substring(2));
                } else if (line.startsWith("e=")) {
                    app.currentUser = line.substring(2);
                } else if (line.startsWith("p=")) {
                    app.currentPassword = line.substring(2);
                }
            }

            Screen.display.currentScreen.clearMessage();

            switch (ret) {
                case 0:
                    Main.MORANGE.instance.currentUser = app.currentUser;
                    Main.MORANGE.instance.currentPassword = app.currentPassword;

                    // The password is saved under a key built from the username; for example, user
                    // "u1" gives "PASSWORD_u1".
                    ConfigStore.saveConfig("LAST_USER", Main.MORANGE.instance.currentUser);

                    ConfigStore.saveConfig("UNREGISTERED_USERNAME", Main.MORANGE.instance.currentUser);
                    ConfigStore.saveConfig("PASSWORD_" + Main.MORANGE.instance.currentUser, Main.MORANGE.instance.currentPassword);

                    showLoginInfo();
                    break;
                default: // refused, or no result line
                    // Throwing sends every non-zero result through the same alert path as a
                    // network failure.
                    throw new Exception("register: r=" + ret);
            }
        } catch (Exception ex) {
            // The progress message is cleared first so the alert replaces it, and the exception is
            // logged before the user sees the alert.
            Screen.display.currentScreen.clearMessage();
            app.console.logException(ex);
            ArrayUtil.showAlert(Screen.display.currentScreen, Strings.get("Unable to connect to server.")
                    + " " + Strings.get("Please check network connection."), true);
        }
    }
}
