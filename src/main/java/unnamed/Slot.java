package unnamed;

/**
 * One row of a score table: a name of up to four letters and its score.
 */
public final class Slot {

    public byte[] name = new byte[5];
    public int score;

    public final void assign(byte[] source, int offset, int score) {
        int i = 0;
        for (; i < 4 && offset + i < source.length && source[offset + i] != 0; i++) {
            name[i] = source[offset + i];
        }
        for (; i < name.length; i++) {
            name[i] = 0;
        }
        this.score = score;
    }

    /**
     * Writes "rank. NAME score" from offset, 0-terminated, and returns the index of the 0.
     */
    public final int format(byte[] buffer, int rank, int offset) {
        offset = Globals.writeDecimalAt(buffer, rank, offset);
        buffer[offset++] = '.';
        buffer[offset++] = ' ';
        for (int i = 0; i < name.length && name[i] != 0; i++) {
            buffer[offset++] = name[i];
        }
        buffer[offset++] = ' ';
        return Globals.writeDecimalAt(buffer, score, offset);
    }
}
