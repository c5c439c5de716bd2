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
 * A DirectRequest holds: owner (tab), requestKey (request id), page (target), requestUrl (URL),
 * requestMethod (method), headers (HTTP headers or, for the BSU path, cookies), payload (request body).
 * queue(DirectRequest): the answer is the server's packet stream (4-byte length + packet), dispatched
 * like the packets of the server connection. submit(DirectRequest): the answer is a page given to
 * owner.onDataReceived.
 */
public final class DirectMode implements Runnable {
    /**
     * Guarded by its own monitor, which also guards cancelled, current and worker.
     */
    private static final Vector requests = new Vector();
    private static final Vector cancelled = new Vector();
    /**
     * Started lazily on the first request. It is never stopped, so at most one request runs at a
     * time.
     */
    private static Thread worker;
    private static DirectRequest current;

    private DirectMode() {
    }

    /** True when requests go straight to the web service URL (JAD BSU) instead of the server connection. */
    public static boolean isDirect() {
        return !StringUtils.isEmpty(MORANGE.instance.bsu);
    }

    /** Queues a BSU request (requestKey = request id, answer = packet stream). */
    public static void queue(DirectRequest entry) {
        // Same as submit. run() decides between packet dispatch and onDataReceived only by whether
        // owner is null.
        add(entry);
    }

    /** Queues a direct page request (answer = page bytes). */
    public static void submit(DirectRequest entry) {
        add(entry);
    }

    /** Cancels the request with this id. */
    public static void cancel(String id) {
        cancelRequest(id);
    }

    /** Cancels the request with this id. */
    public static void cancelRequest(String id) {
        // An empty id is ignored. Every queued request with this id is dropped. If one is running,
        // its id is marked so its answer is discarded.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (id.equals(((DirectRequest) requests.elementAt(i)).requestKey)) {
                    requests.removeElementAt(i);
                }
            }
            if (current != null && id.equals(current.requestKey)) {
                cancelled.addElement(id);
            }
        }
    }

    private static void add(DirectRequest entry) {
        synchronized (requests) {
            // A new request clears a leftover cancel mark for its id, so its own answer is not
            // discarded.
            cancelled.removeElement(entry.requestKey);
            requests.addElement(entry);
            if (worker == null) {
                worker = new Thread(new DirectMode());
                worker.start();
            }
            requests.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            DirectRequest entry;
            synchronized (requests) {
                while (requests.isEmpty()) {
                    // current is cleared while idle, so cancelRequest does not leave a mark that
                    // no answer would consume.
                    current = null;
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                    }
                }
                entry = (DirectRequest) requests.elementAt(0);
                requests.removeElementAt(0);
                current = entry;
            }
            try {
                byte[] answer = fetch(entry);
                boolean dropped;
                synchronized (requests) {
                    // removeElement returns true only for a marked id and consumes one mark.
                    dropped = cancelled.removeElement(entry.requestKey);
                }
                if (!dropped && answer != null) {
                    if (entry.owner == null) {
                        dispatchPackets(answer);
                    } else {
                        entry.owner.onDataReceived(entry.requestKey, answer, entry.page);
                    }
                }
            } catch (Throwable t) {
                MORANGE.instance.console.logLine("OM: " + t);
            }
        }
    }

    private static byte[] fetch(DirectRequest entry) throws Exception {
        byte[] body = null;
        if (entry.payload instanceof BinaryBlob) {
            body = ((BinaryBlob) entry.payload).data;
        } else if (entry.payload instanceof byte[]) {
            body = (byte[]) entry.payload;
        }
        // POST is used when there is a body or the method is exactly "POST". Anything else becomes
        // GET.
        String method = (body != null || "POST".equals(entry.requestMethod)) ? HttpConnection.POST : HttpConnection.GET;
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(entry.requestUrl, Connector.READ_WRITE, true);
            conn.setRequestMethod(method);
            if (entry.headers != null) {
                // With no owner the headers become one Cookie header, e.g. {a=1, b=2} gives "a=1;
                // b=2" (order follows the Hashtable).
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
            // Any code other than 200, redirects included, throws, so no answer is delivered.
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
            // Close errors are swallowed so they cannot replace the result or the original
            // exception.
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
        // Each packet is a 4-byte big-endian length followed by that many bytes. A length under
        // 13, or past the data's end, stops parsing, but earlier packets stay dispatched.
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
