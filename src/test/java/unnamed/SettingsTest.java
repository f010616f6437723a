/*
 * Saves progress through Globals.saveProgress and reads it back with loadProgress to check the
 * values survive. Also checks that resetData restores the starting score tables and writes them to
 * the save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void savedSettingsAreReadBack() throws Exception {
        Emulator.toMainMenu();
        // The sound flags are copied so the finally block can put them back and save again,
        // leaving the stored sound settings as they were.
        byte[] sound = (byte[]) Globals.soundFlags.clone();
        try {
            Globals.soundFlags[0] = -1;
            Globals.soundFlags[1] = 0;
            Globals.soundFlags[2] = -1;
            Globals.unlockedMask = 5;
            Globals.slotRows[3][2].assign("QRS".getBytes(), 0, 7777);
            Globals.playerNames[2][0] = 'X';
            Globals.saveProgress();

            // Each saved value is overwritten before loading, so the asserts pass only if
            // loadProgress really reads them back from the save.
            Globals.soundFlags[0] = 0;
            Globals.soundFlags[2] = 0;
            Globals.unlockedMask = 0;
            Globals.slotRows[3][2].assign("AB".getBytes(), 0, 1);
            Globals.playerNames[2][0] = 'Y';
            Globals.loadProgress();

            assertArrayEquals(new byte[] {-1, 0, -1}, Globals.soundFlags);
            assertEquals(5, Globals.unlockedMask);
            assertEquals(7777, Globals.slotRows[3][2].score);
            // The three name bytes come back in a five-byte field padded with zeros.
            assertArrayEquals(new byte[] {'Q', 'R', 'S', 0, 0}, Globals.slotRows[3][2].name);
            assertEquals('X', Globals.playerNames[2][0]);
        } finally {
            System.arraycopy(sound, 0, Globals.soundFlags, 0, sound.length);
            Globals.saveProgress();
        }
    }

    @Test
    public void resetDataRestoresTheFirstValues() throws Exception {
        Emulator.toMainMenu();
        Globals.slotRows[0][0].score = 99999;
        Globals.slotRows[2][8].score = 1;
        Globals.unlockedMask = 7;
        Globals.foundCardsMask = 0x3F;
        Globals.level = 4;
        Globals.score = 5000;
        Globals.resetData();
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 9; i++) {
                // Every table gets the same descending scores: slot 0 holds 9 * 500 = 4500 and
                // slot 8 holds 1 * 500 = 500.
                assertEquals((9 - i) * 500, Globals.slotRows[t][i].score);
            }
        }
        assertEquals(0, Globals.unlockedMask);
        assertEquals(0, Globals.foundCardsMask);
        assertEquals(0, Globals.level);
        assertEquals(0, Globals.score);
        // what was reset is also what is saved
        Globals.level = 4;
        Globals.loadProgress();
        assertEquals(0, Globals.level);
    }
}
