/*
 * Three constant int tables shared through the interface; the array references are final, but
 * their elements can still be changed.
 */
package unnamed;

public interface TableData
{

    int[] angles      = {1463900,1429775,1397454,1367893,1341558};
    int[] columnX  = {0x25,0x78,0xcb};
    int[] colorTable  = {
        5540293,
        5386641
    };
}
