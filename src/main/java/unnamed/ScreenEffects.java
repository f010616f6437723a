package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Vibration through Display.vibrate. A pause stops a running vibration and keeps the time left,
 * which the resume plays again.
 */
public final class ScreenEffects {

    private Display display;
    private long until;
    private int left;

    public final void init(Display display, int left) {
        this.display = display;
        this.left = left;
    }

    public final boolean isAvailable() {
        return display.vibrate(0);
    }

    public final void play(int ms) {
        if (display.vibrate(ms)) {
            until = System.currentTimeMillis() + ms;
        }
    }

    public final void stop() {
        display.vibrate(0);
        until = 0;
    }

    public final void update() {
        if (until != 0 && until <= System.currentTimeMillis()) {
            until = 0;
        }
    }

    // the game pauses
    public final void pause() {
        if (until != 0) {
            left = (int) (until - System.currentTimeMillis());
            stop();
        }
    }

    // the game goes on after a pause
    public final void resume() {
        if (left > 0) {
            play(left);
        }
        left = 0;
    }
}
