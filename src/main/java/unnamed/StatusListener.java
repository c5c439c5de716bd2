/*
 * Callbacks for a status log line and for close, show, hide and back events.
 */
package unnamed;

public interface StatusListener {

	public void log(String status);

	public void onClose();

	public void onShow();

	public void onHide();

	public void onBack();
}
