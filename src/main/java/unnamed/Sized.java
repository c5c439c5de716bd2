/*
 * Declares a single size query that implementers answer with an int.
 */
package unnamed;

public interface Sized {
  public int size();
}
