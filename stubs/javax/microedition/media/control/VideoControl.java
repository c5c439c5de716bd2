// Stands in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Controls the display of video (here: the camera viewfinder) and takes snapshots.
 * Only the members the application calls.
 */
public interface VideoControl extends Control {

    /** Display mode: the video is drawn directly onto a Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    /** Sets up how the video is shown; for USE_DIRECT_VIDEO the arg is the Canvas. */
    Object initDisplayMode(int mode, Object arg);

    /** Sets the size of the shown video. */
    void setDisplaySize(int width, int height) throws MediaException;

    /** Shows or hides the video. */
    void setVisible(boolean visible);

    /** Takes a snapshot of the current frame, encoded as asked (null = default encoding). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
