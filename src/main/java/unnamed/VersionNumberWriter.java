package unnamed;

import java.io.DataInputStream;

public final class VersionNumberWriter extends DecimalCodec {

    /**
     * Reads a signed big-endian 16-bit value, a signed high byte and an unsigned low byte, and
     * adds it to the running total.
     */
    public final int readValue(DataInputStream in)
            throws Exception {
        final int v = (in.readByte() << 8) + in.readUnsignedByte();
        this.total += v;
        return v;
    }

    // writes the high byte and the low byte of the value as "high.low"
    public final int writeDecimalAt(byte[] buffer, int offset, int value) {
        // Writes the high byte first, then a dot, then the low byte, so a value of 0x0102 becomes
        // "1.2".
        int count = super.writeDecimalAt(buffer, offset, value >> 8);
        buffer[offset + count] = (byte) '.';
        count++;
        count += super.writeDecimalAt(buffer, offset + count, value & 0xFF);
        return count;
    }
}
