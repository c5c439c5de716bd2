/*
 * Holds up to 0x1f (31) int values and names, together with a count. The copy constructor gives
 * the new frame its own arrays holding the same elements and count, while extra stays 0. With a
 * null source, names are cleared through StringUtils.clearArray.
 */
package unnamed;

public final class ScriptFrame {
  public int count = 0;
  public int[] values = new int[0x1f];
  public String[] names = new String[0x1f];
  public int extra = 0;

  public ScriptFrame(ScriptFrame copyFrom) {
    if (copyFrom == null) {
      StringUtils.clearArray(names);

    } else {
      for (int i = 0; i < this.values.length; i++) {
        this.values[i] = copyFrom.values[i];
      }
      for (int i = 0; i < this.names.length; i++) {
        this.names[i] = copyFrom.names[i];
      }

      this.count = copyFrom.count;
    }
  }
}
