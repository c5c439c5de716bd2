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
  public final void readFields(InputStream in) {
      try {
          setField((byte) 0, StringUtils.decodeUtf8(ArrayUtil.readBlock(in)));
          setByteField((byte) 0, (byte) in.read());
          setField((byte) 1, ArrayUtil.readChunk(in));
          setField((byte) 0, ArrayUtil.readChunk(in));
          setName(StringUtils.decodeUtf8(ArrayUtil.readTail(in)));
          setField((byte) 2, StringUtils.decodeUtf8(ArrayUtil.readBlock(in)));
      } catch (Exception e) {
          MORANGE.instance.console.log("File.fromBytes: " + e);
      }
  }
  private static boolean matchesExtension(String fileName, String extensions)
  {
      if (StringUtils.isEmpty(fileName))
          return false;
      Tokenizer tokens = new Tokenizer(extensions, "|");
      while (tokens.hasMoreElements()) {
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
  public final int getFileType() {
      if (matchesExtension(getField((byte) 1), txtFilter))
          return 1;
      else if (matchesExtension(getField((byte) 1), imgFilter))
        return 2;
      else
        return 0;
  }
  public final boolean isFolder() {
      if ((getByteField((byte) 0) & 1) != 0)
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
  public final void setName(String name) {
      setField((byte) 1, name);
      icon = iconFor(name);
  }
  public final String getTypeName() {
      if (isFolder())
          return Strings.get("Folder");
      else
        return Strings.get("File");
  }
  public final byte getPathKind() {
      String path = getField((byte) 0);
      if (!StringUtils.isEmpty(path) && path.indexOf('/') <= 0 &&
        path.indexOf(':') <= 0)
          return 1;
      else
        return 2;
  }
  public final int compareTo(Rankable obj) {
      if (getField((byte) 1).equals("..")) {
          return -1;
      }
      FileItem file = (FileItem) obj;
      boolean isParent = isParentEntry(), otherParent = file.isParentEntry();
      if (isParent != otherParent) {
          if (isParent)
              return -1;
          else
            return 1;
      }
      byte pathKind = getPathKind(), otherPathKind = file.getPathKind();
      if (pathKind != otherPathKind) {
          return pathKind - otherPathKind;
      }
      byte fileStatus = getByteField((byte) 0),
        otherStatus = file.getByteField((byte) 0);
      // folders sort before files
      if ((fileStatus & 1) != (otherStatus & 1))
      {
          return -((fileStatus & 1) - (otherStatus & 1));
      }
      return StringUtils.compareIgnoreCase(getField((byte) 1),
         file.getField((byte) 1));
  }
  public final boolean isParentEntry() {
      return StringUtils.equalsIgnoreCase(getField((byte) 3), ".");
  }
  public final Image getIcon() {
      if (StringUtils.isEmpty(getField((byte) 2)))
          return FileIconSet.get(FileIconSet.mospaceIcon);
      else if (getField((byte) 1).equals(".."))
          return Icons.get(Icons.parent);
      else if (isFolder())
          return Icons.get(Icons.folder);
      else
          return icon;
  }
  public final String getSubtitle(int level) {
      return "";
  }
  public final String getSizeText() {
      if (isFolder())
          return "";
      else
        return ArrayUtil.formatSize(getIntField((byte) 0)) + "KB";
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
  public final byte getKind() {
      return (byte) (StringUtils.isEmpty(getField((byte) 2)) ? 2 : 1);
  }
}
