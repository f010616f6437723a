package unnamed;

/**
 * A Hashtable key for the resource cache: equal ids give equal keys.
 */
public final class ImageKey {

    public int id;

    public ImageKey(int id) {
        this.id = id;
    }

    public int hashCode() {
        return id;
    }

    public boolean equals(Object other) {
        return other instanceof ImageKey && ((ImageKey) other).id == id;
    }
}
