package unnamed;

/**
 * Task slot 0: reads the resource pack. readChunk steps the key list back while the pack is still
 * being read, so this entry runs again until the pack is loaded.
 */
public final class PrimaryTask extends Task {

    public final void run() {
        GameEngine.resources.readChunk();
    }
}
