package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A TextPanel on a system font, in the colour the Graphics has.
 */
public final class FontHolder extends TextPanel {

    // the credits lay their lines out around the screen's centre
    {
        align = 1;
    }

    public Font font;

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
        lineHeight = font.getHeight();
    }

    public final int charWidth(byte c) {
        return font.charWidth((char) (c & 0xFF));
    }

    public final int fontHeight() {
        return font.getHeight();
    }

    protected final void drawChar(Graphics g, byte c, int x, int y) {
        g.setFont(font);
        g.drawChar((char) (c & 0xFF), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
