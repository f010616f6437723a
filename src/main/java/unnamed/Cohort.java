package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * The card model: the deck of 30 cards, the lanes (one hand per player), the pile of cards of a
 * tied turn and the codecs of the card categories.
 */
public class Cohort {

    /**
     * The stream that CircularNode.evaluate reads the card values from.
     */
    public static DataInputStream input;

    public Lane[] lanes;
    /**
     * The lanes that pick found, best first.
     */
    public int[] order;
    /**
     * The lane whose turn it is.
     */
    public int cursor;
    public CircularList pending = new CircularList();
    public DecimalCodec[] codecs;
    public LevelSet deck;

    /**
     * Reads the 30 cards, one value per codec each.
     */
    public final void load(DecimalCodec[] codecs, DataInputStream in) throws Exception {
        this.codecs = codecs;
        input = in;
        deck = new LevelSet();
        deck.loadCards(codecs);
    }

    /**
     * Shuffles the deck and deals it round the lanes, lane 0 first.
     */
    public void reseed(Random random) {
        CircularNode[] cards = new CircularNode[deck.cards.length];
        System.arraycopy(deck.cards, 0, cards, 0, cards.length);
        for (int i = cards.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            CircularNode card = cards[i];
            cards[i] = cards[j];
            cards[j] = card;
        }
        pending.reset();
        for (int i = 0; i < lanes.length; i++) {
            lanes[i].reset();
        }
        for (int i = 0; i < cards.length; i++) {
            lanes[i % lanes.length].append(cards[i]);
        }
    }

    /**
     * Fills order with the lanes in play whose head card has the highest value in the category and
     * returns how many there are; more than one is a tie.
     */
    public final int pick(int[] order, int category) {
        int count = 0, best = 0;
        for (int i = 0; i < lanes.length; i++) {
            if (!lanes[i].hasEntries()) {
                continue;
            }
            int value = lanes[i].head.values[category];
            if (count == 0 || value > best) {
                best = value;
                count = 0;
            }
            if (value == best) {
                order[count++] = i;
            }
        }
        return count;
    }
}
