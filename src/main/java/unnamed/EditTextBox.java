/*
 * Text editor screen that shows itself in place of the current display and hands the entered text
 * back to a KeyValueSink. setListener stores the sink and switches to the editor, remembering the
 * screen to return to; OK restores that screen and then passes the text and the context object to
 * the sink. A static clipboard is shared by every instance for copy and paste. The smiley and
 * phrase pickers call back onPicked, which inserts the chosen text at the caret saved before the
 * picker opened.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public final class EditTextBox extends TextBox implements CommandListener, ComposeHost, PickListener
{
    /**
     * Static, so text copied in one editor can be pasted in any later one.
     */
    public static String clipboard = null;
    /**
     * Passed back to the listener unchanged together with the text on OK.
     */
    public Object context;
    public Command okCommand, backCommand;
    public Command copyCommand, pasteCommand, clearCommand;
    public Command smileysCommand;
    public Command phrasesCommand;
    /**
     * Screen or Displayable to show again when the editor closes; cleared after restoring.
     */
    public Object returnDisplay;
    public KeyValueSink listener;
    /**
     * -1 means no saved position, which makes insertAt append at the end.
     */
    private int savedCaret = -1;

    public EditTextBox(String title, String text, int maxSize)
    {
        this(title, text, maxSize, 0);
    }

    public EditTextBox(String title, String text, int maxSize, int constraints)
    {
        this(title, text, maxSize, constraints, (Object)null);
    }

    public EditTextBox(String title, String text, int maxSize, int constraints, Object context)
    {
        super(title, text, maxSize, constraints);
        this.context = context;
        // Priorities 0 to 6 fix the order of the commands in the menu.
        this.okCommand = new Command(Strings.get("OK"), 4, 0);
        this.smileysCommand = new Command(Strings.get("Smileys"), 1, 1);
        this.phrasesCommand = new Command(Strings.get("Common phrases"), 1, 2);
        this.copyCommand = new Command(Strings.get("Copy"), 1, 3);
        this.pasteCommand = new Command(Strings.get("Paste"), 1, 4);
        this.clearCommand = new Command(Strings.get("Clear"), 1, 5);
        this.backCommand = new Command(Strings.get("Back"), 1, 6);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);

        // Copy is only offered when the sensitive flag is not set
        if ((constraints & 65536) == 0)
        {
            this.addCommand(this.copyCommand);
        }

        // Paste is offered at construction only if something is already on the clipboard;
        // otherwise it appears after the first copy.
        if (!StringUtils.isEmpty(clipboard))
        {
            this.addCommand(this.pasteCommand);
        }

        this.addCommand(this.clearCommand);
        this.setCommandListener(this);
    }

    /**
     * Returns this so the call can be chained after construction; the phrases command is added
     * only when phrases exist.
     */
    public final EditTextBox showExtraCommands(boolean show)
    {
        if (show)
        {
            this.addCommand(this.smileysCommand);

            if (ChatPhrases.hasPhrases())
            {
                this.addCommand(this.phrasesCommand);
            }
        }
        else
        {
            this.removeCommand(this.smileysCommand);
            this.removeCommand(this.phrasesCommand);
        }

        return this;
    }

    public static void setClipboard(String text)
    {
        clipboard = text;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.okCommand)
        {
            ItemListScreen screen;
            if ((screen = ArrayUtil.asItemListScreen(this.returnDisplay)) != null)
            {
                // The screen is marked not busy while the listener runs and marked busy again
                // afterwards.
                screen.setBusy(false);
            }

            // The previous screen is set before the listener runs, so any screen the listener
            // shows replaces it.
            this.restoreDisplay();
            this.listener.put(this.getString(), this.context);
            // The sink is used once; a new setListener call is needed before OK can deliver again.
            this.listener = null;

            if (screen != null)
            {
                screen.setBusy(true);
            }
        }
        else if (command == this.backCommand)
        {
            // Closes without calling the listener.
            this.restoreDisplay();
        }
        else if (command == this.copyCommand)
        {
            if (!StringUtils.isEmpty(this.getString()))
            {
                clipboard = StringUtils.nullToEmpty(this.getString());

                if (!StringUtils.isEmpty(clipboard))
                {
                    this.addCommand(this.pasteCommand);
                }
            }
        }
        else if (command == this.pasteCommand)
        {
            // Pastes at the caret, or appends when the caret is at or past the end.
            this.insertAt(StringUtils.nullToEmpty(clipboard), this.getCaretPosition());
        }
        else if (command == this.clearCommand)
        {
            this.setString("");
        }
        else if (command == this.smileysCommand)
        {
            // The caret is saved because the picker replaces this screen, and onPicked needs the
            // position afterwards.
            this.savedCaret = this.getCaretPosition();
            TextItem.showSmileys(this);
        }
        else if (command == this.phrasesCommand)
        {
            this.savedCaret = this.getCaretPosition();
            ChatPhrases.showPhrases(this);
        }
    }

    // Inserts text at the given position, or appends it when the position is out of range
    private void insertAt(String text, int position)
    {
        String current = StringUtils.nullToEmpty(this.getString());

        // Example: with "abc", position 1 and text "X", the result is "aXbc"; position -1 or 5
        // gives "abcX".
        if (position < 0 || position >= current.length())
        {
            position = current.length();
        }

        String tail;
        StringBuffer buffer;

        // At the end of the text the inserted text itself becomes the tail.
        if (position == current.length())
        {
            buffer = (new StringBuffer()).append(current);
            tail = text;
        }
        else
        {
            buffer = (new StringBuffer()).append(current.substring(0, position)).append(text);
            tail = current.substring(position);
        }

        this.setString(buffer.append(tail).toString());
    }

    public final void onPicked(Vector items)
    {
        if (!items.isEmpty())
        {
            // Only the first picked item is used.
            TextItem item = (TextItem)items.elementAt(0);

            try
            {
                this.insertAt(item.text, this.savedCaret);
                // The saved caret is reset only after a successful insert.
                this.savedCaret = -1;
            }
            catch (Exception e)
            {
                // On failure the error is logged and the text is appended through TextBox.insert
                // instead.
                MORANGE.instance.console.logLine("TTB1: " + e);

                try
                {
                    this.insert(item.text, this.size());
                }
                catch (Exception e2)
                {
                    MORANGE.instance.console.logLine("TTB2: " + e2);
                }
            }
        }
    }

    /**
     * Kept so later calls update the same Ticker instead of creating a new one.
     */
    private Ticker ticker;

    public final synchronized void setTickerText(String text)
    {
        // Null or empty text removes the ticker.
        if (!StringUtils.isEmpty(text))
        {
            if (this.ticker == null)
            {
                super.setTicker(this.ticker = new Ticker(text));
            }
            else
            {
                this.ticker.setString(text);
            }
        }
        else
        {
            this.ticker = null;
            super.setTicker((Ticker)null);
        }
    }

    public final void setListener(KeyValueSink listener)
    {
        this.listener = listener;
        this.switchToEditor();
    }

    private void switchToEditor()
    {
        Displayable current;

        // If the editor is already showing, the earlier return target is kept.
        if ((current = MORANGE.instance.display.getCurrent()) == this)
        {
            return;
        }

        this.returnDisplay = current;

        if (this.returnDisplay instanceof Dispatcher)
        {
            // When a Dispatcher is current, its current screen is remembered in its place.
            this.returnDisplay = Screen.display.currentScreen;
        }

        MORANGE.instance.display.setCurrent(this);
    }

    private void restoreDisplay()
    {
        this.setTicker((Ticker)null);
        this.ticker = null;
        Display display;
        Displayable next;

        if (this.returnDisplay instanceof Screen)
        {
            // A Screen is reached by navigating to it within Screen.display, which is then shown.
            Screen.display.navigateTo((Screen)this.returnDisplay, 0);
            display = MORANGE.instance.display;
            next = Screen.display;
        }
        else if (this.returnDisplay instanceof Displayable)
        {
            display = MORANGE.instance.display;
            next = (Displayable)this.returnDisplay;
        }
        else
        {
            // With no return target the editor falls back to Screen.display.
            display = MORANGE.instance.display;
            next = Screen.display;
        }

        display.setCurrent(next);
        this.returnDisplay = null;
    }
}
