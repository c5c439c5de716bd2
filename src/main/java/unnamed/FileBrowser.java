package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A browser for the files on the connected hosts.
 */
public final class FileBrowser extends RecordList implements StatusListener, PacketProcessor, ByteArrayStore {

    public Command downloadCommand;
    
    public Command emailCommand;
    
    /**
     * The chooser to which file choices will be sent.
     * If it is non-null, it means that the file browser is only used to pick file rather than functioning as normal browser.
     */
    FileChooserListener chooser;

    /**
     * The file being downloaded.
     */
    private FileItem pendingFile;
    
    private byte[] partialData;
    
    private int[] pendingQuota = null;
    
    private Vector selection = new Vector();
    
    public Command propertiesCommand;

    private static FileBrowser instance;
    
    private MORANGE midlet;
    
    private MenuCommand moreMenu;
    
    private Command refreshCommand;
    
    private Command gotoRootCommand;
    
    private Command separatorCommand;
       
    private FileItem parentEntry;
    
    private FileItem currentFile;
    
    private Stack pathStack = new Stack();

    private Command selectCommand;

    static {
        new Object();
        ConfigStore.loadConfig("DOWNLOAD_PATH");
    }

    private FileBrowser() {
        super(Strings.get("Files"), -1);
        instance = this;
        
        midlet = MORANGE.instance;
        filter = new ChatFilter();
        filter.setValue(new Integer(4));
        
        parentEntry = new FileItem();
        parentEntry.setByte((byte) 0, (byte) 1);
        parentEntry.setString((byte) 1, "..");
        parentEntry.setString((byte) 2, "-1");
        
        currentFile = new FileItem();
        currentFile.setByte((byte) 0, (byte) 1);
        
        selectCommand = new Command(Strings.get("Select"), Command.SCREEN, 0);
        
        if (FileConnectionProvider.isSupported()) {
            downloadCommand = new Command(Strings.get("Download"), Command.SCREEN, openCommand.getPriority() + 1);
        }
        if (ItemRegistry.find("EmailInterface") != null) {
            emailCommand = new Command(Strings.get("Send by Email"), Command.SCREEN, 3);
        }
        propertiesCommand = new Command(Strings.get("Properties"), Command.SCREEN, 5);
        deleteCommand = new Command(deleteCommand.getLabel(), deleteCommand.getCommandType(), 6);
        separatorCommand = new Command("-", Command.SCREEN, 7);
        moreMenu = new MenuCommand(0, Strings.get("More"), Command.SCREEN, separatorCommand.getPriority() + 1, null);
        
        refreshCommand = new Command(Strings.get("Refresh list"), Command.SCREEN, 0);        
        
        gotoRootCommand = new Command(Strings.get("Goto root"), Command.SCREEN, 10);
        
        addCommand = null;
        
        midlet.connectionManager.dispatcher.registerProcessor(6, this);
        
        FilesInterfaceHandler.start();
    }
    
    public static StatusListener releaseInstance() {
    	if (instance == null) {
    		return null;
    	}
    	instance.midlet.connectionManager.dispatcher.unregisterProcessor(6, instance);
    	FilesInterfaceHandler.stop();
    	StatusListener ret = instance;
    	instance = null;
        return ret;
    }
    
    public synchronized static FileBrowser getInstance() {
    	if (instance == null) {
    		instance = new FileBrowser();
    	}
        return instance;
    }
    
    public final Item loadItem(int id) {
        return null;
    }
    
    private FileItem currentSelection() {
    	return (FileItem) getSelectedEntry();
    }
    
    private boolean isAtRoot() {
    	return StringUtils.isEmpty(currentFile.getString((byte) 1));
    }
    
    public final void addCommands(Vector cmds) {
        FileItem selected;
        
        addCommandSorted(cmds, moreMenu);
        addCommandSorted(cmds, separatorCommand);
        
        moreMenu.clearSubCommands();
        moreMenu.addSubCommand(refreshCommand);
        moreMenu.addSubCommand(gotoRootCommand);
        
        if (getSelectedEntry() == null) {
        	return;
        }
        selected = currentSelection();
        if (!selected.isFolder()) {
        	addCommandSorted(cmds, downloadCommand);
        }
        if (chooser != null) { // Under chooser mode, aka the file browser is a file chooser, the commands are different.
            if (chooser.accepts(selected.isFolder())) {
                addCommandSorted(cmds, selectCommand);
            }
            cmds.removeElement(deleteCommand);
            
            return;
        }
        
        addCommandSorted(cmds, propertiesCommand);
        if (!selected.isFolder()) {
        	addCommandSorted(cmds, emailCommand);
        }
        if (currentFile.getPathKind() == 1 && currentFile.isParentEntry()) {
        	addCommandSorted(cmds, deleteCommand);
        } else if (cmds.indexOf(deleteCommand) >= 0) {
        	cmds.removeElement(deleteCommand);
        }
        if (!(selectionToken != null || cmds.indexOf(deleteCommand) < 0)) {
        	cmds.removeElement(deleteCommand);
        	moreMenu.addSubCommand(deleteCommand);
        }
    }
    
    public final void onItemSelected(Item item) {
        if (chooser == null || !pickFile(currentSelection())) {
            onItemOpened(item);
        }
    }
    
    /**
     * Picks a file and returns to the chooser.
     * @param file the file
     * @return true if the file is picked. false if the file is rejected by the chooser.
     */
    private boolean pickFile(FileItem file) {
        if (chooser == null) {
            return false;
        }
        if (file == parentEntry || !chooser.accepts(file.isFolder())) {
            return false;
        }
        chooser.choose(file.getString((byte) 0), file.getString((byte) 1), file.getInt((byte) 0), file.isFolder());
        chooser = null;
        goBack();
        
        return true;
    }
    
    public final boolean handleCommand(Command c) {        
        closePanel();        
        if (c == refreshCommand) {
            if (isPremium()) {
                onShow();
            }
            
            return true;
        } else if (c == downloadCommand) {
            if (isPremium()) {
                downloadFile(currentSelection());
            }
            
            return true;
        } else if (c == emailCommand) {
            sendByEmail(currentSelection());
            
            return true;
        } else if (c == propertiesCommand) {
            showProperties(this, currentSelection());
            
            return true;
        } else if (c == selectCommand) {
        	pickFile(currentSelection());
            
            return true;
        } else if (c == gotoRootCommand) {
        	resetToRoot();
        	
        	return true;
        } else {
        	return false;
        }
    }

    public final void storeItem(Item item, boolean exists) {
    	if (item == null || !(item instanceof FileItem)) {
    		return;
    	}

    	removeItem((WidgetBase) item);
    	FileItem file = (FileItem) item;
    	Vector args = new Vector();
    	args.addElement(file.getString((byte) 0));
        sendRequest(null, new FileCommand(file.getPathKind(), "rm -rf", args), null);
    }

    private static String getHostRoot(final String path) {
    	int off = path.length();
    	if (path.endsWith("/")) {
    		--off;
    	}
    	off = path.lastIndexOf('/', off - 1);
    	if (off <= 0) {
    		return "";
    	} else {
    		return path.substring(0, off);
    	}
    }
    
    /**
     * Resolve the actual path of the specific entry.
     * @param entry The entry.
     * @return The resolved (absolute) path.
     */
    private String resolvePath(final FileItem entry) {
        String cur, result;
        
        if (entry == currentFile) {
            return entry.getString((byte) 1);
        } else {
            cur = currentFile.getString((byte) 1);
            if (cur.endsWith("/")) {
                result = cur + entry.getString((byte) 1);
            } else if (StringUtils.isEmpty(cur)) {
                result = entry.getString((byte) 1);
            } else {
                result = cur + "/" + entry.getString((byte) 1);
            }
        }
        
        return result;
    }
    
    private static String getDirectory(final String path) {
        String newPath = path;
        int off;
        
        if (path.endsWith("/..")) {
            off = newPath.length() - 5;
            off = newPath.lastIndexOf('/', off);
            if (off >= 0) {
            	newPath = newPath.substring(0, off);
            }
        }
        
        return newPath;
    }
    
    private void resetToRoot() {
    	clearMessage();
    	currentFile.store.clearAll();
        currentFile.setByte((byte) 0, (byte) 1);
        currentFile.setString((byte) 1, "");
        addItems(selection);
        setTitle(Strings.get("Files"));
    }
    
    public final void onItemOpened(Item item) {
        if (!(item instanceof FileItem)) {
            return;
        }
        if (!isPremium()) {
            return;
        }

        openFile((FileItem) item, true, this);
    }

    public final void openFile(FileItem entry, boolean ask, Screen screen) {
        FileCommand packet = null;
		Object cookie = null;
		String requestId = null;
        
        // Inform the user that we are opening the file.
		screen.showTextWithClose(Strings.get("Opening") + "\n" + (ask ? getDirectory(resolvePath(entry)) : entry.getString((byte) 1)), MORANGE.instance.connectionManager);
        
        if (entry == parentEntry) { // Browse to the parent directory
            String root = getHostRoot(currentFile.getString((byte) 1));
            String old = (String) (pathStack.empty() ? "" : pathStack.pop());
            
            if (StringUtils.isEmpty(root) || StringUtils.isEmpty(old)) { // Reach root.
                resetToRoot();
                
                return;
            }

            Vector cmdArgs = new Vector();
            if (currentFile.getPathKind() == 1) {
            	cmdArgs.addElement(old);
            	currentFile.setString((byte) 0, old); // Special handling. Don't set to host root for this.
            } else {
            	cmdArgs.addElement(root);
                currentFile.setString((byte) 0, root);
            }
            currentFile.setString((byte) 1, root);
            packet = new FileCommand(currentFile.getPathKind(), "ls", cmdArgs);
            setTitle(root);
        } else if (entry == currentFile) { // Refresh
            Vector cmdArgs = new Vector();
            cmdArgs.addElement(currentFile.getPathKind() == 1 ? currentFile.getString((byte) 0) : currentFile.getString((byte) 1));
            packet = new FileCommand(currentFile.getPathKind(), "ls", cmdArgs);
        } else {
        	if (entry.isFolder()) {
        		clear();
        		addItem(parentEntry);
        		refreshIfVisible();
	            String path = resolvePath(entry);
	            String oldPath;
	            
	            if (!StringUtils.isEmpty(oldPath = currentFile.getString((byte) 0))) {
	            	pathStack.push(oldPath);
	            }
	            currentFile.store.copyFrom(entry.store);
	            
	            Vector cmdArgs = new Vector();
	            if (entry.getPathKind() == 1) {
	            	cmdArgs.addElement(entry.getString((byte) 0));
	            } else {
	            	cmdArgs.addElement(path);
	            	currentFile.setString((byte) 0, path);
	            }
	            currentFile.setString((byte) 1, path);
	            packet = new FileCommand(entry.getPathKind(), "ls", cmdArgs);
	            setTitle(path);
        	} else {
	            String newName = resolvePath(entry);
	            
	            Vector cmdArgs = new Vector();
	            cmdArgs.addElement(entry.getPathKind() == 1 ? entry.getString((byte) 0) : newName);
	            requestId = ArrayUtil.generateId();
	            cookie = entry;
	            cmdArgs.addElement(String.valueOf(screenWidth));
	            cmdArgs.addElement(String.valueOf(screenHeight));
	            packet = new FileCommand(entry.getPathKind(), "get -c", cmdArgs);
        	}
        }
        sendRequest(requestId, packet, cookie);
    }
    
    public final void writeBytes(String msgId, byte[] bytes) {
        
    }

    public final byte[] readBytes(int offset, int size) {
    	if (pendingFile == null) {
    		return null;
    	}
    	
        FileItem file = pendingFile;
        
        String path = resolvePath(file);
        
        Vector cmdArgs = new Vector();
        cmdArgs.addElement(file.getPathKind() == 1 ? file.getString((byte) 0) : path);
        cmdArgs.addElement(String.valueOf(offset));
        cmdArgs.addElement(String.valueOf(size));
        
        FileCommand packet = new FileCommand(file.getPathKind(), "getPartial", cmdArgs);
        
        synchronized (file) {
        	sendRequest(ArrayUtil.generateId(), packet, file);
        	
        	try {
        		file.wait();
        	} catch (Exception e) {}
        }
        
        if (Screen.display.currentScreen.noTitle) {
        	pendingFile = null;
        	return null;
        }
        
        byte[] ret = partialData;
        partialData = null;
        return ret;
    }
    
    public final void downloadFile(FileItem entry) {
        LocalFileChooser provider;

        if (entry.isFolder()) {
            return;
        }
        
        pendingFile = entry;
        
        if ((provider = FileConnectionProvider.getProvider()) == null) {
            pendingFile = null;
            
            return;
        }
        provider.chooseSaveFolder(this, pendingFile.getString((byte) 1), pendingFile.getInt((byte) 0));
    }
    
    public final void onLoad() {
    }

    public final String getEmptyText() {
        if (midlet.connectionManager.state != 1) {
            return Strings.get("You are offline.");
        } else {
            return super.getEmptyText();
        }
    }

    public final void log(String msg) {
        
    }

    public final void onHide() {
    }
    
    private void sendRequest(String msgId, FileCommand req, Object cookie) {
        switch (req.serverType) {
        case 1:
            midlet.connectionManager.sendRequest(msgId, 6, 0, req, cookie);
            break;
        default:
        }
    }

    public final void onShow() {
    	if (isAtRoot()) {
	        clear();
	        sendRequest(null, new FileCommand((byte) 1, "ls -root", null), null);
	        sendRequest(null, new FileCommand((byte) 1, "quota", null), null);
    	} else {
    		onItemOpened(currentFile);
    	}
    }

    public final void onBack() {
    	resetToRoot();
    	clear();
    }

    public final String getName() {
        return Strings.get("Files");
    }

    public final void onClose() {
    }
    
    private static Vector fileInfo(FileItem entry) {
    	Vector info = new Vector();
    	info.addElement(entry.getString((byte) 0));
    	info.addElement(entry.getString((byte) 1));
        info.addElement(new Integer(entry.getInt((byte) 0)));
        
        return info;
    }
    
    public final void sendByEmail(FileItem entry) {
        if (entry == null) {
            return;
        }
        EmailHost email;
        
        if ((email = (EmailHost) ItemRegistry.find("EmailInterface")) == null) {
            return;
        }
        email.composeEmail(null, null, null, null, fileInfo(entry), null, true);
    }
    
    public static void showProperties(Screen screen, FileItem entry) {
        if (entry == null) {
            return;
        }
        StringBuffer content = new StringBuffer();
        
        content.append(Strings.get("Name")).append(": ").append(entry.getString((byte) 1)).append("\n");
        content.append(Strings.get("Type")).append(": ").append(entry.getTypeName()).append("\n");
        if (!entry.isFolder()) {
            content.append(Strings.get("Size")).append(": ").append(String.valueOf(entry.getInt((byte) 0))).append(" ").append(Strings.get("bytes")).append("\n");
        }
        if (entry.getInt((byte) 1) != 0) {
            content.append(Strings.get("Last modified")).append(": ").append(TimeUtil.formatDateTime(entry.getInt((byte) 1) * 1000L, false, true)).append("\n");
        }
        if (entry.getBool((byte) 0)) {
        	content.append(Strings.get("Free space")).append(": ").append(entry.getInt((byte) 5)).append(" ").append(Strings.get("bytes")).append("\n");
        }
        
        screen.showWithFlags(content.toString(), 1);
    }

    public final void setChooser(FileChooserListener chooser) {
        if (chooser == null) {
            return;
        }
        this.chooser = chooser;
        show();
    }
    
    /**
     * Removes all entries with the given <code>Path Kind</code>
     * @param pathKind the <code>Path Kind</code>
     */
    private void removeByType(byte pathKind) {
        FileItem file;
        
        for (int i = 0; i < selection.size(); ++i) {
            file = (FileItem) selection.elementAt(i);
            if (file.getPathKind() == pathKind) {
                selection.removeElementAt(i);
                --i;
            }
        }
        if (isAtRoot()) {
        	addItems(selection);
        } else if (currentFile.getPathKind() == pathKind) { // The content currently browsed is retrieved from this host. Refresh to root level.
            resetToRoot();
        }
    }

    private void propagateAttributes() {
    	synchronized(items) {
    		FileItem file;
    		
    		loop: for (int i = 0; i < items.size(); ++i) {
    			file = (FileItem) items.elementAt(i);
    			if (file == parentEntry) {
    				continue loop;
    			}
    			file.setString((byte) 3, currentFile.getString((byte) 3));
    			file.setString((byte) 4, currentFile.getString((byte) 4));
    			file.setString((byte) 2, currentFile.getString((byte) 0));
    		}
    	}
    }
    
    private void onListLoaded(final FileCommand msg) {
        Vector files;
        FileItem item;
        
        if (msg.serverType == 1) { // We have phone in list now.
            removeByType((byte) 1);
        }
        files = msg.headers;
        
        if (isAtRoot()) {
            replaceItems(files, false);
        }
        
        for (int i = 0; i < files.size(); ++i) {
            selection.addElement(files.elementAt(i));
            if (pendingQuota != null && (item = (FileItem) files.elementAt(i)).getBool((byte) 0)) {
            	item.setInt((byte) 2, pendingQuota[0]);
            	item.setInt((byte) 3, pendingQuota[1]);
            	item.setInt((byte) 4, pendingQuota[2]);
            	item.setInt((byte) 5, pendingQuota[3]);
            	pendingQuota = null;
            }
        }
    }
    
    private void showListing(final FileCommand msg) {
        Vector files = msg.headers;
		
        addItems(files);
        propagateAttributes();
        addItem(parentEntry);
        refreshIfVisible();
    }
    
    private void onGetResult(final FileCommand req, Object cookie) {
        if (cookie == null) {
			return; // Not pending for reply.
		}
		FileItem file = (FileItem) cookie;
		if (file == null) {
			return;
		}
		if (noTitle) {
			synchronized (file) {
				file.notifyAll(); // a download waiting for this part stops
			}
			return;
		}
		if (req.resultCode != 0) {
			Screen.display.currentScreen.clearMessage();
			Screen.display.currentScreen.showWithFlags(Strings.get("Cannot open file."), 1);
			partialData = null;
			synchronized (file) {
				file.notifyAll(); // a download waiting for this part stops
			}
			return;
		}

		// Got a file.
		byte[] data = (byte[]) req.headers.elementAt(0);
		if (data == null) {
			synchronized (file) {
				file.notifyAll(); // a download waiting for this part stops
			}
			return;
		}
		String cmd = req.command;
		if (StringUtils.equalsIgnoreCase(cmd, "getPartial -c") || StringUtils.equalsIgnoreCase(cmd, "get -c")) {
			Screen.display.currentScreen.clearMessage();
			Screen.display.currentScreen.showText(Strings.get("Processing"));
            boolean ok = false;
            FileScreen output = new FileScreen(file);

            // Display the content according to file type
            switch (file.getFileType()) {
            case 1:
            	try {
            		output.addTextItem(StringUtils.decodeUtf8Range(data, 0, data.length));
            		Screen.display.currentScreen.clearMessage();
            		ok = true;
            	} catch (Error e) {
                	MORANGE.instance.console.logLine("File.onGet: " + e);
                	System.gc();
                	try {
                		output.addTextItem(Strings.get("[Memory not enough. Content partially shown.]"));
                		output.addHeaderItem();
                		output.addTextItem(StringUtils.decodeUtf8Range(data, 0, (int)(MORANGE.instance.freeMemory >> 3)));
                		Screen.display.currentScreen.clearMessage();
                		ok = true;
                	} catch (Error e2) {
                		Screen.display.currentScreen.clearMessage();
                		Screen.display.currentScreen.showWithFlags(Strings.get("Memory not enough."), 1);
                	}
            	}
                break;
            case 2:
            	try {
	                Image image = ImageCodec.decode(data, 0, data.length, Screen.display.currentScreen.panel);
	                output.addItem(new ImageWidget(output, image));
	                Screen.display.currentScreen.clearMessage();
	                ok = true;                   			
            	} catch (Error e) {
            		Screen.display.currentScreen.clearMessage();
            		Screen.display.currentScreen.showWithFlags(Strings.get("Memory not enough."), 1);
            		MORANGE.instance.console.logLine("File.onGet: " + e);
            	}
                break;
            default:
            	Screen.display.currentScreen.clearMessage();
            }
            
            if (ok && !noTitle) {
                output.show();
            } else {
            	output.clear();
            }
		} else if (StringUtils.equalsIgnoreCase(cmd, "getPartial")) { // Got a partial data
			partialData = data;		
			synchronized (file) {
				file.notifyAll();
			}
		}
    }
    
    private void onLnResult(final FileCommand req) {
        showWithFlags(req.getResultText(), 1);
    }
    
    private void onQuotaResult(final FileCommand req) {
        Vector result = req.headers;
        if (result.size() < 4) {
        	return;
        }
        boolean ok = false;
        FileItem item;
        
        loop: for (int i = 0; i < selection.size(); ++i) {
            if ((item = (FileItem) selection.elementAt(i)).getBool((byte) 0)) {
            	item.setInt((byte) 2, ((Integer) result.elementAt(0)).intValue());
            	item.setInt((byte) 3, ((Integer) result.elementAt(1)).intValue());
            	item.setInt((byte) 4, ((Integer) result.elementAt(2)).intValue());
            	item.setInt((byte) 5, ((Integer) result.elementAt(3)).intValue());
                
                if (isAtRoot()) {
                	refreshIfVisible();
                }
                ok = true;
                break loop;
            }
        }
        if (!ok) { // Have not added the entries. Store them to the end.
        	pendingQuota = new int[4];
        	pendingQuota[0] = ((Integer) result.elementAt(0)).intValue();
        	pendingQuota[1] = ((Integer) result.elementAt(1)).intValue();
        	pendingQuota[2] = ((Integer) result.elementAt(2)).intValue();
        	pendingQuota[3] = ((Integer) result.elementAt(3)).intValue();
        }
    }

    public final Message readValue(int MessageType, InputStream is) throws IOException {
    	return new FileCommand(MessageType, is);
    }

    public final void putValue(String msgId, Message msg) {
    	if (!ArrayUtil.isValidFor(msg, this)) {
    		// No message sent to server matches msgId.
    		if (pendingFile != null) {
    			partialData = null;
    			synchronized (pendingFile) {
    				pendingFile.notifyAll();
    			}
    		}
    		
    		return;
    	}
    	
        String command;
        FileCommand req;

        try {
            req = (FileCommand) msg;
            command = req.command;    
            Object cookie = midlet.connectionManager.removeAttribute(msgId);

            if (StringUtils.equalsIgnoreCase(command, "ls -root")) {
            	clearMessage();
                onListLoaded(req);
            } else if (StringUtils.equalsIgnoreCase(command, "ls")) {
            	clearMessage();
                showListing(req);
            } else if (StringUtils.equalsIgnoreCase(command, "getPartial -c")
            		|| StringUtils.equalsIgnoreCase(command, "getPartial")
            		|| StringUtils.equalsIgnoreCase(command, "get -c")) {
                onGetResult(req, cookie);
            } else if (StringUtils.equalsIgnoreCase(command, "ln")) {
            	clearMessage();
                onLnResult(req);                
            } else if (StringUtils.equalsIgnoreCase(command, "quota")) {
                onQuotaResult(req);
            }
        } catch (Exception e) {
            MORANGE.instance.console.logLine("processFile: " + e);
            
            return;
        }
    }
}
