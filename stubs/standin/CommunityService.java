// Stand-in for the community service of the Morange server: chat between the app's own users, 1:1 (packet type 14,
// the app's FriendHandler) and in chat rooms (packet type 31 = JAD CRSI, the app's ChatRoomManager), plus the
// community's pages: moapp:mochatroom:ShowRooms (the home page's "Community" entry: the rooms and the people) and
// mochat:ViewFriendHomepage?userId=N (a user's home page, opened in a browser tab). Users and rooms are read from
// community.txt (see its top); who is online, who talked to whom and who is in which room are kept in memory.
//
// Packet 14 (FriendPacket):
//   app -> server: 1 [u8 1, u8 0, i32 0, i32 toUserId, u8 kind (0 text, 2 picture), bytes data]
//   server -> app: 1 [u8 1, bytes{i32 fromUserId, i32 toUserId, u8 kind, bytes data}]; kind 3 = the sender's user
//                  card "userId=N\tname=S\tstatus=K", sent before the first message a session gets from that user
//                  9 [u8 9, bytes{i32 userId, i32 status}]: a user one has talked to came online (1) or left (0)
// Packet 31 (ChatRoomPacket; the app's bodies start u8 type, u8 0; the server's u8 type):
//   app -> server: 1 hello [str user, str full name, ...] (the user is online in the community);
//                  9 enter [i32 roomId, str password]; 11 members [i32 roomId]; 47 menu [i32 roomId];
//                  10 leave [i32 roomId]; 12 say [i32 roomId, str "", u8 0, u8 kind (0 text, 2 picture), bytes data]
//   server -> app: 9 [u8 code (0 in, 1 wrong password, 2 no such room), i32 roomId]; 11 [u8 0, i32 n,
//                  n x (str id, str name, u8 online), i32 n, n x (u8 k, k x (str label, str URL))]: the members
//                  and each one's menu; 47 [i32 roomId, u8 k, k x (str label, str URL)]: the room's menu (the
//                  member list, a picture, the room's web page if it has one);
//                  17 [i32 roomId, str sender, str "", u8 0, u8 kind, bytes data] to the other members;
//                  18 [i32 roomId, str id, str name, u8 k, ...] entered; 19 [i32 roomId, str id] left;
//                  44 [i32 roomId, i32 colour, u8 0, bytes text] a coloured line (the topic, on entering);
//                  45 [bytes "EnterRoom?roomId=N\troomName=S\tpassword=P"] (invite: the app opens the room)
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class CommunityService {

    public static final int TYPE_FRIEND = 14, TYPE_ROOM = 31;

    private static final class User {
        final String account, name;
        final int id;

        User(String account, int id, String name) {
            this.account = account;
            this.id = id;
            this.name = name;
        }
    }

    private static final class Room {
        final int id, colour;
        final String name, topic;
        String password = "", page;
        final List<MorangeServer.Session> members = new ArrayList<MorangeServer.Session>();

        Room(int id, String name, int colour, String topic) {
            this.id = id;
            this.name = name;
            this.colour = colour;
            this.topic = topic;
        }
    }

    private final MorangeServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    /** Per user: the users he has talked to 1:1 (they get his status changes). */
    private final Map<String, Set<String>> talked = new HashMap<String, Set<String>>();
    /** The sessions that said hello (31/1): their users are online in the community. */
    private final Set<MorangeServer.Session> greeted = new HashSet<MorangeServer.Session>();
    /** Per session: the user ids whose card it has got. */
    private final Map<MorangeServer.Session, Set<Integer>> carded = new HashMap<MorangeServer.Session, Set<Integer>>();

    public CommunityService(MorangeServer server, String dataFile) throws IOException {
        this.server = server;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+", 5);
                if (f[0].equals("user") && f.length >= 4) {
                    users.put(f[1].toLowerCase(Locale.ROOT), new User(f[1], Integer.parseInt(f[2]), f[3]));
                } else if (f[0].equals("room") && f.length >= 4) {
                    int id = Integer.parseInt(f[1]);
                    rooms.put(id, new Room(id, f[2], Integer.parseInt(f[3], 16), f.length > 4 ? f[4] : ""));
                } else if (f[0].equals("password") && f.length >= 3) {
                    rooms.get(Integer.parseInt(f[1])).password = f[2];
                } else if (f[0].equals("page") && f.length >= 3) {
                    rooms.get(Integer.parseInt(f[1])).page = f[2];
                }
            }
        } finally {
            r.close();
        }
    }

    /** Reads the data file and plugs the service into the server (packet types 14 and 31, the pages); returns it. */
    public static CommunityService install(MorangeServer server, String dataFile) throws IOException {
        final CommunityService c = new CommunityService(server, dataFile);
        server.register(TYPE_FRIEND, new MorangeServer.Handler() {
            public void handle(MorangeServer.Session s, TlvValue p) throws IOException {
                c.friend(s, p.input);
            }
        });
        server.register(TYPE_ROOM, new MorangeServer.Handler() {
            public void handle(MorangeServer.Session s, TlvValue p) throws IOException {
                c.room(s, p.getString((byte) 0), p.input);
            }
        });
        HomeService.App pages = new HomeService.App() {
            public void handle(MorangeServer.Session s, String id, String url, byte[] body) throws IOException {
                c.page(s, id, url, body[0] & 0xFF);
            }
        };
        HomeService.addApp("moapp:mochatroom:", pages);
        HomeService.addApp("mochat:", pages);
        server.addSessionListener(new MorangeServer.SessionListener() {
            public void sessionEnded(MorangeServer.Session s) {
                c.sessionEnded(s);
            }
        });
        return c;
    }

    // ------------------------------------------------------------------ test and console API

    /** The user's community id, or -1. */
    public synchronized int userId(String account) {
        User u = users.get(account.toLowerCase(Locale.ROOT));
        return u == null ? -1 : u.id;
    }

    /** Whether the user has a session that said hello (31/1). */
    public synchronized boolean isOnline(String account) {
        for (MorangeServer.Session s : greeted) {
            if (s.getUser().equalsIgnoreCase(account)) {
                return true;
            }
        }
        return false;
    }

    /** The users in a room, in the order they entered. */
    public synchronized List<String> membersOf(int roomId) {
        List<String> l = new ArrayList<String>();
        Room r = rooms.get(roomId);
        for (int i = 0; r != null && i < r.members.size(); i++) {
            l.add(r.members.get(i).getUser());
        }
        return l;
    }

    /** Invites the user into the room (31/45): the app enters it. */
    public int invite(String account, int roomId) throws IOException {
        Room r;
        synchronized (this) {
            r = rooms.get(roomId);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(45);
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8("EnterRoom?" + roomParams(r)));
        return server.push(account, MorangeServer.packet(TYPE_ROOM, server.nextId(), b.toByteArray()));
    }

    // ------------------------------------------------------------------ packet 14: 1:1

    void friend(MorangeServer.Session s, InputStream in) throws IOException {
        int type = in.read();
        in.read();
        if (type != 1) {
            server.log(s.getUser() + ": community packet 14/" + type + " ignored");
            return;
        }
        ArrayUtil.readInt(in);
        int to = ArrayUtil.readInt(in);
        int kind = in.read();
        byte[] data = ArrayUtil.readBytes(in);
        User from, peer;
        synchronized (this) {
            from = users.get(s.getUser().toLowerCase(Locale.ROOT));
            peer = byId(to);
            if (from == null || peer == null) {
                server.log(s.getUser() + ": 14/1 to unknown user " + to + " dropped");
                return;
            }
            talkedOf(from.account).add(peer.account);
            talkedOf(peer.account).add(from.account);
        }
        List<MorangeServer.Session> targets = server.sessionsOf(peer.account);
        if (!isOnline(peer.account)) {
            s.send(status(peer, false)); // the addressee is offline: the message is lost
            return;
        }
        for (MorangeServer.Session t : targets) {
            boolean card;
            synchronized (this) {
                card = cardsOf(t).add(Integer.valueOf(from.id));
            }
            if (card) {
                t.send(message(from.id, to, 3, StringUtils.encodeUtf8(card(from))));
            }
            t.send(message(from.id, to, kind, data));
        }
    }

    private byte[] message(int from, int to, int kind, byte[] data) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        ArrayUtil.writeInt(block, from);
        ArrayUtil.writeInt(block, to);
        block.write(kind);
        ArrayUtil.writeBytes(block, data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        ArrayUtil.writeBytes(b, block.toByteArray());
        return MorangeServer.packet(TYPE_FRIEND, server.nextId(), b.toByteArray());
    }

    private byte[] status(User u, boolean online) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        ArrayUtil.writeInt(block, u.id);
        ArrayUtil.writeInt(block, online ? 1 : 0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(9);
        ArrayUtil.writeBytes(b, block.toByteArray());
        return MorangeServer.packet(TYPE_FRIEND, server.nextId(), b.toByteArray());
    }

    /** Tells the users this one has talked to that he came online or left. */
    private void presence(String account, boolean online) throws IOException {
        User u;
        List<String> watchers;
        synchronized (this) {
            u = users.get(account.toLowerCase(Locale.ROOT));
            watchers = new ArrayList<String>(talkedOf(account));
        }
        if (u == null) {
            return;
        }
        byte[] packet = status(u, online);
        for (String w : watchers) {
            server.push(w, packet);
        }
    }

    private String card(User u) {
        return "userId=" + u.id + "\tname=" + u.name + "\tstatus=" + (isOnline(u.account) ? 1 : 0);
    }

    private User byId(int id) {
        for (User u : users.values()) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private Set<String> talkedOf(String account) {
        String a = account.toLowerCase(Locale.ROOT);
        Set<String> set = talked.get(a);
        if (set == null) {
            talked.put(a, set = new HashSet<String>());
        }
        return set;
    }

    private Set<Integer> cardsOf(MorangeServer.Session s) {
        Set<Integer> set = carded.get(s);
        if (set == null) {
            carded.put(s, set = new HashSet<Integer>());
        }
        return set;
    }

    // ------------------------------------------------------------------ packet 31: rooms

    void room(MorangeServer.Session s, String token, InputStream in) throws IOException {
        int type = in.read();
        in.read();
        if (type == 1) {
            server.log(s.getUser() + " in the community as " + ArrayUtil.readString(in));
            synchronized (this) {
                greeted.add(s);
            }
            presence(s.getUser(), true);
            return;
        }
        Room r;
        synchronized (this) {
            r = rooms.get(Integer.valueOf(ArrayUtil.readInt(in)));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        switch (type) {
            case 9: {
                String password = ArrayUtil.readString(in);
                int code = r == null ? 2 : r.password.equals(password == null ? "" : password) ? 0 : 1;
                b.write(code);
                ArrayUtil.writeInt(b, r == null ? 0 : r.id);
                s.reply(TYPE_ROOM, token, b.toByteArray());
                if (code == 0 && enter(r, s)) {
                    s.send(colourLine(r, r.topic));
                }
                return;
            }
            case 11: {
                List<MorangeServer.Session> members = membersCopy(r);
                b.write(0);
                ArrayUtil.writeInt(b, members.size());
                for (MorangeServer.Session m : members) {
                    ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(m.getUser()));
                    ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(nameOf(m.getUser())));
                    b.write(1);
                }
                ArrayUtil.writeInt(b, members.size());
                for (MorangeServer.Session m : members) {
                    memberMenu(b, m.getUser(), s.getUser());
                }
                s.reply(TYPE_ROOM, token, b.toByteArray());
                return;
            }
            case 47: {
                if (r == null) {
                    return;
                }
                ArrayUtil.writeInt(b, r.id);
                b.write(r.page == null ? 2 : 3);
                entry(b, "User(s)", "mochatroom:ShowPeerList?roomId=" + r.id);
                entry(b, "Send a picture", "mochatroom:SendPicture?roomId=" + r.id);
                if (r.page != null) {
                    entry(b, "Room page", r.page); // opened in a web tab, closed when the room is left
                }
                s.reply(TYPE_ROOM, token, b.toByteArray());
                return;
            }
            case 10:
                leave(r, s);
                return;
            case 12: {
                ArrayUtil.readString(in); // the addressee: always the whole room
                in.read();
                int kind = in.read();
                byte[] data = ArrayUtil.readBytes(in);
                if (r == null || !membersCopy(r).contains(s)) {
                    return;
                }
                b.reset();
                b.write(17);
                ArrayUtil.writeInt(b, r.id);
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(s.getUser()));
                ArrayUtil.writeBytes(b, new byte[0]);
                b.write(0);
                b.write(kind);
                ArrayUtil.writeBytes(b, data);
                toOthers(r, s, MorangeServer.packet(TYPE_ROOM, server.nextId(), b.toByteArray()));
                return;
            }
            default:
                server.log(s.getUser() + ": room packet 31/" + type + " ignored");
        }
    }

    /** Puts the session in the room and tells the others (18); false if it was in already. */
    private boolean enter(Room r, MorangeServer.Session s) throws IOException {
        synchronized (this) {
            if (r.members.contains(s)) {
                return false;
            }
            r.members.add(s);
        }
        for (MorangeServer.Session m : membersCopy(r)) {
            if (m != s) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(18);
                ArrayUtil.writeInt(b, r.id);
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(s.getUser()));
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(nameOf(s.getUser())));
                memberMenu(b, s.getUser(), m.getUser());
                m.send(MorangeServer.packet(TYPE_ROOM, server.nextId(), b.toByteArray()));
            }
        }
        return true;
    }

    private void leave(Room r, MorangeServer.Session s) throws IOException {
        synchronized (this) {
            if (r == null || !r.members.remove(s)) {
                return;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(19);
        ArrayUtil.writeInt(b, r.id);
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(s.getUser()));
        toOthers(r, s, MorangeServer.packet(TYPE_ROOM, server.nextId(), b.toByteArray()));
    }

    /** A member's menu as the viewer sees it: a 1:1 chat with anyone else. */
    private void memberMenu(ByteArrayOutputStream b, String member, String viewer) throws IOException {
        User u;
        synchronized (this) {
            u = users.get(member.toLowerCase(Locale.ROOT));
        }
        if (u == null || member.equalsIgnoreCase(viewer)) {
            b.write(0);
            return;
        }
        b.write(1);
        entry(b, "Chat with " + u.name, "mochat:StartChat?" + card(u));
    }

    private byte[] colourLine(Room r, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(44);
        ArrayUtil.writeInt(b, r.id);
        ArrayUtil.writeInt(b, r.colour);
        b.write(0);
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(text));
        return MorangeServer.packet(TYPE_ROOM, server.nextId(), b.toByteArray());
    }

    private static void entry(ByteArrayOutputStream b, String label, String url) throws IOException {
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(label));
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(url));
    }

    private void toOthers(Room r, MorangeServer.Session s, byte[] packet) {
        for (MorangeServer.Session m : membersCopy(r)) {
            if (m != s) {
                m.send(packet);
            }
        }
    }

    private synchronized List<MorangeServer.Session> membersCopy(Room r) {
        return r == null ? new ArrayList<MorangeServer.Session>() : new ArrayList<MorangeServer.Session>(r.members);
    }

    private synchronized String nameOf(String account) {
        User u = users.get(account.toLowerCase(Locale.ROOT));
        return u == null ? account : u.name;
    }

    private static String roomParams(Room r) {
        return "roomId=" + r.id + "\troomName=" + r.name + "\tpassword=" + r.password;
    }

    void sessionEnded(MorangeServer.Session s) {
        List<Room> in = new ArrayList<Room>();
        synchronized (this) {
            carded.remove(s);
            greeted.remove(s);
            for (Room r : rooms.values()) {
                if (r.members.contains(s)) {
                    in.add(r);
                }
            }
        }
        try {
            for (Room r : in) {
                leave(r, s);
            }
            if (!isOnline(s.getUser())) {
                presence(s.getUser(), false);
            }
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------ pages

    /**
     * moapp:mochatroom:ShowRooms: the open rooms (with their member counts) and the other users, as links that the
     * app follows itself (mochatroom:EnterRoom, mochat:StartChat). mochat:ViewFriendHomepage?userId=N: the user's
     * name and status, a link to chat with him and the rooms he is in.
     */
    void page(MorangeServer.Session s, String id, String url, int code) throws IOException {
        PageWriter p;
        if (url.startsWith("mochat:ViewFriendHomepage")) {
            int userId = -1;
            try {
                userId = Integer.parseInt(url.substring(url.indexOf("userId=") + "userId=".length()).trim());
            } catch (RuntimeException e) {
            }
            User u;
            synchronized (this) {
                u = byId(userId);
            }
            if (u == null) {
                p = new PageWriter(url, "Home page");
                p.text("No such user.", true);
            } else {
                p = new PageWriter(url, u.name).header(5, Integer.valueOf(0x8)); // not cached: the status changes
                p.heading(u.name);
                p.text(u.name + (isOnline(u.account) ? " is online." : " is offline."), true);
                p.link("Chat with " + u.name, "mochat:StartChat?" + card(u), true);
                synchronized (this) {
                    for (Room r : rooms.values()) {
                        for (MorangeServer.Session m : r.members) {
                            if (m.getUser().equalsIgnoreCase(u.account) && r.password.length() == 0) {
                                p.link("In " + r.name, "mochatroom:EnterRoom?" + roomParams(r), true);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            p = new PageWriter(url, "Community").header(5, Integer.valueOf(0x8));
            p.heading("Chat rooms");
            synchronized (this) {
                for (Room r : rooms.values()) {
                    if (r.password.length() == 0) {
                        p.link(r.name + " (" + r.members.size() + ")", "mochatroom:EnterRoom?" + roomParams(r), true);
                    }
                }
            }
            p.heading("People");
            List<User> all;
            synchronized (this) {
                all = new ArrayList<User>(users.values());
            }
            for (User u : all) {
                if (!u.account.equalsIgnoreCase(s.getUser())) {
                    p.link(u.name + (isOnline(u.account) ? " (online)" : ""), "mochat:StartChat?" + card(u),
                            true);
                }
            }
        }
        s.reply(BrowserService.TYPE, id, p.answer(code));
    }
}
