package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A stand-in for the game server, which is not part of this project and is not this: a plain
 * server on this machine that speaks network2.GatewayClient's HTTP framing at /gameserver/gateway
 * and answers network2.ServerLink's requests from state it keeps in memory. Accounts, sessions,
 * scores, buddy and banned lists and tables come from the requests; the contests are given when
 * it starts.
 *
 * Run: java stubs/gameserver/GameServer.java PORT [CONTEST|TABLE...], a contest being
 * "name/password/bankroll/end date/prize/prize..." (an empty password makes it public) and a
 * table "table=public/min buy-in/max buy-in/big blind" (or table=headsup/...).
 *
 * Tables: computer players (who always check or call) fill the free seats of a table with them
 * on; a hand is dealt on a request of someone at the table, and runs until a person's turn, so
 * the hands follow the players' own pace. A player who sits at a full table waits for the next
 * hand, when a computer player gives up its seat.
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
    // ServerLink's table requests: 10..13 are answered with a reply, the others only with events
    private static final int CREATE_TABLE = 10;
    private static final int FIND_PRIVATE = 11;
    private static final int JOIN = 12;
    private static final int JOIN_STAKES = 13;
    private static final int BUY_IN = 14;
    private static final int AI_PLAYERS = 15;
    private static final int TAG = 16;
    private static final int KICK = 17;
    private static final int AVATAR = 18;
    private static final int CHAT = 19;
    private static final int ACTION = 20;

    // Table events (frame kinds after 0 reply and 1 error)
    private static final int TABLE = 2;
    private static final int SEAT = 3;
    private static final int LEFT = 4;
    private static final int PICTURE = 5;
    private static final int SHIFT = 6;
    private static final int HAND = 7;
    private static final int CARD = 8;
    private static final int STREET = 9;
    private static final int TURN = 10;
    private static final int ACTED = 11;
    private static final int SHOWDOWN = 12;
    private static final int CHAT_LINE = 13;
    private static final int KICKED = 14;
    private static final int WAITING = 15;
    private static final int TIMED_OUT = 16;

    private static final int SEATS = 6;
    private static final int NO_TAG = 5;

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
        /** The tags this player gave others (ServerLink.setPlayerTag), by name. */
        final Map<String, Integer> tags = new HashMap<>();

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
        Table table;
        /** The seat this session sits at, or sat at last: its seat 0 in the events. */
        int base;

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

    /** A seat's player: an account's session, or one of the stand-in's computer players (no session). */
    private static final class Seat {
        final String name;
        final Session session;
        int chips;
        boolean standAtEnd;
        /** A pre-selected action (3..6) held for this seat's turn in that street. */
        int heldStreet = -1;
        int heldAction;

        Seat(String name, Session session, int chips) {
            this.name = name;
            this.session = session;
            this.chips = chips;
        }
    }

    private static final class Table {
        int id;
        String name;
        String password;
        String owner;
        int minBuyIn;
        int maxBuyIn;
        int bigBlind;
        int quitters;
        boolean headsUp;
        boolean aiPlayers;
        final Seat[] seats = new Seat[SEATS];
        /** Everyone at the table, seated or watching. */
        final List<Session> sessions = new ArrayList<>();
        /** Players waiting for a seat, with their buy-ins. */
        final List<Seat> waiting = new ArrayList<>();
        // The hand in play
        boolean inHand;
        int button = -1;
        int street;
        int currentBet;
        int minRaise;
        /** The seat that acted last, or where the round starts; the seat whose turn it is (-1 none). */
        int last;
        int actor = -1;
        long deadline;
        final boolean[] folded = new boolean[SEATS];
        final boolean[] acted = new boolean[SEATS];
        final int[] committed = new int[SEATS];
        final int[] roundBets = new int[SEATS];
        final int[][] hole = new int[SEATS][2];
        final List<Integer> board = new ArrayList<>();
        final List<Integer> deck = new ArrayList<>();

        int capacity() {
            return headsUp ? 2 : SEATS;
        }
    }

    /** An event frame for one viewer (the seats in it are numbered from the viewer's own seat). */
    private interface Event {
        void write(DataOutputStream out, Session viewer) throws IOException;
    }

    private final int delay;
    private final long turnTimeout;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> scores = new LinkedHashMap<>();
    private final List<Contest> contests = new ArrayList<>();
    private final List<Table> tables = new ArrayList<>();

    /** The table a JOIN request joins once its reply is queued. */
    private Table joining;
    private int computerPlayers;

    private GameServer(int port, int delay, long turnTimeout, String[] specs) throws IOException {
        this.delay = delay;
        this.turnTimeout = turnTimeout;
        for (String spec : specs) {
            if (spec.startsWith("table=")) {
                String[] f = spec.substring(6).split("/");
                newTable(f[0].equals("headsup"), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), true);
            } else {
                contests.add(new Contest(contests.size() + 1, spec));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/gameserver/gateway", this);
        http.start();
    }

    /**
     * Starts the stand-in on localhost (port 0: a free one). delay is the time in milliseconds
     * the client waits before it polls for more. A spec is a contest, or a public table with
     * computer players: "table=public/min/max/big blind" or "table=headsup/min/max/big blind".
     */
    public static GameServer start(int port, int delay, String... specs) throws IOException {
        return new GameServer(port, delay, 0, specs);
    }

    /** As start, and a player who lets turnTimeout milliseconds pass on a turn is stood up. */
    public static GameServer start(int port, int delay, long turnTimeout, String... specs) throws IOException {
        return new GameServer(port, delay, turnTimeout, specs);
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
        GameServer server = start(Integer.parseInt(args[0]), 1000, 60000, Arrays.copyOfRange(args, 1, args.length));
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
                if (in.readInt() != MAGIC) {
                    throw new Refused(BAD_REQUEST);
                }
                if (session.table != null) {
                    expire(session.table);
                }
                boolean deliver = true;
                if (kind == 5) {
                    tellFriend(session, in.readUTF());
                } else {
                    byte[] message = in.readNBytes(in.readInt());
                    // A poll is an empty message.
                    deliver = message.length == 0 || request(session, message);
                }
                if (session.table != null) {
                    advance(session.table);
                }
                // The answers to table requests wait for the next poll, where the client's one
                // reader of the table's events takes them (its queue of replies is short).
                out.writeByte(3);
                out.writeInt(deliver ? session.outbox.size() : 0);
                if (deliver) {
                    session.outbox.writeTo(out);
                    session.outbox.reset();
                }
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

    /**
     * Answers one ServerLink message with a frame: kind 0 and the fields, or 1 and a message. The
     * requests made at a table get no reply: their answers are events, or an error.
     */
    private boolean request(Session session, byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(frame);
        reply.writeByte(0);
        int opcode = in.readByte();
        try {
            if (opcode >= BUY_IN) {
                atTable(session, opcode, in);
                return false;
            }
            reply(session, opcode, in, reply);
        } catch (Failure e) {
            frame.reset();
            reply.writeByte(1);
            reply.writeUTF(e.getMessage());
        }
        queue(session, frame);
        if (joining != null) {
            join(session, joining);
            joining = null;
        }
        return opcode < BUY_IN;
    }

    private void reply(Session session, int opcode, DataInputStream in, DataOutputStream out) throws IOException, Failure {
        Account me = session.account;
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
                for (Seat seat : t.seats) {
                    if (seat != null && seat.name.equals(name)) {
                        found.add(t);
                        break;
                    }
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
        case CREATE_TABLE: {
            String name = in.readUTF();
            String password = in.readUTF();
            int min = in.readInt();
            int max = in.readInt();
            int bigBlind = in.readInt();
            boolean ai = in.readBoolean();
            if (name.isEmpty() || !(bigBlind > 0 && bigBlind <= min && min <= max)) {
                throw new Failure("A table needs a name, and a big blind up to the minimum buy-in, which is up to the maximum");
            }
            if (privateTable(name) != null) {
                throw new Failure("There is already a table named " + name);
            }
            Table t = newTable(false, min, max, bigBlind, ai);
            t.name = name;
            t.password = password;
            t.owner = me.name;
            writeTables(out, List.of(t));
            break;
        }
        case FIND_PRIVATE: {
            Table t = privateTable(in.readUTF());
            if (t == null || !t.password.equals(in.readUTF())) {
                throw new Failure("No table with that name and password");
            }
            writeTables(out, List.of(t));
            break;
        }
        case JOIN: {
            int id = in.readInt();
            for (Table t : tables) {
                if (t.id == id) {
                    joining = t;
                }
            }
            if (joining == null) {
                throw new Failure("No such table");
            }
            break;
        }
        case JOIN_STAKES: {
            int min = in.readInt();
            int max = in.readInt();
            int bigBlind = in.readInt();
            boolean headsUp = in.readBoolean();
            boolean sit = in.readBoolean();
            boolean ai = in.readBoolean();
            // The first public table of that kind with a seat to be had, else a new one like it;
            // heads up, the computer players are chosen too.
            for (Table t : tables) {
                if (joining == null && t.password == null && t.headsUp == headsUp && t.minBuyIn == min
                        && t.maxBuyIn == max && t.bigBlind == bigBlind && (!headsUp || t.aiPlayers == ai)
                        && (!sit || people(t) + t.waiting.size() < t.capacity())) {
                    joining = t;
                }
            }
            if (joining == null) {
                joining = newTable(headsUp, min, max, bigBlind, ai);
            }
            break;
        }
        default:
            throw new Failure("Unknown request " + opcode);
        }
    }

    private Table newTable(boolean headsUp, int min, int max, int bigBlind, boolean ai) {
        Table t = new Table();
        t.id = tables.size() + 1;
        t.headsUp = headsUp;
        t.minBuyIn = min;
        t.maxBuyIn = max;
        t.bigBlind = bigBlind;
        t.aiPlayers = ai;
        tables.add(t);
        return t;
    }

    private Table privateTable(String name) {
        for (Table t : tables) {
            if (t.password != null && t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    private static int seated(Table t) {
        int count = 0;
        for (Seat seat : t.seats) {
            count += seat != null ? 1 : 0;
        }
        return count;
    }

    private static int people(Table t) {
        int count = 0;
        for (Seat seat : t.seats) {
            count += seat != null && seat.session != null ? 1 : 0;
        }
        return count;
    }

    /** The requests made at a table. */
    private void atTable(Session session, int opcode, DataInputStream in) throws IOException, Failure {
        Table t = session.table;
        if (t == null) {
            throw new Failure("You are not at a table");
        }
        int mine = seatOf(t, session);
        switch (opcode) {
        case BUY_IN: {
            int kind = in.readByte();
            boolean now = in.readBoolean();
            int amount = in.readInt();
            if (kind == 0) {
                sit(t, session, mine, amount);
                break;
            }
            t.waiting.removeIf(w -> w.session == session);
            if (mine >= 0 && (now || kind == 2 || !t.inHand || t.folded[mine])) {
                unseat(t, mine);
            } else if (mine >= 0) {
                t.seats[mine].standAtEnd = true;
            }
            if (kind == 2) {
                t.sessions.remove(session);
                session.table = null;
            }
            break;
        }
        case AI_PLAYERS:
            owner(t, session);
            t.aiPlayers = in.readBoolean();
            break;
        case TAG: {
            Seat seat = t.seats[seat(session, in.readByte())];
            int tag = in.readByte();
            if (seat != null) {
                session.account.tags.put(seat.name, tag);
            }
            break;
        }
        case KICK: {
            owner(t, session);
            int s = seat(session, in.readByte());
            if (t.seats[s] == null) {
                throw new Failure("No player in that seat");
            }
            broadcast(t, (out, viewer) -> {
                out.writeByte(KICKED);
                out.writeByte(view(s, viewer));
            });
            unseat(t, s);
            break;
        }
        case AVATAR: {
            int asked = in.readByte();
            Seat seat = t.seats[seat(session, asked)];
            byte[] image = seat == null ? new byte[0] : avatar(seat.name, in.readInt(), in.readInt());
            send(session, (out, viewer) -> {
                out.writeByte(PICTURE);
                out.writeByte(asked);
                out.writeInt(image.length);
                out.write(image);
            });
            break;
        }
        case CHAT: {
            String text = in.readUTF();
            broadcast(t, (out, viewer) -> {
                out.writeByte(CHAT_LINE);
                out.writeByte(mine < 0 ? -1 : view(mine, viewer));
                out.writeUTF(text);
            });
            break;
        }
        case ACTION: {
            int street = in.readByte();
            int action = in.readByte();
            int amount = in.readInt();
            // Late or stray actions (after a time-out, in another street) are dropped.
            if (mine < 0 || !t.inHand || street != t.street || t.folded[mine]) {
                break;
            }
            if (action >= 3 && t.actor != mine) {
                t.seats[mine].heldStreet = street;
                t.seats[mine].heldAction = action;
            } else if (action >= 3) {
                preselected(t, mine, action);
            } else if (t.actor == mine) {
                act(t, mine, action, amount);
            }
            break;
        }
        default:
            throw new Failure("Unknown request " + opcode);
        }
    }

    private static void owner(Table t, Session session) throws Failure {
        if (!session.account.name.equals(t.owner)) {
            throw new Failure("Only the table's owner may change it");
        }
    }

    private static int seatOf(Table t, Session session) {
        for (int s = 0; s < SEATS; s++) {
            if (t.seats[s] != null && t.seats[s].session == session) {
                return s;
            }
        }
        return -1;
    }

    /** The table's seat for a seat number in the session's events. */
    private static int seat(Session session, int view) throws Failure {
        if (view < 0 || view >= SEATS) {
            throw new Failure("No such seat");
        }
        return (view + session.base) % SEATS;
    }

    private static int view(int seat, Session viewer) {
        return seat < 0 ? seat : (seat - viewer.base + SEATS) % SEATS;
    }

    /** A square of the player's own colour, as a PNG. */
    private static byte[] avatar(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void send(Session session, Event event) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        event.write(new DataOutputStream(frame), session);
        queue(session, frame);
    }

    private void broadcast(Table t, Event event) throws IOException {
        for (Session session : t.sessions) {
            send(session, event);
        }
    }

    private void join(Session session, Table t) throws IOException {
        if (session.table != null && session.table != t) {
            Table old = session.table;
            old.waiting.removeIf(w -> w.session == session);
            int mine = seatOf(old, session);
            if (mine >= 0) {
                unseat(old, mine);
            }
            old.sessions.remove(session);
        }
        if (session.table == t) {
            return;
        }
        session.table = t;
        session.base = 0;
        t.sessions.add(session);
        send(session, (out, viewer) -> {
            out.writeByte(TABLE);
            out.writeBoolean(viewer.account.name.equals(t.owner));
            out.writeBoolean(t.aiPlayers);
        });
        for (int s = 0; s < SEATS; s++) {
            if (t.seats[s] != null) {
                send(session, seated(t, s));
            }
        }
    }

    private void sit(Table t, Session session, int mine, int amount) throws IOException, Failure {
        if (mine >= 0 || t.waiting.stream().anyMatch(w -> w.session == session)) {
            throw new Failure("You have a seat already");
        }
        if (amount < t.minBuyIn || amount > t.maxBuyIn) {
            throw new Failure("The buy-in is " + t.minBuyIn + " to " + t.maxBuyIn);
        }
        Seat seat = new Seat(session.account.name, session, amount);
        int free = freeSeat(t);
        if (free >= 0 && t.waiting.isEmpty()) {
            take(t, free, seat);
        } else {
            t.waiting.add(seat);
            send(session, (out, viewer) -> {
                out.writeByte(WAITING);
                out.writeInt(t.waiting.size());
            });
        }
    }

    private static int freeSeat(Table t) {
        for (int s = 0; s < t.capacity(); s++) {
            if (t.seats[s] == null) {
                return s;
            }
        }
        return -1;
    }

    /** Seats the player; a person's own seat becomes seat 0 of its events. */
    private void take(Table t, int s, Seat seat) throws IOException {
        t.seats[s] = seat;
        t.folded[s] = true;
        if (seat.session != null) {
            int shift = view(s, seat.session);
            seat.session.base = s;
            send(seat.session, (out, viewer) -> {
                out.writeByte(SHIFT);
                out.writeByte(shift);
            });
            // The others again, in the new numbering (a request about a seat, such as an avatar
            // asked for a seat announced before, may still have used the old one)
            for (int other = 0; other < SEATS; other++) {
                if (other != s && t.seats[other] != null) {
                    send(seat.session, seated(t, other));
                }
            }
        }
        broadcast(t, seated(t, s));
    }

    private static Event seated(Table t, int s) {
        Seat seat = t.seats[s];
        return (out, viewer) -> {
            out.writeByte(SEAT);
            out.writeByte(view(s, viewer));
            out.writeUTF(seat.name);
            out.writeInt(seat.chips);
            out.writeByte(viewer.account.tags.getOrDefault(seat.name, NO_TAG));
        };
    }

    /** The player leaves the seat; in a hand, the seat folds and its chips stay in the pot. */
    private void unseat(Table t, int s) throws IOException {
        if (t.seats[s].session != null) {
            t.quitters++;
        }
        t.seats[s] = null;
        t.folded[s] = true;
        if (t.actor == s) {
            t.actor = -1;
        }
        broadcast(t, (out, viewer) -> {
            out.writeByte(LEFT);
            out.writeByte(view(s, viewer));
        });
    }

    /** A person whose turn has lasted longer than the time-out is folded and stood up. */
    private void expire(Table t) throws IOException {
        if (turnTimeout > 0 && t.inHand && t.actor >= 0 && System.currentTimeMillis() > t.deadline) {
            int s = t.actor;
            act(t, s, 0, 0);
            send(t.seats[s].session, (out, viewer) -> out.writeByte(TIMED_OUT));
            unseat(t, s);
        }
    }

    /**
     * Starts a hand if none is in play, then plays the computer players' turns until a person's
     * turn or the hand's end.
     */
    private void advance(Table t) throws IOException {
        if (!t.inHand && !deal(t)) {
            return;
        }
        while (t.inHand && t.actor < 0) {
            int s = nextToAct(t);
            if (s < 0 || inHand(t) < 2) {
                if (t.street == 3 || inHand(t) < 2) {
                    showdown(t);
                } else {
                    startStreet(t, t.street + 1);
                }
            } else if (t.seats[s].session == null) {
                act(t, s, 1, 0);
            } else if (t.seats[s].heldStreet != t.street || !preselected(t, s, t.seats[s].heldAction)) {
                t.actor = s;
                t.deadline = System.currentTimeMillis() + turnTimeout;
                int toCall = t.currentBet - t.roundBets[s];
                int limit = total(t) + toCall;
                broadcast(t, (out, viewer) -> {
                    out.writeByte(TURN);
                    out.writeByte(view(s, viewer));
                    out.writeInt(toCall);
                    out.writeInt(t.minRaise);
                    out.writeInt(limit);
                });
            }
        }
    }

    /**
     * A new hand: the waiting players take their seats (from computer players if need be), the
     * computer players fill or leave the table, the button moves, the blinds are posted and the
     * cards dealt. False when there are not two players with chips, or nobody to play for.
     */
    private boolean deal(Table t) throws IOException {
        while (!t.waiting.isEmpty()) {
            int free = freeSeat(t);
            for (int s = t.capacity() - 1; free < 0 && s >= 0; s--) {
                if (t.seats[s].session == null) {
                    unseat(t, s);
                    free = s;
                }
            }
            if (free < 0) {
                break;
            }
            take(t, free, t.waiting.remove(0));
        }
        for (int s = 0; s < t.capacity(); s++) {
            if (t.aiPlayers && t.seats[s] == null) {
                take(t, s, new Seat("Bot " + ++computerPlayers, null, t.maxBuyIn));
            } else if (!t.aiPlayers && t.seats[s] != null && t.seats[s].session == null) {
                unseat(t, s);
            }
        }
        int players = 0;
        for (int s = 0; s < SEATS; s++) {
            Seat seat = t.seats[s];
            t.folded[s] = seat == null || seat.chips == 0;
            players += t.folded[s] ? 0 : 1;
            t.committed[s] = 0;
            t.roundBets[s] = 0;
            t.hole[s][0] = t.hole[s][1] = -1;
            if (seat != null) {
                seat.heldStreet = -1;
            }
        }
        if (players < 2 || t.sessions.isEmpty()) {
            return false;
        }
        t.inHand = true;
        t.board.clear();
        t.deck.clear();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 2; rank <= 14; rank++) {
                t.deck.add(suit << 4 | rank);
            }
        }
        Collections.shuffle(t.deck, random);
        t.button = next(t, t.button);
        int small = players == 2 ? t.button : next(t, t.button);
        int big = next(t, small);
        Arrays.fill(t.acted, false);
        t.currentBet = t.bigBlind;
        t.last = big;
        put(t, small, t.bigBlind / 2);
        put(t, big, t.bigBlind);
        broadcast(t, (out, viewer) -> {
            out.writeByte(HAND);
            out.writeByte(view(t.button, viewer));
            out.writeByte(view(small, viewer));
            out.writeByte(view(big, viewer));
            for (int v = 0; v < SEATS; v++) {
                int s = (v + viewer.base) % SEATS;
                out.writeBoolean(!t.folded[s]);
                out.writeInt(t.seats[s] == null ? 0 : t.seats[s].chips);
            }
            writePots(out, t);
        });
        for (int card = 0; card < 2; card++) {
            for (int i = 1; i <= SEATS; i++) {
                int s = (t.button + i) % SEATS;
                if (!t.folded[s]) {
                    int code = t.hole[s][card] = t.deck.remove(0);
                    broadcast(t, (out, viewer) -> {
                        out.writeByte(CARD);
                        out.writeByte(view(s, viewer));
                        out.writeByte(t.seats[s].session == viewer ? code : -1);
                    });
                }
            }
        }
        startStreet(t, 0);
        return true;
    }

    /** A betting round: after the flop, the turn and the river the round starts left of the button. */
    private void startStreet(Table t, int street) throws IOException {
        t.street = street;
        t.minRaise = t.bigBlind;
        if (street > 0) {
            t.currentBet = 0;
            t.last = t.button;
            Arrays.fill(t.acted, false);
            Arrays.fill(t.roundBets, 0);
        }
        broadcast(t, (out, viewer) -> {
            out.writeByte(STREET);
            out.writeByte(street);
        });
        for (int i = street == 1 ? 3 : street == 0 ? 0 : 1; i > 0; i--) {
            int code = t.deck.remove(0);
            t.board.add(code);
            broadcast(t, (out, viewer) -> {
                out.writeByte(CARD);
                out.writeByte(-1);
                out.writeByte(code);
            });
        }
    }

    /** The next seat after this one with a player in the hand who has chips. */
    private static int next(Table t, int seat) {
        for (int i = 1; i <= SEATS; i++) {
            int s = (seat + i + SEATS) % SEATS;
            if (canAct(t, s)) {
                return s;
            }
        }
        return seat;
    }

    private static boolean canAct(Table t, int s) {
        return !t.folded[s] && t.seats[s] != null && t.seats[s].chips > 0;
    }

    private static int inHand(Table t) {
        int count = 0;
        for (int s = 0; s < SEATS; s++) {
            count += t.folded[s] ? 0 : 1;
        }
        return count;
    }

    /** Whose turn it is in this betting round, or -1 once everyone able to act has matched the bet. */
    private static int nextToAct(Table t) {
        int actors = 0;
        for (int s = 0; s < SEATS; s++) {
            actors += canAct(t, s) ? 1 : 0;
        }
        for (int i = 1; i <= SEATS; i++) {
            int s = (t.last + i) % SEATS;
            if (canAct(t, s) && (!t.acted[s] || t.roundBets[s] < t.currentBet)) {
                // The last player able to act has nothing to decide when nothing is to call.
                if (actors > 1 || t.roundBets[s] < t.currentBet) {
                    return s;
                }
                t.acted[s] = true;
            }
        }
        return -1;
    }

    private static void put(Table t, int s, int amount) {
        Seat seat = t.seats[s];
        amount = Math.min(amount, seat.chips);
        seat.chips -= amount;
        t.committed[s] += amount;
        t.roundBets[s] += amount;
    }

    /** 0 folds, 1 checks or calls, 2 raises by amount beyond the call (all in at most). */
    private void act(Table t, int s, int action, int amount) throws IOException {
        int toCall = t.currentBet - t.roundBets[s];
        t.acted[s] = true;
        t.last = s;
        t.actor = -1;
        t.seats[s].heldStreet = -1;
        int shown;
        if (action == 0) {
            t.folded[s] = true;
            shown = 0;
        } else {
            put(t, s, toCall + (action == 2 ? Math.max(amount, t.minRaise) : 0));
            if (t.roundBets[s] > t.currentBet) {
                t.minRaise = Math.max(t.minRaise, t.roundBets[s] - t.currentBet);
                t.currentBet = t.roundBets[s];
                action = 2;
                shown = t.currentBet;
            } else {
                action = 1;
                shown = toCall;
            }
        }
        int move = action;
        int amountShown = shown;
        int chips = t.seats[s].chips;
        broadcast(t, (out, viewer) -> {
            out.writeByte(ACTED);
            out.writeByte(view(s, viewer));
            out.writeByte(move);
            out.writeInt(amountShown);
            out.writeInt(toCall);
            out.writeInt(chips);
            writePots(out, t);
        });
    }

    /**
     * Plays a pre-selected action: 3 Check/Fold, 4 Check (kept back when there is a bet to call),
     * 5 Call Any, 6 All In!. False when it does not apply.
     */
    private boolean preselected(Table t, int s, int action) throws IOException {
        int toCall = t.currentBet - t.roundBets[s];
        t.seats[s].heldStreet = -1;
        if (action == 4 && toCall > 0) {
            return false;
        }
        if (action == 6 && t.seats[s].chips > toCall) {
            act(t, s, 2, t.seats[s].chips - toCall);
        } else {
            act(t, s, action == 3 && toCall > 0 ? 0 : 1, 0);
        }
        return true;
    }

    /** The main pot and the side pots: {amount, level the pot starts above}, main pot first. */
    private static List<int[]> pots(Table t) {
        List<int[]> pots = new ArrayList<>();
        int floor = 0;
        while (true) {
            int cap = Integer.MAX_VALUE;
            for (int s = 0; s < SEATS; s++) {
                boolean allIn = t.seats[s] != null && t.seats[s].chips == 0;
                if (!t.folded[s] && allIn && t.committed[s] > floor) {
                    cap = Math.min(cap, t.committed[s]);
                }
            }
            int amount = 0;
            boolean above = false;
            for (int s = 0; s < SEATS; s++) {
                amount += Math.max(0, Math.min(t.committed[s], cap) - floor);
                above |= t.committed[s] > cap;
            }
            pots.add(new int[] {amount, floor});
            if (!above) {
                return pots;
            }
            floor = cap;
        }
    }

    /** A hand's value: its category (0 high card .. 8 straight flush) above five ranks, 4 bits each. */
    private static int evaluate(List<Integer> cards) {
        int best = 0;
        for (int mask = 0; mask < 1 << cards.size(); mask++) {
            if (Integer.bitCount(mask) == 5) {
                List<Integer> five = new ArrayList<>();
                for (int i = 0; i < cards.size(); i++) {
                    if ((mask >> i & 1) != 0) {
                        five.add(cards.get(i));
                    }
                }
                best = Math.max(best, value(five));
            }
        }
        return best;
    }

    private static int value(List<Integer> five) {
        int[] count = new int[15];
        boolean flush = true;
        for (int card : five) {
            count[card & 15]++;
            flush &= card >> 4 == five.get(0) >> 4;
        }
        // The ranks by how often they come, then by height: a full house of 9s and Ks is 9 9 9 K K.
        List<Integer> ranks = new ArrayList<>();
        for (int times = 4; times > 0; times--) {
            for (int rank = 14; rank >= 2; rank--) {
                for (int i = 0; i < times && count[rank] == times; i++) {
                    ranks.add(rank);
                }
            }
        }
        int most = count[ranks.get(0)];
        boolean straight = most == 1 && ranks.get(0) - ranks.get(4) == 4;
        if (most == 1 && ranks.get(0) == 14 && ranks.get(1) == 5) {
            straight = true;
            ranks = List.of(5, 4, 3, 2, 1);
        }
        int category = straight && flush ? 8 : most == 4 ? 7 : most == 3 && count[ranks.get(3)] == 2 ? 6
                : flush ? 5 : straight ? 4 : most == 3 ? 3 : most == 2 && count[ranks.get(2)] == 2 ? 2 : most == 2 ? 1 : 0;
        int value = category;
        for (int rank : ranks) {
            value = value << 4 | rank;
        }
        return value;
    }

    private static int total(Table t) {
        int total = 0;
        for (int c : t.committed) {
            total += c;
        }
        return total;
    }

    private static void writePots(DataOutputStream out, Table t) throws IOException {
        List<int[]> pots = pots(t);
        out.writeByte(pots.size() - 1);
        for (int[] pot : pots) {
            out.writeInt(pot[0]);
        }
    }

    /**
     * Pays the pots, side pots first, each to the best hands among the players still in that put
     * more than its level in (odd chips to the first of them left of the button), then ends the
     * hand: busted players, computer players at a table without them and players standing up at
     * its end leave their seats.
     */
    private void showdown(Table t) throws IOException {
        List<int[]> pots = pots(t);
        int[] hands = new int[SEATS];
        for (int s = 0; s < SEATS; s++) {
            if (!t.folded[s]) {
                List<Integer> cards = new ArrayList<>(t.board);
                cards.add(t.hole[s][0]);
                cards.add(t.hole[s][1]);
                hands[s] = evaluate(cards);
            }
        }
        for (int k = pots.size() - 1; k >= 0; k--) {
            int floor = pots.get(k)[1];
            int amount = pots.get(k)[0];
            int best = -1;
            int contenders = 0;
            for (int s = 0; s < SEATS; s++) {
                if (!t.folded[s] && t.committed[s] > floor) {
                    contenders++;
                    best = Math.max(best, hands[s]);
                }
            }
            if (contenders == 0 && k > 0) {
                pots.get(k - 1)[0] += amount;
                continue;
            }
            boolean[] marks = new boolean[SEATS];
            boolean[] shown = new boolean[SEATS];
            int winners = 0;
            for (int s = 0; s < SEATS; s++) {
                boolean contender = !t.folded[s] && t.committed[s] > floor;
                marks[s] = contender && hands[s] == best;
                shown[s] = marks[s] && contenders == 1 && k > 0 || contenders > 1 && contender;
                winners += marks[s] ? 1 : 0;
            }
            int odd = amount % winners;
            for (int i = 1; i <= SEATS; i++) {
                int s = (t.button + i) % SEATS;
                if (marks[s] && t.seats[s] != null) {
                    t.seats[s].chips += amount / winners + (odd-- > 0 ? 1 : 0);
                }
            }
            // The seats' chips once the pot is paid, and the pots left
            int pot = k;
            broadcast(t, (out, viewer) -> {
                out.writeByte(SHOWDOWN);
                out.writeByte(pot);
                for (int v = 0; v < SEATS; v++) {
                    int s = (v + viewer.base) % SEATS;
                    boolean known = shown[s] || t.seats[s] != null && t.seats[s].session == viewer;
                    out.writeInt(hands[s]);
                    out.writeBoolean(marks[s]);
                    out.writeBoolean(shown[s]);
                    out.writeByte(known ? t.hole[s][0] : -1);
                    out.writeByte(known ? t.hole[s][1] : -1);
                }
                for (int v = 0; v < SEATS; v++) {
                    int s = (v + viewer.base) % SEATS;
                    out.writeInt(t.seats[s] == null ? 0 : t.seats[s].chips);
                }
                out.writeByte(pot);
                for (int i = 0; i <= pot; i++) {
                    out.writeInt(i == pot ? 0 : pots.get(i)[0]);
                }
            });
        }
        t.inHand = false;
        t.actor = -1;
        for (int s = 0; s < SEATS; s++) {
            Seat seat = t.seats[s];
            if (seat != null && (seat.chips == 0 || seat.standAtEnd)) {
                unseat(t, s);
            }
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
            out.writeInt(seated(t));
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
