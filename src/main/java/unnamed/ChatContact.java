/*
 * Represents one entry in the chat list, keeping its fields in numbered byte and string slots that
 * it gets from Item. A contact is tied either to an owner object or to an account plus a name in
 * string slot 0 and a value in byte slot 0. matchesItem uses whichever of these applies to decide
 * identity. readFrom and writeTo move the same header (byte slot 0, then the UTF-8 name, then a
 * count of tagged properties) to and from a stream. rank orders online contacts ahead of offline
 * ones, then sorts by display name.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ChatContact extends Item {
    public Object owner;
    public ChatAccount imAccount;
    public ChatSession chatSession;

    public final byte getType() {
        return 5;
    }

    public final byte getKind() {
        return 2;
    }

    public ChatContact() {
        super(ChatListScreen.getInstance());
    }

    public ChatContact(final InputStream stream) {
        super(ChatListScreen.getInstance());
        this.readFrom(stream);
    }

    /** A chat room (community), not a 1:1 chat. */
    public final boolean isRoom() {
        return this.owner instanceof ChatRoom;
    }

    /** Community chats have no IM presence. */
    public final boolean isAlwaysOnline() {
        // True for any contact that has an owner, not only rooms. Without an owner, the result
        // falls back to the online byte.
        return this.owner != null || this.isOnline();
    }

    public final boolean isOnline() {
        return this.getByte((byte) 1) != 0;
    }

    /**
     * Copies byte slot 0 from the account's details, so matchesItem and writeTo see the account's
     * value. A null account clears the link but leaves the byte as it was.
     */
    public final void setAccount(final ChatAccount group) {
        this.imAccount = group;
        if (group != null) {
            this.setByte((byte) 0, group.details.getByte((byte) 0));
        }
    }

    public final boolean hasName() {
        return this.owner != null && !StringUtils.isEmpty(this.getString((byte) 0));
    }

    /**
     * Prefers string slot 3 when it is non-empty and otherwise falls back to string slot 0. For
     * example, a contact with "Bob" in slot 3 and "bob42" in slot 0 shows "Bob".
     */
    public final String getDisplayName() {
        if (!StringUtils.isEmpty(this.getString((byte) 3))) {
            return this.getString((byte) 3);
        }
        return this.getString((byte) 0);
    }

    /**
     * Reads one property id byte, then a length-prefixed block from ArrayUtil.readBytes, and maps
     * the id to a slot: 1 to string 1, 2 to string 4, 4 to string 3, 6 to string 2, and 3 to byte
     * 1 (the first byte of the block). The whole block is read before the switch, so unknown ids
     * are consumed and skipped. An empty block under id 3 throws; readFrom catches and logs that,
     * and no more properties are read.
     */
    private void readItem(final InputStream stream) throws Exception {
        final byte property = (byte) stream.read();
        final byte[] bits = ArrayUtil.readBytes(stream);
        switch (property) {
            case 2: {
                this.setString((byte) 4, StringUtils.decodeUtf8(bits));
                break;
            }
            case 3: {
                this.setByte((byte) 1, bits[0]);
                break;
            }
            case 4: {
                this.setString((byte) 3, StringUtils.decodeUtf8(bits));
                break;
            }
            case 6: {
                this.setString((byte) 2, StringUtils.decodeUtf8(bits));
                break;
            }
            case 1: {
                this.setString((byte) 1, StringUtils.decodeUtf8(bits));
                break;
            }
        }
    }

    /**
     * Writes the property id, then a UTF-8 block only for ids 1 and 2, taken from string slot 1 or
     * 4. Any other id is written as the bare id byte.
     */
    private void writeItem(final OutputStream stream, final byte property) throws Exception {
        stream.write(property);
        switch (property) {
            case 2: {
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(this.getString((byte) 4)));
                break;
            }
            case 1: {
                ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(this.getString((byte) 1)));
                break;
            }
        }
    }

    /**
     * Fills byte slot 0 and string slot 0 from the header, then reads as many properties as the
     * one-byte count says. Because the count is cast to byte, counts of 128 to 255 and end of
     * stream (-1) become negative and no properties are read. Any exception is logged and stops
     * reading; slots already set keep their values.
     */
    public final void readFrom(final InputStream stream) {
        try {
            this.setByte((byte) 0, (byte) stream.read());
            this.setString((byte) 0, StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
            final byte length = (byte) stream.read();
            for (byte i = 0; i < length; ++i) {
                this.readItem(stream);
            }
        } catch (Exception e) {
            MORANGE.instance.console.logLine(new StringBuffer().append("ChatContact.fromBytes: ").append(e).toString());
        }
    }

    /**
     * Writes the header readFrom expects, then the number of requested ids (0 when array is null),
     * then each id through writeItem. stream.write keeps only the low 8 bits of array.length.
     */
    public final void writeTo(final OutputStream stream, final byte[] array) {
        try {
            stream.write(this.getByte((byte) 0));
            ArrayUtil.writeBytes(stream, StringUtils.encodeUtf8(this.getString((byte) 0)));
            if (array == null) {
                stream.write(0);
            } else {
                stream.write(array.length);
                for (int i = 0; i < array.length; ++i) {
                    this.writeItem(stream, array[i]);
                }
            }
        } catch (Exception e) {
            MORANGE.instance.console.logLine(new StringBuffer().append("ChatContact.toBytes: ").append(e).toString());
        }
    }

    /**
     * Returns a negative value when this should sort before item. A contact that is online comes
     * first whatever the names are: online "zed" against offline "amy" gives -1. Two contacts with
     * the same online state compare by display name, ignoring case. The cast expects item to be a
     * ChatContact.
     */
    public final int rank(final Rankable item) {
        final ChatContact c;
        final boolean online;
        if ((online = this.isOnline()) == (c = (ChatContact) item).isOnline()) {
            return StringUtils.compareIgnoreCase(this.getDisplayName(), c.getDisplayName());
        }
        if (online && !c.isOnline()) {
            return -1;
        }
        return 1;
    }

    /**
     * An attached chat session supplies the icon. Without one, the online byte picks the normal or
     * the offline form of the user icon.
     */
    public final Image getIcon() {
        if (this.chatSession != null) {
            return this.chatSession.getIcon();
        }
        if (this.isOnline()) {
            return Icons.get(Icons.userIcon);
        }
        return Icons.getOfflineIcon(Icons.userIcon);
    }

    /**
     * Switches on byte slot 1, the same byte isOnline tests. Values 2 and 3 pick the two own-icon
     * images, and every other value gives the default icon.
     */
    public final Image getAltIcon() {
        switch (this.getByte((byte) 1)) {
            case 2: {
                return ChatIcons.get(ChatIcons.ownIconAlt);
            }
            case 3: {
                return ChatIcons.get(ChatIcons.ownIcon);
            }
            default: {
                return Icons.defaultIcon;
            }
        }
    }

    /**
     * Only hint index 0 has text. It is the display name when the list screen shows nicknames, and
     * otherwise the raw string slot 0.
     */
    public final String getHint(final int index) {
        if (index == 0) {
            if (ChatListScreen.getInstance().showNicknames) {
                return this.getDisplayName();
            }
            return this.getString((byte) 0);
        } else {
            return "";
        }
    }

    public final byte getCategory() {
        return 1;
    }

    /**
     * When neither contact has an owner, they match when the slot 0 names agree under
     * equalsOptionalCase, byte slot 0 is equal and both point to the same account object. When
     * either has an owner, only the owner reference counts, so an owned contact never matches an
     * unowned one.
     */
    public final boolean matchesItem(final Item item) {
        if (!(item instanceof ChatContact)) {
            return false;
        }
        final ChatContact other;
        if ((other = (ChatContact) item).owner == null && this.owner == null) {
            return StringUtils.equalsOptionalCase(other.getString((byte) 0), this.getString((byte) 0), true) && other.getByte((byte) 0) == this.getByte((byte) 0) && other.imAccount == this.imAccount;
        } else {
            return other.owner == this.owner;
        }
    }

    /**
     * An empty filter accepts every contact. The ALL_CHATS value accepts only contacts with a chat
     * session, and any other value must be this contact's account object. Both non-empty cases
     * also need the inherited Item check to pass.
     */
    public final boolean matchesFilter(final ChatFilter rule) {
        if (ChatFilter.isEmpty(rule)) {
            return true;
        }
        if (rule.value == ChatListScreen.ALL_CHATS) {
            return this.chatSession != null && super.matchesFilter(rule);
        }
        return this.imAccount == rule.value && super.matchesFilter(rule);
    }
}
