/*
 * Implements a long list of callback, host and device interfaces with methods that do nothing, so
 * one object can be passed wherever any of these interfaces is required. Every method either has
 * an empty body or returns a fixed value: null for objects and arrays, false for booleans and zero
 * for numbers and counts. There are four exceptions: getCount, getIndex and getPosition return -1,
 * and hasMore returns true. The class has no fields, so it keeps no state between calls, and calls
 * may come in any order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Listener setters such as both setListener methods, setDataCallback and attach discard their
 * argument, so a caller holding this object never gets a callback back.
 */
public final class NullCallbacks
implements StoredRecord, DateTimeListener, SysInfoHandler, PacketProcessor, PacketBody, StatusListener, RecipientListener, FileChooserListener, ChatInterface, ComponentEntry, BaseHost, KeyValueSink, FilesInterface, ContactInterface, EmailHost, ProgressListener, CloseCallback, LocalFileChooser, ByteArrayStore, PhoneBookReader, ContactListener, Navigable, ItemState, PacketHandler, AudioDevice, SmsTransport, Camera, CaptureListener, PickListener, ValueListener, CommunityHost, Persistable, StringFilter, HomeScreen, WebBrowser, StringSink, ComposeHost, Checkable, Rankable, Sized, DispatchListener, DataHandler, DataCallback, NamedSource, ByteArrayListener, StateCallback, FrameSource, ValueProvider, PhoneBookWriter {
    /**
     * Header and data ids are not stored: getHeaderId and getDataId return 0 whatever was last
     * set.
     */
    public final void setHeaderId(final int n) {}
    
    public final int getHeaderId() {
        return 0;
    }
    
    public final int getDataId() {
        return 0;
    }
    
    public final void setDataId(final int n) {}
    
    public final void setData(final byte[] array) {}
    
    /**
     * Both byte readers, getHeaderBytes and readAll, return null rather than an empty array, so
     * callers must check for null before reading a length.
     */
    public final byte[] getHeaderBytes() {
        return null;
    }
    
    public final void appendData(final byte[] array) {}
    
    public final byte[] readAll() {
        return null;
    }
    
    public final void onTime(final long n) {}
    
    public final void accept(final PacketSerializer packetSerializer) {}
    
    /**
     * Reads nothing from the stream and returns null, leaving the stream where it was.
     */
    public final Message readValue(final int n, final InputStream inputStream) throws IOException {
        return null;
    }
    
    public final void putValue(final String s, final Message message) {}
    
    public final void showHome() {}
    
    public final void log(final String s) {}
    
    public final void onShow() {}
    
    public final void onHide() {}
    
    public final void onBack() {}
    
    public final void onClose() {}
    
    public final String getDisplayName() {
        return null;
    }
    
    public final void addRoomMessage(final Object o, final String s, final String s2) {}
    
    public final Object createRoomHandle(final String s, final Object o) {
        return null;
    }
    
    public final void appendLine(final Object o, final String s, final int n) {}
    
    public final Object createChatHandle(final String s, final String s2, final boolean b, final Object o) {
        return null;
    }
    
    public final void addIncomingLine(final Object o, final String s) {}
    
    public final void addPicture(final Object o, final Image image, final byte[] array, final boolean b) {}
    
    public final Image getIcon(final Object o) {
        return null;
    }
    
    public final void setActive(final Object o, final boolean b) {}
    
    public final void show(final Object o) {}
    
    public final void open(final Object o) {}
    
    public final void setRoomMenu(final Object o, final Vector vector) {}
    
    public final void setNickname(final Object o, final String s) {}
    
    public final void setEnabled(final Object o, final boolean b) {}
    
    /**
     * Opening and releasing a module both return null rather than a listener.
     */
    public final StatusListener openModule() {
        return null;
    }
    
    public final StatusListener releaseModule() {
        return null;
    }
    
    public final void put(final String s, final Object o) {}
    
    public final void setListener(final FileChooserListener eventHandler) {}
    
    public final void addEntry(final String s, final String s2, final int n) {}
    
    public final void updateEntry(final String s, final String s2, final int n) {}
    
    public final Image getImage(final String s) {
        return null;
    }
    
    public final void onChatClosed(final Object o) {}
    
    public final void showAddressBook() {}
    
    public final void showPeerInfo(final Object o) {}
    
    public final void sendText(final Object o, final String s) {}
    
    public final void sendData(final Object o, final byte[] array) {}
    
    public final void addContact(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b) {}
    
    /**
     * Lookups report failure: no contact is known, and chooseContact returns false without calling
     * the given listener.
     */
    public final boolean hasContact(final String s) {
        return false;
    }
    
    public final boolean chooseContact(final RecipientListener recipientListener) {
        return false;
    }
    
    public final void openMenuUrl(final Object o, final String s) {}
    
    public final void upload(final ByteArrayListener byteArrayListener, final boolean b) {}
    
    public final void readPhoneContacts(final ContactListener contactListener) {}
    
    public final boolean canSend() {
        return false;
    }
    
    public final void composeEmail(final String s, final String s2, final String s3, final String s4, final Vector vector, final Object o, final boolean b) {}
    
    public final void setProgress(final int n) {}
    
    public final void attach(final ProgressListener progressListener) {}
    
    /**
     * Returns null for any offset and length; writeBytes stores nothing that could be read back.
     */
    public final byte[] readBytes(final int n, final int n2) {
        return null;
    }
    
    public final void writeBytes(final String s, final byte[] array) {}
    
    public final void chooseSaveFolder(final ByteArrayStore byteArrayStore, final String s, final int n) {}
    
    public final void chooseFile(final ByteArrayStore byteArrayStore, final String[] array) {}
    
    public final void setListener(final ContactListener contactListener, final Object o) {}
    
    public final boolean openContactList() {
        return false;
    }
    
    public final void startReading() {}
    
    /**
     * Returns status 0 no matter what was called before.
     */
    public final byte getStatus() {
        return 0;
    }
    
    public final void cancel() {}
    
    public final void onContact(final String s, final String s2, final String s3, final String s4, final String s5) {}
    
    /**
     * The position queries return -1 rather than 0; these are the only negative values in this
     * class.
     */
    public final int getCount() {
        return -1;
    }
    
    public final int getIndex() {
        return -1;
    }
    
    public final int getPosition() {
        return -1;
    }
    
    public final void moveNext() {}
    
    public final void movePrevious() {}
    
    public final void setPosition(final int n, final int n2) {}
    
    /**
     * The only method here that returns true; moveNext and movePrevious do not change it.
     */
    public final boolean hasMore() {
        return true;
    }
    
    public final void addRecipient(final String s, final String s2) {}
    
    /**
     * The filters reject everything: acceptsAddress, accepts and matches all return false.
     */
    public final boolean acceptsAddress(final String s) {
        return false;
    }
    
    public final void choose(final String s, final String s2, final int n, final boolean b) {}
    
    public final boolean accepts(final boolean b) {
        return false;
    }

	/**
	 * Writes nothing to the stream.
	 */
	public final void write(OutputStream out)throws IOException {
		
	}

	/**
	 * All five counts are 0, so a FieldBuffer built with this object as owner gets zero-length
	 * arrays, and its setters throw ArrayIndexOutOfBoundsException for any slot.
	 */
	public final byte getStringCount() {
		return 0;
	}

	public final byte getIntCount() {
		return 0;
	}

	public final byte getLongCount() {
		return 0;
	}

	public final byte getByteCount() {
		return 0;
	}

	public final byte getBoolCount() {
		return 0;
	}

	/**
	 * FieldBuffer's first-lock and last-unlock notifications arrive here and are ignored.
	 */
	public final void onFirstLock() {

	}

	public final void onLastUnlock() {

	}

	/**
	 * Any tag read into this object is dropped, whatever its type or data.
	 */
	public final void readTag(byte tag, byte[] data) throws IOException {

	}

	public final void showError(String key, int value) {

	}

	/**
	 * Playback and stream writing report failure; the stream is neither read nor closed.
	 */
	public final boolean play(InputStream stream, String mimeType, int size){
		return false;
	}
	
	public final boolean writeStream(InputStream stream, String mimeType, int size){
		return false;
	}
	
	public final void open() {

	}

	public final void startRecording() {

	}

	public final void stopRecording() {

	}

	public final void stopPlaying() {
		
	}

	public final void setDataCallback(DataCallback cb) {

	}

	public final void release() {
		
	}

	public final boolean isPlaying() {
		return false;
	}

	/**
	 * Sends nothing and returns false, the same value WmaSmsTransport gives for a failed send.
	 */
	public final boolean sendSms(String item, String query) {

		return false;
	}

	/**
	 * Never calls the capture listener back.
	 */
	public final boolean takePicture(CaptureListener evt) {

		return false;
	}

	public final void chooseResolution() {

	}

	public final String getResolutionText() {

		return null;
	}

	public final void onCaptured(byte[] data, Image image) {

	}

	public final void onPicked(Vector values) {

	}

	public final void onChanged(int category, Object data) {

	}

	public final void save() {

	}

	public final boolean matches(String item) {

		return false;
	}

	public final void stopLoading() {
		
	}

	public final void onLoggedIn() {
		
	}

	public final void startLoading() {
		
	}

	public final void addButton(FormButton button) {
		
	}

	public final void removeButton(int id) {
		
	}

	public final ItemListScreen getForm() {
		return null;
	}

	public final void showHomePage() {
		
	}

	public final Object openInTab(Object target, String text) {
		return null;
	}

	/**
	 * Tab lookup finds nothing, and tabCount reports 0 tabs.
	 */
	public final Object findTab(Object subject, String query, boolean exactMatch, boolean caseSensitive) {
		return null;
	}

	public final void closeTab(Object object) {
		
	}

	public final int tabCount() {
		return 0;
	}

	public final String getName() {
		return null;
	}

	public final ChoiceItem getImageQualityChooser() {		
		return null;
	}

	public final void setImageQuality(ChoiceItem handler) {
		
	}

	public final void setProperty(String name, String value) {
		
	}

	public final boolean isChecked() {
		return false;
	}

	/**
	 * rank returns 0 for every argument, so this object compares equal to anything, and size is
	 * likewise 0.
	 */
	public final int rank(Rankable that) {

		return 0;
	}

	public final int size() {

		return 0;
	}

	/**
	 * The dispatcher task is not run.
	 */
	public final void runDispatched(ActionDispatcher task, Object data) {

	}

	/**
	 * Ignores the subject, the screen and the response bytes.
	 */
	public final void handleData(Object subject, ItemListScreen menu, byte[] response) {
		
	}

	public final void requestLayout() {
		
	}

	public final void onData(byte[] text, String data) {
		
	}

	public final String getMethod() {
		return null;
	}

	public final boolean isDirectAction() {
		return false;
	}

	public final void setBytes(byte[] data) {
		
	}

	public final boolean isFocused() {
		return false;
	}

	/**
	 * With a null image and kind 0, TitleBarIcons skips this object when drawing and hit-testing,
	 * and because isActive is false the '#' key passes it over too.
	 */
	public final Image getImage() {
		return null;
	}

	public final byte getKind() {
		return 0;
	}

	public final void openNews() {
		
	}

	public final boolean isActive() {
		return false;
	}

	/**
	 * Returns 0 without looking at the vector.
	 */
	public final byte writeContacts(Vector data) {
		return 0;
	}

	public final void write(String key, String value) {}

	public final void onBytes(byte[] data) {}
}
