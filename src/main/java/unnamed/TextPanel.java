package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws 0-terminated byte text with some font, left, centred or right of x (align 0, 1, 2).
 */
public abstract class TextPanel {

    public int align;
    public int lineHeight;
    public int spacing;

    public abstract int charWidth(byte c);

    public abstract int fontHeight();

    protected abstract void drawChar(Graphics g, byte c, int x, int y);

    public int textWidth(byte[] text) {
        int width = 0;
        for (int i = 0; i < text.length && text[i] != 0; i++) {
            width += charWidth(text[i]) + spacing;
        }
        return width;
    }

    public final int textWidth(ByteString text) {
        return textWidth(text.data);
    }

    public final void drawText(Graphics g, int x, int y, byte[] text) {
        if (align == 1) {
            x -= textWidth(text) / 2;
        } else if (align == 2) {
            x -= textWidth(text);
        }
        for (int i = 0; i < text.length && text[i] != 0; i++) {
            drawChar(g, text[i], x, y);
            x += charWidth(text[i]) + spacing;
        }
    }

    // one character with its left edge at x
    public final void drawText(Graphics g, int x, int y, byte c) {
        drawChar(g, c, x, y);
    }

    // the text with that id in the loaded language
    public final void drawTextById(Graphics g, int x, int y, int id) {
        drawText(g, x, y, ImageCache.texts[id].data);
    }
}
