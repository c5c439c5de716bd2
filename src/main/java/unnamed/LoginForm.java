/*
 * Collects a username and password, saves the username choices, and starts login on a background
 * thread that shows the home screen afterwards. The username field shows the bare name without any
 * domain suffix, and submitLogin adds the domain back before saving and logging in. In
 * right-to-left layouts the Login and Forget commands are also placed in the list as menu items;
 * in every layout addCommands supplies them to the menu. With debug on, an extra box chooses which
 * server list Communicator uses.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends ItemListScreen implements Runnable {

    /**
     * When set, the Forget command is offered, and neither the soft label nor select logs in
     * directly.
     */
    public static NullCallbacks forgotPasswordPage;
    private MORANGE app = Main.MORANGE.instance;
    /**
     * Login takes okCommand's priority, and Forget comes right after it.
     */
    private Command loginCommand = new Command(Strings.get("Login"), Command.SCREEN, okCommand.getPriority());
    private Command forgotCommand = new Command(Strings.get("Forget Password?"), Command.SCREEN, okCommand.getPriority() + 1);
    private CheckBoxItem autoLoginBox;
    private LabeledTextField usernameField;
    private LabeledTextField passwordField;
    private CheckBoxItem externalServerBox;
    private String username;
    private String password;

    public LoginForm(String user, String password) {
        super(Strings.get("Login"), null, false);

        // Uses the wider of the two labels so both fields align.
        int labelWidth = Math.max(screenFont.stringWidth(Strings.get("Username")), screenFont.stringWidth(Strings.get("Password")));
        // An empty user falls back to the last saved one. Suffixes are stripped for display, and
        // submitLogin restores them through appendDomain.
        if (StringUtils.isEmpty(user)) {
            user = ConfigStore.loadConfig("LAST_USER");
        }
        user = StringUtils.removeSuffix(user, Strings.defaultDomain);
        user = StringUtils.removeSuffix(user, Strings.defaultDomain);
        if (!StringUtils.isEmpty(app.domain)) {
            user = StringUtils.removeSuffix(user, app.domain);
        }
        usernameField = new LabeledTextField(this, Strings.get("Username"), null, user, 64, TextField.EMAILADDR | TextField.NON_PREDICTIVE, true, labelWidth);
        passwordField = new LabeledTextField(this, Strings.get("Password"), null, password, 16, TextField.PASSWORD | TextField.NON_PREDICTIVE, true, labelWidth);
        if (Main.MORANGE.instance.debug) {
            externalServerBox = new CheckBoxItem(this, Strings.get("External Server"), false);
        }
        autoLoginBox = new CheckBoxItem(this, Strings.get("Auto login for me"), true);

        addItem(usernameField);
        if (!StringUtils.isEmpty(app.domain)
                && app.showPtr) {
            // Indents the domain hint under the field by 2 + labelWidth / space-width spaces
            // (integer division); for example, a 50-pixel label with 4-pixel spaces gives 14
            // spaces.
            addTextItem(StringUtils.repeatChar(' ', 2 + labelWidth / screenFont.charWidth(' '))
                    + app.domain);
        }
        addItem(passwordField);
        addHeaderItem();
        if (Main.MORANGE.instance.debug) {
            addItem(externalServerBox);
        }

        addItem(autoLoginBox);

        if (WidgetBase.rtl) {
            addItem(new MenuItem(this, loginCommand, 3));

            if (forgotPasswordPage != null) {
                addItem(new MenuItem(this, forgotCommand, 3));
            }
        } else {
            // the commands reach the soft keys through addCommands()
        }

        notifySelected(usernameField);
    }

    /**
     * Usernames are lowercased. Both fields must be non-empty, and with numericUsername the name
     * must be all digits. DEFAULT_USER is saved as an empty string when auto login is unchecked.
     * Credentials are copied into fields before the thread starts because run reads them there. It
     * returns true once login has started.
     */
    private boolean submitLogin() {
        String name = usernameField.getText().toLowerCase();
        String password = passwordField.getText();
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(password)) {
            showWithFlags(Strings.get("Please input username and password."), 1);
            return false;
        }

        if ((app.numericUsername) && (!StringUtils.isEmpty(name)) && (!StringUtils.isDigits(name))) {
            showWithFlags(Strings.get("Illegal username."), 1);
            return false;
        }

        name = MORANGE.appendDomain(name);
        ConfigStore.saveConfig("LAST_USER", name);
        ConfigStore.saveConfig("DEFAULT_USER", autoLoginBox.checked ? name : "");

        if (Main.MORANGE.instance.debug) {
            // In debug mode, the external box selects a single fixed address; otherwise the
            // comma-separated ServersInternet application property is used.
            Communicator.internetServers = externalServerBox.checked
                    ? new String[]{"socket://server.example:4018"}
                    : StringUtils.split(Main.MORANGE.instance.getAppProperty("ServersInternet"), ",");
        }
        this.username = name;
        this.password = password;

        new Thread(this).start();
        return true;
    }

    public final void goBack() {
        super.goBack();
    }

    public final void addCommands(Vector targetCommands) {
        addCommandSorted(targetCommands, loginCommand);
        if (forgotPasswordPage != null) {
            addCommandSorted(targetCommands, forgotCommand);
        }
    }

    /**
     * Only the Forget command is reported as handled; Login runs submitLogin and still returns
     * false.
     */
    public final boolean handleCommand(Command c) {
        if (c == loginCommand) {
            submitLogin();
        }
        if (c == forgotCommand) {
            return true;
        }

        return false;
    }

    /**
     * The soft key shows Login only when there is no forgot-password page, matching handleSelect.
     */
    public final String getSoftLabel() {
        return (forgotPasswordPage == null) ? loginCommand.getLabel() : null;
    }

    public final boolean handleSelect() {
        if (forgotPasswordPage == null) {
            submitLogin();
            return true;
        }
        return false;
    }

    /**
     * Runs on the thread started by submitLogin. After app.login returns, it shows the home screen
     * if one is registered.
     */
    public final void run() {
        app.login(this.username, this.password, true);
        HomeScreen home = (HomeScreen) ItemRegistry.find("HomeInterface");
        if (home != null) {
            home.showHome();
        }
    }
}
