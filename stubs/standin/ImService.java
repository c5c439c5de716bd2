// Stand-in for the IM gateway of the Morange server (packet type 5, the app's ChatAccountsScreen): the server
// logs the user's accounts on outside IM networks (MSN, Google Talk, ...) in and out, keeps their buddy lists and
// passes messages and presence between them; here the networks themselves are stood in for too, by the IDs in
// im-accounts.txt (see its top). Also the picture upload of IM chats (packet 18 action 7: the bytes are kept and
// their name is answered) and the add-account page (moapp:moim:AddAccount<service>) with its form.
//
// Packet 5 bodies (MessagePacket): u8 type, then ChatContact records (u8 service, bytes ID, u8 n, n x (u8 tag,
// bytes value); tag 3 = status byte, tag 4 = nickname) and strings as bytes (UTF-8).
//   app -> server: 1 message [my account, buddy, text]; 3 all contacts [account]; 4 login [account];
//                  5 logout [account]; 6 list; 11 delete [account]; 12 add friend, 13 remove friend [account, id]
//   server -> app: 6 the accounts; 4 login result [account, u8 0 ok / 1 no password / 2 wrong password];
//                  2 online buddies after a login, 3 every buddy, 7 one presence change [account, contacts...];
//                  1 message [sender, my account, text]; 10 account disconnected (logged in elsewhere) [account, u8]
// MorangeServer.main installs it with the im-accounts.txt beside its accounts file; a test calls
// ImService.install(server, "stubs/standin/im-accounts.txt") and may look at accountsOf, buddiesOf, loggedInBy.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class ImService implements MorangeServer.Handler {

    public static final int TYPE = 5, TYPE_SYSINFO = 18, PICTURE_UPLOAD = 7;
    private static final int STATUS = 3, NICKNAME = 4;
    static final String[] SERVICES = {"", "MSN", "Google Talk", "Yahoo Messenger", "ICQ", "AOL Messenger", "iChat",
            "Jabber", "QQ"};

    /** An ID on an IM network. */
    private static final class ImId {
        final int service;
        final String id, password, nickname;
        final List<String> buddies = new ArrayList<String>();
        MorangeServer.Session online; // the Morange session that has it logged in

        ImId(int service, String id, String password, String nickname) {
            this.service = service;
            this.id = id;
            this.password = password;
            this.nickname = nickname;
        }
    }

    /** An IM account in a Morange user's list. */
    private static final class Account {
        final int service;
        final String id;
        String password;

        Account(int service, String id, String password) {
            this.service = service;
            this.id = id;
            this.password = password;
        }
    }

    private final MorangeServer server;
    private final Map<String, ImId> network = new HashMap<String, ImId>();
    private final Map<String, List<Account>> lists = new HashMap<String, List<Account>>();
    private final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();

    public ImService(MorangeServer server, String dataFile) throws IOException {
        this.server = server;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("im") && f.length >= 5) {
                    ImId im = new ImId(Integer.parseInt(f[1]), f[2], f[3], f[4]);
                    for (int i = 5; i < f.length; i++) {
                        im.buddies.add(f[i]);
                    }
                    network.put(key(im.service, im.id), im);
                } else if (f[0].equals("account") && f.length >= 5) {
                    listOf(f[1]).add(new Account(Integer.parseInt(f[2]), f[3], f[4]));
                }
            }
        } finally {
            r.close();
        }
    }

    /** Reads the data file and plugs the service into the server (packet types 5 and 18); returns it. */
    public static ImService install(MorangeServer server, String dataFile) throws IOException {
        final ImService im = new ImService(server, dataFile);
        server.register(TYPE, im);
        server.register(TYPE_SYSINFO, new MorangeServer.Handler() {
            public void handle(MorangeServer.Session s, TlvValue p) throws IOException {
                im.uploadPicture(s, p);
            }
        });
        HomeService.addApp("moapp:moim:", new HomeService.App() {
            public void handle(MorangeServer.Session s, String id, String url, byte[] body) throws IOException {
                im.page(s, id, url, body);
            }
        });
        server.addSessionListener(new MorangeServer.SessionListener() {
            public void sessionEnded(MorangeServer.Session s) {
                im.sessionEnded(s);
            }
        });
        return im;
    }

    private static String key(int service, String id) {
        return service + ":" + id.toLowerCase(Locale.ROOT);
    }

    private synchronized List<Account> listOf(String user) {
        String u = user.toLowerCase(Locale.ROOT);
        List<Account> l = lists.get(u);
        if (l == null) {
            lists.put(u, l = new ArrayList<Account>());
        }
        return l;
    }

    private Account find(String user, int service, String id) {
        for (Account a : listOf(user)) {
            if (a.service == service && a.id.equalsIgnoreCase(id)) {
                return a;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ test and page API

    /** The IDs "service:id" in the user's IM account list. */
    public synchronized List<String> accountsOf(String user) {
        List<String> l = new ArrayList<String>();
        for (Account a : listOf(user)) {
            l.add(a.service + ":" + a.id);
        }
        return l;
    }

    /** The buddy IDs of an IM ID. */
    public synchronized List<String> buddiesOf(int service, String id) {
        ImId im = network.get(key(service, id));
        return im == null ? new ArrayList<String>() : new ArrayList<String>(im.buddies);
    }

    /** The Morange user that has the IM ID logged in, or null. */
    public synchronized String loggedInBy(int service, String id) {
        ImId im = network.get(key(service, id));
        return im == null || im.online == null ? null : im.online.getUser();
    }

    /** The bytes of an uploaded picture by the name the upload was answered with, or null. */
    public synchronized byte[] picture(String name) {
        return pictures.get(name);
    }

    /** Stores an IM account in the user's list (the add-account form's submit); false if a field is missing. */
    public boolean addAccount(String user, int service, String id, String password) throws IOException {
        if (service <= 0 || service >= SERVICES.length || id == null || id.trim().length() == 0) {
            return false;
        }
        synchronized (this) {
            Account a = find(user, service, id.trim());
            if (a == null) {
                listOf(user).add(new Account(service, id.trim(), password == null ? "" : password));
            } else {
                a.password = password == null ? "" : password;
            }
        }
        for (MorangeServer.Session s : server.sessionsOf(user)) {
            sendList(s, null); // the app's list takes the new account
        }
        return true;
    }

    // ------------------------------------------------------------------ the add-account page

    /**
     * moapp:moim:AddAccount[service] (browser request 1): a form with the service (a select when the address names
     * none), the ID and the password, posted to <its address>/Save; its submit (request 2) stores the account,
     * sends the app the new list (5/6) and answers with an action page (style 0x4) that opens the list (moim:).
     */
    void page(MorangeServer.Session s, String id, String url, byte[] body) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(body);
        int code = in.read();
        ArrayUtil.readBytes(in); // the URL
        String command = url.substring("moapp:moim:".length());
        PageWriter p;
        if (code == 2 && command.startsWith("AddAccount")) {
            Map<String, String> fields = new HashMap<String, String>();
            ArrayUtil.readBytes(in); // method
            for (int n = in.read(), i = 0; i < n; i++) {
                in.read();
                ArrayUtil.readBytes(in);
            }
            while (in.available() > 0) {
                fields.put(StringUtils.decodeUtf8(ArrayUtil.readBytes(in)), StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
            }
            int service = 0;
            try {
                service = Integer.parseInt(fields.get("service"));
            } catch (RuntimeException e) {
            }
            if (addAccount(s.getUser(), service, fields.get("id"), fields.get("password"))) {
                p = new PageWriter("moim:", "Chat").header(5, Integer.valueOf(0x4 | 0x8)); // run moim:, don't cache
            } else {
                p = form(url, service, "Please enter the ID.");
            }
        } else if (command.startsWith("AddAccount")) {
            int service = 0;
            try {
                service = Integer.parseInt(command.substring("AddAccount".length()));
            } catch (RuntimeException e) {
            }
            p = form(url, service, null);
        } else {
            p = new PageWriter(url, "Chat");
            p.text("Unknown address " + url, true);
        }
        s.reply(BrowserService.TYPE, id, p.answer(code));
    }

    private static PageWriter form(String url, int service, String error) throws IOException {
        PageWriter p = new PageWriter(url, "Add account").header(5, Integer.valueOf(0x8));
        p.heading("Add account");
        if (error != null) {
            p.text(error, true);
        }
        if (service > 0 && service < SERVICES.length) {
            p.text(SERVICES[service], true).hidden("im", "service", String.valueOf(service));
        } else {
            String[] values = new String[SERVICES.length - 1], texts = new String[SERVICES.length - 1];
            for (int i = 1; i < SERVICES.length; i++) {
                values[i - 1] = String.valueOf(i);
                texts[i - 1] = SERVICES[i];
            }
            p.select("im", "service", "Service", values, texts, 0);
        }
        p.input("im", "id", "", "ID", false).input("im", "password", "", "Password", true);
        return p.submit("im", null, "Add", "Save", "POST"); // relative: the app posts to <page address>/Save
    }

    // ------------------------------------------------------------------ packets

    public void handle(MorangeServer.Session s, TlvValue p) throws IOException {
        String token = p.getString((byte) 0);
        InputStream in = p.input;
        int type = in.read();
        switch (type) {
            case 6:
                sendList(s, token);
                break;
            case 4:
                login(s, token, readContact(in));
                break;
            case 5:
                logout(s, readContact(in));
                break;
            case 3:
                contacts(s, readContact(in), 3, true);
                break;
            case 1:
                message(s, readContact(in), readContact(in), StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
                break;
            case 11: {
                Contact c = readContact(in);
                logout(s, c);
                synchronized (this) {
                    listOf(s.getUser()).remove(find(s.getUser(), c.service, c.id));
                }
                break;
            }
            case 12:
            case 13:
                friend(s, readContact(in), StringUtils.decodeUtf8(ArrayUtil.readBytes(in)), type == 12);
                break;
            default:
                server.log(s.getUser() + ": IM packet type " + type + " ignored");
        }
    }

    /** A ChatContact record as the app writes it. */
    private static final class Contact {
        int service;
        String id;
        Map<Integer, byte[]> props = new HashMap<Integer, byte[]>();
    }

    private static Contact readContact(InputStream in) throws IOException {
        Contact c = new Contact();
        c.service = in.read();
        c.id = StringUtils.decodeUtf8(ArrayUtil.readBytes(in));
        int n = in.read();
        for (int i = 0; i < n; i++) {
            int tag = in.read();
            c.props.put(tag, ArrayUtil.readBytes(in));
        }
        return c;
    }

    private static void writeContact(ByteArrayOutputStream out, int service, String id, String nickname, int status)
            throws IOException {
        out.write(service);
        ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(id));
        out.write((nickname != null ? 1 : 0) + (status >= 0 ? 1 : 0));
        if (nickname != null) {
            out.write(NICKNAME);
            ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(nickname));
        }
        if (status >= 0) {
            out.write(STATUS);
            ArrayUtil.writeBytes(out, new byte[] {(byte) status});
        }
    }

    /** A buddy as a contact record: its nickname (when it is on the network) and whether it is online. */
    private void writeBuddy(ByteArrayOutputStream out, int service, String id) throws IOException {
        ImId b = network.get(key(service, id));
        writeContact(out, service, id, b == null ? null : b.nickname, b != null && b.online != null ? 1 : 0);
    }

    private void sendList(MorangeServer.Session s, String token) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(6);
        synchronized (this) {
            for (Account a : listOf(s.getUser())) {
                ImId im = network.get(key(a.service, a.id));
                writeContact(out, a.service, a.id, im == null ? null : im.nickname, -1);
            }
        }
        s.reply(TYPE, token, out.toByteArray());
    }

    private void login(MorangeServer.Session s, String token, Contact c) throws IOException {
        int result;
        ImId im;
        MorangeServer.Session other = null;
        synchronized (this) {
            Account a = find(s.getUser(), c.service, c.id);
            im = network.get(key(c.service, c.id));
            if (a == null || a.password.length() == 0) {
                result = 1; // no password
            } else if (im == null || !im.password.equals(a.password)) {
                result = 2; // wrong password
            } else {
                result = 0;
                if (im.online != s) {
                    other = im.online;
                }
                im.online = s;
            }
        }
        if (other != null && !other.isClosed()) { // logged in elsewhere: the other session loses it
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(10);
            writeContact(out, im.service, im.id, null, -1);
            out.write(1);
            other.reply(TYPE, server.nextId(), out.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        writeContact(out, c.service, c.id, null, -1);
        out.write(result);
        s.reply(TYPE, token, out.toByteArray());
        server.log(s.getUser() + ": IM login " + c.service + ":" + c.id + " -> " + result);
        if (result == 0) {
            contacts(s, c, 2, false);
            presence(im, true);
        }
    }

    private void logout(MorangeServer.Session s, Contact c) throws IOException {
        ImId im;
        synchronized (this) {
            im = network.get(key(c.service, c.id));
            if (im == null || im.online != s) {
                return;
            }
            im.online = null;
        }
        presence(im, false);
    }

    /** Sends the account's buddies (all, or only the online ones) as packet 5/type. */
    private void contacts(MorangeServer.Session s, Contact c, int type, boolean all) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        writeContact(out, c.service, c.id, null, -1);
        synchronized (this) {
            ImId im = network.get(key(c.service, c.id));
            if (im == null || im.online != s) {
                return;
            }
            for (String b : im.buddies) {
                ImId buddy = network.get(key(c.service, b));
                if (all || (buddy != null && buddy.online != null)) {
                    writeBuddy(out, c.service, b);
                }
            }
        }
        s.reply(TYPE, server.nextId(), out.toByteArray());
    }

    /** Tells every online ID that has this one as a buddy that it went on- or offline (5/7). */
    private void presence(ImId who, boolean online) throws IOException {
        List<ImId> watchers = new ArrayList<ImId>();
        synchronized (this) {
            for (ImId w : network.values()) {
                if (w.service == who.service && w.online != null && w != who && contains(w.buddies, who.id)) {
                    watchers.add(w);
                }
            }
        }
        for (ImId w : watchers) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(7);
            writeContact(out, w.service, w.id, null, -1);
            writeContact(out, who.service, who.id, who.nickname, online ? 1 : 0);
            w.online.reply(TYPE, server.nextId(), out.toByteArray());
        }
    }

    private static boolean contains(List<String> ids, String id) {
        for (String i : ids) {
            if (i.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a message to the session that has the addressee logged in; dropped when it is offline. */
    private void message(MorangeServer.Session s, Contact from, Contact to, String text) throws IOException {
        ImId sender, receiver;
        synchronized (this) {
            sender = network.get(key(from.service, from.id));
            receiver = network.get(key(from.service, to.id));
            if (sender == null || sender.online != s || receiver == null || receiver.online == null) {
                server.log(s.getUser() + ": IM message to " + to.id + " dropped (offline)");
                return;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeContact(out, sender.service, sender.id, sender.nickname, 1);
        writeContact(out, receiver.service, receiver.id, null, -1);
        ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(text));
        receiver.online.reply(TYPE, server.nextId(), out.toByteArray());
    }

    private void friend(MorangeServer.Session s, Contact c, String friend, boolean add) throws IOException {
        boolean online;
        synchronized (this) {
            ImId im = network.get(key(c.service, c.id));
            if (im == null || im.online != s || friend.length() == 0) {
                return;
            }
            for (int i = im.buddies.size() - 1; i >= 0; i--) {
                if (im.buddies.get(i).equalsIgnoreCase(friend)) {
                    im.buddies.remove(i);
                }
            }
            if (!add) {
                return;
            }
            im.buddies.add(friend);
            ImId f = network.get(key(c.service, friend));
            online = f != null && f.online != null;
        }
        if (online) { // the new friend's presence
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(7);
            writeContact(out, c.service, c.id, null, -1);
            synchronized (this) {
                writeBuddy(out, c.service, friend);
            }
            s.reply(TYPE, server.nextId(), out.toByteArray());
        }
    }

    /** A Morange session that ends takes its IM IDs offline. */
    void sessionEnded(MorangeServer.Session s) {
        List<ImId> gone = new ArrayList<ImId>();
        synchronized (this) {
            for (ImId im : network.values()) {
                if (im.online == s) {
                    im.online = null;
                    gone.add(im);
                }
            }
        }
        for (ImId im : gone) {
            try {
                presence(im, false);
            } catch (IOException e) {
            }
        }
    }

    /** Packet 18 action 7: u8 7, sbytes extension, the picture's bytes; answered with 18/7 and the name. */
    void uploadPicture(MorangeServer.Session s, TlvValue p) throws IOException {
        int action = p.input.read();
        if (action != PICTURE_UPLOAD) {
            server.log(s.getUser() + ": sysinfo action " + action + " ignored");
            return;
        }
        String ext = StringUtils.decodeUtf8(ArrayUtil.readShortBytes(p.input));
        byte[] data = ArrayUtil.readAll(p.input);
        String name;
        synchronized (this) {
            name = "picture" + (pictures.size() + 1) + "." + ext;
            pictures.put(name, data);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PICTURE_UPLOAD);
        out.write(StringUtils.encodeUtf8(name));
        s.reply(TYPE_SYSINFO, p.getString((byte) 0), out.toByteArray());
    }
}
