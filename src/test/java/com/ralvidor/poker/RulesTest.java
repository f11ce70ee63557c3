/*
 * Checks the game rules on the shared GameState singleton: hand values and names from CardUtils,
 * pots built by computePots and paid through splitPot and payPot, button and blind moves, and
 * finishing places. Each test writes into the same instance, so it first sets every seat it relies
 * on through seat(). Hands are written as strings of two-character card names.
 */
package com.ralvidor.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cards.Card;

/**
 * The rules the game rests on: hand ranking and names, side pots, button and blinds, places.
 */
public class RulesTest {
    private final GameState game = GameState.getInstance();

    /** "As Kd ..." as cards (suits c, d, h, s). */
    private static Card[] cards(String hand) {
        String[] names = hand.split(" ");
        Card[] cards = new Card[names.length];
        for (int i = 0; i < names.length; i++) {
            // Rank is the letter's position in the rank string plus 2, so '2' is 2 and 'A' is 14;
            // suit is the position in "cdhs", so "As" is suit 3, rank 14.
            cards[i] = new Card("cdhs".indexOf(names[i].charAt(1)), "23456789TJQKA".indexOf(names[i].charAt(0)) + 2);
        }
        return cards;
    }

    private static String name(String hand) {
        // The expected names show that with true the earlier text "old" is replaced, while the
        // call with false below keeps its "Best: " prefix.
        StringBuffer buffer = new StringBuffer("old");
        CardUtils.appendHandName(CardUtils.evaluate(cards(hand)), buffer, true);
        return buffer.toString();
    }

    private void seat(int seat, int chips, int committed, boolean folded) {
        game.players[seat].present = true;
        game.players[seat].chips = chips;
        game.players[seat].folded = folded;
        game.committed[seat] = committed;
    }

    @Test
    public void handsRankInOrderWithTheirNames() {
        String[] ascending = {
            "Ah Qd 9c 7s 4h 3d 2c", "Ah Kd 9c 7s 4h 3d 2c", "2h 2d Ac Ks Qh 9d 7c", "Ah Ad 4c 7s 5h 3d Tc",
            "Ah Ad Kc 7s 5h 3d Tc", "3h 3d 2c 2s Ah Kd Qc", "4h 4d 3c 3s 2h 2d Ac", "Ah Ad Kc Ks 2h 2d Qc",
            "7h 7d 7c As Kh 3d 2c", "Ah 2d 3c 4s 5h Kd Kc", "6h 2d 3c 4s 5h Kd Kc", "Th Jd Qc Ks Ah 2d 2c",
            "2h 4h 6h 8h Th Ad Ac", "3h 4h 6h 8h Th 9h 2h", "2h 2d 2c Ks Kh 3d 3c", "3h 3d 3c 2s 2h 2d Kc",
            "5h 5d 5c 5s 2h 3d 4c", "5h 5d 5c 5s Ah 3d 4c", "Ah 2h 3h 4h 5h Kd Kc", "9h Th Jh Qh Kh Kd Kc",
            "Th Jh Qh Kh Ah Ad Ac"
        };
        for (int i = 1; i < ascending.length; i++) {
            assertTrue(ascending[i], CardUtils.evaluate(cards(ascending[i])) > CardUtils.evaluate(cards(ascending[i - 1])));
        }
        // Only the best five cards count: two extra low cards leave the value unchanged.
        assertEquals(CardUtils.evaluate(cards("Ah Kd 9c 7s 4h 3d 2c")), CardUtils.evaluate(cards("As Kc 9d 7h 4c")));
        assertEquals("High Card", name(ascending[0]));
        assertEquals("Pair", name(ascending[2]));
        assertEquals("Two Pair", name(ascending[6]));
        assertEquals("Three of a Kind", name(ascending[8]));
        assertEquals("Straight", name(ascending[9]));
        assertEquals("Flush", name("2h 3h 4h 5h 7h 6d"));
        assertEquals("Full House", name(ascending[15]));
        assertEquals("Four of a Kind", name(ascending[16]));
        assertEquals("Straight Flush", name(ascending[19]));
        assertEquals("Royal Flush", name(ascending[20]));
        StringBuffer kept = new StringBuffer("Best: ");
        CardUtils.appendHandName(CardUtils.evaluate(cards("Ah Ad")), kept, false);
        assertEquals("Best: Pair", kept.toString());
    }

    @Test
    public void allInsMakeSidePotsPaidToTheBestHandThatReachedThem() {
        // Pots: 100 from each of seats 0, 1, 2 and 4 plus folded seat 3's 50 is 450; then 200 from
        // each of 1, 2 and 4 is 600; then 200 from each of 2 and 4 is 400.
        seat(0, 0, 100, false);
        seat(1, 0, 300, false);
        seat(2, 200, 500, false);
        seat(3, 400, 50, true);
        seat(4, 400, 500, false);
        seat(5, 0, 0, true);
        game.computePots();
        assertEquals(2, game.lastPot);
        assertArrayEquals(new int[] {450, 600, 400, 0, 0, 0}, game.pots);
        int[] hands = {900, 800, 700, 999, 700, 999};
        game.dealerButton = 2;
        int[][] winners = {{0}, {1}, {2, 4}};
        for (int k = 2; k >= 0; k--) {
            boolean[] marks = new boolean[6];
            // The count is the players still in who reached pot k (4, 3, 2 for k = 0, 1, 2);
            // folded seats 3 and 5 are never marked despite their top values.
            assertEquals(4 - k, game.splitPot(k, hands, marks));
            for (int seat : winners[k]) {
                assertTrue(marks[seat]);
            }
            game.payPot(k, marks);
            assertEquals(0, game.pots[k]);
        }
        for (int seat = 0; seat < 6; seat++) {
            assertEquals(new int[] {450, 600, 400, 400, 600, 0}[seat], game.players[seat].chips);
        }
    }

    @Test
    public void oddChipOfASplitGoesLeftOfTheButton() {
        for (int seat = 0; seat < 6; seat++) {
            seat(seat, 0, 0, true);
        }
        seat(1, 0, 25, false);
        seat(4, 0, 25, false);
        // Folded seat 5 adds one chip, so the pot of 51 splits 25 and 25 with one chip over.
        seat(5, 10, 1, true);
        game.computePots();
        boolean[] marks = new boolean[6];
        assertEquals(2, game.splitPot(0, new int[] {0, 5, 0, 0, 5, 0}, marks));
        game.dealerButton = 2;
        game.payPot(0, marks);
        // With the button on seat 2, seat 4 is the first winner to its left, so it takes the odd
        // chip.
        assertEquals(26, game.players[4].chips);
        assertEquals(25, game.players[1].chips);
    }

    @Test
    public void buttonAndBlindsMoveClockwiseOverSeatsInPlay() {
        for (int seat = 0; seat < 6; seat++) {
            // Seats 0, 2, 4 and 5 get chips; seat 4 is then made absent, so only 0, 2 and 5 are in
            // play and each move steps to the next of them.
            seat(seat, seat % 2 == 0 || seat == 5 ? 100 : 0, 0, false);
        }
        game.players[4].present = false;
        game.dealerButton = 5;
        int[][] expected = {{0, 2, 5}, {2, 5, 0}, {5, 0, 2}};
        for (int[] hand : expected) {
            game.moveButton();
            assertArrayEquals(hand, new int[] {game.dealerButton, game.smallBlindSeat, game.bigBlindSeat});
        }
        // With two players left, the button also posts the small blind.
        game.players[2].present = false;
        game.players[5].present = false;
        game.players[1].chips = 50;
        game.moveButton();
        assertArrayEquals(new int[] {0, 0, 1}, new int[] {game.dealerButton, game.smallBlindSeat, game.bigBlindSeat});
    }

    @Test
    public void playersBustedInOneHandPlaceByTheChipsTheyBeganWith() {
        for (int seat = 0; seat < 6; seat++) {
            seat(seat, 100, 0, false);
        }
        // Seat 0's place: 0 while it has chips; busted with seats 1 and 2, the busted share the
        // last places by starting chips, 500 before 300 before 200, so 39 of 40; once seat 2 began
        // with 600, seat 0 is lowest and takes 40.
        int[] start = {300, 500, 200, 100, 100, 100};
        assertEquals(0, game.place(start, 40));
        game.players[0].chips = 0;
        game.players[1].chips = 0;
        game.players[2].chips = 0;
        assertEquals(39, game.place(start, 40));
        start[2] = 600;
        assertEquals(40, game.place(start, 40));
        game.players[1].chips = 900;
        game.players[2].chips = 900;
        assertEquals(2, game.place(start, 2));
    }
}
