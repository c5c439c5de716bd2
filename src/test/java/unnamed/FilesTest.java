package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.FileService;
import standin.MorangeServer;

/**
 * Files, as a premium user (alice) works them: the online storage of the stand-in (packet type 6) in the file
 * browser, opening, downloading to the phone's own files (MicroEmulator's FileConnection on a temporary folder),
 * deleting, picking a phone file, and files as e-mail attachments.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {
	/**
	 * Shared by the tests, which run in name order, and each starts on the screen the one before
	 * it left; browser is set in a_.
	 */
	static MorangeServer server;
	static FileService storage;
	static File home, phoneC;
	static FileBrowser browser;

	@BeforeClass
	public static void start() throws Exception {
		// A new folder on each run, so the phone's c/ starts empty: d_ expects exactly two files
		// in it.
		File tmp = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", tmp.getPath()); // MicroEmulator's file system: <user.home>/.microemulator/filesystem
		phoneC = new File(tmp, ".microemulator/filesystem/c");
		server = Phone.standIn();
		// The tests change alice's folder (new.txt, deletions), while f_ still reads park.jpg from
		// the stubs folder after e_ has deleted it from here.
		storage = new FileService(new File("stubs/standin/files"));
		server.register(FileService.TYPE, storage);
		home = storage.folderOf("alice");
		// Premium: without it, opening is refused, as FilesUnpaidTest shows.
		server.setPremium("alice", true);
		Phone.startOn(server, "alice", "C", "home;web;email;files"); // no address book: the composer opens without a recipient
		// No test may dispatch a URL before the login.
		Phone.waitUntil("the login", 30000, () -> Main.MORANGE.instance != null
				&& Main.MORANGE.instance.connectionManager != null && Main.MORANGE.instance.connectionManager.state == 1);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * The rows as shown: a file's name, a phone folder's path, or ".." for the row with no data.
	 */
	static Vector names() {
		Vector v = new Vector();
		ItemListScreen l = (ItemListScreen) Screen.display.currentScreen;
		for (int i = 0; i < l.items.size(); i++) {
			Object o = l.items.elementAt(i);
			v.addElement(o instanceof FileItem ? ((FileItem) o).getString((byte) 1)
					: ((WidgetBase) o).getData() == null ? ".." : ((PathEntry) ((WidgetBase) o).getData()).path);
		}
		return v;
	}

	/**
	 * Lists fill in only after the reply, so they are polled; on failure the message adds the
	 * names then shown.
	 */
	static void waitForNames(final String list) throws Exception {
		try {
			Phone.waitUntil(list, 5000, () -> names().toString().equals(list));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " " + names());
		}
	}

	/** Moves the selection to the row of that name. */
	static void select(String name) throws Exception {
		ItemListScreen l = (ItemListScreen) Screen.display.currentScreen;
		int i = names().indexOf(name);
		assertTrue(name, i >= 0);
		while (l.selectedIndex > i)
			Phone.press(Phone.UP);
		while (l.selectedIndex < i)
			Phone.press(Phone.DOWN);
	}

	static void open(String name) throws Exception {
		select(name);
		Phone.press(Phone.FIRE);
	}

	static String labels() {
		// The labels of the current screen's menu commands, in menu order.
		Vector v = new Vector(), commands = Screen.display.currentScreen.getMenuItems();
		for (int i = 0; i < commands.size(); i++)
			v.addElement(((Command) commands.elementAt(i)).getLabel());
		return v.toString();
	}

	static String panelText() {
		Screen s = Screen.display.currentScreen;
		// Empty when no panel shows, so the startsWith and equals checks fail instead of throwing.
		return s.hasPanel() ? s.panel.message : "";
	}

	@Test
	public void a_filesShowTheRootWithItsQuota() throws Exception {
		ItemListScreen.dispatchUrl("mofiles:"); // as the home page's Files link
		browser = (FileBrowser) Phone.waitFor(FileBrowser.class, 5000);
		waitForNames("[MoSpace]");
		// The quota arrives after the root row, so Properties is chosen only once field 5 is set.
		Phone.waitUntil("the quota", 5000, () -> ((FileItem) browser.items.elementAt(0)).getInt((byte) 5) != 0);
		Phone.choose("Properties");
		// The free space counts every file in alice's folder: the quota minus the sizes of the
		// five files.
		long free = FileService.QUOTA - (new File(home, "readme.txt").length() + new File(home, "docs/notes.txt").length()
				+ new File(home, "docs/meeting.txt").length() + new File(home, "pictures/sunset.png").length()
				+ new File(home, "pictures/park.jpg").length());
		assertTrue(panelText(), panelText().indexOf("Free space: " + free + " bytes") >= 0);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void b_foldersOpenGoUpRefreshAndGoToTheRoot() throws Exception {
		open("MoSpace");
		waitForNames("[.., docs, pictures, readme.txt]"); // "..", folders, then files, by name
		open("docs");
		waitForNames("[.., meeting.txt, notes.txt]");
		// Below the root, the title is the path from the root.
		assertEquals("MoSpace/docs", browser.getTitle());
		select("notes.txt");
		Phone.choose("Properties");
		assertTrue(panelText(), panelText().startsWith("Name: notes.txt\nType: File\nSize: "
				+ new File(home, "docs/notes.txt").length() + " bytes\nLast modified: "));
		Phone.press(Phone.FIRE);
		open("..");
		waitForNames("[.., docs, pictures, readme.txt]");
		// Written straight into the storage, so the list shows it only after a refresh.
		Files.write(new File(home, "new.txt").toPath(), "new".getBytes());
		Phone.choose("More", "Refresh list");
		waitForNames("[.., docs, pictures, new.txt, readme.txt]");
		Phone.choose("More", "Goto root");
		waitForNames("[MoSpace]");
		// Reopening from the root fetches the folder again, and new.txt is still there.
		open("MoSpace");
		waitForNames("[.., docs, pictures, new.txt, readme.txt]");
		open("..");
		waitForNames("[MoSpace]");
		assertEquals("Files", browser.getTitle());
	}

	@Test
	public void c_aTextFileShowsItsTextAnImageTheImage() throws Exception {
		open("MoSpace");
		waitForNames("[.., docs, pictures, new.txt, readme.txt]");
		open("readme.txt");
		FileScreen text = (FileScreen) Phone.waitFor(FileScreen.class, 5000);
		assertEquals(new String(Files.readAllBytes(new File(home, "readme.txt").toPath()), "UTF-8"),
				((TextLabel) text.items.elementAt(0)).text);
		// The menu of a file opened on its own screen; the chooser's menu in g_ differs.
		assertEquals("[Download, Send by Email, Properties, Delete, Back]", labels());
		Phone.press(Phone.SOFT_RIGHT); // Back
		Phone.waitFor(FileBrowser.class, 5000);
		open("pictures");
		waitForNames("[.., park.jpg, sunset.png]");
		open("sunset.png");
		FileScreen image = (FileScreen) Phone.waitFor(FileScreen.class, 5000);
		javax.microedition.lcdui.Image shown = ((ImageWidget) image.items.elementAt(0)).image;
		// The picture must fit the screen and keep a 4:3 width to height, e.g. 160x120.
		assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() <= Screen.screenWidth
				&& shown.getHeight() <= Screen.screenHeight && shown.getWidth() * 3 == shown.getHeight() * 4);
	}

	@Test
	public void d_downloadSavesTheFileInAPhoneFolderUnderAFreeName() throws Exception {
		byte[] original = Files.readAllBytes(new File(home, "pictures/sunset.png").toPath());
		Phone.choose("Download"); // from the image's screen
		Phone.waitFor(LocalFilesScreen.class, 5000);
		waitForNames("[c/, e/]"); // the phone's roots: folders only
		open("c/");
		// c/ starts empty, so only ".." shows.
		waitForNames("[..]");
		Phone.choose("OK");
		Phone.waitUntil("the download", 10000, () -> panelText().startsWith("File saved at:\n"));
		// The panel gives the folder the file was saved in, not the file's name.
		assertEquals("File saved at:\n/c/", panelText());
		assertArrayEquals(original, Files.readAllBytes(new File(phoneC, "sunset.png").toPath()));
		Phone.press(Phone.FIRE);
		Phone.waitFor(FileBrowser.class, 5000);
		Phone.choose("Download"); // again, from the list: the last phone folder (c/) is open; the name is taken
		waitForNames("[..]");
		Phone.choose("OK");
		Phone.waitUntil("the second download", 10000, () -> panelText().startsWith("File saved at:\n"));
		String[] saved = phoneC.list();
		java.util.Arrays.sort(saved);
		// Two files: the first download is kept and not overwritten.
		assertEquals(2, saved.length);
		// After the sort the new name comes first, since '(' sorts before '.'.
		assertTrue(java.util.Arrays.toString(saved), saved[0].matches("sunset\\(.+\\)\\.png"));
		assertArrayEquals(original, Files.readAllBytes(new File(phoneC, saved[0]).toPath()));
		Phone.press(Phone.FIRE);
	}

	@Test
	public void e_deleteAFileFromItsScreenAndCheckedFoldersFromTheList() throws Exception {
		// d_ left the browser in pictures.
		Phone.waitFor(FileBrowser.class, 5000);
		waitForNames("[.., park.jpg, sunset.png]");
		open("park.jpg");
		Phone.waitFor(FileScreen.class, 5000);
		Phone.choose("Delete");
		assertEquals("Confirm to delete?", panelText());
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor(FileBrowser.class, 5000);
		waitForNames("[.., sunset.png]");
		// The row goes at once; the file's removal from the storage is waited for apart.
		Phone.waitUntil("the removal", 5000, () -> !new File(home, "pictures/park.jpg").exists());
		open("..");
		waitForNames("[.., docs, pictures, new.txt, readme.txt]");
		Phone.choose("More", "Delete"); // checkboxes
		select("docs");
		// In this mode FIRE checks the row instead of opening it.
		Phone.press(Phone.FIRE);
		select("new.txt");
		Phone.press(Phone.FIRE);
		Phone.choose("Delete");
		Phone.press(Phone.FIRE); // Yes
		// A checked folder goes with its contents: docs held two files.
		waitForNames("[.., pictures, readme.txt]");
		Phone.waitUntil("the removal", 5000, () -> !new File(home, "docs").exists() && !new File(home, "new.txt").exists());
	}

	@Test
	public void f_aPhonePictureIsPreviewedAndHandedOver() throws Exception {
		// From the stubs folder, since e_ deleted park.jpg from alice's folder.
		byte[] photo = Files.readAllBytes(new File("stubs/standin/files/alice/pictures/park.jpg").toPath());
		Files.write(new File(phoneC, "photo.jpg").toPath(), photo);
		final Object[] chosen = new Object[2];
		FileConnectionProvider.getProvider().chooseFile(new ByteArrayStore() { // as a picture's receiver
			public void writeBytes(String name, byte[] data) {
				chosen[0] = name;
				chosen[1] = data;
			}

			public byte[] readBytes(int offset, int length) {
				return null;
			}
		}, new String[] {".jpg"});
		Phone.waitFor(LocalFilesScreen.class, 5000);
		waitForNames("[.., photo.jpg]"); // the last folder, c/: folders and .jpg files only
		open("photo.jpg");
		// The preview is a plain ItemListScreen, not a LocalFilesScreen, with the image as its
		// second item.
		Phone.waitUntil("the preview", 5000, () -> Screen.display.currentScreen.getClass() == ItemListScreen.class
				&& ((ItemListScreen) Screen.display.currentScreen).items.elementAt(1) instanceof ImageWidget);
		// Use file hands the name and the bytes to the store's writeBytes.
		Phone.choose("Use file");
		assertEquals("photo.jpg", chosen[0]);
		assertArrayEquals(photo, (byte[]) chosen[1]);
	}

	/**
	 * The text of the first label that starts with "Attachments", or null when there is none.
	 */
	static String attachments(ItemListScreen compose) {
		for (int i = 0; i < compose.items.size(); i++)
			if (compose.items.elementAt(i) instanceof TextLabel
					&& String.valueOf(((TextLabel) compose.items.elementAt(i)).text).startsWith("Attachments"))
				return ((TextLabel) compose.items.elementAt(i)).text;
		return null;
	}

	@Test
	public void g_aFileIsSentByEmailAndAttachedFromTheChooser() throws Exception {
		Phone.waitFor(FileBrowser.class, 5000);
		waitForNames("[.., pictures, readme.txt]");
		select("readme.txt");
		Phone.choose("Send by Email");
		ItemListScreen compose = (ItemListScreen) Phone.waitFor(ComposeEmailScreen.class, 5000);
		// The file the composer was opened from is already attached.
		assertEquals("Attachments: readme.txt", attachments(compose));
		Phone.choose("Add attachment"); // the online files, to pick a file
		Phone.waitFor(FileBrowser.class, 5000);
		assertEquals("[Select, Open, Download, -, More, Search, Back]", labels()); // on a file; no Delete
		Phone.press(Phone.SOFT_RIGHT); // Back: the chooser left without a pick
		// Back returns to the same composer, with its attachments unchanged.
		Phone.waitUntil("the composer", 5000, () -> Screen.display.currentScreen == compose);
		ItemListScreen.dispatchUrl("mofiles:"); // Files, as the home page opens them: not the chooser
		Phone.waitFor(FileBrowser.class, 5000);
		// Outside the chooser, a file's menu offers Send by Email again.
		assertTrue(labels(), labels().contains("Send by Email"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("the composer", 5000, () -> Screen.display.currentScreen == compose);
		Phone.choose("Add attachment");
		Phone.waitFor(FileBrowser.class, 5000);
		select("pictures");
		assertEquals("[Open, -, More, Search, Back]", labels()); // a folder is not picked: it opens
		Phone.press(Phone.FIRE);
		waitForNames("[.., sunset.png]");
		// In the chooser, opening a file picks it and returns; the names are joined by ';'.
		open("sunset.png");
		Phone.waitUntil("the composer", 5000, () -> Screen.display.currentScreen == compose);
		assertEquals("Attachments: readme.txt;sunset.png", attachments(compose));
	}

	@Test
	public void h_aFileGoneFromTheStorageCannotBeOpened() throws Exception {
		Phone.press(Phone.SOFT_RIGHT); // leave the composer
		Phone.waitFor(FileBrowser.class, 5000); // in pictures, where the chooser was left
		// Deleted behind the list, so the row stays, but opening it fails.
		new File(home, "pictures/sunset.png").delete();
		open("sunset.png");
		Phone.waitUntil("the refusal", 5000, () -> "Cannot open file.".equals(panelText()));
	}
}
