package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays and records audio with MMAPI: alert sounds, voice clips (VoiceRecorder) and
 * voice recording from the microphone. Loaded by MediaPlayerProvider only when MMAPI is present.
 */
public final class AudioPlayer implements AudioDevice, PlayerListener {

    /** The clip being played for the VoiceRecorder. */
    private Player player;
    /** The alert sound being played. */
    private Player alertPlayer;
    /** The microphone player while recording. */
    private Player recorder;
    private RecordControl recordControl;
    private ByteArrayOutputStream recording;

    /**
     * Picks the MIME type by extension, ignoring case: "/a.MID" gives "audio/midi", and any other
     * extension gives "audio/basic".
     */
    private static String mimeTypeOf(String resource) {
        String name = resource.toLowerCase();
        if (name.endsWith(".amr")) {
            return "audio/amr";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "audio/basic";
    }

    private static Player start(InputStream stream, String mimeType, int volume, PlayerListener listener) throws Exception {
        Player p = Manager.createPlayer(stream, mimeType);
        if (p == null) {
            throw new Exception("no player for " + mimeType);
        }
        // The listener is added before realize and start so that no event of this player is
        // missed.
        if (listener != null) {
            p.addPlayerListener(listener);
        }
        try {
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            // Without a VolumeControl the clip plays at the device's level; setLevel takes 0 to
            // 100.
            if (vc != null) {
                vc.setLevel(volume);
            }
            p.start();
        } catch (Exception e) {
            // A player that failed to realize or start is closed before rethrowing so it does not
            // keep holding the device.
            close(p);
            throw e;
        }
        return p;
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        // stop may throw in some states; that is ignored so close still runs.
        try {
            p.stop();
        } catch (Exception e) {
        }
        p.close();
    }

    /** Plays an alert sound from the application's resources. */
    public final synchronized void showError(String resource, int volume) {
        if (StringUtils.isEmpty(resource)) {
            return;
        }
        // Alerts use their own player, so a new alert replaces the previous alert but never cuts
        // off a voice clip.
        close(alertPlayer);
        alertPlayer = null;
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            // A missing resource is skipped silently.
            if (in == null) {
                return;
            }
            alertPlayer = start(in, mimeTypeOf(resource), volume, null);
        } catch (Exception e) {
            MORANGE.instance.console.logLine("Alert sound: " + e);
        }
    }

    /** Plays a clip; the VoiceRecorder is told when it ends. */
    public final synchronized boolean play(InputStream stream, String mimeType, int volume) {
        close(player);
        player = null;
        if (stream == null) {
            return false;
        }
        try {
            // Lets the same clip stream be replayed from its start.
            stream.reset();
        } catch (Exception e) {
            // not resettable: play from where it is
        }
        try {
            // This instance listens, so end of media or an error reaches playerUpdate.
            player = start(stream, mimeType, volume, this);
            return true;
        } catch (Exception e) {
            MORANGE.instance.console.logLine("Play: " + e);
            player = null;
            return false;
        }
    }

    public final synchronized boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void stopPlaying() {
        synchronized (this) {
            close(player);
            player = null;
        }
        // Called outside the lock so the VoiceRecorder is never called while this monitor is held;
        // it is told even when nothing was playing.
        VoiceRecorder.getInstance().stopPlayback();
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            synchronized (this) {
                // Events from a player that has already been replaced are ignored, so a late
                // END_OF_MEDIA cannot stop the new clip.
                if (p != player) {
                    return;
                }
                close(player);
                player = null;
            }
            VoiceRecorder.getInstance().stopPlayback();
        }
    }

    /** Starts recording from the microphone. */
    public final synchronized void startRecording() {
        // Any earlier capture is dropped first, with no recording callback.
        stopCapture();
        try {
            recorder = Manager.createPlayer("capture://audio");
            if (recorder == null) {
                throw new Exception("no audio capture");
            }
            recorder.realize();
            recordControl = (RecordControl) recorder.getControl("RecordControl");
            if (recordControl == null) {
                throw new Exception("no RecordControl");
            }
            recording = new ByteArrayOutputStream();
            // The stream must be set before startRecord; the recorded bytes land in recording.
            recordControl.setRecordStream(recording);
            recordControl.startRecord();
            recorder.start();
        } catch (Exception e) {
            MORANGE.instance.console.logLine("Record: " + e);
            stopCapture();
            // On failure the VoiceRecorder gets (null, null) so it is not left waiting.
            VoiceRecorder.getInstance().onRecorded(null, null);
        }
    }

    /** Ends the recording and gives it to the VoiceRecorder. */
    public final void stopRecording() {
        byte[] data = null;
        String mimeType = null;
        synchronized (this) {
            // When nothing is recording there is no callback at all.
            if (recordControl == null) {
                return;
            }
            try {
                recordControl.stopRecord();
                // commit is needed before the bytes in recording are complete.
                recordControl.commit();
                mimeType = recordControl.getContentType();
                data = recording.toByteArray();
            } catch (Exception e) {
                MORANGE.instance.console.logLine("Record: " + e);
            }
            stopCapture();
        }
        // Called outside the lock; data and mimeType stay null if stopping failed.
        VoiceRecorder.getInstance().onRecorded(data, mimeType);
    }

    private void stopCapture() {
        close(recorder);
        recorder = null;
        recordControl = null;
        recording = null;
    }

    /** Frees all players. */
    public final synchronized void release() {
        close(player);
        player = null;
        close(alertPlayer);
        alertPlayer = null;
        stopCapture();
    }
}
