package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Adds or edits an email account (EmailAccountsList's New, or opening a row):
 * address and password, and the protocol, incoming server and login name the
 * server asks for when it cannot detect the settings itself. Save sends request
 * 6 with the account and waits on it, cancellable, on the account list; the
 * answer (EmailAccountsList.processAccount) merges the status into it and wakes
 * this form, which shows the status message unless the account is OK.
 */
public final class EmailAccountForm extends ItemListScreen implements Runnable {

	private LabeledTextField addressField, passwordField, serverField, loginField;
	private ChoiceItem protocolChooser;
	/**
	 * Takes the OK command's priority so Save sorts into the place OK would have.
	 */
	private Command saveCommand = new Command(Strings.get("Save"), Command.SCREEN, okCommand.getPriority());

	public EmailAccountForm(EmailAccount account) {
		super(Strings.get("Email account"), null, false);
		int space = StringUtils.maxWidth(new String[] {
				Strings.get("Email"), Strings.get("Password"), Strings.get("Server"), Strings.get("Login")
		}, screenFont);
		// A null account means a new one, so every field starts empty and the protocol at index 0.
		String address = account == null ? null : account.getString((byte) 0);
		addressField = new LabeledTextField(this, Strings.get("Email"), null, address, 64, TextField.EMAILADDR, true, space);
		// The password is never filled in from the account and must be typed again on every save.
		passwordField = new LabeledTextField(this, Strings.get("Password"), null, null, 32, TextField.PASSWORD, true, space);
		// The order of these choices is the protocol number sent as int 0, so it must not change.
		protocolChooser = new ChoiceItem(this, Strings.get("Protocol"), null, new String[] {
				Strings.get("POP3"), Strings.get("IMAP"), Strings.get("Secure (SSL) POP3"), Strings.get("Secure (SSL) IMAP")
		}, null, account == null ? 0 : account.getInt((byte) 0));
		serverField = new LabeledTextField(this, Strings.get("Server"), null, account == null ? null : account.getString((byte) 2), 64, TextField.URL, true, space);
		loginField = new LabeledTextField(this, Strings.get("Login"), null, account == null ? null : account.getString((byte) 3), 64, TextField.NON_PREDICTIVE, true, space);
		addItem(addressField);
		addItem(passwordField);
		addHeaderItem();
		addItem(protocolChooser);
		addItem(serverField);
		addItem(loginField);
	}

	public final void addCommands(Vector commands) {
		addCommandSorted(commands, saveCommand);
	}

	public final boolean handleCommand(Command command) {
		if (command != saveCommand) {
			return false;
		}
		if (StringUtils.isEmpty(addressField.getText())) {
			showWithFlags(Strings.get("Please fill in Email address."), 1);
		} else if (MORANGE.instance.connectionManager.state != 1) {
			showWithFlags(Strings.get("You are offline."), 1);
		} else {
			closeBase(); // back to the list, which goes back where it came from; the fields stay for a failed save
			new Thread(this).start();
		}
		return true;
	}

	public final void run() {
		// A fresh record with id -1 is sent even when editing, holding only what the fields show
		// now.
		EmailAccount account = new EmailAccount(-1);
		// Only the address is trimmed; the other fields go out exactly as typed.
		account.setString((byte) 0, addressField.getText().trim());
		account.setString((byte) 1, passwordField.getText());
		account.setString((byte) 2, serverField.getText());
		account.setString((byte) 3, loginField.getText());
		account.setInt((byte) 0, protocolChooser.selectedIndex);
		Vector payload = new Vector();
		payload.addElement(account);
		EmailAccountsList list = EmailAccountsList.getInstance();
		try {
			// The lock is taken before sending, so the answer cannot notify the account before
			// wait() has released it.
			synchronized (account) {
				list.showTextWithCloseData(Strings.get("Saving"), null, account);
				MORANGE.instance.connectionManager.sendRequest(ArrayUtil.generateId(), 3, 0,
						new EmailPacket().setTypeAndPayload((byte) 6, payload), account);
				account.wait();
			}
		} catch (InterruptedException e) {
		}
		if (list.noTitle) {
			return; // cancelled
		}
		list.clearMessage();
		// Int 1 is the status the answer merged in; 0 means OK, and any other value indexes
		// statusMessages and reopens the form with its fields intact.
		if (account.getInt((byte) 1) != 0) {
			show();
			showWithFlags(EmailAccount.statusMessages[account.getInt((byte) 1)], 1);
		}
	}
}
