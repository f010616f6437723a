package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, stops its frame loop at the language
 * menu and lets a test run the frames itself, with keys set as GameEngine sets them.
 */
final class Emulator {

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x10, CLEAR = 0x80, LEFT_SOFT = 0x100, RIGHT_SOFT = 0x200;

    private static Graphics graphics;

    static synchronized GameMain start() throws Exception {
        if (graphics == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--propertiesjad", "game.jad", "--appclassloader", "system", "TTDrWho.TTDrWhoMidlet"});
            for (int i = 0; i < 500 && GameEngine.state != 4; i++) {
                Thread.sleep(20);
            }
            GameEngine.pauseState = 2;
            Globals.navigator.destroy();
            Thread.sleep(200);
            graphics = Image.createImage(240, 320).getGraphics();
        }
        return Globals.navigator;
    }

    // one frame as the loop runs it
    static void frame() throws Exception {
        GameEngine.resources.step();
        Globals.navigator.advance();
        graphics.setClip(0, 0, 240, 320);
        Globals.navigator.render(graphics);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // a key press seen by one frame
    static void press(int bits) throws Exception {
        GameEngine.keys = bits;
        GameEngine.anyKey = 1;
        frame();
        GameEngine.keys = 0;
        GameEngine.anyKey = 0;
        frame();
    }

    // frames until the state is reached, or fails
    static void until(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameEngine.state != state && System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(5);
        }
        if (GameEngine.state != state) {
            throw new AssertionError("state " + GameEngine.state + " instead of " + state);
        }
    }
}
