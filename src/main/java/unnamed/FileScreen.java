/*
 * Shows one file and offers email, download, properties and delete actions on it, reusing the
 * command objects of the shared FileBrowser and passing each action to it. Delete asks for
 * confirmation first. The answer returns as a MenuCommand: kind 2 stores the item with the true
 * flag and leaves the screen, and kind 3 does nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class FileScreen extends ItemListScreen
{

    private FileItem item;
    private Command downloadCommand;
    private Command emailCommand;
    private Command propertiesCommand;
    private Command deleteCommand;

    public FileScreen(FileItem file)
    {
        super(file.getString((byte)1), file.getIcon(), false);

        this.item = file;

        FileBrowser browser = FileBrowser.getInstance();
        this.downloadCommand = browser.downloadCommand;
        this.emailCommand = browser.emailCommand;
        this.propertiesCommand = browser.propertiesCommand;
        // A priority one past properties keeps delete after it.
        this.deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, this.propertiesCommand.getPriority() + 1);
    }


    public final void addCommands(Vector c)
    {
        // Email and download are offered only when FileBrowser provides those commands.
        if (this.emailCommand != null)
        {
            this.addCommandSorted(c, this.emailCommand);
        }

        if (this.downloadCommand != null)
        {
            this.addCommandSorted(c, this.downloadCommand);
        }

        this.addCommandSorted(c, this.propertiesCommand);
        this.addCommandSorted(c, this.deleteCommand);
    }


    public final boolean handleCommand(Command c)
    {
        if (c == this.emailCommand)
        {
            FileBrowser.getInstance().sendByEmail(this.item);
            return true;
        }
        else if (c == this.downloadCommand)
        {
            // The file is kept in a local because goBack clears item.
            FileItem file = item;
            goBack();
            FileBrowser.getInstance().downloadFile(file);
            return true;
        }
        else if (c == this.propertiesCommand)
        {
            FileBrowser.getInstance().showProperties(this, this.item);
            return true;
        }
        else if (c == this.deleteCommand)
        {
            if (this.item == null)
            {
                return true;
            }
            this.showWithFlags(Strings.get("Confirm to delete?"), 12);
        }
        else if (c instanceof MenuCommand)
        {
            // answer of the delete confirmation
            switch (((MenuCommand)c).kind)
            {
                case 2:
                    FileBrowser.getInstance().storeItem(this.item, true);
                    goBack();
                    return true;
                case 3:
                    return true;
                default:
                    return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }


    public final void goBack()
    {
        super.goBack();
        // Leaving drops the file reference, so a later delete command finds null and does nothing.
        item = null;
    }

}
