/*
 * Callback pair: accepts filters entries by folder flag, and choose receives the selected entry.
 */
package unnamed;

public interface FileChooserListener {
   void choose(String path, String name, int size, boolean isFolder);

   boolean accepts(boolean isFolder);
}
