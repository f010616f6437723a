package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A TextPanel on a bitmap font; mode picks the glyph row, that is the text colour.
 */
public final class TextPanelImpl extends TextPanel {

    public int mode;
    private BitmapFont font;
    private int originX, originY;

    public final void attach(BitmapFont font, int originX, int originY) {
        this.font = font;
        this.originX = originX;
        this.originY = originY;
        lineHeight = font.height;
    }

    public final int charWidth(byte c) {
        int i = (c & 0xFF) - font.first;
        // characters the font lacks take the width of a space
        return i >= 0 && i < font.widths.length ? font.widths[i] : font.widths[0];
    }

    public final int fontHeight() {
        return font.height;
    }

    protected final void drawChar(Graphics g, byte c, int x, int y) {
        int i = (c & 0xFF) - font.first;
        if (i > 0 && i < font.widths.length && font.widths[i] > 0) {
            g.drawRegion(font.image, originX + font.columns[i], originY + mode * font.height, font.widths[i], font.height,
                    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
