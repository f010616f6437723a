/*
 * Runs a fixed pool of Renderable items of one kind. The constructor sets the timing values,
 * setType creates and binds the items, and update then runs the spawn or camera logic followed
 * by every item's update; paint draws them all. The items array holds only nulls until setType
 * runs, so setType must come before update, setActive or paint. Spawning starts idle items one at
 * a time, each one pushing nextTime back by a random delay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup
{

    public Renderable[] items;      // particle renderables

    public int count;

    /**
     * Starts at 0, so the first update after setType activates an item at once.
     */
    private long nextTime;

    public int minDelay;        // minimum spawn delay

    public int period;          // spawn window period

    public Point position;      // spawn position

    /**
     * Changed only for type 1: it goes down by 8 per update and stays within 0 to 511.
     */
    public int z;

    /**
     * Counts updates for type 1 and wraps within 0 to 359.
     */
    public int degrees;

    private boolean enabled;    // spawn enabled flag

    private byte type;          // Particle type

    // Initializes particle pool with timing bounds, position and spawn state
    public SpriteGroup(int count, Point position, int minDelay, int period)
    {

        this.minDelay = minDelay;

        this.period = period == 0 ? 1 : period;

        this.count = count;
        items = new Renderable[this.count];

        this.position = position;
        this.enabled = true;

        this.degrees = 0;
        this.z = 0;
    }

    // Sets particle type, instantiates renderables (Explosion/Spark), and binds each to this group
    public final void setType(byte particleType)
    {

        this.type = particleType;

        for (int i = 0; i < count; i++)
        {
            // A type other than 0 or 1 leaves the slot null, and the init call below then throws.
            switch (this.type)
            {
            case 0:
                items[i] = new Explosion();
                break;
            case 1:
                items[i] = new Spark();
            }

            this.items[i].init(this, i);
        }
    }

    public final void setActive(boolean state)
    {
        for (int i = 0; i < this.count; i++)
        {
            this.items[i].setActive(state);
        }
    }

    public final void update()
    {
        // Update timers and check spawn conditions
        this.updateItems();

        this.tickItems();
    }

    // Enables particle and schedules the next spawn
    private final void activate(int index)
    {
        if (this.enabled)
        {
            this.items[index].setActive(true);

            // Randomized delay: base + (random % period)
            int nextDelay = GameEngine.random.nextInt() % period;
            // Java's % keeps the sign of nextInt, so the delay runs from minDelay - (period - 1)
            // to minDelay + (period - 1); with minDelay 500 and period 200, that is 301 to 699 ms.
            this.nextTime = System.currentTimeMillis() + nextDelay + minDelay;
        }
    }

    // Type 1 rotates; otherwise activates idle items once the spawn time has passed
    private void updateItems()
    {

        if (type == 1)
        {
            this.z -= 8;
            // Masking with 511 wraps a negative result into range: 0 - 8 becomes 504.
            this.z = this.z & 511;

            this.degrees++;

            if (this.degrees >= 360)
            {
                this.degrees -= 360;
            }
            return;
        }

        for (int i = 0; i < count; i++)
        {
            // Once an item is activated, nextTime moves into the future and this check ends the
            // loop, so normally at most one item starts per update; items that are already active
            // are passed over.
            if (System.currentTimeMillis() <= this.nextTime)
            {
                return;
            }

            if (!this.items[i].isActive())
            {
                activate(i);
            }
        }
    }

    private void tickItems()
    {
        for (int i = 0; i < count; i++)
        {
            this.items[i].update();
        }
    }

    public final void paint(Graphics g)
    {
        for (int i = 0; i < count; i++)
        {
            this.items[i].paint(g);
        }
    }
}
