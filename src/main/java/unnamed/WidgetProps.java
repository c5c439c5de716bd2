package unnamed;

public final class WidgetProps {
    public String url;
    public String label;
    /**
     * kind starts at 1; every other field starts null.
     */
    public byte kind = 1;
    public String caption;
    public String hint;
    public String tooltip;
    public Object data;

}
