package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Form to add an IM account (moim:AddAccount[service]): service, ID and
 * password. OK sends packet 5/2 with the account, its password as property 1,
 * and then asks for the account list again (5/6).
 */
public final class AddAccountForm extends ItemListScreen {

    private ChoiceItem serviceField;
    private TextItem2 idField;
    private TextItem2 passwordField;

    public AddAccountForm(byte service) {
        super(Strings.get("Add account"), null, false);
        int selected = 0;
        for (int i = 0; i < ChatAccount.serviceIds.length; i++) {
            if (ChatAccount.serviceIds[i] == service) {
                selected = i;
            }
        }
        serviceField = (ChoiceItem) addItem(new ChoiceItem(this, Strings.get("Account type"), null, ChatAccount.serviceNames, ChatAccount.icons, selected));
        idField = (TextItem2) addItem(new TextItem2(this, Strings.get("ID"), null, "", 100, TextField.EMAILADDR, false, -1));
        passwordField = (TextItem2) addItem(new TextItem2(this, Strings.get("Password"), null, "", 100, TextField.PASSWORD, false, -1));
    }

    public final void addCommands(Vector commands) {
        addCommandSorted(commands, okCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd != okCommand) {
            return false;
        }
        String id = idField.getText();
        if (StringUtils.isEmpty(id) || serviceField.selectedIndex < 0) {
            return true;
        }
        ChatContact details = new ChatContact();
        details.setByte((byte) 0, ChatAccount.serviceIds[serviceField.selectedIndex]);
        details.setString((byte) 0, id.trim());
        details.setString((byte) 1, StringUtils.nullToEmpty(passwordField.getText()));
        Vector payload = new Vector();
        payload.addElement(new ChatAccount(details));
        ChatAccountsScreen accounts = ChatAccountsScreen.getInstance();
        accounts.sendPacket((byte) 2, payload, null, 0, null);
        goBack();
        accounts.requestAccounts();
        return true;
    }
}
