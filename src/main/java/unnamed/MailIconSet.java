/*
 * Registers eight mail status icon keys with their image paths when the class loads; each key is a
 * fresh Object compared by identity.
 */
package unnamed;

public final class MailIconSet extends Icons {
  public static Object attIcon = new Object();
  public static Object readIcon = new Object();
  public static Object repliedIcon = new Object();
  public static Object sentIcon = new Object();
  public static Object deliveredIcon = new Object();
  public static Object draftIcon = new Object();
  public static Object failedIcon = new Object();
  public static Object indicatorIcon = new Object();
  /**
   * Aliases the inherited fallback key instead of registering an image of its own.
   */
  public static Object defaultIcon = fallbackKey;
  static {
    register(attIcon, "/email/att.png");
    register(readIcon, "/email/read.png");
    register(repliedIcon, "/email/replied.png");
    register(sentIcon, "/email/sent.png");
    register(deliveredIcon, "/email/delivered.png");
    register(draftIcon, "/email/draft.png");
    register(failedIcon, "/email/failed.png");
    register(indicatorIcon, "/email/_ind.png");
  }
}
