package unnamed;

import Main.MORANGE;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StringUtils {

	public static String language;

	
	public static final int ellipsisWidth;

	static {
		language = StringUtils.defaultIfEmpty(MORANGE.instance.getAppProperty("LANG"), "en");
	
		ellipsisWidth = Icons.font.stringWidth("...");
	}

	public static void clearArray(String[] array) {
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length; i++) {
			array[i] = "";
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	public static String nullToEmpty(String s) {
		return s != null ? s : "";
	}

	
	public static String defaultIfEmpty(String s, String fallback) {
		return isEmpty(s) ? fallback : s;
	}

	
	public static String pluralize(String noun, int count) {
		do {
			if (!"en".equals(language)) {
				break;
			}

			if (count <= 1) {
				break;
			}

			noun = new StringBuffer().append(noun).append("s").toString();

			break;
		} while (true);

		return noun;
	}

	public static boolean bytesStartWith(byte[] a, byte[] b) {
		return bytesMatchAt(a, b, 0);
	}

	public static boolean bytesMatchAt(byte[] a, byte[] b, int offset) {
		if (a == null || b == null) {
			return false;
		}

		if (offset + b.length > a.length) {
			return false;
		}

		for (int i = 0; i < b.length; i++) {
			if (a[i + offset] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static String decodeUtf8Range(byte[] data, int offset, int length) {
		if (data == null) {
			return "";
		}

		String s = null;
		try {
			s = new String(data, offset, ArrayUtil.clampLength(length), "UTF-8");
		} catch (Exception e) {
			s = new String(data, offset, ArrayUtil.clampLength(length));
		}
		return s;
	}

	public static String decodeUtf8(byte[] data) {
		if (data == null) {
			return "";
		}

		return decodeUtf8Range(data, 0, data.length);
	}

	/** A decimal number sent as UTF-8 text (0 when not a number). */
	public static long decodeLong(byte[] data) {
		try {
			return Long.parseLong(decodeUtf8(data).trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public static byte[] encodeUtf8(String s) {
		return getBytesOrDefault(s, "UTF-8");
	}

	private static byte[] getBytesOrDefault(String s, String encoding) {
		try {
			return s.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public static int parseIntOr(String s, int radix, int fallback) {
		try {
			return Integer.parseInt(s, radix);
		} catch (Exception e) {
			return fallback;
		}
	}

	
	public static String join(Vector parts, String delimiter) {
		if (parts == null || parts.isEmpty()) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < parts.size() - 1; i++) {
			String part = (String) parts.elementAt(i);
			if (part != null) {
				buffer.append(part).append(delimiter);
			}
		}

		buffer.append((String) parts.elementAt(parts.size() - 1));

		return buffer.toString();
	}

	
	public static String[] split(String s, String delimiters) {
		Tokenizer st = new Tokenizer(s, delimiters);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}

	public static int findFitIndex(String s, int offset, int length, Font font, int width) {
		if (!isEmpty(s) && font.stringWidth(s) > width) {
			int limit = ellipsisWidth;
			for (int i = offset; i < length; i++) {
				limit += font.charWidth(s.charAt(i));
				if (limit > width) {
					return i;
				}
			}
		}

		return length;
	}

	public static void drawTruncated(String text, int startOffset, int width, int maxWidth, Graphics g, int x, int y, int anchor) {
		if (isEmpty(text)) {
			return;
		}

		int end = findFitIndex(text, startOffset, width, g.getFont(), maxWidth);
		TextCell.drawText(g, text, startOffset, end - startOffset, maxWidth, x, y, -1, -1, -1, -1, anchor);

		int ellipsisX = (anchor & 8) != 0 ? (x - ellipsisWidth) : (x + g.getFont().substringWidth(text, startOffset, end - startOffset));
		if (end < width) {
			g.drawString("...", ellipsisX, y, 0);
		}
	}

	public static int compareIgnoreCase(String a, String b) {
		a = nullToEmpty(a);
		b = nullToEmpty(b);
		for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
			int c = Character.toLowerCase(a.charAt(i)) - Character.toLowerCase(b.charAt(i));
			if (c != 0) {
				return c;
			}
		}

		return a.length() - b.length();
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return compareIgnoreCase(a, b) == 0 ? true : false;
	}

	public static boolean equalsOptionalCase(String a, String b, boolean ignoreCase) {
		if (isEmpty(a) || isEmpty(b)) {
			return false;
		}
		return ignoreCase ? equalsIgnoreCase(a, b) : a.equals(b) ? true : false;
	}

	public static boolean equalsCaseSensitive(String a, String b) {
		return equalsOptionalCase(a, b, false);
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		if (isEmpty(s) || isEmpty(suffix) || s.length() < suffix.length()) {
			return false;
		}
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length()) ? true : false;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		if (isEmpty(s) || isEmpty(prefix) || s.length() < prefix.length()) {
			return false;
		}
		return s.regionMatches(true, 0, prefix, 0, prefix.length()) ? true : false;
	}

	public static int indexOfIgnoreCase(String s, String search, int from) {
		if (isEmpty(s)) {
			return isEmpty(search) ? 0 : -1;
		}

		if (isEmpty(search)) {
			return 0;
		}

		if (s.length() < search.length()) {
			return -1;
		}

		for (int i = from; i < s.length(); i++) {
			if (s.regionMatches(true, i, search, 0, search.length())) {
				return i;
			}
		}

		return -1;
	}

	public static String removeSuffix(String s, String suffix) {
		if (endsWithIgnoreCase(s, suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	public static String repeatChar(char c, int count) {
		StringBuffer buffer = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			buffer.append(c);
		}

		return buffer.toString();
	}

	public static int maxWidth(String[] strings, Font font) {
		int max = 0;
		for (int i = 0; i < strings.length; i++) {
			int width = font.stringWidth(strings[i]);
			if (width > max) {
				max = width;
			}
		}

		return max;
	}

	public static String replaceAll(String s, String search, String replace) {
		int pos = s.indexOf(search);
		do {
			if (pos < 0) {
				break;
			}

			s = new StringBuffer().append(s.substring(0, pos)).append(replace).append(s.substring(pos + search.length())).toString();

			// continue after the inserted replacement
			pos = s.indexOf(search, pos + replace.length());
		} while (true);

		return s;
	}

	public static String retainChars(String s, String keep) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (keep.indexOf(s.charAt(i)) >= 0) {
				buffer.append(s.charAt(i));
			}
		}
		return buffer.toString();
	}

	public static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String urlEncode(String s) {
		return urlEncodeWith(s, "UTF-8");
	}

	public static String urlEncodeWith(String s, String encoding) {
		StringBuffer buffer = new StringBuffer();
		urlEncodeTo(s, encoding, buffer);
		return buffer.toString();
	}

	public static StringBuffer urlEncodeTo(String s, String encoding, StringBuffer buffer) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~".indexOf(c) >= 0) {
				buffer.append(c);
			} else {
				if (c >= '\u0000' && c < '\u0010') {
					buffer.append("%").append('0').append(Integer.toHexString(c));
				} else {
					int b;
					if (c >= '\u007f' && " +'\"<>#%{}\\^[]?&!*;:$,/@`".indexOf(c) < 0) {
						byte[] data = getBytesOrDefault(String.valueOf(c), encoding);
						for (int j = 0; j < data.length; j++) {
							b = data[j] & 255;
							buffer.append("%").append(Integer.toHexString(b));
						}
					} else {
						buffer.append("%").append(Integer.toHexString(c));
					}
				}
			}
		}
		return buffer;
	}

	public static void parseParams(String s, Hashtable params, String delimiter) {
		Tokenizer st = new Tokenizer(s, delimiter);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int eq = token.indexOf('=');
			if (eq >= 0 && eq != token.length() - 1) {
				params.put(token.substring(0, eq), token.substring(eq + 1));
			}
		}
	}
}
