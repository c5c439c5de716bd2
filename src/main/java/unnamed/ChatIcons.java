package unnamed;

public final class ChatIcons extends Icons {

	public static Object msnIcon = new Object();
	public static Object indicatorIcon = new Object();
	public static Object googleIcon = new Object();
	public static Object yahooIcon = new Object();
	public static Object fallbackIconF = new Object();
	public static Object fallbackIconG = new Object();
	public static Object fallbackIconH = new Object();
	public static Object icqIcon = new Object();
	public static Object aimIcon = new Object();
	public static Object ownIcon = defaultIcon;
	public static Object ownIconAlt = defaultIconAlt;
	
	static {
		loadIcon(msnIcon, "/chat/msn.png");
		loadIcon(googleIcon, "/chat/google.png");
		loadIcon(yahooIcon, "/chat/yahoo.png");
		loadIcon(fallbackIconG, placeholder);
		loadIcon(fallbackIconH, placeholder);
		loadIcon(icqIcon, "/chat/icq.png");
		loadIcon(aimIcon, "/chat/aim.png");
		loadIcon(fallbackIconF, placeholder);
		loadIcon(indicatorIcon, "/chat/_ind.png");
	}
}
