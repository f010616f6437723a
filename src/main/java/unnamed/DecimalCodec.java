/*
 * Reads single signed bytes while keeping their running sum, and writes non-negative integers as
 * ASCII decimal digits into a byte array, with no terminator.
 */
package unnamed;

import java.io.DataInputStream;

public class DecimalCodec {

    public int total = 0;

    public int readValue(DataInputStream in)
            throws Exception {
        int v = in.readByte();
        total += v;
        return v;
    }

    public static int compare(int v, int w) {
        // Returns 0 when v is less, 1 when it is greater and 2 when they are equal.
        return v < w ? 0 : v > w ? 1 : 2;
    }

    public final int writeDecimal(byte[] buffer, int value) {
        return writeDecimalAt(buffer, 0, value);
    }

    public int writeDecimalAt(byte[] buffer, int offset, int value) {
        int remainder, length = 0;
        if (value == 0) {
            length++;
        } else {
            remainder = value;
            while (remainder != 0) {
                remainder /= 10;
                length++;
            }
        }
        // Digits are filled from the last position backwards, so 305 gives length 3 and writes
        // '3','0','5'.
        for (int i = length - 1; i >= 0; i--) {
            buffer[offset + i] = (byte) ((value % 10) + '0');
            value /= 10;
        }
        return length;
    }
}
