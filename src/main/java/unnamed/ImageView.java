package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen showing one image asked from the server ("viewImage?url=" link action, request 5).
 * Shown at once with a placeholder; the image is set when the answer comes, if the viewer is still open.
 * Large images scroll with the arrow keys; FIRE goes back.
 */
public final class ImageView extends Screen implements Checkable {
    /** File name of the image (after the last '/' of its URL). */
    public String imageName;
    /** Image file bytes as received. */
    public byte[] imageBytes;
    private Image image;
    private int offsetX;
    private int offsetY;

    public ImageView() {
    }

    /** Sets the title and the placeholder image, and shows the viewer. */
    public final void setCaption(String title, Image placeholder) {
        setTitleAndIcon(title, null);
        this.image = placeholder;
        show();
    }

    /** True while the viewer is open and can still take the image. */
    public final boolean hasData() {
        return isCurrent();
    }

    /** Busy indicator stays while the viewer is on screen and waits. */
    public final boolean isChecked() {
        return isCurrent();
    }

    public final void setImage(Image image) {
        this.image = image;
        this.offsetX = 0;
        this.offsetY = 0;
        refreshDisplay();
    }

    public final boolean handleKey(int key) {
        Image img = this.image;
        int step = screenHeight / 4;
        switch (keyToAction(key)) {
            case Canvas.UP:
                this.offsetY = Math.max(0, this.offsetY - step);
                break;
            case Canvas.DOWN:
                if (img != null) {
                    this.offsetY = Math.max(0, Math.min(img.getHeight() - screenHeight, this.offsetY + step));
                }
                break;
            case Canvas.LEFT:
                this.offsetX = Math.max(0, this.offsetX - step);
                break;
            case Canvas.RIGHT:
                if (img != null) {
                    this.offsetX = Math.max(0, Math.min(img.getWidth() - screenWidth, this.offsetX + step));
                }
                break;
            case Canvas.FIRE:
                goBack();
                return true;
            default:
                return false;
        }
        refreshDisplay();
        return true;
    }

    public final void paintContent(Graphics g) {
        Image img = this.image;
        if (img == null) {
            return;
        }
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        int x = img.getWidth() < w ? (w - img.getWidth()) / 2 : -this.offsetX;
        int y = img.getHeight() < h ? (h - img.getHeight()) / 2 : -this.offsetY;
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
