/*
 * Shows a message panel on a Screen with wrapped text, an optional animated progress icon and a
 * column of buttons ordered by priority. show fills the state, installs the dialog as the screen's
 * panel and, when an icon or a timeout is needed, schedules the dialog itself on a shared timer
 * every 50 ms. run then advances the shared animation frame and repaints, or dismisses once the
 * display shows another screen or a button-less message has been up for 2000 ms. hitTest does
 * layout, painting and pointer hit testing in one pass, so drawn buttons and touch areas agree.
 * Key and pointer input move selectedIndex and hand the chosen command to the listener.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog extends TimerTask implements ProgressListener {

    /**
     * Set while the task is on the timer; a TimerTask may be scheduled only once, so show checks
     * this before scheduling.
     */
    private boolean scheduled = false;
    /**
     * Time of the last animation step, used by run to advance animationFrame at most once per 50
     * ms.
     */
    private long lastRunTime = System.currentTimeMillis();
    public Vector buttons = new Vector();
    public int width; // computed size, including minWidth
    public int lineCount; //# of lines to display title and buttons
    public String message; //current text of the message
    public Vector lines = new Vector(); // computed wrapped lines of message
    public boolean hasIcon = false;  // whether a progress icon is shown
    /**
     * Progress value from setProgress, handed to ArrayUtil.drawAnimation when the icon is painted;
     * -1 until set.
     */
    public int iconId = -1;
    public Screen screen;
    public MenuCommand okButton;
    public MenuCommand yesButton;
    public MenuCommand noButton;
    public MenuCommand cancelButton;
    public MenuCommand hideButton;
    public MenuCommand upgradeButton;
    /**
     * Index into buttons of the highlighted button; moveSelection keeps it within 0..size-1, which
     * is -1 when there are no buttons.
     */
    public int selectedIndex = 0;
    public Object userData; // user data used for Command and CommandListener
    public int minWidth; // minimal size for button
    public CommandListener listener;
    /**
     * Positive means the time a plain message was shown, and run dismisses it 2000 ms later; -1
     * disables the timeout.
     */
    private long deadline = 0;
    /**
     * When true, activating a button dismisses the dialog after the listener has run.
     */
    public boolean autoClose = true;
    /**
     * Shared by all dialogs and never reset, so a new dialog's animation continues from the
     * current frame.
     */
    private static int animationFrame = 0;

    /**
     * Timer callback every 50 ms: dismisses when the display has moved to another screen or the
     * message timeout has passed, otherwise advances the frame and repaints.
     */
    public synchronized final void run() {
        if (screen == null) {
            stopTimer();
        }
        // deadline is positive only for message-only dialogs; one shown at t=1000 closes on the
        // first tick at or after t=3000.
        if ((Screen.display.currentScreen != screen) || deadline > 0 && System.currentTimeMillis() - deadline >= 2000/* ms */) {
            dismiss();
            return;
        }

        // Ticks can bunch up, so the frame advances only when more than 50 ms have passed since
        // the last advance.
        if (System.currentTimeMillis() - lastRunTime > 50) {
            lastRunTime = System.currentTimeMillis();
            animationFrame++;
        }
        screen.refreshDisplay();
    }

    public Dialog(Screen parent) {
        screen = parent;
    }

    /**
     * Rebuilds the dialog on each call: buttonMap bits pick built-in buttons, iconStyle bit 0 adds
     * the progress icon, extraButtons are appended, and a null listener falls back to the screen
     * when it implements CommandListener.
     */
    public synchronized final void show(String message, int iconStyle, int buttonMap, Object userData,
            CommandListener listener, Vector extraButtons) {
        if (screen == null) {
            return;
        }
        Screen s;
        // Reusing a dialog that is already the screen's panel clears its old text, buttons and
        // listener; reset also nulls screen, which is why the screen is held in s and put back
        // below.
        if ((s = screen).panel == this) {
            reset();
        }

        this.screen = s;
        this.userData = userData;
        this.listener = listener;
        if (listener == null && s instanceof CommandListener) {
            this.listener = (CommandListener) s;
        }

        // total is number of lines in the text + separation + buttons
        lineCount = 0;
        // lineCount ends as 1 + wrapped message lines + buttons; hitTest's height uses lineCount -
        // 1. setMessage adjusts it by the old and new line counts, so it must run after this reset
        // and before buttons are added.
        lineCount++;
        setMessage(message);
        selectedIndex = 0;

        // initialize buttons from the button map
        buttons.removeAllElements();
        // Bits 0, 1, 2, 3, 5 and 6 select OK, Cancel, Yes, No, Hide and Upgrade Now, each built
        // with userData; e.g. buttonMap 0x0C yields Yes and No. Bit 4 is not read.
        if ((buttonMap & (1 << 0)) != 0) {
            okButton = new MenuCommand(1, Strings.get("OK"), Command.SCREEN, 0, userData);
            buttons.addElement(okButton);
        }
        if ((buttonMap & (1 << 1)) != 0) {
            cancelButton = new MenuCommand(4, Strings.get("Cancel"), Command.SCREEN, 2,
                    userData);
            buttons.addElement(cancelButton);
        }
        if ((buttonMap & (1 << 2)) != 0) {
            yesButton = new MenuCommand(2, Strings.get("Yes"), Command.SCREEN, 0, userData);
            buttons.addElement(yesButton);
        }
        if ((buttonMap & (1 << 3)) != 0) {
            noButton = new MenuCommand(3, Strings.get("No"), Command.SCREEN, 1, userData);
            buttons.addElement(noButton);
        }
        if ((buttonMap & (1 << 5)) != 0) {
            hideButton = new MenuCommand(6, Strings.get("Hide"),
                    Command.SCREEN, 1, userData);
            buttons.addElement(hideButton);
        }
        if ((buttonMap & (1 << 6)) != 0) {
            upgradeButton = new MenuCommand(7, Strings.get("Upgrade Now"),
                    Command.SCREEN, 0, userData);
            buttons.addElement(upgradeButton);
        }
        // Extra buttons are later cast to MenuCommand for their label and icon, so each element
        // must be one.
        if (extraButtons != null) {
            for (int i = 0; i < extraButtons.size(); i++) {
                buttons.addElement(extraButtons.elementAt(i));
            }
        }

        //sort buttons simply according to priority
        if (buttons.size() > 0) {
            // Exchange sort by ascending priority: a later button moves forward when its priority
            // is lower; e.g. OK(0), Cancel(2), Yes(0), No(1) ends as OK, Yes, No, Cancel.
            for (int i = 0; i < buttons.size() - 1; i++) {
                for (int j = i + 1; j < buttons.size(); j++) {
                    Command bi = ((Command) buttons.elementAt(i));
                    Command bj = ((Command) buttons.elementAt(j));
                    if (bi.getPriority() > bj.getPriority()) {
                        buttons.setElementAt(bj, i);
                        buttons.setElementAt(bi, j);
                    }
                }
            }
        }

        lineCount += buttons.size();
        //compute minWidth
        int w;
        // minWidth becomes the widest label plus its icon width, then at least a third of width;
        // e.g. a widest button of 50 px with width 240 gives 80.
        minWidth = 0;
        for (int i = 0; i < buttons.size(); i++) {
            MenuCommand menuCommand;
            if (((w = Icons.font.stringWidth((menuCommand = (MenuCommand) buttons.elementAt(i)).label)
                    + menuCommand.getIcon().getWidth())) > minWidth) {
                minWidth = w;
            }
        }
        if (minWidth < width / 3) {
            minWidth = width / 3;
        }
        // setMessage already raised width to at least the screen width, so this runs only when a
        // button is wider than that; it adds 5 px padding on each side.
        if (width < minWidth) {
            width = minWidth + 5 * 2 + 2 * 0;
        }


        boolean needsTimer = false;
        if ((iconStyle & (1 << 0)) != 0) {
            hasIcon = true;
            //animate the progress icon
            needsTimer = true;
        }
        //automatically close on timeout when only a message is shown
        deadline = (hasIcon || !buttons.isEmpty()) ? -1 : System.currentTimeMillis();
        // -1 when an icon or buttons are present; a plain message gets the current time, which run
        // turns into a 2000 ms timeout.
        if (deadline > 0) {
            needsTimer = true;
        }
        // The 50 ms period matches run's frame throttle; scheduled prevents a second schedule of
        // the same task.
        if (needsTimer && !scheduled) {
            scheduled = true;
            MORANGE.instance.clockTimer.schedule(this, 0, 50/* ms */);
        }
        //make sure that screen will display properly
        s.setPanel(this);
        s.refreshDisplay();
    }

    /**
     * TimerTask.cancel stops further runs, and scheduled is cleared to match.
     */
    private void stopTimer() {
        scheduled = false;
        cancel();
    }

    /**
     * Clears everything tied to one showing; a null screen makes dismiss and hitTest return early.
     * minWidth and selectedIndex are left for show to recompute.
     */
    private void reset() {
        screen = null;
        message = null;
        lines.removeAllElements();
        buttons.removeAllElements();
        listener = null;
        width = 0;
        hasIcon = false;
        deadline = -1;
        userData = null;
    }

    synchronized public final void dismiss() {
        // Acts only while this dialog is still the screen's panel, so a second call after reset
        // has nulled screen returns without effect.
        if (screen == null || screen.panel != this) {
            return;
        }

        final Screen s;
        if ((s = screen) != null) {
            s.setPanel(null);
            s.clearPanel();
            s.refreshDisplay();
        }
        // State is cleared after the panel is removed, then the timer is stopped so run no longer
        // fires.
        reset();
        stopTimer();
    }

    /**
     * No repaint here; when the icon is shown, the timer's next tick repaints with the new value.
     */
    synchronized public final void setProgress(int value) {
        iconId = value;
    }

    /**
     * Rewraps message to the full screen width and recomputes width; it can be called on a showing
     * dialog to change its text.
     */
    synchronized public final void setMessage(String message) {
        this.message = message;

        //compute wrapping
        lineCount -= lines.size();
        // The old text lines were just subtracted from lineCount and the new ones are added after
        // wrapping, so the base line and button lines stay counted.
        lines.removeAllElements();
        TextLayout.getInstance().wrapText(message, lines, Icons.font, 0, Screen.screenWidth, -1, -1, -1);
        if (!lines.isEmpty() && lines.firstElement() == TextCell.EMPTY) {
            lines.removeElementAt(0);
        } //skip first empty line
        lineCount += lines.size();
        //compute longest line
        width = 0;
        // width becomes the widest wrapped line in the dialog font.
        for (int i = 0; i < lines.size(); i++) {
            TextCell tl = (TextCell) lines.elementAt(i);
            int w;
            if ((w = Icons.font.substringWidth(message, tl.left, tl.length())) > width) {
                width = w;
            }
        }

        //ensure that width is big enough
        width = Math.max(minWidth, width);
        // width ends at least the screen width, so hitTest's min(width, screenWidth) spans the
        // whole screen; e.g. lines of 120 and 80 px on a 240 px screen give 240.
        if (width < Screen.screenWidth) {
            width = Screen.screenWidth;
        }

        final Screen s;
        if ((s = screen) != null) {
            s.refreshDisplay();
        }
    }

    /**
     * Returns false for any action other than up or down. With no buttons, up from 0 gives -1, is
     * raised to 0, then lowered to size-1 = -1, so getSelectedCommand returns null.
     */
    private boolean moveSelection(int action) {
        // 1 and 6 are the up and down game actions
        if (action == 1) {
            selectedIndex--;
        } else if (action == 6) {
            selectedIndex++;
        } else {
            return false;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= buttons.size()) {
            selectedIndex = buttons.size() - 1;
        }
        screen.refreshDisplay();
        return true;
    }

    /**
     * null when the index is out of range, e.g. -1 with no buttons.
     */
    private Command getSelectedCommand() {
        if (selectedIndex >= 0 && selectedIndex < buttons.size()) {
            return (Command) buttons.elementAt(selectedIndex);
        }
        return null;
    }

    /**
     * Pointer down only moves the highlight; activation waits for release. Returns true either
     * way, so the press is consumed even outside the buttons.
     */
    public final boolean handlePress(int x, int y) {
        int hitTest;
        if ((hitTest = hitTest(null, x, y)) >= 0) {
            selectedIndex = hitTest;
            screen.refreshDisplay();
            return true;
        }
        return true;
    }

    /**
     * Release over a button selects it and activates it.
     */
    public final boolean handleRelease(int x, int y) {
        int hitTest;
        if ((hitTest = hitTest(null, x, y)) >= 0) {
            selectedIndex = hitTest;
            screen.refreshDisplay();
            activateSelected();
            return true;
        }
        return true;
    }

    /**
     * The listener runs before dismiss, because dismiss clears userData and the listener through
     * reset.
     */
    private void activateSelected() {
        if (getSelectedCommand() == null) {
            return;
        }
        if (listener != null) {
            listener.commandAction(getSelectedCommand(), Screen.display);
        }
        if (autoClose) {
            dismiss();
        }
    }

    public final boolean handleKey(int keyCode) {
        // A dialog with only text closes on any key.
        if (buttons.isEmpty() && !hasIcon) {
            dismiss();
            return true;
        }
        int action;
        // 8 is the fire game action
        if ((action = Screen.keyToAction(keyCode)) == 8) {
            activateSelected();
        } else {
            moveSelection(action);
        }
        return true;
    }

    /**
     * Draws one button box centered in innerWidth with 5 px padding each side; e.g. SX 1,
     * innerWidth 240, minWidth 80 gives X 76 and W 90. Text starts 5 px inside the left edge and
     * the icon sits near the right edge.
     */
    private void drawButton(String text, Graphics g, Font font, int SX, int SY,
            int innerWidth, int itemHeight, boolean focused, Image imageReplacement) {
        int width = minWidth;
        int X = SX + (innerWidth - width) / 2 - 5;
        int Y = SY;
        int W = width + 5 * 2;
        int H = itemHeight;

        int buttonTextWidth = (font.stringWidth(text));
        int buttonTextX = X + 5;
        int buttonTextY = Y + 1;

        //render focused button
        if (focused) {
            // draw gradient
            GradientBar.drawGradientBand(g, X, Y, W, H, 0x6c94b0,
                    0x537399, false);
        } else {
            g.setColor(focused ? Colors.highlightColor : 0xffffff);
            g.fillRect(X, Y, W, H);
        }

        // draw rect
        g.setColor(0xcccccc);
        g.drawRect(X, Y, W, H);

        //draw text
        g.setColor(focused ? 0xffffff : Colors.buttonTextColor);
        g.drawString(text, buttonTextX, buttonTextY + Icons.textOffset, 0);
        if (imageReplacement != null && imageReplacement != Icons.emptyImage) {
            g.drawImage(imageReplacement, X + width - 5 + 3, buttonTextY +
                    (itemHeight - imageReplacement.getHeight()) / 2, 0);
        }
    }

    /**
     * Paints when g is non-null and always computes button rectangles, returning the index of the
     * button containing (x, y) or -1. Sizes come from the clip when painting and from the screen
     * otherwise.
     */
    synchronized private int hitTest(Graphics g, int x, int y) {
        if (screen == null) {
            return -1;
        }

        // The 2 px gap in progressIconHeight is kept even without an icon, so the height always
        // reserves it.
        Image progressIcon = hasIcon ? Icons.get(Icons.PROGRESS_ICON) : null;
        //reserve space for progress icon
        int progressIconHeight = ((progressIcon == null) ? 0 : progressIcon.getHeight()) + 2;

        int screenWidth = (g == null) ? Screen.screenWidth : g.getClipWidth();
        int screenHeight = (g == null) ? Screen.screenHeight : g.getClipHeight();

        int w = Math.min(width, screenWidth);
        // Height is (lineCount - 1) font lines + 2 + icon space + 2 per button + 5 px top and
        // bottom; e.g. font 16, two lines, two buttons, no icon: 16*4 + 2 + 2 + 4 + 10 = 82.
        int h = Icons.font.getHeight() * (lineCount - 1) + 2 + progressIconHeight +
                buttons.size() * 2 + 5 * 2;

        int headerBottom = 0;
        // The dialog is anchored to the bottom of the screen and centered horizontally.
        int y2 = screenHeight - h;
        int x2 = (screenWidth - w) / 2;

        if (g != null) {
            //paint dialog background with gradient
            GradientBar.drawGradient(g, x2, y2, w, h, headerBottom);
            //and with a 1px top border line
            g.setColor(0x888888);
            g.drawLine(x2, y2 - 1, x2 + w, y2 - 1);
        }
        if (g != null) {
            g.setFont(Icons.font);
        }
        y2 += 5;

        //draw text now in the middle of the dialog
        if (g != null) {
            g.setColor(0xffffff);
            int startX = x2 + 1;
            for (int i = 0; i < lines.size(); i++) {
                TextCell tl = (TextCell) lines.elementAt(i);
                int tw = Icons.font.substringWidth(message, tl.left, tl.length());
                g.drawSubstring(message, tl.left, tl.length(), startX + (w - tw) / 2,
                        y2, Graphics.TOP | Graphics.LEFT);
                y2 += Icons.font.getHeight();
            }
        } else {
            // Without graphics only the vertical advance is needed for hit testing.
            y2 += Icons.font.getHeight() * lines.size();
        }

        // draw progress icon if needed
        if (hasIcon && progressIcon != null) {
            y2 += 2;
            if (g != null) {
                int imageWidth = progressIcon.getWidth();
                int progressIconWidth = w - 2 * 5;
                // The x offset centers the largest multiple of the image width that fits in w -
                // 10; e.g. w 240 and image 16 give 14 × 16 = 224 and offset (240 - 224) / 2 = 8.
                int progressIconX = x2 + 1 + (w - imageWidth * (progressIconWidth / imageWidth))
                        / 2;
                ArrayUtil.drawAnimation(animationFrame, g, progressIconX, y2,
                        progressIconWidth, progressIcon, progressIconHeight, iconId, 100);
            }
            y2 += progressIconHeight;
        }

        //draw buttons
        y2 += 2;
        int result = -1;
        int buttonHeight = Icons.font.getHeight();
        int buttonX = x2 + 1;
        for (int i = 0; i < buttons.size(); i++) {
            if (i == selectedIndex) {
                // The selected button's top is pushed down to the title bar height, and the
                // following buttons continue from there.
                if (y2 < TitleBarIcons.getHeight()) {
                    y2 = TitleBarIcons.getHeight();
                }
            }
            MenuCommand button = (MenuCommand) buttons.elementAt(i);
            String label;
            // Buttons with a null label take no space and cannot be hit, but keep their index, so
            // result still indexes buttons.
            if ((label = button.label) != null) {
                if (g != null) {
                    drawButton(label, g, Icons.font,
                            buttonX, y2, w, buttonHeight,
                            i == selectedIndex, button.getIcon());
                }

                // The test uses the full dialog width, wider than the drawn box; a later match
                // overwrites an earlier one.
                if (ArrayUtil.contains(x, y, buttonX, y2, w, buttonHeight)) {
                    result = i;
                }
                y2 += buttonHeight + 2;
            }
        }
        return result;
    }

    /**
     * Reuses hitTest with the point (-1, -1) and ignores its result.
     */
    public final void paint(Graphics g) {
        hitTest(g, -1, -1);
    }
}
