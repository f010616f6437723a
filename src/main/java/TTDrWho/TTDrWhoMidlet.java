package TTDrWho;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;

/**
 * The program's start: the host creates this MIDlet, which makes the game canvas once and shows
 * it.
 */
public class TTDrWhoMidlet extends MIDlet {

    private GameMain game;

    protected void startApp() {
        if (game == null) {
            game = new GameMain(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        // The host pauses the application: the game takes its own pause path.
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.destroy();
            game = null;
        }
    }

    public void quitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
