package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Icon registry and font/metrics holder.
 * Keys are plain Object tokens registered with a resource path (or a ready image);
 * images are loaded once on first use and cached. An Image passed as a key is
 * returned as it is. Fonts and metrics follow fontSizeIndex (0 small, 1 medium, 2 large)
 * and are rebuilt by reloadIcons().
 */
public class Icons
{
    /**
     * paths maps key to resource path, cache maps key to loaded image. grayCache holds derived
     * images keyed by the source image or by a "pending:" string.
     */
    private static final Hashtable paths = new Hashtable();
    private static final Hashtable cache = new Hashtable();
    private static final Hashtable grayCache = new Hashtable();

    /* fonts (rebuilt by reloadIcons) */
    public static Font font;
    public static Font smallFont;
    public static Font largeFont;
    public static Font titleFont;
    public static Font labelFont;

    /* metrics */
    public static int fontSizeIndex = 1;
    public static int fontHeight;
    public static int lineHeight;
    public static int iconSize;
    public static int margin;
    /** y offset added to text drawn with TOP|LEFT anchor */
    public static int textOffset;

    /* sentinel / ready images */
    /** "nothing to draw": returned for unknown keys and failed loads */
    public static final Image emptyImage = Image.createRGBImage(new int[1], 1, 1, true);
    /** blank icon slot; also what ImageCodec returns when decoding fails */
    public static final Image placeholder = Image.createRGBImage(new int[16 * 16], 16, 16, true);
    /**
     * Separate objects from emptyImage, so each can be told apart by identity.
     */
    public static final Image LOADING_IMAGE = Image.createRGBImage(new int[1], 1, 1, true);
    public static final Image ERROR_IMAGE = Image.createRGBImage(new int[1], 1, 1, true);

    public static Image scrollbarThumb;
    public static Image chevron;
    public static Image arrowIcon;
    public static Image background;
    public static Image spinner;
    public static Image[] spinnerFrames;

    /* icon keys */
    public static final Object ICON_CHECKED = new Object();
    public static final Object ICON_UNCHECKED = new Object();
    public static final Object ICON_OPEN = new Object();
    public static final Object ICON_CLOSED = new Object();
    public static final Object ICON_MENU = new Object();
    public static final Object PROGRESS_ICON = new Object();
    public static final Object LOGO = new Object();
    public static final Object HOME = new Object();
    public static final Object CHAT = new Object();
    public static final Object CONTACT = new Object();
    public static final Object FILE = new Object();
    public static final Object FOLDER = new Object();
    public static final Object PARENT_FOLDER = new Object();
    public static final Object SMILEY = new Object();
    public static final Object DEFAULT_ICON = new Object();
    public static final Object accountTypeIcon = new Object();
    public static final Object anonymous = new Object();
    public static final Object named = new Object();
    public static final Object chatRoom = new Object();
    public static final Object missingIcon = new Object();
    public static final Object userIcon = new Object();
    public static final Object unknown = new Object();
    public static final Object blank = new Object();
    public static final Object emailIcon = new Object();
    public static final Object officeIcon = new Object();
    public static final Object mobileIcon = new Object();
    public static final Object smsIcon = new Object();
    public static final Object phoneIcon = new Object();
    public static final Object editIcon = new Object();
    public static final Object RECORD_ICON = new Object();
    public static final Object PLAY_ICON = new Object();
    public static final Object STOP_ICON = new Object();
    public static final Object CANCEL_ICON = new Object();
    public static final Object USE_ICON = new Object();
    /** dialog buttons OK/Yes/Upgrade */
    public static final Object iconKeyGroupA = new Object();
    /** dialog buttons No/Cancel/Hide */
    public static final Object iconKeyGroupB = new Object();
    public static final Object fallbackKey = new Object();

    /* ready images */
    public static final Image defaultImage = emptyImage;
    /**
     * defaultIcon and chatIcon are the same object: both get the same path string, and the second
     * call finds the first in the cache. Path-string keys are cached apart from token keys, so
     * CHAT loads its own copy.
     */
    public static final Image defaultIcon;
    public static final Image defaultIconAlt;
    public static final Image unknownIcon;
    public static final Image chatIcon;
    public static final Image fileIcon;

    static
    {
        // fonts first: StringUtils (used by ConfigStore) measures with Icons.font
        reloadIcons();
        // A missing or unparsable stored size keeps the medium default. Out-of-range values are
        // clamped, e.g. 5 becomes 2 and -1 becomes 0.
        try {
            String s = ConfigStore.loadConfig("FONT_SIZE_IDX");
            if (s != null && s.trim().length() > 0) {
                fontSizeIndex = Math.max(0, Math.min(2, Integer.parseInt(s.trim())));
                // Fonts are rebuilt a second time only when a size is stored.
                reloadIcons();
            }
        } catch (Throwable e) {
        }

        register(ICON_CHECKED, "/misc/checked.png");
        register(ICON_UNCHECKED, "/misc/unchecked.png");
        register(ICON_OPEN, "/misc/open.png");
        register(ICON_CLOSED, "/misc/closed.png");
        register(ICON_MENU, "/misc/menu.png");
        register(PROGRESS_ICON, "/misc/progress.png");
        register(LOGO, "/misc/logo.png");
        register(HOME, "/misc/home.png");
        register(CHAT, "/chat/_icon.png");
        register(CONTACT, "/misc/contact.png");
        register(FILE, "/files/_icon.png");
        register(FOLDER, "/files/folder.png");
        register(PARENT_FOLDER, "/files/parent.png");
        register(SMILEY, "/chat/smiley.png");
        register(DEFAULT_ICON, "/web/_icon.png");
        register(accountTypeIcon, "/chat/account.png");
        register(anonymous, "/chat/session.png");
        // Three keys share this path, yet each loads and caches its own image.
        register(named, "/chat/room.png");
        register(chatRoom, "/chat/room.png");
        register(missingIcon, "/chat/room.png");
        register(userIcon, "/chat/user.png");
        register(unknown, "/files/_icon.png");
        // blank is put straight into the cache. It has no path, so nothing is ever loaded for it.
        register(blank, placeholder);
        register(emailIcon, "/misc/email.png");
        register(officeIcon, "/misc/office.png");
        register(mobileIcon, "/misc/mobile.png");
        register(smsIcon, "/misc/sms.png");
        register(phoneIcon, "/misc/phone.png");
        register(editIcon, "/misc/edit.png");
        register(RECORD_ICON, "/misc/record.png");
        register(PLAY_ICON, "/misc/play.png");
        register(STOP_ICON, "/misc/stop.png");
        register(CANCEL_ICON, "/misc/cancel.png");
        register(USE_ICON, "/misc/use.png");
        register(iconKeyGroupA, "/misc/ok.png");
        register(iconKeyGroupB, "/misc/no.png");
        register(fallbackKey, "/email/_icon.png");

        defaultIcon = get("/chat/_icon.png");
        defaultIconAlt = get("/chat/_icon2.png");
        unknownIcon = get("/chat/unknown.png");
        chatIcon = get("/chat/_icon.png");
        fileIcon = get("/files/_icon.png");
    }

    /** Associates a resource path (or an Image) with a key. */
    public static void register(Object key, String path)
    {
        paths.put(key, path);
        // Drops any image cached for the key, so the new path is loaded on the next get().
        cache.remove(key);
    }

    public static void register(Object key, Image image)
    {
        // A null image is ignored. A cached image wins over a registered path until register(key,
        // path) removes it.
        if (image != null) {
            cache.put(key, image);
        }
    }

    /**
     * The image of a key: a registered key is loaded once and cached; an Image is
     * returned as it is; a String is taken as a resource path. Unknown keys and
     * failed loads give emptyImage.
     */
    public static Image get(Object key)
    {
        if (key == null) {
            return emptyImage;
        }
        if (key instanceof Image) {
            return (Image) key;
        }
        Image img = (Image) cache.get(key);
        if (img != null) {
            return img;
        }
        Object path = paths.get(key);
        // A String key with no registration is used as the resource path itself.
        if (path == null && key instanceof String) {
            path = key;
        }
        if (path == null) {
            return emptyImage;
        }
        try {
            img = Image.createImage((String) path);
        } catch (Throwable e) {
            // Failures are cached as emptyImage too, so a missing resource is tried only once.
            img = emptyImage;
        }
        cache.put(key, img);
        return img;
    }

    /** Grey version of a key's icon (offline contacts). */
    public static Image getOfflineIcon(Object key)
    {
        return dimmed(get(key));
    }

    /** Grey, half transparent copy of an image (cached per image). */
    public static Image dimmed(Image src)
    {
        // Sentinels come back unchanged, so they stay recognisable by identity.
        if (src == null || src == emptyImage || src == placeholder) {
            return src;
        }
        Image img = (Image) grayCache.get(src);
        if (img != null) {
            return img;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            // Alpha scaled to two thirds, e.g. 255 becomes 170.
            int a = (p >>> 24) * 2 / 3;
            // Grey weighted 30/59/11 percent, e.g. pure red 255 gives 76.
            int gr = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
            rgb[i] = (a << 24) | (gr << 16) | (gr << 8) | gr;
        }
        img = Image.createRGBImage(rgb, w, h, true);
        grayCache.put(src, img);
        return img;
    }

    /** Chat session icon with unread messages pending: the icon with a red dot. */
    public static Image pending(Object key)
    {
        Image src = get(key);
        // Keyed by a string, so these share grayCache with the dimmed images without clashing with
        // image keys.
        Object ck = new StringBuffer("pending:").append(src.hashCode()).toString();
        Image img = (Image) grayCache.get(ck);
        if (img != null) {
            return img;
        }
        // At least 6x6 so the 5x5 dot fits, e.g. a 4x4 icon becomes 6x6 with the icon in the
        // top-left.
        int w = Math.max(src.getWidth(), 6);
        int h = Math.max(src.getHeight(), 6);
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        // Rows are spread out only when the width grew. Growth in height alone leaves the row
        // stride unchanged.
        if (src.getWidth() != w) {
            int[] t = new int[w * h];
            for (int y = 0; y < src.getHeight(); y++) {
                System.arraycopy(rgb, y * src.getWidth(), t, y * w, src.getWidth());
            }
            rgb = t;
        }
        // Opaque red 5x5 square in the top-right corner, painted over the icon.
        for (int y = 0; y < 5; y++) {
            for (int x = w - 5; x < w; x++) {
                rgb[y * w + x] = 0xFFE00000;
            }
        }
        img = Image.createRGBImage(rgb, w, h, true);
        grayCache.put(ck, img);
        return img;
    }

    /** Chat session icon without activity: the dimmed icon. */
    public static Image plain(Object key)
    {
        return dimmed(get(key));
    }

    /** Rebuilds fonts, metrics and the drawn images for fontSizeIndex. */
    public static void reloadIcons()
    {
        // 0 is small, 2 is large, anything else is medium.
        int size = fontSizeIndex == 0 ? Font.SIZE_SMALL : fontSizeIndex == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                fontSizeIndex == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                fontSizeIndex == 0 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        fontHeight = titleFont.getHeight();
        lineHeight = font.getHeight();
        // Icons are at least 16 px, e.g. a line height of 20 gives 22.
        iconSize = Math.max(16, lineHeight + 2);
        margin = lineHeight / 2;
        textOffset = 0;

        // 4x1 thumb: faint ends, denser middle.
        scrollbarThumb = Image.createRGBImage(new int[] {0x40000000, 0xC0606060, 0xC0606060, 0x40000000}, 4, 1, true);
        chevron = triangle(7, 4, true, 0xFF333333);
        arrowIcon = triangle(4, 7, false, 0xFF333333);
        spinnerFrames = makeSpinner(Math.max(16, lineHeight));
        spinner = spinnerFrames[0];
        // The backdrop is 8 px wider than the spinner, e.g. 16 gives a 24 px square with 4 px on
        // each side.
        int bs = spinner.getWidth() + 8;
        int[] bg = new int[bs * bs];
        for (int i = 0; i < bg.length; i++) {
            bg[i] = 0xC0FFFFFF;
        }
        background = Image.createRGBImage(bg, bs, bs, true);
    }

    /** A filled triangle pointing down (down=true) or right. */
    private static Image triangle(int w, int h, boolean down, int color)
    {
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Down: row y spans x from y to w-1-y, e.g. w 7 gives widths 7, 5, 3, 1. Right:
                // for w 4 and h 7 the row widths are 1, 2, 3, 4, 3, 2, 1.
                boolean in = down ? (x >= y && x < w - y) : (2 * x <= Math.min(2 * y, 2 * (h - 1 - y)) + 1);
                if (in) {
                    rgb[y * w + x] = color;
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Eight frames of a ring of dots, the bright dot moving clockwise. */
    private static Image[] makeSpinner(int size)
    {
        // Eight directions, clockwise from the top. Entries of 7 or -7 are scaled by r*7/10
        // instead of r.
        final int[][] pos = {{0, -1}, {7, -7}, {1, 0}, {7, 7}, {0, 1}, {-7, 7}, {-1, 0}, {-7, -7}};
        Image[] frames = new Image[8];
        int c = size / 2;
        // The radius leaves room for the 3x3 dot, e.g. size 16 gives centre 8 and radius 5.
        int r = size / 2 - 3;
        for (int f = 0; f < 8; f++) {
            int[] rgb = new int[size * size];
            for (int d = 0; d < 8; d++) {
                int dx = pos[d][0] == 7 || pos[d][0] == -7 ? pos[d][0] * r / 10 : pos[d][0] * r;
                int dy = pos[d][1] == 7 || pos[d][1] == -7 ? pos[d][1] * r / 10 : pos[d][1] * r;
                // Dot f has age 0 and shade 0x30. Each older dot adds 0x18, up to 0xD8 at age 7.
                int age = (f - d + 8) % 8;
                int shade = 0x30 + age * 0x18;
                int color = 0xFF000000 | (shade << 16) | (shade << 8) | shade;
                for (int y = -1; y <= 1; y++) {
                    for (int x = -1; x <= 1; x++) {
                        int px = c + dx + x;
                        int py = c + dy + y;
                        // Clipped, so pixels that fall outside a small frame are skipped rather
                        // than written out of range.
                        if (px >= 0 && py >= 0 && px < size && py < size) {
                            rgb[py * size + px] = color;
                        }
                    }
                }
            }
            frames[f] = Image.createRGBImage(rgb, size, size, true);
        }
        return frames;
    }
}
