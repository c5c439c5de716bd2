/*
 * Holds a session's table of entries and one pending page script.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptSession
{
    public Hashtable entries = new Hashtable();
    public PageScript pending;
}
