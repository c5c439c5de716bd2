/*
 * Singleton list screen of stored web bookmarks, whose items are loaded by index as WebBookmark
 * records. The Edit command opens a BookmarkEditForm on the selected entry, and opening an item
 * sends its URL to the browser screen. saveBookmark is the shared path that either appends a
 * bookmark or updates a matching one, and hiding the screen drops each bookmark's cached icon
 * bytes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class BookmarkList extends RecordList
{ public static BookmarkList instance;
  private static Command editCommand;

  /**
   * The constructor stores itself in instance, so the result of new here does not need to be kept,
   * and synchronized stops two threads from building two lists.
   */
  public static synchronized BookmarkList getInstance()
  { if (instance == null)
    {new BookmarkList();}
    return instance;
  }

  private BookmarkList()
  { super(Strings.get("Bookmarks"), -1);
    instance = this;
    // The priority is one above the Add command's, so sorted menus place Edit right after Add.
    editCommand = new Command(Strings.get("Edit"), 1, addCommand.getPriority() + 1);
  }

  public Item loadItem(int index)
  {return new WebBookmark(index);}

  public boolean handleCommand(Command command)
  { boolean result = false;
    if (command == editCommand)
    { (new BookmarkEditForm()).setBookmark((WebBookmark)getSelectedEntry());
      result = true;
    }
    return result;
  }

  public void addCommands(Vector commands)
  { if (getSelectedEntry()!=null)
      addCommandSorted(commands, editCommand);
  }

  public void storeItem(Item item, boolean data)
  { if (item == null || !(item instanceof WebBookmark)) return;
    WebBookmark bookmark = (WebBookmark)item;
    removeFromStore(bookmark);
    removeItem((WidgetBase)bookmark);
    return;
  }

  public void onItemOpened(Item item)
  { if (!(item instanceof WebBookmark)) return;
    // The list is left first if it is on screen, so it does not stay on top of the browser opened
    // next.
    if (isCurrent())
      goBack();

    WebBookmark bookmark = (WebBookmark)item;
    BrowserScreen browser = BrowserScreen.getInstance();
    browser.openUrl(bookmark.url, true);
  }

  public void onLoad()
  {(new BookmarkEditForm()).show();}

  /**
   * findItemIn looks for an entry that matches the new bookmark. On a hit, that entry's fields are
   * overwritten and it is re-stored, then removed and re-added so the list places it again. With
   * no match, the bookmark is appended.
   */
  public static void saveBookmark(RecordList list, WebBookmark newBookmark)
  { WebBookmark existing = (WebBookmark)list.findItemIn((Item)newBookmark);
    if (existing == null)
      list.appendItem(newBookmark);
    else
    { existing.copyFrom(newBookmark);
      existing.dataChanged();
      list.addToStore((StoredRecord)existing, false);
      list.removeItem((WidgetBase)existing);
      list.addItem((Item)existing);
    }
    list.requestLayout();
    return;
  }

  public void onHide()
  { super.onHide();
    synchronized(items)
    { for(int i = 0; i < items.size(); i++)
      { ((WebBookmark)items.elementAt(i)).clearIconBytes();
      }
    }
    return;
  }
}
