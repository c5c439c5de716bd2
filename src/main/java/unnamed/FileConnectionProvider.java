/*
 * Reports whether the optional file-connection API exists, using its version system property, and
 * lazily creates the file chooser by reflection so that its class is loaded only when that API
 * resolves.
 */
package unnamed;

public final class FileConnectionProvider {

  private static LocalFileChooser provider;

  public static boolean isSupported() {
    if (null != System.getProperty("microedition.io.file.FileConnection.version")) {
      return true;
    } else {
      return false;
    }
  }

  public static synchronized LocalFileChooser getProvider() {
    if (provider == null) {
      try {
        // Load the implementation by name only when the file API is present
        Class.forName("javax.microedition.io.file.FileConnection");
        // If either lookup or the instantiation fails, provider stays null and the next call tries
        // again.
        provider = (LocalFileChooser) Class.forName("unnamed.LocalFilesScreen").newInstance();
      } catch (Throwable e) {
        provider = null;
      }
    }
    return provider;
  }
}
