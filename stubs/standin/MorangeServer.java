// Stand-in for the Morange server, the app's own back end, which can't be had: the one server that the app's
// Communicator logs in to and talks to over its binary packet protocol, in socket mode ("socket://", JAD
// ServersInternet) and in HTTP mode (the WAP connection type: POSTs with the "mrgkie" cookie header, JAD
// ServersWap), plus the API centre's plain-HTTP registration ("/register5", RegisterTask) and agent list
// ("/agents"), all on one port. It keeps real accounts (read from a plain text file) and real sessions, and
// computes every answer from what it is sent. Module packets (email, chat, web, ...) are answered by handlers
// plugged in per packet type with register(type, handler).
//
// Every packet is encoded and decoded with the app's own helpers (unnamed.ArrayUtil, unnamed.TlvValue,
// unnamed.ByteArrayBody, unnamed.Md5Digest, unnamed.StringUtils), so the server and the app share one
// definition of the wire format (ArrayUtil's top comment).
//
// Run:  java -cp "target/lib/*:target/morange-stubs.jar:target/morange.jar" standin.MorangeServer \
//           4018 stubs/standin/accounts.txt [--save-registrations]
//       then type on its standard input one of its COMMANDS (kick, drop, notice, invite, home-insert, ..., push)
// Tests: MorangeServer s = new MorangeServer(0, "stubs/standin/accounts.txt").start(); s.getPort(); ... s.stop();
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.ByteArrayBody;
import unnamed.Md5Digest;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class MorangeServer {

    // ------------------------------------------------------------------ protocol constants (Communicator)

    /** System packet types (TlvValue with A == 0; B = the type). */
    public static final int SYS_KEEPALIVE = 1, SYS_LOGIN = 3, SYS_KICK = 5, SYS_PLATFORM = 29;
    /** Login status codes of the login reply (Communicator.SESSIONSTATUS_*). */
    public static final int STATUS_OK = 0, STATUS_LOGIN_ERROR = 1, STATUS_MAINTENANCE = 2,
            STATUS_TOO_MANY_CLIENTS = 3, STATUS_DISABLED = 4;
    /** Display flag bit "banned" of the login reply. */
    public static final int FLAG_BANNED = 0x2;
    /** Account levels (MORANGE.connectionState): 1 = free, every premium check stays in force; 0 = premium. */
    public static final int LEVEL_FREE = 1, LEVEL_PREMIUM = 0;
    /** Kick codes of system packet 5 (PacketDispatcher.handleKick). */
    public static final int KICK_OTHER_PLACE = 1, KICK_MAINTENANCE = 2;
    /** Packet type of the sysinfo packets and the action of a server notice (PacketDispatcher.dispatchSysInfo). */
    public static final int TYPE_SYSINFO = 18, NOTICE_ACTION = 5;

    private static final int LOGIN_PAYLOAD = 128, USER_OFFSET = 24;
    private static final int MAX_PACKET = 5000000;
    /** An HTTP session not polled for this long is dropped (the client polls every 30 s). */
    private static final long HTTP_IDLE_MS = 5 * 60 * 1000L;

    /** Answers the packets of one module packet type (A != 0) sent by a logged-in session. */
    public interface Handler {
        /**
         * packet.getInt(0) is the type, packet.getString(0) the request ID (its "-"/"." marks stripped),
         * packet.input is positioned at the body (to its end: ArrayUtil.readAll(packet.input)).
         * Reply with session.reply(type, id, body) or push to other users with session.server().push(...).
         */
        void handle(Session session, TlvValue packet) throws IOException;
    }

    /** Told when a session ends (logout, kick, dropped connection), e.g. to take the user's chat presence offline. */
    public interface SessionListener {
        void sessionEnded(Session session);
    }

    // ------------------------------------------------------------------ state

    private final File accountsFile;
    private final int requestedPort;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, List<Session>> sessions = new HashMap<String, List<Session>>();
    private final Map<String, Session> httpSessions = new HashMap<String, Session>();
    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final List<SessionListener> sessionListeners = new ArrayList<SessionListener>();
    private final List<Socket> openSockets = new ArrayList<Socket>();
    private final SecureRandom random = new SecureRandom();
    private volatile ServerSocket serverSocket;
    private volatile boolean running;
    private boolean saveRegistrations;
    private int idCounter;
    private int registrations;

    private static final class Account {
        final String name;
        String password;
        int status = STATUS_OK;
        boolean premium;
        int lastLogin; // seconds since 1970 of the last successful login, 0 = never

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** One logged-in client: a socket connection, or an HTTP cookie that its polls carry. */
    public static final class Session {
        private final MorangeServer server;
        private final String user;
        private final String cookie;
        private final Socket socket;        // null in HTTP mode
        private final OutputStream out;     // null in HTTP mode
        private final List<byte[]> outbox = new ArrayList<byte[]>(); // HTTP mode: sent with the next poll reply
        private volatile boolean closed;
        private volatile boolean closeAfterPoll;
        private volatile boolean kicked; // socket mode: the kick is on its way; the socket closes a little later
        volatile long lastSeen = System.currentTimeMillis();
        /** From system packet 29 and sysinfo 18/3 (version, language, platform). */
        public volatile String platformInfo, version, language;

        Session(MorangeServer server, String user, String cookie, Socket socket, OutputStream out) {
            this.server = server;
            this.user = user;
            this.cookie = cookie;
            this.socket = socket;
            this.out = out;
        }

        public MorangeServer server() {
            return server;
        }

        /** The account name (as in the accounts file). */
        public String getUser() {
            return user;
        }

        public String getCookie() {
            return cookie;
        }

        public boolean isHttp() {
            return socket == null;
        }

        public boolean isClosed() {
            return closed;
        }

        /** Sends one encoded packet (TlvValue.toBytes()) to this client; false if the session is gone. */
        public boolean send(byte[] packet) {
            if (closed || packet == null) {
                return false;
            }
            if (socket == null) {
                synchronized (outbox) {
                    outbox.add(packet);
                }
                return true;
            }
            try {
                synchronized (out) {
                    ArrayUtil.writeFully(out, packet);
                }
                return true;
            } catch (IOException e) {
                server.log("send to " + user + " failed: " + e);
                server.endSession(this, "write error");
                return false;
            }
        }

        /** Sends a reply packet of a module type with the request's ID (add "." to the ID for "premium only"). */
        public boolean reply(int type, String id, byte[] body) {
            return send(packet(type, id, body));
        }

        List<byte[]> takeOutbox() {
            synchronized (outbox) {
                List<byte[]> list = new ArrayList<byte[]>(outbox);
                outbox.clear();
                return list;
            }
        }
    }

    // ------------------------------------------------------------------ life cycle and public API

    public MorangeServer(int port, String accountsFile) throws IOException {
        this(port, new File(accountsFile));
    }

    public MorangeServer(int port, File accountsFile) throws IOException {
        this.requestedPort = port;
        this.accountsFile = accountsFile;
        loadAccounts();
        BrowserService.install(this); // the browser (packet type 0x1d)
        MailService.install(this); // email (packet type 3)
    }

    /** Opens the port on the loopback address (0 = a free port) and starts accepting; returns this. */
    public synchronized MorangeServer start() throws IOException {
        if (running) {
            return this;
        }
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread reaper = new Thread(new Runnable() {
            public void run() {
                reapLoop();
            }
        }, "standin-reaper");
        reaper.setDaemon(true);
        reaper.start();
        log("listening on " + serverSocket.getInetAddress().getHostAddress() + ":" + getPort()
                + " (socket and HTTP), " + accounts.size() + " accounts from " + accountsFile);
        return this;
    }

    public int getPort() {
        ServerSocket s = serverSocket;
        return s == null ? -1 : s.getLocalPort();
    }

    /** Closes the port and every connection; the state (accounts) is kept. */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        List<Session> all = new ArrayList<Session>();
        synchronized (this) {
            for (List<Session> list : sessions.values()) {
                all.addAll(list);
            }
        }
        for (Session s : all) {
            endSession(s, "server stopped");
        }
        List<Socket> socks;
        synchronized (openSockets) {
            socks = new ArrayList<Socket>(openSockets);
        }
        for (Socket s : socks) {
            closeQuietly(s);
        }
        log("stopped");
    }

    /** Only a test's own call makes an account premium (level 0 in the next login reply); default free. */
    public synchronized void setPremium(String user, boolean premium) {
        Account a = findAccount(user);
        if (a == null) {
            throw new IllegalArgumentException("no account " + user);
        }
        a.premium = premium;
    }

    /** Plugs in the handler of a module packet type (replaces any earlier one; null removes it). */
    public synchronized void register(int type, Handler handler) {
        if (handler == null) {
            handlers.remove(type);
        } else {
            handlers.put(type, handler);
        }
    }

    public synchronized void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    /** Sends an encoded packet to every session of the user; returns how many sessions got it. */
    public int push(String user, byte[] packet) {
        int n = 0;
        for (Session s : sessionsOf(user)) {
            if (s.send(packet)) {
                n++;
            }
        }
        return n;
    }

    public int push(String user, TlvValue packet) {
        return push(user, packet.toBytes());
    }

    /** The server notice: packet 18, action 5, title and text; the app opens a screen with them. */
    public int sendNotice(String user, String title, String text) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ArrayUtil.writeByte(body, NOTICE_ACTION);
        ArrayUtil.writeShortBytes(body, StringUtils.encodeUtf8(title));
        ArrayUtil.writeBytes(body, StringUtils.encodeUtf8(text));
        return push(user, packet(TYPE_SYSINFO, nextId(), body.toByteArray()));
    }

    /** Kicks the user's sessions with system packet 5 (1 = logged in elsewhere, 2 = maintenance) and ends them. */
    public int kick(String user, int code) {
        int n = 0;
        for (Session s : sessionsOf(user)) {
            if (kickSession(s, code)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Drops the user's connections without a word, as a network failure would. Socket mode: the app notices at its
     * next write (a keep-alive, every KeepAlive ms) and logs in again; HTTP mode: at its next poll.
     */
    public int disconnect(String user) {
        List<Session> list = sessionsOf(user);
        for (Session s : list) {
            try {
                if (s.socket != null) {
                    s.socket.setSoLinger(true, 0); // a reset, so that the app's next write fails at once
                }
            } catch (IOException e) {
            }
            endSession(s, "dropped");
        }
        return list.size();
    }

    public List<Session> sessionsOf(String user) {
        synchronized (this) {
            Account a = findAccount(user);
            List<Session> list = a == null ? null : sessions.get(a.name);
            return list == null ? new ArrayList<Session>() : new ArrayList<Session>(list);
        }
    }

    public boolean isLoggedIn(String user) {
        return !sessionsOf(user).isEmpty();
    }

    public synchronized boolean hasAccount(String user) {
        return findAccount(user) != null;
    }

    /** The stored password of an account (e.g. one made by the registration), or null. */
    public synchronized String getPassword(String user) {
        Account a = findAccount(user);
        return a == null ? null : a.password;
    }

    /** Appends accounts made by the registration to the accounts file (off by default). */
    public synchronized void setSaveRegistrations(boolean save) {
        this.saveRegistrations = save;
    }

    /** Builds an encoded request/response packet: A = type, the ID string, then the body. */
    public static byte[] packet(int type, String id, byte[] body) {
        TlvValue p = new TlvValue();
        p.putInt((byte) 0, type);
        p.putString((byte) 0, id == null ? "" : id);
        p.child = new ByteArrayBody(body == null ? new byte[0] : body);
        return p.toBytes();
    }

    /** Builds an encoded system packet (A = 0, B = type). */
    public static byte[] systemPacket(int type, byte[] body) {
        return new TlvValue(type, new ByteArrayBody(body == null ? new byte[0] : body)).toBytes();
    }

    /** A new ID for a packet the server starts. */
    public synchronized String nextId() {
        return "s" + (++idCounter);
    }

    /** The commands that main takes on standard input, to try the server's own packets by hand. */
    static final String COMMANDS = "kick <user> <code> | drop <user> | notice <user> <title>|<text>"
            + " | invite <user> <roomId> | home-insert|home-replace <user> <id> <sort> <text>|<url>"
            + " | home-remove <user> <id>... | push <user> <address> <title>|<url>";

    /** A command's "<first>|<second>" argument, split at its first bar. */
    static String[] splitAtBar(String s) {
        int bar = s.indexOf('|');
        return new String[] {s.substring(0, bar), s.substring(bar + 1)};
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.MorangeServer <port, 0 = free> <accounts file> [--save-registrations]");
            System.exit(2);
        }
        Standalone.prepare();
        MorangeServer server = new MorangeServer(Integer.parseInt(args[0]), args[1]);
        server.setSaveRegistrations(args.length > 2 && "--save-registrations".equals(args[2]));
        ImService.install(server, new File(new File(args[1]).getAbsoluteFile().getParentFile(), "im-accounts.txt").getPath());
        CommunityService community = CommunityService.install(server, new File(new File(args[1]).getAbsoluteFile().getParentFile(), "community.txt").getPath());
        server.register(FileService.TYPE, new FileService(new File(new File(args[1]).getAbsoluteFile().getParentFile(), "files")));
        server.start();
        System.out.println("PORT " + server.getPort());
        // COMMANDS on standard input, to try the server's own packets by hand
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = console.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                if (w[0].equals("kick") && w.length == 3) {
                    server.log("kicked " + server.kick(w[1], Integer.parseInt(w[2])) + " session(s)");
                } else if (w[0].equals("drop") && w.length == 2) {
                    server.log("dropped " + server.disconnect(w[1]) + " connection(s)");
                } else if (w[0].equals("notice") && w.length == 3 && w[2].indexOf('|') > 0) {
                    String[] t = splitAtBar(w[2]);
                    server.log("notice to " + server.sendNotice(w[1], t[0], t[1]) + " session(s)");
                } else if (w[0].equals("invite") && w.length == 3) {
                    server.log("invited " + community.invite(w[1], Integer.parseInt(w[2])) + " session(s)");
                } else if ((w[0].equals("home-insert") || w[0].equals("home-replace")) && w.length == 3) {
                    String[] a = w[2].split("\\s+", 3); // <id> <sort> <text>|<url>
                    String[] t = splitAtBar(a[2]);
                    int id = Integer.parseInt(a[0]), sort = Integer.parseInt(a[1]);
                    server.log("home entry to " + (w[0].equals("home-insert")
                            ? HomeService.insert(server, w[1], id, sort, t[0], t[1])
                            : HomeService.replace(server, w[1], id, sort, t[0], t[1])) + " session(s)");
                } else if (w[0].equals("home-remove") && w.length == 3) {
                    String[] a = w[2].split("\\s+");
                    int[] ids = new int[a.length];
                    for (int i = 0; i < a.length; i++) {
                        ids[i] = Integer.parseInt(a[i]);
                    }
                    server.log("home entries removed at " + HomeService.remove(server, w[1], ids) + " session(s)");
                } else if (w[0].equals("push") && w.length == 3) {
                    String[] a = w[2].split("\\s+", 2); // <address> <title>|<url>
                    String[] t = splitAtBar(a[1]);
                    server.log("push to " + WebService.pushNotification(server, w[1], a[0], t[0], t[1])
                            + " session(s)");
                } else if (w[0].length() > 0) {
                    server.log("commands: " + COMMANDS);
                }
            } catch (Exception e) {
                server.log(line + ": " + e);
            }
        }
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ accounts

    private void loadAccounts() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(accountsFile), "UTF-8"));
        try {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                if (f.length < 2) {
                    log(accountsFile + ":" + n + ": needs <username> <password> [status]");
                    continue;
                }
                Account a = new Account(f[0].toLowerCase(Locale.ROOT), f[1]);
                for (int i = 2; i < f.length; i++) {
                    String mark = f[i].toLowerCase(Locale.ROOT);
                    if (mark.equals("maintenance")) {
                        a.status = STATUS_MAINTENANCE;
                    } else if (mark.equals("too-many-clients")) {
                        a.status = STATUS_TOO_MANY_CLIENTS;
                    } else if (mark.equals("disabled")) {
                        a.status = STATUS_DISABLED;
                    } else {
                        log(accountsFile + ":" + n + ": unknown mark " + f[i]);
                    }
                }
                accounts.put(a.name, a);
            }
        } finally {
            r.close();
        }
    }

    /** The account of a login name: the name itself, else the part before '@' (LoginForm appends a domain). */
    private Account findAccount(String login) {
        if (login == null) {
            return null;
        }
        String name = login.toLowerCase(Locale.ROOT);
        Account a = accounts.get(name);
        int at = name.indexOf('@');
        if (a == null && at > 0) {
            a = accounts.get(name.substring(0, at));
        }
        return a;
    }

    /** RegisterTask's request: a=gen, p=<name prefix>; makes a new account "<prefix><n>" with a new password. */
    private String register(Map<String, String> form) {
        if (!"gen".equals(form.get("a"))) {
            return "r=1\r\n";
        }
        String prefix = form.get("p");
        if (prefix == null || prefix.length() == 0) {
            prefix = "m.";
        }
        Account a;
        synchronized (this) {
            String name;
            do {
                name = (prefix + (++registrations)).toLowerCase(Locale.ROOT);
            } while (accounts.containsKey(name));
            a = new Account(name, newPassword());
            accounts.put(name, a);
            if (saveRegistrations) {
                try {
                    Writer w = new OutputStreamWriter(new FileOutputStream(accountsFile, true), "UTF-8");
                    w.write(a.name + " " + a.password + "\n");
                    w.close();
                } catch (IOException e) {
                    log("could not save " + name + ": " + e);
                }
            }
        }
        log("registered " + a.name + " (lang " + form.get("l") + ", domain " + form.get("d") + ")");
        return "r=0\r\ne=" + a.name + "\r\np=" + a.password + "\r\n";
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ login (system packet 3)

    private static final class LoginResult {
        int status;
        int level;
        int flags;
        int lastSync;
        Account account;
        String name;
    }

    /** Checks the 128-byte login payload the way Communicator.doLogin builds it. */
    private LoginResult checkLogin(byte[] payload) throws IOException {
        LoginResult r = new LoginResult();
        r.status = STATUS_LOGIN_ERROR;
        if (payload.length < USER_OFFSET) {
            return r;
        }
        InputStream in = new ByteArrayInputStream(payload, 16, 8);
        int passwordType = ArrayUtil.readInt(in);
        ArrayUtil.readInt(in); // always 0
        int end = USER_OFFSET;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        r.name = new String(payload, USER_OFFSET, end - USER_OFFSET); // the app sends user.getBytes()
        byte[] sent = Arrays.copyOf(payload, 16);
        synchronized (this) {
            Account a = findAccount(r.name);
            if (a == null || !Arrays.equals(sent, passwordForm(a.password, passwordType))) {
                return r;
            }
            r.account = a;
            r.status = a.status;
            r.level = a.premium ? LEVEL_PREMIUM : LEVEL_FREE;
            if (a.status == STATUS_DISABLED) {
                r.flags |= FLAG_BANNED;
            }
            if (r.status == STATUS_OK) {
                r.lastSync = a.lastLogin;
                a.lastLogin = (int) (System.currentTimeMillis() / 1000L);
            }
        }
        return r;
    }

    /** The 16 password bytes of the login payload: 1 = Md5Digest (MD5), 2 = plain, zero-padded. */
    private static byte[] passwordForm(String password, int type) {
        if (type == 1) {
            return new Md5Digest().digestText(password);
        }
        if (type == 2) {
            if (password.length() > 16) {
                password = password.substring(0, 16);
            }
            return Arrays.copyOf(password.getBytes(), 16); // as Communicator.doLogin: getBytes(), padded with 0
        }
        return null;
    }

    /** Login reply: system packet 3, six ints (status, level, flags, last sync, pwd changed, privilege) [+ cookie]. */
    private static byte[] loginReply(LoginResult r, String socketCookie) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ArrayUtil.writeInt(body, r.status);
        ArrayUtil.writeInt(body, r.level);
        ArrayUtil.writeInt(body, r.flags);
        ArrayUtil.writeInt(body, r.lastSync);
        ArrayUtil.writeInt(body, 0); // password last changed
        ArrayUtil.writeInt(body, 0); // privilege
        if (socketCookie != null) {
            body.write(socketCookie.getBytes("US-ASCII")); // exactly 32 bytes, read only in socket mode
        }
        return systemPacket(SYS_LOGIN, body.toByteArray());
    }

    private String newCookie() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /** Registers a new session; other sessions of the same account are kicked (code 1). */
    private Session openSession(Account a, Socket socket, OutputStream out) {
        String cookie = newCookie();
        Session s = new Session(this, a.name, cookie, socket, out);
        List<Session> old;
        synchronized (this) {
            List<Session> list = sessions.get(a.name);
            old = list == null ? new ArrayList<Session>() : new ArrayList<Session>(list);
            if (list == null) {
                sessions.put(a.name, list = new ArrayList<Session>());
            }
            list.add(s);
            if (socket == null) {
                httpSessions.put(cookie, s);
            }
        }
        for (Session o : old) {
            kickSession(o, KICK_OTHER_PLACE);
        }
        return s;
    }

    private boolean kickSession(Session s, int code) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            ArrayUtil.writeInt(body, code);
        } catch (IOException e) {
        }
        boolean sent = s.send(systemPacket(SYS_KICK, body.toByteArray()));
        log("kick " + s.user + " code " + code + (s.isHttp() ? " (with the next poll)" : ""));
        if (s.isHttp()) {
            s.closeAfterPoll = true;
            removeSession(s);
        } else {
            removeSession(s);
            final Socket sock = s.socket;
            s.kicked = true;
            s.closed = true;
            // the client reads at most one packet per 400 ms: give it time to read the kick before the close
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    closeQuietly(sock);
                }
            }, "standin-kick");
            t.setDaemon(true);
            t.start();
        }
        return sent;
    }

    private void removeSession(Session s) {
        List<SessionListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<SessionListener>(sessionListeners);
            List<Session> list = sessions.get(s.user);
            if (list != null) {
                list.remove(s);
                if (list.isEmpty()) {
                    sessions.remove(s.user);
                }
            }
            if (s.socket == null && !s.closeAfterPoll) {
                httpSessions.remove(s.cookie);
            }
        }
        for (SessionListener l : listeners) {
            l.sessionEnded(s);
        }
    }

    void endSession(Session s, String why) {
        if (s.closed) {
            return;
        }
        s.closed = true;
        s.closeAfterPoll = false;
        removeSession(s);
        synchronized (this) {
            httpSessions.remove(s.cookie);
        }
        if (s.socket != null) {
            closeQuietly(s.socket);
        }
        log("session of " + s.user + " ended: " + why);
    }

    // ------------------------------------------------------------------ packets of a logged-in session

    /** Handles one packet of a logged-in session (both modes). */
    private void handlePacket(Session s, TlvValue p) throws IOException {
        s.lastSeen = System.currentTimeMillis();
        if (p.isNull()) {
            int type = p.getIntValue();
            switch (type) {
                case SYS_KEEPALIVE:
                    break;
                case SYS_KICK: // client -> server: logout (Communicator.sendControlPacket)
                    endSession(s, "logout");
                    break;
                case SYS_PLATFORM:
                    s.platformInfo = ArrayUtil.readString(p.input);
                    log(s.user + " platform: " + s.platformInfo);
                    break;
                case SYS_LOGIN:
                    log(s.user + ": login packet in a logged-in session ignored");
                    break;
                default:
                    log(s.user + ": system packet " + type + " ignored");
            }
            return;
        }
        int type = p.getInt((byte) 0);
        Handler h;
        synchronized (this) {
            h = handlers.get(type);
        }
        if (type == TYPE_SYSINFO) {
            p.input.mark(1);
            int action = p.input.read();
            p.input.reset();
            if (action == 3 || h == null) { // 18/3 (version report) is the stand-in's own; others go to a handler
                handleSysInfo(s, p);
                return;
            }
        }
        if (h != null) {
            try {
                h.handle(s, p);
            } catch (RuntimeException e) {
                log("handler of type " + type + " failed: " + e);
                e.printStackTrace();
            }
            return;
        }
        log(s.user + ": no handler for packet type " + type + " (id " + p.getString((byte) 0) + ")");
    }

    /** Sysinfo 18 sent by the app, as PacketSerializer.write writes it: 3 = version, language and platform. */
    private void handleSysInfo(Session s, TlvValue p) throws IOException {
        int action = p.input.read();
        if (action == 3) {
            p.input.read(); // 1
            s.version = StringUtils.decodeUtf8(ArrayUtil.readShortBytes(p.input));
            s.language = StringUtils.decodeUtf8(ArrayUtil.readShortBytes(p.input));
            s.platformInfo = StringUtils.decodeUtf8(ArrayUtil.readShortBytes(p.input));
            log(s.user + " version " + s.version + ", language " + s.language);
        } else {
            log(s.user + ": sysinfo action " + action + " has no handler");
        }
    }

    /** Reads one frame (u32 length, bytes) and parses it as a TlvValue; null at the end of the stream. */
    private static TlvValue readFrame(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        byte[] rest = new byte[3];
        ArrayUtil.readFully(in, rest);
        int length = ArrayUtil.readInt(new ByteArrayInputStream(new byte[] {(byte) first, rest[0], rest[1], rest[2]}));
        if (length < 12 || length > MAX_PACKET) {
            throw new IOException("bad frame length " + length);
        }
        byte[] data = new byte[length];
        ArrayUtil.readFully(in, data);
        return new TlvValue(new ByteArrayInputStream(data));
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop() {
        while (running) {
            final Socket sock;
            try {
                sock = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept: " + e);
                }
                continue;
            }
            synchronized (openSockets) {
                openSockets.add(sock);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(sock);
                    } catch (SocketException e) {
                        // closed or reset by the client
                    } catch (Exception e) {
                        log("connection: " + e);
                    } finally {
                        closeQuietly(sock);
                        synchronized (openSockets) {
                            openSockets.remove(sock);
                        }
                    }
                }
            }, "standin-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** A socket-mode frame starts with a zero byte (length < 16 MB); an HTTP request with a letter. */
    private void serve(Socket sock) throws IOException {
        sock.setSoTimeout(120000);
        BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
        in.mark(1);
        int first = in.read();
        if (first < 0) {
            return;
        }
        in.reset();
        if (first >= 'A' && first <= 'Z') {
            serveHttp(sock, in);
        } else {
            serveSocket(sock, in);
        }
    }

    private void serveSocket(Socket sock, InputStream in) throws IOException {
        OutputStream out = sock.getOutputStream();
        Session session = null;
        try {
            TlvValue p;
            while ((p = readFrame(in)) != null) {
                if (session != null) {
                    if (!session.isClosed()) {
                        handlePacket(session, p);
                    } else if (!session.kicked) {
                        return;
                    } // kicked: what the app still sends is dropped, so that the kick reaches it before the close
                    continue;
                }
                if (!p.isNull() || p.getIntValue() != SYS_LOGIN) {
                    log("socket: packet before login ignored");
                    continue;
                }
                LoginResult r = checkLogin(ArrayUtil.readAll(p.input));
                if (r.status != STATUS_OK) {
                    log("socket login " + r.name + ": status " + r.status);
                    synchronized (out) {
                        ArrayUtil.writeFully(out, loginReply(r, null));
                    }
                    continue; // the client closes the connection
                }
                session = openSession(r.account, sock, out);
                synchronized (out) {
                    ArrayUtil.writeFully(out, loginReply(r, session.cookie));
                }
                sock.setSoTimeout(0); // keep-alives come every KeepAlive ms (14 min by default)
                log("socket login " + r.name + " -> " + session.user + " ok, level " + r.level);
            }
        } finally {
            if (session != null && !session.isClosed()) {
                endSession(session, "connection closed");
            }
        }
    }

    // ------------------------------------------------------------------ HTTP mode

    private void serveHttp(Socket sock, InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int c = line.indexOf(':');
            if (c > 0) {
                headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
        }
        byte[] body = readHttpBody(in, headers);
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";
        OutputStream out = sock.getOutputStream();
        int scheme = path.indexOf("://"); // through a proxy: an absolute URL
        if (scheme >= 0 && new URL(path).getPort() != sock.getLocalPort()) {
            // the browser's direct mode (JAD BSU) through this proxy: the page itself, images embedded
            writeHttp(out, 200, "application/octet-stream", null,
                    WebService.direct(path, method, body, headers.get("content-type"), headers.get("referer")));
            return;
        } else if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.equals("/register5")) {
            String reply = register(parseForm(StringUtils.decodeUtf8(body)));
            writeHttp(out, 200, "text/plain", null, reply.getBytes("UTF-8"));
        } else if (path.equals("/agents")) {
            String host = headers.get("host");
            String agents = host == null ? "" : "http://" + host + "/";
            writeHttp(out, 200, "text/plain", null, agents.getBytes("UTF-8"));
        } else if (method.equals("POST") && path.equals("/")) {
            servePoll(out, headers.get("mrgkie"), body);
        } else {
            writeHttp(out, 404, "text/plain", null, "Morange stand-in: unknown path\n".getBytes("UTF-8"));
        }
    }

    /** One POST of HTTP mode: frames in, frames out; the session is the mrgkie cookie. */
    private void servePoll(OutputStream out, String cookie, byte[] body) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Session session;
        synchronized (this) {
            session = cookie == null ? null : httpSessions.get(cookie);
        }
        String setCookie = session == null ? null : session.cookie;
        TlvValue p;
        while ((p = readFrame(in)) != null) {
            if (p.isNull() && p.getIntValue() == SYS_LOGIN) {
                LoginResult r = checkLogin(ArrayUtil.readAll(p.input));
                if (r.status == STATUS_OK) {
                    session = openSession(r.account, null, null);
                    setCookie = session.cookie;
                    log("http login " + r.name + " -> " + session.user + " ok, level " + r.level);
                } else {
                    log("http login " + r.name + ": status " + r.status);
                }
                ArrayUtil.writeFully(reply, loginReply(r, null));
                continue;
            }
            if (session == null || session.isClosed()) {
                continue; // no session: the reply below changes the cookie, so the app logs in again
            }
            if (!session.closeAfterPoll) {
                handlePacket(session, p);
            }
        }
        if (session != null) {
            session.lastSeen = System.currentTimeMillis();
            for (byte[] packet : session.takeOutbox()) {
                ArrayUtil.writeFully(reply, packet);
            }
            if (session.closeAfterPoll) {
                endSession(session, "kicked");
            }
        } else if (cookie != null && !cookie.matches("0*")) {
            setCookie = newCookie(); // unknown or expired session: a changed cookie ends the app's HTTP loop
        }
        writeHttp(out, 200, "application/octet-stream", setCookie, reply.toByteArray());
    }

    private static void writeHttp(OutputStream out, int code, String type, String cookie, byte[] body)
            throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Not Found").append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        if (cookie != null) {
            h.append("Set-mrgkie: ").append(cookie).append("\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Connection: close\r\n\r\n"); // no Host header: the app would take it as its next host
        out.write(h.toString().getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private static byte[] readHttpBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && size.length() > 0) {
                        // trailers
                    }
                    break;
                }
                byte[] chunk = new byte[n];
                ArrayUtil.readFully(in, chunk);
                body.write(chunk);
                readLine(in);
            }
            return body.toByteArray();
        }
        String cl = headers.get("content-length");
        byte[] body = new byte[cl == null ? 0 : Integer.parseInt(cl.trim())];
        ArrayUtil.readFully(in, body);
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ misc

    private void reapLoop() {
        while (running) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            List<Session> idle = new ArrayList<Session>();
            long now = System.currentTimeMillis();
            synchronized (this) {
                for (Iterator<Session> it = httpSessions.values().iterator(); it.hasNext();) {
                    Session s = it.next();
                    if (now - s.lastSeen > HTTP_IDLE_MS) {
                        idle.add(s);
                    }
                }
            }
            for (Session s : idle) {
                endSession(s, "no poll for " + (HTTP_IDLE_MS / 1000) + " s");
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
    }

    void log(String s) {
        System.out.println("[standin] " + s);
    }
}
