package unnamed;

public abstract interface ItemCallback
{
    public abstract boolean onSelect(SelectableItem item);
    public abstract void refresh();
    public abstract String getTitle();
}
