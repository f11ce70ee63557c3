package com.ralvidor.poker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import cards.Card;
import network2.ServerLink;
import poker.PokerCanvas;
import poker.TableCanvas;

/**
 * The game: one table of six seats, seat 0 the local player. Local play (cash tables and
 * tournaments against computer players) and online play (gameMode 2: the server's table, whose
 * events this thread reads and shows) run on the thread PokerCanvas starts.
 */
public class GameState implements Runnable {
    private static GameState instance;

    /** Tournament stacks at the start, in chips. */
    private static final int STACK = 1000;
    private static final int HANDS_PER_LEVEL = 10;
    private static final int LEVELS_PER_DAY = 4;
    /** Big blinds by level; past the last level they double. */
    private static final int[] BIG_BLINDS = {
        20, 30, 50, 100, 150, 200, 300, 400, 600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000
    };

    // The server's table events (ServerLink.readEvent), after 0 a reply and 1 an error. Seats
    // in them are numbered from the player's own seat, which SHIFT moves to 0.
    private static final int ERROR = 1;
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

    /** Another player's hole card, face down until a showdown shows it. */
    private static final Card FACE_DOWN = new Card(0, 0);

    /**
     * One seat of the table.
     */
    public static class Player {
        public int chips;
        public boolean folded;
        public boolean present;
    }

    public final Player[] players = new Player[6];
    public final Card[][] holeCards = new Card[6][2];
    public final Card[] communityCards = new Card[5];
    public final int[] pots = new int[6];
    public int lastPot;
    public int dealerButton = -1;
    public int smallBlindSeat = -1;
    public int bigBlindSeat = -1;
    public int actingSeat = -1;
    public int gameMode;
    public int tournamentType;
    public boolean connected;
    public boolean localSeated;
    public int maxChips;
    public int finishingPlace = Integer.MAX_VALUE;
    public int lastDay;
    public int firstDay;
    public boolean aiPlayers = true;
    public boolean tableOpen;
    public boolean joined;
    public boolean rebuyAllowed;

    private String[] names = new String[0];
    private final String[] seatNames = new String[6];
    /** Chips each seat has put in during this hand, and during this betting round. */
    final int[] committed = new int[6];
    private final int[] roundBets = new int[6];
    private final int[] startChips = new int[6];
    /** The lower bound of each pot's share of the commitments. */
    private final int[] potLevels = new int[6];
    private final Card[] cards = new Card[52];
    private final Card[] deck = new Card[52];
    private int deckTop;

    private int bigBlind;
    private int ante;
    private int buyIn;
    private int playerCount;
    private int days;
    private int playersLeft;
    private int level;
    private int day;
    private int handsPlayed;
    /** Online: the street being bet, and the player's own chips at the table (pot()). */
    private int street;
    private int stack;

    /** A game is in progress; finished once it has ended and until settle closes it. */
    private boolean inProgress;
    private boolean finished;
    /** The game has not been shown at the table yet. */
    private boolean fresh;
    private boolean running;
    private Thread thread;
    /** The game as it stood before the hand being played, which is what save writes. */
    private byte[] snapshot;
    private TableCanvas table;

    public static final GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private GameState() {
        for (int i = 0; i < 6; i++) {
            players[i] = new Player();
        }
        for (int i = 0; i < 52; i++) {
            cards[i] = new Card(i / 13, 2 + i % 13);
        }
    }

    public final void run() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            thread = Thread.currentThread();
        }
        try {
            if (gameMode == 2) {
                runOnline();
            } else {
                runLocal();
            }
        } catch (InterruptedException ended) {
            // reset() ended the game
        } finally {
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    running = false;
                    thread = null;
                }
            }
        }
    }

    /**
     * Shows the server's table events until reset() ends the game; a table lost to an error is
     * shown and left for the Multiplayer menu.
     */
    private void runOnline() throws InterruptedException {
        table = TableCanvas.getInstance();
        inProgress = connected = true;
        table.showStatus(2);
        ServerLink link = ServerLink.getInstance();
        try {
            while (true) {
                DataInputStream in = link.readEvent();
                check();
                onEvent(link, in.readByte(), in);
            }
        } catch (IOException e) {
            check();
            table.showError(e);
            check();
            PokerCanvas.getInstance().connectionLost();
        }
    }

    private void onEvent(ServerLink link, int kind, DataInputStream in) throws IOException, InterruptedException {
        switch (kind) {
        case ERROR:
            table.showError(new IOException(in.readUTF()));
            break;
        case TABLE:
            rebuyAllowed = in.readBoolean();
            aiPlayers = in.readBoolean();
            break;
        case SEAT: {
            int seat = in.readByte();
            String name = in.readUTF();
            players[seat].present = players[seat].folded = true;
            players[seat].chips = in.readInt();
            holeCards[seat][0] = holeCards[seat][1] = null;
            table.playerJoined(seat, name, in.readByte(), false);
            break;
        }
        case LEFT: {
            int seat = in.readByte();
            players[seat].present = false;
            players[seat].folded = true;
            holeCards[seat][0] = holeCards[seat][1] = null;
            table.playerLeft(seat);
            if (seat == 0 && localSeated) {
                // stood up: the chips left (stack) go to the bankroll at the menu
                localSeated = tableOpen = joined = false;
            }
            break;
        }
        case PICTURE: {
            int seat = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            table.setAvatar(seat, data.length, data);
            break;
        }
        case SHIFT:
            shift(in.readByte());
            break;
        case HAND:
            dealerButton = in.readByte();
            smallBlindSeat = in.readByte();
            bigBlindSeat = in.readByte();
            for (int seat = 0; seat < 6; seat++) {
                players[seat].folded = !in.readBoolean();
                setChips(seat, in.readInt());
                holeCards[seat][0] = holeCards[seat][1] = null;
            }
            for (int i = 0; i < 5; i++) {
                communityCards[i] = null;
            }
            actingSeat = -1;
            readPots(in);
            table.reset();
            break;
        case CARD: {
            int seat = in.readByte();
            int code = in.readByte();
            Card card = code < 0 ? FACE_DOWN : cardOf(code);
            table.animateDeal(seat, card);
            if (seat < 0) {
                int i = 0;
                while (communityCards[i] != null) {
                    i++;
                }
                communityCards[i] = card;
            } else {
                holeCards[seat][holeCards[seat][0] == null ? 0 : 1] = card;
            }
            break;
        }
        case STREET:
            street = in.readByte();
            table.showdownOrEnd(street);
            break;
        case TURN: {
            actingSeat = in.readByte();
            int toCall = in.readInt();
            int minRaise = in.readInt();
            int limit = in.readInt();
            // a player who stood up (tableOpen cleared) is not asked, nor acts once woken
            if (actingSeat == 0 && localSeated && tableOpen) {
                int action = table.requestBet(toCall, minRaise, limit);
                check();
                // -1: an action picked ahead was sent already
                if (action >= 0 && tableOpen) {
                    link.sendBet(street, action, table.getBetAmount());
                }
            } else {
                table.waitForRepaint(0);
            }
            break;
        }
        case ACTED: {
            int seat = in.readByte();
            int action = in.readByte();
            int amount = in.readInt();
            int toCall = in.readInt();
            setChips(seat, in.readInt());
            players[seat].folded = action == 0;
            readPots(in);
            table.setPlayerAction(seat, action, amount, toCall);
            break;
        }
        case SHOWDOWN: {
            int pot = in.readByte();
            int[] hands = new int[6];
            boolean[] marks = new boolean[6];
            boolean[] shown = new boolean[6];
            for (int seat = 0; seat < 6; seat++) {
                hands[seat] = in.readInt();
                marks[seat] = in.readBoolean();
                shown[seat] = in.readBoolean();
                for (int card = 0; card < 2; card++) {
                    int code = in.readByte();
                    if (code >= 0) {
                        holeCards[seat][card] = cardOf(code);
                    }
                }
            }
            actingSeat = -1;
            lastPot = pot;
            // the betting is over: no more actions are picked ahead
            table.showdownOrEnd(4);
            table.showdown(pot, hands, marks, shown);
            for (int seat = 0; seat < 6; seat++) {
                setChips(seat, in.readInt());
            }
            readPots(in);
            break;
        }
        case CHAT_LINE: {
            int seat = in.readByte();
            table.showMessage(seat, in.readUTF());
            break;
        }
        case KICKED:
            table.showKicked(in.readByte());
            break;
        case WAITING:
            table.showWaitingList(in.readInt());
            break;
        case TIMED_OUT:
            table.showTimedOut();
            break;
        }
    }

    /** The deck's card of a code (suit << 4 | rank). */
    private Card cardOf(int code) {
        return cards[(code >> 4) * 13 + (code & 15) - 2];
    }

    /**
     * The player is seated: the seats turn so that the player's own is seat 0.
     */
    private void shift(int shift) {
        localSeated = tableOpen = true;
        Player[] seats = new Player[6];
        Card[][] hands = new Card[6][];
        for (int seat = 0; seat < 6; seat++) {
            seats[(seat - shift + 6) % 6] = players[seat];
            hands[(seat - shift + 6) % 6] = holeCards[seat];
        }
        System.arraycopy(seats, 0, players, 0, 6);
        System.arraycopy(hands, 0, holeCards, 0, 6);
        dealerButton = dealerButton < 0 ? -1 : (dealerButton - shift + 6) % 6;
        smallBlindSeat = smallBlindSeat < 0 ? -1 : (smallBlindSeat - shift + 6) % 6;
        bigBlindSeat = bigBlindSeat < 0 ? -1 : (bigBlindSeat - shift + 6) % 6;
        actingSeat = -1;
        table.shiftSeats(shift);
    }

    /** A seat's chips; while seated, the player's own stack follows seat 0's. */
    private void setChips(int seat, int chips) {
        if (seat == 0 && localSeated) {
            stack += chips - players[0].chips;
        }
        players[seat].chips = chips;
    }

    private void readPots(DataInputStream in) throws IOException {
        lastPot = in.readByte();
        for (int k = 0; k < 6; k++) {
            pots[k] = k <= lastPot ? in.readInt() : 0;
        }
    }

    private void runLocal() throws InterruptedException {
        table = TableCanvas.getInstance();
        connected = true;
        if (fresh) {
            table.showStatus(gameMode);
            table.setTournamentMode(gameMode == 1);
            for (int seat = 1; seat < 6; seat++) {
                seatPlayer(seat, gameMode == 1 ? STACK : buyIn);
            }
            fresh = false;
        } else {
            // resumed after a restart: the names go to the table again (it picks the avatars anew)
            for (int seat = 1; seat < 6; seat++) {
                if (players[seat].present) {
                    table.playerJoined(seat, seatNames[seat], 5, false);
                }
            }
        }
        if (gameMode == 1) {
            table.showDay(day, days);
            table.showLevelInfo(level, bigBlind >> 1, bigBlind, ante);
        }
        while (true) {
            if (gameMode == 1) {
                table.setPlayersLeft(playersLeft);
            }
            playHand();
            int place = gameMode == 1 ? endTournamentHand() : endCashHand();
            if (place >= 0) {
                finish(place);
                return;
            }
        }
    }

    /**
     * Busted computer seats are refilled. Returns 0 when the game is over for the player (out of
     * chips, or more than maxChips), else -1.
     */
    private int endCashHand() {
        if (players[0].chips == 0 || players[0].chips > maxChips) {
            return 0;
        }
        for (int seat = 1; seat < 6; seat++) {
            if (players[seat].chips == 0) {
                seatPlayer(seat, buyIn);
            }
        }
        return -1;
    }

    /**
     * Counts the players busted in this hand and at the other tables, refills empty seats from
     * the other tables while any are left there and raises the level. Returns the player's place
     * once it is decided, else -1.
     */
    private int endTournamentHand() throws InterruptedException {
        int place = place(startChips, playersLeft);
        for (int seat = 0; seat < 6; seat++) {
            if (players[seat].present && players[seat].chips == 0) {
                players[seat].present = false;
                playersLeft--;
            }
        }
        if (place > 0) {
            return place;
        }
        if (playersLeft == 1) {
            return 1;
        }
        int others = playersLeft - seated();
        for (int seat = 1; seat < 6 && others > 0; seat++) {
            if (!players[seat].present) {
                seatPlayer(seat, STACK * playerCount / playersLeft);
                others--;
            }
        }
        // A player at the other tables busts with a chance of the big blind against the average
        // stack (per mille, at most a fifth).
        int average = STACK * playerCount / playersLeft;
        int chance = bigBlind * 5 >= average ? 200 : bigBlind * 1000 / average;
        int busts = (others * chance + CardUtils.random(1000)) / 1000;
        playersLeft -= busts < others ? busts : others;
        handsPlayed++;
        if (handsPlayed % HANDS_PER_LEVEL == 0) {
            setLevel(level + 1);
            int newDay = 1 + (level - 1) / LEVELS_PER_DAY;
            if (newDay > day && newDay <= days) {
                day = newDay;
                lastDay = day;
                table.showDay(day, days);
            }
            table.showLevelInfo(level, bigBlind >> 1, bigBlind, ante);
        }
        return -1;
    }

    /**
     * The local player's place if busted in this hand, else 0: of the players busted in the same
     * hand, the one who began it with more chips finishes higher.
     */
    final int place(int[] startChips, int left) {
        if (players[0].chips > 0) {
            return 0;
        }
        int busted = 0;
        int better = 0;
        for (int seat = 0; seat < 6; seat++) {
            if (players[seat].present && players[seat].chips == 0) {
                busted++;
                if (startChips[seat] > startChips[0]) {
                    better++;
                }
            }
        }
        return left - busted + 1 + better;
    }

    private void finish(int place) {
        if (gameMode == 1) {
            finishingPlace = place;
            firstDay = 1;
            lastDay = day;
        }
        finished = true;
        running = false;
        actingSeat = -1;
        PokerCanvas.getInstance().finishGame(place);
    }

    private void playHand() throws InterruptedException {
        check();
        takeSnapshot();
        for (int seat = 0; seat < 6; seat++) {
            players[seat].folded = !players[seat].present;
            startChips[seat] = players[seat].chips;
            committed[seat] = 0;
            roundBets[seat] = 0;
            holeCards[seat][0] = holeCards[seat][1] = null;
        }
        for (int i = 0; i < 5; i++) {
            communityCards[i] = null;
        }
        actingSeat = -1;
        moveButton();
        computePots();
        table.reset();
        System.arraycopy(cards, 0, deck, 0, 52);
        for (int i = 51; i > 0; i--) {
            int j = CardUtils.random(i + 1);
            Card card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        deckTop = 0;
        for (int seat = 0; seat < 6; seat++) {
            if (!players[seat].folded && ante > 0) {
                put(seat, ante);
                roundBets[seat] = 0;
            }
        }
        put(smallBlindSeat, bigBlind >> 1);
        put(bigBlindSeat, bigBlind);
        computePots();
        for (int card = 0; card < 2; card++) {
            for (int i = 1; i <= 6; i++) {
                int seat = (dealerButton + i) % 6;
                if (!players[seat].folded) {
                    table.animateDeal(seat, deck[deckTop]);
                    holeCards[seat][card] = deck[deckTop++];
                }
            }
        }
        for (int street = 0; street < 4 && inHand() > 1; street++) {
            table.showdownOrEnd(street);
            if (street > 0) {
                for (int seat = 0; seat < 6; seat++) {
                    roundBets[seat] = 0;
                }
                for (int i = street == 1 ? 0 : street + 1; i < street + 2; i++) {
                    table.animateDeal(-1, deck[deckTop]);
                    communityCards[i] = deck[deckTop++];
                }
            }
            bettingRound(street);
        }
        actingSeat = -1;
        showdown();
    }

    /**
     * One betting round: from the left of the big blind before the flop, of the button after it,
     * until everyone able to act has acted and matched the highest bet, or one player is left.
     */
    private void bettingRound(int street) throws InterruptedException {
        int seat = nextSeat(street == 0 ? bigBlindSeat : dealerButton);
        int currentBet = street == 0 ? bigBlind : 0;
        int minRaise = bigBlind;
        int raises = 0;
        boolean[] acted = new boolean[6];
        while (inHand() > 1) {
            boolean pending = false;
            int actors = 0;
            for (int i = 0; i < 6; i++) {
                if (canAct(i)) {
                    actors++;
                    pending |= !acted[i] || roundBets[i] < currentBet;
                }
            }
            if (!pending) {
                return;
            }
            if (canAct(seat) && (!acted[seat] || roundBets[seat] < currentBet)) {
                int toCall = currentBet - roundBets[seat];
                acted[seat] = true;
                if (actors > 1 || toCall > 0) {
                    check();
                    actingSeat = seat;
                    int raise = seat == 0 ? askPlayer(toCall, minRaise) : decide(seat, toCall, minRaise, raises);
                    if (raise < 0) {
                        players[seat].folded = true;
                        computePots();
                        table.setPlayerAction(seat, 0, 0, toCall);
                    } else {
                        put(seat, toCall + raise);
                        computePots();
                        if (roundBets[seat] > currentBet) {
                            if (roundBets[seat] - currentBet > minRaise) {
                                minRaise = roundBets[seat] - currentBet;
                            }
                            currentBet = roundBets[seat];
                            raises++;
                            table.setPlayerAction(seat, 2, currentBet, toCall);
                        } else {
                            table.setPlayerAction(seat, 1, toCall, toCall);
                        }
                    }
                }
            }
            seat = (seat + 1) % 6;
        }
    }

    private int askPlayer(int toCall, int minRaise) throws InterruptedException {
        int action = table.requestBet(toCall, minRaise, totalPot() + toCall);
        check();
        if (action == 0) {
            return -1;
        }
        return action == 2 ? table.getBetAmount() : 0;
    }

    /**
     * A computer player's move from its hand's strength and the price of a call: -1 folds, 0
     * checks or calls, more raises by that much beyond the call.
     */
    private int decide(int seat, int toCall, int minRaise, int raises) {
        int chips = players[seat].chips;
        int pot = totalPot();
        int strength = strength(seat);
        int chance = CardUtils.random(100);
        if (raises < 3 && chips > toCall && (strength >= 85 || strength >= 70 && chance < 60 || chance < 3)) {
            int raise = pot * (strength - 40) / 60;
            raise = raise < minRaise ? minRaise : raise;
            return raise < chips - toCall ? raise : chips - toCall;
        }
        if (toCall == 0 || strength >= 70 || toCall * 100 / (pot + toCall) <= strength - 30) {
            return 0;
        }
        return -1;
    }

    /**
     * 0..100: before the flop from the hole cards' ranks, pair and suit; after it from the
     * category of the best hand, low when the hole cards do not improve on the board.
     */
    final int strength(int seat) {
        int high = holeCards[seat][0].getRank();
        int low = holeCards[seat][1].getRank();
        if (low > high) {
            low = high;
            high = holeCards[seat][1].getRank();
        }
        if (communityCards[0] == null) {
            if (high == low) {
                return 50 + 3 * high;
            }
            int gap = high - low - 1;
            return (high + low) * 5 / 2 - 2 * gap
                    + ((holeCards[seat][0].getCode() ^ holeCards[seat][1].getCode()) >> 4 == 0 ? 5 : 0);
        }
        int value = CardUtils.evaluate(sevenCards(seat));
        int category = value >> 20;
        if (category <= CardUtils.evaluate(communityCards) >> 20) {
            return 20 + high;
        }
        int strength = 40 + 12 * category + (category == CardUtils.PAIR ? (value >> 16 & 15) - 8 : 0);
        return strength < 100 ? strength : 100;
    }

    /** The board and a seat's hole cards, the cards its hand is made of. */
    private Card[] sevenCards(int seat) {
        Card[] cards = new Card[7];
        System.arraycopy(communityCards, 0, cards, 0, 5);
        cards[5] = holeCards[seat][0];
        cards[6] = holeCards[seat][1];
        return cards;
    }

    /**
     * Pays the pots, side pots first: each to the best hand among the seats still in that
     * contributed to it, shown at the table.
     */
    private void showdown() throws InterruptedException {
        computePots();
        int[] hands = new int[6];
        for (int seat = 0; seat < 6; seat++) {
            if (!players[seat].folded) {
                hands[seat] = CardUtils.evaluate(sevenCards(seat));
            }
        }
        for (int k = lastPot; k >= 0; k--) {
            check();
            boolean[] marks = new boolean[6];
            boolean[] shown = new boolean[6];
            int contenders = splitPot(k, hands, marks);
            for (int seat = 0; seat < 6; seat++) {
                shown[seat] = marks[seat] && contenders == 1 && k > 0
                        || contenders > 1 && !players[seat].folded && committed[seat] > potLevels[k];
            }
            lastPot = k;
            table.showdown(k, hands, marks, shown);
            payPot(k, marks);
        }
        lastPot = 0;
    }

    /**
     * Marks the winners of pot k among the seats still in that put more than its lower level in,
     * and returns how many such seats there are. A pot nobody still in reached goes to the pot
     * below it.
     */
    final int splitPot(int k, int[] hands, boolean[] marks) {
        int best = -1;
        int contenders = 0;
        for (int seat = 0; seat < 6; seat++) {
            if (!players[seat].folded && committed[seat] > potLevels[k]) {
                contenders++;
                best = hands[seat] > best ? hands[seat] : best;
            }
        }
        for (int seat = 0; seat < 6; seat++) {
            marks[seat] = !players[seat].folded && committed[seat] > potLevels[k] && hands[seat] == best;
        }
        if (contenders == 0 && k > 0) {
            pots[k - 1] += pots[k];
            pots[k] = 0;
        }
        return contenders;
    }

    /**
     * Shares pot k among the marked seats; odd chips go to the first of them left of the button.
     */
    final void payPot(int k, boolean[] marks) {
        int winners = 0;
        for (int seat = 0; seat < 6; seat++) {
            winners += marks[seat] ? 1 : 0;
        }
        if (winners > 0) {
            int odd = pots[k] % winners;
            for (int i = 1; i <= 6; i++) {
                int seat = (dealerButton + i) % 6;
                if (marks[seat]) {
                    players[seat].chips += pots[k] / winners + (odd-- > 0 ? 1 : 0);
                }
            }
            pots[k] = 0;
        }
    }

    /**
     * The main pot and side pots from what each seat has put in: a new pot starts above each
     * amount a player still in has gone all in for, where others put in more.
     */
    final void computePots() {
        int k = 0;
        int floor = 0;
        for (int i = 0; i < 6; i++) {
            pots[i] = 0;
        }
        while (true) {
            int cap = Integer.MAX_VALUE;
            for (int seat = 0; seat < 6; seat++) {
                if (!players[seat].folded && players[seat].chips == 0 && committed[seat] > floor
                        && committed[seat] < cap) {
                    cap = committed[seat];
                }
            }
            boolean above = false;
            potLevels[k] = floor;
            for (int seat = 0; seat < 6; seat++) {
                if (committed[seat] > floor) {
                    pots[k] += (committed[seat] < cap ? committed[seat] : cap) - floor;
                    above |= committed[seat] > cap;
                }
            }
            if (!above) {
                break;
            }
            floor = cap;
            k++;
        }
        lastPot = k;
    }

    /**
     * Moves the dealer button to the next seat in play; the blinds follow it (heads up the button
     * posts the small blind).
     */
    final void moveButton() {
        dealerButton = nextSeat(dealerButton);
        smallBlindSeat = nextSeat(nextSeat(dealerButton)) == dealerButton ? dealerButton : nextSeat(dealerButton);
        bigBlindSeat = nextSeat(smallBlindSeat);
    }

    /** The next seat after this one that is in play (present with chips, and not folded). */
    private int nextSeat(int seat) {
        for (int i = 1; i <= 6; i++) {
            int next = (seat + i + 6) % 6;
            if (players[next].present && !players[next].folded && players[next].chips > 0) {
                return next;
            }
        }
        return seat;
    }

    private void put(int seat, int amount) {
        amount = amount < players[seat].chips ? amount : players[seat].chips;
        players[seat].chips -= amount;
        committed[seat] += amount;
        roundBets[seat] += amount;
    }

    private boolean canAct(int seat) {
        return players[seat].present && !players[seat].folded && players[seat].chips > 0;
    }

    private int inHand() {
        int count = 0;
        for (int seat = 0; seat < 6; seat++) {
            count += players[seat].present && !players[seat].folded ? 1 : 0;
        }
        return count;
    }

    private int seated() {
        int count = 0;
        for (int seat = 0; seat < 6; seat++) {
            count += players[seat].present ? 1 : 0;
        }
        return count;
    }

    private int totalPot() {
        int total = 0;
        for (int k = 0; k <= lastPot; k++) {
            total += pots[k];
        }
        return total;
    }

    /** Seats a computer player, named from the list, with these chips. */
    private void seatPlayer(int seat, int chips) {
        players[seat].present = true;
        players[seat].folded = false;
        players[seat].chips = chips;
        seatNames[seat] = null;
        if (names.length > 0) {
            int pick = CardUtils.random(names.length);
            for (int tries = 0, other = 1; other < 6 && tries < names.length; other++) {
                if (names[pick].equals(seatNames[other])) {
                    pick = (pick + 1) % names.length;
                    tries++;
                    other = 0;
                }
            }
            seatNames[seat] = names[pick];
        }
        table.playerJoined(seat, seatNames[seat], 5, false);
    }

    private void setLevel(int level) {
        this.level = level;
        bigBlind = BIG_BLINDS[(level < BIG_BLINDS.length ? level : BIG_BLINDS.length) - 1];
        for (int i = BIG_BLINDS.length; i < level && bigBlind < 1 << 28; i++) {
            bigBlind <<= 1;
        }
        ante = level < 4 ? 0 : bigBlind / 10;
    }

    private void check() throws InterruptedException {
        if (!running) {
            throw new InterruptedException();
        }
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * True while no game is in progress.
     */
    public final boolean isIdle() {
        return !inProgress;
    }

    /**
     * The player's chips at the table; online they are kept apart from seat 0, which is another
     * player's while the player only watches.
     */
    public final int pot() {
        return gameMode == 2 ? stack : players[0].chips;
    }

    public final void setPot(int chips) {
        if (gameMode == 2) {
            stack = chips;
        } else {
            players[0].chips = chips;
        }
    }

    public final void startCashGame(int minBuyIn, int maxBuyIn, int defaultBuyIn, int bigBlind) {
        newGame(0);
        buyIn = defaultBuyIn;
        this.bigBlind = bigBlind;
        // More than the buy-in of the next stakes' table sends the player there.
        maxChips = maxBuyIn << 1;
    }

    public final void startTournament(int playerCount, int days) {
        newGame(1);
        tournamentType = days;
        this.playerCount = playersLeft = playerCount;
        this.days = days;
        day = 1;
        handsPlayed = 0;
        setLevel(1);
        players[0].chips = STACK;
    }

    private void newGame(int mode) {
        reset();
        gameMode = mode;
        inProgress = true;
        fresh = true;
        firstDay = lastDay = 1;
        players[0].present = true;
        dealerButton = CardUtils.random(6);
    }

    /**
     * Readies an online table of this big blind (the server deals it); any game is ended.
     */
    public final void setBigBlind(int bigBlind) {
        reset();
        gameMode = 2;
        this.bigBlind = bigBlind;
    }

    /**
     * Ends any game: a game thread waiting for the player's move gets out through requestBet's
     * InterruptedException, one reading the server's table events through the end of its read,
     * and is waited for.
     */
    public final void reset() {
        Thread old;
        synchronized (this) {
            running = false;
            old = thread;
            thread = null;
        }
        TableCanvas.getInstance().wakeUp();
        if (gameMode == 2) {
            ServerLink.getInstance().leaveTable();
        }
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join(5000);
            } catch (InterruptedException ignore) {
            }
        }
        inProgress = finished = fresh = connected = false;
        localSeated = tableOpen = joined = rebuyAllowed = false;
        stack = 0;
        snapshot = null;
        finishingPlace = Integer.MAX_VALUE;
        ante = tournamentType = 0;
        dealerButton = smallBlindSeat = bigBlindSeat = actingSeat = -1;
        for (int seat = 0; seat < 6; seat++) {
            players[seat].present = players[seat].folded = false;
            players[seat].chips = committed[seat] = 0;
            holeCards[seat][0] = holeCards[seat][1] = null;
            pots[seat] = 0;
        }
        for (int i = 0; i < 5; i++) {
            communityCards[i] = null;
        }
        lastPot = 0;
    }

    /**
     * Closes a game that has ended; one still in play is kept.
     */
    public final void settle() {
        if (finished) {
            finished = inProgress = connected = false;
            snapshot = null;
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        byte[] data;
        synchronized (this) {
            data = snapshot;
        }
        // an online table is not kept: the server's game goes on without the player
        boolean kept = inProgress && !finished && gameMode != 2;
        out.writeBoolean(kept);
        if (kept) {
            if (data == null) {
                write(out);
            } else {
                out.write(data);
            }
        }
    }

    private void takeSnapshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException ignore) {
        }
        synchronized (this) {
            snapshot = bytes.toByteArray();
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeBoolean(fresh);
        out.writeInt(gameMode);
        out.writeInt(tournamentType);
        out.writeInt(bigBlind);
        out.writeInt(buyIn);
        out.writeInt(maxChips);
        out.writeInt(dealerButton);
        for (int seat = 0; seat < 6; seat++) {
            out.writeBoolean(players[seat].present);
            out.writeInt(players[seat].chips);
            out.writeUTF(seatNames[seat] == null ? "" : seatNames[seat]);
        }
        out.writeInt(playerCount);
        out.writeInt(days);
        out.writeInt(playersLeft);
        out.writeInt(level);
        out.writeInt(day);
        out.writeInt(handsPlayed);
        TableCanvas.getInstance().saveState(out);
    }

    public final void load(DataInputStream in, int version) throws IOException {
        reset();
        if (in.readBoolean()) {
            boolean unseated = in.readBoolean();
            gameMode = in.readInt();
            tournamentType = in.readInt();
            bigBlind = in.readInt();
            buyIn = in.readInt();
            maxChips = in.readInt();
            dealerButton = in.readInt();
            for (int seat = 0; seat < 6; seat++) {
                players[seat].present = in.readBoolean();
                players[seat].chips = in.readInt();
                seatNames[seat] = in.readUTF();
            }
            playerCount = in.readInt();
            days = in.readInt();
            playersLeft = in.readInt();
            if (gameMode == 1) {
                setLevel(in.readInt());
            } else {
                in.readInt();
            }
            day = in.readInt();
            handsPlayed = in.readInt();
            firstDay = 1;
            lastDay = day;
            TableCanvas.getInstance().loadState(in);
            fresh = unseated;
            inProgress = true;
        }
    }

    /**
     * Loads the computer players' names, a name a line, from the resource /names.
     */
    public final void load() {
        Vector list = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream("/names");
            for (int c = in.read(); c != -1; c = in.read()) {
                line.append((char) c);
            }
            in.close();
        } catch (IOException ignore) {
        }
        String text = line.append('\n').toString();
        for (int start = 0, i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                if (i > start) {
                    list.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        names = new String[list.size()];
        list.copyInto(names);
    }
}
