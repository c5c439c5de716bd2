package unnamed;

import java.util.Vector;

/** Receives the entries picked in a SearchScreen (list of picked items). */
public interface PickListener
{
    /**
     * Receives the picked items as one Vector per call.
     */
    public void onPicked(Vector items);
}
