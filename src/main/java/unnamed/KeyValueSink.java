package unnamed;

public interface KeyValueSink
{
    void put(final String p0, final Object p1);
}
