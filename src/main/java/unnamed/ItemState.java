/*
 * Declares per-type counts of stored fields, plus callbacks for the first lock and the last
 * unlock.
 */
package unnamed;

public interface ItemState {
  public byte getStringCount();
  public byte getIntCount();
  public byte getLongCount();
  public byte getByteCount();
  public byte getBoolCount();

  public void onFirstLock();
  public void onLastUnlock();
}
