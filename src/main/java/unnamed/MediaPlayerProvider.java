/*
 * Probes once for the media API by resolving its classes, and creates the audio implementation by
 * name, caching the result.
 */
package unnamed;

public final class MediaPlayerProvider {

  private static int supported = -1; // 0 = false, 1 = true
  private static AudioDevice player;

  public static boolean isSupported() {
    // The first probe result is cached, so once it is 0, isSupported keeps returning false even
    // though getPlayerFactory would try again.
    if (supported == -1) {
      supported = (getPlayerFactory() != null ? 1 : 0);
    }
    return supported == 1;
  }

  public static synchronized AudioDevice getPlayerFactory() {
    if (player == null) {
      try {
        // Check dependencies
        Class.forName("javax.microedition.media.Manager");
        Class.forName("javax.microedition.media.Player");
        Class.forName("javax.microedition.media.PlayerListener");

        // Instantiate the player implementation by name
        Class playerClass = Class.forName("unnamed.AudioPlayer");
        player = (AudioDevice) playerClass.newInstance();
      } catch (Throwable e) {
        // Any missing class or instantiation failure leaves player null.
        player = null;
      }
    }
    return player;
  }
}
