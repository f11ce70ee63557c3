package cards;

/**
 * A playing card. The code packs the suit (0..3, the row of the card sheet) above the rank
 * (2..14, the ace high): suit << 4 | rank.
 */
public class Card {
    private final int code;

    public Card(int suit, int rank) {
        code = suit << 4 | rank;
    }

    public final int getRank() {
        return code & 15;
    }

    public final int getCode() {
        return code;
    }
}
