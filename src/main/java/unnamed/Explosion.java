/*
 * Draws an expanding ring effect for a sprite group. Activation copies the group's position into
 * 12-bit fixed point, sets a velocity towards the screen centre and takes the shared base colour.
 * Each update grows the age and moves the ring, and the effect switches itself off once the age
 * passes the lifetime. The ring radius equals the age.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Explosion
        implements Renderable {

    public static int baseColor;
    private int color;
    private int age;
    private Point position;
    private Point velocity;
    private SpriteGroup owner;
    public boolean active;

    /**
     * The second argument is unused, and the effect stays inactive until setActive(true).
     */
    public final void init(SpriteGroup owner, int i) {
        this.owner = owner;
        position = new Point(0, 0);
        velocity = new Point(0, 0);
        active = false;
    }

    private void resetPosition() {
        // Stores the group's position in the 12-bit fixed-point format.
        position.x = owner.position.x << 12;
        position.y = owner.position.y << 12;
    }

    // moves towards the screen centre within the lifetime
    private void computeVelocity() {
        velocity.x = (Trig.div((Globals.centerX << 12) - position.x, (lifetime() << 12)));
        velocity.y = (Trig.div((Globals.centerY << 12) - position.y, (lifetime() << 12)));
    }

    private static int lifetime() {
        // With the fixed 240-pixel width, centerX is 120, so this gives 120-12=108.
        return Globals.centerX - (Globals.centerX / 10);
    }

    public final void setActive(boolean active) {
        this.active = active;
        // Activating the effect restarts it from the group's position with the current base colour.
        if (this.active) {
            resetPosition();
            computeVelocity();
            age = 0;
            color = baseColor;
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void update() {
        if (active) {
            // Age and position advance by 2 per update, by 3 past a quarter of the lifetime and by
            // 5 past half. With a lifetime of 108 the thresholds are 27 and 54.
            int step = 2;
            if (age > (lifetime() >> 2)) {
                step++;
                if (age > (lifetime() >> 1)) {
                    step += 2;
                }
            }
            age += step;
            position.x += (velocity.x * step);
            position.y += (velocity.y * step);
            if (age > lifetime()) {
                setActive(false);
            }
        }
    }

    public final void paint(Graphics g) {
        if (active) {
            int diameter = age << 1;
            int x0 = Trig.scale(position.x);
            int y0 = Trig.scale(position.y);
            // Past a quarter of the lifetime a second ring is drawn in the colour blended with
            // white. Past half, three more slightly shifted rings thicken it.
            if (age > (lifetime() >> 2)) {
                if (age > (lifetime() >> 1)) {
                    g.setColor(Globals.blend(color, 16777215, 32));
                    g.drawArc(x0 - age + 1, y0 - age + 1, diameter - 1, diameter - 1, 0, 360);
                    g.drawArc(x0 - age + 1, y0 - age, diameter - 1, diameter - 1, 0, 360);
                    g.drawArc(x0 - age, y0 - age + 1, diameter - 1, diameter - 1, 0, 360);
                }
                g.setColor(Globals.blend(color, 16777215, 16));
                g.drawArc(x0 - age, y0 - age, diameter - 1, diameter - 1, 0, 360);
            }
            g.setColor(color);
            g.drawArc(x0 - age, y0 - age, diameter, diameter, 0, 360);
        }
    }
}
