package unnamed;

import java.util.Hashtable;

public final class SessionHolder
{
    public Hashtable entries = new Hashtable();
    public PageLoader pending;
}
