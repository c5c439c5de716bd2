package unnamed;

import javax.microedition.lcdui.Image;

public interface FrameSource {

	byte getKind();

	Image getImage();

	void update2();

	boolean isActive();

}
