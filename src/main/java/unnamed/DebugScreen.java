/*
 * Provides a debug console: a list of timestamped log lines trimmed to about 100 entries, a second
 * list that receives only lines logged with the custom flag, and a status bar rebuilt every half
 * second with free memory and total bytes received and sent. Menu commands run garbage collection,
 * clear the list, pick a .jpg file, show a screen of platform properties and app counters, or exit
 * the app. writeBytes only logs a file name and byte count.
 */
package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class DebugScreen extends ItemListScreen implements ComposeHost, ByteArrayStore {

	/**
	 * Drives the status-bar task scheduled in the constructor at a 500 ms period.
	 */
	private Timer timer;
	
	/**
	 * Receives only messages logged with customLog set, and is shown by selectTab(1).
	 */
	public ItemListScreen logScreen;
	private StringBuffer buffer = new StringBuffer();
	private Command gcCommand, infoCommand, clearCommand, fileCommand, exitCommand;
	/**
	 * Holds the status text for painting; only the first charCount chars are valid, and the length
	 * of 100 caps the bar's text.
	 */
	private char[] chars = new char[100];
	private int charCount;

	public DebugScreen() {
		super("Debug", null, true);
		
		// Sizing the buffer to the array lets each tick rebuild the text without growing it while
		// it stays within 100 chars.
		buffer.ensureCapacity(chars.length);
		logScreen = new ItemListScreen("Debug", null, true);
		gcCommand = new Command("GC", Command.SCREEN, 0);
		infoCommand = new Command("Info", Command.SCREEN, 1);
		clearCommand = new Command("Clear", Command.SCREEN, 2);
		fileCommand = new Command("File", Command.SCREEN, 3);
		exitCommand = new Command("Exit", Command.SCREEN, 4);
		
		timer = new Timer();
		TimerTask updateTask = new TimerTask() {
			public final void run() {
				// The work is skipped while another screen is showing, so the bar changes only
				// while this screen is visible.
				if (isCurrent()) {
					buffer.delete(0, buffer.length());
					buffer.append("[").append(MORANGE.instance.freeMemory).append("/");
					buffer.append('i').append(MORANGE.instance.connectionManager.getTotalBytesIn()).append("/");
					buffer.append('o').append(MORANGE.instance.connectionManager.getTotalBytesOut()).append("]");
					// Clamped so that a longer text, say 120 chars, copies only its first 100 and
					// never overruns chars.
					charCount = Math.min(chars.length, buffer.length());
					buffer.getChars(0, charCount, chars, 0);
					refreshDisplay();
				}
			}
		};
		timer.schedule(updateTask, 0, 500);
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
		g.setFont(Icons.smallFont);
		g.setColor(0xFFFFFF);
		// A white strip one font line tall is cleared at the top, and the status text is then
		// drawn over it at x 32.
		g.fillRect(0, 0, screenWidth, fontHeight);
		g.setColor(Colors.textColor);
		g.drawChars(chars, 0, charCount, 32, 0, 0);
	}
	
	public final void logException(Exception ex) {
		logLine(ex.toString());
	}
	
	public final void logLine(String message) {
		log(message, false);
	}
	
	public final void log(String message, boolean customLog) {
		// The clock prefix is added before the console print and the list entries, so every copy
		// of the line matches.
		message = "[" + MORANGE.instance.clockText + "] " + message;

		System.out.println(message);
		synchronized (items) {
			// Waiting for the list to unlock inside the lock keeps the trim from running alongside
			// a reader; trimming stops at 100 entries, so after the add the list can hold 101.
			awaitUnlocked();
			while (items.size() > 100) {
				items.removeElementAt(0);
			}
		}

		addTextItem(message);

		// The second list is trimmed the same way, and only when customLog is true.
		if (customLog && (logScreen != null)) {
			synchronized (logScreen.items) {
				logScreen.awaitUnlocked();
				while (logScreen.items.size() > 100) {
					logScreen.items.removeElementAt(0);
				}
			}
			logScreen.addTextItem(message);
		}
	}
	
	/**
	 * Indexes other than 0 and 1 are ignored.
	 */
	public final void selectTab(int index) {
		if (index == 0) {
			show();
		} else if (index == 1) {
			logScreen.show();
		}
	}
	
	public final void addCommands(Vector commands) {
		addCommandSorted(commands, gcCommand);
		addCommandSorted(commands, infoCommand);
		addCommandSorted(commands, clearCommand);
		addCommandSorted(commands, fileCommand);
		addCommandSorted(commands, exitCommand);
	}
	
	/**
	 * Returns false for commands it does not own, so the caller can handle them elsewhere.
	 */
	public final boolean handleCommand(Command c) {
		if (c == gcCommand) {
			System.gc();
			// Called right after System.gc, so the memory reading is taken after the collection.
			MORANGE.instance.updateMemoryUsage();
		} else if (c == clearCommand) {
			clear();
		} else if (c == fileCommand) {
			FileConnectionProvider.getProvider().chooseFile(this, new String[] {".jpg"});
		} else if (c == infoCommand) {
			// Builds a fresh list of system properties, where undefined ones print as "null",
			// followed by the screen size and app counters.
			ItemListScreen s = new ItemListScreen();
			s.clear();
			s.addTextItem("Platform: " + System.getProperty("microedition.platform"));
			s.addTextItem("device.model: " + System.getProperty("device.model"));
			s.addTextItem("device.name: " + System.getProperty("device.name"));
			s.addTextItem("software.version: " + System.getProperty("software.version"));
			s.addTextItem("Configuration: " + System.getProperty("microedition.configuration"));
			s.addTextItem("Profiles: " + System.getProperty("microedition.profiles"));
			s.addTextItem("Encoding: " + System.getProperty("microedition.encoding"));
			s.addTextItem("Locale: " + System.getProperty("microedition.locale"));
			s.addTextItem("Battery: " + System.getProperty("batterylevel"));
			s.addTextItem("MSISDN: " + System.getProperty("MSISDN"));
			s.addTextItem("CellID: " + System.getProperty("CellID"));
			s.addTextItem("Cell-ID: " + System.getProperty("Cell-ID"));
			s.addTextItem("Resolution: " + screenWidth + "x" + screenHeight);
			s.addTextItem("com.nokia.mid.cellid: " + System.getProperty("com.nokia.mid.cellid"));
			s.addTextItem("com.nokia.mid.memoryramfree: " + System.getProperty("com.nokia.mid.memoryramfree"));
			s.addTextItem("com.nokia.mid.batterylevel: " + System.getProperty("com.nokia.mid.batterylevel"));
			s.addTextItem("com.nokia.mid.countrycode: " + System.getProperty("com.nokia.mid.countrycode"));
			s.addTextItem("com.nokia.mid.networkavailability: " + System.getProperty("com.nokia.mid.networkavailability"));
			s.addTextItem("com.nokia.mid.networkid: " + System.getProperty("com.nokia.mid.networkid"));
			s.addTextItem("com.nokia.mid.networkid: " + System.getProperty("com.nokia.mid.networkid"));
			s.addTextItem("com.nokia.mid.imsi: " + System.getProperty("com.nokia.mid.imsi"));
			s.addTextItem("IMEI: " + System.getProperty("IMEI"));
			s.addTextItem("Alpha: " + MORANGE.instance.display.numAlphaLevels());
			s.addTextItem("FontBaseY: " + Icons.textOffset);
			s.addTextItem("TotalMemory: " + ArrayUtil.runtime.totalMemory());
			s.addTextItem("SnapshotEncodings: " + System.getProperty("video.snapshot.encodings"));
			s.addTextItem("AudioEncodings: " + System.getProperty("audio.encodings"));
			String[] stores = RecordStore.listRecordStores();
			// listRecordStores() returns null when the suite has no stores
			s.addTextItem("Stores: " + ((stores == null) ? 0 : stores.length));
			s.addTextItem("DecodedImages: " + ImageCache.size());
			WebBrowser controllerRoot;
			// The controller count is listed only when a "WebInterface" item is registered.
			if ((controllerRoot = (WebBrowser) ItemRegistry.find("WebInterface")) != null) {
				s.addTextItem("Controllers: " + controllerRoot.tabCount());
			}
			s.addHeaderItem();
			s.show();
		} else if (c == exitCommand) {
			MORANGE.instance.destroyApp(true);
		} else {
			return false;
		}
		
		return true;
	}

	public final void goBack() {
		closeBase();
	}

	public static boolean isConsoleShown() {
		// True when either the console itself or its custom log list is the current screen; the
		// null check guards only the second comparison.
		return (Screen.display.currentScreen == MORANGE.instance.console) || ((MORANGE.instance.console != null) && (Screen.display.currentScreen == MORANGE.instance.console.logScreen));
	}

	public final byte[] readBytes(int length1, int length2) {
		return null;
	}

	public final void writeBytes(String filename, byte[] bytes) {
		// Only the name and size are logged; a null array counts as 0 bytes.
		logLine("Filename: " + filename);
		logLine("FileBytes: " + ((bytes == null) ? 0 : bytes.length));
	}

}
