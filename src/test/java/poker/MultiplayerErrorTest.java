package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static poker.MidletDriver.*;
import static poker.MultiplayerTest.*;

import java.io.IOException;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Multiplayer menu's error paths, against a game-server stand-in without contests.
 */
public class MultiplayerErrorTest {
    private static GameServer server;

    @BeforeClass
    public static void startMidlet() throws Exception {
        server = GameServer.start(0, 20);
        start("http://localhost:" + server.port() + "/gameserver/gateway");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void noContestsToJoin() {
        account("ivy");
        select("Contests");
        select("Join Public");
        assertEquals(15, screen());
        assertEquals("There are no contests currently available", message());
    }

    @Test
    public void takenUsernameShowsTheServersError() {
        account("jim");
        createAccount("jim");
        assertEquals(15, screen());
        assertEquals("That username is not available", message());
    }

    @Test
    public void lostSessionIsLoggedInAgain() {
        account("kim");
        server.dropSessions();
        select("Send/View Scores");
        assertEquals(33, screen());
        assertEquals("kim", link().names[(int) link().ids[0]]);
    }

    @Test
    public void noTablesFound() {
        account("max");
        select("Tables");
        select("Public Tables");
        assertEquals("No tables found", message());
    }

    @Test
    public void requestWhileLoggedOutAsksForLogin() {
        account("lea");
        select("Logout");
        select("Yes");
        try {
            link().requestList((byte) 0);
            fail();
        } catch (IOException e) {
            assertEquals("Please login first", link().getErrorMessage());
        }
    }
}
