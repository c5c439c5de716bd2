// Stand-in for the Morange server's home page service: the answers to the browser requests (packet type 0x1d,
// routed here by BrowserService) for the app's own addresses, and the home notifications (packet type NSI, 0x20).
//  - mohomepage:ShowHome... (the app's HOME_URL): the user's home page in the app's page format (PageWriter):
//    a greeting, the user's notification entries (below), one entry per component of the app opening it through
//    the app's own URL scheme (COMPONENTS), the settings (mohomepage:ShowSettings).
//  - moapp:mohomepage:ShowSettings: the online settings page: the app's "$:" settings rows and one row per module
//    with settings (mohomepage:ShowSettings?module=...); moapp:mohomepage:ShowApps: the apps page (the component
//    entries).
//  - any other moapp:<address>, and mochat:<address> (a community page opened in a tab): the service added for
//    its prefix with addApp (e.g. the IM service for moapp:moim:), else a page saying that the application is
//    not available.
//  - insert / remove / replace push packet 32 (101 insert entries, 102 remove entries by id, 103 add or replace
//    entries by id) to a logged-in user and keep the user's entries, so that the next home page holds them too.
// Home entries are FormButton rows (widget 103): tag 3 text, tag 86 URL, tag 23 id, tag 24 sort key.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.ArrayUtil;
import unnamed.StringUtils;

public final class HomeService {

    /** The home notifications' packet type (the app's default for JAD NSI) and its message types. */
    public static final int TYPE_NSI = 0x20, INSERT = 101, REMOVE = 102, REPLACE = 103;
    /** FormButton tags of a home entry. */
    public static final int E_TEXT = 3, E_ID = 23, E_SORT = 24;

    /** The app's components (JAD C names), their titles and the URL that opens each one in the app. */
    static final String[][] COMPONENTS = {
        {"web", "Web", "moweb:ShowHome"},
        {"chat", "Chat", "moim:"},
        {"community", "Community", "moapp:mochatroom:ShowRooms"},
        {"email", "Email", "moemail:"},
        {"files", "Files", "mofiles:"},
        {"contacts", "Contacts", "mocontacts:"},
    };
    /** The app's general settings rows ("$:" keys, as SettingsMenu lists them) and its version. */
    static final String[][] SETTINGS = {
        {"Auto login for me", "$:AUTO_LOGIN"}, {"Connection type", "$:CONNECTION"}, {"Sound volume", "$:VOLUME"},
        {"Clock", "$:CLOCK"}, {"Font size", "$:FONT_SIZE"}, {"Image quality", "$:IMAGE_QUALITY"},
        {"Alert - Audio", "$:AUDIO_ALERT"}, {"Alert - Vibration", "$:VIBRATION"},
        {"Alert - Flash backlight", "$:FLASH_BACKLIGHT"}, {"Alert - Activate app.", "$:BRING_TO_FOREGROUND"},
        {"Camera", "$:CAMERA_RESOLUTION"}, {"Version", "$:VER"},
    };
    /** The modules that register settings (SettingsScreen.addModel) and their titles. */
    static final String[][] MODULES = {{"general", "General Settings"}, {"chat", "Chat"}, {"email", "Email"}};

    /** Answers a moapp: address other than moapp:mohomepage:... (url is the whole address). */
    public interface App {
        void handle(MorangeServer.Session session, String id, String url, byte[] body) throws IOException;
    }

    private static final Map<String, App> apps = new LinkedHashMap<String, App>();
    /** Per server and user: entry id -> the entry's tags (tag, value, ...). */
    private static final Map<MorangeServer, Map<String, Map<Integer, Object[]>>> entries =
            new WeakHashMap<MorangeServer, Map<String, Map<Integer, Object[]>>>();

    private HomeService() {
    }

    /** Lets another service answer the moapp: addresses that start with prefix (e.g. "moapp:moim:"). */
    public static synchronized void addApp(String prefix, App app) {
        apps.put(prefix, app);
    }

    /** A browser request (code byte first) for a non-web address; see the top of the file. */
    public static void handle(MorangeServer.Session session, String id, byte[] body) throws IOException {
        int code = body[0] & 0xFF;
        String url = StringUtils.decodeUtf8(ArrayUtil.readBytes(new ByteArrayInputStream(body, 1, body.length - 1)));
        if (code != 1 && code != 2) {
            return;
        }
        if (url.startsWith("moapp:") && !url.startsWith("moapp:mohomepage:") || url.startsWith("mochat:")) {
            App app = null;
            synchronized (HomeService.class) {
                for (Map.Entry<String, App> e : apps.entrySet()) {
                    if (url.startsWith(e.getKey())) {
                        app = e.getValue();
                    }
                }
            }
            if (app != null) {
                app.handle(session, id, url, body);
            } else {
                PageWriter p = new PageWriter(url, "Not available");
                p.text("This application is not available.", true);
                session.reply(BrowserService.TYPE, id, p.answer(code));
            }
            return;
        }
        String action = url.substring(url.indexOf("mohomepage:") < 0 ? url.length() : url.indexOf("mohomepage:")
                + "mohomepage:".length());
        PageWriter page;
        if (action.startsWith("ShowSettings")) {
            page = settingsPage(url);
        } else if (action.startsWith("ShowApps")) {
            page = new PageWriter(url, "Apps");
            for (int i = 0; i < COMPONENTS.length; i++) {
                entry(page, i + 1, i + 1, COMPONENTS[i][1], COMPONENTS[i][2]);
            }
        } else if (action.startsWith("ShowHome")) {
            page = homePage(session.server(), session.getUser(), url);
        } else {
            page = new PageWriter(url, "Home");
            page.text("Unknown address " + url, true);
        }
        session.reply(BrowserService.TYPE, id, page.answer(code));
    }

    private static PageWriter homePage(MorangeServer server, String user, String url) {
        PageWriter p = new PageWriter(url, "Home");
        p.heading("Welcome, " + user);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < COMPONENTS.length; i++) {
            rows.add(tags(1000 + i, 1000 + i, COMPONENTS[i][1], COMPONENTS[i][2]));
        }
        rows.add(tags(1100, 1100, "Settings", "mohomepage:ShowSettings"));
        synchronized (entries) {
            rows.addAll(userEntries(server, user).values());
        }
        Collections.sort(rows, new Comparator<Object[]>() { // stable: equal keys keep this order
            public int compare(Object[] a, Object[] b) {
                return ((Integer) valueOf(a, E_SORT, Integer.valueOf(0))).compareTo(
                        (Integer) valueOf(b, E_SORT, Integer.valueOf(0)));
            }
        });
        for (Object[] tags : rows) {
            p.widget(PageWriter.ROW, tags);
        }
        return p;
    }

    private static PageWriter settingsPage(String url) {
        PageWriter p = new PageWriter(url, "Settings");
        for (int i = 0; i < SETTINGS.length; i++) {
            p.widget(PageWriter.ROW, E_TEXT, SETTINGS[i][0], 6, SETTINGS[i][1], PageWriter.T_URL, SETTINGS[i][1]);
        }
        for (int i = 0; i < MODULES.length; i++) {
            entry(p, i + 1, i + 1, MODULES[i][1], "mohomepage:ShowSettings?module=" + MODULES[i][0]);
        }
        return p;
    }

    private static void entry(PageWriter p, int id, int sort, String text, String url) {
        p.widget(PageWriter.ROW, tags(id, sort, text, url));
    }

    private static Object[] tags(int id, int sort, String text, String url) {
        return new Object[] {E_TEXT, text, PageWriter.T_URL, url, E_ID, Integer.valueOf(id), E_SORT,
            Integer.valueOf(sort)};
    }

    // ------------------------------------------------------------------ home notifications (packet 32)

    /** Inserts a home entry (id, sort key, text, URL) for the user and pushes it with the alert (101). */
    public static int insert(MorangeServer server, String user, int id, int sort, String text, String url)
            throws IOException {
        return pushEntry(server, user, INSERT, id, sort, text, url);
    }

    /** Adds or replaces the user's home entry with this id (103). */
    public static int replace(MorangeServer server, String user, int id, int sort, String text, String url)
            throws IOException {
        return pushEntry(server, user, REPLACE, id, sort, text, url);
    }

    /** Removes the user's home entries with these ids (102). */
    public static int remove(MorangeServer server, String user, int... ids) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(REMOVE);
        synchronized (entries) {
            for (int id : ids) {
                userEntries(server, user).remove(Integer.valueOf(id));
                ArrayUtil.writeInt(body, id);
            }
        }
        return server.push(user, MorangeServer.packet(TYPE_NSI, server.nextId(), body.toByteArray()));
    }

    private static int pushEntry(MorangeServer server, String user, int type, int id, int sort, String text,
            String url) throws IOException {
        Object[] tags = tags(id, sort, text, url);
        synchronized (entries) {
            userEntries(server, user).put(Integer.valueOf(id), tags);
        }
        byte[] widget = PageWriter.widgetBytes(PageWriter.ROW, tags);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type);
        body.write(widget, 1, widget.length - 1); // the tag list without the widget type byte
        return server.push(user, MorangeServer.packet(TYPE_NSI, server.nextId(), body.toByteArray()));
    }

    private static Map<Integer, Object[]> userEntries(MorangeServer server, String user) {
        Map<String, Map<Integer, Object[]>> users = entries.get(server);
        if (users == null) {
            entries.put(server, users = new LinkedHashMap<String, Map<Integer, Object[]>>());
        }
        Map<Integer, Object[]> map = users.get(user);
        if (map == null) {
            users.put(user, map = new LinkedHashMap<Integer, Object[]>());
        }
        return map;
    }

    private static Object valueOf(Object[] tags, int tag, Object otherwise) {
        for (int i = 0; i + 1 < tags.length; i += 2) {
            if (((Integer) tags[i]).intValue() == tag) {
                return tags[i + 1];
            }
        }
        return otherwise;
    }
}
