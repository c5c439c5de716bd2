/*
 * Push message item read from a stream and owned by the PushNotifications list.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MessageEntry extends Item {

    public String address;
    public String title;
    public String snippet;
    public byte[] photo;
    public long timestamp;
    
    /**
     * Reads address, photo bytes, title and snippet in that order, and null strings become empty.
     * The timestamp is the time of reading, not a value from the stream.
     */
    public MessageEntry(InputStream in) throws IOException {
    	super(PushNotifications.getInstance());
    	this.address = StringUtils.nullToEmpty(ArrayUtil.readString(in));
    	this.photo = ArrayUtil.readBytes(in);
    	this.title = StringUtils.nullToEmpty(ArrayUtil.readString(in));
    	this.snippet = StringUtils.nullToEmpty(ArrayUtil.readString(in));
    	this.timestamp = System.currentTimeMillis();
    }

    public final int getTimeSeconds() {
    	// Converts milliseconds to whole seconds, truncated to int.
    	return (int) (timestamp / 1000);
    }

    /* (non-Java-doc)
     * @see unnamed.Item#getIcon()
     */
	public final Image getIcon() {
		return WebIcons.get(WebIcons.iconPush);
	}

	public final String getName() {
		return title;
	}

	public final String getTimeText() {
		long timeMillis = System.currentTimeMillis();
		// An entry from the same day shows only hour and minute; older entries show a short date
		// and time.
		if (TimeUtil.isSameDay(timeMillis, timestamp)) {
			return TimeUtil.formatHourMinute(timestamp);
		}
		return TimeUtil.formatDateTimeShort(timestamp);
	}

	/* (non-Java-doc)
	 * @see unnamed.Item#getType()
	 */
	public final byte getType() {
		return 1;
	}

	/* (non-Java-doc)
	 * @see unnamed.Item#isSameAs(unnamed.Item)
	 */
	public final boolean matchesItem(Item item) {
		if (!(item instanceof MessageEntry)) {
			return false;
		}
		// Two entries match when their addresses are equal exactly, case included.
		return StringUtils.equalsCaseSensitive(address, ((MessageEntry) item).address);
	}
	
}
