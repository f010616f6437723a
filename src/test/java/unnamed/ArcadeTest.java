/*
 * Drives the game frame by frame from the tests: each test starts at the main menu through
 * Emulator, opens a round with CardGame.startRound, feeds keys to CardGame.update one update at a
 * time and reads private state through reflection. The tests cover the memory, higher-or-lower and
 * quiz rounds, and the ranking of an arcade score. All of them share the static state of one
 * running program, so each test sets up what it checks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeTest {

    private static int state() throws Exception {
        return Emulator.getInt(CardGame.class, "state");
    }

    private static int[] stats() throws Exception {
        return (int[]) Emulator.get(CardGame.class, "stats");
    }

    // keys seen by one update, as GameEngine keeps them for a frame
    private static void update(int keys) {
        GameEngine.keys = keys;
        CardGame.update();
        GameEngine.keys = 0;
    }

    // updates until the game is in the given state, or fails
    private static void until(int state) throws Exception {
        // Gives up after five seconds; the assertion then reports the state actually reached.
        long end = System.currentTimeMillis() + 5000;
        while (state() != state && System.currentTimeMillis() < end) {
            update(0);
            Thread.sleep(10);
        }
        assertEquals(state, state());
    }

    // moves the cursor of the memory board to a cell and turns the card there
    private static void turn(int cell, int cols) throws Exception {
        Point cursor = (Point) Emulator.get(CardGame.class, "cursorCell");
        // Moves one step per update, columns first and rows second, waiting for state 0 after each
        // step; for cell 7 with 4 columns the target is x 3, y 1.
        while (cursor.x != cell % cols || cursor.y != cell / cols) {
            update(cursor.x < cell % cols ? Emulator.RIGHT : cursor.x > cell % cols ? Emulator.LEFT
                    : cursor.y < cell / cols ? Emulator.DOWN : Emulator.UP);
            until(0);
        }
        update(Emulator.FIRE);
        assertEquals(5, state());
        until(0);
    }

    @Test
    public void memoryCountsAFoundPair() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(3, 0, 6);
        int cols = Emulator.getInt(CardGame.class, "cols");
        assertEquals(12, cols * Emulator.getInt(CardGame.class, "rows"));
        byte[] cells = (byte[]) Emulator.get(CardGame.class, "cells");
        int first = 0, second = 1;
        // The low six bits of a cell identify its card, so this scans the pairs in order (0,1),
        // (0,2) … (0,11), (1,2) … until two cells match.
        while ((cells[first] & 0x3F) != (cells[second] & 0x3F)) {
            if (++second == 12) {
                second = ++first + 1;
            }
        }
        turn(first, cols);
        turn(second, cols);
        // One found pair shows up as 1 in stats[1] and in stats[2], and bit 0x40 is set in both
        // cells.
        assertEquals(1, stats()[1]);
        assertEquals(1, stats()[2]);
        assertTrue((cells[first] & 0x40) != 0);
        assertTrue((cells[second] & 0x40) != 0);
    }

    @Test
    public void higherOrLowerCountsTheGuess() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(4, 0, 0);
        until(11);
        int category = Emulator.getInt(CardGame.class, "cursor");
        CircularNode card = Globals.game.lanes[0].head;
        // UP counts as a guess that the next card's value in the chosen category is higher; when
        // it is, stats[1] counts it, otherwise stats[2].
        boolean lower = card.values[category] < card.next.values[category];
        update(Emulator.UP);
        until(12);
        assertEquals(lower ? 1 : 0, stats()[1]);
        assertEquals(lower ? 0 : 1, stats()[2]);
    }

    @Test
    public void quizCountsTheRightDigit() throws Exception {
        Emulator.toMainMenu();
        // the first level keeps the keys 4, 5 and 6, a higher one draws its own
        for (int level = 0; level < 2; level++) {
            CardGame.startRound(5, 0, level);
            until(18);
            update(0);
            assertEquals(18, state());
            int[] options = (int[]) Emulator.get(CardGame.class, "options");
            // The key code of the right answer is handed to the game as the last key seen, for a
            // single update only.
            GameEngine.lastKey = options[Emulator.getInt(CardGame.class, "pairIndex")];
            update(0);
            GameEngine.lastKey = 0;
            assertEquals(14, state());
            assertEquals(1, stats()[1]);
            assertEquals(0, stats()[2]);
        }
    }

    @Test
    public void anArcadeScoreTakesItsRankAndDropsTheLast() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(4, 0, 0);
        Slot[] table = Globals.slotRows[2];
        Slot[] old = new Slot[9];
        for (int i = 0; i < 9; i++) {
            // Scores run from 4500 at slot 0 down to 500 at slot 8, in steps of 500.
            table[i].assign("ZZZ".getBytes(), 0, (9 - i) * 500);
            old[i] = table[i];
        }
        CardGame.points = 2600;
        GameScreen.endGame(false);
        assertEquals(8, GameEngine.state);
        // 2600 lies between 3000 at slot 3 and 2500 at slot 4, so it takes slot 4.
        assertEquals(2600, table[4].score);
        // The expected name is the first four bytes of the first player name followed by one zero
        // byte.
        byte[] name = new byte[5];
        System.arraycopy(Globals.playerNames[0], 0, name, 0, 4);
        assertArrayEquals(name, table[4].name);
        for (int i = 0; i < 4; i++) {
            assertSame(old[i], table[i]);
        }
        // The slots from 4 on move down one place, so the old 1000 ends up last and the old 500 is
        // dropped.
        for (int i = 5; i < 9; i++) {
            assertSame(old[i - 1], table[i]);
        }
        assertEquals(1000, table[8].score);
    }
}
