package unnamed;

public abstract interface ItemCallback
{
    public abstract boolean onSelect(CaptureListener item);
    public abstract void refresh();
    public abstract String getTitle();
}
