/*
 * Text field with a label, drawn as a box with the value inside and edited through a separate
 * EditTextBox. The label sits either inline to the left or on its own line above. applyLayout
 * measures the height from the wrapped value lines, and paintContent draws the label, box and
 * value in that same arrangement. Fields are built from arguments or from a tagged stream through
 * readTag, and an edit comes back through put, which stores the text and asks the parent to lay
 * out again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LabeledTextField extends WidgetBase implements KeyValueSink, PacketHandler
{ private String label;
  private String title;
  private String text;
  private TextLabel valueLabel;
  /**
   * MIDP TextField constraint bits: PASSWORD masks the shown value and UNEDITABLE locks the field.
   */
  private int inputConstraints;
  private int maxLength;
  private boolean inlineLabel;
  private int minLabelWidth;
  private int itemHeight;
  private int itemWidth;
  private int labelColor;
  private int valueColor;
  private int styleFlags;
  /**
   * Minimum number of value lines reserved in the box, even when the text wraps to fewer.
   */
  private int lineCount;

  public LabeledTextField(ItemListScreen parent, String label, String title, String text, int maxLen, int flags, boolean inline, int labelWidth)
  { this(parent, label, title, text, 1, maxLen, flags, inline, labelWidth); }
  public LabeledTextField(ItemListScreen parent, String label, String title, String text, int lines, int maxLen, int flags, boolean inline, int labelWidth)
  { super(parent,3);
    labelColor=-1;
    valueColor=-1;
    styleFlags=0;
    // The value label must exist before setText below, which writes into it.
    this.valueLabel=new TextLabel(parent, text, this.flags);
    setFieldLabel(label);
    setTitle(title);
    setMaxLength(maxLen);
    // minLabelWidth is set before setInlineLabel because the inline choice reads it.
    this.inputConstraints=flags;
    this.minLabelWidth=labelWidth;
    setInlineLabel(inline);
    setText(text);
    lineCount = lines;
    return;
  }

  private void setMaxLength(int value)
  {maxLength = value == 0 || value < 0 ? 4096 : value;}

  private void setFieldLabel(String value)
  { this.label = StringUtils.nullToEmpty(value); }

  private void setTitle(String title)
  { this.title = title == null ? label : title; }

  private void setInlineLabel(boolean value)
  { inlineLabel = value && !WidgetBase.rtl && minLabelWidth < Screen.screenWidth / 3; }

  private boolean isFlag1Set()
  { return (styleFlags & 1)!= 0; }

  private boolean isFocusable()
  { return isFlag1Set() || (parent != null && parent.isFocusable()); }

  public void setText(String text)
  { text = StringUtils.nullToEmpty(text);
    // password fields show only asterisks
    valueLabel.setText((inputConstraints & TextField.PASSWORD) == 0 ? text : StringUtils.repeatChar('*', text.length()));
    // Text longer than maxLength is cut to its first maxLength characters.
    this.text = text.length() <= maxLength ? text : text.substring(0, maxLength);
    // A zero size marks the cached layout as stale until applyLayout runs again.
    itemWidth = itemHeight = 0;
    return;
  }

  public String getText()
  { return StringUtils.nullToEmpty(text); }

  public String getValue()
  { return getText(); }

  public void applyLayout(Font font, short x, int y, short parentX, int parentY, short availWidth, int region[])
  { startX=x;
    region[0] = x;
    startY=y;
    region[1] = y;
    region[2] = y;
    short leftAndRightPadding = 8;
    // Left offset of the value: a 10 px margin plus the label column when the label is inline.
    int labelWidth = 10 + (inlineLabel ? labelWidth(font) : 0);
    valueLabel.flags = flags;
    valueLabel.applyLayout(font, (short)(x + labelWidth), 0, (short)(parentX + labelWidth), parentY, (short)(availWidth - labelWidth - leftAndRightPadding), region);
    int topAndBottomPadding = 6;
    // Example: two wrapped lines at a 12 px line height with a stacked label give 6 + 24 + 12 =
    // 42.
    int contentHeight = topAndBottomPadding + computeValueHeight() + (inlineLabel || StringUtils.isEmpty(label) ? 0 : Icons.lineHeight);
    itemHeight = contentHeight;
    itemWidth = availWidth;
    int bottom = this.startY + itemHeight;
    region[2] = bottom;
    region[1] = bottom;
    // After layout the region points below this field and back at the parent's left edge, so the
    // next item starts on a new row.
    region[0] = parentX;
  }

  public int getWeight()
  { return valueLabel.getWeight(); }

  private int computeValueHeight()
  { Vector lines = valueLabel.lines;
    // With no wrapped lines yet, the height is one line, so the box never collapses to zero.
    int count = lines == null ? 0 : Math.max(lineCount, lines.size());
    int height = count * Icons.lineHeight;
    return height == 0 ? Icons.lineHeight : height;
  }

  public int getContentHeight()
  { return itemHeight; }

  public int getContentWidth()
  { return itemWidth; }

  private boolean isLocked()
  { return (inputConstraints & TextField.UNEDITABLE) != 0; }

  public boolean hasContent()
  { return !isLocked(); }

  /**
   * The label column is at least minLabelWidth, even when the label text is narrower.
   */
  private int labelWidth(Font font)
  {return Math.max(minLabelWidth, font.stringWidth(StringUtils.nullToEmpty(label)));}

  public void setProperty(String key, String value)
  { if (StringUtils.equalsOptionalCase("value", key, true))
    setText(value);
    else super.setProperty(key, value);
    return;
  }

  public void paintContent(Graphics g, int offsetX, int offsetY, int width, int height, boolean selected)
  { int width2 = maxWidth;
    int contentX = offsetX + startX + 4;
    int contentY = offsetY + height + 3;
    int contentWidth = width2 - 8;
    int valueHeight = computeValueHeight();
    int fontHeight = g.getFont().getHeight();
    if (!StringUtils.isEmpty(label))
    {int color = labelColor < 0 ? Colors.textColor : labelColor;
      int labelWidth = labelWidth(g.getFont());
      if (inlineLabel)
      { g.setColor(color);
        // The inline label is drawn first, then the box is shifted right and narrowed by the label
        // width plus a 2 px gap.
        g.drawString(label, contentX,contentY + Icons.textOffset, 0);
        contentX = contentX + labelWidth + 2;
        contentWidth = contentWidth - labelWidth - 2;
      }
      else
      { TextCell.drawText(g, label, 0, label.length(), labelWidth, contentX, contentY, color, -1, -1, -1, flags);
        // A stacked label pushes the box down by one font height.
        contentY += fontHeight;
      }

    }
    if (selected)
    {ArrayUtil.drawBox(
       g, contentX, contentY, contentWidth, valueHeight,
       Colors.focusFill, Colors.focusBorder, Colors.focusShade, Colors.focusFill >= 0 ? Colors.focusFill : Colors.focusShade);
    }
    else
    {int borderColor = valueColor >= 0 ? valueColor : (isLocked() ? Colors.lockedFill : 16777215);
      ArrayUtil.drawBox(g, contentX, contentY, contentWidth, valueHeight, borderColor, 13421772, Colors.frame, 16777215);
    }
    valueLabel.paint(g, offsetX, contentY, width, 0, selected);
  }

  public void notifyParent()
  { (new EditTextBox(title, text, maxLength, inputConstraints)).showExtraCommands(isFocusable()).setListener(this); }

  public void put(String value, Object obj)
  { setText(value);
    parent.requestLayout();
    // The parent is re-laid out and told of the selection, so the new text size shows at once.
    parent.notifySelected(this);
  }

  public LabeledTextField(ItemListScreen parent, InputStream stream) throws IOException
  { this(parent,null,null,null,0,0,false,0);
    super.removeStyle(WidgetBase.rtlStyle);
    ArrayUtil.readTags(stream, this);
  }

  public void readTag(byte tag, byte[] data) throws IOException
  {switch(tag)
    {case 1:
        setCaption(StringUtils.decodeUtf8(data));
        return;

      case 2:
        setText(StringUtils.decodeUtf8(data));
        return;

      case 3:
        setFieldLabel(StringUtils.decodeUtf8(data));
        return;

      case 4:
        setTitle(StringUtils.decodeUtf8(data));
        return;

      case 5:
        setMaxLength(ArrayUtil.toInt(data));
        return;

      case 6:
        inputConstraints = ArrayUtil.toInt(data);
        return;

      case 7:
        minLabelWidth = ArrayUtil.toShort(data);
        return;

      case 8:
        // The inline choice uses the current minLabelWidth, so tag 7 must arrive before tag 8 to
        // be taken into account.
        setInlineLabel(data != null && data[0] == 1);
        return;

      case 9:
        // Missing or empty data resets the reserved line count to zero.
        lineCount = (data != null && data.length > 0) ? (int)data[0]: 0;
        return;

      case 10:
        labelColor = ArrayUtil.toInt(data);
        return;

      case 11:
        valueColor = ArrayUtil.toInt(data);
        return;

      case 12:
        valueLabel.textColor = ArrayUtil.toInt(data);
        return;

      case 13:
        styleFlags = ArrayUtil.toInt(data);
        return;

      default:
        // Unknown tags go to WidgetBase's own handling.
        super.readTag(tag, data);
        return;
    }
  }
}
