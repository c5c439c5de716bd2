/*
 * Menu entries that carry a label, a tag, a kind and an optional sorted list of child commands,
 * built either directly or from a server byte stream. readCommands reads a one-byte count and
 * builds that many entries, each parsing its own tagged fields through readTag. A tag-2 field
 * reads a nested list into subCommands by the same path. getIcon prefers an icon set explicitly
 * and otherwise picks a shared icon by kind.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuCommand extends Command implements PacketHandler {
  public String label;
  public Object tag = null;
  public int kind = 0;
  public Vector subCommands;
  public Image icon;
  public ItemListScreen owner;

  /**
   * Shared kind-4 Cancel entry with priority value 10000 and no tag.
   */
  public static final MenuCommand cancelCommand = new MenuCommand(4, Strings.get("Cancel"), Command.SCREEN, 10000, null);

  public MenuCommand(int kind, String name, int commandType, int priority, Object tagBase) {
    super(name, commandType, priority);
    this.label = name;
    this.kind = kind;
    this.tag = tagBase;
  }

  /**
   * Creates the child list on first use and keeps it ordered through Screen.addCommandSorted;
   * synchronized with the clear and query methods.
   */
  public final synchronized void addSubCommand(Command command) {
    if (subCommands == null) {
      subCommands = new Vector();
    }
    Screen.addCommandSorted(subCommands, command);
  }

  public final synchronized void clearSubCommands() {
    if (subCommands != null) {
      subCommands.removeAllElements();
    }
  }

  public final synchronized boolean hasSubCommands() {
    return (subCommands != null && !subCommands.isEmpty());
  }

  /**
   * Overrides Command.getLabel, so the static helpers below see the label field, which readTag can
   * replace after construction.
   */
  public final String getLabel() {
    return label;
  }

  public final Image getIcon() {
    if (icon != null) {
      return icon;
    }

    // Kinds 1, 2 and 7 share one icon and kinds 3 to 5 another; any other kind, including the
    // default 0, gets Icons.defaultImage.
    switch (kind) {
      case 1:
      case 2:
      case 7: {
        return Icons.get(Icons.iconKeyGroupA);
      }
      case 3:
      case 4:
      case 5: {
        return Icons.get(Icons.iconKeyGroupB);
      }
    }

    return Icons.defaultImage;
  }

  public static boolean isDashSeparator(Command command) {
    return (command != null && "-".equals(command.getLabel()));
  }

  /**
   * Unlike hasSubCommands, this is true for a list that exists but has been cleared.
   */
  public static boolean hasChildren(Command command) {
    return (command instanceof MenuCommand && ((MenuCommand) command).subCommands != null);
  }

  /**
   * A null target returns without reading, leaving the stream unconsumed. The count is one
   * unsigned byte (at most 255), and -1 at end of stream adds nothing; entry i gets priority
   * basePriority + i.
   */
  public static void readCommands(ItemListScreen owner, InputStream inputStream, Vector targetVector, int basePriority) throws IOException {
    if (targetVector == null) return;

    int commandCount = inputStream.read();
    for (int i = 0; i < commandCount; ++i) {
      targetVector.addElement(new MenuCommand(owner, basePriority + i, inputStream));
    }
  }

  /**
   * Starts with an empty label and command type 1; the real label arrives through readTag while
   * the fields are parsed with this object as handler.
   */
  private MenuCommand(ItemListScreen owner, int priority, InputStream inputStream) throws IOException {
    super("", 1, priority);
    this.owner = owner;
    ArrayUtil.readTags(inputStream, this);
  }

  public final void readTag(byte fieldTag, byte[] value) throws IOException {
    switch (fieldTag) {
      case 1: {
        // Tag 1 holds a widget that is kept as the tag and whose value becomes the label.
        WidgetBase widget = WidgetBase.readFrom(owner, new ByteArrayInputStream(value));
        tag = widget;
        label = widget.getValue();
        break;
      }
      case 2: {
        // Tag 2 holds a nested list whose priorities count up from this entry's own; unknown tags
        // are ignored.
        Vector subCommandsVector = new Vector();
        MenuCommand.readCommands(owner, new ByteArrayInputStream(value), subCommandsVector, getPriority());
        for (int i = 0; i < subCommandsVector.size(); ++i) {
          addSubCommand((Command) subCommandsVector.elementAt(i));
        }
        break;
      }
    }
  }

}
