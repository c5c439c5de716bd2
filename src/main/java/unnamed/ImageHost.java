package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageHost extends BaseHost {
    void setListener(final EventHandler p0);

    void addEntry(final String p0, final String p1, final int p2);

    void updateEntry(final String p0, final String p1, final int p2);

    Image getImage(final String p0);
}
