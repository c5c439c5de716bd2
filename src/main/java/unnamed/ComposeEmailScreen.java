/*
 * Builds and runs an email compose form. openWithMode fills an account chooser, the To, Cc, Bcc,
 * subject, attachment and body items from its arguments or from a draft, lays them out and shows
 * the screen. Recipients come back from a contact picker through addRecipient, which appends to
 * whichever address field currentField names. Attachments come from a file picker through choose,
 * or from name, type and size triples. Sending builds a status-5 EmailMessage, stores it and
 * queues it on a worker thread in run, while Save builds a status-4 draft. draftChanged is set by
 * any item selection, cleared on save, send or discard, and decides whether leaving asks "Save as
 * draft?".
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ComposeEmailScreen extends ItemListScreen implements RecipientListener, FileChooserListener, Runnable, ComposeHost {

  private ChoiceItem accountChooser;
  private LabeledTextField toField, ccField, bccField, subjectField, bodyField;
  private TextLabel originalMessageItem, attachmentsLabel;
  /**
   * Address field that the next picked contact is appended to in addRecipient; it is set before
   * every pickContact call.
   */
  private LabeledTextField currentField;
  private Command addToCommand, addCcCommand, addBccCommand, sendCommand, addAttachmentCommand,
          clearAttachmentsCommand, saveDraftCommand;
  /**
   * Message being replied to, or the draft being edited; null for a fresh message.
   */
  private EmailMessage email;
  /**
   * Null and empty both mean no attachments: addAttachment creates the Vector on first use and
   * clearAttachments sets it back to null.
   */
  private Vector attachments;
  /**
   * Maps an address to the display name the contact picker gave for it, so parseRecipients can
   * pair them again.
   */
  private Hashtable recipientNames = new Hashtable();

  /**
   * 1 makes run mark the source message after sending; open always passes 0.
   */
  private byte mode = 0;

  /**
   * When showProgress is true, sending switches to the EmailScreen busy view; otherwise the screen
   * simply goes back.
   */
  private boolean showProgress = true, draftChanged = false;

  public ComposeEmailScreen() {
    super(Strings.get("Compose Email"), null, false);
    // The priorities 1 to 7 fix the menu order, from Send down to Clear attachments.
    sendCommand = new Command(Strings.get("Send"), Command.SCREEN, 1);
    saveDraftCommand = new Command(Strings.get("Save"), Command.SCREEN, 2);
    addToCommand = new Command(Strings.get("Add To"), Command.SCREEN, 3);
    addCcCommand = new Command(Strings.get("Add Cc"), Command.SCREEN, 4);
    addBccCommand = new Command(Strings.get("Add Bcc"), Command.SCREEN, 5);
    addAttachmentCommand = new Command(Strings.get("Add attachment"), Command.SCREEN, 6);
    clearAttachmentsCommand = new Command(Strings.get("Clear attachments"), Command.SCREEN, 7);
  }

  public final void open(String toValue, String greeting, String ccValue,
                         String subject, Object bodyValue, Vector attachmentList,
                         EmailMessage sourceEmail, boolean showProgressFlag) {
    openWithMode(toValue, greeting, ccValue, subject, bodyValue, attachmentList, sourceEmail,
            (byte) 0, showProgressFlag);
  }

  public final void openWithMode(String toValue, String greeting, String ccValue, String subject,
                                 Object bodyValue, Vector attachmentList, EmailMessage sourceEmail,
                                 byte modeValue, boolean showProgressFlag) {
    this.showProgress = showProgressFlag;
    super.setBusy(false);
    mode = modeValue;
    email = sourceEmail;

    String bccValue = null, bodyText = "";
    // a draft being edited brings its own Cc, Bcc and attachments
    if (email != null && email.getByte((byte) 0) == 4) {
      ccValue = email.getCc();
      bccValue = email.getBcc();
      // Plain assignment, so the draft and this screen share one Vector and later adds change the
      // draft's list too.
      attachments = email.attachments;
    }
    // A Vector body holds a title and an optional text. A non-empty title becomes the
    // original-message label, which suppresses the account chooser and later makes buildEmail
    // reuse the source's reference and account.
    if (bodyValue instanceof String) {
      bodyText = (String) bodyValue;
    } else if (bodyValue instanceof Vector) {
      Vector vector = (Vector) bodyValue;
      String title = (String) vector.elementAt(0);
      if (!StringUtils.isEmpty(title)) {
        originalMessageItem = new TextLabel(this, title);
      }
      if (vector.size() > 1) {
        bodyText = (String) vector.elementAt(1);
      }
    }
    if (originalMessageItem == null) {
      Vector items = EmailAccountsList.getInstance().items;
      String selectedAccount = ConfigStore.loadConfig(
              "EMAIL_" + MORANGE.instance.currentUser);
      // With a saved per-user account the array gets one extra leading slot. Example: saved "A"
      // and two accounts give ["A", acc1, acc2], with offset 1.
      int offset = 0;
      String[] accounts;
      if (StringUtils.isEmpty(selectedAccount)) {
        accounts = new String[items.size()];
      } else {
        accounts = new String[items.size() + 1];
        accounts[0] = selectedAccount;
        offset = 1;
      }
      for (int i = 0; i < items.size(); i++) {
        EmailAccount value = (EmailAccount) items.elementAt(i);
        accounts[i + offset] = value.getString((byte) 0);
      }
      if (accounts.length > 0) {
        // Out-of-range values fall back to the first entry, e.g. lastEmailbox 3 with three entries
        // selects 0.
        int selectedIndex = EmailScreen.lastEmailbox < accounts.length
                ? EmailScreen.lastEmailbox : 0;
        accountChooser = new ChoiceItem(this, Strings.get("Email account"), null, accounts,
                null, selectedIndex);
      }
    }
    if (StringUtils.isEmpty(bodyText)) {
      bodyText = "";
    }
    // Widest of the four labels, passed to each address and subject field so their inputs line up.
    int space = StringUtils.maxWidth(new String[]{
            Strings.get("To"), Strings.get("Cc"), Strings.get("Bcc"), Strings.get("Subject")
    }, screenFont);

    toField = new LabeledTextField(this, Strings.get("To"), null, toValue, EmailScreen.pageSize,
            1, true, space);
    ccField = new LabeledTextField(this, Strings.get("Cc"), null, ccValue, EmailScreen.pageSize,
            1, true, space);
    bccField = new LabeledTextField(this, Strings.get("Bcc"), null, bccValue, EmailScreen.pageSize,
            1, true, space);
    subjectField = new LabeledTextField(this, Strings.get("Subject"), null, subject,
            EmailScreen.pageSize, 0, true, space);
    attachmentsLabel = new TextLabel(this, "");
    bodyField = new LabeledTextField(this, null, Strings.get("Email Body"), bodyText,
            4, EmailScreen.pageSize, 0, false, 0);

    // Only fills an empty body, so a quoted or draft body is left as it is.
    prependGreeting(greeting);

    // the attachment list holds name, type and size triples
    if (attachmentList != null) {
      // Integer division drops an incomplete trailing triple: seven elements give two attachments.
      for (int i = 0; i < attachmentList.size() / 3; i++) {
        String attachmentName = (String) attachmentList.elementAt(3 * i);
        String attachmentType = (String) attachmentList.elementAt(3 * i + 1);
        Integer value = (Integer) attachmentList.elementAt(3 * i + 2);
        EmailAttachment attachment = new EmailAttachment(attachmentName, attachmentType,
                value.intValue());
        addAttachment(attachment);
      }
    }
    // Called even without a list, so a draft's attachments show and an absent list hides the
    // label.
    updateAttachments();
    // Cc and Bcc stay hidden unless prefilled; the Add Cc and Add Bcc commands reveal them.
    ccField.setVisible(!StringUtils.isEmpty(ccValue));
    bccField.setVisible(!StringUtils.isEmpty(bccValue));

    if (accountChooser != null) {
      addItem(accountChooser);
      addHeaderItem();
    }
    addItem(toField);
    addItem(ccField);
    addItem(bccField);
    addItem(subjectField);
    addItem(attachmentsLabel);
    addHeaderItem();
    addItem(bodyField);

    if (originalMessageItem != null) {
      addTextItem("--- " + Strings.get("Original Message") + " ---\n");
      addItem(originalMessageItem);
    }
    super.setBusy(true);
    show();
  }

  public final void show() {
    // An empty To line opens the contact picker at once, so the compose screen is shown first as
    // the place the picker returns to.
    if (StringUtils.isEmpty(toField.getText())) {
      super.returnTo = MORANGE.instance.display.getCurrent();
      // When the current displayable is the shared Screen.display, the screen it is showing is
      // remembered instead.
      if (super.returnTo == Screen.display) {
        super.returnTo = Screen.display.currentScreen;
      }
      currentField = toField;
      super.show(); // under the contact picker, which comes back to it
      // Shown again when no picker exists or the picker declines, so the form stays in front.
      if (!pickContact()) {
        super.show();
      }
    } else {
      super.show();
      focusDefaultField();
    }
  }

  /**
   * False when no contact handler is registered; otherwise the handler's own answer.
   */
  private boolean pickContact() {
    ContactInterface handler =
            (ContactInterface) ItemRegistry.find("ContactInterface");
    if (handler == null) {
      return false;
    }
    return handler.chooseContact(this);
  }

  /**
   * Does nothing without a file handler; otherwise results arrive later through choose.
   */
  private void pickFile() {
    FilesInterface filesInterface = (FilesInterface) ItemRegistry.find("FilesInterface");
    if (filesInterface == null) {
      return;
    }
    filesInterface.setListener(this);
  }

  private void focusDefaultField() {
    // Focus goes to the subject while it is empty, else to the body.
    selectEntry(StringUtils.isEmpty(subjectField.getText()) ? subjectField : bodyField);
  }

  /**
   * Joins each attachment's string 1 with semicolons, so two attachments read "Attachments: x;y".
   * The relayout follows because the label's visibility and text change.
   */
  private void updateAttachments() {
    if (attachments == null || attachments.isEmpty()) {
      attachmentsLabel.setText(null);
      attachmentsLabel.setVisible(false);
    } else {
      attachmentsLabel.setVisible(true);
      Vector labels = new Vector();
      for (int i = 0; i < attachments.size(); i++) {
        EmailAttachment item = (EmailAttachment) attachments.elementAt(i);
        labels.addElement(item.getString((byte) 1));
      }
      String text = Strings.get("Attachments") + ": "
              + StringUtils.join(labels, ";");
      attachmentsLabel.setText(text);
    }
    requestLayout();
  }

  private void clearAttachments() {
    attachments = null;
    updateAttachments();
  }

  private void addAttachment(EmailAttachment item) {
    if (attachments == null) {
      attachments = new Vector();
    }
    attachments.addElement(item);
    updateAttachments();
  }

  /**
   * The attachment commands appear only when a file handler is registered, and Clear only when
   * something is attached.
   */
  public final void addCommands(Vector items) {
    addCommandSorted(items, sendCommand);
    addCommandSorted(items, addToCommand);
    addCommandSorted(items, addCcCommand);
    addCommandSorted(items, addBccCommand);
    addCommandSorted(items, currentCommand);
    addCommandSorted(items, saveDraftCommand);

    FilesInterface filesInterface = (FilesInterface) ItemRegistry.find("FilesInterface");
    if (filesInterface != null) {
      addCommandSorted(items, addAttachmentCommand);
      if (attachments != null && !attachments.isEmpty()) {
        addCommandSorted(items, clearAttachmentsCommand);
      }
    }
  }

  /**
   * Splits on space, comma and semicolon and skips empty tokens, so "a@x, b@y" gives two contacts.
   * Each address is also handed to the contact handler. On an exception it logs and returns what
   * was parsed so far.
   */
  private Vector parseRecipients(LabeledTextField field) {
    Vector parsedValue = new Vector();

    ContactInterface handler = (ContactInterface) ItemRegistry.find("ContactInterface");
    try {
      Tokenizer tokenizer = new Tokenizer(StringUtils.nullToEmpty(field.getText()), " ,;");

      while (tokenizer.hasMoreTokens()) {
        String value = tokenizer.nextToken();
        if (StringUtils.isEmpty(value)) {
          continue;
        }
        parsedValue.addElement(new EmailContact(value, (String) recipientNames.get(value)));

        if (handler != null) {
          handler.addContact(null, value, null, null, null, false);
        }
      }
    } catch (Exception exception) {
      MORANGE.instance.console.logLine("getRecipientList: " + exception);
    }
    return parsedValue;
  }

  /**
   * Status 4 is a draft and 5 an outgoing message. A reply copies the source's reference, or its
   * id when that is empty, and its account. A new message takes the chooser's account and saves
   * the choice when it differs from lastEmailbox. Returns null if any step throws.
   */
  private EmailMessage buildEmail(byte status) {
    try {
      EmailMessage emailRecord = new EmailMessage();
      // A fresh id is generated on every call, including each Save.
      emailRecord.setString((byte) 0, ArrayUtil.generateId());
      if (originalMessageItem != null) {
        String from = email.getReference();
        if (StringUtils.isEmpty(from)) {
          from = email.getString((byte) 0);
        }
        emailRecord.setReference(from);
        emailRecord.setString((byte) 3, email.getString((byte) 3));
      } else if (accountChooser != null && accountChooser.getItemCount() > 0) {
        int selectedIndex = accountChooser.selectedIndex;
        if (selectedIndex >= 0) {
          emailRecord.setString((byte) 3, accountChooser.getItemText(selectedIndex));
        }
        if (selectedIndex != EmailScreen.lastEmailbox) {
          EmailScreen.lastEmailbox = selectedIndex;
          ConfigStore.saveConfig(EmailScreen.lastEmailboxKey,
                  String.valueOf(selectedIndex));
        }
      }
      emailRecord.setByte((byte) 0, status);
      emailRecord.setRecipients(parseRecipients(toField));
      emailRecord.setCc(parseRecipients(ccField));
      emailRecord.setBcc(parseRecipients(bccField));
      EmailBody body = new EmailBody();
      body.body = bodyField.getText();
      emailRecord.body = body;
      emailRecord
              .setString((byte) 1, subjectField.getText());
      emailRecord.setLong((byte) 0, System.currentTimeMillis());
      emailRecord.attachments = attachments;
      return emailRecord;
    } catch (Exception exception) {
      MORANGE.instance.console.logLine("makeEmail: " + exception);
      return null;
    }
  }

  /**
   * Needs at least one of To, Cc or Bcc. With attachments while online it shows the premium prompt
   * and sends nothing; otherwise the UI moves away before the worker thread starts.
   */
  private void sendEmail() {
    if (StringUtils.isEmpty(toField.getText()) && StringUtils.isEmpty(ccField.getText())
            && StringUtils.isEmpty(bccField.getText())) {
      showWithFlags(Strings.get("Please fill in recipient address."), 1);
    } else if (attachments != null && !attachments.isEmpty() && MORANGE.instance.isOnline()) {
      requirePremium(Strings.get("send Email attachments."));
    } else {
      if (showProgress) {
        EmailScreen.getInstance().setBusy(false);
        EmailScreen.getInstance().showWithReturn(EmailMenu.getInstance());
      } else {
        // Cleared first so goBack does not ask to save a draft.
        draftChanged = false;
        goBack();
      }
      new Thread(this).start();
    }
  }

  /**
   * Runs on the thread started by sendEmail. It stores the message, then sends flags 1 for a new
   * message or 2 for a reply. A reply's parameters are [reference, record], a new message's just
   * [record].
   */
  public final void run() {
    Vector parameters;
    EmailMessage emailRecord = null;
    try {
      emailRecord = buildEmail((byte) 5);
      saveEmail(emailRecord);
    } catch (Throwable throwable) {
      MORANGE.instance.console.logLine("FCE: " + throwable);
    }
    if (showProgress) {
      EmailScreen.getInstance().setBusy(true);
    }
    parameters = new Vector();
    int flags;
    if (originalMessageItem == null) {
      flags = 1;
    } else {
      flags = 2;
      String reference = emailRecord.getReference();
      parameters.addElement(reference);
    }
    parameters.addElement(emailRecord);

    String accountName = emailRecord.getString((byte) 0);
    EmailScreen.getInstance().sendRequest(accountName, (byte) flags, parameters, 1);

    // mark the source message once the reply to it has been queued
    if (mode == 1 && email != null && email.isPending()) {
      int type = email.getByte((byte) 0);
      // Drafts (4) and messages already at 2 are left alone; any other pending source is set to 2
      // and stored.
      if (type != 4 && type != 2) {
        email.setByte((byte) 0, (byte) 2);
        EmailScreen.getInstance().addToStore(email, false);
      }
    }
  }

  /**
   * Stores the record and adds it to the list. When a draft is being edited, the source draft is
   * also passed to storeItem. If anything throws, draftChanged stays set.
   */
  private void saveEmail(EmailMessage emailRecord) {
    try {
      EmailScreen.getInstance().addToStore(emailRecord, true);
      EmailScreen.getInstance().addEmail(emailRecord);
      if (email != null && email.getByte((byte) 0) == 4) {
        EmailScreen.getInstance().storeItem(email, false);
      }
      draftChanged = false;
    } catch (Exception exception) {
      MORANGE.instance.console.logLine("saveEmail: " + exception);
    }
  }

  /**
   * Returns true when the command was handled. Save stays on the form and confirms. MenuCommand
   * kind 2 saves and leaves, kind 3 leaves without saving, and other kinds go unhandled.
   */
  public final boolean handleCommand(Command cmd) {
    if (cmd == addToCommand) {
      currentField = toField;
      pickContact();
    } else if (cmd == addCcCommand) {
      currentField = ccField;
      ccField.setVisible(true);
      pickContact();
    } else if (cmd == addBccCommand) {
      currentField = bccField;
      bccField.setVisible(true);
      pickContact();
    } else if (cmd == currentCommand) {
      if (draftChanged) {
        showWithFlags(Strings.get("Save as draft?"), 14);
      } else {
        goBack();
      }
    } else if (cmd == addAttachmentCommand) {
      pickFile();
    } else if (cmd == clearAttachmentsCommand) {
      clearAttachments();
    } else if (cmd == sendCommand) {
      sendEmail();
    } else {
      if (cmd == saveDraftCommand) {
        saveEmail(buildEmail((byte) 4));
        showWithFlags(Strings.get("Saved."), 0);
        return true;
      } else if (cmd instanceof MenuCommand) {
        MenuCommand command = (MenuCommand) cmd;
        if (command.kind == 2) {
          saveEmail(buildEmail((byte) 4));
        } else if (command.kind != 3) {
          return false;
        }
        draftChanged = false;
        goBack();
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing for a null or empty greeting or a non-empty body. Example: "Ann" and an empty
   * body give "Hi Ann,\n" through the localized pieces.
   */
  private void prependGreeting(String greeting) {
    if (greeting == null) {
      return;
    }
    String body;
    if (!StringUtils.isEmpty(greeting) && StringUtils.isEmpty(body = bodyField.getText())) {
      body = Strings.get("Hi ") + greeting + Strings.get(",") + "\n" + body;
      bodyField.setText(body);
      requestLayout();
    }
  }

  /**
   * Any item selection counts as an edit, even one that changes nothing.
   */
  public final void notifySelected(WidgetBase item) {
    draftChanged = true;
    super.notifySelected(item);
  }

  // the Back key asks as the Back command does
  public final void goBack() {
    if (draftChanged) {
      showWithFlags(Strings.get("Save as draft?"), 14);
    } else {
      super.goBack();
    }
  }

  public final boolean accepts(boolean userInitiated) {
    return !userInitiated;
  }

  /**
   * Only calls with confirmed false add an attachment; the third argument becomes the attachment's
   * size.
   */
  public final void choose(String fileName, String mimeType, int sizeLimit,
                                         boolean confirmed) {
    if (confirmed == true) {
      return;
    }
    EmailAttachment attachment = new EmailAttachment(fileName, mimeType, sizeLimit);
    addAttachment(attachment);
  }

  public final boolean acceptsAddress(String key) {
    return !StringUtils.isEmpty(key);
  }

  /**
   * Records the name, then appends the address comma-separated: "a@x" followed by "b@y" gives
   * "a@x,b@y". The first To recipient also supplies the greeting. If currentField is not an
   * address field, only the name is stored and focus moves.
   */
  public final void addRecipient(String key, String value) {
    if (StringUtils.isEmpty(key)) {
      return;
    }

    recipientNames.put(key, value);

    if (currentField == toField || currentField == ccField || currentField == bccField) {
      String text = currentField.getText();
      if (currentField == toField && StringUtils.isEmpty(text)) {
        prependGreeting(value);
      }
      String pendingRecipient = StringUtils.isEmpty(text) ? key : text + "," + key;
      currentField.setText(pendingRecipient);
      requestLayout();
    }
    focusDefaultField();
  }
}
