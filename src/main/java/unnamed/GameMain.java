/*
 * Drives the game as a state machine over GameEngine.state. advance() runs each state's per-frame
 * logic and switches states, render() paints the current state, and setState() marks the screen
 * dirty and clears input on every switch. Startup runs initialisation (2), the first menu (4), a
 * prompt (3), credits (20), loading (13), splash frames (6), sprite loading (5) and the title (7)
 * before the menus (8) and the card game (9). pauseState is 1 after pause() has run, 2 while a
 * pause screen shows, and 3 on the frame that resumes music and effects.
 */
package unnamed;

import TTDrWho.TTDrWhoMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain
        extends GameEngine {

    /**
     * These are resource ids handed to the loader. After the prompt, the intro list is queued and
     * the splash list is appended to it; the sprite list is queued after the last splash frame.
     */
    private static final long[] introIds = {-4294967296L};
    private static final long[] splashIds = {20777458788L, 6753880462840L, 16988435117601L};
    /**
     * The sprite list includes the background, animation sheet and icon ids that render looks up
     * one by one, so render can fetch them once this list has loaded.
     */
    private static final long[] spriteIds = {-4294967295L, 62683559055248L, -4294967295L, 129694795120442L, 234456234566516L,
            241244125008333L, 237836474034248L, 219364077554307L, 225697405234193L, 195773475024208L, 189563845471843L,
            191226659793823L, 194251678236069L, 232077775457069L, 235486658856633L, 238865214086825L, 242278109167022L,
            30064453449463L, 44873908265242L, 23529184102925L, 199187950125626L, 352817813775271L, 163112481437568L,
            192782889502657L, 256554721534829L, 244474738451917L, 293315594589952L, 247429469727036L, 305376711440305L,
            348924321461615L, 335792498631924L, 197631576637224L, 362848031733318L};

    private TTDrWhoMidlet midlet;
    /**
     * Absolute time in milliseconds, shared by the credits and splash timeouts and by the 100 ms
     * animation step.
     */
    private static long deadline;
    /**
     * Index into splashIds. It is set to -1 when the credits end and is stepped to 0 on the next
     * advance.
     */
    private static int frame;
    private static Image background;
    private static SpriteSheet animSprite;
    private static int animIndex;
    // frame/transform pairs of the animation frames
    private static final int[] animTable = {0, 0, 1, 0, 0, 2, 2, 0, 3, 0, 3, 2, 2, 2};

    /**
     * Registers this object as Globals.navigator and attaches the midlet to the engine.
     */
    public GameMain(TTDrWhoMidlet midlet) {
        this.midlet = midlet;
        Globals.navigator = this;
        GameEngine.attach(this.midlet);
    }

    /**
     * Acts only while pauseState is 0 and sets it to 1, so it runs once per pause: it records when
     * the pause began, keeps the track and stops the music, and pauses the vibration.
     */
    public final void pause() {
        // A redraw is requested on every call, even when the pauseState check below skips the
        // rest.
        GameEngine.requestRedraw();
        if (GameEngine.pauseState == 0) {
            GameEngine.pauseState = 1;
            if (GameEngine.state == 9) {
                CardGame.pauseClock();
            } else if (GameEngine.state == 8) {
                GameScreen.markPauseStart();
            }
            if (Globals.music != null) {
                Globals.music.track = Globals.music.savedTrack();
                Globals.music.stop();
            }
            if (Globals.effects != null) {
                Globals.effects.pause();
            }
        }
    }

    public final void quitGame() {
        midlet.quitApp();
    }

    public final void destroy() {
        // Globals are cleaned up and the music is closed before the engine's own destroy runs.
        Globals.cleanup();
        if (Globals.music != null) {
            Globals.music.close();
        }
        super.destroy();
    }

    public final void render(Graphics g) {
        // State 6 shows splash frames, states 5 and 7 are the loading and title screens, 8 is
        // the menus and 9 is the card game.
        switch (GameEngine.state) {
            // These states draw nothing here.
            case 0:
            case 1:
            case 2:
            case 12:
            case 15:
            case 16:
            case 18:
            case 19:
                break;

            case 20:
                GameScreen.paintCredits(g);
                break;

            case 13:
                GameScreen.paintLoading(g);
                break;

            case 6:
                // Nothing is drawn for frame -1 or once the frame has run past the last splash id.
                if ((frame <= -1) || (frame >= splashIds.length)) {
                    return;
                }
                // Each splash frame is painted once. dirty is cleared only after the image is
                // found, so a missing image is tried again on the next frame.
                if (!GameEngine.dirty) {
                    return;
                }
                Image frameImage;
                if ((frameImage = GameEngine.resources.getImage(splashIds[frame])) != null) {
                    // Frames 0 and 1 are drawn on black, and frame 2 on white.
                    if (frame < 2) {
                        g.setColor(0);
                    } else {
                        g.setColor(16777215);
                    }
                    g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    g.drawImage(frameImage, Globals.centerX, Globals.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    GameEngine.dirty = false;
                }
                break;

            case 5:
            case 7:
                // The background is fetched lazily, and setting dirty forces the full repaint
                // below on this same call.
                if (background == null) {
                    background = GameEngine.resources.getImage(62683559055248L);
                    GameEngine.dirty = true;
                }
                int spriteHeight;
                if (GameEngine.dirty) {
                    if (GameEngine.state == 5) {
                        GameScreen.paintLoading(g);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    }
                    if (background != null) {
                        g.drawImage(background, Globals.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Until the sheet is loaded, it is split into 4 columns by 1 row and the method
                // returns, so the animation starts on the next frame with dirty set.
                if (animSprite.image == null) {
                    Image sheet;
                    if ((sheet = GameEngine.resources.getImage(129694795120442L)) != null) {
                        animSprite.setImage(sheet, 4, 1);
                        GameEngine.dirty = true;
                    }
                    return;
                }
                g.setColor(0);
                spriteHeight = animSprite.image.getHeight();
                final int top = 2 + background.getHeight();
                // Centres the sprite in the height left below the background after subtracting
                // fontHeight and 2 pixels. The band is filled with black first, which erases the
                // previous animation frame.
                int spriteY = top + ((Globals.screenHeight - top - GameScreen.fontHolder.fontHeight() - 2) / 2 - spriteHeight / 2);
                g.fillRect(0, spriteY, Globals.screenWidth, spriteHeight);
                // animTable holds pairs, so the frame number and the transform come from entries
                // 2*animIndex and 2*animIndex+1.
                animSprite.drawFrame(g, Globals.centerX, spriteY + animSprite.frameOffset(0, 5), animTable[animIndex * 2], animTable[animIndex * 2 + 1]);
                if (deadline < System.currentTimeMillis()) {
                    // Steps to the next pair every 100 ms. With 14 entries there are 7 pairs, so
                    // the index wraps from 6 back to 0.
                    animIndex = (animIndex + 1) % (animTable.length >> 1);
                    deadline = System.currentTimeMillis() + 100L;
                }
                if (GameEngine.state == 7) {
                    g.fillRect(0, spriteY + spriteHeight, Globals.screenWidth, Globals.screenHeight - (spriteY + spriteHeight));
                    Image icons;
                    // The icon size is taken from the strip height, and the strip is drawn two
                    // icons to the left so its third icon falls inside the clip. The clip is then
                    // reset to the full screen.
                    Globals.iconSize = (icons = GameEngine.resources.getImage(192782889502657L)).getHeight();
                    int iconX = GameScreen.getLeftX();
                    int iconY = GameScreen.getFooterY();
                    g.setClip(iconX, iconY, Globals.iconSize, Globals.iconSize);
                    g.drawImage(icons, iconX - Globals.iconSize * 2, iconY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                }
                return;

            case 8:
                GameScreen.paint(g);
                return;

            case 3:
                byte choice;
                // The result of runPrompt is cast to a byte. A negative value changes nothing, so
                // the prompt is shown again on the next frame.
                if ((choice = (byte) GameScreen.runPrompt(g, GameEngine.keys)) == 0) {
                    // Choice 0 turns both sound flags off. Choice 1 sets flag 0 to -1 only when
                    // flag 1 is 0.
                    Globals.soundFlags[1] = 0;
                    Globals.soundFlags[0] = 0;
                } else if (choice == 1) {
                    Globals.soundFlags[0] = (byte) (Globals.soundFlags[1] == 0 ? -1 : 0);
                }
                if (choice >= 0) {
                    // Any non-negative choice queues the intro and splash ids and gives the
                    // credits screen 2 seconds.
                    GameEngine.resources.beginLoad(introIds);
                    GameEngine.resources.appendLoad(splashIds);
                    deadline = System.currentTimeMillis() + 2000L;
                    // pauseState 0 makes the next pause() call run its pause path once.
                    GameEngine.pauseState = 0;
                    setState(20);
                }
                break;

            case 4:
                // Menu result 1 sets the image counts, loads the texts and moves to the prompt.
                // Result 0 sets state 1 directly, without setState, and advance() then quits.
                switch (GameScreen.runMenu(g, 31, GameEngine.keys)) {
                    case 1:
                        ImageCache.setCounts(162, 153, 0, 0);
                        GameEngine.resources.loadTexts();
                        setState(3);
                        return;

                    case 0:
                        GameEngine.state = 1;
                        return;
                }
                break;

            case 9:
                CardGame.paint(g);
                break;

            case 11:
            case 17:
                // State 17 is reached from the title and 11 from the menus. 17 clears the screen
                // to black, while 11 draws the game background.
                if (GameEngine.dirty) {
                    if (GameEngine.state == 17) {
                        g.setColor(0);
                        g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                    } else {
                        Globals.drawBackground(g);
                    }
                    // Render mode 0 is set around the text drawing and restored to 1 afterwards.
                    // Alignment 1 is used for the centred lines and 0 for the footer texts.
                    Globals.setRenderMode(0);
                    Globals.textPanel.align = 1;
                    Globals.textPanel.drawTextById(g, Globals.centerX, Globals.centerY - Globals.textPanel.lineHeight / 2, 7);
                    Globals.textPanel.align = 0;
                    Globals.textPanel.drawTextById(g, GameScreen.getTextLeftX(), GameScreen.getTextY(), 6);
                    Globals.setRenderMode(1);
                }
                break;

            case 10:
            case 14:
                if (GameEngine.dirty) {
                    Globals.drawBackground(g);
                    Globals.setRenderMode(0);
                    if (GameEngine.state == 14) {
                        Globals.textPanel.align = 1;
                        Globals.textPanel.drawTextById(g, Globals.centerX, Globals.centerY, 5);
                        Globals.textPanel.drawTextById(g, Globals.centerX, Globals.centerY + Globals.textPanel.lineHeight, 4);
                        Globals.textPanel.align = 0;
                        Globals.textPanel.drawTextById(g, GameScreen.getTextLeftX(), GameScreen.getTextY(), 1);
                        Globals.textPanel.drawTextById(g, GameScreen.rightAlignX(2), GameScreen.getTextY(), 2);
                    } else {
                        Globals.textPanel.align = 1;
                        Globals.textPanel.drawTextById(g, Globals.centerX, Globals.centerY, 7);
                        Globals.textPanel.align = 0;
                        Globals.textPanel.drawTextById(g, GameScreen.getTextLeftX(), GameScreen.getTextY(), 6);
                        Globals.textPanel.drawTextById(g, GameScreen.rightAlignX(5), GameScreen.getTextY(), 5);
                    }
                    Globals.setRenderMode(1);
                }
                break;
        }
    }

    public final void advance() {
        // On the frame after a pause screen is left (pauseState 3), music and effects are resumed
        // here, and a saved track 5 is replaced by track 23.
        if (Globals.music != null) {
            if (GameEngine.pauseState == 3 && Globals.music.track == 5) {
                Globals.music.play(23);
            }
            Globals.music.update();
        }
        if (Globals.effects != null) {
            if (GameEngine.pauseState == 3) {
                Globals.effects.resume();
            }
            Globals.effects.update();
        }
        // pauseState goes back to 0 only after the music and effects checks above have seen 3.
        if (GameEngine.pauseState == 3) {
            GameEngine.pauseState = 0;
        }
        // Any exception in a state step is swallowed, and the state stays unchanged unless
        // setState had already run.
        try {
            switch (GameEngine.state) {
                case 0:
                    setState(2);
                    break;

                case 20:
                    // The credits end after 2 seconds or on any key. Setting deadline to 0 lets
                    // the next step in state 6 show the first splash frame at once.
                    if ((deadline < System.currentTimeMillis()) || (GameEngine.anyKey != 0)) {
                        frame = -1;
                        deadline = 0L;
                        setState(13);
                        break;
                    }
                    break;

                case 1:
                    quitGame();
                    break;

                case 2:
                    // initGame runs once, from state 2, before the first menu.
                    initGame();
                    ByteUtil.collectGarbage();
                    setState(4);
                    break;

                case 4:
                    break;

                case 3:
                    break;

                case 10:
                    // On the card game's pause screen, bit 0x100 or 0x10 resumes the game, and
                    // 0x200 moves to state 14.
                    if (((GameEngine.keys & 0x100) != 0) || ((GameEngine.keys & 0x10) != 0)) {
                        GameEngine.pauseState = 3;
                        setState(9);
                    } else if ((GameEngine.keys & 0x200) != 0) {
                        setState(14);
                    }
                    break;

                case 11:
                    if (((GameEngine.keys & 0x100) != 0) || ((GameEngine.keys & 0x10) != 0)) {
                        GameEngine.pauseState = 3;
                        // Resuming the menus also calls GameScreen.addElapsed before returning to
                        // state 8.
                        GameScreen.addElapsed();
                        setState(8);
                    }
                    break;

                case 14:
                    if (((GameEngine.keys & 0x100) != 0) || ((GameEngine.keys & 0x10) != 0)) {
                        // Confirming in state 14 ends the game with endGame(true), and 0x200
                        // returns to state 10.
                        GameScreen.endGame(true);
                    } else if ((GameEngine.keys & 0x200) != 0) {
                        setState(10);
                    }
                    break;

                case 17:
                    if (((GameEngine.keys & 0x100) != 0) || ((GameEngine.keys & 0x10) != 0)) {
                        GameEngine.pauseState = 3;
                        setState(7);
                    }
                    break;

                case 16:
                    break;

                case 6:
                    if ((deadline < System.currentTimeMillis()) || (GameEngine.anyKey != 0)) {
                        // frame starts at -1, so the first step shows frame 0. After the third
                        // frame it equals splashIds.length; the splash images are then removed and
                        // the sprite list is loaded in state 5.
                        frame++;
                        if (frame == splashIds.length) {
                            GameEngine.resources.removeAll(splashIds);
                            GameEngine.resources.beginLoad(spriteIds);
                            setState(5);
                        } else {
                            deadline = System.currentTimeMillis() + 2000L;
                            GameEngine.dirty = true;
                            // Clearing input here stops a held key from skipping the new frame at
                            // once.
                            resetInput();
                        }
                    }
                    break;

                case 7:
                    // pauseState 1 means pause() has run, so the game switches to the paused
                    // screen and sets pauseState to 2.
                    if (GameEngine.pauseState == 1) {
                        GameEngine.pauseState = 2;
                        setState(17);
                    } else {
                        try {
                            // While sound flag 0 is set, track 0 is requested on each title frame,
                            // and any failure is ignored.
                            if (Globals.soundFlags[0] != 0) {
                                Globals.music.play(0);
                            }
                        } catch (Exception ignored) {
                        }
                        // Leaving the title switches to state 8 first, then releases the animation
                        // sheet, background and font holder. In this class, render uses them only
                        // in states 5 and 7.
                        if (((GameEngine.keys & 0x100) != 0) || ((GameEngine.keys & 0x10) != 0)) {
                            setState(8);
                            animSprite.release();
                            animSprite = null;
                            GameEngine.resources.remove(129694795120442L);
                            background = null;
                            GameEngine.resources.remove(62683559055248L);
                            GameScreen.fontHolder = null;
                            ByteUtil.collectGarbage();
                        }
                    }
                    break;

                case 5:
                    // Waits until the loader's status reaches 2 before building the menu and card
                    // game assets.
                    if (GameEngine.resources.state == 2) {
                        GameScreen.loadResources();
                        CardGame.loadAssets();
                        setState(7);
                    }
                    break;

                case 8:
                    // As on the title screen, a pause seen here moves to pause screen 11 for the
                    // menus.
                    if (GameEngine.pauseState == 1) {
                        GameEngine.pauseState = 2;

                        setState(11);
                    } else if (Globals.soundFlags[0] != 0) {
                        try {
                            // If the music has stopped while sound flag 0 is set, it is stopped,
                            // the thread yields 50000 times and track 0 starts again.
                            if (!Globals.music.isPlaying()) {
                                System.out.println("aspetto");

                                Globals.music.stop();
                                for (int i = 0; i < 50000; i++) {
                                    Thread.yield();
                                }
                                Globals.music.play(0);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // The menus are updated every frame, including the frame that switches to the
                    // pause screen.
                    GameScreen.update();
                    break;

                case 9:
                    // State 10 is the pause screen of the card game.
                    if (GameEngine.pauseState == 1) {
                        GameEngine.pauseState = 2;
                        setState(10);
                    } else if ((GameEngine.keys & 0x200) != 0) {
                        // The back key calls pause(), which records when the pause began and pauses
                        // the vibration; the next frame shows the pause screen.
                        pause();
                    } else if (CardGame.update()) {
                        GameScreen.endGame(false);
                    }
                    break;

                case 13:
                    // Waits for loader status 2 after the intro and splash lists were queued, then
                    // shows the splash frames.
                    if (GameEngine.resources.state == 2) {
                        setState(6);
                        ByteUtil.collectGarbage();
                    }
                    break;

                case 15:
                    break;

                case 12:
                    break;

                case 18:
                    break;

                case 19:
                    break;

                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public static void setState(int newState) {
        // Every state change forces a full repaint and drops any keys pressed in the old state.
        GameEngine.state = newState;
        GameEngine.dirty = true;
        resetInput();
    }

    public static void resetInput() {
        GameEngine.anyKey = 0;
        GameEngine.keys = 0;
    }

    private final void initGame() {
        // The loader is set up before the screen size, music, effects and saved progress.
        // animSprite must exist before render reaches state 5.
        GameEngine.resources.init(84701, 200, 15593);
        initScreen();
        Globals.music = new MusicPlayer();
        Globals.music.init();
        ScreenEffects screenEffects;
        (screenEffects = new ScreenEffects()).init(Display.getDisplay(midlet), 0);
        Globals.effects = screenEffects;
        Globals.initialize();
        Globals.loadProgress();
        animSprite = new SpriteSheet();
        GameScreen.initFont();
    }

    private static void initScreen() {
        // Uses a fixed 240x320 screen, giving a centre of 120,160.
        Globals.screenWidth = 240;
        Globals.screenHeight = 320;
        Globals.centerX = Globals.screenWidth >> 1;
        Globals.centerY = Globals.screenHeight >> 1;
    }

    public static void fillRows(Graphics graphics, int beginIndex, int endIndex) {
        for (int k = beginIndex; k < endIndex; k++) {
            // Each row in beginIndex..endIndex-1 repeats the same rowPixels line across the full
            // width, with alpha processing on.
            graphics.drawRGB(GameEngine.rowPixels, 0, Globals.screenWidth, 0, k, Globals.screenWidth, 1, true);
        }
    }

    public final void openUrl(String url) {
        try {
            // A failed platform request is ignored, and the game quits either way.
            midlet.platformRequest(url);
        } catch (Throwable ex) {
        }
        quitGame();
    }
}
