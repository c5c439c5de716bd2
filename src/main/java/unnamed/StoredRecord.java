/*
 * Declares a record with a header id, a data id and byte contents that can be set, appended to and
 * read back whole.
 */
package unnamed;

public interface StoredRecord {
  public void setHeaderId(int headerId);
  public int getHeaderId();
  public int getDataId();
  public void setDataId(int newPos);
  public void setData(byte[] data);
  public byte[] getHeaderBytes();
  public void appendData(byte[] data);
  public byte[] readAll();

  public final static byte[] emptyBytes = new byte[1];
}
