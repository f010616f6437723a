package unnamed;

/**
 * A pair of ints: a position, a velocity or a distance.
 */
public final class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void translate(Point delta) {
        x += delta.x;
        y += delta.y;
    }

    // this = a - b
    public final void setDelta(Point a, Point b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }
}
