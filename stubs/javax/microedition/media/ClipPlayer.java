// Part of the media stand-in (see Manager): plays a clip. WAV and AU are decoded by Java Sound and heard on the host's
// speaker when it has one; AMR ("#!AMR\n" files; no decoder here), and any clip on a host without sound, play silently.
// Either way the player runs for the clip's length (AMR: 20 ms a frame) and then reports END_OF_MEDIA. Its
// VolumeControl keeps the level set (and turns the host's line up or down when there is one).
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

final class ClipPlayer extends StandInPlayer implements VolumeControl {
	/** Bytes of an AMR-NB frame (with its header byte) by frame type. */
	private static final int[] AMR_FRAME = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
	private final byte[] data;
	private final long durationMillis;
	private Clip clip;
	private long playedMillis, startedAt;
	private Thread timer;
	private int level = 100;
	private boolean muted;

	ClipPlayer(InputStream in, String type) throws IOException, MediaException {
		super(type, "VolumeControl");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		data = b.toByteArray();
		if ("audio/amr".equals(type)) {
			if (!new String(data, 0, Math.min(6, data.length), "ISO-8859-1").equals("#!AMR\n"))
				throw new MediaException("not an AMR clip");
			int frames = 0;
			for (int i = 6; i < data.length; i += AMR_FRAME[(data[i] >> 3) & 15])
				frames++;
			durationMillis = frames * 20L;
		} else {
			try {
				AudioInputStream a = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
				durationMillis = (long) (a.getFrameLength() * 1000 / a.getFormat().getFrameRate());
			} catch (Exception e) {
				throw new MediaException("cannot play " + type + ": " + e);
			}
		}
	}

	void acquire() {
		if ("audio/amr".equals(getContentType()))
			return;
		try {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
			applyLevel();
		} catch (Throwable e) { // no sound on this host: play silently
			clip = null;
		}
	}

	void release() {
		if (clip != null)
			clip.close();
		clip = null;
	}

	synchronized void started() {
		if (playedMillis >= durationMillis)
			playedMillis = 0;
		startedAt = System.currentTimeMillis();
		if (clip != null) {
			clip.setMicrosecondPosition(playedMillis * 1000);
			clip.start();
		}
		final long left = durationMillis - playedMillis;
		timer = new Thread() {
			public void run() {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (ClipPlayer.this) {
					if (timer != this)
						return;
					playedMillis = durationMillis;
					timer = null;
				}
				ended();
			}
		};
		timer.start();
	}

	synchronized void stopped() {
		if (timer != null) {
			timer.interrupt();
			timer = null;
			playedMillis = Math.min(durationMillis, playedMillis + System.currentTimeMillis() - startedAt);
		}
		if (clip != null)
			clip.stop();
	}

	public synchronized long getMediaTime() {
		return 1000 * (timer == null ? playedMillis : playedMillis + System.currentTimeMillis() - startedAt);
	}

	public long getDuration() {
		return durationMillis * 1000;
	}

	private void applyLevel() {
		if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
			gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
		}
	}

	/**
	 * Unlike MMAPI, which delivers VOLUME_CHANGED to listeners when the mute state changes, this
	 * stub sends no event on mute.
	 */
	public void setMute(boolean mute) {
		muted = mute;
		applyLevel();
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		applyLevel();
		send(PlayerListener.VOLUME_CHANGED, this);
		return this.level;
	}

	public int getLevel() {
		return level;
	}
}
