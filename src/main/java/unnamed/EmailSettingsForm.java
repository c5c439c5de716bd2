/*
 * Settings screen with three buttons: mailbox size, the push mail toggle and mail accounts. Clicks
 * arrive in handleItemAction. The mailbox size edit goes through an EditTextBox whose result comes
 * back through put, while the push flag is flipped at once. Each change is written to ConfigStore
 * under EmailScreen's keys and shown in the button captions, and onUpdate refreshes the push state
 * and the account count.
 */
package unnamed;

public final class EmailSettingsForm extends ItemListScreen
implements KeyValueSink
{
    private FormButton mailboxSizeItem;
    private FormButton pushMailItem;
    private FormButton mailAccountsItem;

    public EmailSettingsForm()
    { super(Strings.get("Email Settings"), null, false);
      addItem(mailboxSizeItem = new FormButton(this, Strings.get("Mailbox Size"), null, null, String.valueOf(EmailScreen.maxEmails), 1, null, null));
      mailboxSizeItem.setUrl("URL");
      addItem(pushMailItem = new FormButton(this, Strings.get("Push Mail"), null, null, null, 1, null, null));
      pushMailItem.setUrl("URL");
      pushMailItem.addAttributes(256);
      addItem(mailAccountsItem = new FormButton(this, Strings.get("Mail Accounts"), null, null, String.valueOf(EmailAccountsList.getInstance().items.size()), 1, null, null));
      mailAccountsItem.setUrl("URL");
    }

    public void put(String value, Object item)
    { int newMaxEmails;
      // Input that does not parse as a base-10 number falls back to the current size, which equals
      // itself, so nothing is saved. For example, "50" with a current size of 20 saves and shows
      // 50.
      if (item == mailboxSizeItem && (newMaxEmails = StringUtils.parseIntOr(value, 10, EmailScreen.maxEmails)) != EmailScreen.maxEmails)
      { EmailScreen.maxEmails = newMaxEmails;
        // The raw input text is saved, not the parsed number.
        ConfigStore.saveConfig(EmailScreen.maxEmailsKey, value);
        mailboxSizeItem.setConfirmMessage(Strings.get("Mailbox Size"));
        mailboxSizeItem.setTitle(value);
        requestLayout();
      }
     return;
    }

    public void onUpdate()
    { updatePushMailItem();
      mailAccountsItem.setConfirmMessage(Strings.get("Mail Accounts"));
      mailAccountsItem.setTitle(String.valueOf(EmailAccountsList.getInstance().items.size()));
      requestLayout();
     }

    /**
     * Attribute 128 on the push button tracks pushEnabled and is added or removed to match it on
     * every toggle and update.
     */
    private void updatePushMailItem()
    { if (EmailScreen.pushEnabled)
        pushMailItem.addAttributes(128);
      else
        pushMailItem.removeAttributes(128);
      requestLayout();
     }

    public boolean handleItemAction(WidgetBase item)
    { if (item == mailboxSizeItem)
        (new EditTextBox(Strings.get("Mailbox Size"), String.valueOf(EmailScreen.maxEmails), 4, 2, mailboxSizeItem)).setListener(this);
      else if (item == pushMailItem)
      { EmailScreen.pushEnabled = !EmailScreen.pushEnabled;
        // Stored as "1" or "0".
        ConfigStore.saveConfig(EmailScreen.pushEnabledKey, EmailScreen.pushEnabled ? "1" : "0");
        updatePushMailItem();
      }
      else
      { if (item != mailAccountsItem)
        return false;
        EmailMenu.getInstance();
        EmailMenu.showAccounts();
      }
      return true;
    }
}
