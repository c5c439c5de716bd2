package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.lcdui.Command;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.MorangeServer;

/**
 * Test helper: runs the MIDlet Main.MORANGE in MicroEmulator's headless device inside the test JVM
 * (one MIDlet per JVM: surefire forks a JVM per test class), with MORANGE.jad's properties and the
 * test's own overrides, and drives it through the app's canvas.
 */
final class Phone {
	/** Key codes of MicroEmulator's default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Static helpers only: no instances.
	 */
	private Phone() {
	}

	static {
		// a test JVM that hangs prints its threads and stops after ten minutes: surefire's own fork timeout ends only
		// the shell that started the JVM, and the build would wait on for the JVM
		Thread watchdog = new Thread("test watchdog") {
			public void run() {
				try {
					Thread.sleep(10 * 60 * 1000);
				} catch (InterruptedException e) {
					return;
				}
				System.out.println("test JVM still running after 10 minutes; its threads:");
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					System.out.println("\"" + t.getKey().getName() + "\" " + t.getKey().getState());
					for (StackTraceElement frame : t.getValue())
						System.out.println("\tat " + frame);
				}
				try {
					Thread.sleep(2000); // surefire's stream sends the lines on
				} catch (InterruptedException e) {
				}
				// halt skips shutdown hooks and does not wait for other threads, so a hung thread
				// cannot keep the JVM alive.
				Runtime.getRuntime().halt(1);
			}
		};
		// Daemon, so a test JVM that finishes in time does not wait for the ten minutes.
		watchdog.setDaemon(true);
		watchdog.start();
	}

	/** Something a test waits for. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails, naming what was awaited, when it doesn't in time. */
	static void waitUntil(String what, long millis, Condition condition) throws Exception {
		// The condition is checked at least once and then every 50 ms; the failure message names
		// the screen shown at the timeout.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; showing " + Screen.display.currentScreen);
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key on the app's canvas, as the phone's keypad does. */
	static void press(int keyCode) throws InterruptedException {
		Screen.display.keyPressed(keyCode);
		Screen.display.keyReleased(keyCode);
		// Gives the app time to handle the key before the test's next step; tests read state right
		// after a press and rely on this pause.
		Thread.sleep(200);
	}

	/** Holds a key down for the given time (the canvas repeats arrow keys), then lets it go. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		Screen.display.keyPressed(keyCode);
		// Held between press and release, so the canvas's key repeat runs for the whole time.
		Thread.sleep(millis);
		Screen.display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	/** Taps the touch screen at (x, y) of the canvas. */
	static void tap(int x, int y) throws InterruptedException {
		Screen.display.pointerPressed(x, y);
		Screen.display.pointerReleased(x, y);
		Thread.sleep(200);
	}

	/** Starts the MIDlet with MORANGE.jad, its properties overridden by the given ones. */
	static void start(Properties overrides) throws Exception {
		Properties jad = new Properties();
		FileInputStream in = new FileInputStream("MORANGE.jad");
		try {
			jad.load(in);
		} finally {
			in.close();
		}
		// Set before the overrides are applied, so a test can still turn automatic registration
		// on, as RegisterTest does with "0".
		jad.setProperty("NoAutoReg", "1"); // no automatic registration at a start with no account, unless asked for
		jad.putAll(overrides);
		File file = File.createTempFile("morange", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Written as "key: value" lines in UTF-8; Properties gives the keys in no fixed order,
			// so the file's order differs from MORANGE.jad.
			for (Enumeration e = jad.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.write((key + ": " + jad.getProperty(key) + "\n").getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
		// the phone's own files (JSR-75 FileConnection): MicroEmulator's file system, rooted at
		// ${user.home}/.microemulator/filesystem (a test that uses files points user.home at a temporary folder);
		// the phone's camera, microphone, address book and SMS (stubs/org/microemu/standin/PhoneDevices)
		final String[] args = { "--rms", "memory", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "--impl", "org.microemu.standin.PhoneDevices", "Main.MORANGE", "--propertiesjad",
				file.getPath() };
		// The emulator runs on its own daemon thread and start returns at once; callers wait with
		// waitFor.
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Waits until the canvas shows a screen of the given class, and returns it. */
	static Screen waitFor(Class screenClass, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!started() && System.currentTimeMillis() < end)
			Thread.sleep(50); // the device is set up, and the MIDlet's constructor sets up the app's classes, before
		// startApp: only then may the canvas be
		while (System.currentTimeMillis() < end) {
			Screen s = Screen.display.currentScreen;
			if (s != null && screenClass.isInstance(s))
				return s;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screenClass.getName() + " shown; showing " + Screen.display.currentScreen);
	}

	/** Whether MicroEmulator has called the MIDlet's startApp, which it does once the MIDlet's constructor has returned. */
	static boolean started() {
		try {
			// The flag is read by reflection; a MORANGE without this field fails the test rather
			// than waiting out the timeout.
			java.lang.reflect.Field started = Main.MORANGE.class.getDeclaredField("started");
			started.setAccessible(true);
			return Main.MORANGE.instance != null && started.getBoolean(Main.MORANGE.instance);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts a stand-in server on a free port, with the accounts of stubs/standin/accounts.txt. */
	static MorangeServer standIn() throws Exception {
		// Port 0: the system picks a free port, read back with getPort.
		return new MorangeServer(0, "stubs/standin/accounts.txt").start();
	}

	/**
	 * Starts the MIDlet on the stand-in's socket, logged in as this user (password "secret"; null: no account saved),
	 * with these JAD properties besides, as key, value, key, value...
	 */
	static void startOn(MorangeServer server, String user, String... more) throws Exception {
		Properties jad = new Properties();
		// The socket and the WAP address are both on the one server port.
		jad.setProperty("ServersInternet", "socket://127.0.0.1:" + server.getPort());
		jad.setProperty("ServersWap", "http://127.0.0.1:" + server.getPort() + "/");
		if (user != null) {
			jad.setProperty("USERNAME", user);
			jad.setProperty("PASSWORD", "secret");
		}
		// Key, value pairs: an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2)
			jad.setProperty(more[i], more[i + 1]);
		start(jad);
	}

	/** The label of a menu's selected entry. */
	static String selected(PopupMenu menu) {
		return ((Command) menu.items.elementAt(menu.selectedIndex)).getLabel();
	}

	/** Chooses an options menu entry by its labels (a sub-menu's label, then the entry's) with the keys: DOWN to each, FIRE. */
	static void choose(String... path) throws Exception {
		press(SOFT_LEFT);
		PopupMenu menu = Screen.display.menu;
		assertNotNull("the left soft key opens the menu", menu);
		for (String label : path) {
			// Bounded by the item count, so a missing label fails at the assert, which names it,
			// rather than looping.
			for (int i = 0; i < menu.items.size() && !label.equals(selected(menu)); i++)
				press(DOWN);
			assertEquals(label, selected(menu));
			press(FIRE);
			// When FIRE opened a sub-menu, the next label is searched for there.
			if (menu.focusedItem instanceof PopupMenu)
				menu = (PopupMenu) menu.focusedItem; // the sub-menu it opened
		}
	}

	/** Puts the text into the edit box shown and OKs it; waits for the canvas again. */
	static void type(String text) throws Exception {
		// The edit box is a Displayable of its own: the test waits for it, OKs it, then waits
		// until the canvas is current again.
		waitUntil("the text box", 3000, () -> Main.MORANGE.instance.display.getCurrent() instanceof EditTextBox);
		EditTextBox box = (EditTextBox) Main.MORANGE.instance.display.getCurrent();
		box.setString(text);
		box.commandAction(box.okCommand, box);
		waitUntil("the canvas", 3000, () -> Main.MORANGE.instance.display.getCurrent() == Screen.display);
	}

	/** Starts a page server on loopback (a free port) with this handler for every path. */
	static HttpServer pageServer(HttpHandler handler) throws IOException {
		HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", handler);
		pages.start();
		return pages;
	}

	/** The page server's address, http://127.0.0.1:port. */
	static String site(HttpServer pages) {
		return "http://127.0.0.1:" + pages.getAddress().getPort();
	}

	/** The file at this path of the folder src/test/resources/{folder}, or null if there is none. */
	static byte[] resource(String folder, String path) throws IOException {
		File f = new File("src/test/resources/" + folder + path);
		// The folder and path are joined as they are, so path must begin with "/".
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Answers a page request: 200 with the body (of this content type, unless null), or 404 if there is no body. */
	static void reply(HttpExchange x, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			x.getResponseHeaders().set("Content-Type", contentType);
		// For HttpExchange, -1 means no body; a 200 with an empty body sends length 0, which
		// HttpExchange treats as chunked.
		x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		if (body != null)
			out.write(body);
		// Closing the body ends the exchange, with or without a body.
		out.close();
	}

	/** The web page shown, or null. */
	static WebPageCanvas page() {
		return Screen.display.currentScreen instanceof WebPageCanvas ? (WebPageCanvas) Screen.display.currentScreen : null;
	}

	/** Waits until the page of this title is shown, loaded, with items. */
	static void waitForPage(final String title) throws Exception {
		// The title in the message is read when the wait starts, not at the timeout.
		waitUntil("the page " + title + " (" + (page() == null ? null : page().getTitle()) + ")", 10000, () -> page() != null
				&& title.equals(page().getTitle()) && !page().items.isEmpty() && !page().page.isLoading());
		// A short pause after loading before the test acts on the page.
		Thread.sleep(300);
	}

	/** The text of the screen shown (its text rows, joined). */
	static String lines() {
		ItemListScreen form = (ItemListScreen) Screen.display.currentScreen;
		StringBuffer b = new StringBuffer();
		// The rows are read under the list's lock, so they cannot change while being read.
		synchronized (form.items) {
			for (int i = 0; i < form.items.size(); i++)
				if (form.items.elementAt(i) instanceof TextLabel)
					b.append(((TextLabel) form.items.elementAt(i)).text);
		}
		return b.toString().trim();
	}

	/**
	 * A second Morange client on the stand-in's socket protocol: it logs in, and keeps each packet it receives of the
	 * given types, read by the app's own Message class for that type.
	 */
	static final class Peer {
		final Socket socket;
		final OutputStream out;
		final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

		Peer(MorangeServer server, String user, final int[] types, final Class[] readers) throws Exception {
			socket = new Socket("127.0.0.1", server.getPort());
			out = socket.getOutputStream();
			// A 128-byte login: password at 0, flag at 19, user name at 24, the rest zero.
			byte[] login = new byte[128];
			System.arraycopy("secret".getBytes(), 0, login, 0, 6);
			login[19] = 2; // plain password
			// user.length() is used as a byte count, so only names of one-byte characters are
			// copied whole.
			System.arraycopy(user.getBytes(), 0, login, 24, user.length());
			ArrayUtil.writeFully(out, new TlvValue(3, new ByteArrayBody(login)).toBytes());
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			// The answer to the login is read and discarded, unchecked.
			read(in);
			Thread t = new Thread(() -> {
				try {
					while (true) {
						TlvValue p = read(in);
						// Field 0 is the packet type; the matching reader parses the payload.
						// Readers are made with newInstance, so each needs a no-argument
						// constructor.
						for (int i = 0; i < types.length; i++)
							if (p.getInt((byte) 0) == types[i])
								got.add((Message) readers[i].getMethod("readFrom", InputStream.class).invoke(readers[i].newInstance(), p.input));
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		static TlvValue read(DataInputStream in) throws Exception {
			// A frame is a 4-byte big-endian length, then that many bytes.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			return new TlvValue(new ByteArrayInputStream(frame));
		}

		void send(int packetType, Message m, int type, Object... payload) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			m.setTypeAndPayload((byte) type, new Vector(Arrays.asList(payload))).write(b);
			// The packet's ID is "p" followed by the type.
			ArrayUtil.writeFully(out, MorangeServer.packet(packetType, "p" + type, b.toByteArray()));
		}

		Message await(Class c, int type) throws Exception {
			// Each poll waits up to 10 s, and messages of other classes or types are dropped, so
			// the whole wait can be longer than 10 s.
			for (Message p; (p = got.poll(10, TimeUnit.SECONDS)) != null;)
				if (c.isInstance(p) && p.type == type)
					return p;
			throw new AssertionError("no " + c.getSimpleName() + " " + type + " came");
		}
	}
}
