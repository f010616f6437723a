package unnamed;

public final class TickTask extends Task {

    public final void tick()
            throws Exception {
        // Each tick moves the shared resource loader on by one step.
        GameEngine.resources.step();
    }

    /**
     * As an entry of a load list (task slot 1) this only gives the other threads a turn: stepping
     * the loader from here would run the same entry again. The frame loop calls tick().
     */
    public final void run() {
        Thread.yield();
    }
}
