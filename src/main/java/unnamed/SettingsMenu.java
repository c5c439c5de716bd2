/*
 * Shows the general settings list, one button per option keyed by a "$:NAME" URL, and provides
 * static builders and appliers for the font size, volume and clock choice dialogs. Each builder
 * creates a ChoiceItem preselected from the current value, and each applier reads its
 * selectedIndex back, stores the result and refreshes what depends on it. clockChoice records the
 * current time in lastClockTime, which applyClock then uses, so the two must be called in that
 * order.
 */
package unnamed;

import Main.MORANGE;

public final class SettingsMenu extends ItemListScreen {
    /**
     * Time captured by clockChoice; applyClock rebuilds the list's reference entry from it.
     */
    public static long lastClockTime;

    /**
     * Labels in index order, so list positions 0 to 2 map directly onto Icons.fontSizeIndex 0 to
     * 2.
     */
    public static final String[] fontSizeNames =
    {
        "1 - .",
        "2 - o",
        "3 - O"
    };
    
    /**
     * Each button gets its "$:NAME" text as its URL as well; the auto login and alert buttons also
     * get attribute 256.
     */
    public SettingsMenu() {
        super(Strings.get("General Settings"), null, false);
        ((FormButton)addItem(new FormButton(this, Strings.get("Auto login for me"), null, null, "$:AUTO_LOGIN", 1, null, null)).setUrl("$:AUTO_LOGIN")).addAttributes(256);
        addItem(new FormButton(this, Strings.get("Connection type"), null, null, "$:CONNECTION", 1, null, null)).setUrl("$:CONNECTION");
        addItem(new FormButton(this, Strings.get("Sound volume"), null, null, "$:VOLUME", 1, null, null)).setUrl("$:VOLUME");
        addItem(new FormButton(this, Strings.get("Clock"), null, null, "$:CLOCK", 1, null, null)).setUrl("$:CLOCK");
        addItem(new FormButton(this, Strings.get("Font size"), null, null, "$:FONT_SIZE", 1, null, null)).setUrl("$:FONT_SIZE");
        addItem(new FormButton(this, Strings.get("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null)).setUrl("$:IMAGE_QUALITY");
        ((FormButton)addItem(new FormButton(this, Strings.get("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)).setUrl("$:AUDIO_ALERT")).addAttributes(256);
        ((FormButton)addItem(new FormButton(this, Strings.get("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)).setUrl("$:VIBRATION")).addAttributes(256);
        ((FormButton)addItem(new FormButton(this, Strings.get("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)).setUrl("$:FLASH_BACKLIGHT")).addAttributes(256);
        ((FormButton)addItem(new FormButton(this, Strings.get("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)).setUrl("$:BRING_TO_FOREGROUND")).addAttributes(256);
        addItem(new FormButton(this, Strings.get("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null)).setUrl("$:CAMERA_RESOLUTION");
    }
    
    public static ChoiceItem fontSizeChoice() {
        return new ChoiceItem(null, Strings.get("Font Size"), null, fontSizeNames, null, Icons.fontSizeIndex);
    }

    /**
     * Saves the index under FONT_SIZE_IDX, then reloads icons and fonts so they use the new
     * Icons.fontSizeIndex.
     */
    public static void applyFontSize(ChoiceItem menu) {
        Icons.fontSizeIndex = menu.selectedIndex;
        ConfigStore.saveConfig("FONT_SIZE_IDX", String.valueOf(Icons.fontSizeIndex));
        
        Icons.reloadIcons();
        Screen.loadFonts();
    }
    
    public static ChoiceItem volumeChoice() {
        // Labels are translated from MORANGE.volumeBars in order, so the list index matches
        // volumeIndex directly.
        final String[] volumeStrings = new String[MORANGE.volumeBars.length];
        for (int i = 0; i < volumeStrings.length; i++) {
            volumeStrings[i] = Strings.get(MORANGE.volumeBars[i]);
        }
        
        return new ChoiceItem(null, Strings.get("Sound Volume"), null, volumeStrings, null, MORANGE.instance.volumeIndex);
    }

    /**
     * Stores the selected index itself, not a level, under VOLUME.
     */
    public static void applyVolume(ChoiceItem menu) {
        MORANGE.instance.volumeIndex = menu.selectedIndex;
        ConfigStore.saveConfig("VOLUME", String.valueOf(MORANGE.instance.volumeIndex));
    }

    public static ChoiceItem clockChoice() {
        lastClockTime = System.currentTimeMillis();
        
        // 48 entries, half an hour apart
        final String[] clockItems = new String[48];
        // Keeps only the minutes of the current time. The text is expected as HH:MM and parsed
        // from index 3, so "14:37" gives 37 minutes, a delta of 2,220,000 ms.
        final String nowText = TimeUtil.formatHourMinute(lastClockTime);
        int delta = Integer.parseInt(nowText.substring("14:".length())) * 60 * 1000;
        
        for (int i = 0; i < clockItems.length; ++i) {
            // Each entry formats delta minus the time zone offset, and delta then grows by
            // 1,800,000 ms, so every entry keeps the current minute. With 37 minutes, the entries
            // end in :37 or :07 and cover a full day in 48 steps.
            clockItems[i] = TimeUtil.formatHourMinute(delta - TimeUtil.getTimeZoneOffset());
            delta += (30 * 60 * 1000);
        }
        
        // Preselects the entry whose text equals the current time as displayed.
        final int selectedIndex = ArrayUtil.indexOf(clockItems, nowText);
        return new ChoiceItem(null, Strings.get("Set clock"), null, clockItems, null, selectedIndex);
    }
    
    /**
     * zeroIndex is the entry matching the current time with the offset removed, and the distance
     * from it to the chosen entry, in half hours, becomes the new offset. For example, zeroIndex
     * 10 with selectedIndex 12 gives 2 * 30 * 60000 = 3,600,000 ms, and selectedIndex 8 gives
     * -3,600,000.
     */
    public static void applyClock(ChoiceItem menu) {
        final int zeroIndex = ArrayUtil.indexOf(menu.items, TimeUtil.formatHourMinute(lastClockTime - TimeUtil.getTimeZoneOffset()));
        TimeUtil.setTimeZoneOffset((menu.selectedIndex - zeroIndex) * 30 * 60000);

        MORANGE.instance.updateClock();
    }    
}
