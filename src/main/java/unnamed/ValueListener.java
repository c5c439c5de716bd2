/*
 * Callback interface that receives a scroll delta and the object that changed.
 */
package unnamed;

public interface ValueListener {
    void onChanged(int scrollDelta, Object source);
}
