package unnamed;

/** An object registered in ItemRegistry under its name. */
public interface BaseHost {
    public String getName();
}
