/*
 * Represents one entry of a file browser listing: a file, a folder, a ".." link, or an entry whose
 * string slot 2 is empty. readFields fills its slots from a stream in a fixed order, and
 * setFileName also picks an icon from the extension. Bit 0 of byte slot 0 marks a folder. rank
 * orders entries for the listing: "..", then the parent entry, then path kind, then folders before
 * files, then name ignoring case. The other getters give the list its display hints, size text and
 * fixed layout values.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FileItem extends Item
{
  private Image icon = Icons.fileIcon;
  public FileItem() {
      super(FileBrowser.getInstance());
  }
  /**
   * The fields are read in this exact order: string slot 0, status byte, int slot 1, int slot 0
   * (the size getSizeText shows), file name, string slot 2. A read error is only logged, and the
   * slots after it stay as they were.
   */
  public final void readFields(InputStream in) {
      try {
          setString((byte) 0, StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
          setByte((byte) 0, (byte) in.read());
          setInt((byte) 1, ArrayUtil.readInt(in));
          setInt((byte) 0, ArrayUtil.readInt(in));
          // setFileName is used instead of setString so that the icon follows the name.
          setFileName(StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
          setString((byte) 2, StringUtils.decodeUtf8(ArrayUtil.readBytes(in)));
      } catch (Exception e) {
          MORANGE.instance.console.logLine("File.fromBytes: " + e);
      }
  }
  /**
   * True when the lowercased name ends with any "|"-separated extension. For example, "Photo.PNG"
   * becomes "photo.png" and matches ".png" in imgFilter.
   */
  private static boolean matchesExtension(String fileName, String extensions)
  {
      // A null or empty name never matches.
      if (StringUtils.isEmpty(fileName))
          return false;
      Tokenizer tokens = new Tokenizer(extensions, "|");
      while (tokens.hasMoreTokens()) {
          fileName = fileName.toLowerCase();
          if (fileName.endsWith(tokens.nextToken()))
              return true;
      }
      return false;
  }
  private static final String
    txtFilter = ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|" +
      ".dsw|.dsp|",
    imgFilter = ".jpg|.jpeg|.bmp|.tif|.gif|.png";
  /**
   * The text list is tested first, so a name that fits both lists counts as text (1). A name that
   * fits neither gives 0.
   */
  public final int getFileType() {
      if (matchesExtension(getString((byte) 1), txtFilter))
          return 1;
      else if (matchesExtension(getString((byte) 1), imgFilter))
        return 2;
      else
        return 0;
  }
  public final boolean isFolder() {
      if ((getByte((byte) 0) & 1) != 0)
          return true;
      else
        return false;
  }
  public final boolean isFile() {
      if (!isFolder())
          return true;
      else
        return false;
  }
  /**
   * ".doc" is tested before the text list, so .doc files get the doc icon even though txtFilter
   * also lists ".doc".
   */
  public static Image iconFor(String name) {
      name = name.toLowerCase();
      if (name.endsWith(".doc"))
          return FileIconSet.get(FileIconSet.docIcon);
      else if (name.endsWith(".xls"))
          return FileIconSet.get(FileIconSet.xlsIcon);
      else if (matchesExtension(name, txtFilter))
          return FileIconSet.get(FileIconSet.txtIcon);
      else if (matchesExtension(name, imgFilter))
          return FileIconSet.get(FileIconSet.imgIcon);
      else
        return Icons.get(Icons.unknown);
  }
  public final void setFileName(String name) {
      setString((byte) 1, name);
      icon = iconFor(name);
  }
  public final String getTypeName() {
      if (isFolder())
          return Strings.get("Folder");
      else
        return Strings.get("File");
  }
  /**
   * Returns 1 when slot 0 is non-empty and has no '/' or ':' after its first character, and 2
   * otherwise. For example, "notes" and "/x" give 1 (indexOf is -1 or 0), and "a/b" gives 2.
   */
  public final byte getPathKind() {
      String path = getString((byte) 0);
      if (!StringUtils.isEmpty(path) && path.indexOf('/') <= 0 &&
        path.indexOf(':') <= 0)
          return 1;
      else
        return 2;
  }
  /**
   * A negative result sorts this entry before obj. The checks run in order, and each one decides
   * only when the two entries differ on it.
   */
  public final int rank(Rankable obj) {
      FileItem file = (FileItem) obj;
      boolean up = getString((byte) 1).equals(".."), otherUp = file.getString((byte) 1).equals("..");
      if (up != otherUp) {
          return up ? -1 : 1;
      }
      boolean isParent = isParentEntry(), otherParent = file.isParentEntry();
      if (isParent != otherParent) {
          if (isParent)
              return -1;
          else
            return 1;
      }
      byte pathKind = getPathKind(), otherPathKind = file.getPathKind();
      if (pathKind != otherPathKind) {
          // Kind 1 sorts ahead of kind 2, since 1 - 2 is negative.
          return pathKind - otherPathKind;
      }
      byte fileStatus = getByte((byte) 0),
        otherStatus = file.getByte((byte) 0);
      // folders sort before files
      if ((fileStatus & 1) != (otherStatus & 1))
      {
          // For a folder against a file, -(1 - 0) = -1, so the folder comes first.
          return -((fileStatus & 1) - (otherStatus & 1));
      }
      return StringUtils.compareIgnoreCase(getString((byte) 1),
         file.getString((byte) 1));
  }
  public final boolean isParentEntry() {
      return StringUtils.equalsIgnoreCase(getString((byte) 3), ".");
  }
  /**
   * An empty slot 2 is checked first, so it overrides both the ".." and folder icons.
   */
  public final Image getIcon() {
      if (StringUtils.isEmpty(getString((byte) 2)))
          return FileIconSet.get(FileIconSet.mospaceIcon);
      else if (getString((byte) 1).equals(".."))
          return Icons.get(Icons.PARENT_FOLDER);
      else if (isFolder())
          return Icons.get(Icons.FOLDER);
      else
          return icon;
  }
  /**
   * Level 0 gives the name, level 1 the size text, and any other level an empty string.
   */
  public final String getHint(int level) {
      return level == 0 ? getString((byte) 1) : level == 1 ? getSizeText() : "";
  }
  public final String getSizeText() {
      if (isFolder())
          return "";
      else
        return ArrayUtil.formatSize(getInt((byte) 0)) + "KB";
  }
  public final byte getSortGroup() {
      return 5;
  }
  public final byte getDisplayMode() {
      return 6;
  }
  public final byte getLayoutType() {
      return 1;
  }
  public final byte getLevel() {
      return 1;
  }
  /**
   * Kind 2 goes with an empty slot 2, the same test getIcon uses.
   */
  public final byte getKind() {
      return (byte) (StringUtils.isEmpty(getString((byte) 2)) ? 2 : 1);
  }
}
