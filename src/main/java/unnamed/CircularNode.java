/*
 * A node holding an int value and links to the previous and next node of its list. evaluate
 * fills values by reading once from the shared Cohort.input for each codec, in array order.
 */
package unnamed;

public final class CircularNode
{

    public int  value;
    public int[]  values;

    public CircularNode prev;
    public CircularNode next;

    public CircularNode(int value)
    {
        this.value = value;
    }

    // Reads one value from Cohort.input per codec.
    public final void evaluate(DecimalCodec[] codecs) throws Exception
    {
        // A new array is made on each call, so values[i] always pairs with codecs[i]; if readValue
        // throws, the array is left only partly filled.
        values = new int[codecs.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = codecs[i].readValue(Cohort.input);
        }
    }
}
