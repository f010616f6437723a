/*
 * Drives the game from start-up through the language choice and the screens after it with
 * simulated key presses, checking GameEngine.state after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenuWithTheChosenLanguage() throws Exception {
        Emulator.start();
        // DOWN then FIRE picks the second language in the list, which is index 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameEngine.resources.langIndex);
        // the about text names the program from the JAD
        assertTrue(ImageCache.texts[153].toString().indexOf("CARD BATTLE") >= 0);
        assertEquals(3, GameEngine.state);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(20, GameEngine.state);
        // credits, then the three splash frames, each ended by a key
        Emulator.press(Emulator.FIRE);
        Emulator.until(6);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.until(7);
        assertNotNull(Globals.textPanel);
        // By state 7 the text panel exists and the game's deck holds 30 cards.
        assertEquals(30, Globals.game.deck.cards.length);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, GameEngine.state);
    }
}
