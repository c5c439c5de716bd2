package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class LocalFilesScreen extends ItemListScreen implements LocalFileChooser, Runnable, ComposeHost {

    private Vector pathSegments;
    /**
     * The ".." entry; openDirectory puts it first whenever pathSegments is not empty, and choosing
     * it pops the last segment.
     */
    private OptionItem parentItem = new OptionItem(this, "..", "", "", 1, Icons.get(Icons.PARENT_FOLDER), null);
    private Command refreshCommand;
    private Command openCommand;
    private MenuCommand useFileCommand;
    private Command previewBackCommand;
    /**
     * Expected byte count of the download; run compares it with the bytes written and uses it for
     * the progress percentage.
     */
    public int fileSize;
    /**
     * Non-null only in save mode; it names the file run creates and decides whether OK is offered.
     */
    public String saveName;
    public ByteArrayStore store;
    /**
     * File name suffixes shown in choose mode; null in save mode, so only folders are listed
     * there.
     */
    public String[] filters;

    public LocalFilesScreen() {
        super(Strings.get("Local Files"), null, false);
        this.pathSegments = new Vector();
        this.openCommand = new Command(Strings.get("Open"), Command.SCREEN, this.okCommand.getPriority() - 1);
        this.refreshCommand = new Command(Strings.get("Refresh"), Command.SCREEN, this.okCommand.getPriority() + 1);
        this.useFileCommand = new MenuCommand(0, Strings.get("Use file"), Command.SCREEN, 0, null);
        this.previewBackCommand = new Command(Strings.get("Back"), Command.SCREEN, 1000);
        String lastPath = ConfigStore.loadConfig("FC_LAST_PATH");
        // Each saved segment gets its slash back, e.g. "E:/Photos/" becomes "E:/" and "Photos/",
        // which currentPath joins again.
        Tokenizer tk = new Tokenizer(lastPath, "/");
        while (tk.hasMoreTokens()) {
            this.pathSegments.addElement(new StringBuffer().append(tk.nextToken()).append("/").toString());
        }
    }

    /**
     * Listing runs on a new thread, off the caller's thread; previews below are started the same
     * way.
     */
    private void openDirectoryInThread(final String directory) {
        Thread opener = new Thread(){

            public final void run() {
                LocalFilesScreen.this.openDirectory(directory);
            }
        };
        opener.start();
    }

    private void previewInThread(final String name) {
        Thread preview = new Thread(){

            public final void run() {
                LocalFilesScreen.this.previewFile(name);
            }
        };
        preview.start();
    }

    public final void chooseSaveFolder(ByteArrayStore store, String saveName, int size) {
        this.saveName = saveName;
        this.fileSize = size;
        this.store = store;
        this.filters = null;
        super.show();
        this.openDirectoryInThread(null);
    }

    /**
     * Clears saveName, so OK is not offered and the screen only picks a file.
     */
    public final void chooseFile(ByteArrayStore store, String[] filters) {
        this.saveName = null;
        this.filters = filters;
        this.store = store;
        this.setBusy(false);
        super.show();
        this.openDirectoryInThread(null);
        this.setBusy(true);
    }

    /**
     * Returns false when no filters are set, so in save mode loadEntries keeps folders only.
     * Suffixes compare ignoring case, so ".jpg" matches "A.JPG".
     */
    private boolean matchesFilters(String name) {
        if (this.filters == null || this.filters.length == 0) {
            return false;
        }
        int i = 0;
        while (i < this.filters.length) {
            if (StringUtils.endsWithIgnoreCase(name, this.filters[i])) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Folders are opened with their name appended, and it becomes a segment only after the listing
     * succeeds; files are previewed. The parent entry is only shown when there is at least one
     * segment, so the removal always has one to take.
     */
    public final boolean handleItemAction(WidgetBase item) {
        if (item == this.parentItem) {
            this.pathSegments.removeElementAt(this.pathSegments.size() - 1);
            this.openDirectoryInThread(null);
        } else if (((PathEntry) item.getData()).isDirectory()) {
            this.openDirectoryInThread(((PathEntry) item.getData()).path);
        } else {
            this.previewInThread(((PathEntry) item.getData()).path);
        }
        return true;
    }

    /**
     * Joins the segments, e.g. "E:/" and "Photos/" give "E:/Photos/"; at the roots the result is
     * empty.
     */
    private String currentPath() {
        StringBuffer path = new StringBuffer();
        int i = 0;
        while (i < this.pathSegments.size()) {
            path.append((String) this.pathSegments.elementAt(i));
            ++i;
        }
        return path.toString();
    }

    /**
     * Returns null if the open fails, after showing the permission message and logging;
     * openDirectory checks for that null. Mode 1 is Connector.READ and 2 is Connector.WRITE.
     */
    private FileConnection openConnection(String path, int mode) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(path, mode);
        }
        catch (Exception e) {
            LocalFilesScreen.showPermissionError(this);
            MORANGE.instance.console.logLine("OpenFile: " + e);
        }
        return fc;
    }

    /**
     * Keeps folders and the files that match the filters, taking file icons from a registered
     * FilesInterface when there is one. It then copies the collected items into the screen's items
     * and requests a relayout. The title is the folder name, or "Local Files" at the roots.
     */
    private void loadEntries(String directory, Enumeration e) {
        FilesInterface filesInterface = (FilesInterface) ItemRegistry.find("FilesInterface");
        Vector items = new Vector();
        while (e.hasMoreElements()) {
            PathEntry entry = new PathEntry((String) e.nextElement(), null);
            if (!(entry.isDirectory() || this.matchesFilters(entry.path))) continue;
            Image icon = entry.isDirectory() ? Icons.get(Icons.FOLDER) : (filesInterface == null ? Icons.get(Icons.FILE) : filesInterface.getImage(entry.path));
            ArrayUtil.insertAt(items, new OptionItem(this, entry.path, "", "", 1, icon, null).setData(entry), -1);
        }
        this.setTitle(StringUtils.isEmpty(directory) ? Strings.get("Local Files") : directory);
        ArrayUtil.copyTo(items, this.items);
        this.requestLayout();
    }

    /**
     * Used when the file can't be offered: takes Use file off the preview menu and list and clears
     * its tag. Both handleCommand and the check before adding useItem rely on that tag.
     */
    private void restoreAfterFailure(ItemListScreen screen, Vector commands, MenuItem useItem) {
        commands.removeElement(this.useFileCommand);
        screen.removeItem((WidgetBase) useItem);
        this.useFileCommand.tag = null;
    }

    /**
     * Builds a preview screen for a file in the current folder. JPEG files with a known positive
     * size are decoded to an image no wider than pageSize or four fifths of the viewport, e.g. 192
     * for a 240-pixel viewport, and the decoder's byte output becomes the data handed over. Other
     * files, or a JPEG that left no data, are read whole into a buffer of the file's size. Use
     * file stays offered only if data was obtained.
     */
    private void previewFile(String name) {
        String path = new StringBuffer().append(this.currentPath()).append(name).toString();
        FileConnection fc = this.openConnection(new StringBuffer().append("file:///").append(path).toString(), 1);
        Vector commands = new Vector();
        commands.addElement(this.useFileCommand);
        commands.addElement(this.previewBackCommand);
        ItemListScreen screen = new ItemListScreen();
        screen.setCommandListener(this);
        screen.setTitle(Strings.get("Preview"));
        screen.menuCommands = commands;
        screen.addItem(new TextBlock(screen, "", -1, true, (byte) 1).setWrap(true));
        // Index just after the leading text block; the image and its separator are inserted here
        // once decoding is done.
        int mark = screen.items.size();
        MenuItem useItem = new MenuItem(screen, this.useFileCommand, 1);
        screen.show();
        screen.setMessage(new StringBuffer().append(Strings.get("Loading")).append("...").toString());
        screen.addTextItem(new StringBuffer().append(Strings.get("Filename")).append(": ").append(name).toString());
        // Stays -1 if the size can't be read; the size line is then hidden and Use file is
        // withdrawn without a read.
        long size = -1;
        try {
            size = fc.fileSize();
        }
        catch (Exception e) {
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Image image = null;
        PathEntry pe = new PathEntry(name, null);
        this.useFileCommand.tag = pe;
        if (StringUtils.endsWithIgnoreCase(name, ".jpg") && size > 0) {
            try {
                InputStream in = new ReadBuffer(fc.openInputStream());
                try {
                    System.gc();
                    ImageDecoder id = new ImageDecoder();
                    id.panel = ((Screen) screen).panel;
                    id.expectedSize = (int) size;
                    image = id.decode(in, Math.min(MORANGE.instance.pageSize, 4 * ItemListScreen.getViewportWidth() / 5), false, bos);
                    in.close();
                    pe.data = ArrayUtil.toByteArray(bos);
                    if (pe.data != null) {
                        // The shown size becomes the length of the bytes the decoder produced, not
                        // the file's size.
                        size = pe.data.length;
                    }
                }
                catch (Throwable t) {
                    // Only running out of memory withdraws Use file here; other failures are just
                    // logged, and the whole-file read below may still supply data.
                    if (t instanceof OutOfMemoryError) {
                        System.gc();
                        screen.addHeaderItem();
                        screen.addTextItem(Strings.get("Sorry. The file is too large."));
                        this.restoreAfterFailure(screen, commands, useItem);
                    }
                    MORANGE.instance.console.logLine("OF1: " + t);
                }
            }
            catch (Exception e) {
                MORANGE.instance.console.logLine("OF2: " + path + " " + e);
            }
        }
        screen.clearMessage();
        if (size >= 0) {
            screen.addTextItem(new StringBuffer().append(Strings.get("Size")).append(": ").append(size).append(" ").append(Strings.get("Bytes")).toString());
        }
        if (this.useFileCommand.tag != null) {
            screen.addItem(useItem);
        }
        screen.addItem(new MenuItem(screen, this.previewBackCommand, 10));
        if (pe.data == null) {
            // A zero or unknown size withdraws Use file without reading.
            if (size > 0) {
                pe.data = ArrayUtil.allocBytes((int) size);
                if (pe.data == null) {
                    screen.addTextItem(Strings.get("Could not read file."));
                    this.restoreAfterFailure(screen, commands, useItem);
                } else {
                    try {
                        InputStream in = fc.openInputStream();
                        ArrayUtil.readFully(in, pe.data);
                        in.close();
                    }
                    catch (Exception e) {
                        pe.data = null;
                        screen.addTextItem(Strings.get("Could not read file."));
                        this.restoreAfterFailure(screen, commands, useItem);
                    }
                }
            } else {
                this.restoreAfterFailure(screen, commands, useItem);
            }
        }
        if (image != null) {
            // Both items go in at mark, so the image ends up above the separator; the image is
            // scaled to the viewport width minus 12.
            screen.insertItem((WidgetBase) new SeparatorItem(screen, 0), mark);
            screen.insertItem(new ImageWidget(screen, ArrayUtil.scaleImage(image, ItemListScreen.getViewportWidth() - 12)), mark);
        }
        screen.addItem(new TextBlock(screen, "", -1, true, (byte) 2));
        try {
            fc.close();
        }
        catch (Exception e) {}
    }

    /**
     * At the roots with no folder given, this lists the FileSystemRegistry roots. Otherwise it
     * opens the current path plus the given folder; if that is a folder, it lists it, and only
     * when a folder name was given does it append that name as a segment and save the full path
     * under FC_LAST_PATH. FileConnection.list returns folder names ending in "/", so segments keep
     * that form.
     */
    private void openDirectory(String directory) {
        this.setBusy(false);
        directory = StringUtils.nullToEmpty(directory);
        String path = this.currentPath();
        FileConnection fc = null;
        if (StringUtils.isEmpty(directory) && this.pathSegments.isEmpty()) {
            try {
                this.loadEntries((String) null, (Enumeration) FileSystemRegistry.listRoots());
            }
            catch (Exception e) {
                LocalFilesScreen.showPermissionError(this);
                MORANGE.instance.console.logLine("OpenDir: " + e);
            }
        } else {
            fc = this.openConnection(new StringBuffer().append("file:///").append(path).append(directory).toString(), 1);
            if (fc != null && !fc.exists()) {
                // the remembered path is gone: start again from the roots
                try {
                    fc.close();
                }
                catch (Exception e) {}
                this.setBusy(true);
                this.pathSegments.removeAllElements();
                ConfigStore.saveConfig("FC_LAST_PATH", "");
                this.openDirectory(null);
                return;
            }
            if (fc != null && fc.isDirectory()) {
                try {
                    this.loadEntries(fc.getName(), fc.list());
                    if (!StringUtils.isEmpty(directory)) {
                        this.pathSegments.addElement(directory);
                        StringBuffer sb = new StringBuffer();
                        int i = 0;
                        while (i < this.pathSegments.size()) {
                            sb.append(this.pathSegments.elementAt(i));
                            ++i;
                        }
                        ConfigStore.saveConfig("FC_LAST_PATH", sb.toString());
                    }
                }
                catch (Exception e) {
                    LocalFilesScreen.showPermissionError(this);
                    MORANGE.instance.console.logLine("OpenDir: " + e);
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                }
                catch (Exception e) {}
            }
        }
        // The parent entry is added after the listing, so it sits at the top.
        if (!this.pathSegments.isEmpty()) {
            this.insertItem(this.parentItem, 0);
        }
        this.setBusy(true);
    }

    /**
     * Creates a file for writing in the current folder, splitting off the extension at the last
     * '.' unless that dot is the first character. When the first create fails with an IOException,
     * a generated id in parentheses is put before the extension, so "song.mp3" becomes
     * "song(id).mp3". Returns null if that also fails or if anything else throws.
     */
    private FileConnection createFile(String name) {
        FileConnection fc = null;
        try {
            String path = this.currentPath();
            String extension = "";
            int index = name.lastIndexOf(46);
            if (index > 0) {
                extension = name.substring(index, name.length());
                name = name.substring(0, index);
            }
            try {
                fc = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(path).append(name).append(extension).toString(), 2);
                fc.create();
                return fc;
            }
            catch (IOException ex) {
                // the name is taken: retry with a generated suffix
                try {
                    fc = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(path).append(name).append("(").append(ArrayUtil.generateId()).append(")").append(extension).toString(), 2);
                    fc.create();
                }
                catch (IOException e) {
                    fc = null;
                }
            }
        }
        catch (Exception e) {
            fc = null;
        }
        return fc;
    }

    private static void showPermissionError(Screen screen) {
        screen.showWithFlags(Strings.get("Sorry, Morange has no permission to access local storage."), 1);
    }

    /**
     * Runs on the thread OK starts and writes the download into the current folder. Each read asks
     * the store for a tenth of free memory, capped at 400000 bytes, e.g. 1,000,000 free gives
     * 100,000-byte chunks. The loop stops on a null or empty chunk, on a write error, or when the
     * screen's noTitle flag is set. It counts as success only if exactly fileSize bytes were
     * written; either way the streams are closed, an alert shows the result and the screen goes
     * back.
     */
    public final void run() {
        Screen screen = Screen.display.currentScreen;
        FileConnection connection = this.createFile(this.saveName);
        if (connection == null) {
            LocalFilesScreen.showPermissionError(screen);
            return;
        }
        screen.showTextWithCloseData(new StringBuffer().append(Strings.get("Downloading")).append("\n").append(this.saveName).toString(), null, null);
        int index = 0;
        OutputStream os = null;
        try {
            os = connection.openOutputStream();
        }
        catch (Exception e) {
        }
        if (os == null) {
            LocalFilesScreen.showPermissionError(screen);
            try {
                connection.close();
            }
            catch (Exception e) {}
            return;
        }
        System.gc();
        int size = (int) (MORANGE.instance.freeMemory / 10);
        if (size == 0) {
            screen.showWithFlags(Strings.get("Memory not enough."), 1);
            try {
                os.close();
                connection.close();
            }
            catch (Exception e) {}
            return;
        }
        int bufferSize = size;
        if (bufferSize > 400000) {
            bufferSize = 400000;
        }
        byte[] chunk;
        while ((chunk = this.store.readBytes(index, bufferSize)) != null && !screen.noTitle && chunk.length != 0) {
            try {
                os.write(chunk, 0, chunk.length);
            }
            catch (Exception e) {
                break;
            }
            index += chunk.length;
            // Percent of the expected total, e.g. 50,000 of 200,000 bytes gives 25.
            screen.panel.setProgress(index * 100 / this.fileSize);
        }
        String message;
        if (index == this.fileSize) {
            screen.clearMessage();
            message = new StringBuffer().append(Strings.get("File saved at:")).append("\n").append(connection.getPath()).toString();
        } else {
            screen.clearMessage();
            message = Strings.get("Saving failed.");
        }
        try {
            if (os != null) {
                os.close();
            }
        }
        catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
        }
        ArrayUtil.showAlert(screen, message, true);
        this.goBack();
    }

    /**
     * Open is offered only when a folder is selected.
     */
    public final void addCommands(Vector commands) {
        WidgetBase item = this.getSelectedItem();
        if (item != null && item.getData() instanceof PathEntry && ((PathEntry) item.getData()).isDirectory()) {
            this.addCommandSorted(commands, this.openCommand);
        }
        if (this.saveName != null) { // OK saves a download here; picking a file has no OK
            this.addCommandSorted(commands, this.okCommand);
        }
        this.addCommandSorted(commands, this.refreshCommand);
        this.addCommandSorted(commands, this.backCommand);
    }

    /**
     * OK saves on a new thread. Use file leaves the preview and clears the tag before handing the
     * name and bytes to the store. The preview's Back clears the tag and leaves the current
     * screen.
     */
    public final boolean handleCommand(Command c) {
        boolean consumed = true;
        if (c == this.okCommand) {
            new Thread(this).start();
        } else if (c == this.refreshCommand) {
            this.openDirectoryInThread(null);
        } else if (c == this.openCommand) {
            this.handleItemAction(super.getSelectedItem());
        } else if (c == this.useFileCommand) {
            this.goBack();
            PathEntry pe = (PathEntry) this.useFileCommand.tag;
            this.useFileCommand.tag = null;
            this.store.writeBytes(pe.path, pe.data);
        } else if (c == this.previewBackCommand) {
            this.useFileCommand.tag = null;
            Screen.display.currentScreen.goBack();
        } else {
            consumed = false;
        }
        return consumed;
    }

    public final boolean isExpandable() {
        return true;
    }
}
