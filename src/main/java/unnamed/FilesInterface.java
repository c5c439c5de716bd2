package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Implemented by FilesInterfaceHandler, where addEntry and updateEntry do nothing.
 */
public interface FilesInterface extends BaseHost {
    void setListener(final FileChooserListener listener);

    void addEntry(final String path, final String name, final int size);

    void updateEntry(final String path, final String name, final int size);

    Image getImage(final String name);
}
