package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Test helper: runs the MIDlet Main.MORANGE in MicroEmulator's headless device inside the test JVM
 * (one MIDlet per JVM: surefire forks a JVM per test class), with MORANGE.jad's properties and the
 * test's own overrides, and drives it through the app's canvas.
 */
final class Phone {
	/** Key codes of MicroEmulator's default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() {
	}

	/** Something a test waits for. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails, naming what was awaited, when it doesn't in time. */
	static void waitUntil(String what, long millis, Condition condition) throws Exception {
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
		Thread.sleep(200);
	}

	/** Holds a key down for the given time (the canvas repeats arrow keys), then lets it go. */
	static void hold(int keyCode, long millis) throws InterruptedException {
		Screen.display.keyPressed(keyCode);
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
		jad.setProperty("NoAutoReg", "1"); // no automatic registration at a start with no account, unless asked for
		jad.putAll(overrides);
		File file = File.createTempFile("morange", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		try {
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
		while (Main.MORANGE.instance == null && System.currentTimeMillis() < end)
			Thread.sleep(50); // the device is set up before the MIDlet is made: only then may the canvas be
		while (System.currentTimeMillis() < end) {
			Screen s = Screen.display.currentScreen;
			if (s != null && screenClass.isInstance(s))
				return s;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screenClass.getName() + " shown; showing " + Screen.display.currentScreen);
	}
}
