package unnamed;

public interface EventHandler {
   void choose(String path, String name, int size, boolean isFolder);

   boolean accepts(boolean isFolder);
}
