/*
 * Holds one value record in typed preference slots and reads or writes it as three ints and an
 * optional UTF-8 text. When the first int is zero the value is a plain int held in the second int;
 * otherwise a text follows, which is normalized on read. write mirrors readFrom and then appends
 * an optional child body, and toBytes wraps write into a byte array.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TlvValue extends PreferenceBase implements PacketBody {
  /**
   * moduleTypeField and textField share index 0 but address different typed slots, matching the
   * counts below: two ints, one string, one boolean.
   */
  private static final byte moduleTypeField = 0;
  private static final byte systemTypeField = 1;
  private static final byte textField = 0;

  public PacketBody child;
  public InputStream input;

  public TlvValue(InputStream inputStream) throws IOException {
    super();
    readFrom(inputStream);
  }

  public TlvValue() {
    super();
  }

  /**
   * Builds a plain-int record, so write sends no text.
   */
  public TlvValue(int value, PacketBody responseCallback) {
    super();
    putInt(moduleTypeField, 0);
    putInt(systemTypeField, value);
    this.child = responseCallback;
  }

  public final boolean isNull() {
    return (getInt(moduleTypeField) == 0);
  }

  public final int getIntValue() {
    if (getInt(moduleTypeField) == 0) {
      return getInt(systemTypeField);
    }
    return -1;
  }

  private void readFrom(InputStream inputStream) throws IOException {
    input = inputStream;
    putInt(moduleTypeField, ArrayUtil.readInt(inputStream));
    putInt(systemTypeField, ArrayUtil.readInt(inputStream));
    // The third int is read and discarded; write always sends 0 in its place.
    ArrayUtil.readInt(inputStream);
    if (getInt(moduleTypeField) != 0) {
      String valueText = StringUtils.decodeUtf8(ArrayUtil.readBytes(inputStream));
      if (!StringUtils.isEmpty(valueText)) {
        // A leading '-' is dropped, and a trailing '.' is dropped with the boolean set, e.g.
        // "-ab." is stored as "ab" with the flag true; an empty text is stored unchanged.
        if (valueText.startsWith("-")) {
          valueText = valueText.substring(1);
        }
        if (valueText.endsWith(".")) {
          valueText = valueText.substring(0, valueText.length() - 1);
          putBoolean(textField, true);
        }
      }
      putString(textField, valueText);
    }
  }
  
  public final void write(OutputStream outputStream) throws IOException {
    ArrayUtil.writeInt(outputStream, getInt(moduleTypeField));
    ArrayUtil.writeInt(outputStream, getInt(systemTypeField));
    ArrayUtil.writeInt(outputStream, 0);
    if (getInt(moduleTypeField) != 0) {
      ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(getString(textField)));
    }
    if (child != null) {
      child.write(outputStream);
    }
  }

  /**
   * Logs the error and returns null if writing fails.
   */
  public final byte[] toBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(bytes);
      return ArrayUtil.toByteArray(bytes);
    } catch (Exception e) {
      MORANGE.instance.console.logLine("MPTB: " + e);
    }
    return null;
  }

  public final byte getStringCount() {
    return 1;
  }

  public final byte getIntCount() {
    return 2;
  }

  public final byte getBoolCount() {
    return 1;
  }

}
