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
        } else if (GameEngine.state != 4) {
            // a test went on from the language menu: start the program again from its first state,
            // with a new loader as GameEngine makes one
            GameEngine.resources = new ImageCache();
            GameScreen.languageIndex = 0;
            GameMain.setState(0);
            frames(2);
        }
        return Globals.navigator;
    }

    // the main menu (state 8) reached as StartTest reaches it, unless the start is already done
    static synchronized void toMainMenu() throws Exception {
        if (graphics == null) {
            start();
        }
        GameEngine.keys = GameEngine.anyKey = GameEngine.lastKey = 0;
        if (GameEngine.state == 4) {
            press(DOWN);
            press(FIRE);
        }
        if (GameEngine.state == 3) {
            press(LEFT_SOFT);
        }
        if (GameEngine.state == 20 || GameEngine.state == 13) {
            press(FIRE);
            until(6);
        }
        if (GameEngine.state == 6) {
            press(FIRE);
            press(FIRE);
            press(FIRE);
        }
        if (GameEngine.state == 5 || GameEngine.state == 6 || GameEngine.state == 7) {
            until(7);
            press(FIRE);
        }
        if (GameEngine.state != 8) {
            GameMain.setState(8);
        }
    }

    // a private static field of the program
    static Object get(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int getInt(Class type, String name) throws Exception {
        return ((Integer) get(type, name)).intValue();
    }

    // a menu action as GameScreen runs it
    static void action(int action) throws Exception {
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod("runAction", new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(null, new Object[] {Integer.valueOf(action)});
    }

    // the card ids of a lane from its head
    static int[] ids(CircularList list) {
        int[] ids = new int[list.size];
        CircularNode node = list.head;
        for (int i = 0; i < ids.length; i++, node = node.next) {
            ids[i] = node.value;
        }
        return ids;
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
