package unnamed;

public final class FileIconSet extends Metrics {
	public static Object docIcon = new Object();
	public static Object xlsIcon = new Object();
	public static Object imgIcon = new Object();
	public static Object txtIcon = new Object();
	public static Object mospaceIcon = new Object();
	public static Object defaultIcon = new Object();
	static {
		registerIcon(docIcon, "/files/doc.png");
		registerIcon(xlsIcon, "/files/xls.png");
		registerIcon(imgIcon, "/files/img.png");
		registerIcon(txtIcon, "/files/txt.png");
		registerIcon(mospaceIcon, "/files/mospace.png");
		registerIcon(defaultIcon, "/files/_icon.png");
	}
}
