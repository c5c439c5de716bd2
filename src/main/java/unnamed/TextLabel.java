/*
 * Text widget that wraps its text into TextCell lines, places them in the inline flow of a parent
 * ItemListScreen and paints them, optionally as a link or behind a confirmation prompt. The
 * wrapped lines are cached in lines and rebuilt on the next layout whenever setTextRange or
 * onActivate sets them to null. Layout reports through result where the next item starts:
 * result[0] is the x, result[1] the top of the last line and result[2] the bottom reached. The
 * stream constructor fills the fields through readTag and resolves the link used for visited
 * colouring.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends WidgetBase implements PacketHandler
{
  public String text;
  public int textColor = -1;
  private int focusColor = -1;
  public int backgroundColor = -1;
  public Vector lines;
  public int contentHeight;
  
  /**
   * A start and end of -1 mean the whole text; otherwise the range is passed to wrapText and also
   * sets getWeight.
   */
  private int selectionStart;
  private int selectionEnd;
  
  /**
   * Extra pixels added to the font height for each line, read from the MoTextMarginY property and
   * defaulting to 0.
   */
  private static final int textMarginY = StringUtils.parseIntOr(MORANGE.instance.getPropertyOrDefault("MoTextMarginY", "0"), 10, 0);
  private boolean hasTitleLine = false;
  
  public TextLabel(ItemListScreen parent, String text, int start, int end, int align, int textColor, int borderColor, int fillColor, String url, boolean rtl)
  {
    super(parent, align, rtl);
    setTextRange(text, start, end);
    this.textColor = textColor;
    focusColor = borderColor;
    backgroundColor = fillColor;
    setUrl(url);
  }
  
  public TextLabel(ItemListScreen parent, String text, int start, int end, int align, int textColor, int backgroundColor, String url, boolean rtl){
    this(parent,text,start,end,align,textColor,-1,backgroundColor,url,rtl);
  }
  public TextLabel(ItemListScreen parent, String text, int start, int end, int align, int textColor, int fillColor, String url)
  {
    this(parent,text,start,end,align,textColor,fillColor,url,true);
  }
  public TextLabel(ItemListScreen parent, String text, int align, int textColor, int backgroundColor, String url)
  {
    this(parent,text,-1,-1,align, textColor,backgroundColor,url);
  }
  public TextLabel(ItemListScreen parent, String text, int align, int textColor, int backgroundColor)
  {
    this(parent,text,align,textColor,backgroundColor, null);
  }
  public TextLabel(ItemListScreen parent, String text, int align)
  {
    this(parent,text,align, -1, -1);
  }
  public TextLabel(ItemListScreen parent, String text)
  {
    this(parent,text,-1, -1);
  }
  public TextLabel(ItemListScreen parent, String text, int start, int end){
    this(parent,text,start,end, 3, -1, -1, null);
  }
  private boolean wrapText = false;
  public final TextLabel setWrapText(boolean wrap)
  {
    wrapText = wrap;
    return this;
  }
  
  public final int getLineCount()
  {
    if (lines == null) {
      return 0;
    }
    return lines.size();
  }
  
  public boolean confirmRequired = false;
  private String confirmText;
  private TextLabel setConfirmText(String text)
  {
    confirmText = text; return this;
  }
  
  public final void setText(String text)
  {
    setTextRange(text,-1,-1);
  }
  private void setTextRange(String text, int start, int end)
  {
    // Clearing lines and contentHeight forces the next applyLayout to wrap again.
    this.text = StringUtils.nullToEmpty(text);
    lines = null;
    contentHeight = 0;
    selectionStart = start;
    selectionEnd = end;
  }
  
  public final void onActivate()
  {
    lines = null;
  }
  
  public final int getContentWidth()
  {
    Vector currentLines;
    if ((currentLines = lines) == null || currentLines.isEmpty()) {
      return 0;
    }
    return ((TextCell)currentLines.firstElement()).pixelWidth;
  }
  
  public final void applyLayout(Font font, short x, int y, short leftEdge, int lineBottom, short width, int[] result)
  {
    applyLayoutInRange(font,x,y,leftEdge,lineBottom,width,result, -1,-1);
  }
  
  public final void applyLayoutInRange(Font font, short startX, int startY, short leftEdge, int lineBottom, short area, int[] result, int leftW, int rightW)
  {
    // Wrapped lines are thrown away only when the start x matches neither the cached startX nor
    // the left edge.
    if ((startX != this.startX) && (leftEdge != this.startX)) {
      onActivate();
    }
    this.maxWidth = area;
    this.leftEdge = leftEdge;
    int gap = font.getHeight()+textMarginY;
    laidOut = false;
    this.startX = startX;
    result[0] = startX;
    this.startY = startY;
    result[1] = startY;
    result[2] = lineBottom;
    // The label drops to the next row when the current row is already over two text lines tall or
    // no room is left: with gap 12 and startY 100, a lineBottom of 130 moves it to y 130.
    if ((lineBottom > this.startY + gap * 2) || (this.startX >= area))
    {
      this.startY = lineBottom;
      this.startX = leftEdge;
    }
    // -32768 marks an unset absolute x position
    boolean absolute = absoluteX != -32768;
    int contentW = area;
    Vector items;
    if ((items = lines) == null)
    {
      contentHeight = 0;
      items = lines = new Vector();
      // The first line may use leftW, else the width left after startX; wrapText forces 1 as the
      // right-side argument.
      textLayout.wrapText(text,lines,font, leftW < 0 ? area - this.startX : leftW, contentW, wrapText? 1 : rightW, selectionStart, selectionEnd);
      // a leading EMPTY marker means the text starts on a new line
      if ((!items.isEmpty()) && (items.firstElement() == TextCell.EMPTY))
      {
        hasTitleLine = true;
        items.removeElementAt(0);
        this.startX = leftEdge;
      }
      else
      {
        hasTitleLine = false;
      }
      for (int i = 0; i < items.size(); i++)
      {
        TextCell current = (TextCell)items.elementAt(i);
        if (!absolute)
        {
          int offsetX = (i == 0) ? (this.startX) : this.leftEdge;
          if ((flags & 0x8) != 0) {
            // For lines after the first, right alignment (0x8) ends each line at leftEdge +
            // maxWidth. Centring (0x4) gives leftEdge + (maxWidth - width)/2, so a width of 40 in
            // 100 at edge 0 starts at 30.
            offsetX = (i == 0 ? leftEdge : 0) + this.leftEdge + this.maxWidth - current.pixelWidth - (i == 0 ? this.startX : 0);
          } else if ((flags & 0x4) != 0) {
            offsetX = this.leftEdge + (this.maxWidth - current.pixelWidth) / 2;
          }
          current.indent = (short)offsetX;
        }
      }
      // Height is one gap per line plus any part of the current row taller than one line: gap 12,
      // 3 lines and a row 20 high give 36 + 8 = 44.
      contentHeight = gap * items.size() + Math.max(0, lineBottom - this.startY - gap);
    }
    if (items != null)
    {
      for (int i = 0; i < items.size(); i++)
      {
        TextCell current = (TextCell)items.elementAt(i);
        // An absolute x is reapplied on every layout, even to lines kept from an earlier one.
        if (absolute) {
          current.indent = absoluteX;
        }
      }
    }
    // Applied on every call because startX and startY are reset above, so a leading EMPTY marker
    // keeps the label on the next row.
    if (hasTitleLine)
    {
      this.startY = lineBottom;
      this.startX = leftEdge;
     
    }
    int lineCount = getLineCount();
    result[2] = Math.max(lineBottom, this.startY + contentHeight);
    short lastWidth = 0;
    if ((items != null) && (!items.isEmpty())) {
      lastWidth = ((TextCell)items.lastElement()).pixelWidth;
    }
    // Flag 0x2 ends the row: the next item starts at leftEdge below the label.
    if ((flags & 0x2) != 0)
    {
      result[1] = result[2];
      result[0] = leftEdge;
    }
    else if (lineCount > 0)
    {
      // Top of the last line, adding the extra first-row height when there is more than one line;
      // the next x follows that line, so one 30-pixel line at x 20 gives 50.
      result[1] = this.startY + (lineCount > 1 ? contentHeight - gap * lineCount : 0) + gap * (lineCount - 1);
      result[0] = (short)((lineCount == 1 ? this.startX : leftEdge) + lastWidth);
    }
    laidOut = true;
  }
  
  public final int getWeight()
  {
    if (StringUtils.isEmpty(text)) {
      return 1;
    }
    if ((selectionStart >= 0) && (selectionEnd >= 0)) {
      // Weight is the selected range length when a range is set, the text length otherwise, and 1
      // for empty text.
      return selectionEnd - selectionStart;
    }
    return text.length();
  }
  public final int getContentHeight()
  {
    return contentHeight;
  }
  public final boolean hitTest(int x, int y)
  {
    if (lines == null) {
      return false;
    }
    int lineY = startY;
    for (int i = 0; i < lines.size(); i++)
    {
      TextCell current = (TextCell)lines.elementAt(i);
      // Rows are stepped by Icons.lineHeight, not by the layout gap.
      if (ArrayUtil.contains(x, y, current.indent, lineY, current.pixelWidth, Icons.lineHeight)) {
        return true;
      }
      lineY += Icons.lineHeight;
    }
    return false;
  }
  public final void notifyParent()
  {
    if (StringUtils.isEmpty(confirmText))
    {
      super.notifyParent();
    }
    else
    {
      Vector commands = new Vector();
      // Yes is built as a kind 2 MenuCommand tagged with this label, and No as kind 3 with a null
      // tag.
      commands.addElement(new MenuCommand(2, Strings.get("Yes"), Command.SCREEN, 0, this));
      commands.addElement(new MenuCommand(3, Strings.get("No"), Command.SCREEN, 1, null));
      parent.showWithCommands(confirmText,null,commands, 0);
    }
  }
  public final String getProperty(String name)
  {
    if (StringUtils.equalsOptionalCase("text", name, true)) {
      return text;
    }
    return super.getProperty(name);
  }
  public final void setProperty(String name, String value)
  {
    if (StringUtils.equalsOptionalCase("text", name, true))
    {
      setText(value);
      // A new text clears the wrapped lines, so the parent must lay out again.
      parent.requestLayout();
    }
    else
    {
      super.setProperty(name, value);
    }
  }
  private String resolvedText;
  public final void paintContent(Graphics backBuffer, int parentX, int parentY, int bottom, int offset, boolean focused)
  {
    int lineCount = getLineCount();
    int y = parentY + offset;
    int fg = textColor < 0 ? Colors.textColor : textColor;
    if (focused)
    {
      // Focused text uses focusColor, or white when it is unset.
      fg = focusColor < 0 ? 0xFFFFFF : focusColor;
    }
    int bg = backgroundColor;
    int shadow = -1;
    int highlight = -1;
    if (!StringUtils.isEmpty(getUrl())) {
      if (focused)
      {
        shadow = 0x6C94B0;
        highlight = 0x537399;
      }
      else if ((flags & 0x200) != 0)
      {
        // 0xFFFFFFBF clears bit 0x40. Without flag 0x200, an unfocused link sets that bit and,
        // with no explicit colour, turns purple 0x800080 when visited and blue 255 otherwise.
        flags &= 0xFFFFFFBF;
      }
      else
      {
        flags |= 0x40;
        if (textColor < 0) {
          fg = MORANGE.instance.isVisitedUrl(resolvedText) ? 0x800080 : 255;
        }
      }
    }
    int boxBottom = parentY + bottom;
    int gap = backBuffer.getFont().getHeight()+textMarginY;
    int extra = contentHeight - gap * lineCount;
    Vector currentLines;
    if ((currentLines = lines) == null) {
      return;
    }
    for (int i = Math.max(-y / gap, 0); i < lineCount; i++)
    {
      int lineY = y + i * gap;
      if (i > 0) {
        lineY += extra;
      }
      if (lineY >= boxBottom) {
        return;
      }
      TextCell item = (TextCell)currentLines.elementAt(i);
      int fill = bg;
      int offsetX = parentX + item.indent;
      if ((!focused) && (bg >= 0) && ((flags & 0x20) != 0))
      {
        backBuffer.setColor(bg);
        // With flag 0x20 the background is filled here from the line's x to maxWidth, and -1 is
        // passed on as the fill.
        backBuffer.fillRect(offsetX, lineY, maxWidth - offsetX, gap);
        fill = -1;
      }
      item.draw(backBuffer, text, parentX, lineY, fg, fill, shadow, highlight, flags);
    }
  }
  public TextLabel(ItemListScreen parent, InputStream source)
    throws IOException
  {
    this(parent, null,0);
    removeStyle(WidgetBase.rtlStyle);
    ArrayUtil.readTags(source, this);
    String url;
    // The link is resolved only for labels with a URL, a parent and no explicit text colour, as
    // only those use the visited colour.
    if ((!StringUtils.isEmpty(url = getUrl())) && (parent != null) && (textColor < 0))
    {
      resolvedText = parent.resolveUrl(url);
      if (url.equals(resolvedText)) {
        resolvedText = url;
      }
    }
  }
  
  public final void readTag(byte type, byte[] data)
    throws IOException
  {
    switch (type)
    {
    case 1: 
      setCaption(StringUtils.decodeUtf8(data));
      break;
    case 2: 
      setText(StringUtils.decodeUtf8(data));
      break;
    case 84: 
      backgroundColor = ArrayUtil.toInt(data);
      break;
    case 85: 
      textColor = ArrayUtil.toInt(data);
      break;
    case 3: 
      // Tag 3 sets flag 0x20 when its first byte is 1.
      if (data[0] == 1) {
        flags |= 0x20;
      }
      break;
    case 4: 
      // Tag 4 is a bit set: 0x1, 0x2 and 0x4 add styles 128, 256 and 512; 0x8 sets
      // confirmRequired; 0x10 enables wrapping.
      if ((data[0] & 0x1) != 0) {
        addStyle(128);
      }
      if ((data[0] & 0x2) != 0) {
        addStyle(256);
      }
      if ((data[0] & 0x4) != 0) {
        addStyle(512);
      }
      confirmRequired = ((data[0] & 0x8) != 0);
      wrapText = ((data[0] & 0x10) != 0);
      break;
    case 5: 
      // An empty confirmation text falls back to the localized "Confirm?".
      setConfirmText(StringUtils.defaultIfEmpty(StringUtils.decodeUtf8(data), Strings.get("Confirm?")));
      break;
    default: 
      super.readTag(type, data);
    }
  }
}
