/*
 * Abstract base for screens drawn through one shared Dispatcher, which tracks the current screen.
 * Each screen can own a lazily made Dialog panel that sees keys and pointer events first and hides
 * the menu items while open. Navigation records a returnTo target, which is another screen, a
 * foreign Displayable or null for the root; goBack follows it and then clears it. Subclasses
 * implementing Navigable get a scrollbar whose geometry helpers return -1 when there is nothing to
 * scroll, and touch handling uses it to step or drag.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen
{
    /**
     * Shared by every screen; isCurrent compares its currentScreen with this, so only the current
     * screen can open panels or repaint.
     */
    public static final Dispatcher display = new Dispatcher();
    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * Lazily made by getPanel; while non-null it sees pointer and key events first and
     * getMenuItems returns null.
     */
    public Dialog panel = null;
    /**
     * Target for goBack: null means the root screen, a Displayable is put back on the device
     * display, and a Screen is navigated to.
     */
    public Object returnTo = null;
    public boolean noTitle;
    
    public static Font screenFont;
    public static int fontHeight;
    public static int fontBaseline;
    
    private String title;
    public Image icon;
    public String message;
    
    /**
     * Callback attached to the panel opened by showPanel; closePanel detaches it with attach(null)
     * before dismissing.
     */
    private CloseCallback onClose;
    
    private CommandListener commandListener;
    
    public boolean marked = false;
    
    static
    {
        // Copies font metrics from Icons once at class load; loadFonts can be called again to
        // refresh them.
        loadFonts();
        new StringBuffer().append(Strings.get("Loading")).append("...").toString();
    }
    
    public static void loadFonts()
    {
        screenFont = Icons.titleFont;
        fontHeight = Icons.fontHeight;
        fontBaseline = Icons.textOffset;
    }
   
    public Screen()
    {
        returnTo = null;
    }

    public boolean canGoBack()
    {
        return true;
    }
    
    /**
     * Synchronized so two threads cannot create two panels; the same Dialog is returned until
     * clearPanel drops it.
     */
    public final synchronized Dialog getPanel()
    {
        if (this.panel == null)
        {
            this.panel = new Dialog(this);
        }
            
        return this.panel;
    }
    
    /**
     * Opens only when this screen is current, otherwise returns null and leaves onClose untouched;
     * the wrappers that call it differ only in the type flags, flags, data, listener, commands and
     * callback they pass, and showWithClose uses type 1.
     */
    private synchronized Dialog showPanel(String text, int typeFlags, int flags, Object data, CommandListener listener, Vector commands, CloseCallback onClose)
    {
        if (display.currentScreen != this)
        {
            return null;
        }

        Dialog panel = getPanel();
        panel.show(text, typeFlags, flags, data, listener, commands);
        // Stored even when null, so closePanel later detaches whichever callback the latest panel
        // was given.
        this.onClose = onClose;
        
        if (onClose != null) 
        {
            onClose.attach(panel);
        }
        
        return panel;
    }
    
    public final Dialog showWithCommands(String text, CommandListener listener, Vector commands, int typeFlag)
    {
        return showPanel(text, 0 | typeFlag, 0, null, listener, commands, null);
    }

    public final Dialog showWithFlags(String text, int flags)
    {
        return showPanel(text, 0, flags, null, null, null, null);
    }

    public final Dialog showWithData(String text, int flags, Object data)
    {
        return showPanel(text, 0, flags, data, null, null, null);
    }

    public final Dialog showWithListener(String text, int flags, Object data, CommandListener listener)
    {
        return showPanel(text, 0, flags, data, listener, null, null);
    }
    
    public final Dialog showWithClose(String text, int flags, CloseCallback onClose, Object data)
    {
        return showPanel(text, 1, flags, data, null, null, onClose);
    }

    public final Dialog showTextWithClose(String text, CloseCallback onClose)
    {
        return showTextWithCloseData(text, onClose, null);
    }

    public final Dialog showTextWithCloseData(String text, CloseCallback onClose, Object data)
    {
        noTitle = false;
        this.message = text;
        return showWithClose(text, 2, onClose, data);
    }
    
    public final boolean hasPanel()
    {
        return panel != null;
    }

    public final synchronized void clearPanel()
    {
        panel = null;
    }

    /**
     * Detaches and forgets the close callback first, then dismisses; the panel field itself is not
     * cleared here.
     */
    public final void closePanel()
    {
        if (onClose != null)
        {
            onClose.attach(null);
            onClose = null;
        }
        
        if (panel != null)
        {
            panel.dismiss();
        }
    }

    /**
     * The swap is bracketed by the dispatcher's begin and end panel update calls, and a repaint
     * follows only when the panel object changed and this screen is current.
     */
    public final void setPanel(Dialog newPanel)
    {
        Dialog prevPanel = this.panel;
        
        display.beginPanelUpdate();
        this.panel = newPanel;
        display.endPanelUpdate();
        
        if (prevPanel != newPanel)
        {
            refreshDisplay();
        }
    }

    public static int keyToAction(int key)
    {
        return display.getGameAction(key);
    }
    
    public abstract boolean handleKey(int key);

    /**
     * Returns null while a panel is open, otherwise the subclass items from getItems.
     */
    public final Vector getMenuItems()
    {
        if (hasPanel())
        {
            return null;
        }        
         
        return getItems();
    }

    /**
     * Keeps the vector in ascending priority order and ignores null or already present commands; a
     * command goes after others of equal priority. Example: with priorities 1, 5, 5, a new 5 is
     * appended and a new 3 is inserted at index 1.
     */
    public static void addCommandSorted(Vector commandList, Command command)
    {
        if (command == null || commandList.contains(command))
        {
            return;
        }
        
        if (commandList.isEmpty() || ((Command) commandList.elementAt(commandList.size() - 1)).getPriority() <= command.getPriority())
        {
            commandList.addElement(command);
            return;
        }

        for (int i = 0; i < commandList.size(); i++)
        {
            Command c = (Command) commandList.elementAt(i);
            
            if (c.getPriority() > command.getPriority())
            {
                commandList.insertElementAt(command, i);
                break;
            }
        }
    }
    
    // Soft button label
    public String getSoftLabel()
    {
        return null;
    }

    /**
     * The target inherits this screen's returnTo rather than this screen, so goBack from it skips
     * over this screen.
     */
    public final void navigateTo(Screen screen, int mode)
    {
        screen.returnTo = returnTo; 
        display.navigateTo(screen, mode);
        screen.show();
    }

    public Vector getItems()
    {
        return null;
    }

    public boolean isSelectable()
    {
        return false;
    }
    
    public final CommandListener getCommandListener()
    {
        // The custom listener if one was set, otherwise the screen itself when it handles commands.
        if (commandListener != null)
        {
            return commandListener;
        }
        
        if (this instanceof CommandListener)
        {
            return (CommandListener) this;
        }
        
        return null;
    }

    /** Gives custom code a chance to override the default command handling for this screen. */
    public final void setCommandListener(CommandListener listener)
    {
        this.commandListener = listener;
        
        // Pushed to the dispatcher only when this screen is current; otherwise it is just stored,
        // and getCommandListener returns it.
        if (isCurrent())
        {
            display.setCommandListener(listener);
        }
    }

    public String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        setTitleAndIcon(title, icon);
    }

    /**
     * Null titles become empty strings; setTitle and setIcon both route here, passing the other
     * field's current value.
     */
    public void setTitleAndIcon(String title, Image icon)
    {
        this.title = StringUtils.nullToEmpty(title);
        this.icon = icon;
    }

    public final void setIcon(Image icon)
    {
        setTitleAndIcon(title, icon);
    }
    
    public final boolean isCurrent()
    {
        return (display.currentScreen == this);
    }
    
    public final void refreshDisplay()
    {
        if (isCurrent())
        {
            display.repaint();
        }
    }
    
    public final Dialog showMessage(String msg)
    {
        noTitle = false;
        return showWithClose(msg, 0, null, null);
    }
    
    public final Dialog showText(String msg)
    {
        return showTextWithCloseData(msg, null, null);
    }
    
    public final void clearMessage()
    {
        message = null;
        closePanel();
    }

    /**
     * Reads panel into a local once so a concurrent clearPanel cannot null it between the check
     * and the call.
     */
    public void setMessage(String text)
    {
        message = text;

        Dialog panel = this.panel;
        
        if (panel != null)
        {
            panel.setMessage(text);
        }
    }

    public abstract void paintContent(Graphics g);

    public void onUpdate()
    {
    }

    public final void update()
    {
        onUpdate();
    }
    
    public void onResume()
    {
    }
    
    public void onLeave()
    {
        refreshDisplay();
    }
    
    /**
     * Any exception from platformRequest shows the unsupported notice with flags 1 and yields
     * false.
     */
    public final boolean openUrl(String url)
    {
        try
        {   
            MORANGE.instance.platformRequest(url);
            return true;
        }
        catch (Exception e) 
        {
            showWithFlags(Strings.get("Your device does not support this function."), 1);
            return false;
        }
    }
    
    public int getBackgroundColor()
    {
        return Colors.background;
    }    
 
    /**
     * Drag state, cleared on each press and release; touchIndex is the press y minus the thumb
     * top.
     */
    private boolean touchInScroll = false;
    private int touchIndex = -1;

    /**
     * The bar starts right under the title; like the other scroll helpers, it returns -1 unless
     * this is a Navigable with hasMore true.
     */
    public final int getScrollTop()
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            return getTitleHeight();
        }
        else
        {
            return -1;
        }
    }

    public final int getScrollHeight()
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            // Example: screenHeight 208, title 16 and footer 20 leave a 172-pixel bar.
            return screenHeight - getTitleHeight() - display.getFooterHeight();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Thumb length is barHeight times getIndex() over getCount(), but at least 20*screenHeight/208
     * pixels; it is -1 when the count is zero or less. Example: bar 172, index 10 and count 40
     * give 43, above the 20-pixel minimum for a 208-pixel screen.
     */
    public final int getThumbHeight()
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            int count = ((Navigable) this).getCount();

            if (count <= 0)
            {
                return -1;
            }
                
            int barHeight = getScrollHeight();
            int visCount = ((Navigable) this).getIndex();
            int thumbHeight = Math.max(20 * screenHeight / 208, barHeight * visCount / count);
            return thumbHeight;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Places the thumb barHeight*position/count below scrollTop, then pulls it up so it ends at
     * the bar bottom. Example: top 16, bar 172, position 35 and count 40 give 166; with a 43-pixel
     * thumb, 209 passes 188, so it becomes 145.
     */
    public final int getThumbTop()
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            int count = ((Navigable) this).getCount();
            
            if (count <= 0)
            {
                return -1;
            }
            
            int index = ((Navigable) this).getPosition();
            int thumbHeight = getThumbHeight();
            int barHeight = getScrollHeight();
            int scrollTop = getScrollTop();
            int thumbTop = scrollTop + barHeight * index / count;
            
            if (thumbTop + thumbHeight > scrollTop + barHeight)
            {
                thumbTop = scrollTop + barHeight - thumbHeight;
            }
            
            return thumbTop;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Hit-tests a strip screenWidth*6/180 wide at the right edge, 8 pixels on a 240-pixel screen,
     * between the bar top and bottom. With move true, a hit also steps through scrollToY; the
     * result says whether the touch was inside the strip.
     */
    public final boolean handleScrollbarTouch(int x, int y, boolean move)
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            int top = getScrollTop();
            int w = screenWidth * 6 / 180;
            
            if (x < screenWidth - w || y < top || y > top + getScrollHeight())
            {
                return false;
            }
            
            if (move)
            {
                scrollToY(y);
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * One step per call: a y above the thumb calls movePrevious, a y below it calls moveNext, and
     * a y on the thumb does nothing.
     */
    public final void scrollToY(int y)
    {
        if (this instanceof Navigable && ((Navigable) this).hasMore())
        {
            int thumbHeight = getThumbHeight();
            int thumbTop = getThumbTop();

            if (thumbHeight < 0) 
            {
                return;
            }
                 
            if (y < thumbTop)
            {
                ((Navigable) this).movePrevious();
                return;
            }
            else if (y > thumbTop + thumbHeight)
            {
                ((Navigable) this).moveNext();
            }
        }
    }

    public static int getTopMargin()
    {
        return 0;
    }

    /**
     * The panel goes first, then the scrollbar, then onTap for touches outside the strip.
     */
    public void onPointerPressed(int x, int y)
    {
        touchInScroll = false;
        touchIndex = -1;
        Dialog panel = this.panel;
        
        if (panel != null && panel.handlePress(x, y))
        {
            return;
        }
        
        boolean bScrollBar = handleScrollbarTouch(x, y, true);
        // Thumb bounds are read after handleScrollbarTouch, so they reflect any step it just made;
        // touchInScroll is set only when the press lands on the thumb itself.
        int top = getThumbTop();
        int h = getThumbHeight();
        touchInScroll = bScrollBar && y >= top && y <= top + h;
        touchIndex = y - top;
        
        if (!bScrollBar)
        {
            onTap(x, y);
        }
    }
    
    public void onTap(int x, int y)
    {
        
    }

    /**
     * Releases inside the scrollbar strip are consumed; all others go to onDragEnd.
     */
    public void onPointerReleased(int x, int y)
    {
        touchInScroll = false;
        touchIndex = -1;
        Dialog panel = this.panel;
        
        if (panel != null && panel.handleRelease(x, y))
        {
            return;
        }       
        
        if (!handleScrollbarTouch(x, y, false))
        {
            onDragEnd(x, y);
        }
    }
    
    public void onDragEnd(int x, int y)
    {
        
    }

    public void onPointerDragged(int x, int y)
    {
        // touchInScroll can only be true after handleScrollbarTouch succeeded, which requires
        // Navigable, so the cast below holds; setPosition gets the y and the press offset into the
        // thumb.
        if (touchInScroll)
        {
            ((Navigable) this).setPosition(y, touchIndex);
        }
        else
        {
            onDragMove(x, y);
        }
    }
    
    public void onDragMove(int x, int y)
    {
        
    }
    
    /**
     * The panel goes first, then the subclass handleKey; an unhandled key code 51 or -11 falls
     * back to goBack.
     */
    public final void onKeyPressed(int key)
    {
        Dialog panel = this.panel;
        
        if (panel != null && panel.handleKey(key))
        {
            return;
        }
        
        if (!handleKey(key))
        {
            if ((key == 51) || key == -11) 
            {
                goBack();
            }
        }
    }

    /**
     * Zero when there is neither title text nor icon, otherwise the label font height plus 4.
     */
    public final int getTitleHeight()
    {
        if (StringUtils.isEmpty(getTitle()) && icon == null)
        {
            return 0;
        }
        
        return getHeaderHeight();
    }

    public static int getHeaderHeight()
    {
        return Icons.labelFont.getHeight() + 4;
    }
    
    public final int paintTitle(Graphics g, int top, int w, int bgColor, int textColor)
    {
        return paintTitleWithFlags(g, top, w, 0, textColor, true, bgColor);
    }
    
    public final int paintTitleWithFlags(Graphics g, int top, int w, int baseline, int textColor, boolean fill, int bgColor)
    {
        return paintTitleFull(g, top, w, baseline, textColor, fill, true, bgColor);
    }

    /**
     * Returns the y just below what it drew: top plus the TitleBarIcons height, plus fontHeight+5
     * when there is title text. With center, the start x is top plus half the free width, never
     * negative; width 240 and content 100 give 70.
     */
    public final int paintTitleFull(Graphics g, int top, int screenWidth, int baseline, int textColor, boolean fill, boolean center, int bgColor)
    {
        String s = getTitle();
        int iconWidth = 0;
        int textWidth = 0;

        if (!StringUtils.isEmpty(s))
        {
            textWidth += Icons.labelFont.stringWidth(s);
        }

        if (icon != null)
        {
            iconWidth = icon.getWidth();
            textWidth += iconWidth;
        }

        int x = top + (center ? Math.max(0, (screenWidth - textWidth) / 2) : 0);

        // The background is drawn only when there is a title or icon and fill is set; a negative
        // bgColor falls back to Colors.headerColor.
        if (textWidth > 0 && fill)
        {
            int h = fontHeight + TitleBarIcons.getHeight() + 4;
            bgColor = bgColor >= 0 ? bgColor : Colors.headerColor;
            GradientBar.drawGradient(g, top, top, screenWidth, h, bgColor);
        }

        top += TitleBarIcons.getHeight();
        
        if (icon != null)
        {
            g.drawImage(icon, x, top, 0);
        }
        
        if (!StringUtils.isEmpty(s))
        {
            // Draw title
            Font f = g.getFont();
            // The caller's font is saved and restored around the title text.
            g.setFont(Icons.labelFont);
            g.setColor(textColor >= 0 ? textColor : Colors.textColor);      
            g.drawString(s, x + iconWidth, top + baseline + fontBaseline + 2, 0);
            g.setFont(f);
            top += (fontHeight + 4);
        }
        
        // A 1-pixel grey separator follows text titles and is counted in the returned y.
        if (!StringUtils.isEmpty(s))
        {
            g.setColor(0x888888);
            g.drawLine(0, top, screenWidth, top);
            top += 1;
        }

        TitleBarIcons.paint(g);
        return top;
    }

    public String getFooter()
    {
        return null;
    }

    public boolean isInteractive()
    {
        return false;
    }

    /** Callback for handling selected event when the SOFTKEY is interactive */
    public boolean handleSelect()
    {
        return false;
    }
    
    /**
     * Fills the background and lets the subclass paint. Then, for a Navigable with hasMore, it
     * draws the thumb by repeating the thumb image once per pixel row, shifted down by the
     * TitleBarIcons height.
     */
    public final void paintBackground(Graphics g)
    {
        g.setColor(getBackgroundColor());
        g.fillRect(0, 0, screenWidth, screenHeight);
      
        paintContent(g);
        
        if (this instanceof Navigable)
        {
            Navigable navigable = (Navigable) this;
            
            if (navigable.hasMore())
            {
                int barHeight = getScrollHeight();
                getScrollTop();
                int thumbHeight = getThumbHeight();
                int thumbTop = getThumbTop() + TitleBarIcons.getHeight();
                
                if (thumbHeight > 0 && thumbHeight < barHeight)
                {
                    int thumbBottom = thumbTop + thumbHeight;
                    int thumbLeft = screenWidth - Icons.scrollbarThumb.getWidth();
                    
                    for (int y = thumbTop; y < thumbBottom; y++)
                    {
                        g.drawImage(Icons.scrollbarThumb, thumbLeft, y, 0);
                    }
                }
            }
        }
    }

    public void paintOverlay(Graphics g)
    {
    }

    /**
     * If the dispatcher is already on the device display, a screen that is not current records the
     * current screen as returnTo and navigates with mode 1. Otherwise it records the foreign
     * Displayable, navigates with mode 0, puts the dispatcher on the display and repaints.
     */
    public void show()
    {
        Displayable cur = MORANGE.instance.display.getCurrent();
        
        if (cur == display)
        {
            if (!isCurrent())
            {
                returnTo = display.currentScreen;
                display.navigateTo(this, 1);
            }
        }
        else
        {
            returnTo = cur;
            display.navigateTo(this, 0);
            MORANGE.instance.display.setCurrent(display);
            refreshDisplay();
        }
    }
    
    /**
     * show sets returnTo itself, so the given value must be assigned after it to take effect.
     */
    public final void showWithReturn(Object returnTo)
    {
        show();
        this.returnTo = returnTo;
    }

    public void onTextChanged(String str)
    {
    }

    public static boolean isPremium()
    {
        // True only when connectionManager.state is 1 and isOnline() is false.
        if (MORANGE.instance.connectionManager.state != 1 || MORANGE.instance.isOnline()) // isOnline: a free account
        {
            return false;
        }
        
        return true;
    }

    /**
     * On the root screen only returnTo is cleared. Elsewhere the panel is closed first; then null
     * returns to the root, a Displayable is set directly, and a Screen is navigated to with mode
     * 2. Any other type just clears returnTo.
     */
    public void goBack()
    {
        if (this != display.getRootScreen())
        {
            closePanel();
            
            if (returnTo == null)
            {
                display.getRootScreen().showWithReturn(null);
            }
            else if (returnTo instanceof Displayable)
            {
                MORANGE.instance.display.setCurrent((Displayable) returnTo);
            }
            else if (returnTo instanceof Screen)
            {
                display.navigateTo((Screen) returnTo, 2);
            }
        }
        
        returnTo = null;
    }
    
    public final void requirePremium(String err)
    {
        // Clears any message first; flags 66 are used when the screen is a CommandListener,
        // otherwise 1.
        clearMessage();
        showWithFlags(Strings.get("Only Premium users can ") + err, this instanceof CommandListener ? 66 : 1);
    }
    
    public boolean isExpandable()
    {
        return false;
    }

    public int getSelectedIndex()
    {
        return -1;
    }

    public String getMessageText()
    {
        return null;
    }
}
