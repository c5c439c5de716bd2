// Stand-in for the email part of the Morange server (packet type 3, EmailScreen's channel), which can't be had:
// it keeps each user's email accounts and one mailbox per address it holds, and delivers mail between the
// stand-in's users. Every user holds "<user>@brightleaf.example" (the app's default domain, Strings.defaultDomain);
// an account the user adds (request 6) becomes an address of that user too. A mail sent to an address held here
// waits in the holder's mailbox, announced with 104 (n waiting), and is handed out with 101 when asked with 11,
// never twice; a mail to any other address gets the failed result.
//
// Packets (subtype byte first, EmailPacket.write / readFrom):
//   in  1 mail | 2 bytes reference, mail | 3 bytes account, bytes uid, int offset, int max | 4 bytes account,
//       bytes uid | 6 account (5 entries) | 7 account (0 entries) | 8 bytes language | 9 | 11 int limit, int max
//   out 1/2 byte result (0 sent, 2 failed) | 3 section{bytes account, bytes uid, body} | 6/8 accounts to the end
//       | 101 section{mail} | 103 | 104 int n
// A mail (EmailMessage's wire form): bytes uid, subject, reference, account; byte status; byte flags (bit 0
// incoming); long time; contact from; int n + n contacts (To, Cc, Bcc each); body (int offset, int total, bytes
// text); int n + n attachments (bytes file id, bytes name, int size). A contact: bytes address, bytes name.
// An account (EmailAccount): bytes address; byte n; n x (byte key, value): 1 byte protocol, 2 bytes password,
// 3 bytes incoming server, 4 bytes login, 5 byte status (0 OK, 2 wrong user/password, 4 cannot detect settings).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class MailService implements MorangeServer.Handler {

    public static final int TYPE = 3;
    public static final String DOMAIN = "@brightleaf.example";

    private final MorangeServer server;
    private final Map<String, Box> boxes = new HashMap<String, Box>(); // user -> his accounts and mailbox
    private int uidCounter;

    private static final class Account {
        String address, password = "", server = "", login = "";
        int protocol, status;
    }

    private static final class Mail {
        String uid, subject, reference = "", account;
        long millis;
        String[] from;
        List<String[]> to = new ArrayList<String[]>(), cc = new ArrayList<String[]>(), bcc = new ArrayList<String[]>();
        String text;
        List<Object[]> attachments = new ArrayList<Object[]>();
    }

    private static final class Box {
        final List<Account> accounts = new ArrayList<Account>();
        final List<Mail> pending = new ArrayList<Mail>();
        final List<Mail> delivered = new ArrayList<Mail>();
    }

    public MailService(MorangeServer server) {
        this.server = server;
    }

    /** Makes a stand-in with mail and registers it as the handler of packet type 3. */
    public static MailService install(MorangeServer server) {
        MailService mail = new MailService(server);
        server.register(TYPE, mail);
        return mail;
    }

    private Box box(String user) {
        Box b = boxes.get(user);
        if (b == null) {
            boxes.put(user, b = new Box());
            Account own = new Account();
            own.address = user + DOMAIN;
            b.accounts.add(own);
        }
        return b;
    }

    /** The user who holds the address, or null. */
    private String holder(String address) {
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (a.endsWith(DOMAIN) && server.hasAccount(a.substring(0, a.length() - DOMAIN.length()))) {
            return a.substring(0, a.length() - DOMAIN.length());
        }
        for (Map.Entry<String, Box> e : boxes.entrySet()) {
            for (Account acc : e.getValue().accounts) {
                if (acc.address.equalsIgnoreCase(a)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** How many mails wait in the user's mailbox. */
    public synchronized int pendingCount(String user) {
        return box(user.toLowerCase(Locale.ROOT)).pending.size();
    }

    public void handle(MorangeServer.Session session, TlvValue packet) throws IOException {
        String id = packet.getString((byte) 0);
        InputStream in = packet.input;
        int sub = in.read();
        String user = session.getUser();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sub);
        List<String> notify = new ArrayList<String>();
        synchronized (this) {
            Box box = box(user);
            switch (sub) {
                case 1:
                case 2: {
                    String ref = sub == 2 ? readString(in) : "";
                    Mail mail = readMail(in);
                    out.write(deliver(user, box, mail, ref, notify) ? 0 : 2);
                    session.reply(TYPE, id, out.toByteArray());
                    break;
                }
                case 3: {
                    String account = readString(in), uid = readString(in);
                    int offset = ArrayUtil.readInt(in), max = ArrayUtil.readInt(in);
                    Mail mail = find(box.delivered, uid);
                    if (mail != null) {
                        ByteArrayOutputStream section = new ByteArrayOutputStream();
                        writeString(section, account);
                        writeString(section, uid);
                        writeBody(section, mail.text, offset, max);
                        ArrayUtil.writeBytes(out, section.toByteArray());
                        session.reply(TYPE, id, out.toByteArray());
                    }
                    break;
                }
                case 4: {
                    readString(in); // the account
                    String uid = readString(in);
                    box.delivered.remove(find(box.delivered, uid));
                    box.pending.remove(find(box.pending, uid));
                    break;
                }
                case 6: {
                    Account acc = readAccount(in);
                    acc.status = check(user, acc);
                    if (acc.status == 0) {
                        Account old = findAccount(box, acc.address);
                        if (old != null) {
                            box.accounts.remove(old);
                        }
                        box.accounts.add(acc);
                    }
                    writeAccount(out, acc);
                    session.reply(TYPE, id, out.toByteArray());
                    break;
                }
                case 7: {
                    Account acc = readAccount(in);
                    Account old = findAccount(box, acc.address);
                    if (old != null && !old.address.equalsIgnoreCase(user + DOMAIN)) {
                        box.accounts.remove(old);
                    }
                    session.reply(TYPE, id, new byte[] {(byte) 103});
                    break;
                }
                case 8: {
                    for (Account acc : box.accounts) {
                        writeAccount(out, acc);
                    }
                    session.reply(TYPE, id, out.toByteArray());
                    if (!box.pending.isEmpty()) {
                        session.reply(TYPE, server.nextId(), announce(box));
                    }
                    break;
                }
                case 11: {
                    int limit = ArrayUtil.readInt(in), max = ArrayUtil.readInt(in);
                    for (int i = 0; i < limit && !box.pending.isEmpty(); i++) {
                        Mail mail = box.pending.remove(0);
                        box.delivered.add(mail);
                        ByteArrayOutputStream m = new ByteArrayOutputStream();
                        writeMail(m, mail, max);
                        ByteArrayOutputStream p = new ByteArrayOutputStream();
                        p.write(101);
                        ArrayUtil.writeBytes(p, m.toByteArray());
                        session.reply(TYPE, server.nextId(), p.toByteArray());
                    }
                    break;
                }
                default: // 9: the client stops
                    break;
            }
        }
        for (String u : notify) {
            byte[] body;
            synchronized (this) {
                body = announce(box(u));
            }
            server.push(u, MorangeServer.packet(TYPE, server.nextId(), body));
        }
    }

    private static byte[] announce(Box box) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(104);
        ArrayUtil.writeInt(out, box.pending.size());
        return out.toByteArray();
    }

    /** Puts a copy of the mail in the mailbox of each held recipient; false if any recipient isn't held. */
    private boolean deliver(String sender, Box senderBox, Mail mail, String ref, List<String> notify) {
        Mail original = find(senderBox.delivered, ref);
        String text = mail.text;
        if (original != null) { // a reply or forward: the server adds the original it holds
            text = text + "\n--- Original Message ---\n" + original.text;
        }
        List<String[]> all = new ArrayList<String[]>(mail.to);
        all.addAll(mail.cc);
        all.addAll(mail.bcc);
        boolean ok = !all.isEmpty();
        for (String[] rcpt : all) {
            String user = holder(rcpt[0]);
            if (user == null) {
                ok = false;
                continue;
            }
            Mail copy = new Mail();
            copy.uid = "m" + (++uidCounter);
            copy.subject = mail.subject;
            copy.account = rcpt[0];
            copy.millis = mail.millis;
            copy.from = new String[] {StringUtils.isEmpty(mail.account) ? sender + DOMAIN : mail.account, sender};
            copy.to = mail.to;
            copy.cc = mail.cc;
            copy.text = text;
            copy.attachments = mail.attachments;
            box(user).pending.add(copy);
            if (!notify.contains(user)) {
                notify.add(user);
            }
        }
        return ok;
    }

    /** The status of an account the user adds: 0 OK, 2 wrong user or password, 4 cannot detect its settings. */
    private int check(String user, Account acc) {
        String a = acc.address.toLowerCase(Locale.ROOT);
        if (a.endsWith(DOMAIN)) {
            String name = a.substring(0, a.length() - DOMAIN.length());
            return acc.password.equals(server.getPassword(name)) ? 0 : 2;
        }
        if (a.indexOf('@') <= 0 || StringUtils.isEmpty(acc.server)) {
            return 4;
        }
        String other = holder(a);
        return acc.password.length() > 0 && (other == null || other.equals(user)) ? 0 : 2;
    }

    private static Account findAccount(Box box, String address) {
        for (Account acc : box.accounts) {
            if (acc.address.equalsIgnoreCase(address)) {
                return acc;
            }
        }
        return null;
    }

    private static Mail find(List<Mail> mails, String uid) {
        for (Iterator<Mail> it = mails.iterator(); it.hasNext();) {
            Mail m = it.next();
            if (m.uid.equals(uid)) {
                return m;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ encodings

    private static String readString(InputStream in) throws IOException {
        return StringUtils.nullToEmpty(StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
    }

    private static void writeString(OutputStream out, String s) throws IOException {
        ArrayUtil.writeBytes(out, StringUtils.encodeUtf8(StringUtils.nullToEmpty(s)));
    }

    private static List<String[]> readContacts(InputStream in) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (int n = ArrayUtil.readInt(in); n > 0; n--) {
            list.add(new String[] {readString(in), readString(in)});
        }
        return list;
    }

    private static void writeContacts(OutputStream out, List<String[]> list) throws IOException {
        ArrayUtil.writeInt(out, list.size());
        for (String[] c : list) {
            writeString(out, c[0]);
            writeString(out, c[1]);
        }
    }

    private static Mail readMail(InputStream in) throws IOException {
        Mail m = new Mail();
        m.uid = readString(in);
        m.subject = readString(in);
        m.reference = readString(in);
        m.account = readString(in);
        in.read(); // status
        in.read(); // flags
        m.millis = new DataInputStream(in).readLong();
        m.from = new String[] {readString(in), readString(in)};
        m.to = readContacts(in);
        m.cc = readContacts(in);
        m.bcc = readContacts(in);
        ArrayUtil.readInt(in); // body offset
        ArrayUtil.readInt(in); // body total
        m.text = readString(in);
        for (int n = ArrayUtil.readInt(in); n > 0; n--) {
            m.attachments.add(new Object[] {readString(in), readString(in), Integer.valueOf(ArrayUtil.readInt(in))});
        }
        return m;
    }

    /** A mail as 101 hands it out: unread, incoming, its text cut to max characters. */
    private static void writeMail(OutputStream out, Mail m, int max) throws IOException {
        writeString(out, m.uid);
        writeString(out, m.subject);
        writeString(out, "");
        writeString(out, m.account);
        out.write(0);
        out.write(1);
        ArrayUtil.writeLong(out, m.millis);
        writeString(out, m.from[0]);
        writeString(out, m.from[1]);
        writeContacts(out, m.to);
        writeContacts(out, m.cc);
        writeContacts(out, new ArrayList<String[]>());
        writeBody(out, m.text, 0, max);
        ArrayUtil.writeInt(out, m.attachments.size());
        for (Object[] a : m.attachments) {
            writeString(out, (String) a[0]);
            writeString(out, (String) a[1]);
            ArrayUtil.writeInt(out, ((Integer) a[2]).intValue());
        }
    }

    private static void writeBody(OutputStream out, String text, int offset, int max) throws IOException {
        offset = Math.max(0, Math.min(offset, text.length()));
        ArrayUtil.writeInt(out, offset);
        ArrayUtil.writeInt(out, text.length());
        writeString(out, text.substring(offset, max > 0 ? Math.min(text.length(), offset + max) : text.length()));
    }

    private static Account readAccount(InputStream in) throws IOException {
        Account a = new Account();
        a.address = readString(in).trim();
        for (int n = in.read(); n > 0; n--) {
            switch (in.read()) {
                case 1: a.protocol = in.read(); break;
                case 2: a.password = readString(in); break;
                case 3: a.server = readString(in); break;
                case 4: a.login = readString(in); break;
                case 5: in.read(); break;
                default: break;
            }
        }
        return a;
    }

    /** The account as the app lists it: its address, protocol, server, login and status (never the password). */
    private static void writeAccount(OutputStream out, Account a) throws IOException {
        writeString(out, a.address);
        out.write(4);
        out.write(1);
        out.write(a.protocol);
        out.write(3);
        writeString(out, a.server);
        out.write(4);
        writeString(out, a.login);
        out.write(5);
        out.write(a.status);
    }
}
