/*
 * Plays online tables through the midlet against a local GameServer built from three table specs,
 * reading the game's fields by reflection while it runs. Each spec gives a table kind, minimum and
 * maximum buy-in, and big blind; the tests see these as "100-1,000", the slider's minimum and
 * "Bl:20". Every wait on the game thread goes through pump. It collects message lines into seen
 * and presses FIRE only when that cannot make a move, so moves come only from act, playUntil and
 * pickAhead. The Before method leaves any table an earlier test ended at. The last test stops the
 * shared server and starts it again on the same port.
 */
package poker;

import static org.junit.Assert.*;
import static poker.MidletDriver.*;
import static poker.MultiplayerTest.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import network2.GatewayClient;
import network2.ServerLink;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvidor.poker.GameState;

/**
 * Online tables and play against the game-server stand-in, from the Multiplayer menu (Animations
 * off; FIRE ends the table's messages while no action can be picked ahead).
 */
public class OnlineTest {
    private static final String[] SPECS = {"table=headsup/100/1000/10", "table=public/200/2000/20", "table=public/5000/9000/100"};
    private static GameServer server;
    /**
     * JUnit makes a new instance for each test, so seen starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        // slowPlayerTimesOut sleeps 6200 ms, just past the 6000 given here.
        server = GameServer.start(0, 20, 6000, SPECS);
        start(gateway(server));
        select("Options");
        select("Animations On");
        key(BACK);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A test left at a table leaves it. */
    @Before
    public void leaveTheTable() throws InterruptedException {
        // Up to 50 BACK presses, 100 ms apart, give the table about five seconds to hand control
        // back to the menus.
        for (int i = 0; i < 50 && current() == table(); i++) {
            key(BACK);
            Thread.sleep(100);
        }
        // 18 is the table menu, the same screen leave() waits for before Leave Table.
        if (screen() == 18) {
            select("Leave Table");
        }
    }

    private static GameState game() {
        return GameState.getInstance();
    }

    /** The game thread waits for the player's move. */
    private static boolean turn() {
        return "requestBet".equals(waitingIn());
    }

    private static boolean canAct() {
        return (Boolean) get(table(), "canAct");
    }

    /** Notes the table's messages and ends them with FIRE while no action can be picked ahead, until done. */
    private void pump(BooleanSupplier done) {
        // The 30-second limit covers the whole wait, not each poll.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The done check, the message scan and FIRE all run in one block locked on the table.
            // Other code that locks the table cannot change it between these steps.
            synchronized (table()) {
                if (done.getAsBoolean()) {
                    return;
                }
                String[] lines = (String[]) get(table(), "messageLines");
                // The count is also capped by the array's length, so a count above it cannot index
                // past the lines.
                for (int i = 0; i < (Integer) get(table(), "messageCount") && i < lines.length; i++) {
                    if (!seen.contains(lines[i])) {
                        seen.add(lines[i]);
                    }
                }
                // FIRE is pressed only while the table shows, no action can be picked or the game
                // is over, and the game thread is not in requestBet. Under these conditions it
                // never chooses a move.
                if (current() == table() && (!canAct() || (Boolean) get(table(), "gameOver")) && !turn()) {
                    key(FIRE);
                }
            }
            if (System.currentTimeMillis() > end) {
                Thread t = (Thread) get(game(), "thread");
                // The failure carries every message seen, plus the game thread's state and stack,
                // showing where play stalled.
                fail("timed out; seen " + seen + (t == null ? "" : t.getState() + Arrays.toString(t.getStackTrace())));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As pump, checking or calling on the player's turns. */
    private void playUntil(BooleanSupplier done) {
        pump(() -> {
            // This runs inside pump's locked block on each poll, so every turn is answered with
            // FIRE's check or call before done is tested.
            if (turn()) {
                key(FIRE);
            }
            return done.getAsBoolean();
        });
    }

    private void untilTurn() {
        pump(() -> turn());
        // -1 means no action picked ahead is still waiting when the turn arrives.
        assertEquals(-1, (byte) get(table(), "pendingAction"));
    }

    /** The computer player's move shows before the player's own in the first betting round. */
    private static boolean ahead() {
        Thread t = (Thread) get(game(), "thread");
        List<String> calls = new ArrayList<>();
        // With no game thread the trace is empty and the answer is false.
        for (StackTraceElement e : t == null ? new StackTraceElement[0] : t.getStackTrace()) {
            if (e.getClassName().equals(TableCanvas.class.getName())) {
                calls.add(e.getMethodName());
            }
        }
        // A stack trace lists the innermost call first. Index 1 is therefore the TableCanvas
        // method one frame out from the innermost TableCanvas call. It must be setPlayerAction,
        // with canAct set, the button off seat 0, street 0, and no action yet shown for seat 0.
        return calls.size() > 1 && calls.get(1).equals("setPlayerAction") && canAct() && game().dealerButton != 0
                && (int) get(table(), "street") == 0 && ((String[]) get(table(), "playerActions"))[0] == null;
    }

    /** Plays on until the computer player moves first, then (after before) picks the action up rows from Check/Fold. */
    private void pickAhead(int up, Runnable before) {
        while (true) {
            // Each round waits for either the player's own turn or a chance to pick ahead.
            pump(() -> turn() || ahead());
            synchronized (table()) {
                // Checked again under the lock, since play may have moved on after pump returned.
                if (ahead()) {
                    before.run();
                    key(FIRE);
                    // Counted up from Check/Fold. In
                    // actionPickedAheadIsSentAndClearedWhenTheServerIsGone, two rows up leaves
                    // pendingAction at 5.
                    for (int i = 0; i < up; i++) {
                        key(UP);
                    }
                    key(FIRE);
                    return;
                }
            }
            if (turn()) {
                // No chance to pick ahead came before the turn, so the turn is played and the loop
                // waits again.
                act();
            }
        }
    }

    private static void menu(int screen) {
        // Polls up to 10 s for the canvas, not the table, to show the given screen.
        waitFor("screen " + screen, () -> current() == canvas() && screen() == screen, 10000);
    }

    /** Logged in as name, on the table list of Tables' row. */
    private static void tables(String name, String row) {
        account(name);
        select("Tables");
        select(row);
    }

    /** From the Multiplayer menu, sits at the heads-up table against its computer player; waits for the turn. */
    private void sitHeadsUp(int buyIn) {
        set(canvas(), "cash", 500L);
        select("Tables");
        select("Heads Up");
        select("AI Players");
        fire();
        select("Sit");
        BetSlider slider = (BetSlider) get(canvas(), "buyInPanel");
        assertEquals(11, screen());
        assertEquals(100, slider.min);
        assertEquals(500, slider.max);
        slider.setValue(buyIn);
        fire();
        untilTurn();
        assertEquals(500 - buyIn, cash());
        // The big blind is 10 from the spec, and the small blind is 5. For a buy-in of 200, the
        // value is 190 when seat 0 holds the big blind and 195 otherwise.
        assertEquals(buyIn - (game().bigBlindSeat == 0 ? 10 : 5), game().pot());
    }

    private static void leave() {
        if (current() == table()) {
            key(BACK);
            menu(18);
        }
        select("Leave Table");
        // Leaving the table ends on the Multiplayer menu.
        assertEquals(35, screen());
    }

    @Test
    public void tablesListedWithPlayersQuittersAndBlinds() {
        tables("pia", "Heads Up");
        assertEquals(44, screen());
        select("No AI Players");
        assertEquals(17, screen());
        // Without computer players, only the heads-up spec is listed, its buy-ins shown with
        // grouping commas.
        assertArrayEquals(new String[] {"100-1,000"}, labels());
        key(BACK);
        key(BACK);
        select("Public Tables");
        assertArrayEquals(new String[] {"200-2,000", "5,000-9,000"}, labels());
        // Only the 200-2,000 row can be picked. The 5,000-9,000 row shows but is disabled.
        assertArrayEquals(new boolean[] {true, false}, Arrays.copyOf(enabled(), 2));
        // The line describes the highlighted first row: players and quitters from index 0 of the
        // link's arrays, and the spec's blind of 20.
        assertEquals("P:" + link().players[0] + " Q:" + link().quitters[0] + " Bl:20", message());
    }

    @Test
    public void privateTableCreatedFoundAndBookmarked() {
        tables("quin", "Private Tables");
        select("Create Table");
        fill("Den", "pw");
        select("AI Players");
        // Selecting the row flips its label.
        assertEquals("No AI Players", labels()[2]);
        select("Next");
        select("Create Table");
        assertEquals("Please fill in all fields", message());
        key(BACK);
        fill("300", "200", "10");
        select("Create Table");
        // 300, 200 and 10 are turned down with this message before any table is made.
        assertTrue(message().startsWith("The big blind must be less than the minimum buy in"));
        key(BACK);
        fill("100", "400", "10");
        select("Create Table");
        assertArrayEquals(new String[] {"100-400"}, labels());
        fire();
        assertEquals(18, screen());
        // The table menu offers six items to the account that made the table.
        assertEquals(6, (int) get(canvas(), "itemCount"));
        leave();
        select("Tables");
        select("Private Tables");
        select("Find Private");
        fill("den", "wrong");
        select("Find Table");
        assertEquals("No table with that name and password", message());
        key(BACK);
        fill("den", "pw");
        select("Find Table");
        assertArrayEquals(new String[] {"100-400"}, labels());
        fire();
        select("Bookmark Table");
        // Row 5 of the table menu is disabled once the table is bookmarked.
        assertFalse(enabled()[5]);
        leave();
        select("Tables");
        select("Private Tables");
        select("Bookmarks");
        // The bookmark keeps the name as typed in Find Private, "den", not as the table was
        // created.
        assertEquals("den", ((String[]) get(canvas(), "listItems"))[0]);
        fire();
        select("Find Private");
        assertArrayEquals(new String[] {"100-400"}, labels());
        key(BACK);
        // FIRE picks the bookmark again. Its Remove leaves the list's first slot null.
        fire();
        select("Remove");
        assertNull(((String[]) get(canvas(), "listItems"))[0]);
    }

    @Test
    public void headsUpHandsRunToAShowdownWithChatAndAvatars() {
        account("rex");
        select("Tables");
        select("Chat Shortcuts");
        fire();
        fill("gl", "good luck");
        select("Save");
        key(BACK);
        key(BACK);
        sitHeadsUp(200);
        assertTrue(seen.containsAll(Arrays.asList("You are #1", "Take a seat", "rex", "has joined")));
        // The heads-up computer player sits at seat 1 or seat 5.
        int bot = game().players[1].present ? 1 : 5;
        // The player's stack (as pot() reports it), the computer player's chips and the main pot.
        int chips = game().pot() + game().players[bot].chips + game().pots[0];
        // One round per pass: act, then wait for the next turn, until the fifth community card is
        // out.
        while (game().communityCards[4] == null) {
            act();
            untilTurn();
        }
        act();
        // Waits for the next hand: the board cleared and the player's turn again.
        pump(() -> game().communityCards[0] == null && turn());
        // Heads-up, chips move only between the two seats and the pot, so the total is the same
        // after the showdown.
        assertEquals(chips, game().pot() + game().players[bot].chips + game().pots[0]);
        assertNotNull(((Object[]) get(table(), "playerImages"))[bot]);
        // '#' opens chat. Typing the shortcut and pressing FIRE sends it, and the table later
        // shows the text saved for it.
        key('#');
        type("gl");
        key(FIRE);
        playUntil(() -> seen.contains("good luck"));
        leave();
    }

    @Test
    public void tableMenuRateStandAndLeaveRestoresTheBankroll() {
        account("sam");
        sitHeadsUp(300);
        act();
        key(BACK);
        menu(18);
        assertTrue(enabled()[3]);
        select("Rate Opponents");
        int bot = game().players[1].present ? 1 : 5;
        // The rows follow the seats. Row 0 is the player's own seat, shown as N/A, so
        // labels()[bot] names the computer player.
        assertEquals("N/A", labels()[0]);
        select(labels()[bot]);
        select("Good");
        waitFor("the table", () -> current() == table(), 5000);
        // A Good rating shows as tag 3 on that seat.
        assertEquals(3, ((int[]) get(table(), "playerTags"))[bot]);
        key(BACK);
        menu(18);
        // The bankroll plus the stack at the table. Watch with Immediate is expected to add the
        // stack straight back to cash.
        long cash = cash() + game().pot();
        select("Watch");
        assertEquals(19, screen());
        select("Immediate");
        assertEquals(cash, cash());
        pump(() -> !game().localSeated);
        key(BACK);
        menu(18);
        assertFalse(enabled()[1]);
        select("Sit");
        fire();
        pump(() -> game().localSeated);
        // Sitting with the slider left alone charges 100, the table's minimum buy-in.
        assertEquals(cash - 100, cash());
        untilTurn();
        cash = cash() + game().pot();
        leave();
        // Leaving moves the stack back into the bankroll.
        assertEquals(cash, cash());
    }

    @Test
    public void watchingThenSittingShiftsTheSeatsAndWaits() {
        tables("tom", "Public Tables");
        fire();
        select("Watch");
        // Waits until seat 5 is filled and the flop is out, so a hand is under way while watching.
        pump(() -> game().players[5].present && game().communityCards[0] != null);
        String first = table().getPlayerName(0);
        key(BACK);
        menu(18);
        select("Sit");
        fire();
        untilTurn();
        // After the player sits, the name that was at seat 0 shows at seat 1: the seats as shown
        // move up by one.
        assertEquals(first, table().getPlayerName(1));
        assertTrue(game().localSeated && game().tableOpen);
        leave();
    }

    @Test
    public void ownerKicksAndSwitchesComputerPlayersOff() {
        tables("uma", "Private Tables");
        select("Create Table");
        fill("Club", "pw");
        if (labels()[2].startsWith("No")) {
            select(labels()[2]);
        }
        select("Next");
        fill("100", "400", "10");
        select("Create Table");
        fire();
        select("Watch");
        pump(() -> game().players[3].present);
        key(BACK);
        menu(18);
        select("Table Settings");
        assertEquals(20, screen());
        select("Kick Player");
        String kicked = table().getPlayerName(3);
        select(kicked);
        // The kick is done once seat 3 shows a different name or none.
        pump(() -> !kicked.equals(table().getPlayerName(3)));
        key(BACK);
        select("AI Players");
        assertEquals("No AI Players", labels()[0]);
        // With computer players switched off, seats 0 and 5 empty.
        pump(() -> !game().players[0].present && !game().players[5].present);
        key(BACK);
        leave();
    }

    @Test
    public void playGoesOnWhenTheServerAsksForNoDelayBetweenPolls() throws Exception {
        // This server gets 0 where the shared one gets 20. The client points at it for the whole
        // test and is switched back in finally.
        GameServer quick = GameServer.start(0, 0, SPECS);
        GatewayClient.getInstance().setUrl(gateway(quick));
        try {
            account("xia");
            sitHeadsUp(100);
            act();
            untilTurn();
            leave();
        } finally {
            GatewayClient.getInstance().setUrl(gateway(server));
            quick.stop();
        }
    }

    @Test
    public void slowPlayerTimesOut() {
        account("val");
        sitHeadsUp(100);
        // The stack after the blinds, before any move.
        int chips = game().pot();
        try {
            // 6200 ms outlasts the 6000 the shared server was started with.
            Thread.sleep(6200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        key(FIRE);
        pump(() -> seen.contains("Timed Out") && !game().localSeated);
        assertFalse(game().tableOpen);
        key(BACK);
        menu(18);
        // 400 is the 500 bankroll less the 100 buy-in. The stack comes back once the player is
        // timed out.
        assertEquals(400 + chips, cash());
        leave();
    }

    @Test
    public void actionPickedAheadIsSentAndClearedWhenTheServerIsGone() throws Exception {
        account("wes");
        sitHeadsUp(100);
        pickAhead(2, () -> { });
        assertEquals(5, (byte) get(table(), "pendingAction"));
        // Checked on every poll: the player's turn must never come, because the picked action is
        // sent in its place. The wait ends when seat 0's action shows.
        pump(() -> {
            assertFalse(turn());
            return ((String[]) get(table(), "playerActions"))[0] != null;
        });
        assertEquals(-1, (byte) get(table(), "pendingAction"));
        // Kept so the server can come back where the midlet's gateway URL still points.
        int port = server.port();
        // The server stops inside pickAhead's locked block just before the third row up is picked,
        // so sending that action fails.
        pickAhead(3, server::stop);
        waitFor("the failed send", () -> (byte) get(table(), "pendingAction") == -1, 10000);
        // Plays on until the canvas replaces the table.
        playUntil(() -> current() == canvas());
        assertTrue(seen.toString(), String.join("", seen).contains("Could not reach the server"));
        menu(35);
        // Stored back in server so the remaining tests reach it and stopServer stops it.
        server = GameServer.start(port, 20, 6000, SPECS);
    }
}
