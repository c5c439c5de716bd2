package unnamed;

public interface NamedSource {
    public boolean hasName();

    public String getLabel();
}
