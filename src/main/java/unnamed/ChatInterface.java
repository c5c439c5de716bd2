/*
 * Declares the chat-window operations that ChatRoom and CommunityInterface reach through
 * ItemRegistry.find("ChatInterface"). Windows travel as opaque Object handles returned by
 * createChatHandle or createRoomHandle.
 */
package unnamed;

import java.util.Vector;

public interface ChatInterface extends BaseHost {

	/**
	 * CommunityInterface.openChat passes the ChatUser itself as chatData and stores the returned
	 * handle in that user's chatHandle.
	 */
	public abstract Object createChatHandle(String userId, String title, boolean online, Object chatData);

	public abstract void show(Object chatHandle);

	public abstract void addRoomMessage(Object chatHandle, String name, String text);

	public abstract void addIncomingLine(Object chatHandle, String text);

	public abstract void addPicture(Object chatHandle, javax.microedition.lcdui.Image image, byte[] bytes, boolean notify);

	public abstract javax.microedition.lcdui.Image getIcon(Object chatHandle);

	public abstract void setActive(Object chatHandle, boolean active);

	public abstract Object createRoomHandle(String roomName, Object room);

	public abstract void appendLine(Object chatHandle, String text, int color);

	public abstract void open(Object chatHandle);

	public abstract void setRoomMenu(Object chatHandle, Vector menu);

	abstract void setNickname(Object chatHandle, String nickname);

	abstract void setEnabled(Object chatHandle, boolean enabled);
}
