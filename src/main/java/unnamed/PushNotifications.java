/*
 * Singleton list of push messages. It is also a title-bar icon source, with an icon shown while
 * any message is waiting. onMessage routes each message three ways. If it is for the page on
 * screen, its payload runs there as a page script on a new thread. If a page view is registered
 * for its address, it replaces any older entry and alerts the user. Otherwise its address and type
 * go out as a request with code 50. Opening an entry removes it and loads its snippet into the
 * registered page view.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PushNotifications extends RecordList
  implements FrameSource
{
    public static PushNotifications instance;
    private static final Byte MESSAGE_TYPE = new Byte((byte) 1);
    /**
     * Maps a message address to the PageView that onItemOpened loads the message into.
     */
    public Hashtable listeners = new Hashtable();
    private PushNotifications() {
        super(Strings.get("Push Notifications"), 1);
        instance = this;
        addCommand = null;
        deleteCommand = null;
        // getImage returns null while the list is empty, so the registered icon appears only when
        // messages wait.
        TitleBarIcons.register(this);
    }
    public static synchronized PushNotifications getInstance() {
        if (instance == null)
            new PushNotifications();
        return instance;
    }
    public final boolean isScrollable() {
        return false;
    }
    public final void onItemOpened(Item item) {
        if (!(item instanceof MessageEntry))
            return;
        MessageEntry entry = (MessageEntry) item;
        removeItem(entry);
        // With no view registered for the address, the opened entry is simply dropped.
        PageView pageView = (PageView) listeners.get(entry.address);
        if (pageView == null)
            return;
        goBack(); // back to the page the list was opened from, as BookmarkList does, so that the tab shows the answer
        pageView.load(null, entry.snippet, 1, null);
    }
    /**
     * Removes only the first entry whose address equals id, while holding the items lock. A null
     * or empty id does nothing.
     */
    public final void removeById(String id) {
        if (StringUtils.isEmpty(id))
            return;
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                if (id.equals(((MessageEntry) items.elementAt(i)).address)) {
                    items.removeElementAt(i);
                    break;
                }
            }
        }
    }
    public final void onMessage(BrowserPacket response) throws IOException {
        // The first header element is taken as the message. A message that is null or has no
        // address is ignored.
        MessageEntry message = (MessageEntry) response.headers.firstElement();
        if (message == null || StringUtils.isEmpty(message.address))
            return;
        Screen current = (Screen) Screen.display.currentScreen;
        // a push for the page on screen reloads it in place
        if (message.address != null && current instanceof WebPageCanvas &&
          StringUtils.equalsIgnoreCase(message.address,
            ((WebPageCanvas) current).getUrl()))
        {
            WebPageCanvas canvas = (WebPageCanvas) current;
            // The message's photo bytes are the stream the page script reads.
            PageScript loader = new PageScript(canvas,
               new ByteArrayInputStream(message.photo));
            (new Thread(loader)).start();
            return;
        }
        if (listeners.containsKey(message.address))
        {
            // Any older entry that findItemIn matches is removed first, so the list keeps only the
            // newest.
            MessageEntry oldItem = (MessageEntry) findItemIn(message);
            if (oldItem != null)
                removeItem(oldItem);
            addItem(message);
            refreshIfVisible();
            Screen.display.repaint();
            // The alert follows the user's settings for foreground, vibration, backlight and
            // sound. The sound file is passed only when audio alerts are on.
            MORANGE.instance.alert(1000, MORANGE.bringToForegroundEnabled,
              MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled,
              MORANGE.audioAlertEnabled ? "/home/alert.amr" : null);
        } else {
            // A message with no registered listener is not listed. Its address and MESSAGE_TYPE
            // are sent through the browser screen instead.
            Vector dictionary = new Vector();
            dictionary.addElement(message.address);
            dictionary.addElement(MESSAGE_TYPE);
            BrowserScreen.getInstance().sendRequest(null, (byte) 50,
                dictionary, null, 0, null, false);
        }
    }
    public final Image getImage() {
        if (items.isEmpty())
            return null;
        return WebIcons.get(WebIcons.iconPush);
    }
    public final byte getKind() {
        return 2;
    }
    public final void openNews() {
        if (!items.isEmpty())
           show();
    }
    public final boolean isActive() {
        return !items.isEmpty();
    }
}
