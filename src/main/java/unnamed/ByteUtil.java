/*
 * Static helpers for reading big- and little-endian numbers from byte arrays, testing and locating
 * bits, and requesting garbage collection. The readers check no bounds, so an offset too close to
 * the end throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class ByteUtil
{

    // Requests garbage collection twice
    public static final void collectGarbage()
    {
        try
        {
            System.gc();
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    // Read a little endian short from given offset
    public static final short readShortLE(byte[] src, int offset)
    {
        int lo = (src[offset] & 0xFF);
        int hi = (src[offset+1] & 0xFF) << 8;
        // For example, the bytes 0x34, 0x12 give 0x1234; the cast back to short makes values above
        // 0x7FFF negative.
        return (short) (lo+hi);
    }

    // Read a big endian short from given offset
    public static final short readShortBE(byte[] src, int offset)
    {
        int lo = (src[offset+1] & 0xFF);
        int hi = (src[offset] & 0xFF) << 8;
        return (short) (lo+hi);
    }

    // Read a big endian integer from given offset
    public static final int readIntBE(byte[] src, int offset)
    {
        int a = (src[offset+3] & 0xFF);
        int b = (src[offset+2] & 0xFF) << 8;
        int c = (src[offset+1] & 0xFF) << 0x10;
        int d = (src[offset] & 0xFF) << 0x18;
        // The four parts cover different bit ranges, so adding them works like OR: the bytes 00 00
        // 01 02 give 258.
        return a+b+c+d;
    }

    /**
     * Java uses only the low five bits of a shift count, so index 32 tests bit 0.
     */
    public static final boolean isBitSet(int value, int index)
    {
        if ((value & 1<<index) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final int lowestBitIndex(int value)
    {
        for (int i = 0; i < 32; i++)
        {
            if ((value >> i & 0x01) != 0)
            {
                return i;
            }
        }
        // Returns 0 both for a value with no bits set and for a value whose bit 0 is set.
        return 0;
    }

    // Index of the highest set bit, 0 if none
    public static final int highestBitIndex(int value)
    {
        for (int i = 0; i < 32; i++)
        {
            if ((value<<i & 0x80000000) != 0)
            {
                // Shifting left until the top bit is set gives i; 0x00000100 is reached at i = 23,
                // which gives 8.
                return 31-i;
            }
        }
        return 0;
    }
}
