package unnamed;

public interface EventHandler {
   void onEvent(String name, String data, int dataInt, boolean flag);

   boolean consume(boolean repeat);
}
