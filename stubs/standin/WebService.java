// Stand-in for the Morange server's web proxy, which the app's browser fetches every page through (packet type
// 0x1d, routed here by BrowserService for http:, https: and moweb: addresses and for request 7). It fetches the
// address over HTTP (only loopback addresses: anything else gets an error page), turns a plain HTML page into the
// app's page format (PageWriter): title, text, headings, links (actions such as ".back()" or "openUrl?url=" are
// passed on as written), forms (text and password fields, text areas, hidden fields, selects, check boxes, submit
// buttons, date fields from <input type=date|time|datetime-local> whose value is a time in ms), images, frames
// (a frame set), includes (<iframe>) and two <meta> names of its own: "push" (the page's push address) and
// "saved" (content "1": a saved page, style 0x2), and page scripts (<script type="text/x-morange">, assembler
// lines turned into widget 109 by ScriptAssembler). It answers the request with its handler id:
// 1 open a URL -> 1 page; 2 submit a form -> the fields are sent on to the page server by GET or POST and its
// answer comes back as a 2 page (a voice clip, contacts or camera picture the app posts is passed on as it is, with
// its content type); 5 view an image -> 5; 9 page images -> 9; 10 a resource (e.g. audio) -> 10;
// 7 search engines -> 7, read from search-engines.txt; moweb:GetHotLinks -> the links of hotlinks.txt.
// In both files "$PAGES" stands for the page server's address (setPageServer, or -Dstandin.pages=...; default
// http://127.0.0.1:8000).
// pushNotification(...) sends a page push (answer 50) to a user.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ArrayUtil;
import unnamed.StringUtils;

public final class WebService {

    /** The folder of the data files (search-engines.txt, hotlinks.txt). */
    public static volatile File dataDir = new File(System.getProperty("standin.dir", "stubs/standin"));
    private static volatile String pageServer = System.getProperty("standin.pages", "http://127.0.0.1:8000");
    /** The image-quality byte of the last request that carried one (1, 2, 5, 9); the JPEG quality in %. */
    public static volatile int lastQuality = -1;

    private WebService() {
    }

    /** The address that "$PAGES" stands for in the data files, e.g. "http://127.0.0.1:8000". */
    public static void setPageServer(String address) {
        pageServer = address;
    }

    /** Sends a push message (answer 50, MessageEntry) for the page address to every session of the user. */
    public static int pushNotification(MorangeServer server, String user, String address, String title,
            String url) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(50);
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(address));
        ArrayUtil.writeBytes(b, null); // no script
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(title));
        ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(url));
        return server.push(user, MorangeServer.packet(BrowserService.TYPE, server.nextId(), b.toByteArray()));
    }

    /** Answers one browser request (body = code byte and the rest, see BrowserPacket.write). */
    public static void handle(MorangeServer.Session session, String id, byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body, 1, body.length - 1);
        byte[] answer;
        switch (body[0]) {
            case 1: {
                String url = str(in);
                String referer = null;
                int n = in.read();
                for (int i = 0; i < n; i++) {
                    int tag = in.read();
                    byte[] v = ArrayUtil.readBytes(in);
                    if (tag == 1) {
                        referer = StringUtils.decodeUtf8(v);
                    } else if (tag == 3 && v.length > 0) {
                        lastQuality = v[0] & 0xFF;
                    }
                }
                answer = open(1, url, "GET", null, referer);
                break;
            }
            case 2: {
                String url = str(in);
                String method = str(in);
                String referer = null;
                int n = in.read();
                for (int i = 0; i < n; i++) {
                    int tag = in.read();
                    byte[] v = ArrayUtil.readBytes(in);
                    if (tag == 4) {
                        referer = StringUtils.decodeUtf8(v);
                    } else if (tag == 81 && v.length > 0) {
                        lastQuality = v[0] & 0xFF;
                    }
                }
                StringBuilder fields = new StringBuilder();
                byte[] data = null; // the bytes of a voice clip, the contacts ("mobinary:<type>") or a picture
                String type = null; // ("mosnapshot:[name]"): posted on as they are, with their content type
                while (in.available() > 0) {
                    String name = str(in);
                    if (name.startsWith("mobinary:") || name.startsWith("mosnapshot:")) {
                        data = ArrayUtil.readBytes(in);
                        type = name.startsWith("mobinary:") ? name.substring(9)
                                : data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
                                : "image/png";
                        continue;
                    }
                    String value = str(in);
                    fields.append(fields.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                            .append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
                boolean post = "POST".equalsIgnoreCase(method);
                if (!post && fields.length() > 0) {
                    url = (url.indexOf('?') < 0 ? url + "?" : url + "&") + fields;
                }
                answer = data != null ? open(2, url, "POST", data, type, referer, false)
                        : open(2, url, post ? "POST" : "GET", post ? fields.toString() : null, referer);
                break;
            }
            case 5: {
                ArrayUtil.readInt(in);
                lastQuality = in.read();
                String page = str(in);
                String image = resolve(page, str(in));
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(5);
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(page));
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(image));
                ArrayUtil.writeBytes(b, fetchData(image, null));
                answer = b.toByteArray();
                break;
            }
            case 9: {
                ArrayUtil.readInt(in);
                lastQuality = in.read();
                String page = str(in);
                in.read(); // 10 embedded view, 11 tab
                int n = ArrayUtil.readInt(in);
                String[] urls = new String[n];
                for (int i = 0; i < n; i++) {
                    urls[i] = str(in);
                }
                List<String> names = new ArrayList<String>();
                List<byte[]> images = new ArrayList<byte[]>();
                for (int i = 0; i < n; i++) {
                    int size = ArrayUtil.readInt(in); // wanted width << 16 | height
                    byte[] data = fetchData(urls[i], null);
                    if (data != null) {
                        byte[] packed = new byte[data.length + 4]; // 4 header bytes: the wanted size
                        packed[0] = (byte) (size >> 24);
                        packed[1] = (byte) (size >> 16);
                        packed[2] = (byte) (size >> 8);
                        packed[3] = (byte) size;
                        System.arraycopy(data, 0, packed, 4, data.length);
                        names.add(urls[i]);
                        images.add(packed);
                    }
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(9);
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(page));
                ArrayUtil.writeInt(b, names.size());
                for (int i = 0; i < names.size(); i++) {
                    ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(names.get(i)));
                    ArrayUtil.writeBytes(b, images.get(i));
                }
                answer = b.toByteArray();
                break;
            }
            case 10: {
                String page = str(in);
                String resource = resolve(page, str(in));
                String[] type = new String[1];
                byte[] data = fetchData(resource, type);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(10);
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(page));
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(resource));
                ArrayUtil.writeBytes(b, StringUtils.encodeUtf8(type[0] == null ? "" : type[0]));
                ArrayUtil.writeBytes(b, data);
                answer = b.toByteArray();
                break;
            }
            case 7: {
                answer = searchEngines();
                break;
            }
            default:
                return;
        }
        session.reply(BrowserService.TYPE, id, answer);
    }

    private static String str(InputStream in) throws IOException {
        return StringUtils.nullToEmpty(StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
    }

    // ------------------------------------------------------------------ pages

    /** Fetches a page (GET, or POST with a form body) and answers it as a page of the given code. */
    static byte[] open(int code, String url, String method, String form, String referer) throws IOException {
        return open(code, url, method, form == null ? null : form.getBytes("UTF-8"),
                "application/x-www-form-urlencoded", referer, false);
    }

    /** The browser's direct mode (JAD BSU): the page of a GET or POST to its own address, images embedded. */
    static byte[] direct(String url, String method, byte[] body, String bodyType, String referer)
            throws IOException {
        byte[] answer = open(1, url, method, body.length == 0 ? null : body, bodyType, referer, true);
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    /** Fetches a page, posting the body (if not null) with its content type; embed: image bytes in the page. */
    static byte[] open(int code, String url, String method, byte[] body, String bodyType, String referer,
            boolean embed) throws IOException {
        if (url.startsWith("moweb:")) {
            return hotLinks(url).answer(code);
        }
        HttpURLConnection c = null;
        try {
            c = connect(url);
            c.setRequestMethod(method);
            if (referer != null && referer.length() > 0) {
                c.setRequestProperty("Referer", referer);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", bodyType);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : ArrayUtil.readAll(in);
            String finalUrl = c.getURL().toString();
            String type = c.getContentType() == null ? "text/html" : c.getContentType().toLowerCase(Locale.ROOT);
            if (type.startsWith("image/")) {
                return new PageWriter(finalUrl, finalUrl).image(finalUrl, 0, 0, null).answer(code);
            }
            String text = new String(data, charset(type));
            if (!type.contains("html")) {
                PageWriter p = new PageWriter(finalUrl, finalUrl);
                for (String line : text.split("\r?\n")) {
                    p.text(line, true);
                }
                return p.answer(code);
            }
            return toPage(finalUrl, text, embed).answer(code);
        } catch (IOException e) {
            return new PageWriter(url, "Error").heading("Cannot open the page")
                    .text(url + ": " + e.getMessage(), true).answer(code);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static HttpURLConnection connect(String url) throws IOException {
        URL u = new URL(url);
        if (!u.getProtocol().startsWith("http") || !InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
            throw new IOException("only loopback addresses are served by the stand-in");
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    /** Fetches an image or resource; type[0] gets its content type. Null if it can't be had. */
    static byte[] fetchData(String url, String[] type) {
        HttpURLConnection c = null;
        try {
            c = connect(url);
            if (c.getResponseCode() >= 400) {
                return null;
            }
            if (type != null) {
                type[0] = c.getContentType();
            }
            return ArrayUtil.readAll(c.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String charset(String type) {
        int i = type.indexOf("charset=");
        return i < 0 ? "UTF-8" : type.substring(i + 8).trim().replace("\"", "");
    }

    // ------------------------------------------------------------------ HTML to page

    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)",
            Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile(
            "([a-zA-Z_:-]+)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li ul ol tr table form hr title body ";
    private static final String ACTIONS = " openUrl showMsgBox quickinput viewImage playAudio recordAudio sleep"
            + " sendSMS snapshot downloadContacts uploadContacts ";

    /** Turns a plain HTML page into the app's page format; links and images become absolute addresses. */
    public static PageWriter toPage(String url, String html, boolean embed) throws IOException {
        PageWriter p = new PageWriter(url, url);
        Matcher m = TOKEN.matcher(html);
        String title = null, href = null, form = null, action = url, method = "GET";
        String select = null, selectLabel = null, skip = null;
        StringBuilder textarea = null, titleText = null, script = null;
        String textareaName = null;
        List<String[]> options = new ArrayList<String[]>();
        int forms = 0, headingLevel = 0, selected = 0;
        boolean newLine = true, linkImage = false;
        List<Object> frames = new ArrayList<Object>();
        while (m.find()) {
            if (m.group(4) != null) {
                if (skip != null) {
                    if (script != null) {
                        script.append(m.group(4));
                    }
                    continue;
                }
                String text = entities(m.group(4)).replaceAll("\\s+", " ");
                if (titleText != null) {
                    titleText.append(text);
                } else if (textarea != null) {
                    textarea.append(entities(m.group(4)));
                } else if (select != null) {
                    if (!options.isEmpty()) {
                        options.get(options.size() - 1)[1] += text.trim();
                    }
                } else {
                    if (newLine) {
                        text = text.trim();
                    }
                    if (text.trim().length() == 0) {
                        continue;
                    }
                    // the app's line layout drops a run's outer spaces: keep the ones between runs as no-break
                    text = text.replaceAll("^ | $", "\u00a0");
                    if (href != null) {
                        p.link(text, href, newLine);
                        linkImage = false;
                    } else if (headingLevel > 0) {
                        p.heading(text);
                    } else {
                        p.text(text, newLine);
                    }
                    newLine = false;
                }
                continue;
            }
            if (m.group(2) == null) {
                continue; // a comment
            }
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            boolean end = m.group(1).length() > 0;
            String attrs = m.group(3);
            if (skip != null) {
                if (end && tag.equals(skip)) {
                    skip = null;
                    if (script != null) { // <script type="text/x-morange">: a page script (widget 109, ScriptAssembler)
                        p.widget(PageWriter.SCRIPT, 1, ScriptAssembler.assemble(script.toString()));
                        script = null;
                    }
                }
                continue;
            }
            if (BLOCKS.contains(" " + tag + " ") && !newLine) {
                newLine = true;
                p.addToLast(PageWriter.T_LINE, Byte.valueOf((byte) 2));
            }
            if (end) {
                if (tag.equals("a")) {
                    href = null;
                } else if (tag.equals("title") && titleText != null) {
                    title = titleText.toString().trim();
                    titleText = null;
                } else if (tag.matches("h[1-6]")) {
                    headingLevel = 0;
                } else if (tag.equals("form")) {
                    form = null;
                } else if (tag.equals("textarea") && textarea != null) {
                    p.input(form, textareaName, textarea.toString(), textareaName, false);
                    textarea = null;
                    newLine = true;
                } else if (tag.equals("select") && select != null) {
                    String[] values = new String[options.size()], texts = new String[options.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = options.get(i)[0] == null ? options.get(i)[1] : options.get(i)[0];
                        texts[i] = options.get(i)[1];
                    }
                    p.select(form, select, selectLabel, values, texts, selected);
                    select = null;
                    newLine = true;
                }
                continue;
            }
            if (tag.equals("script") || tag.equals("style")) {
                skip = tag;
                script = "text/x-morange".equalsIgnoreCase(attr(attrs, "type")) ? new StringBuilder() : null;
            } else if (tag.equals("title")) {
                titleText = new StringBuilder();
            } else if (tag.equals("meta") && attr(attrs, "content") != null) {
                // <meta name="push" content="address">: the page's push address (header tag 21);
                // <meta name="saved" content="1">: a saved page (style 0x2), readable without a connection
                String name = String.valueOf(attr(attrs, "name"));
                if (name.equalsIgnoreCase("push")) {
                    p.header(21, attr(attrs, "content"));
                } else if (name.equalsIgnoreCase("saved") && attr(attrs, "content").equals("1")) {
                    p.header(5, Integer.valueOf(0x2));
                }
            } else if (tag.matches("h[1-6]")) {
                headingLevel = tag.charAt(1) - '0';
            } else if (tag.equals("hr")) {
                p.separator();
            } else if (tag.equals("a")) {
                String h = attr(attrs, "href");
                href = h == null ? null : link(url, h);
                String name = attr(attrs, "name");
                if (name != null || attr(attrs, "id") != null) {
                    // an anchor target: an empty text run with the name (tag 80)
                    p.widget(PageWriter.TEXT, 2, " ", PageWriter.T_NAME, name != null ? name : attr(attrs, "id"));
                }
                linkImage = true;
            } else if (tag.equals("img")) {
                String src = attr(attrs, "src");
                if (src != null) {
                    String image = resolve(url, src);
                    p.image(image, number(attr(attrs, "width")), number(attr(attrs, "height")),
                            linkImage ? href : null);
                    if (embed) {
                        p.addToLast(7, fetchData(image, null));
                    }
                    newLine = true;
                }
            } else if (tag.equals("form")) {
                forms++;
                form = attr(attrs, "id") != null ? attr(attrs, "id") : "form" + forms;
                action = resolve(url, attr(attrs, "action") == null ? "" : attr(attrs, "action"));
                method = attr(attrs, "method") == null ? "GET" : attr(attrs, "method").toUpperCase(Locale.ROOT);
            } else if (tag.equals("input")) {
                String type = attr(attrs, "type") == null ? "text" : attr(attrs, "type").toLowerCase(Locale.ROOT);
                String name = attr(attrs, "name");
                String value = attr(attrs, "value") == null ? "" : attr(attrs, "value");
                String label = attr(attrs, "placeholder") != null ? attr(attrs, "placeholder") : name;
                if (type.equals("hidden")) {
                    p.hidden(form, name, value);
                } else if (type.equals("checkbox") || type.equals("radio")) {
                    p.checkbox(form, name, attr(attrs, "value") == null ? "on" : value, label,
                            attrs.matches("(?is).*\\bchecked\\b.*"));
                } else if (type.equals("submit") || type.equals("button")) {
                    p.submit(form, name, value.length() == 0 ? "Submit" : value, action, method);
                } else if (type.equals("date") || type.equals("time") || type.equals("datetime-local")) {
                    // a date field (DetailItem: 2 label, 3 picker title, 4 1 date / 2 time / 3 both, 1 time in ms)
                    p.widget(102, PageWriter.T_NAME, name, PageWriter.T_FORM, form, 2, label, 3, label, 4,
                            Integer.valueOf(type.equals("date") ? 1 : type.equals("time") ? 2 : 3), 1, value);
                } else {
                    p.input(form, name, value, label, type.equals("password"));
                }
                newLine = true;
            } else if (tag.equals("textarea")) {
                textarea = new StringBuilder();
                textareaName = attr(attrs, "name");
            } else if (tag.equals("select")) {
                select = attr(attrs, "name");
                selectLabel = select;
                options.clear();
                selected = 0;
            } else if (tag.equals("option") && select != null) {
                if (attrs.matches("(?is).*\\bselected\\b.*")) {
                    selected = options.size();
                }
                options.add(new String[] {attr(attrs, "value"), ""});
            } else if (tag.equals("frame")) {
                String src = attr(attrs, "src");
                frames.add(PageWriter.widgetBytes(PageWriter.INCLUDE, 1, resolve(url, src), 2,
                        attr(attrs, "name") != null ? attr(attrs, "name") : src, PageWriter.T_URL,
                        resolve(url, src)));
            } else if (tag.equals("iframe")) {
                String src = resolve(url, attr(attrs, "src"));
                p.widget(PageWriter.INCLUDE, 2, attr(attrs, "title"), PageWriter.T_URL, src);
                newLine = true;
            }
        }
        p.header(2, title == null ? url : title);
        if (!frames.isEmpty()) {
            // a frame set: the TabBar (type 106) must be the only widget
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            list.write(frames.size());
            for (Object f : frames) {
                list.write((byte[]) f);
            }
            PageWriter set = new PageWriter(url, title == null ? url : title);
            set.widget(PageWriter.FRAMES, 1, list.toByteArray());
            return set;
        }
        return p;
    }

    /** A link's URL: an action of the app (".back()", "openUrl?url=...", "#a", "mailto:") as written, else absolute. */
    private static String link(String base, String href) {
        String h = href.trim();
        int q = h.indexOf('?');
        if (h.startsWith("#") || (h.startsWith(".") && !h.startsWith("./") && !h.startsWith(".."))
                || (h.matches("^[a-zA-Z$][a-zA-Z0-9+.-]*:.*") && !h.matches("(?i)^https?:.*"))) {
            return h;
        }
        if (q > 0 && ACTIONS.contains(" " + h.substring(0, q) + " ")) {
            // an action's parameters are TAB-separated k=v; its addresses are made absolute
            String[] params = h.substring(q + 1).split("\t");
            StringBuilder b = new StringBuilder(h.substring(0, q + 1));
            for (int i = 0; i < params.length; i++) {
                boolean address = params[i].startsWith("url=") || params[i].startsWith("urlAfter=");
                int eq = params[i].indexOf('=') + 1;
                b.append(i > 0 ? "\t" : "").append(address ? params[i].substring(0, eq)
                        + resolve(base, params[i].substring(eq)) : params[i]);
            }
            return b.toString();
        }
        return resolve(base, h);
    }

    private static String resolve(String base, String href) {
        try {
            return new URL(new URL(base), href == null ? "" : href.trim()).toString();
        } catch (IOException e) {
            return href;
        }
    }

    private static String attr(String attrs, String name) {
        Matcher m = ATTR.matcher(attrs);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
                return v == null ? "" : entities(v);
            }
        }
        return null;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            } else if (e.startsWith("#")) {
                r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            } else {
                r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
                        : e.equals("apos") ? "'" : e.equals("nbsp") ? " " : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ------------------------------------------------------------------ data files

    private static List<String[]> readList(String file) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, file).toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            line = line.trim();
            int bar = line.indexOf('|');
            if (line.length() > 0 && !line.startsWith("#") && bar > 0) {
                list.add(new String[] {line.substring(0, bar).trim(),
                        line.substring(bar + 1).trim().replace("$PAGES", pageServer)});
            }
        }
        return list;
    }

    /** Answer 7: version (a hash of the list), count, then per engine (unused, URL prefix, name, no icon). */
    static byte[] searchEngines() throws IOException {
        List<String[]> engines = readList("search-engines.txt");
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(engines.size());
        for (String[] e : engines) {
            ArrayUtil.writeBytes(list, null);
            ArrayUtil.writeBytes(list, StringUtils.encodeUtf8(e[1]));
            ArrayUtil.writeBytes(list, StringUtils.encodeUtf8(e[0]));
            ArrayUtil.writeBytes(list, null);
        }
        byte[] body = list.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(7);
        ArrayUtil.writeInt(b, java.util.Arrays.hashCode(body) & 0x7FFFFFFF);
        b.write(body);
        return b.toByteArray();
    }

    /** The hot links page (moweb:GetHotLinks): one link a line of hotlinks.txt. */
    static PageWriter hotLinks(String url) throws IOException {
        PageWriter p = new PageWriter(url, "Hot links");
        if (url.startsWith("moweb:GetHotLinks")) {
            for (String[] l : readList("hotlinks.txt")) {
                p.link(l[0], l[1], true);
            }
        }
        return p;
    }
}
