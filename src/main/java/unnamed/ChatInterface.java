package unnamed;

import java.util.Vector;

public interface ChatInterface extends BaseHost {

	public abstract Object createChatHandle(String userId, String title, boolean online, Object chatData);

	public abstract void show(Object chatHandle);

	public abstract void setTitle(Object chatHandle, String title, String jid);

	public abstract void setStatus(Object chatHandle, String text);

	public abstract void setIcon(Object chatHandle, javax.microedition.lcdui.Image image, byte[] bytes, boolean save);

	public abstract javax.microedition.lcdui.Image getIcon(Object chatHandle);

	public abstract void setActive(Object chatHandle, boolean active);

	public abstract Object findByKey(String userId, Object excludeHandle);

	public abstract void appendLine(Object chatHandle, String text, int type);

	public abstract void open(Object chatHandle);

	public abstract void setMembers(Object chatHandle, Vector members);

	abstract void setDraft(Object chatHandle, String text);

	abstract void setEnabled(Object chatHandle, boolean enabled);
}
