/*
 * Keeps the client connected to a server either over one long-lived socket (connection type 2) or
 * by repeated HTTP POST requests (type 1), and handles login, outgoing queuing, reading incoming
 * TLV packets and relogin. start() launches a worker thread that runs run(): it logs in through
 * doLogin, then stays in runSocketLoop or runHttpLoop until the session drops, resets, and tries
 * doRelogin up to three times before starting the next round. Outgoing packets are placed on
 * pendingQueue by queuePacket only while state is 1 (logged in); otherwise send modes 1 and 2 save
 * them in PendingDataStore, and sendPendingData replays them after the next login. Incoming
 * packets come from readPacket and go to PacketDispatcher. The flags loopActive and sessionOpen,
 * cleared through pauseLoop and stopLoop, end the loops, and the pendingQueue monitor is notified
 * so that waiting threads see the change.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class Communicator implements Runnable, CloseCallback {
	static {
		// Encoded once as a type-1 TLV with a one-byte body. runHttpLoop appends it to every HTTP
		// batch, and sendKeepAlive queues it on socket connections.
		keepAliveData = new TlvValue(1, new ByteArrayBody("P".getBytes())).toBytes();
	}

	/**
	 * Totals from streams that are already closed; closeConnection adds each stream's counter here
	 * before discarding it, and getTotalBytesIn/Out add the live stream's count.
	 */
	public int bytesIn;
	public int bytesOut;
	/**
	 * While true, run() keeps starting new rounds and relogging in; stopLoop clears it. Volatile
	 * because the worker reads it while other threads set it.
	 */
	public volatile boolean loopActive;
	/**
	 * While true, the current round's send loop keeps running; pauseLoop clears it so run() resets
	 * the connection and tries to relogin.
	 */
	public volatile boolean sessionOpen;

	public MORANGE app;

	/**
	 * Encoded packets waiting to be written. Its monitor guards the contents and is also the
	 * wait/notify point for both send loops.
	 */
	public Vector pendingQueue;

	public Thread worker;

	public Connection connection;

	public BufferedOutput outputStream;

	public ProgressInputStream inputStream;

	public PacketDispatcher dispatcher;

	/**
	 * 0 = disconnected, 1 = logged in (the only state in which queuePacket enqueues), 2 = login in
	 * progress (see isLoggingIn).
	 */
	public int state;

	public static final byte[] keepAliveData;

	private String lastHost;

	public static boolean useHttpProxy;
	static {
		// The stored value "1" enables the proxy, and the default comes from the app. It only has
		// an effect in WAP mode with a non-empty wapProxy; see getWapProxyIfEnabled.
		useHttpProxy = ConfigStore.loadConfigWithDefault(
				"USE_HTTP_PROXY",
				MORANGE.instance.defaultUseProxy ? "1" : "0")
				.equals("1")
				? true
				: false;
	}

	// 1 = HTTP (WAP), 2 = socket (Internet)
	public byte connectionType = 2;
	/**
	 * Session token. On sockets it is taken from the login response; on HTTP it is sent as the
	 * mrgkie request header and replaced from Set-mrgkie. runHttpLoop treats a change during a
	 * request as the server ending the session.
	 */
	public String cookie;

	/**
	 * Host used for HTTP requests. It is set to lastHost after a successful HTTP open, replaced by
	 * a response Host header, cleared when a server fails in loginWithServers, and sent as
	 * X-Online-Host when a proxy is in use.
	 */
	private String onlineHost;

	private static long defaultPollDelay;
	static {
		// Milliseconds between HTTP polls: 30 s when idle, and 2 s while beginRequest calls are
		// outstanding.
		defaultPollDelay = 30000;
		activePollDelay = 2000;
	}
	private static long activePollDelay;

	/**
	 * runHttpLoop reads this once per round as its wait timeout, so a change takes effect from the
	 * next wait.
	 */
	private volatile long pollDelay = defaultPollDelay;

	public static String wapProxy = MORANGE.instance
			.getAppProperty("WAPProxy");

	private Hashtable attributes = new Hashtable();

	public String currentTypeName;

	/**
	 * The stored CONNECTION_TYPE defaults to "2"; Byte.parseByte throws NumberFormatException if
	 * the stored text is not numeric. Code 2 maps to name index 0 and any other code to index 1.
	 */
	public Communicator(MORANGE midlet) {
		loopActive = false;
		sessionOpen = false;
		dispatcher = null;

		this.app = midlet;
		this.state = 0;
		this.dispatcher = new PacketDispatcher(this);
		this.pendingQueue = new Vector();

		connectionType = Byte.parseByte(ConfigStore.loadConfigWithDefault(
				"CONNECTION_TYPE", String
						.valueOf(2)));

		currentTypeName = CONNECTION_TYPE_NAMES[connectionType == 2 ? 0 : 1];
	}

	/**
	 * Each list is the stored config joined by a comma with the app property of the same kind, so
	 * stored servers come first and are tried first by loginWithServers.
	 */
	public static void loadServerLists() {
		internetServers = StringUtils.split(
				ConfigStore.loadConfig("SINTERNET")
						+ "," + MORANGE.instance
								.getAppProperty("ServersInternet"),
				",");
		wapServers = StringUtils.split(ConfigStore
				.loadConfig("SWAP")
				+ "," + MORANGE.instance.getAppProperty("ServersWap"), ",");
		apiCenterServers = StringUtils.split(ConfigStore
				.loadConfig("SAPICENTER")
				+ "," + MORANGE.instance.getAppProperty("ServersApiCenter"),
				",");
	}

	private Vector serverList;

	public static String[] internetServers;
	public static String[] wapServers;
	public static String[] apiCenterServers;

	/**
	 * A non-empty bsu override always wins. Otherwise the head of serverList is returned; that
	 * list is only filled after an HTTP login from the fetched agent list, so before then the
	 * result is null.
	 */
	public String getServerAddress() {
		if (!StringUtils.isEmpty(MORANGE.instance.bsu))
			return MORANGE.instance.bsu;
		if (serverList == null || serverList.isEmpty())
			return null;

		return (String) serverList.firstElement();
	}

	/**
	 * Swaps the head with the entry at currentTimeMillis mod size. Example: size 3 and a time
	 * ending in 7 gives 7 % 3 = 1, so entries 0 and 1 trade places. With one entry the index is
	 * always 0 and nothing changes.
	 */
	private void rotateServerList() {
		if (serverList == null || serverList.isEmpty())
			return;

		int swappedIdx = (int) (System
				.currentTimeMillis() % serverList
				.size());
		Object tmp = serverList.elementAt(swappedIdx);
		serverList.setElementAt(serverList.firstElement(), swappedIdx);
		serverList.setElementAt(tmp, 0);
	}

	/**
	 * Drops the current head, then lets rotateServerList choose a new head among the remaining
	 * entries.
	 */
	public void advanceServer() {
		if (serverList == null || serverList.isEmpty())
			return;
		serverList.removeElementAt(0);
		rotateServerList();
	}

	/**
	 * The app's wapOnly and internetOnly flags override the user's choice; wapOnly is checked
	 * first, so it wins if both are set.
	 */
	public byte getConnectionType() {
		if (MORANGE.instance.wapOnly) {
			return 1;
		} else if (MORANGE.instance.internetOnly) {
			return 2;
		}
		return connectionType;
	}

	private boolean isLoggingIn() {
		return state == 2;
	}

	public int getTotalBytesOut() {
		return bytesOut
				+ (outputStream == null ? 0 : outputStream.bytesWritten);
	}

	public int getTotalBytesIn() {
		return bytesIn
				+ (inputStream == null ? 0 : inputStream.consumed);
	}

	/**
	 * Only affects a stream that is already open. A stream that readPacket creates later, after
	 * closeConnection, starts without this listener.
	 */
	public void attach(ProgressListener listener) {
		if (inputStream != null) {
			inputStream.progressListener = listener;
		}
	}

	/**
	 * Maps the stored code to a choice index the same way the constructor does: 2 gives 0, 1 gives
	 * 1 when a second name exists, and anything else gives 0.
	 */
	public static ChoiceItem buildConnectionItem(ItemListScreen parent) {
		ChoiceItem item = new ChoiceItem(parent,
				Strings.get("Connection type"), null,
				CONNECTION_TYPE_NAMES, null, 0);
		switch (Byte.parseByte(ConfigStore.loadConfigWithDefault(
				"CONNECTION_TYPE", String
						.valueOf(2)))) {
			case 2:
				item.setSelectedIndex(0);
				break;
			case 1:
				item.setSelectedIndex(CONNECTION_TYPE_NAMES.length > 1 ? 1 : 0);
				break;
			default:
				item.setSelectedIndex(0);
		}

		return item;
	}

	private static byte[] getConnectionTypeCodes() {
		// Index i here is the code for CONNECTION_TYPE_NAMES[i], so the two arrays must stay in
		// the same order for applyConnectionItem to store the right code.
		byte[] connectionTypes = new byte[] { 2, 1 };

		return connectionTypes;
	}

	public void applyConnectionItem(ChoiceItem item) {
		// The new type applies at the next getConnectionType call, even in the middle of a loop;
		// runHttpLoop's while condition checks it on every round.
		connectionType = getConnectionTypeCodes()[item.selectedIndex];

		ConfigStore.saveConfig("CONNECTION_TYPE", String
				.valueOf(connectionType));
		currentTypeName = CONNECTION_TYPE_NAMES[item.selectedIndex];
	}

	public static final String[] CONNECTION_TYPE_NAMES = new String[] {
			Strings.get("Internet"), Strings.get("WAP")
	};

	public String getWapProxyIfEnabled() {
		if (useHttpProxy && getConnectionType() == 1 && !StringUtils.isEmpty(wapProxy)) {
			return wapProxy;
		}
		return null;
	}

	/**
	 * Discards whatever the stream reports as available. It is used to drop the rest of a short
	 * packet and leftover login data.
	 */
	public void skipAvailable() throws IOException {
		if (inputStream != null) {
			inputStream
					.skip(inputStream.available());
		}
	}

	public void putAttribute(String key, Object o) {
		// Empty keys and null values are ignored, so the same data is never stored under an empty
		// key.
		if (!StringUtils.isEmpty(key) && o != null) {
			attributes.put(key, o);
		}
	}

	/**
	 * Keeps data under the type name, then builds a TLV holding the type string and packetType,
	 * both under tag 0, with callback as its child body. flags is passed on as queuePacket's send
	 * mode.
	 */
	public void sendRequest(String type, int packetType, int flags,
			PacketBody callback, Object data) {
		putAttribute(type, data);
		TlvValue requestData = new TlvValue();

		requestData.putString((byte) 0, type);

		requestData.putInt((byte) 0, packetType);
		requestData.child = callback;
		queuePacket(requestData.toBytes(), flags);
	}

	/**
	 * Send mode 0 drops the packet when offline, 1 stores it for replay, and 2 stores it and also
	 * starts a default login. Returns true only when the packet was put on pendingQueue.
	 */
	private boolean queuePacket(byte[] encodedPacket, int sendMode) {
		if (encodedPacket == null)
			return false;

		// Covers states 0 and 2: during a login, packets are not queued either.
		if (state != 1) {
			if (sendMode == 1 || sendMode == 2) {
				PendingDataStore pendingStore = new PendingDataStore(app
						.currentUser);

				try {
					int recordId = pendingStore
							.addRecord(encodedPacket);
					app.console.logLine("Offline. Saved at "
							+ recordId);
				} catch (Exception e) {
				}
				pendingStore.close();
			}

			// Skipped while a login is already running, so a second login is not started on top of
			// the first.
			if (sendMode == 2 && !isLoggingIn()) {
				app.loginDefault(true);
			}

			return false;
		}

		// notifyAll wakes a send loop that is blocked in wait on this monitor.
		synchronized (pendingQueue) {
			pendingQueue.addElement(encodedPacket);
			pendingQueue.notifyAll();
		}

		return true;
	}

	/**
	 * Opens the input stream lazily, once per connection; on HTTP the stream is wrapped with the
	 * response length. Returns null when there is no data or the packet has fewer than 13 bytes
	 * (the rest is then skipped), and throws when it exceeds 5,000,000 bytes.
	 */
	public TlvValue readPacket() throws IOException {
		InputStream httpResponseBody = null;

		if (inputStream == null) {
			if (connection instanceof HttpConnection) {
				HttpConnection httpConn = (HttpConnection) connection;

				httpResponseBody = httpConn.openInputStream();
				int length = (int) httpConn.getLength();
				inputStream = new HttpInputStream(httpResponseBody, length);
			} else {
				inputStream = new ProgressInputStream(((StreamConnection) connection).openInputStream());
			}
		}

		if (!inputStream.hasData())
			return null;

		inputStream.readLength();

		// After readLength, available() is taken as the size of the current packet.
		int packetSize = inputStream.available();
		if (packetSize < 13) {
			skipAvailable();
			MORANGE.instance.console.logLine("Invalid data: " + packetSize);
			return null;
		}

		if (packetSize > 14)
			MORANGE.instance.console.logLine(">> " + packetSize
					+ " bytes.");
		if (packetSize > 5000000) {
			// httpResponseBody is non-null only when this call opened an HTTP stream; the rest of
			// that body is logged before the exception.
			if (httpResponseBody != null) {
				byte[] bad = ArrayUtil.readAll(httpResponseBody);
				MORANGE.instance.console.log("Dump: "
						+ StringUtils.decodeUtf8(bad), true);
			}

			throw new IOException("!!!Invalid packet!!!");
		}
		TlvValue parsed = new TlvValue(inputStream);
		return parsed;
	}

	public Session session;

	/**
	 * Takes the head under the lock but writes outside it, so producers can keep enqueuing. On
	 * IOException the packet is put back at the head before rethrowing, which keeps the order and
	 * loses nothing.
	 */
	private void sendQueuedPackets(Vector source) throws IOException {
		while (true) {
			synchronized (source) {
				if (source.isEmpty())
					break;
			}

			byte[] packet;

			synchronized (source) {
				packet = (byte[]) source.elementAt(0);
				source.removeElementAt(0);
			}

			try {
				writeBytes(packet);
			} catch (IOException e) {
				synchronized (source) {
					source.insertElementAt(packet, 0);
				}
				throw e;
			}
		}
	}

	public void sendControlPacket() {
		// The type-5 packet is sent only on socket connections.
		if (getConnectionType() == 2)
			sendPacket(new TlvValue(5, null));
	}

	/**
	 * Counts outstanding requests in HTTP mode. The first begin switches to the 2 s poll and wakes
	 * runHttpLoop so a poll happens at once instead of after up to 30 s.
	 */
	public void beginRequest() {
		if (getConnectionType() != 1)
			return;
		synchronized (requestLock) {
			activeRequests++;

			pollDelay = activePollDelay;

			if (activeRequests == 1)
				synchronized (pendingQueue) {
					pendingQueue.notifyAll();
				}
		}
	}

	public void endRequest() {
		if (getConnectionType() != 1)
			return;
		synchronized (requestLock) {
			// Clamped at zero so that extra endRequest calls cannot make the count negative; the
			// 30 s poll comes back when the last request ends.
			activeRequests--;

			if (activeRequests <= 0) {
				activeRequests = 0;
				pollDelay = defaultPollDelay;
			}
		}
	}

	private int activeRequests = 0;

	private Object requestLock = new Object();
	public Object sendLock = new Object();

	public static String extractHost(String fullUrl) {
		String hostWithPath = fullUrl.substring(fullUrl
				.indexOf("://")
				+ "://".length());

		if (hostWithPath.endsWith("/"))
			hostWithPath = hostWithPath.substring(0, hostWithPath
					.length() - 1);
		return hostWithPath;
	}

	private void openConnection(String url) throws Exception {
		if (!StringUtils.isEmpty(url))
			lastHost = extractHost(url);

		if (getConnectionType() == 2) {
			MORANGE.instance.console.logLine(url);

			while (!Screen.display.isReady()) {
				Thread.sleep(100);
			}

			try {
				connection = (StreamConnection) Connector.open(url,
						Connector.READ_WRITE, true);
			} catch (Exception e) {
				throw e;
			}
		}

		if (getConnectionType() == 1) {
			String host;

			host = StringUtils.isEmpty(onlineHost) ? lastHost
					: onlineHost;

			String proxy = getWapProxyIfEnabled();

			host = StringUtils.isEmpty(proxy) ? host : proxy;

			url = "http://" + host + "/";

			if (StringUtils.isEmpty(onlineHost))
				MORANGE.instance.console.logLine(url);

			while (!Screen.display.isReady()) {
				Thread.sleep(100);
			}

			try {
				connection = (StreamConnection) Connector.open(url,
						Connector.READ_WRITE, true);
				// From now on this host is used for the next HTTP requests and for X-Online-Host.
				onlineHost = lastHost;
			} catch (Exception e) {
				MORANGE.instance.console.log("ch: " + e, true);
				throw e;
			}
		}

		if (connection == null) {
			MORANGE.instance.console.logLine("Could not connect to server.");
			throw new Exception("Connection error.");
		}
		// Every HTTP connection opened here becomes a POST with the session headers before
		// anything is written.
		if (getConnectionType() == 1)
			setHttpHeaders((HttpConnection) connection);
	}

	public void pauseLoop() {
		applyStopFlags(1);
	}

	/**
	 * Bit 2 clears loopActive (no further rounds) and bit 1 clears sessionOpen (ends the current
	 * loop): pauseLoop passes 1 and stopLoop passes 3. Waiters on pendingQueue are woken so they
	 * can see the flags.
	 */
	private void applyStopFlags(int flags) {
		if ((flags & 2) != 0)
			loopActive = false;

		if ((flags & 1) != 0)
			sessionOpen = false;

		synchronized (pendingQueue) {
			pendingQueue.notifyAll();
		}

		dispatcher.stop();
	}

	public void stopLoop() {
		applyStopFlags(3);
	}

	public boolean isIdle() {
		// Idle only when both flags are false and no worker thread exists; run() sets worker back
		// to null as it exits.
		return (!(loopActive | sessionOpen) && worker == null);
	}

	public boolean start() {
		// Refuses a second worker; run() clears worker on every exit path.
		if (worker != null)
			return false;

		loopActive = true;
		worker = new Thread(this);
		worker.start();
		return true;
	}

	/**
	 * Stops the dispatcher first, then marks the session disconnected, refreshes the home view,
	 * closes the streams and stops app components.
	 */
	private void resetSession() {
		dispatcher.stop();
		state = 0;
		MORANGE.refreshHomeView();
		closeConnection();
		app.stopComponents();
	}

	/**
	 * The dispatcher reads on its own while this thread only sends. It waits without a timeout on
	 * an empty queue and wakes on queuePacket or applyStopFlags; a write error ends the round.
	 */
	private void runSocketLoop() {
		dispatcher.startReading();

		while (true) {
			 if (!sessionOpen || !loopActive)
			 	break;

			synchronized (pendingQueue) {
				if (pendingQueue.isEmpty() == true)
					try {
						pendingQueue.wait();
					} catch (Exception e) {
					}
			}

			try {
				sendQueuedPackets(pendingQueue);
			} catch (IOException e) {
				MORANGE.instance.console.log("rt: " + e, true);
				break;
			}
		}
	}

	/**
	 * Each round waits up to pollDelay, opens a new HTTP connection, moves every queued packet
	 * into one batch, appends keepAliveData, posts it with a computed Content-Length, dispatches
	 * every packet in the response and closes. Because keepAliveData is always appended, every
	 * round posts at least one packet.
	 */
	private void runHttpLoop() {
		activeRequests = 0;
		pollDelay = defaultPollDelay;
		// errorCount is checked before it is decremented, so failures 1 to 4 see 4, 3, 2, 1 and
		// the fifth failure in a row sees 0 and calls pauseLoop. A successful round resets the
		// count to 4.
		int maxErrorCount = 4;
		int errorCount = maxErrorCount;

		Vector packetBatch = new Vector();
		// Copies of the packets taken from pendingQueue, so they can be queued again after a
		// failure; keepAliveData is not copied.
		Vector packetsSent = new Vector();

		while (sessionOpen && loopActive && getConnectionType() == 1) {
			if (!loopActive)
				return;
			long timeout = pollDelay;

			synchronized (pendingQueue) {
				if (pendingQueue.isEmpty() == true) {
					if (!sessionOpen || !loopActive)
						return;
					try {
						pendingQueue.wait(timeout);
					} catch (Exception e) {
					}
				}
			}

			if (!sessionOpen)
				return;

			if (!loopActive)
				return;

			boolean keepAlive;
			try {
				openConnection(null);
				keepAlive = true;
			} catch (Exception e) {
				keepAlive = false;
			}

			// A failed open leaves the packets queued and retries after the next wait.
			if (!keepAlive)
				continue;

			while (true) {
				synchronized (pendingQueue) {
					if (pendingQueue.isEmpty())
						break;
				}

				synchronized (pendingQueue) {
					packetBatch.addElement(pendingQueue.firstElement());
					packetsSent.addElement(pendingQueue.firstElement());
					pendingQueue.removeElementAt(0);
				}
			}

			int queuedCount = packetBatch.size();

			int startTime = (int) System.currentTimeMillis();
			packetBatch.addElement(keepAliveData);
			int batchSize = 0;

			for (int idx = 0; idx < packetBatch.size(); idx++) {
				byte[] current = (byte[]) packetBatch.elementAt(idx);

				// Adds 4 to each packet's encoded length, as doLogin does for its Content-Length.
				// Example: packets of 20 and 10 bytes give 4+20+4+10 = 38.
				batchSize += 4
						+ current.length;
			}

			HttpConnection httpConn = (HttpConnection) connection;
			try {
				httpConn.setRequestProperty("Content-Length", String.valueOf(batchSize));
				sendQueuedPackets(packetBatch);

				if (outputStream != null)
					outputStream.flush();

				int respCode = httpConn.getResponseCode();

				// An unchanged cookie means a normal round. A changed cookie is treated as the
				// server ending the session, and the loop returns so run() can relogin.
				String oldCookie = cookie;
				readHttpHeaders(httpConn);

				TlvValue response;
				while ((response = readPacket()) != null) {
					dispatcher.dispatch(response);
				}
				if (StringUtils.equalsCaseSensitive(cookie,
						oldCookie)) {
					closeConnection();
					// The sent copies are only needed until a round succeeds.
					packetsSent.removeAllElements();
					errorCount = maxErrorCount;
				} else {
					MORANGE.instance.console.logLine("Http: Disconnected by server.");
					return;
				}
			} catch (IOException e) {
				MORANGE.instance.console.log("rh: " + e, true);
				// Takes from the end of packetsSent and inserts each at the head, so the old
				// packets end up back in their original order ahead of anything queued meanwhile.
				synchronized (pendingQueue) {
					while (!packetsSent.isEmpty()) {
						pendingQueue.insertElementAt(packetsSent
								.lastElement(), 0);
						packetsSent.removeElementAt(packetsSent
								.size() - 1);
					}
				}
				packetBatch.removeAllElements(); // all of it is queued again
				closeConnection();
				if (errorCount <= 0)
					pauseLoop();
				errorCount--;
				continue;
			}
		}
	}

	/**
	 * If the first login fails, worker is cleared and the thread ends. After that the
	 * platform-info packet (type 29) is queued, which works because a successful login sets state
	 * to 1.
	 */
	public void run() {
		if (!doLogin()) {
			worker = null;
			return;
		}

		ByteArrayOutputStream platformInfoStream = new ByteArrayOutputStream();
		try {
			ArrayUtil.writeBytes(platformInfoStream,
					StringUtils
							.encodeUtf8(MORANGE.instance.platformInfo));
		} catch (Exception e) {
		}
		sendPacket(new TlvValue(29, new ByteArrayBody(
				platformInfoStream.toByteArray())));

		int reloginAttempts = 100;

		// The post-decrement lets 101 rounds pass (100 down to 0). A round ends when loopActive is
		// cleared, when three relogins fail (shutdown with the last message), or continues when a
		// relogin succeeds (null message).
		while (loopActive && reloginAttempts-- >= 0) {
			// Set again each round because pauseLoop clears it to end the previous round.
			sessionOpen = true;
			app.refreshComponents();

			if (getConnectionType() == 2)
				runSocketLoop();
			else if (getConnectionType() == 1)
				runHttpLoop();

			resetSession();

			String errorMsg = Strings
					.get("Unable to connect to server.")
					+ " " + Strings.get("Please check network connection.");

			// Up to three relogin attempts, 1 s apart, each stopping early if loopActive has been
			// cleared.
			for (int i = 0; i < 3; i++) {
				if (!loopActive)
					break;

				MORANGE.instance.console.logLine("Relogin: " + (i + 1));

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

				if (!loopActive)
					break;

				errorMsg = doRelogin();

				if (errorMsg == null)
					break;
			}

			if (!loopActive)
				continue;

			if (StringUtils.isEmpty(errorMsg))
				continue;

			shutdown(errorMsg, false);

			break;
		}

		worker = null;
	}

	/**
	 * Sends the cookie as the mrgkie header, or a fixed placeholder before one is known. The
	 * X-Online-Host header names the real host when the URL points at the proxy.
	 */
	private void setHttpHeaders(HttpConnection connection) throws IOException {
		connection.setRequestMethod("POST");
		connection.setRequestProperty("mrgkie",
				StringUtils.isEmpty(cookie) ? "00000000000000000000000000000000"
						: cookie);
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Connection", "Close");

		if (!StringUtils.isEmpty(getWapProxyIfEnabled()))
			connection.setRequestProperty("X-Online-Host", onlineHost);
	}

	/**
	 * The cookie is replaced only by a non-empty, different Set-mrgkie value, and a non-empty Host
	 * header replaces onlineHost. Returns the HTTP response code.
	 */
	private int readHttpHeaders(HttpConnection connection) throws IOException {
		String respCookie;
		if (!StringUtils
				.isEmpty(respCookie = connection.getHeaderField("Set-mrgkie"))) {
			if (!respCookie.equals(cookie)) {
				cookie = respCookie;
				MORANGE.instance.console.logLine("Cookie updated.");
			}
		}

		String respHost;
		if (!StringUtils.isEmpty(respHost = connection.getHeaderField("Host"))) {
			onlineHost = respHost;
			MORANGE.instance.console.logLine("Host: " + respHost);
		}
		return connection.getResponseCode();
	}

	/**
	 * Opens the output stream lazily, once per connection, and serializes writes on sendLock so
	 * that packets from different callers are never interleaved.
	 */
	private void writeBytes(byte[] output) throws IOException {
		synchronized (sendLock) {
			if (outputStream == null) {
				outputStream = new BufferedOutput(((StreamConnection) connection).openOutputStream(),
						connection);
			}

			MORANGE.instance.console.logLine("<< " + output.length + " bytes.");
			ArrayUtil.writeFully(outputStream, output);
			MORANGE.instance.console.logLine("<< " + output.length + " bytes sent.");
		}
	}

	public void sendKeepAlive() {
		// Only for socket connections that are logged in, and with send mode 0, so keep-alives are
		// never stored offline.
		if (getConnectionType() == 2 && state == 1)
			queuePacket(keepAliveData, 0);
	}

	private void sendPacketAt(TlvValue packet, int sendMode) {
		byte[] encodedPacket = packet.toBytes();
		queuePacket(encodedPacket, sendMode);
	}

	private void sendPacket(TlvValue packet) {
		sendPacketAt(packet, 0);
	}

	public Object removeAttribute(String key) {
		if (StringUtils.isEmpty(key))
			return null;
		return attributes.remove(key);
	}

	/**
	 * Replays stored packets in the order getAllRecordIds gives, deleting each record after it is
	 * queued; records that read back as null are deleted without sending. Callers run this after
	 * login, when state is 1, so queuePacket enqueues instead of storing again.
	 */
	private void sendPendingData(String currentUser) {
		PendingDataStore pendingStore = new PendingDataStore(currentUser);
		if (pendingStore.hasData()) {
			int[] recIds = pendingStore.getAllRecordIds();

			if (recIds != null) {
				for (int i = 0; i < recIds.length; i++) {
					int id = recIds[i];
					byte[] packet = pendingStore.getRecord(id);

					if (packet == null) {
						pendingStore.deleteRecord(id);
						continue;
					}

					app.console.logLine("Sending pending data "
							+ id);
					queuePacket(packet, 0);
					pendingStore.deleteRecord(id);
				}
			}

			pendingStore.close();
		}
	}

	/**
	 * In HTTP mode the connection is closed before the exception is passed on to loginWithServers.
	 */
	private byte login(String user, String password)
			throws Exception {
		try {
			return doLogin(user, password);
		} catch (Exception e) {
			if (getConnectionType() == 1) {
				closeConnection();
			}
			throw e;
		}
	}

	/**
	 * SESSIONSTATUS values are the codes the server returns; LOGINRESULT values are what doLogin
	 * reports to its callers.
	 */
	private static final int SESSIONSTATUS_KICKED = 4;

	private static final int SESSIONSTATUS_LOGINERROR = 1;

	private static final int SESSIONSTATUS_SERVERMAINTENANCE = 2;
	private static final int SESSIONSTATUS_TOOMANYCLIENTS = 3;

	private static final int SESSIONSTATUS_OK = 0;

	private static final int LOGINRESULT_LOGINERROR = 2;
	private static final int LOGINRESULT_CONNECTIONERROR = 1;
	private static final int LOGINRESULT_SERVERMAINTENANCE = 3;
	private static final int LOGINRESULT_TOOMANYCLIENTS = 5;
	private static final int LOGINRESULT_OK = 0;
	private static final int LOGINRESULT_CONNECTIONTIMEDOUT = 4;
	private static final int LOGINRESULT_ACCOUNTDISABLED = 6;

	/**
	 * Builds a 128-byte auth payload: a 16-byte password field (the MD5 digest when passwords are
	 * hashed, else the plain text cut to 16 characters and zero-padded), the int password type (1
	 * hashed, 2 plain), four zero bytes, then the username, with the rest left zero. arraycopy
	 * throws if the bytes exceed 128.
	 */
	private byte doLogin(String user, String password) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte passwordType;

		if (app.passwordHashed) {
			Md5Digest cipher = new Md5Digest();
			byte[] encrypted = cipher.digestText(password);
			buffer.write(encrypted);

			passwordType = 1;
		} else {
			if (password.length() > 16)
				password = password.substring(0, 16);
			byte[] pwBytes = password.getBytes();
			buffer.write(password.getBytes());

			// pad the plain password to 16 bytes
			for (int i = 0; i < 16 - pwBytes.length; i++) {
				buffer.write(0);
			}

			passwordType = 2;
		}

		ArrayUtil.writeInt(buffer,
				passwordType);

		buffer.write(0);
		buffer.write(0);
		buffer.write(0);
		buffer.write(0);

		buffer.write(user.getBytes());

		byte[] bufferData = ArrayUtil.toByteArray(buffer);
		byte[] authPayload = new byte[128];
		System.arraycopy(bufferData, 0, authPayload, 0, bufferData.length);

		TlvValue authPacket = new TlvValue(3, new ByteArrayBody(authPayload));

		byte[] encodedAuth = authPacket.toBytes();
		// HTTP needs Content-Length before the body is written; it is 4 plus the encoded length,
		// as in runHttpLoop.
		if (getConnectionType() == 1) {
			((HttpConnection) connection).setRequestProperty("Content-Length", String.valueOf(4 + encodedAuth.length));
		}

		writeBytes(encodedAuth);

		int respCode;

		if (getConnectionType() == 1) {
			// Any status other than 200 ends the attempt as a connection error without reading a
			// packet.
			if ((respCode = readHttpHeaders((HttpConnection) connection)) != 200) {
				MORANGE.instance.console.log("Login failed: " + respCode, true);
				closeConnection();

				return LOGINRESULT_CONNECTIONERROR;
			}
		}

		// Stays at timed-out unless a decisive response arrives within 120 s; status codes the
		// checks below do not handle keep the loop polling.
		byte loginResult = LOGINRESULT_CONNECTIONTIMEDOUT;
		TlvValue response;

		long loginStartTime = System.currentTimeMillis();

		// Polls about once a second. The response starts with six ints; on sockets a 32-byte
		// cookie follows when data is available. In HTTP mode the connection is reopened after
		// each pass.
		while ((System.currentTimeMillis() - loginStartTime) <= 120000L) {
			if ((response = readPacket()) != null) {
				InputStream data = response.input;
				int code = ArrayUtil.readInt(data);
				app.connectionState = ArrayUtil.readInt(data);
				int displayFlags = ArrayUtil.readInt(data);

				app.displayState = displayFlags;

				int lastSync = ArrayUtil.readInt(data);
				int pwdLastChanged = ArrayUtil.readInt(data);
				int privilege = ArrayUtil.readInt(data);

				if (getConnectionType() == 2) {
					byte[] cookieBytes = new byte[32];
					if (data.available() > 0) {
						ArrayUtil.readFully(data, cookieBytes);
					}
					cookie = StringUtils.decodeUtf8(cookieBytes);
					MORANGE.logMessage("Cookie received.");
				}

				// A ban is checked first: display-flag bit 2 or a kicked status means account
				// disabled, whatever the code says.
				if ((displayFlags & 2) != 0 ||
						code == SESSIONSTATUS_KICKED) {
					loginResult = LOGINRESULT_ACCOUNTDISABLED;
					MORANGE.instance.console.logLine("Login: Banned.");
					break;
				}
				if (code == SESSIONSTATUS_LOGINERROR) {
					MORANGE.instance.console.logLine("Login: Wrong username or password.");
					loginResult = LOGINRESULT_LOGINERROR;
					break;
				}
				if (code == SESSIONSTATUS_SERVERMAINTENANCE) {
					MORANGE.instance.console.logLine("Login: Server maintenance");
					loginResult = LOGINRESULT_SERVERMAINTENANCE;
					break;
				}
				if (code == SESSIONSTATUS_OK) {
					MORANGE.instance.console.logLine("Login: succeeded.");
					loginResult = LOGINRESULT_OK;
					break;
				}
				if (code == SESSIONSTATUS_TOOMANYCLIENTS) {
					MORANGE.instance.console.logLine("Login: Too many clients.");
					loginResult = LOGINRESULT_TOOMANYCLIENTS;
					break;
				}
			}
			skipAvailable();
			if (getConnectionType() == 1) {
				closeConnection();
				openConnection(null);
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
		skipAvailable();
		if (getConnectionType() == 1)
			closeConnection();
		// Only a successful login moves to state 1; on any other result the state is left as it
		// was.
		if (loginResult == LOGINRESULT_OK)
			state = 1;

		return (byte) loginResult;
	}

	/**
	 * Adds the stream counters to the totals before closing. Sockets get a linger of 0 so close
	 * does not wait. If anything throws, all three references are still nulled so the next use
	 * opens new ones.
	 */
	private synchronized void closeConnection() {
		try {
			if (inputStream != null) {
				bytesIn += inputStream.consumed;
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				bytesOut += outputStream.bytesWritten;
				outputStream.close();
				outputStream = null;
			}
			if (connection != null) {
				if (connection instanceof SocketConnection) {
					SocketConnection socketConn = (SocketConnection) connection;
					socketConn.setSocketOption(SocketConnection.LINGER, 0);
				}
				connection.close();
				connection = null;
			}

			return;
		} catch (Exception e) {
			inputStream = null;
			outputStream = null;
			connection = null;

			MORANGE.instance.console.logLine("Communicator.close: " + e);
		}
	}

	private String username;
	private String password;

	public void setCredentials(String user, String password) {
		// Lower-cased because the username forms config keys such as PASSWORD_<user>.
		this.username = user.toLowerCase();

		this.password = password;
	}

	/**
	 * Stops the connection manager's loop, optionally resets the app session, then resets locally.
	 * If a message is given, it blocks the calling thread, checking every 500 ms, until the
	 * message panel is gone.
	 */
	private void shutdown(String message, boolean logOut) {
		Screen.display.currentScreen.clearMessage();
		app.connectionManager.stopLoop();
		if (logOut)
			app.resetSession();
		resetSession();
		if (!StringUtils.isEmpty(message)) {
			Screen.display.currentScreen.showWithFlags(message, 1);

			while (Screen.display.currentScreen.panel != null) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Tries servers in list order. The first one that opens and returns from login wins, whatever
	 * its result. A failing server clears onlineHost and is closed before the next try, except
	 * that a SecurityException is passed straight up. If every server fails, or the list is empty,
	 * rc comes back unchanged.
	 */
	private byte loginWithServers(String username, String password, byte rc)
			throws Exception {
		cookie = null;
		String list[];
		int i;
		list = getConnectionType() == 1 ? Communicator.wapServers
		: Communicator.internetServers;
		i = 0;
		do {
			if (i >= list.length)
				break;
			try {
				openConnection(list[i]);
				rc = login(username, password);
				break;
			} catch (Exception e) {
				onlineHost = null;
				closeConnection(); // the next server gets a connection and streams of its own
				if (e instanceof SecurityException) throw e;
			}
			i++;
		} while (true);
		return rc;
	}

	/**
	 * True when there is no session; otherwise the session's own validity decides.
	 */
	public boolean checkSession() {
		Session session = this.session;
		String credentials = username
				+ (StringUtils.isEmpty(password) ? "" : ",pwd="
						+ new Md5Digest().digestHex(password));
		if (session == null)
			return true;
		return session.isValid();
	}

	/**
	 * Shows progress, sets state 2 and checks the session, then maps the login result: every
	 * failure except a login error throws into the catch below, which shuts down with
	 * errorMessage. LOGINRESULT_OK matches no case and falls through to the success path.
	 */
	private boolean doLogin() {
		Screen.display.currentScreen.showMessage(Strings.get("Login in progress") + "...");

		byte loginResult = LOGINRESULT_CONNECTIONERROR;

		String errorMessage = Strings.get("Unable to connect to server.") + " " +
				Strings.get("Please check network connection.");

		try {
			state = 2;

			MORANGE.resetHomeInterface();

			if (!checkSession()) {
				shutdown(null, true); // no message here
				return false;
			}

			loginResult = loginWithServers(username, password, (byte) LOGINRESULT_CONNECTIONTIMEDOUT);

			switch (loginResult) {
				case LOGINRESULT_CONNECTIONERROR:
					errorMessage = Strings.get("Unable to connect to server.")
							+ " " + Strings.get("Please check network connection.");
					throw new Exception("Connection failure.");

				case LOGINRESULT_LOGINERROR:
					// keepOpen and closeStore bracket several saves. A login error clears the
					// saved default user and password so they are not used again automatically.
					ConfigStore.keepOpen();
					ConfigStore.saveConfig("DEFAULT_USER", "");
					ConfigStore.saveConfig("PASSWORD_" + username, "");

					if (MORANGE.isMobileHost(username)) ConfigStore.saveConfig("UNREGISTERED_USERNAME", "");

					ConfigStore.closeStore();
					errorMessage = Strings.get("Unable to login.") + " " +
							Strings.get("Please check username and password.");

					shutdown(errorMessage, true);
					return false;

				case LOGINRESULT_CONNECTIONTIMEDOUT:
					errorMessage = Strings.get("Unable to connect to server.")
							+ " " + Strings.get("Please check network connection.");

					throw new Exception("Connection timeout.");

				case LOGINRESULT_SERVERMAINTENANCE:
				case LOGINRESULT_TOOMANYCLIENTS:
					errorMessage = Strings.get("Server is under maintenance.")
							+ " " + Strings.get("Please try again later.");

					throw new Exception("Server maintenance.");

				case LOGINRESULT_ACCOUNTDISABLED:
					errorMessage = Strings.get("This account has been disabled.");
					throw new Exception("Account disabled.");
			}
		} catch (SecurityException e) {
			app.console.log("Login: " + e, true);
			errorMessage = Strings.get("Connection failed. Please restart Morange and give it permission to access network.");
			shutdown(errorMessage, false);
			return false;
		} catch (Exception e) {
			app.console.log("Login: " + e, true);
			shutdown(errorMessage, false);
			return false;
		}

		Screen.display.currentScreen.clearMessage();

		if (getConnectionType() == 1) {
			if (StringUtils.isEmpty(MORANGE.instance.bsu)) {
				String agents = null;
				try {
					agents = ApiCenterClient.fetchAgentList(app.getPropertyOrDefault("AGENTS",
							"/agents"));
				} catch (Exception e) {
				}

				// serverList is replaced only when the fetch returned text; a failed fetch is
				// swallowed and keeps the previous list.
				if (!StringUtils.isEmpty(agents)) {
					if (serverList == null) {
						serverList = new Vector();
					} else {
						serverList.removeAllElements();
					}

					String[] tokens = StringUtils.split(agents, ",");
					for (int i = 0; i < tokens.length; i++) {
						String current = tokens[i];

						serverList.addElement(current);
					}

					rotateServerList();
				}
			}
		}

		// Credentials become the app's current user only after a successful login, and the
		// password is saved under that user's key.
		app.currentUser = this.username;
		app.currentPassword = this.password;

		ConfigStore.saveConfig("PASSWORD_" + username, password);

		ConfigStore.loadConfig("VERIFIED_MOBILE_" + username);

		MORANGE.redrawHomeInterface();

		try {
			sendPendingData(username);
		} catch (Exception e) {
			app.console.logLine("SendPendingData: " + e);
		}

		app.activateComponents();

		return true;
	}

	/**
	 * Uses the same result mapping as doLogin(), but returns the error text instead of shutting
	 * down, except on a login error, which shuts down and also returns the text. Returns null on
	 * success. It does not check the session, fetch agents or activate components.
	 */
	private String doRelogin() {
		String errorMessage = Strings.get("Unable to connect to server.")
				+ " " + Strings.get("Please check network connection.");

		try {
			state = 2;

			MORANGE.resetHomeInterface();

			byte loginResult = loginWithServers(username, password, (byte) LOGINRESULT_CONNECTIONTIMEDOUT);

			switch (loginResult) {
				case LOGINRESULT_CONNECTIONERROR:
					errorMessage = Strings.get("Unable to connect to server.")
							+ " " + Strings.get("Please check network connection.");
					throw new Exception("Connection failure.");

				case LOGINRESULT_LOGINERROR:
					ConfigStore.keepOpen();
					ConfigStore.saveConfig("DEFAULT_USER", "");
					ConfigStore.saveConfig("PASSWORD_" + username, "");

					ConfigStore.closeStore();
					errorMessage = Strings.get("Unable to login.") + " " +
							Strings.get("Please check username and password.");

					shutdown(errorMessage, true);
					return errorMessage;
				case LOGINRESULT_CONNECTIONTIMEDOUT:
					errorMessage = Strings.get("Unable to connect to server.")
							+ " " + Strings.get("Please check network connection.");

					throw new Exception("Connection timeout.");

				case LOGINRESULT_SERVERMAINTENANCE:
				case LOGINRESULT_TOOMANYCLIENTS:
					errorMessage = Strings.get("Server is under maintenance.")
							+ " " + Strings.get("Please try again later.");

					throw new Exception("Server maintenance.");

				case LOGINRESULT_ACCOUNTDISABLED:
					errorMessage = Strings.get("This account has been disabled.");
					throw new Exception("Account disabled.");
			}
		} catch (SecurityException e) {
			app.console.log("Login: " + e, true);
			errorMessage = Strings.get("Connection failed. Please restart Morange and give it permission to access network.");
			return errorMessage;
		} catch (Exception e) {
			app.console.log("Login: " + e, true);
			return errorMessage;
		}

		MORANGE.redrawHomeInterface();

		try {
			sendPendingData(username);
		} catch (Exception e) {
			app.console.logLine("SendPendingData: " + e);
		}

		return null;
	}
}
