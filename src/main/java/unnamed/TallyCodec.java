package unnamed;

/**
 * The codec of a card's tally category: one signed byte, written as plain decimal digits.
 */
public final class TallyCodec extends DecimalCodec {
}
