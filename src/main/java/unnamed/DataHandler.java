/*
 * Declares a callback that takes a subject, a list screen and response bytes, plus a layout
 * request.
 */
package unnamed;

public interface DataHandler {
   public void handleData(Object subject, ItemListScreen menu, byte[] response);
   
   public void requestLayout();
}
