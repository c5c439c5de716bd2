package unnamed;

public final class SearchRecord {
    public String title;
    public String url;
    public byte type = 1;
    public String description;
    public String category;
    public String iconName;
    public Object payload;

}
