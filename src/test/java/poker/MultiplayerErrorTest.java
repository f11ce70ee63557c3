/*
 * Drives the midlet through the Multiplayer menu against a local GameServer that holds no
 * contests, and checks how each failure reaches the player. The class setup starts the server and
 * the midlet once. Every test begins with account, so each runs logged in under a fresh name. Most
 * tests expect screen 15 and read its text through message(). The last test points the gateway URL
 * at a short-replying HTTP server and restores it before returning.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static poker.MidletDriver.*;
import static poker.MultiplayerTest.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;
import network2.GatewayClient;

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
        start(gateway(server));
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
        // The name was made just above, so making it a second time meets the server's check for
        // names already taken.
        createAccount("jim");
        assertEquals(15, screen());
        assertEquals("That username is not available", message());
    }

    @Test
    public void lostSessionIsLoggedInAgain() {
        account("kim");
        // The client still shows the player as logged in. For the ranking screen to appear, the
        // scores request has to get past the lost session on its own.
        server.dropSessions();
        select("Send/View Scores");
        assertEquals(33, screen());
        // ids[0] holds the player's rank, which indexes names. Finding the account's name there
        // shows the request went through under that account.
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
            // With no session the request throws IOException. The text the player would see stays
            // on the link for getErrorMessage.
            link().requestList((byte) 0);
            fail();
        } catch (IOException e) {
            assertEquals("Please login first", link().getErrorMessage());
        }
    }

    @Test
    public void replyEndingBeforeItsAnnouncedBytesFailsTheRequest() throws IOException {
        account("ned");
        // A gateway whose replies announce 100 queued bytes (after no delay and status 3) and end after 4 of them
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", exchange -> {
            // Reads the whole request before replying.
            exchange.getRequestBody().readAllBytes();
            // 13 is the 4 + 1 + 4 + 4 bytes written below. The HTTP reply itself is therefore
            // complete, and only the 100 announced bytes fall short.
            exchange.sendResponseHeaders(200, 13);
            DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
            out.writeInt(0);
            out.writeByte(3);
            out.writeInt(100);
            out.writeInt(96);
            out.close();
        });
        cut.start();
        GatewayClient.getInstance().setUrl("http://localhost:" + cut.getAddress().getPort() + "/");
        try {
            select("Send/View Scores");
            assertEquals(15, screen());
            assertEquals("Could not reach the server", message());
        } finally {
            // Runs even when an assert fails, so later tests in this class still reach the game
            // server.
            GatewayClient.getInstance().setUrl(gateway(server));
            cut.stop(0);
        }
    }
}
