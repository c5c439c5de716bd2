package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.FileService;
import standin.MorangeServer;

/** Files for an unpaid account (bob): the roots show, opening is refused; and the rules of the root list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesUnpaidTest {
	@Test
	public void a_anUnpaidAccountSeesTheRootButOpensNothing() throws Exception {
		// A fresh server and app start of its own; bob is never made premium.
		MorangeServer server = Phone.standIn();
		server.register(FileService.TYPE, new FileService(new File("stubs/standin/files")));
		Phone.startOn(server, "bob", "C", "home;web;files");
		Phone.waitUntil("the login", 30000, () -> Main.MORANGE.instance != null
				&& Main.MORANGE.instance.connectionManager != null && Main.MORANGE.instance.connectionManager.state == 1);
		ItemListScreen.dispatchUrl("mofiles:");
		FileBrowser browser = (FileBrowser) Phone.waitFor(FileBrowser.class, 5000);
		FilesTest.waitForNames("[MoSpace]");
		FilesTest.open("MoSpace");
		// Opening MoSpace is refused: the title and the list stay at the root.
		assertEquals("Files", browser.getTitle());
		assertEquals("[MoSpace]", FilesTest.names().toString());
	}

	/**
	 * Writes one root the way the file reply carries it: alias, user, computer and path, each as
	 * writeBytes writes it; a null path is written as length -1.
	 */
	static void writeRoot(ByteArrayOutputStream out, String alias, String user, String computer, String path)
			throws Exception {
		ArrayUtil.writeBytes(out, alias.getBytes("UTF-8"));
		ArrayUtil.writeBytes(out, user.getBytes("UTF-8"));
		ArrayUtil.writeBytes(out, computer.getBytes("UTF-8"));
		if (path == null)
			ArrayUtil.writeInt(out, -1);
		else
			ArrayUtil.writeBytes(out, path.getBytes("UTF-8"));
	}

	@Test
	public void b_theRootListTellsMineFromOthersAndStorageFromComputers() throws Exception {
		ByteArrayOutputStream roots = new ByteArrayOutputStream(), reply = new ByteArrayOutputStream();
		writeRoot(roots, "MoSpace", "BOB", "", null); // the user's own online storage
		writeRoot(roots, "", "carol", "pc1", "C:/Shared"); // a folder of another user's computer
		ArrayUtil.writeBytes(reply, "ls -root".getBytes("UTF-8"));
		ArrayUtil.writeBytes(reply, roots.toByteArray());
		// Read as a reply of type 6, the file packet: the command, then the list of roots.
		FileCommand r = new FileCommand(6, new ByteArrayInputStream(reply.toByteArray()));
		FileItem mine = (FileItem) r.headers.elementAt(0), other = (FileItem) r.headers.elementAt(1);
		assertTrue(mine.getBool((byte) 0) && mine.isFolder() && mine.isParentEntry()); // "." = mine: delete allowed
		assertEquals("BOB", mine.getString((byte) 4)); // no computer name: the user's
		// 1 for the root with no computer and no path.
		assertEquals(1, mine.getPathKind());
		assertEquals("C:/Shared", other.getString((byte) 0)); // no alias: the path
		assertEquals("carol", other.getString((byte) 3));
		assertFalse(other.getBool((byte) 0) || other.isParentEntry());
		assertEquals(2, other.getPathKind()); // not requested from the server
	}
}
