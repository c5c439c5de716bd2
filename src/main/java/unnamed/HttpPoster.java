package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Each callback opens a new page that POSTs its payload to url. The owning page is brought back to
 * the front first.
 */
public final class HttpPoster implements DataCallback, ByteArrayListener, CaptureListener, KeyValueSink {
    private PageView client;
    private String url;
    private WebPageCanvas sourcePage;

    public HttpPoster(PageView pageView, String targetUrl, WebPageCanvas resolvingPage) {
        client = pageView;
        url = targetUrl;
        sourcePage = resolvingPage;
    }

    public HttpPoster(PageView pageView, String targetUrl) {
        this(pageView, targetUrl, null);
    }

    private void showOwnerPage() {
        if (!client.activePage.isCurrent()) {
            client.activePage.show();
        }
    }

    public final void onData(byte[] body, String mimeType) {
        showOwnerPage();
        WebPageCanvas popup = client.createPage();
        popup.submitUrl = url;
        popup.submitMethod = "POST";
        popup.targetKey = "";
        popup.binaryName = mimeType;
        popup.binaryData = body;
        client.fetchPage(popup);
    }

    public final void onBytes(byte[] body) {
        showOwnerPage();
        WebPageCanvas popup = client.createPage();
        popup.submitUrl = url;
        popup.submitMethod = "POST";
        popup.targetKey = "";
        // Raw bytes always go with this fixed content type. onData uses the caller's type instead.
        popup.binaryName = "application/mocontacts";
        popup.binaryData = body;
        client.fetchPage(popup);
    }

    public final void onCaptured(byte[] data, Image image) {
        showOwnerPage();
        WebPageCanvas popup = client.createPage();
        popup.submitUrl = url;
        popup.submitMethod = "POST";
        popup.targetKey = "";
        // The capture travels as an image form item with a "mosnapshot:" address holding the raw
        // data.
        popup.pendingForm = new ImageWidget(popup, image);
        popup.pendingForm.setUrl("mosnapshot:");
        popup.pendingForm.data = data;
        client.fetchPage(popup);
    }

    public final void writeBytes(String name, byte[] data) {
        showOwnerPage();
        WebPageCanvas popup = client.createPage();
        popup.submitUrl = url;
        popup.submitMethod = "POST";
        popup.targetKey = "";
        // Only the placeholder image is shown. The name follows the scheme, so "a.jpg" gives
        // "mosnapshot:a.jpg".
        popup.pendingForm = new ImageWidget(popup, Icons.placeholder);
        popup.pendingForm.setUrl(new StringBuffer().append("mosnapshot:").append(name).toString());
        popup.pendingForm.data = data;
        client.fetchPage(popup);
    }

    /**
     * Always returns null.
     */
    public final byte[] readBytes(int start, int length) {
        return null;
    }

    /**
     * For a widget source, its address must begin with "quickinput?" and hold tab-separated
     * parameters. If these carry a url template, the encoded query is appended to the template
     * resolved against sourcePage, which must then be set. Otherwise the query is used as given,
     * with an empty label.
     */
    public final void put(String query, Object source) {
        String resolved = query;
        String label = "";
        if (source instanceof WidgetBase) {
            WidgetBase item = (WidgetBase) source;
            Hashtable params = new Hashtable();
            StringUtils.parseParams(item.getUrl().substring("quickinput?".length()), params, "\t");
            String template;
            if (!StringUtils.isEmpty(template = (String) params.get("url"))) {
                resolved = new StringBuffer().append(sourcePage.resolveUrl(template)).append(StringUtils.urlEncode(query)).toString();
                label = item.getLabel();
            }
        }
        // The connection runs on its own thread, so the caller is not blocked.
        new Thread(new ConnectTask(client, resolved, label)).start();
    }

}
