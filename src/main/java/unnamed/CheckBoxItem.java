package unnamed;

/** A list row with a check box that toggles when activated. */
public final class CheckBoxItem extends OptionItem
{
    public CheckBoxItem(ItemListScreen parent, String label, boolean checked)
    {
        super(parent, label, "", "", 1, null, null);
        this.checkable = true;
        setChecked(checked);
    }
}
