// Part of the media stand-in (see Manager): the phone's microphone, "capture://audio". While the player is started and
// recording, it "hears" a steady 440 Hz tone; commit writes what was heard as a WAV clip (8 kHz, 16 bit, mono,
// "audio/x-wav") to the record stream.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class MicrophonePlayer extends StandInPlayer implements RecordControl {
	private static final int RATE = 8000;
	private OutputStream stream;
	private boolean recording;
	private long since = -1, heardMillis;

	MicrophonePlayer() {
		super("audio/x-wav", "RecordControl");
	}

	private synchronized void listen() {
		boolean hearing = recording && getState() == STARTED;
		if (since >= 0 && !hearing) {
			heardMillis += System.currentTimeMillis() - since;
			since = -1;
		} else if (since < 0 && hearing)
			since = System.currentTimeMillis();
	}

	void started() {
		listen();
	}

	void stopped() {
		listen();
	}

	public void setRecordStream(OutputStream stream) {
		// MMAPI throws IllegalStateException from startRecord until commit; this stub throws only
		// while recording, and accepts a null stream, which MMAPI rejects.
		if (recording)
			throw new IllegalStateException("recording");
		this.stream = stream;
	}

	public void startRecord() {
		if (stream == null)
			throw new IllegalStateException("no record stream");
		recording = true;
		listen();
	}

	public void stopRecord() {
		recording = false;
		listen();
	}

	public void commit() throws IOException {
		stopRecord();
		int samples = (int) (heardMillis * RATE / 1000);
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples),
				AudioFileFormat.Type.WAVE, wav);
		stream.write(wav.toByteArray());
		stream.flush();
		stream = null;
		heardMillis = 0;
	}

	public String getContentType() {
		return "audio/x-wav";
	}
}
