package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Read-only view of one email: From, To, Cc, Time, Subject, the body text and
 * the attachment names. Offers Reply, Reply all, Forward, Delete and, when the
 * server holds more of the body than was delivered, "More" (request 3).
 */
public final class EmailViewer extends ItemListScreen {

	/**
	 * Only the most recently opened viewer receives "More" answers; goBack clears it.
	 */
	private static EmailViewer current;

	private EmailMessage record;
	private TextLabel bodyItem;
	private String bodyText = "";
	private int totalLength;

	private Command replyCommand;
	private Command replyAllCommand;
	private Command forwardCommand;
	private Command deleteCommand;
	private Command moreCommand;

	private EmailViewer(EmailMessage record) {
		super(StringUtils.nullToEmpty(record.getString((byte) 1)), null, false);
		this.record = record;
		replyCommand = new Command(Strings.get("Reply"), Command.SCREEN, 1);
		replyAllCommand = new Command(Strings.get("Reply all"), Command.SCREEN, 2);
		forwardCommand = new Command(Strings.get("Forward"), Command.SCREEN, 3);
		moreCommand = new Command(Strings.get("More"), Command.SCREEN, 4);
		deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 5);
		build();
	}

	public static void show(EmailMessage record) {
		if (record == null) {
			return;
		}
		current = new EmailViewer(record);
		current.show();
	}

	// The answer to request 3: [account, uid, EmailBody(offset, total, text)].
	public static void showResponse(EmailPacket response) {
		Vector headers = response.headers;
		// Short answers are dropped, and so are answers for a mail that is no longer open.
		if (headers == null || headers.size() < 3) {
			return;
		}
		String uid = (String) headers.elementAt(1);
		EmailViewer viewer = current;
		if (viewer == null || !viewer.record.getString((byte) 0).equals(uid)) {
			return;
		}
		viewer.appendBody((EmailBody) headers.elementAt(2));
	}

	private void addLine(String label, String value) {
		if (!StringUtils.isEmpty(value)) {
			addTextItem(Strings.get(label) + ": " + value);
		}
	}

	private void build() {
		setBusy(false);
		// Loads the body and attachments. endEdit() runs after the catch, so the lock is released
		// even if building fails.
		record.beginEdit();
		try {
			addLine("From", record.getFromName());
			addLine("To", record.getTo());
			addLine("Cc", record.getCc());
			long time = record.getLong((byte) 0);
			if (time > 0L) {
				addLine("Time", TimeUtil.formatDateTimeShort(time));
			}
			addLine("Subject", record.getString((byte) 1));

			Vector attachments = record.attachments;
			if (attachments != null && !attachments.isEmpty()) {
				Vector names = new Vector();
				for (int i = 0; i < attachments.size(); i++) {
					names.addElement(((EmailAttachment) attachments.elementAt(i)).getString((byte) 1));
				}
				addLine("Attachments", StringUtils.join(names, ";"));
			}
			addHeaderItem();

			if (record.body != null) {
				bodyText = StringUtils.nullToEmpty(record.body.body);
				// Int 1 of the body is the full length held by the server.
				totalLength = record.body.getInt((byte) 1);
			}
			bodyItem = addTextItem(bodyText);
		} catch (Exception e) {
			MORANGE.instance.console.logLine("EmailViewer.build: " + e);
		}
		record.endEdit();
		setBusy(true);
	}

	private boolean canLoadMore() {
		// Only incoming mail can fetch more, and only while the text held is shorter than the
		// server's total.
		return record.isIncoming() && totalLength > bodyText.length();
	}

	private void appendBody(EmailBody chunk) {
		String text = StringUtils.nullToEmpty(chunk.body);
		int offset = chunk.getInt((byte) 0);
		// An out-of-range offset appends at the end. For example, with 100 characters held, offset
		// 80 keeps 80 and adds the chunk, while offset 150 is treated as 100.
		if (offset < 0 || offset > bodyText.length()) {
			offset = bodyText.length();
		}
		bodyText = bodyText.substring(0, offset) + text;
		totalLength = chunk.getInt((byte) 1);

		// keep the longer body with the stored mail
		record.beginEdit();
		if (record.body == null) {
			record.body = new EmailBody();
		}
		record.body.body = bodyText;
		// The stored body now holds everything from the start, so its offset is reset to 0.
		record.body.putInt((byte) 0, 0);
		record.body.putInt((byte) 1, totalLength);
		EmailScreen screen = EmailScreen.getInstance();
		// Written back only when the mail has a record in the list's store.
		if (screen.listener != null && record.getHeaderId() > 0) {
			screen.listener.updateRecord(record, screen.items);
		}
		record.endEdit();

		bodyItem.setText(bodyText);
		clearMessage();
		requestLayout();
	}

	private void requestMore() {
		Vector payload = new Vector();
		payload.addElement(record.getString((byte) 3));
		payload.addElement(record.getString((byte) 0));
		// The offset is the number of characters already held, so the server continues from there.
		payload.addElement(new Integer(bodyText.length()));
		payload.addElement(new Integer(EmailScreen.pageSize));
		showText(Strings.get("Loading"));
		EmailScreen.getInstance().sendRequest(record.getString((byte) 0), (byte) 3, payload, 0);
	}

	public final void addCommands(Vector commands) {
		if (record.isIncoming()) {
			addCommandSorted(commands, replyCommand);
			addCommandSorted(commands, replyAllCommand);
		}
		addCommandSorted(commands, forwardCommand);
		if (canLoadMore()) {
			addCommandSorted(commands, moreCommand);
		}
		addCommandSorted(commands, deleteCommand);
	}

	public final boolean handleCommand(Command command) {
		EmailScreen screen = EmailScreen.getInstance();
		if (command == replyCommand) {
			screen.replyToEmail(record, false);
		} else if (command == replyAllCommand) {
			screen.replyToEmail(record, true);
		} else if (command == forwardCommand) {
			screen.forwardEmail(record);
		} else if (command == moreCommand) {
			requestMore();
		} else if (command == deleteCommand) {
			screen.storeItem(record, true);
			// goBack also clears current, so late answers for the removed mail are ignored.
			goBack();
		} else {
			return false;
		}
		return true;
	}

	public final void goBack() {
		if (current == this) {
			current = null;
		}
		super.goBack();
	}
}
