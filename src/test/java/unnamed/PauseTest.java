/*
 * Checks that pausing a running round and resuming it moves both of CardGame's deadlines forward
 * by the paused time, so the round loses no time while paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    private static long deadline(String name) throws Exception {
        return ((Long) Emulator.get(CardGame.class, name)).longValue();
    }

    @Test
    public void aPausedGameResumesWithoutLosingTime() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(7, 1, 0);
        GameMain.setState(9);
        GameEngine.pauseState = 0;
        Emulator.frame();
        long round = deadline("roundDeadline"), state = deadline("stateDeadline");

        // hidden: hideNotify runs pause()
        long start = System.currentTimeMillis();
        Globals.navigator.pause();
        Emulator.frame();
        assertEquals(10, GameEngine.state);
        // The 300 ms sleep sets the lowest allowed shift, and the wall time measured around pause
        // and resume sets the highest.
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        long paused = System.currentTimeMillis() - start;
        assertEquals(9, GameEngine.state);
        assertEquals(0, GameEngine.pauseState);
        long moved = deadline("roundDeadline") - round;
        assertTrue("moved " + moved, moved >= 300 && moved <= paused);
        // Both deadlines must move by the same amount, so the gap between them stays unchanged.
        assertEquals(moved, deadline("stateDeadline") - state);
    }
}
