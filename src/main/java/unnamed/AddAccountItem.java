package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The "Add account" row that always ends the list of IM accounts. It has no
 * account details; opening it starts the add-account flow.
 */
public final class AddAccountItem extends ChatAccount {

	public AddAccountItem() {
		super(-1);
	}

	public final boolean isSelectable() {
		return false;
	}

	public final Image getIcon() {
		return Icons.unknownIcon;
	}

	public final String getHint(int type) {
		if (type == 0) {
			return Strings.get("Add account");
		}
		return "";
	}

	public final int rank(Rankable other) {
		return other == this ? 0 : 1;
	}
}
