/*
 * Plays single-player cash tables and a tournament through the midlet's keys, with no gateway. The
 * computer players' cards are made repeatable by seeding the Random in CardUtils. Each test starts
 * at the main menu, opens a table through openTable, waits on the game thread with untilWaiting
 * and moves with act. The end screens and the bankroll are then checked against the chips the game
 * held. seen gathers the table's messages during one test.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static poker.MidletDriver.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvidor.poker.CardUtils;
import com.ralvidor.poker.GameState;

/**
 * Cash tables and tournaments against the computer players, played with the keys from the
 * program's start (Animations off; FIRE ends the timed messages).
 */
public class SinglePlayerTest {
    private final List<String> seen = new ArrayList<>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        start(null);
        select("Options");
        select("Animations On");
        key(BACK);
    }

    @Before
    public void toMainMenu() {
        // At most six BACK presses; a test left deeper than that starts elsewhere.
        for (int i = 0; i < 6 && screen() != 0; i++) {
            key(BACK);
        }
    }

    /** The same cards and moves each run. */
    private static void seed(long seed) {
        ((Random) get(CardUtils.class, null, "random")).setSeed(seed);
    }

    private static GameState game() {
        return GameState.getInstance();
    }

    private static void openTable(long cash, String... rows) {
        set(canvas(), "cash", cash);
        for (String row : rows) {
            select(row);
        }
        // 11 is the buy-in screen. FIRE accepts its starting value, which is 500 at the $200-$1000
        // table, as backHelpContinueAbandonAndResume shows.
        assertEquals(11, screen());
        fire();
    }

    /** All In! on every turn until the game is over; returns showOut or showPlace. */
    private String allInUntilOver() {
        String waiting;
        // untilWaiting adds the table's messages to seen and returns the method the game thread
        // waits in. Any name other than requestBet ends the loop.
        while ("requestBet".equals(waiting = untilWaiting(seen))) {
            // At a cash table (gameMode 0), all five computer seats stay filled on every turn.
            for (int seat = 1; seat < 6 && game().gameMode == 0; seat++) {
                assertTrue(game().players[seat].present);
            }
            act(RIGHT, RIGHT, RIGHT);
        }
        return waiting;
    }

    private static String[] endMessage() {
        // Cut to messageCount, so only the lines being shown are compared.
        return Arrays.copyOf((String[]) get(table(), "messageLines"), (Integer) get(table(), "messageCount"));
    }

    private static void leaveEndMessage() {
        key(FIRE);
        waitFor("the main menu", () -> current() == canvas() && screen() == 0, 10000);
    }

    @Test
    public void cashTableIsPlayedUntilThePlayerIsOutOrTooRich() throws Exception {
        seed(35);
        openTable(500, "Single Player", "Casino Floor", "$200-$1000");
        assertEquals("requestBet", untilWaiting(seen));
        assertTrue(seen.contains("Good Luck!"));
        // The names resource holds one name per line, and every computer seat takes its name from
        // it.
        List<String> names = Arrays.asList(new String(getClass().getResourceAsStream("/names").readAllBytes()).split("\n"));
        for (int seat = 1; seat < 6; seat++) {
            assertTrue(names.contains(table().getPlayerName(seat)));
        }
        int chips = game().pot();
        int toCall = (Integer) get(table(), "minBet");
        act('*', '4', '0', FIRE);
        // The stack drops by the call plus the 40 typed: with pot() at 500 and minBet at 10, it
        // ends at 450.
        assertEquals(chips - toCall - 40, game().pot());
        int button = game().dealerButton;
        assertEquals("showOut", allInUntilOver());
        // The button has moved, so more than one hand was dealt.
        assertNotEquals(button, game().dealerButton);
        int left = game().pot();
        // Play ends with the player either out or holding more than 2000, which ends the cash game
        // with "you have too much".
        assertTrue(left == 0 || left > 2000);
        assertEquals(left == 0 ? "You're Out!" : "you have too much", endMessage()[0]);
        leaveEndMessage();
        assertEquals(left, cash());
        // Row 0, Continue, is disabled because the game is over.
        assertFalse(enabled()[0]);
        select("Single Player");
        select("Casino Floor");
        // The result is kept as the high score with grouping commas, for example 2,350 for 2350.
        assertEquals("High Score: " + String.format("%,d", left), message());
    }

    @Test
    public void tournamentPaysThePlaceAndKeepsTheBest() {
        select("Single Player");
        select("World Series");
        assertEquals("You need $10,000 to join the World Series", message());
        key(BACK);
        key(BACK);
        seed(7);
        openTable(20000, "Single Player", "Casino Floor", "Tournaments", "15 Tables");
        // 20000 becomes 19000, so the 15 Tables entry costs 1000.
        assertEquals(19000, cash());
        assertEquals("requestBet", untilWaiting(seen));
        assertTrue(seen.containsAll(Arrays.asList("15 Tables", "Tournament", "Day 1", "Level 1", "Blinds 10/20", "Ante 0")));
        for (int seat = 0; seat < 6; seat++) {
            // Everyone starts at 1000, and the 10/20 blinds have been posted, so each seat holds
            // 980 to 1000.
            assertTrue(game().players[seat].chips >= 980 && game().players[seat].chips <= 1000);
        }
        String end = allInUntilOver();
        int place = game().finishingPlace;
        // Fifteen tables of six seats make 90 entrants, and the place and players left must both
        // be below 90.
        assertTrue(place >= 1 && place < 90 && (Integer) get(table(), "playersLeft") < 90);
        // For example, place 7 pays 2000 and leaves cash at 21000. Places 21 and lower pay nothing
        // and end with showOut.
        int prize = place == 1 ? 30000 : place == 2 ? 12000 : place == 3 ? 6000 : place < 11 ? 2000 : place < 21 ? 1000 : 0;
        assertEquals(prize == 0 ? "showOut" : "showPlace", end);
        assertEquals(prize == 0 ? "You're Out!" : "$" + prize, endMessage()[prize == 0 ? 0 : 2]);
        leaveEndMessage();
        assertEquals(19000 + prize, cash());
        select("Single Player");
        select("Casino Floor");
        select("Tournaments");
        key(DOWN);
        // DOWN highlights the second row, whose high score is the tournament's.
        assertEquals("High Score: Day #1 Place " + place, message());
    }

    @Test
    public void backHelpContinueAbandonAndResume() throws Exception {
        seed(7);
        openTable(5000, "Single Player", "Casino Floor", "$200-$1000");
        assertEquals("requestBet", untilWaiting(seen));
        key(HELP);
        // 38 is the help screen reached from the table.
        waitFor("the table's help", () -> current() == canvas() && screen() == 38, 5000);
        assertTrue(message().startsWith("At the table"));
        key(BACK);
        waitFor("the table", () -> current() == table(), 5000);
        // Seats 1 to 5 are noted so the names can be compared after the restart.
        String[] names = new String[6];
        for (int seat = 1; seat < 6; seat++) {
            names[seat] = table().getPlayerName(seat);
        }
        key(BACK);
        // BACK leaves the table for the main menu with the game still saved, so Continue stays
        // enabled.
        waitFor("the main menu", () -> current() == canvas() && screen() == 0, 5000);
        assertTrue(enabled()[0]);
        select("Continue");
        assertEquals("requestBet", untilWaiting(seen));
        act(LEFT);
        assertEquals("requestBet", untilWaiting(seen));
        key(BACK);
        waitFor("the main menu", () -> current() == canvas() && screen() == 0, 5000);
        // The stack and the button as they stood when the table was left.
        int chips = game().pot();
        int button = game().dealerButton;
        select("Quit");
        restart();
        assertTrue(enabled()[0]);
        // After Quit and the restart, the bankroll is 4500: the 5000 set less the 500 buy-in.
        assertEquals(4500, cash());
        select("Continue");
        assertEquals("requestBet", untilWaiting(seen));
        for (int seat = 1; seat < 6; seat++) {
            assertEquals(names[seat], table().getPlayerName(seat));
        }
        assertEquals(button, game().dealerButton);
        assertEquals(chips, game().pot());
        key(BACK);
        waitFor("the main menu", () -> current() == canvas() && screen() == 0, 5000);
        select("Single Player");
        select("Casino Floor");
        select("$200-$1000");
        assertEquals(12, screen());
        // Opening another table while a game is saved asks first, on screen 12.
        assertEquals("Abandon the game in progress?", message());
        int atTable = game().pot();
        select("Yes");
        assertEquals(11, screen());
        // Abandoning pays the stack back: 4500 plus whatever was left at the table, which is no
        // more than when the game was saved.
        assertEquals(4500 + atTable, cash());
        assertTrue(chips >= atTable);
    }
}
