/*
 * Serializes performance report messages as a type byte followed by a fixed field order for types
 * 1, 2 and 3; any other type sends the type byte alone. Null strings are sent as empty, and each
 * layout ends with a long from the payload.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PerfReportPacket extends Message {
  public final void write(OutputStream outputStream) throws IOException {
    outputStream.write(type);

    switch (type) {
      case 1: {
        // Type 1 expects payload order string, Byte, string, Long; a missing or mistyped element
        // throws partway through the write.
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        outputStream.write(((Byte) payload.elementAt(1)).byteValue());
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(2))));
        ArrayUtil.writeLong(outputStream, ((Long) payload.elementAt(3)).longValue());
        break;
      }
      case 2: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        ArrayUtil.writeLong(outputStream, ((Long) payload.elementAt(1)).longValue());
        break;
      }
      case 3: {
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(0))));
        ArrayUtil.writeBytes(outputStream, StringUtils.encodeUtf8(StringUtils.nullToEmpty((String) payload.elementAt(1))));
        outputStream.write(((Byte) payload.elementAt(2)).byteValue());
        ArrayUtil.writeLong(outputStream, ((Long) payload.elementAt(3)).longValue());
        break;
      }
    }
  }

}
