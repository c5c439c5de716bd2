package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TlvValue extends PreferenceBase implements ResponseCallback {
  private static final byte idField = 0;
  private static final byte sizeField = 1;
  private static final byte textField = 0;

  public ResponseCallback child;
  public InputStream input;

  public TlvValue(InputStream inputStream) throws IOException {
    super();
    readFrom(inputStream);
  }

  public TlvValue() {
    super();
  }

  public TlvValue(int value, ResponseCallback responseCallback) {
    super();
    putInt(idField, 0);
    putInt(sizeField, value);
    this.child = responseCallback;
  }

  public final boolean isNull() {
    return (getInt(idField) == 0);
  }

  public final int getIntValue() {
    if (getInt(idField) == 0) {
      return getInt(sizeField);
    }
    return -1;
  }

  private void readFrom(InputStream inputStream) throws IOException {
    input = inputStream;
    putInt(idField, StreamUtil.readInt(inputStream));
    putInt(sizeField, StreamUtil.readInt(inputStream));
    StreamUtil.readInt(inputStream);
    if (getInt(idField) != 0) {
      String valueText = StringUtils.decodeUtf8(StreamUtil.readBytes(inputStream));
      if (!StringUtils.isEmpty(valueText)) {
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
  
  public final void writeTo(OutputStream outputStream) throws IOException {
    StreamUtil.writeInt(outputStream, getInt(idField));
    StreamUtil.writeInt(outputStream, getInt(sizeField));
    StreamUtil.writeInt(outputStream, 0);
    if (getInt(idField) != 0) {
      StreamUtil.writeBytes(outputStream, StringUtils.encodeUtf8(getString(textField)));
    }
    if (child != null) {
      child.writeTo(outputStream);
    }
  }

  public final byte[] toBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeTo(bytes);
      return StreamUtil.toByteArray(bytes);
    } catch (Exception e) {
      MORANGE.instance.console.log("MPTB: " + e);
    }
    return null;
  }

  public final byte isSelectedFlag() {
    return 1;
  }

  public final byte isVisibleFlag() {
    return 2;
  }

  public final byte isDirtyFlag() {
    return 1;
  }

}
