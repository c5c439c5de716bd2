// Stand-in for the Morange server's page encoder: writes a page in the app's page format, the body of the
// browser's answers 1 and 2 (read by WebPageCanvas.parseStream): a page header tag list (ItemListScreen.readTag),
// then widgets, each a type byte and a tag list (WidgetBase.readFrom). A tag list is u8 count, then count x
// (u8 tag, "bytes" value) with the app's own ArrayUtil encoders. Tag values: a String is UTF-8 text, an Integer
// 4 bytes big-endian, a Short 2 bytes, a Byte 1 byte, a byte[] as it is.
//
//   PageWriter p = new PageWriter(url, title);          // header tags 2 title, 4 URL, 5 style 0
//   p.text("Hello", true).link("More", "http://127.0.0.1:8000/more");
//   byte[] answer = p.answer(1);                        // code byte 1, then the page
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayUtil;
import unnamed.StringUtils;

public final class PageWriter {

    /** Widget types (WidgetBase.readFrom). */
    public static final int TEXT = 1, SEPARATOR = 2, BUTTON = 3, INPUT = 6, SELECT = 7, HIDDEN = 8, OPTION = 101,
            ROW = 103, FRAMES = 106, INCLUDE = 107, SCRIPT = 109;
    /** Generic widget tags (WidgetBase.readTag). */
    public static final int T_NAME = 80, T_LINE = 81, T_ALIGN = 82, T_FONT = 83, T_URL = 86, T_FORM = 87,
            T_TARGET = 101, T_KIND = 106;

    private final List<Object[]> header = new ArrayList<Object[]>();
    private final List<Object[]> widgets = new ArrayList<Object[]>(); // {Integer type, Object[] tags}

    /** An empty page (header tags added with header(...)). */
    public PageWriter() {
    }

    /** A page with header tags 2 (title), 4 (its absolute URL) and 5 (style 0). */
    public PageWriter(String url, String title) {
        header(2, title == null ? "" : title, 4, url, 5, Integer.valueOf(0));
    }

    /** Adds page header tags: tag, value, tag, value, ... (a tag given again replaces the earlier value). */
    public PageWriter header(Object... tagsAndValues) {
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            int tag = ((Number) tagsAndValues[i]).intValue();
            for (int j = 0; j < header.size(); j++) {
                if (((Integer) header.get(j)[0]).intValue() == tag) {
                    header.remove(j);
                    break;
                }
            }
            header.add(new Object[] {Integer.valueOf(tag), tagsAndValues[i + 1]});
        }
        return this;
    }

    /** Adds a widget of the given type with tag, value, tag, value, ... (null values are left out). */
    public PageWriter widget(int type, Object... tagsAndValues) {
        widgets.add(new Object[] {Integer.valueOf(type), tagsAndValues});
        return this;
    }

    /** The widgets added so far. */
    public int size() {
        return widgets.size();
    }

    /** Adds tags to the last widget (e.g. the "line break after" flag when a block ends). */
    public PageWriter addToLast(Object... tagsAndValues) {
        if (!widgets.isEmpty()) {
            Object[] w = widgets.get(widgets.size() - 1);
            Object[] old = (Object[]) w[1];
            Object[] all = new Object[old.length + tagsAndValues.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(tagsAndValues, 0, all, old.length, tagsAndValues.length);
            w[1] = all;
        }
        return this;
    }

    // ------------------------------------------------------------------ the widgets of a plain page

    /** A text run (TextLabel); newLine starts it on a line of its own (tag 81 bit 0x1). */
    public PageWriter text(String text, boolean newLine) {
        return widget(TEXT, 2, text, T_LINE, newLine ? Byte.valueOf((byte) 1) : null);
    }

    /** A heading: large font (TextLabel tag 4 bit 0x1), a line of its own. */
    public PageWriter heading(String text) {
        return widget(TEXT, 2, text, 4, Byte.valueOf((byte) 1), T_LINE, Byte.valueOf((byte) 3));
    }

    /** A link: a text run whose URL (tag 86) is an absolute address or an action. */
    public PageWriter link(String text, String url, boolean newLine) {
        return widget(TEXT, 2, text, T_URL, url, T_LINE, newLine ? Byte.valueOf((byte) 1) : null);
    }

    /** A text input (LabeledTextField) of form `form`; password sets the TextField.PASSWORD constraint. */
    public PageWriter input(String form, String name, String value, String label, boolean password) {
        return widget(INPUT, 1, name, 2, value, 3, label, 4, label, 6, password ? Integer.valueOf(0x10000) : null,
                T_FORM, form);
    }

    /** A hidden field (ValueItem). */
    public PageWriter hidden(String form, String name, String value) {
        return widget(HIDDEN, 1, name, 2, value, T_FORM, form);
    }

    /** A select (ChoiceItem): values and texts of the options, the selected index. */
    public PageWriter select(String form, String name, String label, String[] values, String[] texts, int selected)
            throws IOException {
        ByteArrayOutputStream options = new ByteArrayOutputStream();
        ArrayUtil.writeInt(options, values.length);
        for (int i = 0; i < values.length; i++) {
            ArrayUtil.writeBytes(options, StringUtils.encodeUtf8(values[i]));
            ArrayUtil.writeBytes(options, StringUtils.encodeUtf8(texts[i]));
            ArrayUtil.writeInt(options, 0); // no icon
        }
        return widget(SELECT, 1, name, 2, label, 3, label, 4, Integer.valueOf(selected), 5, options.toByteArray(),
                T_FORM, form, T_LINE, Byte.valueOf((byte) 3));
    }

    /** A check box (OptionItem with tag 9): sent as name=value when checked. */
    public PageWriter checkbox(String form, String name, String value, String text, boolean checked) {
        return widget(OPTION, 1, name, 4, text, 9, Byte.valueOf((byte) (checked ? 1 : 0)), 10, value, T_FORM, form);
    }

    /** A submit button (MenuItem type 0) posting the fields of `form` to the absolute action URL. */
    public PageWriter submit(String form, String name, String caption, String action, String method) {
        return widget(BUTTON, 1, name, 2, caption, 3, Byte.valueOf((byte) 0), 4, method, T_URL, action,
                T_TARGET, form, T_FORM, form, T_LINE, Byte.valueOf((byte) 3));
    }

    /** An image row (FormButton) whose absolute image URL is fetched by the app with request 9; url = link. */
    public PageWriter image(String src, int width, int height, String url) {
        return widget(ROW, 32, src, 29, width > 0 ? Short.valueOf((short) width) : null,
                30, height > 0 ? Short.valueOf((short) height) : null,
                22, Integer.valueOf(256), T_URL, url);
    }

    /** A line (SeparatorItem, style 3 = one pixel). */
    public PageWriter separator() {
        return widget(SEPARATOR, 1, Integer.valueOf(3));
    }

    // ------------------------------------------------------------------ output

    /** The page bytes: the header tag list, then the widgets. */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTags(out, header.toArray());
        for (Object[] w : widgets) {
            out.write(((Integer) w[0]).intValue());
            Object[] tags = (Object[]) w[1];
            List<Object> pairs = new ArrayList<Object>();
            for (int i = 0; i + 1 < tags.length; i += 2) {
                if (tags[i + 1] != null) {
                    pairs.add(new Object[] {tags[i], tags[i + 1]});
                }
            }
            writeTags(out, pairs.toArray());
        }
        return out.toByteArray();
    }

    /** An answer of the browser's packet type: the answer code (1 page, 2 form answer), then the page. */
    public byte[] answer(int code) throws IOException {
        byte[] page = toBytes();
        byte[] all = new byte[page.length + 1];
        all[0] = (byte) code;
        System.arraycopy(page, 0, all, 1, page.length);
        return all;
    }

    /** The bytes of one widget (type byte and tag list), e.g. for header tag 19 or a frame list. */
    public static byte[] widgetBytes(int type, Object... tagsAndValues) throws IOException {
        PageWriter p = new PageWriter().widget(type, tagsAndValues);
        byte[] all = p.toBytes();
        byte[] w = new byte[all.length - 1]; // without the empty header's count byte
        System.arraycopy(all, 1, w, 0, w.length);
        return w;
    }

    private static void writeTags(ByteArrayOutputStream out, Object[] pairs) throws IOException {
        out.write(pairs.length);
        for (Object o : pairs) {
            Object[] pair = (Object[]) o;
            out.write(((Number) pair[0]).intValue());
            ArrayUtil.writeBytes(out, value(pair[1]));
        }
    }

    /** A tag value's bytes (see the top of the file). */
    public static byte[] value(Object v) {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        if (v instanceof Byte) {
            return new byte[] {((Byte) v).byteValue()};
        }
        if (v instanceof Short) {
            return ArrayUtil.shortBytes(((Short) v).shortValue());
        }
        if (v instanceof Integer) {
            int i = ((Integer) v).intValue();
            return new byte[] {(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
        }
        return StringUtils.encodeUtf8(String.valueOf(v));
    }
}
