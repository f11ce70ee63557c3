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
        start("http://localhost:" + server.port() + "/gameserver/gateway");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void home() {
        while (screen() != 0) {
            key(BACK);
        }
    }

    /** Fills the screen's text fields from the top. */
    static void fill(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            while (cursor() != i) {
                key(cursor() < i ? DOWN : UP);
            }
            for (int c = 0; c < 32; c++) {
                key(CLEAR);
            }
            type(texts[i]);
        }
    }

    /** Logs out if need be and makes the account; ends on the Multiplayer menu, logged in. */
    static void account(String name) {
        home();
        select("Multiplayer");
        if ("Logout".equals(labels()[3])) {
            select("Logout");
            select("Yes");
        }
        select("Login");
        fill(name, name + "pw");
        select("Create Account");
        fill(name, name + "pw", name + "@example.org");
        select("Create Account");
        assertEquals(35, screen());
        assertEquals("Logout", labels()[3]);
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
        key(BACK);
        fill("ann", "annpw");
        select("Login");
        assertEquals("Logout", labels()[3]);
        restart();
        select("Multiplayer");
        assertEquals("Logout", labels()[3]);
    }
}
