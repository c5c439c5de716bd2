/*
 * Registers the web module's icons at class load, each keyed by a fresh Object that Icons uses to
 * look up its image resource.
 */
package unnamed;

public final class WebIcons extends Icons
{ public static Object iconLogo;
  public static Object iconEmpty;
  public static Object iconNewTab;
  public static Object iconPush;

  static
  {iconLogo = new Object();
    register(iconLogo, "/web/_icon.png");
    // Reuses the shared blank icon key instead of loading an image.
    iconEmpty = Icons.blank;
    iconNewTab = new Object();
    register(iconNewTab, "/web/newtab.png");
    iconPush = new Object();
    register(iconPush, "/web/push.png");
  }
}
