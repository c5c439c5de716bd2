/*
 * Edit form for one web bookmark, with title and URL text fields and a homepage checkbox.
 * setBookmark fills the fields from an existing bookmark and shows the form. When the OK command
 * arrives, commitEdits builds a fresh WebBookmark from the fields and passes it to
 * BookmarkList.saveBookmark, and then the form goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class BookmarkEditForm extends ItemListScreen implements ComposeHost
{ public WebBookmark bookmark;
  private LabeledTextField titleField;
  private LabeledTextField urlField;
  private CheckBoxItem showInHomepage;

  public BookmarkEditForm()
    { super(Strings.get("Edit Bookmark"), null, false);
      titleField = (LabeledTextField)addItem(new LabeledTextField(this, Strings.get("Title"), null, "", 100, 0, false, -1));
      // Constraint 4 is the MIDP TextField.URL input mode, and the field starts with the scheme
      // prefix so only the rest has to be typed.
      urlField = (LabeledTextField)addItem(new LabeledTextField(this, Strings.get("URL"), null, "http://", 100, 4, false, -1));
      showInHomepage = (CheckBoxItem)addItem(new CheckBoxItem(this, Strings.get("Show in homepage"), false));
      insertMarkers();
    }

    public void setBookmark(WebBookmark value)
    { bookmark = value;
      BookmarkList.getInstance().notifyAdded((StoredRecord)bookmark);
      titleField.setText(bookmark.title);
      urlField.setText(bookmark.url);
      showInHomepage.checked = bookmark.pinned;
      show();
    }

    /**
     * A new WebBookmark is always built rather than editing the old one in place. When editing,
     * the old icon data is carried over, and saveBookmark matches the new bookmark against
     * existing entries to decide between replacing and appending.
     */
    private void commitEdits()
    { BookmarkList.saveBookmark(
        BookmarkList.getInstance(),
        new WebBookmark(
          urlField.getText(),
          titleField.getText(),
          bookmark == null ? null : bookmark.iconBytes,
          bookmark == null ? null : bookmark.icon,
          System.currentTimeMillis(),
          showInHomepage.checked));
      return;
    }

    public void addCommands(Vector commands)
      {addCommandSorted(commands, okCommand);}

    public boolean handleCommand(Command cmd)
      { if (cmd == okCommand)
        { commitEdits();
          goBack();
          return true;
        }
        return false;
      }
}
