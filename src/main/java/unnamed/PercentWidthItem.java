/*
 * Widget that reserves horizontal space without drawing anything, sized either as a percentage of
 * the available width or as a fixed pixel width. The width, percentage and a flags byte come from
 * a tagged stream or from setIntProperty under "width" and "pWidth", and each property change asks
 * the parent to lay out again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class PercentWidthItem extends WidgetBase implements PacketHandler
{ private short width;
  private byte widthPercent;
  private byte layoutFlags;
  public int index;

  private PercentWidthItem(ItemListScreen parent)
  {
    super(parent,0);
    index = 0;
  }

  public void applyLayout(Font font, short targetX, int targetY, short oldTargetX, int oldTargetY, short availableWidth, int region[])
  { startX = targetX;
    startY = targetY;
    region[0] = targetX;
    region[1] = targetY;
    region[2] = targetY;
    // A positive percentage wins, for example 25 of 240 px gives 60. Otherwise a width already set
    // is kept, and only a zero width takes the rest of the row past startX.
    if (widthPercent > 0)
    width = (short)((widthPercent * availableWidth) / 100);
    else
    { if (width != 0)
      return;
      width = (short)(availableWidth - startX);
    }
    return;
  }

  public int getContentWidth()
  { return width; }

  private void setWidth(int value)
  { width = (short)value; }

  /**
   * The value is stored in a byte, so numbers above 127 become negative and applyLayout then uses
   * the fixed width.
   */
  private void setWidthPercent(int value)
  { widthPercent = (byte)value; }

  public boolean isFixed()
  { return (layoutFlags & 1) != 0; }

  public int getIntProperty(String key)
  { if (StringUtils.equalsOptionalCase("width", key, true))
      return width;
    if (StringUtils.equalsOptionalCase("pWidth", key, true))
      return widthPercent;
    return super.getIntProperty(key);
  }

  public void setIntProperty(String key, int value)
  {
    if (StringUtils.equalsOptionalCase("width", key, true))
    {
      setWidth(value);
      parent.requestLayout();
      return;
    }
    if (StringUtils.equalsOptionalCase("pWidth", key, true))
    {
      setWidthPercent(value);
      parent.requestLayout();
      return;
    }
      else
      {
        super.setIntProperty(key, value);
        return;
      }
  }

  public PercentWidthItem(ItemListScreen parent, InputStream stream) throws IOException
  { this(parent);
    super.removeStyle(WidgetBase.rtlStyle);
    ArrayUtil.readTags(stream, this);
    // This is checked after all tags are read, so the flags byte may arrive in any order.
    if (isFixed())
      super.addStyle(2);
  }

  public void readTag(byte tag, byte[] data) throws IOException
  { switch(tag)
    { case 1:
        setWidth(ArrayUtil.toShort(data));
        return;

      case 2:
        // Cases 2 and 3 read only the first byte of the tag data.
        setWidthPercent(data[0]);
        return;

      case 3:
        layoutFlags = data[0];
        return;
    }
    // Unknown tags fall through to WidgetBase.
    super.readTag(tag, data);
    return;
  }
}
