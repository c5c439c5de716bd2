/*
 * Shared list screen whose notifySelected applies a setting from the data tag of a selected
 * ChoiceItem, then asks the current list screen to lay out again.
 */
package unnamed;

public final class SettingChangeHandler extends ItemListScreen {

  public static SettingChangeHandler instance = new SettingChangeHandler();

  public void notifySelected(WidgetBase item) {
    if (item instanceof ChoiceItem) {
      // Tags are compared with ==, so a tag matches only when it is the same String instance as
      // the literal.
      if (item.getData() == "$:CLOCK") {
        SettingsMenu.applyClock((ChoiceItem) item);
      } else if (item.getData() == "$:VOLUME") {
        SettingsMenu.applyVolume((ChoiceItem) item);
      } else if (item.getData() == "$:FONT_SIZE") {
        SettingsMenu.applyFontSize((ChoiceItem) item);
      } else if (item.getData() == "$:IMAGE_QUALITY") {
        // The image quality is applied only when a WebInterface is registered, but the layout
        // request below still runs.
        WebBrowser webInterface = 
          (WebBrowser) ItemRegistry.find("WebInterface");
        
        if (webInterface != null) {
          webInterface.setImageQuality((ChoiceItem) item);
        }
      } else {
        // Unknown tags return without a layout request, as do items that are not ChoiceItems.
        return;
      }

      Screen activePage = Screen.display.currentScreen;
      if (activePage instanceof ItemListScreen) {
        ((ItemListScreen) activePage).requestLayout();
      }
    }
  }
}
