/*
 * Lists the user's email accounts and keeps them in step with server responses. handleResponse
 * treats type 6 responses as account updates, merging each one into a matching row or appending
 * it. It treats type 8 as a full list, first dropping rows that the list lacks and then merging
 * the rest. Local removal goes through storeItem, which can also send request 7 to the server.
 * Each batch of changes is wrapped in openStores and commitStores on the listener, and a single
 * instance is kept in a static field.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * A screen showing all email accounts in a list.
 *
 */
public final class EmailAccountsList extends RecordList {

	public static EmailAccountsList instance;
	private MORANGE app;

	/**
	 * The private constructor stores itself in instance, so calling it is enough here.
	 */
	public static synchronized EmailAccountsList getInstance() {
		if (instance == null) {
			new EmailAccountsList();
		}
		return instance;
	}
	
	private EmailAccountsList() {
		super(Strings.get("Email Accounts"), -1);
		instance = this;
		app = MORANGE.instance;
		// omit search command initially
		this.searchCommand = null;
	}
	
	/* (non-Java-doc)
	 * @see unnamed.RecordList#isScrollable()
	 */
	public final boolean isScrollable() {
		return false;
	}
	
	/* (non-Java-doc)
	 * @see unnamed.RecordList#hasItems()
	 */
	public final boolean hasItems() {
		return !items.isEmpty() ? true : false;
	}

	/* (non-Java-doc)
	 * @see unnamed.RecordList#loadItem(int)
	 */
	public final Item loadItem(int i) {
		return new EmailAccount(i);
	}

	/* (non-Java-doc)
	 * @see unnamed.RecordList#storeItem(unnamed.Item, boolean)
	 */
	public final void storeItem(Item i, boolean b) {
		// Removes the account from storage and from the list; with b true it also sends request
		// type 7 carrying the account through EmailScreen.
		if (i != null && i instanceof EmailAccount) {
			EmailAccount emailAccount = (EmailAccount) i;
			removeFromStore(emailAccount);
			removeItem(emailAccount);
			if (b) {
				// and on the server (request 7)
				Vector payload = new Vector();
				payload.addElement(emailAccount);
				EmailScreen.getInstance().sendRequest(null, (byte) 7, payload, 1);
			}
		}
	}

	// "New" and opening a row lead to the account form.
	public final void onLoad() {
		new EmailAccountForm(null).show();
	}

	public final void onItemOpened(Item i) {
		new EmailAccountForm((EmailAccount) i).show();
	}
	
	/**
	 * Process account and add it to this list.
	 * @param account
	 * @param updateContainer
	 */
	private void processAccount(EmailAccount account, Object updateContainer) {
		// With an update container, the account is removed outright while noTitle is set.
		// Otherwise the container's store takes the new values and threads waiting on it are
		// woken, and an account whose int field 1 is non-zero is then removed, remotely too,
		// instead of being listed.
		if (updateContainer != null) {
			EmailAccount uc = (EmailAccount) updateContainer;
			if (noTitle) {
				storeItem(account, true);
				return;
			}
			if (uc == null) {
				// nothing do update -> stop processing
				return;
			}
			uc.store.mergeFrom(account.store);
			// notify listeners
			synchronized (uc) {
				uc.notifyAll();
			}
			// prevent from adding this account
			if (account.getInt((byte) 1) != 0) {
				storeItem(account, true);
				return;
			}
		}
		// find item
		EmailAccount foundItem;
        // A matching row absorbs the new fields and is saved again; otherwise the account becomes
        // a new row.
        if ((foundItem = (EmailAccount) findItemIn(account)) != null) {
			foundItem.store.mergeFrom(account.store);
			addToStore(foundItem, false);
		} else {
			appendItem(account);
		}
	}
	
	private void processResponse(EmailPacket response) {
		// Nothing is done while noTitle is set.
		if (noTitle) {
			return;
		}
		clearMessage();
        try {
        	setBusy(false);
        	Vector newList = response.headers;
    		listener.openStores();
    		int i = -1;
    		while (true) {
    			EmailAccount myEmailAccount;
            	// Only the index step and the read hold the items lock, since storeItem changes
            	// the list inside the loop.
            	synchronized (items) {
            		i++;
            		if (i >= items.size()) {
            			break;
            		}
        			myEmailAccount = (EmailAccount) items.elementAt(i);
            	}
        		boolean itemFound = false;
    			for (int pos = 0; pos < newList.size(); ++pos) {
    				EmailAccount newEmailAccount = (EmailAccount) newList.elementAt(pos);
    				if (newEmailAccount.matchesItem(myEmailAccount)) {
	    				itemFound = true;
	    				break;
    				}
    			}
    			if (!itemFound) {
    				// Removed locally only. i steps back so the row that slid into this slot is
    				// checked next: with A, B, C and a response of A, C, removing B at 1 brings C
    				// to 1.
    				storeItem(myEmailAccount, false);
    				i--;
    			}
        	}
    		// Every account in the response is then merged or appended, with no update container.
    		for (int j = 0; j < newList.size(); j++) {
    			processAccount((EmailAccount) newList.elementAt(j), null);
    		}
    		listener.commitStores();
        	setBusy(true);
        } catch (Exception e) {
    		app.console.logLine(new StringBuffer().append("EmailAccounts.processResponse: ").append(e).toString());
        }
	}
	
	public final void loadAccounts() {
		showText(Strings.get("Loading email accounts"));
		EmailScreen.getInstance().sendFetch();
	}

	/* (non-Java-doc)
	 * @see unnamed.ItemListScreen#refresh()
	 */
	public final void refresh() {
		loadAccounts();
	}
	
	public final void handleResponse(EmailPacket response, Object updateContainer) {
        try {
            // Other response types are ignored; exceptions are only logged.
            switch (response.type) {
            case 6:
            	setBusy(false);
        		listener.openStores();
                Vector responseVector = response.headers;
                for (int i = 0; i < responseVector.size(); i++) {
                    EmailAccount account = (EmailAccount) responseVector.elementAt(i);
                    processAccount(account, updateContainer);
                }
        		listener.commitStores();
            	setBusy(true);
                break;
            case 8:
            	processResponse(response);
                break;
            default:
                break;
            }
        } catch (Exception e) {
        	MORANGE.instance.console.logLine(new StringBuffer().append("processEmailAccount: ").append(e).toString());
        }
	}
}
