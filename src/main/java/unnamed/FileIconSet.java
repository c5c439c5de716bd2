/*
 * Registers six file-type icon keys, each a distinct Object used only for its identity, with their
 * image resource paths once when the class loads.
 */
package unnamed;

public final class FileIconSet extends Icons {
	public static Object docIcon = new Object();
	public static Object xlsIcon = new Object();
	public static Object imgIcon = new Object();
	public static Object txtIcon = new Object();
	public static Object mospaceIcon = new Object();
	public static Object defaultIcon = new Object();
	static {
		register(docIcon, "/files/doc.png");
		register(xlsIcon, "/files/xls.png");
		register(imgIcon, "/files/img.png");
		register(txtIcon, "/files/txt.png");
		register(mospaceIcon, "/files/mospace.png");
		register(defaultIcon, "/files/_icon.png");
	}
}
