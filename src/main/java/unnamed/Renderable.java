/*
 * The contract for pool items driven by SpriteGroup: init binds each item to its group and its
 * index, update runs every tick, paint draws, and setActive and isActive let the group start idle
 * items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable
{

    public abstract void init(SpriteGroup shared, int serial);

    public abstract void setActive(boolean active);

    public abstract boolean isActive();

    public abstract void update();

    public abstract void paint(Graphics g);
}
