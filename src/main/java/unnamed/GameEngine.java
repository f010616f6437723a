package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas and frame loop under GameMain. Each frame steps the resource loader, runs advance()
 * and render() into a 240x320 buffer that keeps what was drawn, and shows the buffer. Keys come in
 * as bits of keys: up 1, down 2, left 4, right 8, fire 0x10, clear 0x80, left soft key 0x100, right
 * soft key 0x200; anyKey is 1 after a press and lastKey holds its raw code.
 */
public abstract class GameEngine extends Canvas implements Runnable {

    // the app property that names the page of the main menu's last item
    private static final String URL_PROPERTY = "MIDlet-Info-URL";
    private static final int FRAME_MS = 40;

    public static int state;
    // 2 until the start prompt allows a pause; see GameMain.pause
    public static int pauseState = 2;
    public static boolean dirty;
    public static int anyKey, keys, lastKey;
    public static int[] rowPixels;
    public static ImageCache resources;
    public static Random random;
    public static boolean pendingFlush;
    public static String infoUrl;
    public static boolean hasInfoUrl;
    public static String midletName = "", midletVersion = "", midletVendor = "";

    private static GameEngine instance;
    private final Image screen;
    private final TickTask loader = new TickTask();
    private volatile boolean running;
    private int seenKeys = -1, releasedKeys;
    private boolean lastKeySeen = true, lastKeyReleased;
    private int redrawFrames;

    protected GameEngine() {
        setFullScreenMode(true);
        instance = this;
        resources = new ImageCache();
        random = new Random();
        screen = Image.createImage(240, 320);
    }

    public abstract void advance();

    public abstract void render(Graphics g);

    public abstract void pause();

    /**
     * Reads the app properties and starts the frame loop.
     */
    public static void attach(MIDlet midlet) {
        midletName = property(midlet, "MIDlet-Name");
        midletVersion = property(midlet, "MIDlet-Version");
        midletVendor = property(midlet, "MIDlet-Vendor");
        infoUrl = property(midlet, URL_PROPERTY);
        hasInfoUrl = infoUrl.length() > 0;
        instance.running = true;
        new Thread(instance).start();
    }

    private static String property(MIDlet midlet, String key) {
        String value = midlet.getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    // the next frame draws the whole screen again
    public static void requestRedraw() {
        dirty = true;
    }

    public static boolean hasTouch() {
        return instance.hasPointerEvents();
    }

    public void destroy() {
        running = false;
    }

    public void run() {
        Graphics g = screen.getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            try {
                loader.tick();
                advance();
                g.setClip(0, 0, 240, 320);
                render(g);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            endFrame();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // a key released before any frame saw it is cleared only now
    private synchronized void endFrame() {
        keys &= ~releasedKeys;
        if (lastKeyReleased) {
            lastKey = 0;
        }
        releasedKeys = 0;
        seenKeys = -1;
        lastKeyReleased = false;
        lastKeySeen = true;
        if (redrawFrames > 0) {
            redrawFrames--;
            dirty = true;
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        dirty = true;
    }

    protected synchronized void keyPressed(int code) {
        int bit = keyBit(code);
        keys |= bit;
        seenKeys &= ~bit;
        releasedKeys &= ~bit;
        // the menus draw only when dirty and handle the key after drawing: redraw twice
        redrawFrames = 2;
        anyKey = 1;
        lastKey = code;
        lastKeySeen = false;
        lastKeyReleased = false;
    }

    protected synchronized void keyReleased(int code) {
        int bit = keyBit(code);
        if ((seenKeys & bit) == bit) {
            keys &= ~bit;
        } else {
            releasedKeys |= bit;
        }
        if (lastKey == code) {
            if (lastKeySeen) {
                lastKey = 0;
            } else {
                lastKeyReleased = true;
            }
        }
    }

    private int keyBit(int code) {
        switch (code) {
            case -6:
                return 0x100;
            case -7:
                return 0x200;
            case -8:
                return 0x80;
        }
        if (code >= '0' && code <= '9' || code == '*' || code == '#') {
            return 0;
        }
        switch (getGameAction(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
        }
        return 0;
    }
}
