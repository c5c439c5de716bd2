package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// A DetailItem shows an optional label above a box holding a formatted date
// and/or time; activating it opens an editor for the value.
public final class DetailItem extends WidgetBase implements DateTimeListener, PacketHandler
{
	// Optional label drawn above the value box.
	private String label;

	// Title of the editor; defaults to the label.
	private String hintText;

	/**
	 * Milliseconds value; 0 means unset and shows as empty text.
	 */
	private long value;

	// 1 = date, 2 = time, 3 = date and time.
	private int format;

	// Color of the value text when not highlighted.
	private int valueTextColor = -1;

	// Color of the label text.
	private int labelColor = -1;

	// Background color of the value box when not highlighted.
	private int valueBoxColor = -1;

	// Formatted value.
	private String formattedValue;

	private DetailItem(ItemListScreen parent, String message, String hint, long value, int format)
	{
		super(parent, 3);
		this.label = message;
		setHintText(hint);
		this.format = format;
		applyValue(value);
	}

	private void setHintText(String text)
	{
		// Takes the label as it is now; a later label change does not update it.
		hintText = (text == null) ? label : text;
	}


	// Updates the formatted value based on a (possibly new) long value.
	private void applyValue(long value)
	{
		this.value = value;
		if (value == 0) {
			formattedValue = "";
		} else {
			// A format outside 1 to 3 keeps the previous formatted text.
			switch (format) {
				case 1: { formattedValue = TimeUtil.formatDateText(value, true          ); break; }
				case 2: { formattedValue = TimeUtil.formatTime(value, true          ); break; }
				case 3: { formattedValue = TimeUtil.formatDateTime(value, true, true); break; }
			}
		}
	} // applyValue()  


	public final String getValue()
	{
		return String.valueOf(value);
	}

	public final int getContentHeight()
	{
		// Value line, plus a label line when present, plus 4 px; with a line height of 16 that is
		// 36, or 20 without a label.
		return Icons.lineHeight + ((StringUtils.isEmpty(label)) ? 0 : Icons.lineHeight) + 4;
	}

	public final int getContentWidth()
	{
		return maxWidth;
	}

	public final boolean hasContent()
	{
		return true;
	}

	public final void paintContent(Graphics g, int x, int y, int width, int height, boolean highlight)
	{
		final int width2 = maxWidth;
		x += 4;
		y += height;
		// 4 px inset on each side, so 8 px narrower than maxWidth.
		width = width2 - 8;
		final int lineHeight = Icons.lineHeight;

		if (!StringUtils.isEmpty(label)) {
			TextCell.drawText(g, label, 0, label.length(), g.getFont().stringWidth(label), x, y, (labelColor < 0) ? Colors.textColor : labelColor, -1, -1, -1, flags);
			y += g.getFont().getHeight();
		}

		int textColor = Colors.textColor;
		if (highlight) {
			textColor = 0xFFFFFF;
			ArrayUtil.drawBox(g, x, y, width, lineHeight, Colors.focusFill, 
					Colors.focusBorder, Colors.focusShade, (Colors.focusFill < 0) ? Colors.focusShade : Colors.focusFill);
		} else {
			if (valueTextColor >= 0) textColor = valueTextColor;
			ArrayUtil.drawBox(g, x, y, width, lineHeight, (valueBoxColor < 0) ? 0xFFFFFF : valueBoxColor, 0xCCCCCC, Colors.frame, 0xFFFFFF);
		}

		x += 4;

		// Draw the formatted value.
		String value;
		if (!StringUtils.isEmpty(value = formattedValue)) {
			g.setColor(textColor);
			StringUtils.drawTruncated(value, 0, value.length(), width - 8, g, x, 
					y, flags);
		}
	} // paintContent()

	public final void notifyParent()
	{
		// The editor reports back through onTime().
		new DateTimeForm(hintText, format).showDate(value, this);
	}

	public final void onTime(long value)
	{
		applyValue(value);
		parent.requestLayout();
		parent.notifySelected(this);
	}

	public DetailItem(ItemListScreen parent, InputStream inputStream) throws IOException
	{
		// Defaults are no label, value 0 and format 1; the tags then override them.
		this(parent, null, null, 0, 1);
		super.removeStyle(rtlStyle);
		ArrayUtil.readTags(inputStream, this);
	}

	public final void readTag(byte tag, byte[] message) throws IOException
	{
		switch (tag) {
			// Value tags format with the current format, so tag 4 must come before tag 1 or 5 to
			// take effect on the text.
			case 1: { applyValue(StringUtils.decodeLong(message)); break; }
			case 2: { label = StringUtils.decodeUtf8(message); break; }
			case 3: { setHintText(StringUtils.decodeUtf8(message)); break; }
			case 4: { format = ArrayUtil.toInt(message); break; }
			case 5: { applyValue(ArrayUtil.toLong(message)); break; }
			case 6: { labelColor = ArrayUtil.toInt(message); break; }
			case 7: { valueBoxColor = ArrayUtil.toInt(message); break; }
			case 8: { valueTextColor = ArrayUtil.toInt(message); break; }
			// The caption is set here and the base class still gets the tag.
			case 80: { setCaption(StringUtils.decodeUtf8(message)); super.readTag(tag, message); break; } // the field's name
			
			default:
				super.readTag(tag, message);
		} // switch
	} // readTag()
	
} // class DetailItem
