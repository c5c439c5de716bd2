package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.CommunityService;
import standin.MorangeServer;

/**
 * Community chat, 1:1 (packet type 14) and in rooms (packet type 31), through the stand-in: alice works the app;
 * bob is a second client that logs in to the stand-in and sends and reads packets 14 and 31 with the app's own
 * FriendPacket and ChatRoomPacket.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
	/**
	 * The tests run in name order and share this state. Each test starts from the screen, chats
	 * and bob left by the one before.
	 */
	static MorangeServer server;
	static CommunityService community;
	static Phone.Peer bob;
	static final int ALICE = 1001, BOB = 1002;

	static Phone.Peer bob() throws Exception {
		// bob reads and sends only packet types 14 and 31.
		return new Phone.Peer(server, "bob", new int[] { 14, 31 }, new Class[] { FriendPacket.class, ChatRoomPacket.class });
	}

	/** bob sends alice a 1:1 message (14/1). */
	static void tell(int kind, byte[] data) throws Exception {
		// Header order: recipient, kind byte, payload.
		bob.send(14, new FriendPacket(), 1, new Integer(ALICE), new Byte((byte) kind), data);
	}

	static String text(Message m) {
		// The text is the last header.
		return StringUtils.decodeUtf8((byte[]) m.headers.lastElement());
	}

	@Test
	public void a_theHelloOnConnectThenAChatFromALinkTextCardAndStatusLines() throws Exception {
		server = Phone.standIn();
		community = CommunityService.install(server, "stubs/standin/community.txt");
		Phone.startOn(server, "alice");
		// bob connects only after alice's hello, then sends his own.
		Phone.waitUntil("the hello (31/1)", 30000, () -> community.isOnline("alice"));
		bob = bob();
		bob.send(31, new ChatRoomPacket(), 1);

		// Link fields are separated by tab characters.
		ItemListScreen.dispatchUrl("mochat:StartChat?userId=" + BOB + "\tname=Bobby");
		ChatForm form = (ChatForm) Phone.waitFor(ChatForm.class, 5000);
		assertEquals("Bobby", form.getTitle());
		Phone.press(Phone.FIRE); // Write
		Phone.type("hi bob");
		// Each new session first sends alice's card, which is skipped here.
		bob.await(FriendPacket.class, 1); // alice's card
		Message m = bob.await(FriendPacket.class, 1);
		// The headers are sender id, kind 0, then the text.
		assertEquals(ALICE + "/0/hi bob", m.headers.elementAt(0) + "/" + m.headers.elementAt(1) + "/" + text(m));
		assertTrue(Phone.lines(), Phone.lines().endsWith(" < hi bob"));

		tell(0, StringUtils.encodeUtf8("hello alice"));
		Phone.waitUntil("the answer", 5000, () -> Phone.lines().endsWith(" > hello alice"));
		assertEquals("the card before it renames the peer", "Bob", CommunityInterface.getInstance().findChat(BOB).name);

		// Closing bob's socket should give the offline line. A new peer and hello then give the
		// online line.
		bob.socket.close();
		Phone.waitUntil("offline line", 5000, () -> Phone.lines().endsWith(" > Bob is offline."));
		bob = bob();
		bob.send(31, new ChatRoomPacket(), 1);
		Phone.waitUntil("online line", 5000, () -> Phone.lines().endsWith(" > Bob is online."));
	}

	static boolean hasPicture(ItemListScreen form) {
		for (int i = 0; i < form.items.size(); i++)
			if (form.items.elementAt(i) instanceof PictureItem)
				return true;
		return false;
	}

	@Test
	public void b_aPictureEachWay() throws Exception {
		ChatForm form = (ChatForm) Screen.display.currentScreen;
		// Starts with the JPEG start-of-image marker FF D8. The check below shows the bytes go out
		// unchanged, as kind 2.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
		form.onCaptured(jpeg, javax.microedition.lcdui.Image.createImage(8, 8)); // what the camera hands on
		bob.await(FriendPacket.class, 1); // alice's card for the new session
		Message m = bob.await(FriendPacket.class, 1);
		assertEquals(new Byte((byte) 2), m.headers.elementAt(1));
		assertTrue(Arrays.equals(jpeg, (byte[]) m.headers.elementAt(2)));
		// Cleared so that hasPicture sees only the picture bob sends.
		form.items.removeAllElements();
		// Type 1 is TYPE_INT_RGB, written as a 4 x 4 PNG.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 4, 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		tell(2, png.toByteArray());
		Phone.waitUntil("the picture", 5000, () -> hasPicture(form));
		assertTrue(Phone.lines(), Phone.lines().endsWith(" > Received picture:"));
	}

	@Test
	public void c_theFriendsHomePageOpensInTheBrowser() throws Exception {
		// Runs on the 1:1 chat with bob left by the tests before.
		Phone.choose("User(s)");
		WebPageCanvas page = (WebPageCanvas) Phone.waitFor(WebPageCanvas.class, 5000);
		Phone.waitUntil("bob's page", 5000, () -> Phone.lines().contains("Bob is online."));
		assertEquals("mochat:ViewFriendHomepage?userId=" + BOB, page.getUrl());
	}

	/**
	 * Tab-separated fields; the password is empty.
	 */
	static final String LOBBY = "mochatroom:EnterRoom?roomId=1\troomName=Lobby\tpassword=";

	/** Bob's room packet (31) with a room id first. */
	static void room(int type, Object... rest) throws Exception {
		Vector v = new Vector(Arrays.asList(rest));
		// The room id 1 always goes first.
		v.insertElementAt(new Integer(1), 0);
		bob.send(31, new ChatRoomPacket(), type, v.toArray());
	}

	static TextLabel line(String text) {
		ItemListScreen form = (ItemListScreen) Screen.display.currentScreen;
		for (int i = 0; i < form.items.size(); i++)
			if (form.items.elementAt(i) instanceof TextLabel && text.equals(((TextLabel) form.items.elementAt(i)).text))
				return (TextLabel) form.items.elementAt(i);
		return null;
	}

	@Test
	public void d_enterARoomFromALinkOrAnInvitation() throws Exception {
		// bob enters room 1, and the 31/9 answer's first header is byte 0.
		room(9, "");
		assertEquals(new Byte((byte) 0), bob.await(ChatRoomPacket.class, 9).headers.elementAt(0));
		ItemListScreen.dispatchUrl(LOBBY);
		Phone.waitUntil("the room", 5000, () -> "Lobby".equals(Screen.display.currentScreen.getTitle()));
		Phone.waitUntil("the members", 5000, () -> Phone.lines().endsWith("Users in this chatroom: Bob, Alice"));
		assertTrue(Phone.lines(), Phone.lines().contains(". Entered at: "));
		assertEquals("the topic in the room's colour (31/44)", 0xCC0000, line("Welcome to the Lobby").textColor);
		assertEquals("Alice", ((ChatRoomPeer) bob.await(ChatRoomPacket.class, 18).headers.elementAt(1)).getName());

		// Backroom with password x is refused. Its window asks to close, and the room stays empty.
		ItemListScreen.dispatchUrl("mochatroom:EnterRoom?roomId=2\troomName=Backroom\tpassword=x");
		Phone.waitUntil("the other room", 5000, () -> "Backroom".equals(Screen.display.currentScreen.getTitle()));
		ChatForm refused = (ChatForm) Screen.display.currentScreen;
		Phone.waitUntil("the refusal", 5000, () -> refused.closeRequested);
		assertEquals("[]", community.membersOf(2).toString());
		Phone.press(Phone.SOFT_RIGHT); // the refused room's window is left on closing
		Phone.waitUntil("the lobby", 5000, () -> "Lobby".equals(Screen.display.currentScreen.getTitle()));
		// An invitation joins alice; the window opens as the last session while Lobby stays on
		// screen.
		community.invite("alice", 2); // 31/45
		Phone.waitUntil("alice in the back room", 5000, () -> community.membersOf(2).contains("alice"));
		ChatListScreen chats = ChatListScreen.getInstance();
		Phone.waitUntil("its window", 3000, () -> "Backroom".equals(chats.getSession(chats.getSessionCount() - 1).chatView.getTitle()));
		assertEquals("opened behind", "Lobby", Screen.display.currentScreen.getTitle());
	}

	@Test
	public void e_roomTrafficMessagesEnteredAndLeft() throws Exception {
		room(12, "", new Byte((byte) 0), new Byte((byte) 0), StringUtils.encodeUtf8("hello room"));
		Phone.waitUntil("bob's line", 5000, () -> Phone.lines().endsWith(" Bob > hello room"));
		Phone.press(Phone.FIRE); // Write
		Phone.type("hi all");
		// alice's room line reaches bob as 31/17, with her name in header 1.
		Message m = bob.await(ChatRoomPacket.class, 17);
		assertEquals("alice: hi all", m.headers.elementAt(1) + ": " + text(m));
		// 31/10 takes bob out of the room; 31/9 brings him back.
		room(10);
		Phone.waitUntil("left", 5000, () -> Phone.lines().endsWith(". Bob has left."));
		room(9, "");
		Phone.waitUntil("entered", 5000, () -> Phone.lines().endsWith(". Bob has entered."));
	}

	@Test
	public void f_theMemberListAndAMembersMenu() throws Exception {
		Phone.choose("User(s)");
		RoomMemberList list = (RoomMemberList) Phone.waitFor(RoomMemberList.class, 3000);
		assertEquals("Lobby", list.getTitle());
		assertEquals(2, list.items.size());
		// Steps down until Bob's entry is selected; the list holds the two members.
		while (!(list.getSelectedItem() instanceof ChatRoomPeer) || !"Bob".equals(((ChatRoomPeer) list.getSelectedItem()).getName()))
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Dialog menu = list.panel;
		assertEquals("Bob", menu.message);
		assertEquals("Chat with Bob", ((Command) menu.buttons.elementAt(menu.selectedIndex)).getLabel());
		Phone.press(Phone.FIRE);
		// The 1:1 window with bob keeps the title it was opened with.
		Phone.waitUntil("the chat with bob", 3000, () -> "Bobby".equals(Screen.display.currentScreen.getTitle()));
	}

	@Test
	public void g_endChatLeavesTheRoomAndClosesItsWebTab() throws Exception {
		ItemListScreen.dispatchUrl(LOBBY);
		Phone.waitUntil("the room", 5000, () -> "Lobby".equals(Screen.display.currentScreen.getTitle()));
		Phone.choose("Room page");
		Phone.waitFor(WebPageCanvas.class, 5000);
		// Counted after the room page has opened, so End chat is expected to close that tab, send
		// leave (31/19) and leave only bob in room 1.
		int tabs = WebInterface.instance.tabCount();
		ItemListScreen.dispatchUrl(LOBBY);
		Phone.waitUntil("the room", 5000, () -> "Lobby".equals(Screen.display.currentScreen.getTitle()));
		Phone.choose("End chat");
		assertEquals(tabs - 1, WebInterface.instance.tabCount());
		assertEquals("alice", ((ChatRoomPeer) bob.await(ChatRoomPacket.class, 19).headers.elementAt(1)).getString((byte) 0));
		assertEquals("[bob]", community.membersOf(1).toString());
	}
}
