/*
 * Exposes a kind byte, an image, an active flag and a news-opening action.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface FrameSource {

	byte getKind();

	Image getImage();

	void openNews();

	boolean isActive();

}
