/*
 * Separator widget, built directly or from a tag stream: type sets its height and where the line
 * is drawn, and colour and margin are optional. Layout gives it a row of its own, and size()
 * reports the margin.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//the separator
public final class SeparatorItem extends WidgetBase implements PacketHandler, Sized
{
  private int type;
  /**
   * -1 means the default grey 0xCCCCCC.
   */
  private int color = -1;
  private int margin;
  
  public SeparatorItem(ItemListScreen parent, int type)
  {
    super(parent, 3);
    this.type = type;
  }
  
  public final void applyLayout(Font font, short startX, int startY, short x, int y, short maxWidth, int[] result)
  {
    this.startX = startX;
    this.startY = startY;
    result[0] = x;
    // The next item starts at x below this one: both the next-line y and the bottom become startY
    // plus the height.
    result[2] = (result[1] = this.startY + getContentHeight());
  }
  
  public final int getContentHeight()
  {
    // Types 3 and 5 are 1 pixel tall; all others are 5.
    return type != 3 && type != 5 ? 5 : 1;
  }
  
  public final int getContentWidth()
  {
    return maxWidth;
  }
  
  public final int size()
  {
    return margin;
  }
  
  public final void paintContent(Graphics backBuffer, int parentX, int parentY, int bottom, int offset, boolean focused)
  {
    // Types 4 and 5 only take up space.
    if ((type == 4) || (type == 5)) {
      return;
    }
    backBuffer.setColor(color < 0 ? 0xCCCCCC : color);
    // Type 0 draws at half of getOccupiedWidth(), type 1 at the top, and the other types at the
    // full getOccupiedWidth() offset.
    int lineY = parentY + offset + (type == 0 ? getOccupiedWidth() / 2 : type == 1 ? 0 : getOccupiedWidth());
    int start = parentX + startX;
    backBuffer.drawLine(start, lineY, start + maxWidth, lineY);
  }
  
  public SeparatorItem(ItemListScreen parent, InputStream source)
    throws IOException
  {
    this(parent,0);
    removeStyle(WidgetBase.rtlStyle);
    ArrayUtil.readTags(source, this);
  }
  
  public final void readTag(byte type, byte[] data)
    throws IOException
  {
    switch (type)
    {
    case 1: 
      this.type = ArrayUtil.toInt(data);
      break;
    case 2: 
      margin = ArrayUtil.toInt(data);
      break;
    case 3: 
      color = ArrayUtil.toInt(data);
      break;
    default: 
      super.readTag(type, data);
    }
  }
}
