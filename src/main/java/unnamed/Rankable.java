/*
 * Declares a comparison of one Rankable with another that returns an int.
 */
package unnamed;

public interface Rankable {
  public int rank(Rankable other);
}
