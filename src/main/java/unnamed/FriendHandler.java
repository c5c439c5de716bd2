/*
 * Singleton that serves as the PacketProcessor for dispatcher type 14 and handles friend and chat
 * traffic. getInstance creates it, which sets instance, initializes CommunityInterface and
 * ChatRoomManager, and registers the handler with the dispatcher; release undoes these steps and
 * clears instance. Incoming bytes are parsed by readValue into a FriendPacket, and putValue then
 * routes chat data to handleChatPacket or copies status updates onto known users. sendMessage
 * sends outgoing FriendPackets on the same type 14.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendHandler implements StatusListener, PacketProcessor {

  public static FriendHandler instance;

  private FriendHandler() {
    // Assigned first, so instance is already non-null while the services below start up.
    FriendHandler.instance = this;

    CommunityInterface.initialize();
    ChatRoomManager.create();

    MORANGE.instance.connectionManager.dispatcher.registerProcessor(14, this);
  }

  /**
   * Returns the released handler, or null when none exists. The dispatcher removes its mapping
   * only if type 14 still points at this instance.
   */
  public static StatusListener release() {
    if (instance == null) {
      return null;
    }
  
    CommunityInterface.unregister();
    ChatRoomManager.unregister();

    MORANGE.instance.connectionManager.dispatcher.unregisterProcessor(14, instance);

    StatusListener page = instance;
    instance = null;

    return page;
  }

  public static synchronized FriendHandler getInstance() {
    if (instance == null) {
      new FriendHandler();
    }
    return instance;
  }

  public void onShow() {
    ChatRoomManager.getInstance().sendHello();
  }

  public void onHide() {
  }

  public void onBack() {
  }

  public void log(String message) {
  }

  public void onClose() {
  }

  /**
   * Sends the packet as a type 14 request under the given request id, with the given retry value.
   */
  public static void sendMessage(byte type, Vector payload, String id, int retry) {
    Message msg = new FriendPacket().setTypeAndPayload(type, payload);

    MORANGE.instance.connectionManager.sendRequest(id, 14, retry, msg,
        null);
  }

  public Message readValue(int type, InputStream in) throws IOException {
    return new FriendPacket().readFrom(in);
  }

  /**
   * Payload layout: [0] Integer thread id, [1] Byte kind, [2] byte[] data. Kind 3 carries a UTF-8
   * name; it adds a new ChatUser with status 1 or merges that user into the existing session.
   * Other kinds need both a known session and a registered ChatInterface. Kind 0 appends decoded
   * text and kind 2 adds a decoded picture; any other kind is ignored.
   */
  private static void handleChatPacket(Vector payload) {
    if (payload.isEmpty()) {
      return;
    }

    Integer threadIdObj = (Integer) payload.elementAt(0);
    ChatUser session = CommunityInterface.getInstance().findChat(threadIdObj.intValue());
    Byte kindObj = (Byte) payload.elementAt(1);
    byte kind = kindObj.byteValue();

    byte[] data = (byte[]) payload.elementAt(2);

    if (kind == 3) {
      String name = StringUtils.decodeUtf8(data);
      ChatUser temp = new ChatUser(name);
      temp.status = 1;
      
      if (session == null) {
        CommunityInterface.getInstance().addChat(temp);
      } else {
        session.merge(temp);
      }
    } else {
      ChatInterface chatService;
  
      if (session != null && (chatService = (ChatInterface) ItemRegistry.find("ChatInterface")) != null) {
        if (session.chatHandle == null) {
           CommunityInterface.getInstance().openChat(session, false);
        }

        // chatHandle is checked again after openChat; if it is still null, nothing is shown.
        if (session.chatHandle != null) {
          switch (kind) {
          case 0:
            String status = StringUtils.decodeUtf8(data);
            chatService.addIncomingLine(session.chatHandle, status);
            break;
          case 2:   // chanege img of a chat
            Image picture = ImageCodec.decode(data, 0, data.length);
            chatService.addPicture(session.chatHandle, picture, data, true);
            break;
          }
        }
      }
    }
  }

  /**
   * Does nothing unless ArrayUtil.isValidFor accepts the message for the current screen. It then
   * removes the request attribute stored under id before handling. Type 9 copies the new status
   * onto a known ChatUser and, if that user's chat is open, echoes the user's display text into
   * it. Errors, including cast failures, are logged.
   */
  public void putValue(String id, Message msg) {
    if (!ArrayUtil.isValidFor(msg, Screen.display.currentScreen)) {
      return;
    }

    try {
      FriendPacket record = (FriendPacket) msg;
      MORANGE.instance.connectionManager.removeAttribute(id);

      Vector payload = record.headers;
      switch (record.type) {
      case 1:
        handleChatPacket(payload);
        break;
      case 9:
        ChatUser comm = (ChatUser) payload.firstElement();
        ChatUser existing = CommunityInterface.getInstance().findChat(comm.userId);

        if (existing != null) {
          existing.status = comm.status;
          Object handle = existing.chatHandle;

          if (handle != null) {
            ChatInterface chatService = (ChatInterface) ItemRegistry.find("ChatInterface");
            if (chatService != null) {
              chatService.addIncomingLine(handle, existing.getDisplayText());
            }
          }
        }
        break;
      }
    } catch (Exception e) {
      MORANGE.instance.console.logLine("processFriend: " + e);
    }
  }
}
