/*
 * A row widget of an ItemListScreen that lays out and paints up to five text slots, an optional
 * check box, primary and secondary images and a trailing state icon. Its fields are filled either
 * through the constructors and setters, which write the strings array and set dirty, or from a
 * tagged stream through readTag. applyLayout turns the strings array into child text widgets once,
 * lays them out in rows whenever dirty is set and computes itemHeight. paintContent draws from
 * that result, so applyLayout must run before painting. notifyParent turns an activation into a
 * toggle, an expand, a confirmation menu or a parent action.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormButton extends WidgetBase implements PacketHandler, Sized {
    private static final Image openIcon = Icons.get(Icons.ICON_OPEN);
    private static final Image closedIcon = Icons.get(Icons.ICON_CLOSED);

   // True when the item is currently checked
   public boolean checked = false;
   // True when checkbox is visible
   private boolean checkable = false;

   /**
    * -1 means no line limit, because the layout loop only counts lines while linesLeft is not
    * negative.
    */
   private byte maxLines = -1;
   /**
    * Copied from maxLines when primary or secondary text is added; a positive value reserves that
    * many line heights in applyLayout.
    */
   private byte minLines = -1;

   private Image primaryImage;
   public Image secondaryImage;
   public int itemHeight;
   private int bgColor = -1;
   private int borderColor = -1;
   private String value;
   /**
    * Affects only the slot 4 entry: 1 gives it flag 4 as if the row were indented, and 2 gives it
    * flag 8, which right-aligns it.
    */
   private byte layoutMode;
   /**
    * Bit meanings used here: 1 remove after the action is handled, 2 indented, 4 expandable, 8
    * selectable, 16 compact, 32 hidden, 64 highlighted, 128 menu icon, 256 no default icon.
    */
   private int attributes;
   public int groupId;
   public int tag;
   private int labelColor = -1;
   private int primaryTextColor = -1;
   private int secondaryTextColor = -1;
   private int hintTextColor = -1;
   /**
    * The identity of the shared image, not a boolean, records the expand state, and the same image
    * is drawn as the trailing icon.
    */
   private Image openState = closedIcon;
   public short width = 0;
   public short height = 0;

   private String confirmMessage;
   public String imageUrl;
   public String secondaryImageUrl;
   /**
    * Pixels trimmed from each side of the row; tag 39 sets it.
    */
   private byte inset = 5;

   /**
    * The URL as resolved by the owner screen in the stream constructor; paint recolors text when
    * MORANGE reports this name as visited.
    */
   private String highlightName;
   public boolean indented = false;
   /**
    * A title starting with "$:"; it is resolved again on every applyLayout.
    */
   private String specialValue;
   /**
    * Text slots: tag 3 fills 0, tag 4 fills 1, tag 5 fills 2, tag 6 and setTitle fill 3, tag 21
    * and setConfirmMessage fill 4. A non-null array means the children must be rebuilt.
    */
   private String[] strings;

   public boolean imageChanged = false;
   // First of a run of buttons (set at layout)
   public boolean first = false;
   /**
    * Appended after the generated text children on each rebuild.
    */
   public Vector extraItems = null;

   // Inline sub-items of the node
   private Vector children = null;
   // True if row layout needs to be recalculated
   private boolean dirty = true;
   /**
    * Largest startY plus getOccupiedWidth() over the children, recomputed only when dirty is set.
    */
   private int childrenHeight;

   /**
    * Base for the stream constructor: no label and maxLines -1.
    */
   private FormButton(ItemListScreen ownerScreen) {
     this(ownerScreen, null, -1, null, null);
   }

   public FormButton(ItemListScreen parent, String url, String label, int maxLines, Image primaryImage, Image secondaryImage) {
      this(parent, label, maxLines, primaryImage, secondaryImage);
      setText(url);
   }

   public FormButton(ItemListScreen parent, String imageUrl, String secondaryImageUrl, String label, int maxLines, Image primaryImage, Image secondaryImage) {
      this(parent, label, maxLines, primaryImage, secondaryImage);
      setImageUrls(imageUrl, secondaryImageUrl);
   }

   /**
    * Putting the title into slot 3 allocates the strings array, so the first applyLayout builds
    * the children.
    */
   private FormButton(ItemListScreen parent, String label, int maxLines, Image primaryImage, Image secondaryImage) {
     super(parent, 3);
     setTitle(label);
     this.maxLines = (byte)maxLines;
     this.primaryImage = primaryImage;
     this.secondaryImage = secondaryImage;
     bgColor = bgColor;
   }

   /**
    * Builds children from strings when a rebuild is pending, resolves the special value, then
    * places the row inside the given box. It reports the row's bottom in result[1] and result[2]
    * and passes maxY back in result[0]. Children are laid out only while dirty is set, so any
    * change to text or width must set dirty first.
    */
   public final void applyLayout(Font font, short startX, int startY, short maxY, int maxX, short maxWidth, int[] result) {
     if(strings != null) {
       // The "$:" title is still turned into the hint label below, and that label's text is later
       // replaced with the resolved value.
       if(StringUtils.startsWithIgnoreCase(strings[3], "$:")) {
         this.specialValue = strings[3];
       }

       if(children == null) {
         children = new Vector();
       } else {
         children.removeAllElements();
       }

       // Text entries get flag 8 only when the widget's own flags carry 8 and there is no special
       // value. With a special value they stay left and the hint takes flag 8, which is how the
       // replacement loop below finds the hint.
       int flags = StringUtils.isEmpty(this.specialValue) && (super.flags & 8) != 0 ? 8 : 0;
       // The hint entry goes to the side opposite to the text entries
       int optionalFlags = flags == 8 ? 0 : 8;

       // The title hint is inserted once, just before the first non-empty slot in the order 4, 1,
       // 2, 0. With slot 4 empty and slot 1 set, it comes before the slot 1 text; if all four are
       // empty, no hint is added.
       boolean renderedOptional = addOptionalItem(this.children, this.strings[4], optionalFlags);
       // Slot 4 also carries flags 2 and 16, plus 4 when the row is indented or layoutMode is 1,
       // plus 8 when layoutMode is 2.
       this.addTextEntry(this.children, this.strings[4], colorOrDefault(this.labelColor, Colors.textColor), 16777215, flags | 2 | 16 | (!this.isIndented() && this.layoutMode != 1?0:4) | (this.layoutMode == 2?8:0), true);
       if(!renderedOptional) {
         renderedOptional = addOptionalItem(this.children, this.strings[1], optionalFlags);
       }

       boolean addedPrimary = this.addTextEntry(this.children, this.strings[1], colorOrDefault(this.primaryTextColor, Colors.textColor), 16777215, flags | 2, true);
       if(!renderedOptional) {
         renderedOptional = addOptionalItem(this.children, this.strings[2], optionalFlags);
       }

       boolean addedSecondary = this.addTextEntry(this.children, this.strings[2], colorOrDefault(this.secondaryTextColor, 8421504), 16777215, flags | 2, true);
       // A positive maxLines also becomes the minimum, so rows with primary or secondary text keep
       // a fixed height.
       if((addedPrimary || addedSecondary) && this.maxLines > 0) {
         this.minLines = this.maxLines;
       }

       if(!renderedOptional) {
         addOptionalItem(this.children, this.strings[0], optionalFlags);
       }

       // Slot 0 is the only entry allowed to wrap. When it is empty the row is marked compact,
       // which makes paintContent center the text vertically.
       boolean addedExtra = this.addTextEntry(this.children, this.strings[0], colorOrDefault(this.secondaryTextColor, 8421504), 16777215, flags | 2, false);
       if(!addedExtra) {
         this.attributes |= 16;
       }

       // Clearing the array stops later calls from rebuilding; a setter that writes a slot
       // allocates a new array and triggers another rebuild.
       this.strings = null;
       if(this.extraItems != null) {
         for(int i = 0; i < this.extraItems.size(); ++i) {
           this.children.addElement(this.extraItems.elementAt(i));
         }
       }
     }

     if(!StringUtils.isEmpty(this.specialValue)) {
       // Because this runs on every layout, the shown value can change without rebuilding the
       // children.
       String resolved = MORANGE.instance.resolveSpecialValue(this.specialValue);
       // A check mark value is shown as an icon instead of text
       if("\u2713".equals(resolved)) {
         // Bit 128 makes ensureProps return the menu icon unless the row is expandable or
         // indented.
         this.addAttributes('\u0080');
         resolved = "";
       } else {
         this.removeAttributes('\u0080');
       }

       Vector children;
       if((children = this.children) != null) {
         for(int i = 0; i < children.size(); ++i) {
           WidgetBase child;
           // Only the first TextLabel with flag 8 receives the value; setting dirty then forces
           // the rows below to be laid out again.
           if((child = (WidgetBase)children.elementAt(i)) instanceof TextLabel && (child.flags & 8) != 0) {
             ((TextLabel)child).setText(resolved);
             this.dirty = true;
             break;
           }
         }
       }
     }

     // Example: startX 0, maxWidth 240 and inset 5 give startX 5 and a width of 230.
     this.startX = (short)(startX + this.inset);
     this.startY = startY + (this.indented?2:0);
     this.maxWidth = (short)(maxWidth - this.inset * 2);
     int imageWidth = this.getImageWidth();
     Image propIcon = this.ensureProps();
     int checkWidth = this.checkable?this.getCheckIcon().getWidth() + 4:0;
     // The text width left after the image plus 4, the check icon plus 4, 8 pixels of padding and
     // the trailing icon plus 2. For a 32-wide image, a 12-wide check icon and a 10-wide trailing
     // icon this is 230 - 36 - 16 - 8 - 12 = 158.
     int availableWidth = this.maxWidth - (short)((imageWidth == 0?0:imageWidth + 4) + checkWidth) - 8 - (propIcon == null?0:propIcon.getWidth() + 2);
     if(this.dirty) {
       this.childrenHeight = 0;
       Vector itemsToAdd;
       if((itemsToAdd = this.children) != null) {
         // Locked on the vector, as paintContent is, so painting does not iterate while positions
         // change.
         synchronized(itemsToAdd) {
           int nextRowY = 0;
           int rowY = 0;
           short lineWidth = (short)availableWidth;
           short leftX = 0;
           short rightX = 0;
           byte linesLeft = this.maxLines;
           int[] layoutResult = new int[3];
           int remainingWidth = lineWidth;

           for(int index = 0; index < itemsToAdd.size(); ++index) {
             WidgetBase item = (WidgetBase)itemsToAdd.elementAt(index);
             int currentFlags = item.flags;
             // Flag 1 starts a new row at the bottom of the previous one and resets both x
             // cursors.
             if((currentFlags & 1) != 0) {
               rightX = 0;
               leftX = 0;
               rowY = nextRowY;
             }

             // Flag 8 items advance the right cursor and the others advance the left one, so the
             // two sides of a row fill independently.
             boolean alignRight = (currentFlags & 8) != 0;
             if(item instanceof TextLabel) {
               TextLabel textItem = (TextLabel)item;
               textItem.onActivate();
               textItem.applyLayoutInRange(font, alignRight?rightX:leftX, rowY, (short)0, nextRowY, lineWidth, layoutResult, remainingWidth, linesLeft);
               // A label that ended below rowY subtracts its line count from linesLeft, which is
               // clamped at 0; with maxLines -1 nothing is counted.
               if(linesLeft >= 0 && layoutResult[1] > rowY && (linesLeft -= textItem.getLineCount()) < 0) {
                 linesLeft = 0;
               }
             } else {
               item.layout(alignRight?(int)rightX:(int)leftX, rowY, 0, nextRowY, lineWidth, layoutResult);
             }

             if(alignRight) {
               rightX = (short)layoutResult[0];
             } else {
               leftX = (short)layoutResult[0];
             }

             // Staying on the same row reduces remainingWidth by the item's getOccupiedHeight();
             // moving to a new row restores the full line width.
             remainingWidth = rowY == layoutResult[1]?remainingWidth - item.getOccupiedHeight():(int)lineWidth;
             rowY = layoutResult[1];
             nextRowY = layoutResult[2];
             this.childrenHeight = Math.max(this.childrenHeight, item.startY + item.getOccupiedWidth());
           }
         }
       }

       this.dirty = false;
     }

     int imageHeight = this.getImageHeight();
     int contentHeight;
     int padding;
     // Indented rows get a fixed height of two line heights plus 2, for example 30 for a 14-pixel
     // line.
     if(this.isIndented()) {
       contentHeight = Icons.lineHeight + 4;
       padding = Icons.lineHeight;
     } else {
       int iconHeight = Math.max(propIcon == null?0:propIcon.getHeight(), imageHeight == 0?0:imageHeight + 4);
       int textHeight = this.childrenHeight;
       if(this.minLines > 0) {
         // The text needs at least minLines full lines: minLines 3 with 14-pixel lines gives 42.
         textHeight = Math.max(textHeight, (this.minLines > 0?Icons.lineHeight:0) + (this.minLines > 1?(this.minLines - 1) * Icons.lineHeight:0));
       }

       contentHeight = Math.max(iconHeight, textHeight);
       padding = 4;
     }

     // For a non-indented row this is the taller of icons and text plus 2, so 42 pixels of text
     // give 44.
     this.itemHeight = contentHeight + padding - 2;
     result[1] = result[2] = this.startY + this.itemHeight;
     result[0] = maxY;
  }

  /**
   * Draws the background and frame, then the check icon, the images, the children and the trailing
   * icon from left to right, using positions from the last applyLayout. foreground selects the
   * selected style.
   */
  public final void paintContent(Graphics g, int originX, int originY, int viewWidth, int offsetY, boolean foreground) {
    int x = originX + this.startX;
    int height = this.itemHeight;
    int y = originY + offsetY;
    Image r = this.ensureProps();
    int fillColor = foreground?Colors.selectedBackground:this.getBackgroundColor();
    int frameColor = this.borderColor < 0?Colors.frame:this.borderColor;
    // Unselected expandable rows without their own bgColor use the disabled background.
    if(!foreground && this.isExpandable() && this.bgColor < 0) {
       fillColor = Colors.DISABLED_BACKGROUND;
    }

    if(foreground) {
      GradientBar.drawGradientBand(g, x, y, this.maxWidth, height, 7115952, 5469081, false);
      g.setColor(10271181);
      g.drawLine(x, y, x + this.maxWidth - 1, y);
    } else if(this.isIndented()) {
      GradientBar.drawGradient(g, x, y, this.maxWidth, height, this.bgColor < 0?13553358:this.bgColor);
    } else {
      if(fillColor >= 0) {
        if(this.isExpandable()) {
          GradientBar.drawGradient(g, x, y, this.maxWidth, height, fillColor);
        } else {
          g.setColor(fillColor);
          g.fillRect(x, y, this.maxWidth, height);
        }
      }

      g.setColor(frameColor);
      g.drawRect(x, y, this.maxWidth, height);
    }

    // Content starts 2 pixels below the top and 4 pixels right of the left edge, and is centered
    // within the height minus 4.
    int innerHeight = height - 4;
    y += 2;
    x += 4;
    if(this.checkable) {
        Image checkIcon = this.getCheckIcon();
        g.drawImage(checkIcon, x, y + (innerHeight - checkIcon.getHeight()) / 2, 0);
        x += checkIcon.getWidth() + 4;
    }

    Image primary;
    // While the primary image is absent or the empty placeholder and imageUrl is set, every paint
    // calls the parent's onItemChanged. getPrimaryImage never returns null, so primary can be used
    // below.
    if(((primary = this.getPrimaryImage()) == null || primary == Icons.emptyImage) && this.parent != null && !StringUtils.isEmpty(this.imageUrl)) {
      this.parent.onItemChanged(this);
    }

    int imageWidth = this.getImageWidth();
    int imageHeight = this.getImageHeight();
    int imageY = y + (innerHeight - imageHeight) / 2 + 1;
    // The primary image is centered in a wider declared width: width 40 and a 32-wide image give
    // an offset of 4.
    int imageX = x + (this.width > primary.getWidth()?(this.width - primary.getWidth()) / 2:0);
    // The loading, error and empty placeholders take up space but are not drawn.
    if(primary != Icons.LOADING_IMAGE && primary != Icons.ERROR_IMAGE && primary != Icons.emptyImage) {
       g.drawImage(primary, imageX, imageY, 0);
    }

    Image secondary;
    if(((secondary = this.getSecondaryImage()) == null || secondary == Icons.emptyImage) && this.parent != null && !StringUtils.isEmpty(this.secondaryImageUrl)) {
       this.parent.onItemChanged(this);
    }

    if(secondary != null && secondary != Icons.LOADING_IMAGE && secondary != Icons.ERROR_IMAGE && secondary != Icons.emptyImage) {
       // The secondary image is pinned to the bottom-right corner of the image box; a 16-wide
       // image in a 40-wide box is offset by 24.
       g.drawImage(secondary, imageX + imageWidth - secondary.getWidth(), imageY + imageHeight - secondary.getHeight(), 0);
    }

    if(imageWidth > 0) {
       x += imageWidth + 4;
    }

    Vector ch;
    if((ch = this.children) != null) {
      if(this.isCompact()) {
        // Compact rows center their text: height 30 and childrenHeight 14 move y down by 6.
        y += (height - this.childrenHeight) / 2 - 2;
      }

      synchronized(ch) {
        int childX = x;

        for(int i = 0; i < ch.size(); ++i) {
          WidgetBase child = (WidgetBase)ch.elementAt(i);
          int childY = child.startY;
          if(this.isHighlighted() && child instanceof TextLabel) {
            TextLabel textItem = (TextLabel)child;
            // The visited color replaces the label's textColor and stays on it for later paints.
            textItem.textColor = MORANGE.instance.isVisitedUrl(this.highlightName)?8388736:textItem.textColor;
          }

          child.paint(g, childX, y + childY, viewWidth, 0, foreground);
        }
      }
    }

    if(r != null) {
      // The trailing icon is right-aligned 4 pixels inside the row and centered vertically.
      g.drawImage(r, originX + this.startX + this.maxWidth - 4 - r.getWidth(), originY + offsetY + (height - r.getHeight()) / 2, 0);
    }
  }

    /**
     * True for rows that react to activation: those with a URL, an expandable node or a check box.
     */
    public final boolean hasContent() {
        return !StringUtils.isEmpty(this.getUrl()) || this.isExpandable() || this.checkable;
     }

  /**
   * Checked in this order: toggle the check box, then expand or collapse, then act directly when
   * there is no confirmMessage, else show a Yes/No menu whose Yes command carries this item.
   * Attribute bit 1 removes the row once the parent reports that the action was handled.
   */
  public final void notifyParent() {
    if(this.checkable) {
       this.setCheckedState(!this.isCheckedState());
       this.parent.notifySelected(this);
       this.parent.markBufferDirty();
       this.parent.refreshDisplay();
    } else if(this.isExpandable()) {
      this.openState = this.openState == openIcon?closedIcon:openIcon;
      this.parent.notifySelected(this);
      this.parent.requestLayout();
    } else if(StringUtils.isEmpty(this.confirmMessage)) {
       if(this.parent.handleItemAction(this) && (this.attributes & 1) != 0) {
          this.parent.removeItem((WidgetBase)this);
       }
    } else {
      Vector commands;
      (commands = new Vector()).addElement(new MenuCommand(2, Strings.get("Yes"), 1, 0, this));
      commands.addElement(new MenuCommand(3, Strings.get("No"), 1, 1, null));
      this.parent.showWithCommands(this.confirmMessage, null, commands, 0);
    }
  }

  public final void onActivate() {
     this.dirty = true;
  }

   public final String getProperty(String key) {
      // Keys not handled here fall through to the base class.
      return StringUtils.equalsOptionalCase("imageUrl", key, true)?this.imageUrl:(StringUtils.equalsOptionalCase("secondaryImageUrl", key, true)?this.secondaryImageUrl:(StringUtils.equalsOptionalCase("confirmMessage", key, true)?this.confirmMessage:super.getProperty(key)));
   }

   public final int getIntProperty(String key) {
      // isOpen reports 0 while openState is openIcon and 1 otherwise; the isOpen() method follows
      // the same mapping.
      return StringUtils.equalsOptionalCase("checkEnabled", key, true)?(this.checkable?1:0):(StringUtils.equalsOptionalCase("isOpen", key, true)?(this.openState == openIcon?0:1):(StringUtils.equalsOptionalCase("isChecked", key, true)?(this.checked?1:0):(StringUtils.equalsOptionalCase("maxLines", key, true)?this.maxLines:(StringUtils.equalsOptionalCase("minLines", key, true)?this.minLines:(StringUtils.equalsOptionalCase("attributes", key, true)?this.attributes:super.getIntProperty(key))))));
   }

  /**
   * Only a checked check box writes anything, so unchecked or non-checkable rows add nothing to
   * the stream.
   */
  public final void writeTo(OutputStream out) throws IOException {
     if(this.checkable && this.isCheckedState()) {
       super.writeTo(out);
     }

  }

  public final int getContentHeight() {
     return this.itemHeight;
  }

  public final void setConfirmMessage(String text) {
     this.setStringAt(4, text);
  }

  /**
   * Keys that affect layout request a new layout, while isChecked only needs a repaint. Any value
   * other than 1 unchecks or disables.
   */
  public final void setIntProperty(String key, int value) {
      if(StringUtils.equalsOptionalCase("checkEnabled", key, true)) {
         checkable = value == 1;
         parent.requestLayout();
      } else if(StringUtils.equalsOptionalCase("isOpen", key, true)) {
         openState = value == 0?openIcon:closedIcon;
         parent.requestLayout();
      } else if(StringUtils.equalsOptionalCase("isChecked", key, true)) {
         checked = value == 1;
         parent.refreshDisplay();
      } else if(StringUtils.equalsOptionalCase("maxLines", key, true)) {
         maxLines = (byte)value;
         parent.requestLayout();
      } else if(StringUtils.equalsOptionalCase("minLines", key, true)) {
         minLines = (byte)value;
         parent.requestLayout();
      } else if(StringUtils.equalsOptionalCase("attributes", key, true)) {
         attributes = value;
         parent.requestLayout();
      } else {
         super.setIntProperty(key, value);
      }
   }

   /**
    * Colors are parsed with radix 16, with the current color passed as the fallback. Image URLs
    * and value are stored without a repaint.
    */
   public final void setProperty(String key, String value) {
      if(StringUtils.equalsOptionalCase("confirmMessage", key, true)) {
         confirmMessage = value;
      } else if(StringUtils.equalsOptionalCase("bgColor", key, true)) {
         bgColor = StringUtils.parseIntOr(value, 16, bgColor);
         parent.refreshDisplay();
      } else if(StringUtils.equalsOptionalCase("borderColor", key, true)) {
         borderColor = StringUtils.parseIntOr(value, 16, borderColor);
         parent.refreshDisplay();
      } else if(StringUtils.equalsOptionalCase("imageUrl", key, true)) {
         this.imageUrl = value;
      } else if(StringUtils.equalsOptionalCase("secondaryImageUrl", key, true)) {
         this.secondaryImageUrl = value;
      } else if(StringUtils.equalsOptionalCase("value", key, true)) {
         this.value = value;
      } else {
         super.setProperty(key, value);
      }
   }

  public final int getWeight() {
     return 1;
  }

   public final String getValue() {
      // A checked row reports value, or "on" when value is empty; an unchecked row reports an
      // empty string.
      return this.isCheckedState()?StringUtils.defaultIfEmpty(this.value, "on"):"";
   }

  public final void setSecondaryImageUrl(String url) {
     this.setStringAt(2, url);
  }

   private boolean isIndented() {
      return (this.attributes & 2) != 0;
   }

  public final boolean isHidden() {
     return (this.attributes & 32) != 0;
  }

  public final void setImageUrl(String url) {
     this.setStringAt(1, url);
  }

  public final void setTitle(String title) {
     this.setStringAt(3, title);
  }

  /**
   * width is a minimum width for the image box, so changing it needs a new layout.
   */
  public final void setWidth(short w) {
     this.width = w;
     this.dirty = true;
  }

  private int getBackgroundColor() {
     return this.bgColor < 0?Colors.DEFAULT_BACKGROUND:this.bgColor;
  }

  public final int size() {
     return this.tag;
  }

  public final boolean isExpandable() {
     return (this.attributes & 4) != 0;
  }

  public final boolean isSelectable() {
     return (this.attributes & 8) != 0;
  }

  private boolean isCompact() {
     return (this.attributes & 16) != 0;
  }

  public final int getContentWidth() {
     return this.maxWidth;
  }

  private boolean isHighlighted() {
     return (this.attributes & 64) != 0;
  }

  public final boolean isOpen() {
     return this.isExpandable() && this.openState == closedIcon;
  }

  private boolean hasMenuTarget() {
     // Decides how addTextEntry builds text: through TextItem when the row or its parent is
     // focusable, otherwise as a plain TextLabel.
     return this.isSelectable() || this.parent != null && this.parent.isFocusable();
  }

  public final void addAttributes(int attrs) {
     this.attributes |= attrs;
  }

  public final void removeAttributes(int attrs) {
     this.attributes &= ~attrs;
  }

  public final Image getPrimaryImage() {
     return this.primaryImage == null? Icons.emptyImage:this.primaryImage;
  }

  public final Image getSecondaryImage() {
     return this.secondaryImage == null? Icons.emptyImage:this.secondaryImage;
  }

  public final void setPrimaryImage(Image image) {
    // Only a change in the effective image-box size forces a relayout; swapping for a same-sized
    // image does not.
    int oldWidth = this.getImageWidth();
    int oldHeight = this.getImageHeight();
    this.primaryImage = image;
    if(this.getImageWidth() != oldWidth || this.getImageHeight() != oldHeight) {
       this.dirty = true;
    }

  }

  /**
   * Allocates the slot array on demand; a non-null array makes the next applyLayout rebuild the
   * children.
   */
  private synchronized void setStringAt(int index, String value) {
     if(this.strings == null) {
        this.strings = new String[5];
     }

     this.strings[index] = value;
     this.dirty = true;
  }

  private synchronized void setText(String text) {
     this.setStringAt(0, text);
     // itemHeight stays zero until the next layout.
     this.itemHeight = 0;
  }

  private void setImageUrls(String url, String secondaryUrl) {
     this.setStringAt(1, url);
     this.setStringAt(2, secondaryUrl);
     this.itemHeight = 0;
  }

  private boolean isCheckedState() {
     // A non-checkable row is never reported as checked, and setCheckedState keeps checked false
     // for it.
     return this.checkable?this.checked:false;
  }

  private void setCheckedState(boolean state) {
     this.checked = this.checkable?state:false;
  }

  private int getImageWidth() {
    Image image;
    // width acts as a minimum: a 24-wide image with width 40 yields 40, and no image with width 0
    // yields 0.
    int imageWidth = (image = this.getPrimaryImage()) != null && image != Icons.emptyImage? this.getPrimaryImage().getWidth() : 0;
    if(this.width > 0) {
      imageWidth = Math.max(this.width, imageWidth);
    }

    return imageWidth;
  }

  private int getImageHeight() {
    Image image;
    int imageHeight = (image = this.getPrimaryImage()) != null && image != Icons.emptyImage?this.getPrimaryImage().getHeight() : 0;
    if(this.height > 0) {
      imageHeight = Math.max(this.height, imageHeight);
    }

    return imageHeight;
  }

  private Image ensureProps() {
     // Picks the trailing icon in this order: the open state for expandable rows, none for
     // indented rows, the menu icon for bit 128, else the default icon for rows with a URL unless
     // bit 256 is set.
     if(this.isExpandable()) {
        return this.openState;
     } else if(this.isIndented()) {
        return null;
     } else if((this.attributes & 128) != 0) {
        return Icons.get(Icons.ICON_MENU);
     } else {
        return (this.attributes & 256) == 0 && !StringUtils.isEmpty(this.getUrl())? Icons.get(Icons.DEFAULT_ICON) : null;
     }
  }

  private Image getCheckIcon() {
     return Icons.get(this.isCheckedState()?Icons.ICON_CHECKED:Icons.ICON_UNCHECKED);
  }

   // Adds the title as a hint entry when the given text is present
   private boolean addOptionalItem(Vector items, String text, int flags) {
      if(StringUtils.isEmpty(text)) {
         return false;
      }

      // The text argument only decides whether an entry is added; the entry always shows slot 3 in
      // the hint color.
      this.addTextEntry(items, this.strings[3], colorOrDefault(this.hintTextColor, 9419492), 16777215, flags, true);
      return true;
   }

   public FormButton(ItemListScreen parent, String confirmMessage, String imageUrl, String secondaryImageUrl, String label, int maxLines, Image primaryImage, Image secondaryImage) {
      this(parent, label, maxLines, primaryImage, secondaryImage);
      this.setImageUrls(imageUrl, secondaryImageUrl);
      this.setConfirmMessage(confirmMessage);
  }

  /**
   * Returns true for any non-empty text. With a menu target it uses TextItem.addTextItems and
   * ignores flags and background; otherwise it adds one TextLabel whose wrap setting follows
   * singleLine.
   */
  private synchronized boolean addTextEntry(Vector items, String text, int color, int background, int flags, boolean singleLine) {
     if(StringUtils.isEmpty(text)) {
        return false;
     } else {
        if(this.hasMenuTarget()) {
           int startSize = items.size();
           TextItem.addTextItems(this.parent, items, text, -1, -1, 0, color, -1, null, false);
           int firstY = -1;
           if(singleLine) {
              // Keep only the items on the first line
              for(int i = startSize; i < items.size(); ++i) {
                 WidgetBase item = (WidgetBase)items.elementAt(i);
                 if(firstY == -1) {
                    firstY = item.startY;
                 } else if(item.startY > firstY) {
                    // Decrementing i keeps the index on the element that moved into the removed
                    // position.
                    items.removeElementAt(i--);
                 }
              }
           }
        } else {
           items.addElement(new TextLabel(this.parent, text, -1, -1, flags, color, background, -1, null, false).setWrapText(singleLine));
        }

        return true;
     }
  }

  private static int colorOrDefault(int color, int defaultColor) {
     return color < 0?defaultColor:color;
  }

  /**
   * Maps tag ids to fields. Text tags 3 to 6 and 21 write into strings, so the array must already
   * exist, as the stream constructor ensures. Null data for the byte and image tags is ignored,
   * and unknown ids go to the base class.
   */
  public final synchronized void readTag(byte id, byte[] data) throws IOException {
     switch(id) {
     case 1:
        this.setUrl(StringUtils.decodeUtf8(data));
        return;
     case 2:
        if(data != null) {
           this.maxLines = data[0];
           return;
        }
        break;
     case 3:
        this.strings[0] = StringUtils.decodeUtf8(data);
        return;
     case 4:
        this.strings[1] = StringUtils.decodeUtf8(data);
        return;
     case 5:
        this.strings[2] = StringUtils.decodeUtf8(data);
        return;
     case 6:
        this.strings[3] = StringUtils.decodeUtf8(data);
        return;
     case 7:
        if(data != null) {
           this.primaryImage = ImageCodec.decode(data, 0, data.length);
           this.imageChanged = true;
           return;
        }
        break;
     case 8:
        if(data != null) {
           this.secondaryImage = ImageCodec.decode(data, 0, data.length);
           this.imageChanged = true;
           return;
        }
        break;
     case 9:
        if(data != null && data.length > 0) {
           this.checkable = true;
           this.setCheckedState(data[0] != 0);
           return;
        }
        break;
     case 10:
        this.value = StringUtils.decodeUtf8(data);
        return;
     case 21:
        this.strings[4] = StringUtils.decodeUtf8(data);
        return;
     case 22:
        this.attributes = ArrayUtil.toInt(data);
        return;
     case 23:
        this.groupId = ArrayUtil.toInt(data);
        return;
     case 24:
        this.tag = ArrayUtil.toInt(data);
        return;
     case 25:
        this.labelColor = ArrayUtil.toInt(data);
        return;
     case 26:
        this.primaryTextColor = ArrayUtil.toInt(data);
        return;
     case 27:
        this.secondaryTextColor = ArrayUtil.toInt(data);
        return;
     case 28:
        this.hintTextColor = ArrayUtil.toInt(data);
        return;
     case 29:
        this.width = (short)ArrayUtil.toShort(data);
        return;
     case 30:
        this.height = (short)ArrayUtil.toShort(data);
        return;
     case 31:
        // An empty confirm text falls back to the localized "Confirm?" prompt.
        this.confirmMessage = StringUtils.defaultIfEmpty(StringUtils.decodeUtf8(data), Strings.get("Confirm?"));
        return;
     case 32:
        this.imageUrl = StringUtils.decodeUtf8(data);
        return;
     case 33:
        this.secondaryImageUrl = StringUtils.decodeUtf8(data);
        return;
     case 34:
        this.bgColor = ArrayUtil.toInt(data);
        return;
     case 35:
        this.openState = data[0] == 0?openIcon:closedIcon;
        return;
     case 36:
        this.layoutMode = data[0];
        return;
     case 37:
        this.borderColor = ArrayUtil.toInt(data);
        return;
     case 38:
        if(data != null) {
           this.minLines = data[0];
           return;
        }
        break;
     case 39:
        if(data != null) {
           this.inset = data[0];
           return;
        }
        break;
     default:
        super.readTag(id, data);
        return;
     }
  }

  /**
   * Reads all tags, then derives highlightName, reserves a line for slot 4 and scales a wide image
   * down to width.
   */
  public FormButton(ItemListScreen ownerScreen, InputStream in) throws IOException {
     this(ownerScreen);
     super.removeStyle(rtlStyle);
     // New slots replace the ones from the delegated constructor before readTag fills them.
     this.strings = new String[5];
     ArrayUtil.readTags(in, this);
     String url;
     if(!StringUtils.isEmpty(url = this.getUrl()) && ownerScreen != null && this.isHighlighted()) {
        this.highlightName = ownerScreen.resolveUrl(url);
        // When resolution leaves the URL unchanged, the original string instance is kept.
        if(url.equals(this.highlightName)) {
           this.highlightName = url;
        }
     }

     // Slot 4 takes a line of its own, so a positive limit grows by one: maxLines 2 becomes 3.
     if(!StringUtils.isEmpty(this.strings[4]) && this.maxLines > 0) {
        ++this.maxLines;
     }

     if(this.primaryImage != null && this.width > 0 && this.primaryImage.getWidth() > this.width) {
        // Wide images are scaled down to width once here, so layout sees the reduced size.
        this.primaryImage = ArrayUtil.scaleImage(this.primaryImage, (short)this.width);
     }
  }
}
