package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * A stored bookmark. The header bytes hold all its fields, and readAll returns no data.
 */
public class WebBookmark extends Item implements StoredRecord {
    /**
     * -1 means no record has been assigned yet.
     */
    public int recordIndex = -1;
    private int overrideIndex = -1;
    public String url;
    public String title;
    public byte[] iconBytes;
    public long timestamp;
    public boolean pinned;
    public String folder;
    public Image icon;
    
    public static String getStoreName() {
        return "WebBookmarks";
    }

    public WebBookmark(int i) {
        super(BookmarkList.getInstance());
        recordIndex = i;
    }

    public WebBookmark(String url, String title, byte[] iconBytes, Image image, long timestamp, boolean pinned) {
        this(url, title, iconBytes, image, timestamp, pinned, null);
    }

    public WebBookmark(String url, String title, byte[] iconBytes, Image image, long timestamp, boolean pinned, String folder) {
        super(BookmarkList.getInstance());
        this.url = url;
        this.timestamp = timestamp;
        this.iconBytes = iconBytes;
        this.icon = image;
        this.title = StringUtils.nullToEmpty(title);
        this.pinned = pinned;
        this.folder = StringUtils.nullToEmpty(folder);
    }

    public final void copyFrom(WebBookmark bookmark) {
        url = bookmark.url;
        title = StringUtils.nullToEmpty(bookmark.title);
        iconBytes = bookmark.iconBytes;
        timestamp = bookmark.timestamp;
        pinned = bookmark.pinned;
        icon = bookmark.icon;
        folder = bookmark.folder;
    }

    public final void clearIconBytes() {
        iconBytes = null;
    }

    public final void setHeaderId(int i) {
        recordIndex = i;
    }

    public final int getHeaderId() {
        return recordIndex;
    }

    public final void setDataId(int i) {
        overrideIndex = i;
    }

    /**
     * Uses the data id when one was set and falls back to the header id otherwise.
     */
    public final int getDataId() {
        if (overrideIndex == -1) {
            return recordIndex;
        } else {
            return overrideIndex;
        }
    }

    /**
     * Each field is read only while bytes remain, so shorter records load with the later fields
     * left as before. The order must match getHeaderBytes. On an error the fields read so far are
     * kept and the error is logged.
     */
    public void setData(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            if (dis.available() > 0) {
                url = dis.readUTF();
            }
            if (dis.available() > 0) {
                title = dis.readUTF();
            }
            if (dis.available() > 0) {
                iconBytes = ArrayUtil.readBytes(dis);
                if (iconBytes != null && iconBytes.length > 0) {
                    icon = ImageCodec.decode(iconBytes, 0, iconBytes.length);
                }
                // The generic placeholder is swapped for the web empty-page icon.
                if (icon == Icons.placeholder) {
                    icon = WebIcons.get(WebIcons.iconEmpty);
                }
            }
            if (dis.available() > 0) {
                timestamp = dis.readLong();
            }
            if (dis.available() > 0) {
                pinned = dis.readBoolean();
            }
            if (dis.available() > 0) {
                folder = dis.readUTF();
            }
        } catch (Exception e) {
            MORANGE.instance.console.logLine(new StringBuffer().append("WebBookmark.setHeaderBytes: ").append(e).toString());
        }
    }

    /**
     * Writes the same field order that setData reads. A null url, title or folder throws inside,
     * is logged, and the partial bytes are still returned.
     */
    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(url);
            dos.writeUTF(title);
            ArrayUtil.writeBytes(dos, iconBytes);
            // The icon bytes are dropped once written, so calling this a second time writes no
            // stored icon.
            clearIconBytes();
            dos.writeLong(timestamp);
            dos.writeBoolean(pinned);
            dos.writeUTF(folder);
            dos.flush();
            dos.close();
        } catch (Exception e) {
            MORANGE.instance.console.logLine(new StringBuffer().append("WebBookmark.getHeaderBytes: ").append(e).toString());
        }
        return baos.toByteArray();
    }

    public final void appendData(byte[] appendedBytes) {
    }
   

    public final byte[] readAll() {
        return StoredRecord.emptyBytes;
    }

    public final int getTimestampSeconds() {
        // Milliseconds to whole seconds, so 1500 gives 1.
        return (int) (timestamp / 1000L);
    }

    public final Image getIcon() {
        if (icon == null) {
            return WebIcons.get(WebIcons.iconEmpty);
        } else {
            return icon;
        }
    }

    public final String getName() {
        return title;
    }

    public final String getSubtitle() {
        return "";
    }

    public final byte getKind() {
        return 1;
    }

    /**
     * Two bookmarks match only by exact, case-sensitive url.
     */
    public final boolean matchesItem(Item item) {
        if (!(item instanceof WebBookmark)) {
            return false;
        } else {
            return StringUtils.equalsCaseSensitive(url, ((WebBookmark) item).url);
        }
    }
}
