package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game server, which is not part of this project and is not this: a plain
 * server on this machine that speaks network2.GatewayClient's HTTP framing at /gameserver/gateway
 * and answers network2.ServerLink's requests from state it keeps in memory. Accounts, sessions,
 * scores, buddy and banned lists and tables come from the requests; the contests are given when
 * it starts.
 *
 * Run: java stubs/gameserver/GameServer.java PORT [CONTEST...], a contest being
 * "name/password/bankroll/end date/prize/prize..." (an empty password makes it public).
 */
public final class GameServer implements HttpHandler {
    private static final int MAGIC = 1932025897;

    // Gateway error codes (the same in ServerLink)
    private static final int WRONG_LOGIN = 1;
    private static final int NAME_TAKEN = 2;
    private static final int SESSION_LOST = 3;
    private static final int BAD_REQUEST = 4;

    // ServerLink's opcodes
    private static final int SCORES = 1;
    private static final int CONTESTS = 2;
    private static final int CONTEST_SCORE = 3;
    private static final int PRIZES = 4;
    private static final int FIND_CONTEST = 5;
    private static final int FIND_PLAYER = 6;
    private static final int TABLES = 7;
    private static final int LIST = 8;
    private static final int UPDATE_LIST = 9;

    private static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    /** A failed request: the message goes to the player. */
    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static final class Account {
        final String name;
        final String password;
        final String email;
        final List<String> buddies = new ArrayList<>();
        final List<String> banned = new ArrayList<>();

        Account(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    private static final class Session {
        final Account account;
        /** Frames waiting for the client: an int length, then a kind byte and the fields. */
        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();

        Session(Account account) {
            this.account = account;
        }
    }

    private static final class Contest {
        final int id;
        final String name;
        final String password;
        final long bankroll;
        final String ends;
        final List<String> prizes;
        final Map<String, Long> scores = new LinkedHashMap<>();

        Contest(int id, String spec) {
            String[] f = spec.split("/", -1);
            if (f.length < 4) {
                throw new IllegalArgumentException("contest " + spec + ": name/password/bankroll/end date/prizes...");
            }
            this.id = id;
            name = f[0];
            password = f[1];
            bankroll = Long.parseLong(f[2]);
            ends = f[3];
            prizes = Arrays.asList(f).subList(4, f.length);
        }
    }

    private static final class Table {
        int id;
        int minBuyIn;
        int maxBuyIn;
        int bigBlind;
        int quitters;
        boolean headsUp;
        String password;
        final List<String> seated = new ArrayList<>();
    }

    private final int delay;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> scores = new LinkedHashMap<>();
    private final List<Contest> contests = new ArrayList<>();
    private final List<Table> tables = new ArrayList<>();

    private GameServer(int port, int delay, String[] contestSpecs) throws IOException {
        this.delay = delay;
        for (String spec : contestSpecs) {
            contests.add(new Contest(contests.size() + 1, spec));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/gameserver/gateway", this);
        http.start();
    }

    /**
     * Starts the stand-in on localhost (port 0: a free one). delay is the time in milliseconds
     * the client waits before it polls for more.
     */
    public static GameServer start(int port, int delay, String... contests) throws IOException {
        return new GameServer(port, delay, contests);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every session, as a restarted server would; the accounts stay. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(Integer.parseInt(args[0]), 1000, Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Game-server stand-in (not the real game server) at http://localhost:" + server.port()
                + "/gameserver/gateway");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(exchange.getRequestBody().readAllBytes());
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * The reply to one gateway request: the poll delay, then a status: 1 the session token,
     * 3 the queued frames, 4 an error code.
     */
    private synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(delay);
        try {
            in.readUTF();
            in.readByte();
            int kind = in.readByte();
            in.readByte();
            if (kind == 1 || kind == 2) {
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                Account account = kind == 1 ? create(in) : login(in.readUTF(), in.readUTF());
                String token = Long.toHexString(random.nextLong());
                sessions.put(token, new Session(account));
                out.writeByte(1);
                out.writeUTF(token);
            } else if (kind == 3 || kind == 5) {
                Session session = sessions.get(in.readUTF());
                in.readInt();
                if (session == null) {
                    throw new Refused(SESSION_LOST);
                }
                int marker = in.readInt();
                if (kind == 5) {
                    tellFriend(session, in.readUTF());
                } else if (marker == MAGIC) {
                    request(session, in.readNBytes(in.readInt()));
                }
                out.writeByte(3);
                out.writeInt(session.outbox.size());
                session.outbox.writeTo(out);
                session.outbox.reset();
            } else {
                throw new Refused(BAD_REQUEST);
            }
        } catch (Refused e) {
            out.writeByte(4);
            out.writeInt(e.code);
            out.writeByte(0);
        } catch (IOException e) {
            out.writeByte(4);
            out.writeInt(BAD_REQUEST);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private Account login(String name, String password) throws Refused {
        Account account = accounts.get(name);
        if (account == null || !account.password.equals(password)) {
            throw new Refused(WRONG_LOGIN);
        }
        return account;
    }

    private Account create(DataInputStream in) throws IOException, Refused {
        if (in.readByte() != 0) {
            throw new Refused(WRONG_LOGIN);
        }
        String name = in.readUTF();
        String password = in.readUTF();
        String email = in.readUTF();
        if (name.isEmpty() || password.isEmpty() || accounts.containsKey(name)) {
            throw new Refused(NAME_TAKEN);
        }
        Account account = new Account(name, password, email);
        accounts.put(name, account);
        return account;
    }

    private void tellFriend(Session session, String email) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(frame);
        if (email.indexOf('@') < 1 || email.indexOf(' ') >= 0) {
            reply.writeByte(1);
            reply.writeUTF("Not an email address: " + email);
        } else {
            reply.writeByte(0);
            System.out.println("invitation from " + session.account.name + " to " + email);
        }
        queue(session, frame);
    }

    private static void queue(Session session, ByteArrayOutputStream frame) throws IOException {
        new DataOutputStream(session.outbox).writeInt(frame.size());
        frame.writeTo(session.outbox);
    }

    /** Answers one ServerLink message with a frame: kind 0 and the fields, or 1 and a message. */
    private void request(Session session, byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(frame);
        reply.writeByte(0);
        try {
            reply(session.account, in, reply);
        } catch (Failure e) {
            frame.reset();
            reply.writeByte(1);
            reply.writeUTF(e.getMessage());
        }
        queue(session, frame);
    }

    private void reply(Account me, DataInputStream in, DataOutputStream out) throws IOException, Failure {
        int opcode = in.readByte();
        switch (opcode) {
        case SCORES:
            scores.put(me.name, in.readLong());
            writeRanking(out, scores, me.name);
            break;
        case CONTESTS: {
            List<Contest> open = new ArrayList<>();
            for (Contest c : contests) {
                if (c.password.isEmpty()) {
                    open.add(c);
                }
            }
            writeContests(out, open);
            break;
        }
        case CONTEST_SCORE: {
            Contest contest = contest(in.readInt());
            contest.scores.put(me.name, in.readLong());
            writeRanking(out, contest.scores, me.name);
            break;
        }
        case PRIZES: {
            Contest contest = contest(in.readInt());
            out.writeInt(contest.prizes.size() + 2);
            out.writeUTF(contest.name);
            out.writeUTF("Ends " + contest.ends);
            for (String prize : contest.prizes) {
                out.writeUTF(prize);
            }
            break;
        }
        case FIND_CONTEST: {
            String name = in.readUTF();
            String password = in.readUTF();
            for (Contest c : contests) {
                if (c.name.equalsIgnoreCase(name) && c.password.equals(password)) {
                    writeContests(out, List.of(c));
                    return;
                }
            }
            throw new Failure("No contest with that name and password");
        }
        case FIND_PLAYER: {
            String name = in.readUTF();
            List<Table> found = new ArrayList<>();
            for (Table t : tables) {
                if (t.seated.contains(name)) {
                    found.add(t);
                }
            }
            writeTables(out, found);
            break;
        }
        case TABLES: {
            boolean headsUp = in.readBoolean();
            List<Table> found = new ArrayList<>();
            for (Table t : tables) {
                if (t.headsUp == headsUp && t.password == null) {
                    found.add(t);
                }
            }
            writeTables(out, found);
            break;
        }
        case LIST:
            writeNames(out, list(me, in.readByte()));
            break;
        case UPDATE_LIST: {
            String name = in.readUTF();
            int change = in.readByte();
            if (change != 1 && !accounts.containsKey(name)) {
                throw new Failure("No player named " + name);
            }
            me.buddies.remove(name);
            me.banned.remove(name);
            if (change != 1) {
                list(me, change).add(name);
            }
            break;
        }
        default:
            throw new Failure("Unknown request " + opcode);
        }
    }

    private static List<String> list(Account me, int list) throws Failure {
        if (list == 0) {
            return me.buddies;
        } else if (list == 2) {
            return me.banned;
        }
        throw new Failure("Unknown list " + list);
    }

    private Contest contest(int id) throws Failure {
        for (Contest c : contests) {
            if (c.id == id) {
                return c;
            }
        }
        throw new Failure("No such contest");
    }

    /** The player with the player's rank, then everyone with a score, best first. */
    private static void writeRanking(DataOutputStream out, Map<String, Long> scores, String me) throws IOException {
        List<Map.Entry<String, Long>> ranks = new ArrayList<>(scores.entrySet());
        ranks.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        out.writeInt(ranks.size() + 1);
        out.writeUTF(me);
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).getKey().equals(me)) {
                out.writeLong(i + 1);
            }
        }
        for (Map.Entry<String, Long> e : ranks) {
            out.writeUTF(e.getKey());
            out.writeLong(e.getValue());
        }
    }

    private static void writeContests(DataOutputStream out, List<Contest> list) throws IOException {
        out.writeInt(list.size());
        for (Contest c : list) {
            out.writeUTF(c.name);
            out.writeLong(c.id);
            out.writeLong(c.bankroll);
        }
    }

    private static void writeTables(DataOutputStream out, List<Table> list) throws IOException {
        out.writeInt(list.size());
        for (Table t : list) {
            out.writeInt(t.id);
            out.writeInt(t.minBuyIn);
            out.writeInt(t.maxBuyIn);
            out.writeInt(t.bigBlind);
            out.writeInt(t.seated.size());
            out.writeInt(t.quitters);
        }
    }

    private static void writeNames(DataOutputStream out, List<String> names) throws IOException {
        out.writeInt(names.size());
        for (String name : names) {
            out.writeUTF(name);
        }
    }
}
