/*
 * Declares one query telling whether an implementer is in a checked state.
 */
package unnamed;

public interface Checkable {
  public boolean isChecked();
}
