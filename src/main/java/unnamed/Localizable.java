package unnamed;

import java.util.Vector;

/** Receives the entries picked in a SearchScreen (list of picked items). */
public interface Localizable
{
    public void onPicked(Vector items);
}
