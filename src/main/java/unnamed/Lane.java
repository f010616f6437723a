/*
 * Keeps one bit per slot in a 16-bit short, plus a count of the bits that have been set. setFlag
 * and clearFlag take their bit masks from Sequencer.powersOfTwo, and reset clears both fields
 * before resetting the inherited list.
 */
package unnamed;

public final class Lane extends CircularList
{
    // Bitfield of flags per slot — bit N set = slot N flagged
    private short flags;

    /**
     * Raised on every setFlag and lowered on every clearFlag, even when the bit was already in
     * that state, so repeated calls for the same slot move it more than once.
     */
    public byte count;

    // Reset flag bitfield and count to 0, then reset entries
    public final void reset()
    {
        flags = 0;
        count = 0;

        // Reset circular queue entries
        super.reset();
    }

    // Set the flag for slot 'index'
    public final void setFlag(int index)
    {
        // The short field keeps only the low 16 bits of the mask.
        flags |= Sequencer.powersOfTwo[index];
        count++;
    }

    // Check whether the flag for slot 'index' is set
    public final boolean hasFlag(int index)
    {

        // Bit for this slot set?
        if ((flags & Sequencer.powersOfTwo[index]) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Clear the flag for slot 'index'
    public final void clearFlag(int index)
    {
        // Clear bit at position 'index' in the flags bitfield
        flags &= ~Sequencer.powersOfTwo[index];
        count--;
    }
}
