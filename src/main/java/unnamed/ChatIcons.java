/*
 * Declares icon key objects for chat networks and registers each one with its image resource path
 * at class load. Jabber, qq and ichat use the shared placeholder, while the own-status icons reuse
 * the base default keys instead of registering new ones.
 */
package unnamed;

public final class ChatIcons extends Icons {

	public static Object msnIcon = new Object();
	public static Object indicatorIcon = new Object();
	public static Object googleIcon = new Object();
	public static Object yahooIcon = new Object();
	public static Object ichatIcon = new Object();
	public static Object jabberIcon = new Object();
	public static Object qqIcon = new Object();
	public static Object icqIcon = new Object();
	public static Object aimIcon = new Object();
	public static Object ownIcon = defaultIcon;
	public static Object ownIconAlt = defaultIconAlt;
	
	static {
		register(msnIcon, "/chat/msn.png");
		register(googleIcon, "/chat/google.png");
		register(yahooIcon, "/chat/yahoo.png");
		register(jabberIcon, placeholder);
		register(qqIcon, placeholder);
		register(icqIcon, "/chat/icq.png");
		register(aimIcon, "/chat/aim.png");
		register(ichatIcon, placeholder);
		register(indicatorIcon, "/chat/_ind.png");
	}
}
