/*
 * Singleton that runs audio recording and playback through a dialog on the current screen, leaving
 * the media work to MediaPlayerProvider's player factory. startRecording or play opens the dialog,
 * and the user's choices arrive in commandAction, which toggles the playing and recording flags
 * and swaps the dialog's commands. The four MenuCommand objects are static and shared, and their
 * labels and icons switch between Record/Stop and Play/Stop as state changes, so most methods that
 * show a dialog set the labels they use first. Recorded bytes reach the listener only through Use,
 * after which reset clears the state and closes the panel.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class VoiceRecorder implements CommandListener {
	public boolean playing = false;
	private static VoiceRecorder instance;
	/**
	 * Priorities 0, 1, 2 and 1000 keep Cancel after Record, Play and Use when commands are sorted.
	 */
	private static final MenuCommand recordCommand = new MenuCommand(0,
			Strings.get("Record"), 1, 0, null);
	private static final MenuCommand playCommand = new MenuCommand(0, Strings
			.get("Play"), 1, 1, null);
	private static final MenuCommand useCommand = new MenuCommand(0, Strings
			.get("Use"), 1, 2, null);
	private static final MenuCommand cancelCommand = new MenuCommand(0, Strings
			.get("Cancel"), 1, 1000, null);
	/**
	 * Source for playback and replay; set by play, or by onRecorded from the recorded bytes.
	 */
	private InputStream audioStream;
	private String mimeType;
	/**
	 * Captured from the displayed screen when play or startRecording begins; every later dialog
	 * and message goes to this screen.
	 */
	private Screen screen;
	/**
	 * Non-null only during a recording flow; it gates onRecorded and adds Record and Use to the
	 * stopped dialog.
	 */
	private DataCallback recordListener;
	private boolean recording = false;
	private byte[] recordedData;

	static {
		recordCommand.icon = Icons.get(Icons.RECORD_ICON);
		useCommand.icon = Icons.get(Icons.USE_ICON);
		cancelCommand.icon = Icons.get(Icons.CANCEL_ICON);
		playCommand.icon = Icons.get(Icons.PLAY_ICON);
	}

	private VoiceRecorder() {
		instance = this;
	}

	public static synchronized VoiceRecorder getInstance() {
		if (instance == null)
			new VoiceRecorder();
		return instance;
	}

	/**
	 * Turns the shared Play command into Stop and shows it with Cancel under the playback message.
	 */
	private void showStopPrompt() {
		Vector commands = new Vector();
		playCommand.label = Strings.get("Stop");
		playCommand.icon = Icons.get(Icons.STOP_ICON);
		commands.addElement(playCommand);
		commands.addElement(cancelCommand);
		this.screen.showWithCommands(Strings
				.get("Please set phone to non-silent mode.")
				+ "\n" + Strings.get("Playing") + "...", this, commands, 1);
		this.screen.panel.autoClose = false;
	}

	/**
	 * Flags and the Stop prompt are set before the factory call. When the factory reports failure,
	 * stopPlayback restores the Play menu and an error message is shown; the factory's result is
	 * returned.
	 */
	public final boolean play(InputStream stream,
			String type, int volume) {
		this.screen = Screen.display.currentScreen;
		boolean started = false;
		this.audioStream = stream;
		this.mimeType = type;
		this.playing = true;
		this.recording = false;
		showStopPrompt();
		if (!(started = MediaPlayerProvider.getPlayerFactory().play(
				stream, type, volume))) {
			stopPlayback();
			this.screen.setMessage(Strings
					.get("Cannot play this audio clip."));
		}
		return started;
	}

	/**
	 * Starts a recording flow without recording yet: Record is reset to its idle label and
	 * highlighted, and recording begins only when the user picks it.
	 */
	public final void startRecording(DataCallback listener) {
		this.recordListener = listener;
		this.screen = Screen.display.currentScreen;
		this.recording = false;
		this.playing = false;
		Vector commands = new Vector();
		recordCommand.label = Strings.get("Record");
		recordCommand.icon = Icons.get(Icons.RECORD_ICON);
		commands.addElement(recordCommand);
		commands.addElement(cancelCommand);
		this.screen.showWithCommands(Strings
				.get("Please set phone to non-silent mode."), this,
				commands, 0);
		this.screen.panel.selectedIndex = 0;
		this.screen.panel.autoClose = false;
	}

	/**
	 * Ignored outside a recording flow. Null data shows "0 bytes recorded." and leaves the
	 * previous audio stream in place; otherwise the bytes are wrapped in a stream so Play can
	 * replay them.
	 */
	public final void onRecorded(byte[] data, String type) {
		if (this.recordListener == null)
			return;
		this.recording = false;
		recordCommand.label = Strings.get("Record");
		recordCommand.icon = Icons.get(Icons.RECORD_ICON);
		this.recordedData = data;
		this.mimeType = type;
		if (this.recordedData != null)
			this.audioStream = new ByteArrayInputStream(this.recordedData);
		Vector commands;
		(commands = new Vector()).addElement(recordCommand);
		commands.addElement(playCommand);
		commands.addElement(useCommand);
		commands.addElement(cancelCommand);
		this.screen.showWithCommands(StringUtils.replaceAll(Strings
				.get("%BYTES% bytes recorded."), "%BYTES%", String
				.valueOf(data == null ? 0 : data.length)), this,
				commands, 0);
	}

	/**
	 * Does nothing when there is no stream. Record and Use are offered again only inside a
	 * recording flow.
	 */
	public final void stopPlayback() {
		if (this.audioStream == null)
			return;
		this.playing = false;
		playCommand.label = Strings.get("Play");
		playCommand.icon = Icons.get(Icons.PLAY_ICON);
		this.screen.clearMessage();
		Vector commands = new Vector();
		ItemListScreen.addCommandSorted(commands, playCommand);
		ItemListScreen.addCommandSorted(commands, cancelCommand);
		if (this.recordListener != null) {
			ItemListScreen.addCommandSorted(commands, recordCommand);
			ItemListScreen.addCommandSorted(commands, useCommand);
		}
		this.screen.showWithCommands(Strings.get("Stopped."), this,
				commands, 0);
	}

	/**
	 * Shared exit for Use and Cancel: clears the stored audio and listener, stops recording,
	 * releases the player and closes the panel.
	 */
	private void reset() {
		this.recordListener = null;
		this.recordedData = null;
		this.mimeType = null;
		this.audioStream = null;
		MediaPlayerProvider.getPlayerFactory().stopRecording();
		MediaPlayerProvider.getPlayerFactory().release();
		this.screen.closePanel();
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == playCommand) {
			// Play acts as a toggle. When playback should start and the factory is already
			// playing, only the Stop prompt is shown again; otherwise the stored stream is
			// replayed at the current volume.
			this.playing = (!this.playing);
			if (this.playing) {
				if (MediaPlayerProvider.getPlayerFactory().isPlaying()) {
					showStopPrompt();
				} else
					play(this.audioStream, this.mimeType,
							MORANGE.instance
									.getVolumeLevel());
			} else {
				MediaPlayerProvider.getPlayerFactory().stopPlaying();
			}
		} else if (command == useCommand) {
			// Both recorded bytes and a non-empty MIME type are required; otherwise a message is
			// shown and the dialog stays open.
			if ((this.recordedData == null)
					|| (StringUtils.isEmpty(this.mimeType))) {
				this.screen.setMessage(Strings.get("No audio recorded."));
				return;
			}
			this.screen.clearMessage();
			DataCallback listener;
			// The listener is read before reset, which would set it to null.
			if ((listener = this.recordListener) != null)
				listener.onData(this.recordedData, this.mimeType);
			reset();
		} else if (command == recordCommand) {
			// Starting switches the command to Stop and begins recording; stopping only tells the
			// factory, and the dialog changes once onRecorded is called.
			this.recording = (!this.recording);
			if (this.recording) {
				recordCommand.label = Strings.get("Stop");
				recordCommand.icon = Icons.get(Icons.STOP_ICON);
				Vector commands;
				(commands = new Vector()).addElement(recordCommand);
				commands.addElement(cancelCommand);
				this.screen.showWithCommands(Strings.get("Recording") + "...",
						this, commands, 0);
				this.screen.panel.selectedIndex = 0;
				this.screen.panel.autoClose = false;
				MediaPlayerProvider.getPlayerFactory().startRecording();
			} else {
				MediaPlayerProvider.getPlayerFactory().stopRecording();
			}
		} else if (command == cancelCommand)
			reset();
	}
}
