package unnamed;

public final class ConnectTask
implements Runnable {

	public PageView connectionManager;
	public String url;
	public String username;

	public ConnectTask(PageView connectionManager, String url, String username) {
		this.connectionManager = connectionManager;
		this.url = url;
		this.username = username;
	}

	public void run() {
		while (!Screen.display.isReady()) {
			try { Thread.sleep(50); } catch(Exception ex) { }
		}

		if (!connectionManager.activePage.isCurrent()) {
			connectionManager.activePage.show();
		}

		if (!StringUtils.startsWithIgnoreCase(url, "http")) {
			url = "http://" + url;
		}

		connectionManager.load(username, url, 1, null);
	}
}
