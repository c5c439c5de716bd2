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
		register(msnIcon, "/chat/msn.png");
		register(googleIcon, "/chat/google.png");
		register(yahooIcon, "/chat/yahoo.png");
		register(fallbackIconG, placeholder);
		register(fallbackIconH, placeholder);
		register(icqIcon, "/chat/icq.png");
		register(aimIcon, "/chat/aim.png");
		register(fallbackIconF, placeholder);
		register(indicatorIcon, "/chat/_ind.png");
	}
}
