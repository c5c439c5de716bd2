package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import Main.MORANGE;

/**
 * Direct HTTP requests done outside the server connection, one at a time on a worker thread.
 * A MailEntry holds: owner (tab), address (request id), page (target), subject (URL),
 * body (method), headers (HTTP headers or, for the BSU path, cookies), payload (request body).
 * queue(MailEntry): the answer is the server's packet stream (4-byte length + packet), dispatched
 * like the packets of the server connection. submit(MailEntry): the answer is a page given to
 * owner.onDataReceived.
 */
public final class OfflineMode implements Runnable {
    private static final Vector requests = new Vector();
    private static final Vector cancelled = new Vector();
    private static Thread worker;
    private static MailEntry current;

    private OfflineMode() {
    }

    /** True when requests go straight to the web service URL (JAD BSU) instead of the server connection. */
    public static boolean isOffline() {
        return !StringUtils.isEmpty(MORANGE.instance.bsu);
    }

    /** Queues a BSU request (address = request id, answer = packet stream). */
    public static void queue(MailEntry entry) {
        add(entry);
    }

    /** Queues a direct page request (answer = page bytes). */
    public static void submit(MailEntry entry) {
        add(entry);
    }

    /** Cancels the request with this id. */
    public static void queue(String id) {
        discardUrl(id);
    }

    /** Cancels the request with this id. */
    public static void discardUrl(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (id.equals(((MailEntry) requests.elementAt(i)).address)) {
                    requests.removeElementAt(i);
                }
            }
            if (current != null && id.equals(current.address)) {
                cancelled.addElement(id);
            }
        }
    }

    private static void add(MailEntry entry) {
        synchronized (requests) {
            cancelled.removeElement(entry.address);
            requests.addElement(entry);
            if (worker == null) {
                worker = new Thread(new OfflineMode());
                worker.start();
            }
            requests.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            MailEntry entry;
            synchronized (requests) {
                while (requests.isEmpty()) {
                    current = null;
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                    }
                }
                entry = (MailEntry) requests.elementAt(0);
                requests.removeElementAt(0);
                current = entry;
            }
            try {
                byte[] answer = fetch(entry);
                boolean dropped;
                synchronized (requests) {
                    dropped = cancelled.removeElement(entry.address);
                }
                if (!dropped && answer != null) {
                    if (entry.owner == null) {
                        dispatchPackets(answer);
                    } else {
                        entry.owner.onDataReceived(entry.address, answer, entry.page);
                    }
                }
            } catch (Throwable t) {
                MORANGE.instance.console.logLine("OM: " + t);
            }
        }
    }

    private static byte[] fetch(MailEntry entry) throws Exception {
        byte[] body = null;
        if (entry.payload instanceof BinaryBlob) {
            body = ((BinaryBlob) entry.payload).data;
        } else if (entry.payload instanceof byte[]) {
            body = (byte[]) entry.payload;
        }
        String method = (body != null || "POST".equals(entry.body)) ? HttpConnection.POST : HttpConnection.GET;
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(entry.subject, Connector.READ_WRITE, true);
            conn.setRequestMethod(method);
            if (entry.headers != null) {
                if (entry.owner == null) {
                    StringBuffer cookies = new StringBuffer();
                    for (Enumeration e = entry.headers.keys(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        if (cookies.length() > 0) {
                            cookies.append("; ");
                        }
                        cookies.append(name).append('=').append((String) entry.headers.get(name));
                    }
                    if (cookies.length() > 0) {
                        conn.setRequestProperty("Cookie", cookies.toString());
                    }
                } else {
                    for (Enumeration e = entry.headers.keys(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        conn.setRequestProperty(name, (String) entry.headers.get(name));
                    }
                }
            }
            if (body != null) {
                conn.setRequestProperty("Content-Type", entry.owner == null
                        ? "application/octet-stream" : "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = conn.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            in = conn.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void dispatchPackets(byte[] answer) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
        while (in.available() >= 4) {
            int length = in.readInt();
            if (length < 13 || length > in.available()) {
                return;
            }
            byte[] packet = new byte[length];
            in.readFully(packet);
            MORANGE.instance.connectionManager.dispatcher.dispatch(new TlvValue(new ByteArrayInputStream(packet)));
        }
    }
}
