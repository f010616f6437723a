/*
 * A node holding an int value, a link to a first child and a link to a next sibling. evaluate
 * fills values by reading once from the shared Cohort.input for each codec, in array order.
 */
package unnamed;

// ─────────────────────────────────────────────────────────────────────
// Node with a value, per-codec values and two links to other nodes.
// ─────────────────────────────────────────────────────────────────────
public final class CircularNode
{

    public int  value;
    public int[]  values;

    public CircularNode prev;
    public CircularNode next;

    // Constructor — stores value
    public CircularNode(int value)
    {
        this.value = value;
    }

    // Reads one value from Cohort.input per codec.
    public final void evaluate(DecimalCodec[] shapes) throws Exception
    {
        // A new array is made on each call, so values[i] always pairs with shapes[i]; if readValue
        // throws, the array is left only partly filled.
        values = new int[shapes.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = shapes[i].readValue(Cohort.input);
        }
    }
}
