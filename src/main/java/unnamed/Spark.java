package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spark
        implements Renderable {

    private Point position;
    private int depthOffset;
    private Point screenPos;
    private int depth;
    private SpriteGroup owner;
    public boolean active;

    /**
     * The second argument is ignored, and the spark starts at a random position and depth offset.
     */
    public final void init(SpriteGroup owner, int i) {
        position = new Point(0, 0);
        screenPos = new Point(0, 0);
        depth = 0;
        depthOffset = 0;
        this.owner = owner;
        randomize();
    }

    private void randomize() {
        // Positions span twice the screen size, so some sparks begin off screen.
        position.x = Math.abs(GameEngine.random.nextInt()) % (Globals.screenWidth << 1);
        position.y = Math.abs(GameEngine.random.nextInt()) % (Globals.screenHeight << 1);
        // The depth offset lies in 0..510 and is added to the camera z to get a depth within a
        // 512-step ring.
        depthOffset = Math.abs(GameEngine.random.nextInt()) % 511;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void update() {
        this.active = true;
        // The addition binds before the mask, so the depth always falls in 0..511 and the upper
        // bound below always holds.
        depth = depthOffset + owner.z & 511;
        if ((depth <= 512) && (depth >= 24)) {
            // rotate the offset by the camera angle, then project it by depth
            int dx = position.x - owner.position.x;
            int dy = position.y - owner.position.y;
            screenPos.y = dy;
            screenPos.x = (Trig.scale((Trig.mul(dx << 12, Trig.cos(owner.degrees)) - Trig.mul(dy << 12, Trig.sin(owner.degrees)))));
            // The projection divides by the depth, and the lower bound of 24 keeps that divisor
            // away from zero.
            screenPos.x = (Globals.centerX + ((screenPos.x << 6) / depth));
            // The spark is hidden once its projected x leaves the screen, and y is not computed in
            // that case.
            if ((screenPos.x < 0) || (screenPos.x > Globals.screenWidth)) {
                this.active = false;
                return;
            }
            screenPos.y = (Trig.scale((Trig.mul(dx << 12, Trig.sin(owner.degrees)) + Trig.mul(dy << 12, Trig.cos(owner.degrees)))));
            screenPos.y = (Globals.centerY + ((screenPos.y << 6) / depth));
            if ((screenPos.y < 0) || (screenPos.y > Globals.screenHeight)) {
                this.active = false;
            }
        } else {
            this.active = false;
        }
    }

    public final void paint(Graphics g) {
        if (this.active) {
            // The shift binds after the subtraction, so nearer sparks are brighter, clamped to
            // 0..12 after the offset of 4.
            int b = 512 - depth >> 5;
            b -= 4;
            if (b > 12) {
                b = 12;
            } else if (b < 0) {
                b = 0;
            }
            // 1118481 is 0x111111, so each step raises the red, green and blue channels equally,
            // giving a shade of grey.
            g.setColor(b * 1118481);
            g.drawLine(screenPos.x, screenPos.y, screenPos.x, screenPos.y);
        }
    }
}
