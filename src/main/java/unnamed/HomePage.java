/*
 * Runs the singleton home screen: a PageView tab whose active page shows the home URL, with
 * Refresh, Settings, Logout and Exit commands. Loads go through container with this object as
 * listener. As a result, handleData receives each finished home page, re-adds the buttons kept in
 * cachedItems and saves the raw bytes per user in a record store, which onHide restores into
 * RecordStoreCache before loading. HomeNotificationPacket messages from the dispatcher insert
 * entries, remove buttons or add buttons on the active page, each batch under the page's items
 * lock.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class HomePage extends ItemListScreen implements StatusListener, DataHandler, PacketProcessor
{
  private static HomePage instance;
  private Command refreshCommand;
  private Command separatorCommand;
  
  private HomePage()
  {
    super(Strings.midletName,null, false);
    Image i;
    if (((i = Icons.get(Icons.HOME)) != null) && (i != Icons.emptyImage)) {
      setIcon(i);
    }
    // Command type 1 is SCREEN and the third argument is the priority: Refresh and Settings come
    // first, Logout sits at 910 and Exit at 1000.
    refreshCommand = new Command(Strings.get("Refresh"), 1, 0);
    settingsCommand = new Command(Strings.get("Settings"), 1, 1);
    separatorCommand = new Command("-", 1, 900);
    new Command(Strings.get("Go offline"), 1, 909);
    new Command(Strings.get("Go online"), 1, 909);
    logoutCommand = new Command(Strings.get("Logout"), 1, 910);
    exitCommand = new Command(Strings.get("Exit"), 1, 1000);
    HomePageHandler.install();
    container = PageView.createTab(false, true);
    container.setStopped(true);
    WebPageCanvas p;
    Dispatcher.bind(p = container.activePage);
    container.setPendingPage(p);
    Vector homeCommands;
    addCommandSorted(homeCommands = new Vector(), refreshCommand);
    addCommandSorted(homeCommands, settingsCommand);
    addCommandSorted(homeCommands, separatorCommand);
    addCommandSorted(homeCommands, logoutCommand);
    addCommandSorted(homeCommands, exitCommand);
    container.setCommands(homeCommands, this, true);
    // Registered only after container exists, since putValue works on container.activePage.
    MORANGE.instance.connectionManager.dispatcher.registerProcessor(HomeNotificationPacket.SERVICE_ID, this);
  }
  
  public static synchronized HomePage getInstance()
  {
    if (instance == null) {
      instance = new HomePage();
    }
    return instance;
  }
  
  private Command settingsCommand;
  private Command logoutCommand;
  private Command exitCommand;
  public PageView container;
  /**
   * Buttons added through addButton, at most one per groupId, kept across reloads so handleData
   * can put them back on a fresh home page; being static, the list is shared by every page.
   */
  private static Vector cachedItems = new Vector();
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == refreshCommand)
    {
      onShow();
      return;
    }
    if (command == settingsCommand)
    {
      // The online settings page opens only when it is enabled and connectionManager.state is 1;
      // otherwise the local SettingsScreen is shown.
      if ((MORANGE.instance.showOnlineSettings) && (MORANGE.instance.connectionManager.state == 1))
      {
        super.openLink("moapp:mohomepage:ShowSettings");
        return;
      }
      SettingsScreen.getInstance().show();
      return;
    }
    if (command == logoutCommand)
    {
      // Asks for confirmation with this as listener and the command as tag; the answer comes back
      // here as a MenuCommand.
      display.currentScreen.showWithListener(Strings.get("Confirm to logout?"), 12, logoutCommand, this);
      return;
    }
    if (command == exitCommand)
    {
      display.currentScreen.showWithListener(Strings.get("Confirm to exit?"), 12, exitCommand, this);
      return;
    }
    MenuCommand cmd;
    if ((command instanceof MenuCommand)) {
      // Kind 1 or 2 is taken as the confirming answer, and its tag tells which prompt it answers.
      if (((cmd = (MenuCommand)command).kind == 1) || (cmd.kind == 2))
      {
        if (cmd.tag == logoutCommand)
        {
          MORANGE.instance.resetSession();
          return;
        }
        if (cmd.tag == exitCommand) {
          MORANGE.instance.destroyApp(true);
        }
      }
    }
  }
  
  public final String getName()
  {
    return "Home";
  }
  
  public final void show()
  {
    refreshHome();
  }
  
  public final void refreshHome()
  {
    boolean syncing;
    // When not yet synced and connectionManager.state is 0, the logo screen is shown; otherwise
    // the tab goes back.
    if ((syncing = !MORANGE.instance.synced) && (MORANGE.instance.connectionManager.state == 0))
    {
      LogoScreen.getInstance().show();
      return;
    }
    container.goBack();
  }
  
  public final void handleData(Object owner, ItemListScreen screen, byte[] data)
  {
    if (screen instanceof WebPageCanvas && StringUtils.equalsCaseSensitive(screen.getUrl(), HomeScreen.HOME_URL))
    {
      Object[] kept = new Object[cachedItems.size()]; // the app's own entries (open chats) stay on a reloaded home page
      // A copy is iterated because addButton removes and re-appends each button in cachedItems,
      // which would shift the indices of a live loop.
      cachedItems.copyInto(kept);
      for (int i = 0; i < kept.length; i++) {
        addButton((WebPageCanvas) screen, (FormButton) kept[i]);
      }
    }
    // Only data for the home URL is persisted, under "homepage" plus the current user, replacing
    // earlier records.
    if ((screen == null) || (data == null) || !StringUtils.equalsCaseSensitive(screen.getUrl(), HomeScreen.HOME_URL)) {
      return;
    }
    RecordStoreWrapper.replaceAll(new StringBuffer().append("homepage").append(MORANGE.instance.currentUser).toString(), data);
  }
  
  public final void log(String message) {
    RecordStoreCache.removeData(HomeScreen.HOME_URL); // a new user: onHide shows that user's own saved home page
    cachedItems.removeAllElements(); // and no entries of the user before
  }
  
  public final void loadHome(boolean reload)
  {
    container.setTitle(HomeScreen.HOME_URL);
    container.setStopped(false);
    container.setListener(this);
    container.activePage.setUrl(HomeScreen.HOME_URL);
    // Passing this as listener lets handleData store and decorate the result; onShow and Refresh
    // always pass reload true.
    container.loadResource(HomeScreen.HOME_URL, null, container.activePage, null, reload);
  }
  
  public final void onShow()
  {
    loadHome(true);
  }
  
  public final void onHide()
  {
    String url;
    // Falls back to the copy saved by handleData only when the cache holds nothing for the home
    // URL.
    if (!RecordStoreCache.hasData(url = HomeScreen.HOME_URL))
    {
      byte[] data;
      if ((data = RecordStoreWrapper.readFirstRecord(new StringBuffer().append("homepage").append(MORANGE.instance.currentUser).toString())) != null)
      {
        MORANGE.instance.console.logLine("RHFS");
        RecordStoreCache.store("0", url, data);
      }
    }
    container.setStopped(true);
    container.setListener(this);
    container.load(null,HomeScreen.HOME_URL, 0, null);
  }
  public final void onBack() {}
  
  public final void onClose() {}
  
  private static boolean insertEntries(Vector entries, WebPageCanvas target)
  {
    Vector container = ((ItemListScreen)target).items;
    boolean modified = false;
    synchronized (container)
    {
      target.awaitUnlocked();
      for (int index = 0; index < entries.size(); index++)
      {
        Object element;
        if ((element = entries.elementAt(index)) instanceof Sized) {
          // removeEntry is written first so it runs for every Sized element even after modified is
          // true; other elements are skipped.
          modified = (target.removeEntry((Sized)element)) || (modified);
        }
      }
    }
    return modified;
  }
  
  private void insertEntriesAndAlert(Vector entries)
  {
    insertEntries(entries, container.activePage);
    // The audio file path is passed only when audio alerts are enabled.
    MORANGE.instance.alert(1000, MORANGE.bringToForegroundEnabled, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? "/home/alert.amr" : null);
  }
  
  private static FormButton findButton(Vector layoutItems, int id)
  {
    synchronized (layoutItems)
    {
      for (int index = 0; index < layoutItems.size(); index++)
      {
        WidgetBase candidate;
        // Every element is cast to WidgetBase; the first FormButton whose groupId equals id is
        // returned, or null if there is none.
        if (((candidate = (WidgetBase)layoutItems.elementAt(index)) instanceof FormButton) && (((FormButton)candidate).groupId == id)) {
          return (FormButton)candidate;
        }
      }
      return null;
    }
  }
  
  public static void removeButton(WebPageCanvas page, int id)
  {
    page.removeItem(findButton(((ItemListScreen)page).items, id));
    // If the cache has no such button, removeElement(null) just returns false.
    cachedItems.removeElement(findButton(cachedItems, id));
  }
  
  private void removeButtons(Vector buttonIds)
  {
    WebPageCanvas p;
    Vector items = ((ItemListScreen)(p = container.activePage)).items;
    synchronized (items)
    {
      p.awaitUnlocked();
      // buttonIds holds Integer groupIds. The whole batch runs inside the items lock, after
      // awaitUnlocked and between setBusy(false) and setBusy(true).
      p.setBusy(false);
      for (int index = 0; index < buttonIds.size(); index++) {
        removeButton(p, ((Integer)buttonIds.elementAt(index)).intValue());
      }
      p.setBusy(true);
    }
  }
  
  public static void addButton(WebPageCanvas target, FormButton button)
  {
    if (!(button instanceof Sized)) {
      return;
    }
    synchronized (((ItemListScreen)target).items)
    {
      FormButton existing;
      // With no button of the same groupId on the page, the button goes through removeEntry;
      // otherwise replaceItem swaps it for the existing one.
      if ((existing = findButton(((ItemListScreen)target).items, button.groupId)) == null) {
        target.removeEntry((Sized)button);
      } else {
        target.replaceItem(existing, button);
      }
    }
    synchronized (cachedItems)
    {
      FormButton existing;
      // Dropping the old entry before appending keeps one entry per groupId: adding groupId 7
      // twice leaves only the second button.
      if ((existing = findButton(cachedItems, button.groupId)) != null) {
        cachedItems.removeElement(existing);
      }
      cachedItems.addElement(button);
    }
  }
  
  private void addButtons(Vector buttons)
  {
    WebPageCanvas p;
    synchronized (((ItemListScreen)(p = container.activePage)).items)
    {
      p.awaitUnlocked();
      p.setBusy(false);
      for (int index = 0; index < buttons.size(); index++) {
        addButton(p, (FormButton)buttons.elementAt(index));
      }
      p.setBusy(true);
    }
  }
  
  public final Message readValue(int tag, InputStream stream)
    throws IOException
  {
    if (tag == HomeNotificationPacket.SERVICE_ID) {
      return new HomeNotificationPacket().readFrom(stream);
    }
    return null;
  }
  
  public final void putValue(String source, Message message)
  {
    if (!ArrayUtil.isValidFor(message, this)) {
      return;
    }
    if ((message instanceof HomeNotificationPacket)) {
      try
      {
        Message value;
        // Type 101 inserts the headers as entries and alerts, 102 treats the headers as Integer
        // groupIds to remove, and 103 treats them as FormButtons to add; other types do nothing.
        switch ((value = (HomeNotificationPacket)message).type)
        {
        case 101: 
          insertEntriesAndAlert(value.headers);
          break;
        case 102: 
          removeButtons(value.headers);
          break;
        case 103: 
          addButtons(value.headers);
        }
      }
      catch (Exception e)
      {
        // Any exception, such as a header of the wrong class, is logged and not rethrown.
        MORANGE.instance.console.logLine(new StringBuffer().append("ProcessNotifier: ").append(e).toString());
      }
    }
  }
}
