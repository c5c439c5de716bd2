/*
 * A list screen for picking one or several OptionItems, filtered as the search text changes.
 * Confirming collects the checked items in multi-select mode, or else the selected item, then goes
 * back, hands the vector to the PickListener and calls clear. Cancelling does the same without the
 * callback. Both paths switch busy off on the underlying list screen around the navigation and
 * back on after.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SearchScreen extends ItemListScreen implements ComposeHost
{
    /**
     * Set once layoutItems finds an item starting at or below visibleHeight, and nothing here
     * clears it; while it is set, the soft label is hidden and handleSelect does nothing.
     */
    private boolean isLocked = false;
    private Command searchCommand;
    private Command primaryCommand;
    private PickListener source;
    private Vector selectedItems;
    private boolean multiSelect;
    /**
     * Items left visible by the latest filter; getSelectedIndex reports it.
     */
    public int matchCount = 0;
    
    public SearchScreen(PickListener source, String title, Vector items, boolean hideCancel, boolean multiSelect, int maxLines, boolean allowLocking)
    {
        setTitle(title);
        this.source = source;
        // Priority 100 below the back command's, so addCommandSorted lists search ahead of it.
        searchCommand = new Command(Strings.get("Search"), Command.SCREEN, backCommand.getPriority() - 100);
        primaryCommand = allowLocking ? saveCommand : okCommand;
        
        if (hideCancel)
        {
            // With no cancel command, goBack does nothing and addCommands skips it, since
            // addCommandSorted ignores null.
            currentCommand = null;
        }
        
        this.multiSelect = multiSelect;
        boolean checkable = multiSelect;
        
        for (int i = 0; i < items.size(); i++)
        {
            OptionItem item = (OptionItem) items.elementAt(i);
            item.setParent(this);
            item.checkable = checkable;
            addItem(item);
        }

        // maxLines is kept in the inherited pendingFocus.
        super.pendingFocus = maxLines;
    }
    
    public SearchScreen(PickListener source, String title, Vector items, boolean hideCancel, boolean multiSelect)
    {
        this(source, title, items, hideCancel, multiSelect, 0, false);
    }
    
    private void applySelection()
    {
        selectedItems = new Vector();
         
        if (multiSelect)
        {
            for (int i = 0; i < items.size(); i++)
            {
                OptionItem item = (OptionItem) items.elementAt(i);
                if (item.checked) {
                    selectedItems.addElement(item);
                }
            }
        }
        else
        {
            selectedItems.addElement(getSelectedItem());
        }

        // Captured first because Screen.goBack clears returnTo.
        Object returnToTemp = returnTo;
        
        if (returnToTemp instanceof ItemListScreen)
        {
            ((ItemListScreen) returnToTemp).setBusy(false);
        }
        
        // The listener runs only after navigating back, and before the list is cleared.
        super.goBack();
        source.onPicked(selectedItems);
        source = null;
        super.clear();
        
        if (returnToTemp instanceof ItemListScreen)
        {
            ((ItemListScreen) returnToTemp).setBusy(true);
        }
    }
    
    /**
     * Does the same busy toggling and teardown as applySelection, but toggles busy on the listener
     * itself when it is a list screen, and makes no callback.
     */
    private void cancelSelection()
    {
        PickListener src = source;
        
        if (src instanceof ItemListScreen)
        {
            ((ItemListScreen) src).setBusy(false);
        }
        
        super.goBack();
        source = null;
        super.clear();
        
        if (src instanceof ItemListScreen)
        {
            ((ItemListScreen) src).setBusy(true);
        }
    }
    
    /**
     * Only possible while a cancel command exists.
     */
    public final void goBack()
    {
        if (currentCommand != null)
        {
            cancelSelection();
        }
    }

    public final void addCommands(Vector commands)
    {             
        addCommandSorted(commands, currentCommand);
        
        // Confirm and search are offered only when there are items.
        if (!items.isEmpty())
        {
            addCommandSorted(commands, primaryCommand);
            addCommandSorted(commands, searchCommand);
        }
    }
    
    public final boolean handleCommand(Command command)
    {
        boolean handled = false;
        if (command == primaryCommand)
        {
            applySelection();           
            handled = true;
        }
        else if (command == searchCommand)
        {
            // Returns false here even though the search bar opened.
            display.openSearchBar();
        }
        
        return handled;
    }
    
    public final boolean handleItemAction(WidgetBase item)
    {
        applySelection();

        return true;
    }
    
    public final boolean isExpandable()
    {
        return true;
    }
    
    public final String getSoftLabel()
    {
        if (isLocked)
        {
            return null;
        }
        
        return primaryCommand.getLabel();
    }
    
    public final boolean handleSelect()
    {
        if (isLocked)
        {
            return false;
        }
        
        applySelection();
        return true;
    }
    
    /**
     * A case-insensitive substring test on hint 0 when the item has at least one line, on hint 1
     * when it has two, and on the name in every case; for instance, "ann" matches the name
     * "Banner".
     */
    private static boolean matchesItem(OptionItem item, String text)
    {
        if ((item.getMaxLines() >= 1 && StringUtils.indexOfIgnoreCase(item.getHint(0), text, 0) >= 0) 
                || (item.getMaxLines() >= 2 && StringUtils.indexOfIgnoreCase(item.getHint(1), text, 0) >= 0 || 
                StringUtils.indexOfIgnoreCase(item.getName(), text, 0) >= 0))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Busy is switched off while visibility is rewritten under the items lock, and pendingOffset
     * is reset. If the selected item was hidden, the selection is cleared and the list scrolls to
     * the top.
     */
    public final void onTextChanged(String text)
    {
        setBusy(false);
        pendingOffset = 0;
        
        synchronized (items)
        {
            matchCount = 0;
            
            for (int i = 0; i < items.size(); i++)
            {
                Object item = items.elementAt(i);
                
                if (item instanceof OptionItem)
                {
                    if (matchesItem((OptionItem) item, text))
                    {
                        matchCount++;
                        ((OptionItem) item).setVisible(true);
                    }
                    else
                    {
                        ((OptionItem) item).setVisible(false);
                    }
                }
            }
        }
        
        if (!isVisibleItem(selectedIndex))
        {
            selectItem(-1);
            scrollTo(0);
        }

        setBusy(true);
    }
    
    public final int getSelectedIndex()
    {
        return matchCount;
    }
    
    public final boolean isScrollable()
    {
        return true;
    }
    
    /**
     * After the base layout, any item starting at or below visibleHeight locks the screen.
     */
    public final void layoutItems()
    {
        super.layoutItems();
        
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (((WidgetBase) items.elementAt(i)).startY >= visibleHeight)
                {
                    isLocked = true;
                    break;
                }
            }
        }
    }
}
