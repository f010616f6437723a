/*
 * Writes a value as text into a byte array. For -1 it writes the localized UI text with id
 * 133, which needs ImageCache.loadTexts to have filled at least 134 entries; every other
 * value uses the default encoding. The return value is the number of bytes written.
 */
package unnamed;

public final class ScoreCodec extends DecimalCodec
{

    // Writes value into buffer at byte offset, returns byte count written
    public final int writeDecimalAt(byte[] dest, int destOffset, int value)
    {

        int bytesWritten = 0;

        // For -1 copy UI text entry 133, minus its last byte
        if (value == -1)
        {
            byte[] src = ImageCache.texts[133].data;
            // If entry 133 holds 6 bytes, 5 are copied and 5 is returned; dest needs that much
            // room after destOffset.
            bytesWritten = src.length -1;
            for (int i = 0; i < bytesWritten; i++) {
                dest[destOffset+i] = src[i];
            }
        }
        else
        {
            // Otherwise use the default encoding
            bytesWritten = super.writeDecimalAt(dest, destOffset, value);
        }

        return bytesWritten;
    }
}
