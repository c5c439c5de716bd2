package unnamed;

/**
 * The {@link WebBrowser} as other modules reach it ("WebInterface"); a handle is the tab showing a URL
 */
public interface WebBrowser extends BaseHost {

    /**
     * Returns the handle's tab if it is still open, else a tab whose URL matches name, else null.
     */
    public Object findTab(Object handle, String name, boolean exact, boolean startsWith);

    /**
     * Shows the URL in the tab of handle if it is still open, else in a new tab, and returns the tab
     * */
    public Object openInTab(Object handle, String url);

    public void closeTab(Object handle);

    public int tabCount();

    public String getName();

    ChoiceItem getImageQualityChooser();

    void setImageQuality(ChoiceItem choice);
}
