package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A bitmap font: the glyph image and its metrics. The metrics are the first character code, the
 * glyph count, the glyph height and one advance width per glyph; the glyphs stand side by side,
 * one row of them for each text colour.
 */
public final class BitmapFont {

    public Image image;
    public int first;
    public int height;
    public int[] widths;
    public int[] columns;

    public final void setArt(Image image, Bitmap metrics) {
        this.image = image;
        byte[] d = metrics.data;
        int off = metrics.offset;
        first = d[off] & 0xFF;
        int count = d[off + 1] & 0xFF;
        height = d[off + 2] & 0xFF;
        widths = new int[count];
        columns = new int[count];
        for (int i = 0, x = 0; i < count; i++) {
            columns[i] = x;
            widths[i] = d[off + 3 + i] & 0xFF;
            x += widths[i];
        }
    }
}
