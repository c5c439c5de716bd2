/*
 * Runs the email list as a single shared screen that handles packet channel 3 on the connection
 * dispatcher, sends email requests through the connection manager and turns the replies into list,
 * store and indicator updates. getInstance builds the screen, and the constructor registers it
 * with the dispatcher, hooks, title bar icons and settings; close undoes each of these
 * registrations. Incoming packets arrive in putValue, which dispatches them by type. Delivered
 * emails are stored first and then listed through addEmail, and server counts go to setFetchCount.
 * The unreadCount and hasNewEmail fields are shared across these paths and count messages whose
 * status byte 0 is 0. They are cleared again when an email is opened, the screen updates or the
 * list is rebuilt on hide.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class EmailScreen extends RecordList implements StatusListener, PacketProcessor, FrameSource {

    public static EmailScreen instance;
    private MORANGE app;

    private Command replyCommand;
    private Command forwardCommand;
    private Command resendCommand;
    private Command separatorCommand;
    private MenuCommand getEmailsCommand;

    public int unreadCount;
    
    private boolean hasNewEmail;
    private int fetchCount;

    public static String lastEmailboxKey = "LAST_EMAILBOX";
    public static String maxEmailsKey = "MAX_EMAILCOUNT";
    public static String pushEnabledKey = "EMAIL_ENABLE_PUSH";

    /**
     * These settings are read once, when the class loads, with defaults of push on, mailbox 0 and
     * 50 emails; later changes to the stored config are not picked up here.
     */
    public static boolean pushEnabled = ConfigStore.loadConfigWithDefault(pushEnabledKey, "1").equals("1");
    public static int lastEmailbox = Integer.parseInt(ConfigStore.loadConfigWithDefault(lastEmailboxKey, "0"));
    public static int maxEmails = Integer.parseInt(ConfigStore.loadConfigWithDefault(maxEmailsKey, "50"));
    
    public static int alertDelay = 3000;
    public static int pageSize = 1000;
    
    /**
     * The constructor stores itself in instance, and getInstance depends on that because it
     * discards the result of the new expression.
     */
    private EmailScreen() {
        super(Strings.get("Email"), 1);
        instance = this;
        
        app = MORANGE.instance;
        
        hasNewEmail = false;
        unreadCount = 0;
        
        // The priorities are offsets from the inherited open and delete commands, so these entries
        // sort directly after those commands in the menu.
        resendCommand = new Command(Strings.get("Resend"), 8, openCommand.getPriority() + 1);
        replyCommand = new Command(Strings.get("Reply"), 8, openCommand.getPriority() + 2);
        forwardCommand = new Command(Strings.get("Forward"), 8, openCommand.getPriority() + 3);
        addCommand = new Command(Strings.get("Compose"), 1, openCommand.getPriority() + 4);
        separatorCommand = new Command("-", 1, deleteCommand.getPriority() + 1);
        getEmailsCommand = new MenuCommand(0, Strings.get("Get emails"), 1, separatorCommand.getPriority() + 10, null);
        
        // Channel 3 is the same channel that sendRequest uses and that close unregisters, so
        // replies to this screen's requests come back through putValue.
        app.connectionManager.dispatcher.registerProcessor(3, this);
        
        EmailHooks.install();
        
        TitleBarIcons.register(this);
        SettingsScreen.getInstance().addModel("email", this, getName());
    }
    
    /**
     * Returns the screen that was closed, or null if none existed; after this, getInstance builds
     * a fresh screen that registers itself again.
     */
    public static StatusListener close() {
        if (instance == null) {
            return null;
        }
        instance.app.connectionManager.dispatcher.unregisterProcessor(3, instance);
        EmailHooks.uninstall();
        TitleBarIcons.unregister(instance);
        SettingsScreen.getInstance().removeModel("email", instance);
        EmailScreen emailScreen = instance;
        instance = null;
        return emailScreen;
    }
    
    public static synchronized EmailScreen getInstance() {
        if (instance == null) {
            new EmailScreen();
        }
        
        return instance;
    }
    
    /**
     * A list entry is loaded from the store by its id as an email message.
     */
    public final Item loadItem(int id) {
        return new EmailMessage(id);
    }
    
    public final void notifyChanged(StoredRecord record) {
        EmailMessage email = (EmailMessage) record;
        // A deleted email that has a sender gets no header update in the store.
        if (!StringUtils.isEmpty(email.getSender()) && email.isDeleted()) {
            return;
        }
        if (listener != null) listener.updateRecordHeader(record);
    }
    
    /**
     * Returns -1 without touching anything when no store listener is bound, which happens before
     * log has set one. A header id of 0 or less marks a record that is not yet stored, so it is
     * added and always marked saved. A stored record only has its header updated, and it is marked
     * saved only when markSaved is true.
     */
    public final int addToStore(StoredRecord record, boolean markSaved) {
        if (listener == null) {
            return -1;
        }
        int initialCount = items.size();
        EmailMessage newEmail = (EmailMessage) record;
        if (record.getHeaderId() <= 0) {
            listener.addRecord(record, items);
            newEmail.markSaved();
        } else {
            listener.updateRecordHeader(record);
            if (markSaved) {
                newEmail.markSaved();
            }
        }
        // The filter is reapplied only when the store call changed the number of items.
        if (items.size() != initialCount) {
            reapplyFilter();
        }
        return record.getHeaderId();
    }

    /**
     * Like addToStore, this returns -1 when no listener is bound; otherwise it returns the header
     * id of the deleted record.
     */
    public final int removeFromStore(StoredRecord record) {
        if (listener == null) {
            return -1;
        }
        listener.deleteRecord(record);
        ((EmailMessage) record).markRemoved();
        return record.getHeaderId();
    }

    public final void onHide() {
        super.onHide();
        // The unread count is rebuilt from scratch on hide by counting items whose status byte 0
        // is still 0, under the items lock so the list cannot change mid-count.
        unreadCount = 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                EmailMessage record = (EmailMessage) items.elementAt(i);
                if (record.getByte((byte) 0) == 0) {
                    unreadCount++;
                }
            }
        }
        if (unreadCount < 0) {
            unreadCount = 0;
        }
        EmailAccountsList.getInstance().onHide();
    }
    
    /**
     * The separator is always added. "Get emails" appears only when push is off and the server
     * reported pending emails. Compose is removed while no email account exists, and the per-email
     * commands need a selection.
     */
    public final void addCommands(Vector commands) {
        addCommandSorted(commands, separatorCommand);
        if (!pushEnabled && fetchCount > 0) {
            addCommandSorted(commands, getEmailsCommand);
        }
        if (!EmailAccountsList.getInstance().hasItems()) {
            commands.removeElement(addCommand);
        }
        if (getSelectedItem() == null) {
            return;
        }
        addCommandSorted(commands, forwardCommand);
        EmailMessage email = getSelectedEmail();
        // Reply is offered only for incoming mail, while resend depends on the message's own
        // check.
        if (email.isIncoming()) {
            addCommandSorted(commands, replyCommand);
        }
        if (email.canResend()) {
            addCommandSorted(commands, resendCommand);
        }
    }

    /**
     * Returns null when the selected entry is not an email message.
     */
    private EmailMessage getSelectedEmail() {
        Item item = getSelectedEntry();
        if (item instanceof EmailMessage) {
            return (EmailMessage) item;
        }
        return null;
    }

    /**
     * For an unread email, this raises the counter and, if the screen is not visible, alerts the
     * device and adds a home screen button. The device alert fires only for the first new email
     * since the flag was last cleared, so a burst of three unread emails alerts once. The button
     * uses -1000 as its group and tag, and onUpdate and onItemOpened remove it by that value.
     */
    public final void addEmail(Item item) {
        EmailMessage record = (EmailMessage) item;
        if (record.getByte((byte) 0) == 0) {
            unreadCount++;
            if (!isCurrent()) {
                if (!hasNewEmail && DeviceAlert.instance.isEnabled()) {
                    DeviceAlert.instance.trigger();
                }
                hasNewEmail = true;
                HomeScreen home = (HomeScreen) ItemRegistry.find("HomeInterface");
                if (home != null) {
                    FormButton button = new FormButton(home.getForm(), Strings.get("You have new email."), item.getHint(0), item.getHint(1), record.getTimeText(), 2, item.getIcon(), null);
                    button.groupId = -1000;
                    button.tag = -1000;
                    button.setUrl("moemail:_ShowEmailList");
                    home.addButton(button);
                }
            }
        }
        addItem(item);
        // Once the email is added, the list is cut back to the configured maximum, which defaults
        // to 50.
        trimToSize(maxEmails);
        refreshIfVisible();
    }

    /**
     * Returns false for commands this screen does not own, so the caller can handle them. "Get
     * emails" does not fetch directly; it sends the limits request.
     */
    public final boolean handleCommand(Command command) {
        if (command == replyCommand) {
            replyToEmail(getSelectedEmail(), false);
        } else if (command == forwardCommand) {
            forwardEmail(getSelectedEmail());
        } else if (command == resendCommand) {
            resendEmail(getSelectedEmail());
        } else {
            if (command != getEmailsCommand) {
                return false;
            }
            sendLimits();
        }
        return true;
    }

    /**
     * An update clears the new-mail indicator and removes the home screen button tagged -1000.
     */
    public final void onUpdate() {
        hasNewEmail = false;
        HomeScreen home = (HomeScreen) ItemRegistry.find("HomeInterface");
        if (home != null) {
            home.removeButton(-1000);
        }
        super.onUpdate();
    }
    
    public final void showEmails() {
        show();
    }

    public final void onLoad() {
        new ComposeEmailScreen().open(null, null, null, null, null, null, null, true);
    }

    /**
     * Deleting lowers the unread count only while it is positive, removes the email locally and
     * then sends request type 4 with string fields 3 and 0. Field 0 is the id that findEmail
     * matches. The delete flag does not change what happens.
     */
    public final void storeItem(Item item, boolean delete) {
        if (!(item == null || !(item instanceof EmailMessage))) {
            EmailMessage email = (EmailMessage) item;
            if (email.getByte((byte) 0) == 0 && unreadCount > 0) {
                unreadCount--;
            }
            removeFromStore(email);
            removeItem((WidgetBase) email);
            Vector vector = new Vector();
            vector.addElement(email.getString((byte) 3));
            vector.addElement(email.getString((byte) 0));
            sendRequest(null, (byte) 4, vector, 1);
        }
    }

    public final void onItemSelected(Item item) {
        onItemOpened(item);
    }
    
    public final void onItemOpened(Item item) {
        if (!(item == null || !(item instanceof EmailMessage))) {
            EmailMessage email = (EmailMessage) item;
            // Opening an unread email sets status 1, saves it without forcing the saved mark,
            // lowers the unread count and clears the indicator and home button.
            if (email.getByte((byte) 0) == 0) {
                email.setByte((byte) 0, (byte) 1);
                addToStore(email, false);
                unreadCount--;
                hasNewEmail = false;
                HomeScreen home = (HomeScreen) ItemRegistry.find("HomeInterface");
                if (home != null) {
                    home.removeButton(-1000);
                }
            }
            // Status 4 reopens the message in the composer with its recipients, subject and body,
            // passing the email itself along. Any other status opens the viewer. Failures are
            // logged and go no further.
            if (email.getByte((byte) 0) == 4) {
                try {
                    email.beginEdit();
                    String recipients = email.getTo();
                    String title = email.getString((byte) 1);
                    String body = StringUtils.nullToEmpty(email.body == null ? "" : email.body.body);
                    new ComposeEmailScreen().open(recipients, null, null, title, body, null, email, true);
                    email.endEdit();
                } catch (Exception e) {
                    MORANGE.instance.console.logLine(new StringBuffer().append("openEmail: ").append(e).toString());
                }
            } else {
                EmailViewer.show(email);
            }
        }
    }
    
    /**
     * Direction 0 is refused with an offline notice unless the connection state is 1. Directions 1
     * and 2, used by delete and resend, are passed to the connection manager without this check.
     */
    public final void sendRequest(String uid, byte index, Vector headers, int direction) {
        if (direction == 0 && app.connectionManager.state != 1) {
            showWithFlags(Strings.get("You are offline."), 1);
        } else {
            app.connectionManager.sendRequest(uid, 3, direction, new EmailPacket().setTypeAndPayload(index, headers), null);
        }
    }

    /**
     * A message with a reference is resent as type 2 with the reference ahead of the message;
     * otherwise it goes as type 1. Its field 0 is the request uid, so the type 1 or 2 reply finds
     * it again in updateSendStatus.
     */
    public final void resendEmail(EmailMessage record) {
        if (record != null) {
            Vector vector = new Vector();
            int index;
            String replyTo = record.getReference();
            if (StringUtils.isEmpty(replyTo)) {
                index = 1;
            } else {
                index = 2;
                vector.addElement(replyTo);
            }
            vector.addElement(record);
            sendRequest(record.getString((byte) 0), (byte) index, vector, 2);
            display.currentScreen.showWithFlags(Strings.get("Email resent."), 0);
        }
    }

    /**
     * The subject becomes "Re: " plus field 1. When includeOriginal is true, the original Cc is
     * copied and the original To list is appended after a comma; for example, a reply address of a
     * and a To list of b,c gives "a,b,c". The quoted text has no marker and no length limit. It is
     * passed as a one-element Vector in mode 1.
     */
    public final void replyToEmail(EmailMessage record, boolean includeOriginal) {
        if (record != null) {
            record.beginEdit();

            String cc = "";
            String toAddress = record.getReplyAddress();
            String subject = new StringBuffer().append(Strings.get("Re")).append(": ").append(record.getString((byte) 1)).toString();
            if (includeOriginal) {
                String carbonCopy = record.getCc();
                if (!StringUtils.isEmpty(carbonCopy)) {
                    cc = new StringBuffer().append(cc).append(carbonCopy).toString();
                }
                String origTo = record.getTo();
                if (!StringUtils.isEmpty(origTo)) {
                    toAddress = new StringBuffer().append(toAddress).append(",").append(origTo).toString();
                }
            }
            String body = buildEmailText(record, false, -1);

            record.endEdit();

            Vector vector = new Vector();
            vector.addElement(body);
            new ComposeEmailScreen().openWithMode(toAddress, null, cc, subject, vector, null, record, (byte) 1, true);
        }
    }
    
    /**
     * Builds the quoted block: an optional marker line, then the From line, then To, Cc and Time
     * lines that appear only when they are non-empty or positive, then the body. The body is cut
     * only when maxLength is positive, so with 100 a body of 250 characters keeps its first 100,
     * while -1 keeps all of it.
     */
    private static String buildEmailText(EmailMessage source, boolean includeQuoteMarker, int maxLength) {
        StringBuffer sb = new StringBuffer();
        
        if (includeQuoteMarker) {
            sb.append("\n--- ")
              .append(Strings.get("Original Message"))
              .append(" ---\n");
        }
        
        sb.append(Strings.get("From"))
          .append(": ")
          .append(source.getFromName())
          .append("\n");
          
        String recipients = source.getTo();
        if (!StringUtils.isEmpty(recipients)) {
            sb.append(Strings.get("To"))
              .append(": ")
              .append(recipients)
              .append("\n");
        }
        
        String cc = source.getCc();
        if (!StringUtils.isEmpty(cc)) {
            sb.append(Strings.get("Cc"))
              .append(": ")
              .append(cc)
              .append("\n");
        }
        
        long msgTimestamp = source.getLong((byte) 0);
        if (msgTimestamp > 0L) {
            sb.append(Strings.get("Time"))
              .append(": ")
              .append(TimeUtil.formatDateTimeShort(msgTimestamp))
              .append("\n");
        }
        
        String bodyText = source.body == null ? "" : StringUtils.nullToEmpty(source.body.body);
        if (maxLength > 0 && bodyText.length() > maxLength) {
            bodyText = bodyText.substring(0, maxLength);
        }
        
        sb.append(bodyText);
        return sb.toString();
    }
    
    /**
     * The subject becomes "Fw: " plus field 1, and the quote marker is added only for outgoing
     * messages. The message is forwarded in mode 2 with an empty recipient.
     */
    public final void forwardEmail(EmailMessage record) {
        if (record != null) {
            record.beginEdit();
            
            String subject = new StringBuffer().append(Strings.get("Fw")).append(": ").append(record.getString((byte) 1)).toString();
            String quotedLine = buildEmailText(record, !record.isIncoming(), -1);
            
            record.endEdit();
            
            Object body = null;
            Vector attachments = null;
            Vector emailAttachments = record.attachments;
            // Attachments are flattened into groups of three, made of string fields 0 and 1 and an
            // Integer of int field 0, so two attachments give six elements.
            if (!(emailAttachments == null || emailAttachments.isEmpty())) {
                attachments = new Vector();
                for (int i = 0; i < emailAttachments.size(); i++) {
                    EmailAttachment attachment = (EmailAttachment) emailAttachments.elementAt(i);
                    attachments.addElement(attachment.getString((byte) 0));
                    attachments.addElement(attachment.getString((byte) 1));
                    attachments.addElement(new Integer(attachment.getInt((byte) 0)));
                }
            }
            // Incoming text is wrapped in a Vector, as in a reply, while outgoing text is passed
            // as a plain String.
            if (record.isIncoming()) {
                Vector bodyVector = new Vector();
                bodyVector.addElement(quotedLine);
                body = bodyVector;
            } else {
                body = quotedLine;
            }
            new ComposeEmailScreen().openWithMode("", null, null, subject, body, attachments, record, (byte) 2, true);
        }
    }

    /**
     * A linear scan under the items lock that compares string field 0 with uid. It returns null
     * for an empty uid or when nothing matches.
     */
    private EmailMessage findEmail(String uid) {
        if (StringUtils.isEmpty(uid)) {
            return null;
        }
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                EmailMessage email = (EmailMessage) items.elementAt(i);
                if (email.getString((byte) 0).equals(uid)) {
                    return email;
                }
            }
            return null;
        }
    }

    public final String getEmptyText() {
        return Strings.get("You have no Emails.");
    }

    public final void onShow() {
        EmailAccountsList.getInstance().refresh();
    }

    /**
     * Going back sends request type 9 with direction 0, so while offline it only shows the offline
     * notice.
     */
    public final void onBack() {
        sendRequest(null, (byte) 9, null, 0);
    }
    
    public final String getName() {
        return Strings.get("Email");
    }

    /**
     * The title bar icon appears only while the new-mail flag is set.
     */
    public final Image getImage() {
        if (hasNewEmail) {
            return MailIconSet.get(MailIconSet.indicatorIcon);
        }
        return null;
    }

    public final byte getKind() {
        return 2;
    }

    /**
     * This acts only when new mail is flagged; it selects the first item before showing the list.
     */
    public final void openNews() {
        if (hasNewEmail) {
            selectItem(0);
            show();
        }
    }

    public final boolean isActive() {
        return hasNewEmail;
    }

    /**
     * Switching scope clears the list and the flag and binds both the email list and the account
     * list to fresh stores named for that scope. The store methods return -1 until this has run.
     */
    public final void log(String scope) {
        hasNewEmail = false;
        clear();
        super.setListener(new DataRecordStore("Email", scope));
        EmailAccountsList.getInstance().clear();
        EmailAccountsList.getInstance().setListener(new DataRecordStore("EmailAccount", scope));
    }

    public final void onClose() {
        new EmailSettingsForm().show();
    }
    
    /**
     * Request type 8 carries the current language, and putValue sends it when a type 103 packet
     * arrives.
     */
    public final void sendFetch() {
        Vector data = new Vector();
        data.addElement(StringUtils.language);
        sendRequest(null, (byte) 8, data, 0);
    }

    /**
     * Request type 11 carries the capped fetch count and a page size of 1000.
     */
    private void sendLimits() {
        Vector payload = new Vector();
        payload.addElement(new Integer(getEffectiveLimit()));
        payload.addElement(new Integer(pageSize));
        sendRequest(null, (byte) 11, payload, 0);
    }
    
    /**
     * Maps the reply status to the email's status byte: 0 becomes 3, 1 becomes 6, and 2 or any
     * other value becomes 7. The change is then saved and shown. Replies with an empty uid, or for
     * emails no longer in the list, are ignored.
     */
    private void updateSendStatus(String uid, Vector params) {
        int state;
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        EmailMessage email = findEmail(uid);
        if (email == null) {
            return;
        }
        int status = ((Byte) params.elementAt(0)).byteValue();
        if (status == 0) {
            state = 3;
        } else if (status == 2 || status != 1) {
            state = 7;
        } else {
            state = 6;
        }
        email.setByte((byte) 0, (byte) state);
        addToStore(email, false);
        refreshIfVisible();
    }
    
    /**
     * The channel argument is not used, and every packet read here is parsed as an email packet.
     */
    public final Message readValue(int i, InputStream stream) throws IOException {
        return new EmailPacket().readFrom(stream);
    }

    /**
     * Caps the count only when a positive maximum is set. With 80 pending and a maximum of 50 this
     * gives 50, with 30 pending it gives 30, and a maximum of 0 leaves 80 uncapped.
     */
    private int getEffectiveLimit() {
        if (maxEmails > 0 && fetchCount > maxEmails) {
            return maxEmails;
        }
        return fetchCount;
    }
    
    /**
     * The label is rewritten only for a positive count, for example "Get emails [50]". At zero the
     * old label remains, but addCommands hides the command anyway.
     */
    private void setFetchCount(int val) {
        fetchCount = val;
        if (val > 0) {
            getEmailsCommand.label = new StringBuffer().append(Strings.get("Get emails")).append(" [").append(getEffectiveLimit()).append("]").toString();
        }
        refreshDisplay();
    }
    
    public final void putValue(String uid, Message pkt) {
        if (ArrayUtil.isValidFor(pkt, this)) {
            try {
                EmailPacket response = (EmailPacket) pkt;
                Vector headers = response.headers;
                // The attribute that the connection manager holds under this uid is removed here,
                // and only account responses receive it.
                Object account = app.connectionManager.removeAttribute(uid);
                int type = response.type;
                switch (type) {
                    case 1:
                    case 2:
                        updateSendStatus(uid, headers);
                        break;
                    case 3:
                        EmailViewer.showResponse(response);
                        break;
                    case 6:
                    case 8:
                        EmailAccountsList.getInstance().handleResponse(response, account);
                        break;
                    case 101:
                        // a newly delivered email
                        EmailMessage email = (EmailMessage) headers.elementAt(0);
                        addToStore(email, true);
                        email.endEdit();
                        addEmail(email);
                        display.repaint();
                        // The alert uses the user's foreground, vibration, backlight and sound
                        // settings, and the sound file is passed only when audio alerts are on.
                        MORANGE.instance.alertIfDue(60000, alertDelay, MORANGE.bringToForegroundEnabled, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? "/email/alert.amr" : null);
                        // Each delivered email lowers the pending count by one, so a "Get emails
                        // [3]" label becomes "[2]".
                        if (fetchCount > 0) {
                            setFetchCount(fetchCount - 1);
                        }
                        break;
                    case 103:
                        sendFetch();
                        break;
                    case 104:
                        // The server's pending count arrives as an Integer. With push on, the
                        // limits request goes out at once instead of waiting for the menu command.
                        setFetchCount(((Integer) headers.elementAt(0)).intValue());
                        
                        if (pushEnabled) {
                            sendLimits();
                        }
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling a packet, such as a wrong element type in the
                // headers, is logged with the "processEmail: " prefix and does not propagate.
                MORANGE.instance.console.logLine(new StringBuffer().append("processEmail: ").append(e).toString());
            }
        }
    }
}
