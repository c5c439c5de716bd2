// Stand-in for the Morange server's browser service entry: the packets of the browser's packet type (JAD BSI,
// default 0x1d, BrowserPacket.SERVICE_ID). Every request there starts with a code byte (BrowserPacket.write):
// 1 open URL, 2 submit a form, 3 cancel, 5 view an image, 7 search engines, 9 page images, 10 resource, 50 push
// reply. This file only routes: by the scheme of the URL the request names (1: the URL, 2: the form's action URL,
// 5/9/10: the page URL), http/https/moweb to WebService.handle, everything else (mohomepage:, moapp:, ...) to
// HomeService.handle; 7 (no URL) goes to WebService, 3 and 50 need no answer. The performance reports
// (packet type 42, PerfReportPacket) are accepted and dropped.
//
// Contract of both services: public static void handle(MorangeServer.Session session, String id, byte[] body)
// throws IOException, where body is the whole request (code byte first) and id the request's handler id, which
// the answer must carry: session.reply(BrowserService.TYPE, id, answer).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.ArrayUtil;
import unnamed.StringUtils;
import unnamed.TlvValue;

public final class BrowserService implements MorangeServer.Handler {

    /** The browser's packet type (the app's default for JAD BSI). */
    public static final int TYPE = 0x1d;
    /** The performance reports of the browser (PerfReportPacket). */
    public static final int TYPE_PERF = 42;

    private BrowserService() {
    }

    /** Registers the browser's packet type and the dropped performance reports on the server. */
    public static void install(MorangeServer server) {
        server.register(TYPE, new BrowserService());
        server.register(TYPE_PERF, new MorangeServer.Handler() {
            public void handle(MorangeServer.Session session, TlvValue packet) {
                // accepted and dropped
            }
        });
    }

    public void handle(MorangeServer.Session session, TlvValue packet) throws IOException {
        String id = packet.getString((byte) 0);
        byte[] body = ArrayUtil.readAll(packet.input);
        if (body.length == 0) {
            return;
        }
        int code = body[0] & 0xFF;
        if (code == 3 || code == 50) {
            return;
        }
        String url = code == 7 ? null : urlOf(code, body);
        String scheme = url == null ? "http" : url.substring(0, Math.max(0, url.indexOf(':'))).toLowerCase();
        if (code == 7 || scheme.equals("http") || scheme.equals("https") || scheme.equals("moweb")) {
            WebService.handle(session, id, body);
        } else {
            try {
                Method m = Class.forName("standin.HomeService").getMethod("handle",
                        MorangeServer.Session.class, String.class, byte[].class);
                m.invoke(null, session, id, body);
            } catch (InvocationTargetException e) {
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                WebService.handle(session, id, body); // no home service: answered as an unknown address
            }
        }
    }

    /** The URL a request is about (see the top of the file). */
    static String urlOf(int code, byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body, 1, body.length - 1);
        if (code == 5 || code == 9) {
            ArrayUtil.readInt(in); // image width / page size
            in.read();             // quality
        }
        return StringUtils.decodeUtf8(ArrayUtil.readBytes(in));
    }
}
