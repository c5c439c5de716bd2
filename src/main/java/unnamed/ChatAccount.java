/*
 * Represents one instant-messaging account as a list item and as a stored record. A static block
 * reads the enabled service ids from the "IMs" setting. From them it builds parallel icon,
 * gray-icon, name and id tables, plus an id-to-position map that the static lookups and getIcon
 * read. Each account keeps its contact data in a ChatContact. Byte 0 of that contact holds the
 * service id, byte 1 holds an online flag written by setStatus, and string 0 holds the identity
 * that matchesItem compares. setData parses a contact from bytes and getHeaderBytes serializes it,
 * while readAll and appendData carry no payload.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class ChatAccount extends Item implements StoredRecord {
	public static Image[] icons;
	public static Image[] grayIcons;
	public static String[] serviceNames;
	public static byte[] serviceIds;
	public static byte[] idToIndex;
	public static final String[] statusNames;
	public int accountId;
	private int overrideId;
	public ChatContact details;
	public static final String[] failureReasons;
	public int statusCode;
	public int failureCode;
	public boolean showOffline;
	static {
		icons = null;
		grayIcons = null;
		serviceNames = null;
		serviceIds = null;
		idToIndex = null;

		// Sets up status names and type info for each IM service.
		statusNames = new String[]{Strings.get("Offline"), Strings.get("Login in progress"), Strings.get("Online"), Strings.get("Login failed"), Strings.get("Disconnected by server.")};
		String[] loginErrMsgs = {Strings.get("Registration succeeded!"), Strings.get("Wrong username and/or password"), Strings.get("Registration failed.")};
		// imIcon and serNames are indexed by service id, so position 0 holds the generic
		// account-type entry and ids 1 to 8 name the services.
		Object[] imIcon = {Icons.accountTypeIcon, ChatIcons.msnIcon, ChatIcons.googleIcon, ChatIcons.yahooIcon, ChatIcons.icqIcon, ChatIcons.aimIcon, ChatIcons.ichatIcon, ChatIcons.jabberIcon, ChatIcons.qqIcon};
		String[] serNames = {"Account type", "MSN", "Google Talk", "Yahoo Messenger", "ICQ", "AOL Messenger", "iChat", "Jabber", "QQ"};

		// Sized by the number of known ids, not by the enabled ones; entries for ids that the
		// setting does not list stay 0.
		idToIndex = new byte[serNames.length];
		// Reads the list of enabled IM types from settings.
		String val = MORANGE.instance.getPropertyOrDefault("IMs", "1,2");
		Tokenizer t = new Tokenizer(val, ",");
		int count = t.countTokens();
		icons = new Image[count];
		grayIcons = new Image[count];
		serviceNames = new String[count];
		serviceIds = new byte[count];
		// With the default "1,2", serviceIds becomes {1, 2}, the tables hold the MSN and Google
		// Talk entries, and idToIndex[1] = 0, idToIndex[2] = 1.
		for (int i = 0; i < count; i++) {
			byte imId = Byte.parseByte(t.nextToken());
			Object res;
			// When a lookup yields null, that icon or name slot stays null, but the id is still
			// recorded below.
			if ((res = ArrayUtil.get(imIcon, imId)) != null) {
				icons[i] = ChatIcons.get(res);
				grayIcons[i] = ChatIcons.getOfflineIcon(res);
			}

			String serName;
			if ((serName = ArrayUtil.getString(serNames, imId)) != null) {
				serviceNames[i] = Strings.get(serName);
			}

			serviceIds[i] = imId;
			idToIndex[imId] = (byte) i;
		}
		// Indexed by failureCode; getStatusText appends the entry to the "Login failed" text only
		// when the entry is not empty.
		failureReasons = new String[]{"", Strings.get("no password"), Strings.get("wrong password"), "", "", Strings.get("server busy"), Strings.get("need verification code")};
	}
	/**
	 * Maps a service id to its display name through idToIndex; an id at or beyond the length of
	 * the known-id table makes the array lookup throw.
	 */
	public static String getServiceName(byte ser) {
		return ArrayUtil.getString(ChatAccount.serviceNames, ChatAccount.idToIndex[ser]);
	}
	public static Image getIcon(byte ser) {
		return (Image) ArrayUtil.get(ChatAccount.icons, ChatAccount.idToIndex[ser]);
	}

	/**
	 * Starts offline (status 0) with failure code 3; only the record id is set, so details stay
	 * null until setData runs.
	 */
	public ChatAccount(int id) {
		super(ChatAccountsScreen.getInstance());
		this.accountId = -1;
		this.overrideId = -1;
		this.statusCode = 0;
		this.failureCode = 3;
		this.showOffline = false;
		this.accountId = id;
	}
	public ChatAccount(ChatContact contact) {
		super(ChatAccountsScreen.getInstance());
		this.accountId = -1;
		this.overrideId = -1;
		this.statusCode = 0;
		this.failureCode = 3;
		this.showOffline = false;
		details = contact;
	}
	/**
	 * Mirrors the status into the contact: status 2 (online) writes 1 to byte field 1, and any
	 * other status writes 0; getIcon reads that byte to pick the colored or gray icon. Without
	 * details, only statusCode changes.
	 */
	public final void setStatus(int status) {

		statusCode = status;
		if (details != null) {
			ChatContact contact;
			byte field, value;
			if (status == 2) {
				field = 1;
				value = 1;
				contact = details;
			} else {
				field = 1;
				value = 0;
				contact = details;
			}
			contact.setByte(field, value);
		}
	}
	/**
	 * Example: statusCode 3 with failureCode 2 gives the translated "Login failed: wrong
	 * password"; any other status returns the bare name.
	 */
	public final String getStatusText() {
		String statusText = ArrayUtil.getString(ChatAccount.statusNames, statusCode);
		String reason;
		if (statusCode == 3 && !StringUtils.isEmpty(reason = ArrayUtil.getString(failureReasons, failureCode))) {
			statusText = statusText + ": " + reason;
		}
		return statusText;
	}
	public final void setHeaderId(int size) {
		accountId = size;
	}
	public final int getHeaderId() {
		return accountId;
	}
	public final void setDataId(int pos) {
		overrideId = pos;
	}
	/**
	 * Returns the id set by setDataId, or the header id while overrideId is still -1.
	 */
	public final int getDataId() {
		if (overrideId == -1) {
			return accountId;
		}
		return overrideId;
	}
	/**
	 * Null input keeps the current details. Otherwise a fresh ChatContact replaces them, and a
	 * parse error is only logged, leaving that partly filled contact in place.
	 */
	public final void setData(byte[] data) {
		if (data == null) {
			return;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		new DataInputStream(bais);
		try {
			details = new ChatContact();
			details.readFrom(bais);
		} catch (Exception ex) {
			MORANGE.instance.console.logLine("ChatAccount.setHeaderBytes: " + ex);
		}
	}
	/**
	 * Returns an empty array when details are null; a write error is logged and whatever was
	 * buffered is returned.
	 */
	public final byte[] getHeaderBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			if (details != null) {
				details.writeTo(baos, null);
			}
			dos.flush();
			dos.close();
		} catch (Exception ex) {
			MORANGE.instance.console.logLine("ChatAccount.getHeaderBytes: " + ex);
		}
		return baos.toByteArray();
	}
	public final void appendData(byte[] data) {
	}
	public final byte[] readAll() {
		return StoredRecord.emptyBytes;
	}
	public int getType() {
		return 0;
	}
	/**
	 * Returns the unknown icon when there is no contact or its service id lies beyond the known-id
	 * table. Otherwise a non-zero byte 1 (online) picks the colored icon and zero picks the gray
	 * one.
	 */
	public Image getIcon() {
		if (details == null) {
			return Icons.unknownIcon;
		}
		byte ser;
		if ((ser = details.getByte((byte) 0)) >= ChatAccount.idToIndex.length) {
			return Icons.unknownIcon;
		}
		if (details.getByte((byte) 1) != 0) {
			return ChatAccount.icons[ChatAccount.idToIndex[ser]];
		}
		return ChatAccount.grayIcons[ChatAccount.idToIndex[ser]];
	}
	/**
	 * Hint 0 is the contact's display name and needs non-null details; hint 1 is the status text;
	 * any other hint is empty.
	 */
	public String getHint(int type) {
		if (type == 0) {
			return details.getDisplayName();
		}
		if (type == 1) {
			return getStatusText();
		}
		return "";
	}
	public final byte getProtocolKind() {
		return 2;
	}
	/**
	 * Two accounts match when both have details, their service ids in byte 0 are equal, and their
	 * string 0 values pass equalsOptionalCase.
	 */
	public final boolean matchesItem(Item other) {
		if (!(other instanceof ChatAccount) || details == null || ((ChatAccount) other).details == null) {
			return false;
		}
		ChatAccount account;
		if ((account = (ChatAccount) other).details.getByte((byte) 0) == details.getByte((byte) 0) && StringUtils.equalsOptionalCase(account.details.getString((byte) 0), details.getString((byte) 0), true)) {
			return true;
		}
		return false;
	}
	/**
	 * Orders by display name. An other account without details gives -1, and this account's
	 * details must not be null.
	 */
	public int rank(Rankable other) {
		ChatAccount otherAccount = (ChatAccount) other;
		if (otherAccount.details == null) {
			return -1;
		}
		return details.getDisplayName().compareTo(otherAccount.details.getDisplayName());
	}
	/**
	 * An empty filter and the add-account entry always pass. A Byte filter value also requires the
	 * service id in byte 0 to equal it, and every other filter defers to Item.
	 */
	public final boolean matchesFilter(ChatFilter accessRule) {
		if (ChatFilter.isEmpty(accessRule) || this == ChatAccountsScreen.ADD_ACCOUNT_ITEM) {
			return true;
		}
		if (accessRule.value instanceof Byte) {
			if (details.getByte((byte) 0) == ((Byte) accessRule.value).byteValue() && super.matchesFilter(accessRule)) {
				return true;
			}
			return false;
		}
		return super.matchesFilter(accessRule);
	}
}
