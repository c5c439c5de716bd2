package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP requests to the API centre (Communicator.apiCenterServers): the agent list of HTTP mode
 * (fetchAgentList) and the automatic registration (RegisterTask).
 */
public final class ApiCenterClient {

    public ApiCenterClient() {
    }

    /** The first API centre server (config SAPICENTER, then JAD ServersApiCenter) followed by path. */
    public static String buildUrl(String path) {
        String base = null;
        String[] servers = Communicator.apiCenterServers;
        // Takes the first entry that is not null, blank or the text "null" after trimming; with no
        // such entry the result is null.
        for (int i = 0; servers != null && i < servers.length && base == null; i++) {
            String s = servers[i] == null ? "" : servers[i].trim();
            if (s.length() > 0 && !"null".equals(s)) {
                base = s;
            }
        }
        if (base == null) {
            return null;
        }
        if (base.indexOf("://") < 0) {
            base = "http://" + base;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    /** GETs the agent list at path: agent URLs separated by commas or lines; returned comma-separated. */
    public static String fetchAgentList(String path) throws Exception {
        String url = buildUrl(path);
        if (url == null) {
            // No configured server gives null, not an exception.
            return null;
        }
        byte[] reply = (byte[]) new ApiCenterClient().request(
                Main.MORANGE.instance.connectionManager.getWapProxyIfEnabled(), url, "GET", null, null, null);
        // CR and LF turn into commas, so "a\r\nb, c" yields "a,b,c" once the blank parts are
        // dropped.
        String[] parts = StringUtils.split(StringUtils.decodeUtf8(reply).replace('\r', '\n').replace('\n', ','), ",");
        StringBuffer agents = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            String agent = parts[i].trim();
            if (agent.length() > 0) {
                if (agents.length() > 0) {
                    agents.append(',');
                }
                agents.append(agent);
            }
        }
        return agents.toString();
    }

    /**
     * Sends one HTTP request and returns the reply body (byte[]). With a proxy host the request goes to the
     * proxy with an X-Online-Host header. progress, if a ProgressListener, gets the download percentage.
     */
    public Object request(String proxy, String url, String method, Hashtable headers, byte[] body, Object progress)
            throws Exception {
        String target = url;
        String onlineHost = null;
        if (!StringUtils.isEmpty(proxy)) {
            int hostStart = url.indexOf("://") + 3;
            int pathStart = url.indexOf('/', hostStart);
            onlineHost = pathStart < 0 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
            target = "http://" + proxy + (pathStart < 0 ? "/" : url.substring(pathStart));
        }
        HttpConnection conn = null;
        InputStream in = null;
        try {
            // The third argument asks for timeout exceptions.
            conn = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
            conn.setRequestMethod(method == null ? HttpConnection.GET : method);
            if (onlineHost != null) {
                conn.setRequestProperty("X-Online-Host", onlineHost);
            }
            if (headers != null) {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    conn.setRequestProperty(key, String.valueOf(headers.get(key)));
                }
            }
            if (body != null) {
                // These are set after the caller's headers, so they override any given there.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = conn.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Only 200 passes; redirects and every other code throw an IOException.
            if (code != HttpConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code);
            }
            in = conn.openInputStream();
            // getLength is -1 when the length is unknown, and the body is then read to the end.
            // Progress is done*100/length, so 512 of 2048 bytes gives 25. A length of 0 returns an
            // empty array with no progress call.
            int length = (int) conn.getLength();
            if (length >= 0) {
                byte[] data = new byte[length];
                int done = 0;
                while (done < length) {
                    int n = in.read(data, done, length - done);
                    if (n < 0) {
                        break;
                    }
                    done += n;
                    if (progress instanceof ProgressListener && length > 0) {
                        ((ProgressListener) progress).setProgress(done * 100 / length);
                    }
                }
                return data;
            }
            return ArrayUtil.readAll(in);
        } finally {
            // Close errors are dropped so they cannot replace the result or an exception already
            // thrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
