/*
 * Tests the card battle: one quick-game turn run through CardGame.update, and Sequencer's pick,
 * reseed and applyOperation used directly. The sequencer helper builds a fresh Sequencer that
 * reuses the codecs and deck of the running game, and card builds a node whose only nonzero value
 * is in category 0. assertNoCardTwice checks after a deal or a turn that no card id appears twice
 * across the lanes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CardBattleTest {

    private static Sequencer sequencer(int lanes) throws Exception {
        Emulator.toMainMenu();
        Sequencer s = new Sequencer();
        s.initialize(lanes, 0);
        s.codecs = Globals.game.codecs;
        s.deck = Globals.game.deck;
        return s;
    }

    private static CircularNode card(int id, int value) {
        CircularNode node = new CircularNode(id);
        node.values = new int[] {value, 0, 0, 0, 0};
        return node;
    }

    @Test
    public void aQuickGameTurnMovesTheCardsToTheWinner() throws Exception {
        Emulator.toMainMenu();
        Sequencer game = null;
        // a shuffle whose first category has no tie, so the turn has one winner
        for (int seed = 0; game == null || game.lanes[0].head.values[0] == game.lanes[1].head.values[0]; seed++) {
            GameEngine.random = new Random(seed);
            Emulator.action(-7);
            game = Globals.game;
        }
        assertEquals(9, GameEngine.state);
        assertEquals(7, CardGame.mode);
        assertEquals(15, game.lanes[0].size);
        assertEquals(15, game.lanes[1].size);
        int winner = game.lanes[0].head.values[0] > game.lanes[1].head.values[0] ? 0 : 1;

        // fire held: it picks the first category, then confirms the turn
        long end = System.currentTimeMillis() + 15000;
        // Fire is held until the player's lane changes size, for at most 15 seconds.
        while (game.lanes[0].size == 15 && System.currentTimeMillis() < end) {
            GameEngine.keys = Emulator.FIRE;
            CardGame.update();
            Thread.sleep(10);
        }
        GameEngine.keys = 0;
        // The cursor holds the winning lane, which gains the loser's card: 16 against 14.
        assertEquals(winner, game.cursor);
        assertEquals(16, game.lanes[winner].size);
        assertEquals(14, game.lanes[1 - winner].size);
        assertEquals(0, game.pending.size);
        assertNoCardTwice(game.lanes);
    }

    // no card stands in two places of the hands
    private static void assertNoCardTwice(Lane[] lanes) {
        // Ids must lie in 0..29; a repeated id fails the assertion.
        boolean[] seen = new boolean[30];
        for (int lane = 0; lane < lanes.length; lane++) {
            int[] ids = Emulator.ids(lanes[lane]);
            for (int i = 0; i < ids.length; i++) {
                assertFalse(seen[ids[i]]);
                seen[ids[i]] = true;
            }
        }
    }

    @Test
    public void pickReturnsTheTiedLanesInOrder() throws Exception {
        Sequencer s = sequencer(2);
        s.lanes[0].append(card(0, 7));
        s.lanes[1].append(card(1, 7));
        // Equal values give a count of 2, with the tied lanes in lane order.
        assertEquals(2, s.pick(s.order, 0));
        assertArrayEquals(new int[] {0, 1}, s.order);

        // a higher value found later drops the lanes counted before it
        s = sequencer(3);
        s.lanes[0].append(card(0, 3));
        s.lanes[1].append(card(1, 9));
        s.lanes[2].append(card(2, 9));
        // 3 is beaten by the 9 of lane 1, so lane 0 is dropped and the two lanes with 9 remain.
        assertEquals(2, s.pick(s.order, 0));
        assertEquals(1, s.order[0]);
        assertEquals(2, s.order[1]);
    }

    @Test
    public void reseedDealsEveryCardOnce() throws Exception {
        // 30 cards over 2 lanes give 15 each; over 4 lanes the first two lanes take the 2 left
        // over, giving 8, 8, 7, 7.
        int[][] sizes = {{15, 15}, {8, 8, 7, 7}};
        for (int t = 0; t < sizes.length; t++) {
            Sequencer s = sequencer(sizes[t].length);
            s.reseed(new Random(t));
            for (int lane = 0; lane < s.lanes.length; lane++) {
                assertEquals(sizes[t][lane], s.lanes[lane].size);
            }
            assertNoCardTwice(s.lanes);
        }
    }

    @Test
    public void powersMoveTheCardsAndAreUsedUp() throws Exception {
        Sequencer s = sequencer(2);
        for (int i = 0; i < 4; i++) {
            s.lanes[0].append(card(i, 0));
            s.lanes[1].append(card(10 + i, 0));
        }
        int[] powers = {0, 3, 6};
        for (int i = 0; i < powers.length; i++) {
            s.lanes[0].setFlag(powers[i]);
        }
        // Count follows the flags set on the lane, three here.
        assertEquals(3, s.lanes[0].count);

        // 0 swaps the heads of the lane and the next lane
        assertTrue(s.applyOperation(0, 0));
        assertArrayEquals(new int[] {10, 1, 2, 3}, Emulator.ids(s.lanes[0]));
        assertArrayEquals(new int[] {0, 11, 12, 13}, Emulator.ids(s.lanes[1]));
        assertFalse(s.lanes[0].hasFlag(0));
        // The used power is cleared on the lane, set on the sequencer and taken off the lane's
        // count.
        assertTrue(s.hasFlag(0));
        assertEquals(2, s.lanes[0].count);

        // 3 reverses the lane
        assertTrue(s.applyOperation(3, 0));
        assertArrayEquals(new int[] {3, 2, 1, 10}, Emulator.ids(s.lanes[0]));
        assertFalse(s.lanes[0].hasFlag(3));
        assertEquals(1, s.lanes[0].count);

        // 6 advances the lane
        assertTrue(s.applyOperation(6, 0));
        // The head moves on one card, so 3 goes from first to last; lane 1 stays as the swap left
        // it.
        assertArrayEquals(new int[] {2, 1, 10, 3}, Emulator.ids(s.lanes[0]));
        assertFalse(s.lanes[0].hasFlag(6));
        assertEquals(0, s.lanes[0].count);
        assertArrayEquals(new int[] {0, 11, 12, 13}, Emulator.ids(s.lanes[1]));
    }

    @Test
    public void theComputersSecondPickIsNotItsFirst() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(7, 1, 0);
        Sequencer game = Globals.game;
        // a power asks for two picks, and the computer has picked category 3 first
        game.flags = 1 << 2;
        game.cursor = CardGame.shownLane = 1;
        Emulator.set(CardGame.class, "state", Integer.valueOf(0));
        // Zeroed timers let this one update act at once.
        Emulator.set(CardGame.class, "timeout", Long.valueOf(0));
        Emulator.set(CardGame.class, "stateDeadline", Long.valueOf(0));
        Emulator.set(CardGame.class, "cursor", Integer.valueOf(0));
        Emulator.set(CardGame.class, "pendingCursor", Integer.valueOf(3));
        // only category 3 lies above the average
        game.lanes[1].head.values = new int[] {0, 0, 0, 1000, 0};
        GameEngine.keys = 0;
        CardGame.update();
        assertTrue(Emulator.getInt(CardGame.class, "cursor") != 3);
    }
}
