package unnamed;

/**
 * Base of the resource loader: its state (0 idle, 2 ready, 6 loading).
 */
public abstract class ResourceBase {

    public int state;
}
