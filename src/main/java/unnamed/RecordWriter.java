package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class RecordWriter extends Message {
  public final void write(OutputStream outputStream) throws IOException {
    outputStream.write(type);

    switch (type) {
      case 1: {
        StreamUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        outputStream.write(((Byte) payload.elementAt(1)).byteValue());
        StreamUtil.writeLengthPrefixed(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(2))));
        StreamUtil.writeLong(outputStream, ((Long) payload.elementAt(3)).longValue());
        break;
      }
      case 2: {
        StreamUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        StreamUtil.writeLong(outputStream, ((Long) payload.elementAt(1)).longValue());
        break;
      }
      case 3: {
        StreamUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        StreamUtil.writeLengthPrefixed(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(1))));
        outputStream.write(((Byte) payload.elementAt(2)).byteValue());
        StreamUtil.writeLong(outputStream, ((Long) payload.elementAt(3)).longValue());
        break;
      }
    }
  }

}
