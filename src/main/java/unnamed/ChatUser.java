package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Morange user of the community chat (mochat:). Made from a tab-separated
 * parameter string "userId=N\tname=S[\tstatus=K]" (the mochat:StartChat link, or
 * a kind-3 user card of packet 14/1), or from the status record of packet 14/9
 * (i32 userId, i32 status). The chat window shown for it is chatHandle.
 */
public final class ChatUser implements StringSink {

	public int userId = -1;
	public String name;
	public int status;
	public Object chatHandle;
	public Object webUrlHandle;

	public ChatUser(String params) {
		ArrayUtil.parseFields(params, "\t", this);
	}

	public ChatUser(InputStream in) throws IOException {
		this.userId = ArrayUtil.readInt(in);
		this.status = ArrayUtil.readInt(in);
	}

	public final void write(String key, String value) {
		if (StringUtils.equalsIgnoreCase(key, "userId")) {
			this.userId = Integer.parseInt(value.trim());
		} else if (StringUtils.equalsIgnoreCase(key, "name")) {
			this.name = value;
		} else if (StringUtils.equalsIgnoreCase(key, "status")) {
			this.status = Integer.parseInt(value.trim());
		}
	}

	public final String getName() {
		if (StringUtils.isEmpty(this.name)) {
			return String.valueOf(this.userId);
		}
		return this.name;
	}

	public final boolean isOnline() {
		return this.status != 0;
	}

	/** Takes the name and status of a newer card of the same user. */
	public final void merge(ChatUser other) {
		if (!StringUtils.isEmpty(other.name)) {
			this.name = other.name;
		}
		this.status = other.status;
	}

	/** The status line shown in the user's chat window. */
	public final String getDisplayText() {
		return getName() + " " + Strings.get(isOnline() ? "is online." : "is offline.");
	}

	public final boolean equals(Object obj) {
		if (obj instanceof ChatUser) {
			return ((ChatUser) obj).userId == this.userId;
		}
		return super.equals(obj);
	}
}
