package unnamed;

/**
 * A data entry of the resource pack: the bytes stay in their array, from offset for length bytes.
 */
public final class Bitmap {

    public byte[] data;
    public int offset;
    public int length;

    public final void load(byte[] bytes, int off, int len) {
        data = bytes;
        offset = off;
        length = len;
    }
}
