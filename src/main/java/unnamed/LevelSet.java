package unnamed;

public final class LevelSet {

    public CircularNode[] levels;

    /**
     * Always builds exactly 30 levels, numbered 0 to 29.
     */
    public final void loadLevels(DecimalCodec[] codecs)
            throws Exception {
        levels = new CircularNode[30];
        for (int i = 0; i < 30; i++) {
            levels[i] = new CircularNode(i);
            levels[i].evaluate(codecs);
        }
    }
}
