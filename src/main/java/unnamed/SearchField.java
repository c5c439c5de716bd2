package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

// Implements the search field; its text filters the current screen.
public final class SearchField extends TimerTask implements KeyValueSink
{
	public int length = 0;
	/**
	 * Fixed 100-char capacity; keys past it are consumed but ignored.
	 */
	public char[] buffer = new char[100];
	private static final int BAR_PADDING = 0;
	private static int lineHeight = Icons.lineHeight + BAR_PADDING;

	// If true, paint a vertical line at length.
	private boolean cursorVisible = true;

	// Key-sets one might press while searching.
	private static final String[] keyLetters =
	{
		" 0", ".@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
	};

	// Cursor will have moved off the key-set if more than some time
	// (currently 0.8 seconds) has elapsed since the last key press.
	private long lastKeyTime = -1;

	// If this key is pressed again within 0.8 seconds,
	// we cycle through the key's letters.
	private int lastKey = -1;
	private int letterIndex = 0;

	private String matchCountLabel = null;
	private static final String title = Strings.get("Search") + ": ";

	public SearchField(String initialValue)
	{
		// Fires every 500 ms to blink the cursor.
		MORANGE.instance.clockTimer.schedule(this, 0, 500);
		if (!StringUtils.isEmpty(initialValue)) {
			for (int i = 0; i < initialValue.length(); ++i)
				buffer[length++] = initialValue.charAt(i);

			Screen.display.repaint();
		}
	}

	private static int getScreenWidth()
	{
		return Screen.screenWidth - BAR_PADDING;
	}

	public final void run()
	{
		// Mark blinking cursor.
		cursorVisible = !cursorVisible;
		Screen.display.repaint();
	}

	private static void resetSearch()
	{
		Screen.display.closeSearchBar();
		Screen.display.repaint();
	}

	public final boolean onPointerPressed(int mouseX, int mouseY)
	{
		if (ArrayUtil.contains(mouseX, mouseY, 0, 0, getScreenWidth(), lineHeight)) {
			openSearchDialog();
			return true;
		} else {
			return false;
		}
	}

	public final boolean handleKey(int keyCode, int type)
	{
		long now = System.currentTimeMillis();

		if (keyCode >= '0' && keyCode <= '9') {
			if (length >= buffer.length) return true;
			int index = keyCode - '0';
			// Multi-tap: the same digit within 800 ms cycles its letters; pressing 2 once gives
			// "a", four times "2", five times "a" again.
			if (index == lastKey && now - lastKeyTime <= 800) {
				letterIndex = (letterIndex + 1) % keyLetters[index].length();
				replaceLastChar(keyLetters[index].charAt(letterIndex));
			} else {
				letterIndex = 0;
				appendChar(keyLetters[index].charAt(letterIndex));
			}
			lastKeyTime = System.currentTimeMillis();
			lastKey = index;
			return true;
		} else if (keyCode > 32 && keyCode != '*') { 
			if (length >= buffer.length) return true;
			appendChar((char) keyCode);
			return true;
		} else if (keyCode == '*') {
			return true;
		}

		// type 2 or key code -8 or 8 deletes; on an empty buffer it closes the search bar.
		if (type == 2 || keyCode == -8 || keyCode == 8) {
			if (length <= 0) {
				resetSearch();
			} else {
				deleteChar();
			}
		} else if (type == 5) {
			openSearchDialog();
		} else {
			return false;
		}
		return true;
	}

	public static boolean isActive()
	{
		// Active only while the bar shows over a screen that is not selectable.
		if (Screen.display.isSearchBarShown()
				&& !Screen.display.currentScreen.isSelectable())
			return true;
		return false;
	}

	private void openSearchDialog()
	{
		new EditTextBox(Strings.get("Search"), 
						getText(), buffer.length, 0).setListener(this);
	}

	private void deleteChar()
	{
		if (length < 0) return;
		--length;
		lastKey = -1; // the next key starts a new letter
		Screen.display.repaint();
		applyFilter();
	}

	private void appendChar(char c)
	{
		buffer[length++] = c;
		Screen.display.repaint();
		applyFilter();
	}

	private void replaceLastChar(char c)
	{
		buffer[length - 1] = c;
		Screen.display.repaint();
		applyFilter();
	}

	// --- KeyValueSink methods ---

	// Called by the EditTextBox with the edited text.
	public final void put(String value, Object nothing)
	{
		// Edited text longer than the buffer is cut to 100 chars.
		length = Math.min(value.length(), buffer.length);
		value.getChars(0, length, buffer, 0);
		Screen.display.repaint();
		applyFilter();
	}

	private String getText()
	{
		return String.valueOf(buffer, 0, length);
	}

	public final void clear()
	{
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = (char) 0;
		}
		length = 0;
		applyFilter();
	}

	private void setMatchCount(int count)
	{
		// A negative count hides the label.
		matchCountLabel = (count < 0) ? null : "[" + String.valueOf(count) + "]";
	}

	private void applyFilter()
	{
		Screen oldDisplay = Screen.display.currentScreen;
		if (oldDisplay != null && oldDisplay.canGoBack()) {
			int oldCount = oldDisplay.getSelectedIndex();
			oldDisplay.onTextChanged(getText());
			int count = oldDisplay.getSelectedIndex();
			// Recompute only when the selected index moved or no label exists yet.
			if (count != oldCount || StringUtils.isEmpty(this.matchCountLabel)) 
				setMatchCount(count);
		}
	}

	public final void drawSearchBar(Graphics g)
	{
		// Compute the match count if it isn't known yet.
		Screen screen = Screen.display.currentScreen;
		if (screen != null && StringUtils.isEmpty(this.matchCountLabel)) 
			setMatchCount(screen.getSelectedIndex());

		int y = 0;
		int x = 0;
		final int lineHeight = SearchField.lineHeight;
		final int width = getScreenWidth();
		y += TitleBarIcons.getHeight() - 1;

		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, lineHeight + 1);
		int backgroundWidth = width;
		int cursorX = x + BAR_PADDING;
		y += BAR_PADDING;

		// Draw title.
		g.setColor(Colors.titleText);
		g.drawString(title, cursorX, y + Icons.textOffset, 0);
		cursorX += Icons.font.stringWidth(title);

		// The border is one pixel in from the background. In addition, we need
		// a pixel on either side of the caret.
		backgroundWidth = backgroundWidth - (cursorX - x) - 2 - 1;

		// Draw the search text.
		if (length >= 0) {
			g.setColor(Colors.highlight);
			int textPixelWidth = backgroundWidth;
			int size, offset;
			if ((size = Icons.font.charsWidth(buffer, 0, length)) > textPixelWidth) {
				// Show only the tail of the text that fits.
				int t = 0;
				// Sum widths from the last char backward; offset ends at the first char that still
				// fits.
				for (offset = length - 1; offset >= 0; --offset) {
					t += Icons.font.charWidth(buffer[offset]);
					if (t > textPixelWidth) {
						++offset;
						break;
					}
				}
				g.drawChars(buffer, offset, length - offset, cursorX, y + Icons.textOffset, 0);
				// Text was clipped to the area, so the cursor sits at its right edge.
				size = textPixelWidth;
			} else {
				g.drawChars(buffer, 0, length, cursorX, y + Icons.textOffset, 0);
			}
			cursorX += size;
		}

		// Draw the cursor when visible.
		if (cursorVisible) {
			g.setColor(Colors.cursor);
			g.drawLine(cursorX, y + BAR_PADDING, cursorX, y + Icons.lineHeight - BAR_PADDING);
		}

		// Draw the match count.
		String matchLabel;
		if (!StringUtils.isEmpty( matchLabel = matchCountLabel)) {
			g.setColor(0x008800);
			// Right-aligned against the bar's right edge.
			x = width;
			x -= Icons.font.stringWidth(matchLabel);
			x -= BAR_PADDING;
			g.drawString(matchLabel, x, y + Icons.textOffset, 0); 
		}
	} // drawSearchbar()

} // class SearchField
