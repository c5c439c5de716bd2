/*
 * Holds one chat room's id, name and password, parsed from tab-separated text by
 * ArrayUtil.parseFields with this object as the StringSink, plus UI handles attached to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoom implements StringSink {

	public String roomName;

	public int roomId;

	public String password;

	public Object windowHandle;

	public Object chatHandle;

	public Object webUrlHandle;

	public Vector members = new Vector();

	public ChatRoom(String data) {
		ArrayUtil.parseFields(data, "\t", this);
	}

	/**
	 * Keys match case-insensitively and unknown keys are ignored; a non-numeric roomId makes
	 * Integer.parseInt throw.
	 */
	public final void write(String key, String value) {
		if (StringUtils.equalsIgnoreCase(key, "roomId")) {
			this.roomId = Integer.parseInt(value);
		} else if (StringUtils.equalsIgnoreCase(key, "roomName")) {
			this.roomName = value;
		} else if (StringUtils.equalsIgnoreCase(key, "password")) {
			this.password = value;
		}
	}

	/**
	 * Rooms compare by roomId alone, so Vector lookups find a room by id; non-rooms fall back to
	 * identity.
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof ChatRoom) {
			return ((ChatRoom) obj).roomId == this.roomId;
		}
		return super.equals(obj);
	}

	public final Image getImage() {
		ChatInterface imageSource;
		// The window's icon is used only when a window exists and a ChatInterface is registered.
		if (this.windowHandle != null && (imageSource = (ChatInterface) ItemRegistry.find("ChatInterface")) != null) {
			return imageSource.getIcon(this.windowHandle);
		}

		return Icons.get(Icons.missingIcon);
	}
}
