package network2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The game's client of the game server, over the gateway. Logins go through GatewayClient.send
 * and sendWithWait; every other request is one message written to the gateway's output stream
 * (a flush sends it): a byte opcode and its arguments. The server answers with frames on the
 * gateway's input stream: an int length, then a byte kind (0 a reply, 1 an error with its UTF
 * message) and the reply's fields. At a table the server also sends events (kinds from 2 on,
 * read by GameState through readEvent); the requests made there get no reply: their answers
 * are events.
 */
public class ServerLink {
    private static ServerLink instance;

    /** The game's request type at the gateway. */
    private static final int GAME = 1;

    // Opcodes of the requests
    private static final byte SCORES = 1;
    private static final byte CONTESTS = 2;
    private static final byte CONTEST_SCORE = 3;
    private static final byte PRIZES = 4;
    private static final byte FIND_CONTEST = 5;
    private static final byte FIND_PLAYER = 6;
    private static final byte TABLES = 7;
    private static final byte LIST = 8;
    private static final byte UPDATE_LIST = 9;
    private static final byte CREATE_TABLE = 10;
    private static final byte FIND_PRIVATE = 11;
    private static final byte JOIN = 12;
    private static final byte JOIN_STAKES = 13;
    private static final byte BUY_IN = 14;
    private static final byte AI_PLAYERS = 15;
    private static final byte TAG = 16;
    private static final byte KICK = 17;
    private static final byte AVATAR = 18;
    private static final byte CHAT = 19;
    private static final byte ACTION = 20;

    // The gateway's error codes: the server's own, then GatewayClient's
    private static final int WRONG_LOGIN = 1;
    private static final int NAME_TAKEN = 2;
    private static final int SESSION_LOST = 3;
    private static final int NOT_LOGGED_IN = 7;
    private static final int SECURITY = 9;

    public int tableCount;
    public int[] tableIds = new int[0];
    public int[] minBuyIns = new int[0];
    public int[] maxBuyIns = new int[0];
    public int[] bigBlinds = new int[0];
    public int[] players = new int[0];
    public int[] quitters = new int[0];
    public String[] names = new String[0];
    public long[] ids = new long[0];
    public long[] cashes = new long[0];

    private String lastError;
    /** A table is joined: its events are read until leaveTable. */
    private boolean atTable;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream request = new DataOutputStream(body);

    public static final ServerLink getInstance() {
        if (instance == null) {
            instance = new ServerLink();
        }
        return instance;
    }

    /**
     * The server's message for the last failure, or one for the gateway's error code.
     */
    public final String getErrorMessage() {
        return lastError;
    }

    private IOException failed(IOException e) {
        if (e.getMessage() != null) {
            lastError = e.getMessage();
        } else {
            switch (GatewayClient.getInstance().errorCode) {
            case WRONG_LOGIN:
                lastError = "Wrong username or password";
                break;
            case NAME_TAKEN:
                lastError = "That username is not available";
                break;
            case SESSION_LOST:
                lastError = "The server ended your session, please login again";
                break;
            case NOT_LOGGED_IN:
                lastError = "Please login first";
                break;
            case SECURITY:
                lastError = "The phone did not allow the connection";
                break;
            default:
                lastError = "Could not reach the server";
            }
        }
        return e;
    }

    public final void login(String user, String password) throws IOException {
        try {
            GatewayClient.getInstance().send(GAME, user, password);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public final void logout() {
        GatewayClient.getInstance().reset();
    }

    /**
     * Creates the account and logs in with it.
     */
    public final void createAccount(String user, String password, String email, boolean wait) throws IOException {
        try {
            GatewayClient.getInstance().sendWithWait(GAME, user, password, email, wait);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private DataOutputStream request(byte opcode) throws IOException {
        body.reset();
        request.writeByte(opcode);
        return request;
    }

    private void send(GatewayClient gateway, String message) throws IOException {
        OutputStream out = gateway.getOutputStream();
        if (message != null) {
            gateway.sendRequest(GAME, message);
        } else {
            out.write(body.toByteArray());
            out.flush();
        }
    }

    /**
     * Sends the request written since request(opcode), or with a message the gateway's kind-5
     * request. A session the server dropped is logged in again once, by
     * GatewayClient.ensureSession with the stored credentials.
     */
    private void post(GatewayClient gateway, String message) throws IOException {
        try {
            send(gateway, message);
        } catch (IOException e) {
            if (gateway.errorCode != SESSION_LOST) {
                throw failed(e);
            }
            try {
                send(gateway, message);
            } catch (IOException again) {
                throw failed(again);
            }
        }
    }

    /**
     * Sends the request and returns the reply's fields. Table events still queued from a table
     * no longer read come before it and are skipped.
     */
    private DataInputStream exchange(String message) throws IOException {
        GatewayClient gateway = GatewayClient.getInstance();
        post(gateway, message);
        try {
            DataInputStream in;
            int kind;
            do {
                in = frame(gateway.getInputStream());
                kind = in.readByte();
            } while (kind > 1);
            if (kind != 0) {
                throw new IOException(in.readUTF());
            }
            return in;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private static DataInputStream frame(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return new DataInputStream(new ByteArrayInputStream(frame));
    }

    private DataInputStream exchange() throws IOException {
        return exchange(null);
    }

    /**
     * Names with a number each; for a ranking the first is the player with the player's rank.
     */
    private long[] readNumbers(DataInputStream in) throws IOException {
        int count = in.readInt();
        String[] list = new String[count];
        long[] numbers = new long[count];
        for (int i = 0; i < count; i++) {
            list[i] = in.readUTF();
            numbers[i] = in.readLong();
        }
        names = list;
        return numbers;
    }

    private void readLines(DataInputStream in) throws IOException {
        String[] list = new String[in.readInt()];
        for (int i = 0; i < list.length; i++) {
            list[i] = in.readUTF();
        }
        names = list;
    }

    /**
     * Contests: name, id and starting bankroll each.
     */
    private void readContests(DataInputStream in) throws IOException {
        int count = in.readInt();
        String[] list = new String[count];
        ids = new long[count];
        cashes = new long[count];
        for (int i = 0; i < count; i++) {
            list[i] = in.readUTF();
            ids[i] = in.readLong();
            cashes[i] = in.readLong();
        }
        names = list;
    }

    private void readTables(DataInputStream in) throws IOException {
        int count = in.readInt();
        int[][] columns = new int[6][count];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                columns[j][i] = in.readInt();
            }
        }
        tableIds = columns[0];
        minBuyIns = columns[1];
        maxBuyIns = columns[2];
        bigBlinds = columns[3];
        players = columns[4];
        quitters = columns[5];
        tableCount = count;
    }

    /**
     * Submits the bankroll and reads the ranking (scores in ids).
     */
    public final void submitScore(long cash) throws IOException {
        request(SCORES).writeLong(cash);
        ids = readNumbers(exchange());
    }

    public final void requestContests() throws IOException {
        request(CONTESTS);
        readContests(exchange());
    }

    /**
     * Submits the contest bankroll and reads the contest's ranking (bankrolls in cashes).
     */
    public final void submitContestScore(int id, int cash) throws IOException {
        request(CONTEST_SCORE).writeInt(id);
        request.writeLong(cash);
        cashes = readNumbers(exchange());
    }

    /**
     * The contest's prizes and dates, a line each in names.
     */
    public final void requestPrizes(int id) throws IOException {
        request(PRIZES).writeInt(id);
        readLines(exchange());
    }

    public final void findContest(String name, String password) throws IOException {
        request(FIND_CONTEST).writeUTF(name);
        request.writeUTF(password);
        readContests(exchange());
    }

    /**
     * Tell Friend: the server invites the address.
     */
    public final void tellFriend(String email) throws IOException {
        exchange(email);
    }

    /**
     * The tables where the player sits.
     */
    public final void findPlayer(String name) throws IOException {
        request(FIND_PLAYER).writeUTF(name);
        readTables(exchange());
    }

    /**
     * 0 the buddies, 2 the banned players.
     */
    public final void requestList(byte list) throws IOException {
        request(LIST).writeByte(list);
        readLines(exchange());
    }

    /**
     * 0 adds a buddy, 1 removes the name from the lists, 2 bans it.
     */
    public final void updateFriend(String name, byte change) throws IOException {
        request(UPDATE_LIST).writeUTF(name);
        request.writeByte(change);
        exchange();
    }

    /**
     * Lists the heads-up tables.
     */
    public final void listHeadsUpTables() throws IOException {
        request(TABLES).writeBoolean(true);
        readTables(exchange());
    }

    /**
     * Lists the public tables.
     */
    public final void listPublicTables() throws IOException {
        request(TABLES).writeBoolean(false);
        readTables(exchange());
    }

    /**
     * Creates a private table; it is the one table listed.
     */
    public final synchronized void createTable(String name, String password, int minBuyIn, int maxBuyIn, int bigBlind,
            boolean aiPlayers) throws IOException {
        request(CREATE_TABLE).writeUTF(name);
        request.writeUTF(password);
        request.writeInt(minBuyIn);
        request.writeInt(maxBuyIn);
        request.writeInt(bigBlind);
        request.writeBoolean(aiPlayers);
        readTables(exchange());
    }

    /**
     * Finds the private table with this name and password; it is the one table listed.
     */
    public final synchronized void findPrivateTable(String name, String password) throws IOException {
        request(FIND_PRIVATE).writeUTF(name);
        request.writeUTF(password);
        readTables(exchange());
    }

    public final synchronized void joinTable(int tableId) throws IOException {
        request(JOIN).writeInt(tableId);
        join();
    }

    /**
     * Joins a public table of these stakes (heads up, with or without computer players), one
     * with a seat to be had if the player means to sit.
     */
    public final synchronized void joinTable(int minBuyIn, int maxBuyIn, int bigBlind, boolean headsUp, boolean sit,
            boolean aiPlayers) throws IOException {
        request(JOIN_STAKES).writeInt(minBuyIn);
        request.writeInt(maxBuyIn);
        request.writeInt(bigBlind);
        request.writeBoolean(headsUp);
        request.writeBoolean(sit);
        request.writeBoolean(aiPlayers);
        join();
    }

    private void join() throws IOException {
        exchange();
        atTable = true;
    }

    /**
     * Stops reading the table's events: a read blocked in readEvent ends (EOFException) and what
     * is still queued is dropped.
     */
    public final void leaveTable() {
        GatewayClient gateway = GatewayClient.getInstance();
        synchronized (gateway) {
            atTable = false;
            try {
                gateway.getInputStream().close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The next table event, from its kind byte on (1: an error with its message); blocks until
     * the server sends one.
     */
    public final DataInputStream readEvent() throws IOException {
        GatewayClient gateway = GatewayClient.getInstance();
        InputStream in;
        synchronized (gateway) {
            if (!atTable) {
                throw new EOFException();
            }
            in = gateway.getInputStream();
        }
        try {
            return frame(in);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * Sends a table request; its answer comes as events.
     */
    private void post() throws IOException {
        post(GatewayClient.getInstance(), null);
    }

    /**
     * 0 sits with the amount, 1 stands up (now, or at the end of the hand), 2 leaves the table.
     */
    public final synchronized void sendBuyIn(byte kind, boolean now, int amount) throws IOException {
        request(BUY_IN).writeByte(kind);
        request.writeBoolean(now);
        request.writeInt(amount);
        post();
    }

    public final synchronized void setAiPlayers(boolean on) throws IOException {
        request(AI_PLAYERS).writeBoolean(on);
        post();
    }

    /**
     * Seats are numbered as in the table's events, 0 the player's own.
     */
    public final synchronized void setPlayerTag(int seat, int tag) throws IOException {
        request(TAG).writeByte(seat);
        request.writeByte(tag);
        post();
    }

    public final synchronized void kickPlayer(int seat) throws IOException {
        request(KICK).writeByte(seat);
        post();
    }

    public final synchronized void requestAvatar(int seat, int width, int height) throws IOException {
        request(AVATAR).writeByte(seat);
        request.writeInt(width);
        request.writeInt(height);
        post();
    }

    public final synchronized void sendChat(String text) throws IOException {
        request(CHAT).writeUTF(text);
        post();
    }

    /**
     * A pre-selected action for this street (3 Check/Fold, 4 Check, 5 Call Any, 6 All In!),
     * which the server plays at the player's turn.
     */
    public final void sendAction(int street, int action) throws IOException {
        sendBet(street, action, 0);
    }

    /**
     * The player's move on the turn: 0 folds, 1 checks or calls, 2 raises by the amount beyond
     * the call.
     */
    public final synchronized void sendBet(int street, int action, int amount) throws IOException {
        request(ACTION).writeByte(street);
        request.writeByte(action);
        request.writeInt(amount);
        post();
    }
}
