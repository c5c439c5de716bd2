package unnamed;

/**
 * Calls from community chat windows, each for the item it concerns.
 */
public interface CommunityHost extends BaseHost {

	public void onChatClosed(Object item);

	public void sendText(Object item, String text);

	public void sendData(Object item, byte[] data);

	public void showPeerInfo(Object item);

	public void openMenuUrl(Object item, String url);

}
