package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames side by side.
 */
public final class SpriteSheet {

    public Image image;
    public short[] colors;
    private int frameWidth, frameHeight;

    public final void setup(Image image, short[] colors) {
        this.colors = colors;
        setImage(image, 1, 1);
    }

    public final void setImage(Image image, int columns, int rows) {
        this.image = image;
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
    }

    // the given fraction of a frame's height
    public final int frameOffset(int numerator, int denominator) {
        return frameHeight * numerator / denominator;
    }

    // frame centred on x, top at y, with a Sprite transform
    public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void release() {
        image = null;
        colors = null;
    }
}
