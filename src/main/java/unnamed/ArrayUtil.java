package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: the binary encoders/decoders of every packet body, record and page, plus small array,
 * vector and drawing helpers.
 *
 * Wire/storage table (the ONE table every reader and writer of the code uses; a server must mirror it):
 * <pre>
 *  frame        u32 BE length N, then N bytes                       writeFully (ProgressInputStream.readLength reads it)
 *  byte         1 byte                                               writeByte / in.read()
 *  short        2 bytes big-endian                                   shortBytes, toShort, readShort(b,off)
 *  int          4 bytes big-endian, two's complement                 readInt / writeInt (counts and codes too)
 *  long         8 bytes big-endian                                   writeLong
 *  bytes        int (4 bytes BE) length L, then L bytes;             readBytes / writeBytes
 *               L &lt; 0 reads as null; null is written as L = 0
 *  short bytes  u16 BE length L, then L bytes                        readShortBytes / writeShortBytes
 *  string       UTF-8 in a "bytes" field (int length, then bytes)    readString / writeBytes(encodeUtf8(s))
 *  rest         no prefix: up to the end of the packet or stream     readAll / writeRest
 *  section      a "bytes" field read as a sub-stream                 readSection
 *  tag list     u8 count N, then N x (u8 tag, "bytes" value);        readTags (calls PacketHandler.readTag)
 *               a tag value that is a number is big-endian over
 *               all of its bytes (toInt / toLong), text is UTF-8
 * </pre>
 * StreamUtil keeps only the stream helpers that are not encoders (loadLines, toUnsigned).
 */
public final class ArrayUtil {

    public static final Runtime runtime = Runtime.getRuntime();

    private static int idCounter = 0;

    private ArrayUtil() {
    }

    // ------------------------------------------------------------------ primitives

    public static int readInt(InputStream in) throws IOException {
        int a = in.read(), b = in.read(), c = in.read(), d = in.read();
        if ((a | b | c | d) < 0) {
            throw new EOFException();
        }
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    public static void writeLong(OutputStream out, long v) throws IOException {
        writeInt(out, (int) (v >>> 32));
        writeInt(out, (int) v);
    }

    public static void writeByte(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
    }

    /** Reads one unsigned byte (an operand of an Instruction). */
    public static int readValue(InputStream in) throws IOException {
        int v = in.read();
        if (v < 0) {
            throw new EOFException();
        }
        return v;
    }

    // ------------------------------------------------------------------ byte strings

    public static byte[] readBytes(InputStream in) throws IOException {
        int length = readInt(in);
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        readFully(in, data);
        return data;
    }

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            writeInt(out, 0);
            return;
        }
        writeInt(out, data.length);
        out.write(data);
    }

    public static String readString(InputStream in) throws IOException {
        return StringUtils.decodeUtf8(readBytes(in));
    }

    public static byte[] readShortBytes(InputStream in) throws IOException {
        int a = in.read(), b = in.read();
        if ((a | b) < 0) {
            throw new EOFException();
        }
        byte[] data = new byte[(a << 8) | b];
        readFully(in, data);
        return data;
    }

    public static void writeShortBytes(OutputStream out, byte[] data) throws IOException {
        int length = data == null ? 0 : Math.min(data.length, 0xFFFF);
        out.write((length >>> 8) & 0xFF);
        out.write(length & 0xFF);
        if (length > 0) {
            out.write(data, 0, length);
        }
    }

    /** Writes the bytes with no prefix (the rest of the packet); null writes nothing. */
    public static void writeRest(OutputStream out, byte[] data) throws IOException {
        if (data != null) {
            out.write(data);
        }
    }

    /** Reads up to the end of the packet (a ProgressInputStream's available()) or of the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        if (in instanceof ProgressInputStream) {
            byte[] data = new byte[in.available()];
            readFully(in, data);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void readFully(InputStream in, byte[] data) throws IOException {
        int done = 0;
        while (done < data.length) {
            int n = in.read(data, done, data.length - done);
            if (n <= 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    /** Reads a "bytes" field and returns it as a stream of its own. */
    public static InputStream readSection(InputStream in) throws IOException {
        byte[] data = readBytes(in);
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    /**
     * Buffers a stream for the byte-by-byte parsers. A ProgressInputStream (a received packet) is returned as it
     * is: its read(b,o,l) returns 0 at the end of the packet, on which a ReadBuffer would loop.
     */
    public static InputStream buffered(InputStream in) {
        if (in instanceof ByteArrayInputStream || in instanceof ProgressInputStream || in instanceof ReadBuffer) {
            return in;
        }
        return new ReadBuffer(in);
    }

    /** Writes one frame: u32 length, bytes, then flushes (socket writes are not flushed elsewhere). */
    public static void writeFully(OutputStream out, byte[] data) throws IOException {
        writeInt(out, data.length);
        out.write(data);
        out.flush();
    }

    public static byte[] toByteArray(ByteArrayOutputStream out) {
        return out == null ? null : out.toByteArray();
    }

    // ------------------------------------------------------------------ tag values

    public static byte[] shortBytes(short v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    /** Big-endian over all bytes of the value (1 to 4 bytes); 0 for an empty value. */
    public static int toInt(byte[] data) {
        return (int) toLong(data);
    }

    public static short toShort(byte[] data) {
        return (short) toLong(data);
    }

    public static long toLong(byte[] data) {
        long v = 0;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                v = (v << 8) | (data[i] & 0xFF);
            }
        }
        return v;
    }

    public static int readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * Reads a tag list: u8 count, then count x (u8 tag, bytes value), and hands each pair to the handler.
     * A null handler skips the list (an unknown widget).
     */
    public static void readTags(InputStream in, PacketHandler handler) throws IOException {
        int count = in.read();
        for (int i = 0; i < count; i++) {
            int tag = in.read();
            if (tag < 0) {
                throw new EOFException();
            }
            byte[] value = readBytes(in);
            if (handler != null) {
                handler.readTag((byte) tag, value);
            }
        }
    }

    /** Splits "key=value" pairs separated by any char of separators and gives each to the sink. */
    public static void parseFields(String data, String separators, StringSink sink) {
        if (data == null) {
            return;
        }
        int start = 0;
        int length = data.length();
        while (start <= length) {
            int end = start;
            while (end < length && separators.indexOf(data.charAt(end)) < 0) {
                end++;
            }
            String field = data.substring(start, end);
            int eq = field.indexOf('=');
            if (eq > 0) {
                sink.write(field.substring(0, eq), field.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    // ------------------------------------------------------------------ memory, ids, checks

    public static int clampLength(int length) {
        return length < 0 ? 0 : length;
    }

    /** Allocates a buffer; null when memory is short even after a gc. */
    public static byte[] allocBytes(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return new byte[size];
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
    }

    /** A unique short alphanumeric id (request ids, cache store names, file names). */
    public static synchronized String generateId() {
        idCounter = (idCounter + 1) & 0xFFFF;
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(idCounter, 36);
    }

    /** False for a reply that could not be parsed (the sentinels PacketDispatcher passes on) or for none. */
    public static boolean isValidFor(Object message, Object target) {
        return message != null && message != Message.SHARED_NULL && message != Message.SHARED_EMPTY;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ------------------------------------------------------------------ arrays and vectors

    public static int indexOf(String[] array, String s) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (equal(array[i], s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static Object get(Object[] array, int index) {
        return array == null || index < 0 || index >= array.length ? null : array[index];
    }

    public static String getString(String[] array, int index) {
        return (String) get(array, index);
    }

    /** index 0: the first word; index n > 0: the words from n on, joined by spaces. */
    public static String joinFrom(String[] words, int index) {
        if (words == null || index >= words.length) {
            return "";
        }
        if (index == 0) {
            return words[0];
        }
        StringBuffer sb = new StringBuffer();
        for (int i = index; i < words.length; i++) {
            if (i > index) {
                sb.append(' ');
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    public static void addAll(Vector from, Vector to) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /** Replaces the content of to with that of from. */
    public static void copyTo(Vector from, Vector to) {
        copyRange(from, 0, from.size(), to);
    }

    /** Replaces the content of to with the elements from..end-1 of from. */
    public static void copyRange(Vector from, int start, int end, Vector to) {
        to.removeAllElements();
        for (int i = start; i < end && i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /**
     * Inserts an item and returns its index. mode -1: sorted by Rankable.rank (an item before which
     * rank(other) &lt; 0); mode 0: at the end; mode &gt; 0: at the top.
     */
    public static int insertAt(Vector v, Object item, int mode) {
        int index = v.size();
        if (mode < 0) {
            if (item instanceof Rankable) {
                for (int i = 0; i < v.size(); i++) {
                    Object o = v.elementAt(i);
                    if (o instanceof Rankable && ((Rankable) item).rank((Rankable) o) < 0) {
                        index = i;
                        break;
                    }
                }
            }
        } else if (mode > 0) {
            index = 0;
        }
        v.insertElementAt(item, index);
        return index;
    }

    public static ItemListScreen asItemListScreen(Object o) {
        return o instanceof ItemListScreen ? (ItemListScreen) o : null;
    }

    /** Size in KB with one decimal below 10 KB. */
    public static String formatSize(int bytes) {
        if (bytes < 10240) {
            int tenths = (bytes * 10 + 512) / 1024;
            return (tenths / 10) + "." + (tenths % 10);
        }
        return String.valueOf((bytes + 512) / 1024);
    }

    // ------------------------------------------------------------------ dialogs

    /** Shows the text in a dialog of the screen and, if wait, blocks until it is closed. */
    public static void showAlert(Screen screen, String text, boolean wait, int flags) {
        if (screen == null) {
            return;
        }
        screen.showWithFlags(text, flags);
        while (wait && screen.panel != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void showAlert(Screen screen, String text, boolean wait) {
        showAlert(screen, text, wait, 1);
    }

    // ------------------------------------------------------------------ drawing

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** Box: fill (-1 none), top/left edge c1, bottom/right edge c2, inner shade line c3 (-1 none). */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int c1, int c2, int c3) {
        drawFrame(g, x, y, w, h, fill, -1, c1, c1, c2, c2);
        if (c3 >= 0 && w > 2 && h > 2) {
            g.setColor(c3);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        }
    }

    /** Box with a fill (-1 none; fill2 >= 0 gives a vertical gradient) and four edge colours (-1 none). */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int fill2,
            int top, int left, int bottom, int right) {
        if (fill >= 0) {
            if (fill2 >= 0 && fill2 != fill && h > 1) {
                for (int i = 0; i < h; i++) {
                    g.setColor(blend(fill, fill2, i, h - 1));
                    g.drawLine(x, y + i, x + w - 1, y + i);
                }
            } else {
                g.setColor(fill);
                g.fillRect(x, y, w, h);
            }
        }
        if (top >= 0) {
            g.setColor(top);
            g.drawLine(x, y, x + w - 1, y);
        }
        if (left >= 0) {
            g.setColor(left);
            g.drawLine(x, y, x, y + h - 1);
        }
        if (bottom >= 0) {
            g.setColor(bottom);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if (right >= 0) {
            g.setColor(right);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    /** Box with a fill and one ring per colour of rings around it, innermost first. */
    public static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int fill2, int[] rings) {
        drawFrame(g, x, y, w, h, fill, fill2, -1, -1, -1, -1);
        if (rings != null) {
            for (int i = 0; i < rings.length; i++) {
                if (rings[i] >= 0) {
                    g.setColor(rings[i]);
                    g.drawRect(x - 1 - i, y - 1 - i, w + 1 + 2 * i, h + 1 + 2 * i);
                }
            }
        }
    }

    private static int blend(int c1, int c2, int step, int steps) {
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * step / steps;
        int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * step / steps;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * step / steps;
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * Progress bar of repeated tile images over width w: value/max of the tiles, or (value &lt; 0) a moving
     * group of three tiles driven by frame.
     */
    public static void drawAnimation(int frame, Graphics g, int x, int y, int w, Image tile, int h, int value, int max) {
        if (tile == null || tile.getWidth() <= 0) {
            return;
        }
        int tw = tile.getWidth();
        int count = w / tw;
        if (count <= 0) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, count * tw, h);
        if (value >= 0 && max > 0) {
            int shown = count * Math.min(value, max) / max;
            for (int i = 0; i < shown; i++) {
                g.drawImage(tile, x + i * tw, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int start = frame < 0 ? 0 : frame % count;
            for (int i = 0; i < 3; i++) {
                g.drawImage(tile, x + ((start + i) % count) * tw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Scales the image down to the width, keeping the aspect ratio (nearest neighbour). */
    public static Image scaleImage(Image image, int width) {
        if (image == null || width <= 0 || image.getWidth() <= width) {
            return image;
        }
        int sw = image.getWidth(), sh = image.getHeight();
        int height = Math.max(1, sh * width / sw);
        try {
            int[] src = new int[sw * sh];
            image.getRGB(src, 0, sw, 0, 0, sw, sh);
            int[] dst = new int[width * height];
            for (int y = 0; y < height; y++) {
                int sy = y * sh / height;
                for (int x = 0; x < width; x++) {
                    dst[y * width + x] = src[sy * sw + x * sw / width];
                }
            }
            return Image.createRGBImage(dst, width, height, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            return image;
        }
    }
}
