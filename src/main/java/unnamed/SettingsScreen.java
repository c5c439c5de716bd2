package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SettingsScreen extends ItemListScreen {
    public static SettingsScreen instance;
    private Command openCommand;
    private TextBlock versionItem;
    public Hashtable modelsByKey = new Hashtable();
    public Vector models = new Vector();

    private SettingsScreen() {
        super(Strings.get("Settings"), null, false);
        // Set here as well, so instance is already assigned while the rest of construction runs.
        instance = this;
        openCommand = new Command(Strings.get("Open"), Command.ITEM, 0);
        versionItem = (TextBlock) addItem(new TextBlock(this, "", -1, true, (byte) 1));
        versionItem.setLineLimit(8);
        addTextItem(" ");
        // Model buttons are inserted above versionItem, so this version line and the text block
        // below always stay after them.
        addTextItemWithStyle(new StringBuffer().append(Strings.get("Version")).append(": ").append(Strings.version).toString(), 8).textColor = 0x808080;
        addItem(new TextBlock(this, "", -1, true, (byte) 2));
    }
 

    public final boolean isScrollable() {
        return false;
    }

    public static synchronized SettingsScreen getInstance() {
        if (instance == null) {
            instance = new SettingsScreen();
        }
        return instance;
    }

    public final void show() {
        super.show();
        selectItem(0);
    }

    /**
     * The key mapping is updated even when the model is already listed. A model gets only one
     * button, however many keys it has.
     */
    public final void addModel(String key, StatusListener model, String name) {
        if (!StringUtils.isEmpty(key)) {
            modelsByKey.put(key, model);
        }
        if (models.contains(model)) {
            return;
        } else {
            models.addElement(model);
            insertItem(new FormButton(this, name, null, null, 1, null, null), items.indexOf(versionItem)).setData(model).setUrl("URL");
            return;
        }
    }

    public final void removeModel(String key, StatusListener model) {
        if (!StringUtils.isEmpty(key)) {
            modelsByKey.remove(key);
        }
        models.removeElement(model);
        // Edits happen only under the items lock and after awaitUnlocked, so the list does not
        // change during its own use. Only the first button bound to the model is removed.
        synchronized (items) {
            awaitUnlocked();
            for (int i = 0; i < items.size(); i++) {
                if (((FormButton) items.elementAt(i)).getData() == model) {
                    items.removeElementAt(i);
                    break;
                }
            }

        }
    }

    /**
     * An empty or unregistered key does nothing. A registered one has onClose called on its model.
     */
    public final void openModel(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        StatusListener model;
        if ((model = (StatusListener) modelsByKey.get(key)) != null) {
            model.onClose();
        }
    }

    public final boolean isExpandable() {
        return true;
    }

    public final Vector getItems() {
        Vector vector;
        addCommandSorted(vector = super.getItems(), openCommand);
        return vector;
    }

    private void openSelected() {
        WidgetBase item;
        if ((item = getSelectedItem()) != null) {
            ((StatusListener) item.getData()).onClose();
        }
    }

    /**
     * Activating any item acts on the current selection, the same as the Open command.
     */
    public final boolean handleItemAction(WidgetBase item) {
        openSelected();
        return true;
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == openCommand) {
            openSelected();
            return true;
        } else {
            return false;
        }
    }

    public final String getName() {
        return Strings.get("Settings");
    }

    public final void goBack() {
        super.closeBase();
    }
}
