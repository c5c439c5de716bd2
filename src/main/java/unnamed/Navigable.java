/*
 * Cursor contract over a counted sequence: count, index, position, stepping and a remaining-items
 * check.
 */
package unnamed;

public interface Navigable {

    public int getCount();

    public int getIndex();

    public int getPosition();

    public void setPosition(int index, int max);

    public void moveNext();

    public void movePrevious();

    public boolean hasMore();
}
