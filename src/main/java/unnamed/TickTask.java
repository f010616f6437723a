package unnamed;

public final class TickTask extends Task {

    public final void tick()
            throws Exception {
        // Each tick moves the shared resource loader on by one step.
        GameEngine.resources.step();
    }
}
