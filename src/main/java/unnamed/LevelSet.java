/*
 * Holds the card nodes, each built from its index and then evaluated with the shared codec array.
 * loadCards replaces any previous array.
 */
package unnamed;

public final class LevelSet {

    public CircularNode[] cards;

    /**
     * Always builds exactly 30 cards, numbered 0 to 29.
     */
    public final void loadCards(DecimalCodec[] codecs)
            throws Exception {
        cards = new CircularNode[30];
        for (int i = 0; i < 30; i++) {
            cards[i] = new CircularNode(i);
            cards[i].evaluate(codecs);
        }
    }
}
