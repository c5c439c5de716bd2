// Stands in for MicroEmulator 2.0.4's own javax.microedition.media.Manager (JSR-135), whose createPlayer(String)
// always gives null, so the phone has no camera and no microphone, and which plays no AMR. It must come before
// MicroEmulator's jar on the class path (target/morange-stubs.jar first; MicroEmulator loads javax.* only from its own
// class path). The phone's devices are plain stand-ins:
// - "capture://image", "capture://video": the camera (CameraPlayer); a snapshot is a picture made for the run.
// - "capture://audio": the microphone (MicrophonePlayer); it records a generated tone as long as recording ran.
// - createPlayer(InputStream, type): clips (ClipPlayer): WAV and AU through Java Sound, heard on the host's speaker when
//   it has one; AMR (no decoder here), and any clip on a host without sound, play silently for their length.
//   MIDI goes to MicroEmulator's own MIDI player, as with MicroEmulator's Manager.
// Every player made is kept in Manager.players (the newest last), so a run can see what the phone played or recorded.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	/** The players made so far, the newest last. */
	public static final Vector players = new Vector();

	private static final PCTone tone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		if ("capture".equals(protocol))
			return new String[] { "image/jpeg", "image/png", "audio/x-wav" };
		return new String[] { "audio/x-wav", "audio/basic", "audio/amr", "audio/midi" };
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] { "capture" };
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		Player p;
		if (locator.startsWith("capture://image") || locator.startsWith("capture://video"))
			p = new CameraPlayer(locator);
		else if (locator.startsWith("capture://audio"))
			p = new MicrophonePlayer();
		else
			throw new MediaException("no player for " + locator);
		return made(p);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer p = new MidiAudioPlayer();
			p.open(stream, type);
			return made(p);
		}
		return made(new ClipPlayer(stream, type));
	}

	private static Player made(Player p) {
		MIDletBridge.addMediaPlayer(p);
		players.addElement(p);
		return p;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		tone.play(note, duration, volume);
	}
}
