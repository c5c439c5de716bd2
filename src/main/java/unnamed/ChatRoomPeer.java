/*
 * One member of a chat room, shown in the room member list. String slot 0 holds the user id, slot
 * 1 the nickname, and byte slot 0 a nonzero online flag, filled either from constructor arguments
 * or from a stream. Peers sort by display name and match by user id, and readEntries fills an
 * optional per-member menu that ends with a shared Cancel entry.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRoomPeer extends Item
{ public byte getPeerType() { return 2; }
  /**
   * Shared placeholder for "no menu entries"; readEntries swaps in its own Vector before adding,
   * so this one is never filled.
   */
  private static final Vector EMPTY_LIST = new Vector();
  public final byte getKind() { return 1;}
  public Vector entries;
  private static final MenuCommand cancelEntry;

  public ChatRoomPeer(InputStream stream)
  { this(stream, RoomMemberList.getInstance()); }

  private ChatRoomPeer(InputStream stream, ItemListScreen parent)
  { super(parent);
    entries = EMPTY_LIST;
    loadFromStream(stream);
  }

  public ChatRoomPeer(String user, String nickname)
  { super(RoomMemberList.getInstance());
    entries = EMPTY_LIST;
    setString((byte)0, user);
    setString((byte)1, nickname);
    setByte((byte)0, (byte)1);
  }

  private boolean isOnline()
  { return getByte((byte)0) != 0; }

  /**
   * An empty nickname falls back to the user id with the app's own domain suffix, and then the
   * default domain suffix, stripped.
   */
  public String getName()
  { return StringUtils.isEmpty(getString((byte)1)) ? buildDisplayName() : getString((byte)1); }

  private String buildDisplayName()
  { return StringUtils.removeSuffix(
      StringUtils.removeSuffix(
         getString((byte) 0), MORANGE.instance.domain
      ), Strings.defaultDomain
    );
  }

  public void readEntries(InputStream stream) throws IOException
  { if (entries == EMPTY_LIST) entries = new Vector();
    else entries.removeAllElements();
    // The count is a single byte from the stream, and at end of stream read returns -1, so the
    // loop runs zero times.
    int count = stream.read();
    for (int i = 0; i < count; i++)
    { String label = StringUtils.decodeUtf8(ArrayUtil.readBytes(stream));
      String action = StringUtils.decodeUtf8(ArrayUtil.readBytes(stream));
      // Each entry keeps its position i as its id, so the chosen action can be found by index.
      entries.addElement(new MenuCommand(0, label, 1, i, action));
     }
    // With no entries the shared empty list is restored; otherwise the shared Cancel entry, with
    // id 1000, closes the menu.
    if (entries.isEmpty()) entries = EMPTY_LIST;
    else entries.addElement(cancelEntry);
  }

  private void loadFromStream(InputStream stream)
  { try
    { setString((byte)0, StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
      setString((byte)1, StringUtils.decodeUtf8(ArrayUtil.readBytes(stream)));
      // Any exception here is logged, not thrown, so a partly read peer keeps whatever slots were
      // set before the failure.
      setByte((byte)0, (byte)stream.read());
    }
    catch (Exception e)
    { MORANGE.instance.console.logLine("ChatRoomPeer.fromBytes: " + e);
    }
  }

  public int rank(Rankable other)
  { ChatRoomPeer otherPeer = (ChatRoomPeer) other;
    return StringUtils.compareIgnoreCase(getName(), otherPeer.getName());
  }

  public Image getIcon()
  { Image offline = Icons.get(Icons.chatRoom);
    // Offline members get a dimmed copy of the same chat room icon.
    return isOnline() ? Icons.get((Object) offline) : Icons.dimmed(offline);
  }

  public String getHint(int column)
  { return column == 0 ? getName() : ""; }

  public byte getSortKey()
  { return 1; }

  public boolean matchesItem(Item other)
  { if (!(other instanceof ChatRoomPeer)) return false;
    ChatRoomPeer otherPeer = (ChatRoomPeer) other;
    return StringUtils.equalsOptionalCase(otherPeer.getString((byte) 0), getString((byte) 0), true);
  }

  public boolean matchesFilter(ChatFilter filter)
  {return super.matchesFilter(filter, true);}

  static
  { 
	cancelEntry = new MenuCommand(0, Strings.get("Cancel"), 1, 1000, null);
  }
}
