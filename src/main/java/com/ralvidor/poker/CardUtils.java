package com.ralvidor.poker;

import java.util.Random;

import cards.Card;

/**
 * Random numbers and the hand evaluator. A hand value is its category (0 high card .. 8 straight
 * flush) shifted left by 20 above the five deciding ranks, 4 bits each, so a larger value is a
 * better hand.
 */
public final class CardUtils {
    public static final int HIGH_CARD = 0;
    public static final int PAIR = 1;
    public static final int TWO_PAIR = 2;
    public static final int THREE_OF_A_KIND = 3;
    public static final int STRAIGHT = 4;
    public static final int FLUSH = 5;
    public static final int FULL_HOUSE = 6;
    public static final int FOUR_OF_A_KIND = 7;
    public static final int STRAIGHT_FLUSH = 8;

    private static final String[] HAND_NAMES = {
        "High Card", "Pair", "Two Pair", "Three of a Kind", "Straight", "Flush", "Full House",
        "Four of a Kind", "Straight Flush"
    };
    private static final Random random = new Random();

    private CardUtils() {
    }

    /**
     * Returns a number in 0..n-1.
     */
    public static int random(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * Appends the name of the hand's category; with reset the buffer is emptied first.
     */
    public static void appendHandName(int handValue, StringBuffer buffer, boolean reset) {
        if (reset) {
            buffer.setLength(0);
        }
        int category = handValue >> 20;
        buffer.append(category == STRAIGHT_FLUSH && (handValue >> 16 & 15) == 14 ? "Royal Flush" : HAND_NAMES[category]);
    }

    /**
     * The value of the best five-card hand among the given cards (null entries are skipped).
     */
    public static int evaluate(Card[] cards) {
        int[] rankCount = new int[15];
        int[] suitCount = new int[4];
        int[] suitRanks = new int[4];
        int rankBits = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                int rank = cards[i].getRank();
                int suit = cards[i].getCode() >> 4;
                rankCount[rank]++;
                suitCount[suit]++;
                suitRanks[suit] |= 1 << rank;
                rankBits |= 1 << rank;
            }
        }
        for (int suit = 0; suit < 4; suit++) {
            if (suitCount[suit] >= 5) {
                int high = straightHigh(suitRanks[suit]);
                if (high > 0) {
                    return STRAIGHT_FLUSH << 20 | high << 16;
                }
                return value(FLUSH, topRanks(suitRanks[suit], 5, 16));
            }
        }
        int quad = 0;
        int trips = 0;
        int secondTrips = 0;
        int pair = 0;
        int secondPair = 0;
        for (int rank = 14; rank >= 2; rank--) {
            if (rankCount[rank] == 4 && quad == 0) {
                quad = rank;
            } else if (rankCount[rank] == 3) {
                if (trips == 0) {
                    trips = rank;
                } else if (secondTrips == 0) {
                    secondTrips = rank;
                }
            } else if (rankCount[rank] == 2) {
                if (pair == 0) {
                    pair = rank;
                } else if (secondPair == 0) {
                    secondPair = rank;
                }
            }
        }
        if (quad > 0) {
            return value(FOUR_OF_A_KIND, quad << 16 | topRanks(rankBits & ~(1 << quad), 1, 12));
        }
        if (trips > 0 && (pair > 0 || secondTrips > 0)) {
            return value(FULL_HOUSE, trips << 16 | (secondTrips > pair ? secondTrips : pair) << 12);
        }
        int high = straightHigh(rankBits);
        if (high > 0) {
            return STRAIGHT << 20 | high << 16;
        }
        if (trips > 0) {
            return value(THREE_OF_A_KIND, trips << 16 | topRanks(rankBits & ~(1 << trips), 2, 12));
        }
        if (pair > 0 && secondPair > 0) {
            return value(TWO_PAIR, pair << 16 | secondPair << 12
                    | topRanks(rankBits & ~(1 << pair) & ~(1 << secondPair), 1, 8));
        }
        if (pair > 0) {
            return value(PAIR, pair << 16 | topRanks(rankBits & ~(1 << pair), 3, 12));
        }
        return value(HIGH_CARD, topRanks(rankBits, 5, 16));
    }

    private static int value(int category, int ranks) {
        return category << 20 | ranks;
    }

    /**
     * The highest count ranks of the bit set, placed from bit shift downwards in 4-bit steps.
     */
    private static int topRanks(int bits, int count, int shift) {
        int result = 0;
        for (int rank = 14; rank >= 2 && count > 0; rank--) {
            if ((bits & 1 << rank) != 0) {
                result |= rank << shift;
                shift -= 4;
                count--;
            }
        }
        return result;
    }

    /**
     * The top rank of the highest straight in the bit set, 5 for the wheel (A-2-3-4-5), or 0.
     */
    private static int straightHigh(int bits) {
        if ((bits & 1 << 14) != 0) {
            bits |= 2;
        }
        for (int high = 14; high >= 5; high--) {
            if ((bits >> (high - 4) & 31) == 31) {
                return high;
            }
        }
        return 0;
    }
}
