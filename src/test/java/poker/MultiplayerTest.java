/*
 * Holds the happy paths of the Multiplayer menu and the helpers the other online tests share. The
 * keys are driven against a local GameServer seeded with two contests. Each test goes to the main
 * menu and makes its own account, so no test relies on another having run first.
 * MultiplayerErrorTest and OnlineTest import gateway, fill, account, createAccount and link
 * statically. Each contest spec splits on slashes into a name, a password (empty for the public
 * one), a stake, an end-date field and prize lines, and the tests check these values as they come
 * back in ServerLink's names and cashes arrays.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static poker.MidletDriver.*;

import gameserver.GameServer;
import network2.ServerLink;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Multiplayer menu's jobs against the game-server stand-in, each from the main menu.
 */
public class MultiplayerTest {
    private static GameServer server;

    @BeforeClass
    public static void startMidlet() throws Exception {
        server = GameServer.start(0, 20, "Spring Cup//1000/2027-06-30/1st: $500/2nd: $200",
                "Club Night/secret/2000/2027-07-01/1st: a cup");
        start(gateway(server));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The stand-in's gateway, as the JAD names it. */
    static String gateway(GameServer server) {
        return "http://localhost:" + server.port() + "/gameserver/gateway";
    }

    static void home() {
        // Screen 0 is the main menu, which every flow here starts from.
        while (screen() != 0) {
            key(BACK);
        }
    }

    /** Fills the screen's text fields from the top; a space is the keypad's 0. */
    static void fill(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            // Steps the cursor one row at a time toward field i, so index i is the field's row
            // counted from the top.
            while (cursor() != i) {
                key(cursor() < i ? DOWN : UP);
            }
            // Thirty-two CLEAR presses empty a field of up to 32 characters before the new text is
            // typed.
            for (int c = 0; c < 32; c++) {
                key(CLEAR);
            }
            for (char c : texts[i].toCharArray()) {
                key(c == ' ' ? '0' : c);
            }
        }
    }

    /** Logs out if need be and makes the account; ends on the Multiplayer menu, logged in. */
    static void account(String name) {
        createAccount(name);
        // Screen 35 is the Multiplayer menu. Logout on row 3 confirms the new account is logged
        // in.
        assertEquals(35, screen());
        assertEquals("Logout", labels()[3]);
    }

    static void createAccount(String name) {
        home();
        select("Multiplayer");
        // Row 3 reads Logout while a session is open and Login otherwise, so a login left by an
        // earlier test is ended first.
        if ("Logout".equals(labels()[3])) {
            select("Logout");
            select("Yes");
        }
        select("Login");
        // The password is always the name plus "pw". accountLoginLogoutAndRestart relies on this
        // when it logs back in with annpw.
        fill(name, name + "pw");
        // The first Create Account opens the sign-up form. The second submits it once the name,
        // password and email are filled in.
        select("Create Account");
        fill(name, name + "pw", name + "@example.org");
        select("Create Account");
    }

    static ServerLink link() {
        return ServerLink.getInstance();
    }

    @Test
    public void accountLoginLogoutAndRestart() throws Exception {
        account("ann");
        select("Logout");
        assertEquals(36, screen());
        select("Yes");
        assertEquals("Login", labels()[3]);
        select("Login");
        fill("ann", "wrong");
        select("Login");
        assertEquals(15, screen());
        assertEquals("Wrong username or password", message());
        // BACK leaves the error for the login form, whose fields are refilled from the top.
        key(BACK);
        fill("ann", "annpw");
        select("Login");
        assertEquals("Logout", labels()[3]);
        // After the restart the Multiplayer menu still offers Logout, so the login outlasts the
        // restart.
        restart();
        select("Multiplayer");
        assertEquals("Logout", labels()[3]);
    }

    @Test
    public void scoresListTheRanking() {
        account("bob");
        select("Send/View Scores");
        assertEquals(33, screen());
        String[] names = link().names;
        // ids[0] is the player's rank and indexes both names and ids. names[0] is the "Your Rank:
        // " header line.
        int rank = (int) link().ids[0];
        assertEquals("Your Rank: ", names[0]);
        assertEquals("bob", names[rank]);
        assertEquals(500L, link().ids[rank]);
    }

    @Test
    public void publicContestJoinSubmitPrizesPauseAndQuit() {
        account("cat");
        select("Contests");
        select("Join Public");
        // Only the contest whose spec has an empty password is listed here. Club Night is reached
        // through Private Contest below.
        assertArrayEquals(new String[] {"Spring Cup"}, link().names);
        fire();
        select("Join");
        assertEquals(48, screen());
        // Joining swaps the bankroll for the contest's stake of 1000 from its spec.
        assertEquals(1000L, cash());
        home();
        // While a contest is joined, row 2 of the main menu reads Contest Play instead of Single
        // Player.
        assertEquals("Contest Play", labels()[2]);
        select("Multiplayer");
        select("Contests");
        select("Submit");
        assertEquals(31, screen());
        assertEquals("Your Rank: ", link().names[0]);
        // cashes[0] is the player's row in the contest ranking, and the score there is the
        // untouched 1000.
        assertEquals(1000L, link().cashes[(int) link().cashes[0]]);
        key(BACK);
        select("Prizes & Dates");
        assertArrayEquals(new String[] {"Spring Cup", "Ends 2027-06-30", "1st: $500", "2nd: $200"}, link().names);
        key(BACK);
        // Pausing brings back the 500 held outside the contest. Resuming swaps in the contest's
        // 1000 again.
        select("Pause:Spring Cup");
        assertEquals(500L, cash());
        select("Resume:Spring Cup");
        assertEquals(1000L, cash());
        select("Quit");
        assertEquals(37, screen());
        // Confirming on screen 37 leaves the contest: cash returns to 500, and row 2 reads Single
        // Player again.
        select("Yes");
        assertEquals(500L, cash());
        home();
        assertEquals("Single Player", labels()[2]);
    }

    @Test
    public void privateContestFoundByNameAndPassword() {
        account("dan");
        select("Contests");
        select("Private Contest");
        // The right name with the wrong password gets the no-match message.
        fill("Club Night", "wrong");
        select("Find");
        assertEquals("No contest with that name and password", message());
        key(BACK);
        fill("Club Night", "secret");
        select("Find");
        assertEquals(32, screen());
        assertArrayEquals(new String[] {"Club Night"}, link().names);
        // 2000 is the stake from Club Night's spec.
        assertEquals(2000L, link().cashes[0]);
    }

    @Test
    public void tellFriendSendsTheAddress() {
        account("eve");
        select("Tell Friend");
        fill("friend@example.org");
        select("Submit");
        assertEquals(35, screen());
        select("Tell Friend");
        fill("friend");
        select("Submit");
        // An address without an @ part is refused, and the message names it.
        assertEquals("Not an email address: friend", message());
    }

    @Test
    public void buddiesFindListAddAndRemove() {
        account("gus");
        // The first account makes the name exist. The second logs in in its place, so every step
        // below runs as the second account.
        account("fay");
        select("Tables");
        select("Buddies");
        select("Find Player");
        fill("gus");
        select("Find");
        // Find Player reports the other account as not found, yet Add Buddy below accepts the same
        // name.
        assertEquals("Player not found", message());
        key(BACK);
        // Two BACKs leave the error and then the search form, returning to the Buddies menu.
        key(BACK);
        select("Add Buddy");
        fill("nobody");
        select("Add Buddy");
        assertEquals("No player named nobody", message());
        key(BACK);
        fill("gus");
        select("Add Buddy");
        select("List Buddies");
        assertEquals(24, screen());
        assertArrayEquals(new String[] {"gus"}, link().names);
        // FIRE picks the listed name, and Remove takes it out at once, leaving an empty names
        // array.
        fire();
        select("Remove");
        assertEquals(0, link().names.length);
        key(BACK);
        select("List Buddies");
        assertEquals("No names in the list", message());
        key(BACK);
        // Banned names keep a list of their own and show on screen 25 rather than 24.
        select("Add Banned");
        fill("gus");
        select("Add Banned");
        select("List Banned");
        assertEquals(25, screen());
        assertArrayEquals(new String[] {"gus"}, link().names);
    }

    @Test
    public void chatShortcutsAreSavedWithTheSettings() throws Exception {
        account("hal");
        select("Tables");
        select("Chat Shortcuts");
        // DOWN then FIRE opens the second shortcut row for editing on screen 43.
        key(DOWN);
        fire();
        assertEquals(43, screen());
        fill("GG", "good game");
        select("Save");
        assertEquals(42, screen());
        restart();
        // After the restart the saved pair is read back, and the canvas expands the typed shortcut
        // into its text.
        assertEquals("good game", canvas().resolveName("gg"));
    }
}
