/*
 * Empty base state whose lifecycle and event hooks do nothing.
 */
package unnamed;

public class GameState {

	public void start() {
	}

	public void pause() {

	}

	public void stop() {
	}

	public boolean isFinished() {
		return false;
	}

	public void handleEvent(int e) {
	}
}
