package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ItemScreen extends ItemListScreen
{

    private FileItem item;
    private Command openCommand;
    private Command activateCommand;
    private Command editCommand;
    private Command deleteCommand;

    public ItemScreen(FileItem _item)
    {
        super(_item.getString((byte)1), _item.getIcon(), false);

        this.item = _item;

        FileBrowser browser = FileBrowser.getInstance();
        this.openCommand = browser.downloadCommand;
        this.activateCommand = browser.emailCommand;
        this.editCommand = browser.propertiesCommand;
        this.deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, this.editCommand.getPriority() + 1);
    }


    public final void addCommands(Vector c)
    {
        if (this.activateCommand != null)
        {
            this.addCommandSorted(c, this.activateCommand);
        }

        if (this.openCommand != null)
        {
            this.addCommandSorted(c, this.openCommand);
        }

        this.addCommandSorted(c, this.editCommand);
        this.addCommandSorted(c, this.deleteCommand);
    }


    public final boolean handleCommand(Command c)
    {
        if (c == this.activateCommand)
        {
            FileBrowser.getInstance().sendByEmail(this.item);
            return true;
        }
        else if (c == this.openCommand)
        {
            FileItem file = item;
            goBack();
            FileBrowser.getInstance().downloadFile(file);
            return true;
        }
        else if (c == this.editCommand)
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
        item = null;
    }

}
