/*
 * Exercises campaign play: a won level raising the level, the score and the found cards, saving
 * and reloading the dealt hands, and the result text that painting leaves in Globals.textBuf. Each
 * test reaches the main menu through Emulator, then sets the shared Globals values that it depends
 * on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignTest {

    @Test
    public void aWonLevelRaisesLevelScoreAndFoundCards() throws Exception {
        Emulator.toMainMenu();
        Globals.level = 0;
        Globals.score = 100;
        Globals.foundCardsMask = 0;
        CardGame.saveState(false);
        Emulator.action(-35);
        Sequencer game = Globals.game;
        assertEquals(8, CardGame.mode);
        // At level 0 the player is dealt levelInfo[0][1] cards and the computer the rest of the
        // 30.
        assertEquals(Globals.levelInfo[0][1], game.lanes[0].size);
        assertEquals(30 - Globals.levelInfo[0][1], game.lanes[1].size);

        // the player takes every card, then the game ends as GameMain ends it
        while (game.lanes[1].size != 0) {
            game.lanes[0].append(game.lanes[1].removeHead());
        }
        CardGame.points = 1234;
        GameScreen.endGame(false);
        assertEquals(1, Globals.level);
        // 100 + 1234 = 1334; the found-cards mask gains 30 / levelInfo.length bits.
        assertEquals(1334, Globals.score);
        assertEquals(30 / Globals.levelInfo.length, Globals.countBits(Globals.foundCardsMask));
        assertEquals(8, GameEngine.state);
    }

    @Test
    public void saveAndLoadKeepTheHands() throws Exception {
        Emulator.toMainMenu();
        Globals.level = 0;
        CardGame.startRound(8, 0, 0);
        Sequencer game = Globals.game;
        int[] player = Emulator.ids(game.lanes[0]);
        int[] computer = Emulator.ids(game.lanes[1]);

        // Saving with true empties both lanes.
        CardGame.saveState(true);
        assertEquals(0, game.lanes[0].size);
        assertEquals(0, game.lanes[1].size);
        // a saved game is resumed as action -35 resumes it: a new deal, then the saved hands
        CardGame.startRound(8, 0, 0);
        CardGame.loadState();
        assertArrayEquals(player, Emulator.ids(game.lanes[0]));
        assertArrayEquals(computer, Emulator.ids(game.lanes[1]));
        // After loading, no cards are left pending between the lanes.
        assertEquals(0, game.pending.size);
        CardGame.saveState(false);
    }

    @Test
    public void aWinOfTheComputerNamesItsCard() throws Exception {
        Emulator.toMainMenu();
        Globals.level = 0;
        CardGame.startRound(8, 0, 0);
        // Lane 1, the computer, is set as the winner of the turn, and state 3 is the one painted.
        Globals.game.cursor = 1;
        Emulator.set(CardGame.class, "state", Integer.valueOf(3));
        CardGame.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // The expected text joins text 13, the text of the level's opponent card and text 14.
        String expected = ImageCache.texts[13] + ImageCache.texts[98 + Globals.levelInfo[0][0]].toString() + ImageCache.texts[14];
        assertEquals(expected, ByteString.decodeCString(Globals.textBuf));
    }

    @Test
    public void aLostBonusRoundShowsNoTotal() throws Exception {
        Emulator.toMainMenu();
        CardGame.startRound(0, 1, Globals.stageLimits[0][0]);
        Emulator.set(CardGame.class, "state", Integer.valueOf(3));
        Globals.score = 150000;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // the last number drawn is the round score when the round is lost, the kept total when won
        CardGame.points = Globals.stageLimits[0][1];
        CardGame.paint(g);
        assertEquals(String.valueOf(CardGame.points), ByteString.decodeCString(Globals.textBuf));
        CardGame.points++;
        CardGame.paint(g);
        assertEquals(String.valueOf(150000 + Globals.stageLimits[0][1]), ByteString.decodeCString(Globals.textBuf));
    }
}
