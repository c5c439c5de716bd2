package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.MorangeServer;

/**
 * The browser's direct mode (JAD BSU): web pages are fetched straight from their address over HTTP, here through
 * the stand-in as the phone's HTTP proxy, which answers them in the app's page format with their images in them.
 */
public class DirectModeTest {
	static MorangeServer server;
	static HttpServer pages;
	/**
	 * The page server's threads write to this map while the test reads it, hence a concurrent map.
	 */
	static final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	@AfterClass
	public static void stop() {
		server.stop();
		pages.stop(0);
	}

	@Test
	public void pageImagesFormAndRefreshOfAnUnpaidAccountGoDirect() throws Exception {
		pages = Phone.pageServer(x -> {
			String path = x.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = path.equals("/echo") ? ("<title>Echo</title><p>" + x.getRequestMethod() + " "
					+ new String(ArrayUtil.readAll(x.getRequestBody()), "UTF-8") + "</p>").getBytes("UTF-8")
					: Phone.resource("web7", path);
			Phone.reply(x, path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8", body);
		});
		server = Phone.standIn();
		// The JVM's HTTP proxy properties send direct fetches through the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("http.nonProxyHosts", "");
		Phone.startOn(server, "alice", "BSU", "http://127.0.0.1:" + server.getPort() + "/");
		Phone.waitFor(WebPageCanvas.class, 30000);
		Phone.waitUntil("the home page", 30000, () -> Phone.page() == HomePage.getInstance().container.activePage
				&& Phone.page().items.size() > 3);
		String site = Phone.site(pages);
		ItemListScreen.dispatchUrl(site + "/index.html");
		Phone.waitForPage("Start page");
		assertTrue("loaded directly", Phone.page().page.direct);
		FormButton image = null;
		// The last FormButton on the page is kept.
		for (int i = 0; i < Phone.page().items.size(); i++)
			if (Phone.page().items.elementAt(i) instanceof FormButton)
				image = (FormButton) Phone.page().items.elementAt(i);
		assertEquals("the image came in the page", 32, image.getPrimaryImage().getWidth());
		WebBrowserTest.open(Phone.page(), "A form");
		Phone.waitForPage("Form page");
		WebBrowserTest.open(Phone.page(), "Send");
		Phone.waitForPage("Echo");
		assertEquals("POST who=Ann&pw=&secret=42&color=g&news=yes&go=Send", WebBrowserTest.echoed());
		// The count from before the refresh; the wait below needs exactly one more fetch of /echo.
		int before = hits.get("/echo");
		Phone.choose("Refresh"); // an unpaid account may refresh a page loaded directly
		Phone.waitUntil("the page fetched again", 5000, () -> hits.get("/echo") == before + 1);
	}
}
