package unnamed;

public interface ItemState {
  public byte isSelectedFlag();
  public byte isVisibleFlag();
  public byte isEnabledFlag();
  public byte isLockedFlag();
  public byte isDirtyFlag();

  public void refresh2();
  public void reset2();
}
