// Stands in for the JSR-135 (MMAPI) interface javax.microedition.media.control.RecordControl, which MicroEmulator 2.0.4 lacks.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Records what a capture player plays into a stream.
 * Only the members the application calls.
 */
public interface RecordControl extends Control {

    /** Sets where the recording is written. */
    void setRecordStream(OutputStream stream);

    /** Starts recording (the player must be started too). */
    void startRecord();

    /** Pauses recording. */
    void stopRecord();

    /** Ends recording and writes out the remaining data. */
    void commit() throws IOException;

    /** MIME type of the recorded data. */
    String getContentType();
}
