/*
 * Declares one callback that takes a text value and an arbitrary context object.
 */
package unnamed;

public interface KeyValueSink
{
    void put(final String text, final Object context);
}
