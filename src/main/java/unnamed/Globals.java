package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The state that the menus (GameScreen) and the games (CardGame) share: screen layout, images,
 * text, sound, the saved progress and the drawing helpers.
 */
public class Globals {

    // vibration lengths in ms
    public static final int VIBRATION_MS = 150;
    public static final int VIBRATION_TEST_MS = 300;

    public static int screenWidth, screenHeight, centerX, centerY;
    // soft-key icon cell, power icon width, card size
    public static int iconSize, spriteSize, cellSize;

    // [0] music, [1] sounds, [2] vibration: 0 off, -1 on
    public static byte[] soundFlags;
    public static TextPanelImpl textPanel;
    public static byte[] textBuf;
    public static MusicPlayer music;
    public static ScreenEffects effects;
    public static GameMain navigator;
    public static Sequencer game;

    // {card id of the opponent, cards the player holds of 30, power granted or -1}
    public static final int[][] levelInfo = {
        {0, 18, -1}, {3, 17, 1}, {6, 17, -1}, {9, 16, 2}, {12, 16, 3},
        {15, 15, -1}, {18, 15, 5}, {21, 14, 6}, {24, 14, 7}, {27, 13, 8}
    };
    // {round parameter, points that unlock the mode} for memory, higher or lower, quiz
    public static final int[][] stageLimits = {{10, 8000}, {0, 10000}, {0, 5000}};

    // saved state
    public static byte[][] playerNames;
    public static byte[] initialName, savedName;
    public static int level, score, unlockedMask, foundCardsMask;
    public static Slot[][] slotRows;
    public static byte[] saveData;

    public static Image[] images, digitImages;
    public static Image spriteSheet, boardImage, backImage, imgSprites, pinIdle, pinActive, iconSheet, cardImage, cardBack,
            imgMark, imgCursor, imgDigits, imgFrame, imgPips, imgPlayer, imgCounter;
    public static int boardHeight, backWidth, backHeight, digitWidth, digitWidthB;
    public static SpriteGroup backdrop;

    private static final String STORE = "progress";
    private static final String[] DEFAULT_NAMES = {"AAA", "BBB", "CCC", "DDD"};

    public static void initialize() {
        GameEngine.rowPixels = new int[screenWidth];
        soundFlags = new byte[3];
        playerNames = new byte[4][];
        for (int i = 0; i < playerNames.length; i++) {
            playerNames[i] = new byte[5];
            System.arraycopy(DEFAULT_NAMES[i].getBytes(), 0, playerNames[i], 0, DEFAULT_NAMES[i].length());
        }
        initialName = new byte[5];
        savedName = new byte[4];
        System.arraycopy(playerNames[0], 0, initialName, 0, 5);
        System.arraycopy(playerNames[1], 0, savedName, 0, 4);
        slotRows = new Slot[4][9];
        saveData = new byte[38];
        resetProgress();
    }

    private static void resetProgress() {
        for (int t = 0; t < slotRows.length; t++) {
            for (int i = 0; i < slotRows[t].length; i++) {
                slotRows[t][i] = new Slot();
                slotRows[t][i].assign(DEFAULT_NAMES[i % DEFAULT_NAMES.length].getBytes(), 0, (9 - i) * 500);
            }
        }
        unlockedMask = 0;
        foundCardsMask = 0;
        level = 0;
        score = 0;
        saveData[0] = -1;
    }

    // reads the saved state, if there is one
    public static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readFully(soundFlags);
            unlockedMask = in.readInt();
            foundCardsMask = in.readInt();
            level = in.readInt();
            score = in.readInt();
            in.readFully(initialName);
            in.readFully(savedName);
            for (int i = 0; i < playerNames.length; i++) {
                in.readFully(playerNames[i]);
            }
            for (int t = 0; t < slotRows.length; t++) {
                for (int i = 0; i < slotRows[t].length; i++) {
                    in.readFully(slotRows[t][i].name);
                    slotRows[t][i].score = in.readInt();
                }
            }
            in.readFully(saveData);
        } catch (Exception e) {
            // nothing saved yet: the first values stay
        }
    }

    // saves the state
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(soundFlags);
            out.writeInt(unlockedMask);
            out.writeInt(foundCardsMask);
            out.writeInt(level);
            out.writeInt(score);
            out.write(initialName);
            out.write(savedName);
            for (int i = 0; i < playerNames.length; i++) {
                out.write(playerNames[i], 0, 5);
            }
            for (int t = 0; t < slotRows.length; t++) {
                for (int i = 0; i < slotRows[t].length; i++) {
                    out.write(slotRows[t][i].name);
                    out.writeInt(slotRows[t][i].score);
                }
            }
            out.write(saveData);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.err.println("save failed: " + e);
        }
    }

    // scores, unlocked modes, found cards and the campaign back to their first values
    public static void resetData() {
        resetProgress();
        saveProgress();
    }

    public static void cleanup() {
        if (soundFlags != null) {
            saveProgress();
        }
    }

    public static void setRenderMode(int mode) {
        textPanel.mode = mode;
    }

    // each channel of from moved at most step toward to
    public static int blend(int from, int to, int step) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
            a = a < b ? Math.min(a + step, b) : Math.max(a - step, b);
            result |= a << shift;
        }
        return result;
    }

    public static int countBits(int value) {
        int n = 0;
        for (; value != 0; value &= value - 1) {
            n++;
        }
        return n;
    }

    private static final DecimalCodec DIGITS = new DecimalCodec();

    // the decimal digits of value and a 0 from offset; returns the index of the 0
    public static int writeDecimalAt(byte[] buffer, int value, int offset) {
        if (value < 0) {
            buffer[offset++] = '-';
            value = -value;
        }
        offset += DIGITS.writeDecimalAt(buffer, offset, value);
        buffer[offset] = 0;
        return offset;
    }

    // the twin of ByteUtil.readIntBE
    public static void writeIntBE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void drawBackground(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // the background of the card screens
    public static void drawTitle(Graphics g) {
        g.drawImage(iconSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // the hub of the menu ring, over its items
    public static void drawOverlay(Graphics g) {
        drawMeter(g, 0);
    }

    // the ring hub moved right by offsetX (negative: partly off screen)
    public static void drawMeter(Graphics g, int offsetX) {
        g.drawImage(imgDigits, offsetX, 160, Graphics.VCENTER | Graphics.LEFT);
    }

    private static final int[] BUTTON_TRANSFORMS = {Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_NONE, Sprite.TRANS_MIRROR};

    // a scroll button pointing up, down, left or right (0..3); it blinks
    public static void drawButton(Graphics g, int x, int y, int direction, long now) {
        if (now / 400 % 4 != 3) {
            g.drawRegion(backImage, 0, 0, backWidth, backHeight, BUTTON_TRANSFORMS[direction], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // frame 0 or 1 of the card marker, centred on x, y
    public static void drawMarker(Graphics g, int x, int y, int frame) {
        int size = imgMark.getHeight();
        g.drawRegion(imgMark, frame * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // the face of card 0..29, top-left at x, y
    public static void drawCardFace(Graphics g, int x, int y, int card, int style) {
        g.drawRegion(cardImage, card % 6 * cellSize, card / 6 * cellSize, cellSize, cellSize, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
