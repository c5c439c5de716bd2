package unnamed;

/**
 * An {@link ItemContainer} represents the UI group and view for a number of items
 */
public interface ItemContainer extends BaseHost {

    public Object lookup(Object item, String name, boolean flag, boolean startsWith);

    /**
     * Returns the object in this view that matches the given name or null
     * */
    public Object find(Object item, String name);

    public void add(Object item);

    public int size2();

    public String getName();

    ChoiceItem getHandler();

    void setHandler(ChoiceItem mc);
}
