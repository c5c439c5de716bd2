package unnamed;

public abstract interface Camera
{
    /**
     * Starts a capture for the receiver; false when the capture cannot start.
     */
    public abstract boolean takePicture(CaptureListener receiver);
    public abstract void chooseResolution();
    public abstract String getResolutionText();
}
