/*
 * Contract for a sound backend that plays streams at a volume, stops playback, records, reports
 * errors and releases resources.
 */
package unnamed;

import java.io.InputStream;

public interface AudioDevice
{
    public void showError(String resource, int volume);
    public boolean play(InputStream stream, String mimeType, int volume);
    public boolean isPlaying();
    public void stopPlaying();
    public void startRecording();
    public void stopRecording();
    public void release();
}
