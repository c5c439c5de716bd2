/*
 * Waits for the display to be ready, brings the page view's active page to the front and loads the
 * URL for the user.
 */
package unnamed;

public final class ConnectTask
implements Runnable {

	public PageView pageView;
	public String url;
	public String username;

	public ConnectTask(PageView pageView, String url, String username) {
		this.pageView = pageView;
		this.url = url;
		this.username = username;
	}

	public void run() {
		while (!Screen.display.isReady()) {
			try { Thread.sleep(50); } catch(Exception ex) { }
		}

		if (!pageView.activePage.isCurrent()) {
			pageView.activePage.show();
		}

		if (!StringUtils.startsWithIgnoreCase(url, "http")) {
			url = "http://" + url;
		}

		pageView.load(username, url, 1, null);
	}
}
