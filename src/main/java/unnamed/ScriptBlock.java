/*
 * Widget that collects a block's body bytes from a tagged stream. readTags passes each tag to
 * readTag, which appends tags 1 to 20 to a temporary buffer and hands any other tag to the base
 * class. The buffer is then copied into data and released.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptBlock extends WidgetBase implements PacketHandler, DataSink
{
  public byte[] data;
  private ByteArrayOutputStream buffer;
  private ScriptBlock(ItemListScreen parent) {
      super(parent, 0);
  }
  public ScriptBlock(ItemListScreen parent, InputStream in) throws IOException {
      this(parent);
      removeStyle(WidgetBase.rtlStyle);
      buffer = new ByteArrayOutputStream();
      ArrayUtil.readTags(in, this);
      data = ArrayUtil.toByteArray(buffer);
      buffer = null;
  }
  public final void readTag(byte tag, byte[] value) throws IOException {
      // tags 1..20 carry the body data
      if (tag >= 1 && tag <= 20) {
          buffer.write(value);
      } else
        super.readTag(tag, value);
  }
}
