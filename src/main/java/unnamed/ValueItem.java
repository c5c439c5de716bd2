/*
 * A list widget carrying a caption and a string value, built from a tag stream: tag 1 sets the
 * caption, tag 2 sets the value and any other tag goes to WidgetBase. The value can also be set
 * through the "value" property, and getValue reads it back through StringUtils.nullToEmpty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ValueItem
extends WidgetBase
implements PacketHandler, ValueProvider, FloatingItem
 {
	private String value;

	public final String getValue() {
		return StringUtils.nullToEmpty(value);
	}

	public final void setProperty(final String key, final String value) {
		if (StringUtils.equalsOptionalCase("value", key, true))
		{
			this.value = value;
		}
		else
		{
			super.setProperty(key, value);
		}
	}

	private ValueItem(final ItemListScreen parent) {
		super(parent, 0);
	}

	public ValueItem(ItemListScreen menu, InputStream in) throws IOException {
		this(menu);
		// Drops the right-to-left style before the tags are read.
		super.removeStyle(WidgetBase.rtlStyle);
		ArrayUtil.readTags(in, this);
	}

	public final void readTag(final byte type, final byte[] data) throws IOException {
		switch (type) {
			case 1:
				this.setCaption(StringUtils.decodeUtf8(data));
				break;
				
			case 2:
				this.value = StringUtils.decodeUtf8(data);
				break;
				
			default:
				super.readTag(type, data);
				break;
		}
	}
}
