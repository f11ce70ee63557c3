/*
 * Draws a six-seat poker table on a MIDP canvas and turns game events into on-screen text, short
 * animations and blocking pauses. Game code calls the public show, set and animate methods on its
 * own thread. Each one fills the per-seat arrays or the popup lines, then calls waitForRepaint,
 * which paints and waits on this object's monitor until a timeout, wakeUp or a key release.
 * requestBet blocks the same way until the local player confirms with FIRE, while keyPressed and
 * keyReleased, on the UI thread, move actionState and the bet slider. A worker thread started by
 * the constructor waits on workLock and runs network and menu commands queued by signalWorker.
 * Seat 0 is drawn at the bottom centre, and seats 1 to 5 take equal columns across the top.
 */
package poker;

import cards.Card;
import com.ralvidor.poker.CardUtils;
import com.ralvidor.poker.GameState;
import intro.TextField;
import intro.TextRenderer;
import network2.ServerLink;
import ui.GameScreen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableCanvas extends GameScreen implements Runnable {
    /**
     * Indexed by playerTags and drawn under each remote avatar in gameMode 2. Index 5 is the empty
     * label that clearState gives every seat, so a tag must stay within 0 to 5.
     */
    private static final String[] tagLabels = { "VB", "B", "AV", "G", "VG", "" };

    /**
     * Created when the class initialises, so the worker thread has started and the images have
     * loaded before getInstance first returns.
     */
    private static TableCanvas instance = new TableCanvas();

    /**
     * display, state and pokerCanvas stay null until setDisplay runs, and many of the public
     * methods below dereference them.
     */
    private Display display;
    private GameState state;
    private PokerCanvas pokerCanvas;

    /**
     * Holds the plain table between frames, as drawTable leaves it. During an animation it briefly
     * holds a full painted frame, so paint can restore just the clipped area around the moving
     * object.
     */
    private Image backBuffer;

    /**
     * Switches paint to the clipped path, which only redraws the moving card or chip stack.
     */
    private boolean animating = false;
    private Graphics backGraphics;

    private Image tableImage;
    private Image waitingImage;
    private Image avatarSprites;
    private Image cardSprites;
    private Image cardBackImage;
    private Image dealerImage;
    private Image trophyImage;
    private Image cashImage;
    private Image tournamentImage;
    private Image smallBlindImage;
    private Image bigBlindImage;

    /**
     * Font handles from Sprites.loadFont, passed as ints to TextRenderer. plainFont is used for
     * wrapped chat messages, and moneyFont for the player's own chips and the action box.
     */
    private int plainFont;
    private int font;
    private int titleFont;
    private int bodyFont;
    private int moneyFont;

    private int screenWidth;
    private int screenHeight;

    /**
     * avatarX is the avatar's left offset inside a seat column. avatarY leaves one text line plus
     * a margin for the name above it.
     */
    private int avatarX;
    private int avatarY;
    private int avatarWidth;
    private int avatarHeight;
    private int lineHeight;

    /**
     * Layout values set once in loadImages from the screen and sprite sizes. popupY is the top of
     * the message popup, and boardX/boardY is where the first community card goes.
     */
    private int seatHalf;
    private int seatWidth;
    private int cardWidth;
    private int cardHeight;
    private int cardXOffset;
    private int betXOffset;
    private int popupY;
    private int boardY;
    private int boardX;
    private int dealerSize;
    /**
     * Positions of the animated object in 8-bit fixed point, so 256 is one pixel. curX/curY is
     * where it is now and fromX/fromY is where the previous frame drew it; paint clips to cover
     * both.
     */
    private int fromX;
    private int fromY;
    private int curX;
    private int curY;

    /**
     * Tell paint which object the animation path draws: a card back while dealing, or pot 0's chip
     * stack while winnerAnimating.
     */
    private boolean dealingCard = false;
    private boolean winnerAnimating = false;

    /**
     * Public so they can be set from outside the class. turbo and animationsEnabled cut what is
     * shown, and autoAct decides whether playerJoined requests avatars from the server.
     */
    public boolean animationsEnabled = true;
    public boolean turbo = false;
    public boolean autoAct = true;
    public boolean colourCards = false;
    StringBuffer textBuffer = new StringBuffer();

    /**
     * Per-seat display data indexed 0 to 5, with seat 0 being the local player. shiftSeats rotates
     * all of these arrays together.
     */
    private String[] playerNames = new String[6];
    private int[] playerAvatars = new int[6];
    private int[] playerTags = new int[6];
    private String[] playerActions = new String[6];
    private String[] playerBets = new String[6];
    /**
     * Public so sit-out state can be set from outside. updateWaiting counts a present seat as
     * active only when its entry is false.
     */
    public boolean[] playerSitOut = new boolean[6];
    private Image[] playerImages = new Image[6];

    /**
     * Parallel arrays: line m is drawn with font m. messageCount says how many lines are shown,
     * and zero hides the popup. showMessage and showError can replace these arrays with larger
     * ones.
     */
    private String[] messageLines = new String[4];
    private int[] messageFonts = new int[4];
    /**
     * The seat the popup points to, or -1 for plain centred lines with no box.
     */
    private int highlightSeatIndex = -1;
    private int messageCount;

    /**
     * Built in loadImages. It shows and edits the raise amount while actionState is 2.
     */
    private BetSlider betSlider;
    /**
     * While acting: 0 fold, 1 check or call, 2 slider bet, 3 pot bet, 4 all in. When choosing
     * ahead of the player's turn, the box uses 3 to 6, which paint labels Check/Fold, Check, Call
     * Any and All In!. requestBet also returns -1 through it.
     */
    private int actionState;
    /**
     * minBet is the amount to call, capped at the player's chips. betLimit is the limit argument
     * of requestBet and caps the pot bet.
     */
    private int minBet;
    private int betLimit;

    /**
     * -1 with no hand in play, 0 to 3 for the betting rounds, and 4 at showdown. Both paint and
     * updateActionState branch on it.
     */
    private int street = -1;
    /**
     * True while requestBet waits for the local decision. Keys then edit the live action instead
     * of a pre-selection.
     */
    private boolean acting = false;
    /**
     * Replaced by the caller's arrays in showdown. winners chooses whose hole cards are shown face
     * up, and winnerMarks chooses who gets the highlight and the Winner label.
     */
    private boolean[] winners = new boolean[6];
    private boolean[] winnerMarks = new boolean[6];
    private boolean multipleWinners;

    /**
     * Shown only in the gameMode 1 header, and playersLeft appears only when it is above 6.
     */
    private int playersLeft = 0;
    private int dayNumber = 0;
    private int totalDays = 0;
    /**
     * While true, waitForRepaint paints even when disconnected, and paint shows the trophy instead
     * of the table.
     */
    private boolean showingPlace = false;

    /**
     * While one of these fields is open, keys go to it first. '*' and '#' toggle them in
     * keyReleased.
     */
    private boolean chatInputOpen = false;
    private TextField chatInput;
    private boolean betInputOpen = false;
    private TextField betInput;
    /**
     * Hides cards, dealer and blind markers, the board and the pots while the out message waits
     * for a key.
     */
    private boolean showingOut = false;
    /**
     * Resource id passed to Sprites.load for the card back image.
     */
    public int cardBack = 10;

    private boolean tournament = false;
    private boolean needsSeatRefresh = true;
    private boolean waitingForStart = true;
    /**
     * Set by clearState and cleared by animateDeal. While it is set, join and leave popups are
     * skipped.
     */
    private boolean awaitingDeal = false;

    /**
     * Updated only for seats above 0, by setLastActingSeat.
     */
    private int lastActingSeat = 1;
    /**
     * Added to remote-seat x coordinates in paint. This class never assigns it after
     * initialisation, so it stays 0.
     */
    private int seatOffset = 0;

    // Work queue
    private final Object workLock = new Object();
    /**
     * Single-slot command for the worker: 1 refresh, 2 help, 3 send chat, 4 send the pending
     * action, 0 idle. It is written and read only under workLock.
     */
    private int workCommand;

    /**
     * The pre-selected action, copied from actionState on the confirming FIRE, or -1 when there is
     * none.
     */
    private byte pendingAction = -1;
    /**
     * Set by the first FIRE of a pre-selection; the second FIRE commits it.
     */
    private boolean confirmPending = false;
    /**
     * Whether a pre-selection may be made now. updateActionState recomputes it, and requestBet
     * clears it on entry.
     */
    private boolean canAct = false;
    /**
     * While set, waitForRepaint paints even when disconnected, and any key release wakes the
     * waiting thread.
     */
    private boolean gameOver = false;
    // Guards flushGraphics against re-entrant calls.
    private boolean repainting = false;

    // Repaints synchronously unless a repaint is already in progress.
    public final void flushGraphics() {
        if (repainting) {
            return;
        }
        // The flag stops a nested call from re-entering. serviceRepaints returns only after the
        // queued paint has run, so the frame is on screen when this method returns.
        repainting = true;
        repaint();
        serviceRepaints();
        repainting = false;
    }

    public static final TableCanvas getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance is the only one.
     */
    private TableCanvas() {
        // The worker does nothing but wait on workLock until signalWorker is called. The commands
        // it runs need pokerCanvas, which only setDisplay supplies.
        new Thread(this).start();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // For example, a 240-pixel-wide screen gives 48-pixel seat columns and a seatHalf of 24.
        seatWidth = screenWidth / 5;
        seatHalf = seatWidth >> 1;
        // Must come after the seat sizes, because loadImages derives avatarX and the card offsets
        // from seatWidth.
        loadImages();
    }

    /**
     * Resets table state for a new session or a restored game. playerAvatars, playerSitOut,
     * actionState and the winner arrays keep their values. Setting awaitingDeal silences join and
     * leave popups until animateDeal clears it.
     */
    private void clearState() {
        street = -1;
        tournament = false;
        animating = false;
        highlightSeatIndex = -1;
        messageCount = 0;
        acting = false;
        gameOver = false;
        int i = 0;
        do {
            playerActions[i] = null;
            playerBets[i] = null;
            playerNames[i] = null;
            // 5 selects the empty entry of tagLabels.
            playerTags[i] = 5;
            playerImages[i] = null;
            i++;
        } while (i < 6);
        playersLeft = 0;
        dayNumber = 0;
        totalDays = 0;
        needsSeatRefresh = true;
        waitingForStart = true;
        awaitingDeal = true;
        lastActingSeat = 1;
    }

    /**
     * Sprite ids and font arguments are passed straight through to Sprites. An IOException at any
     * step ends the method quietly and leaves the later fields at their previous values.
     */
    public final void loadImages() {
        try {
            avatarSprites = Sprites.load(8);
            tableImage = Sprites.load(5);
            dealerImage = Sprites.load(7);
            trophyImage = Sprites.load(9);
            cashImage = Sprites.load(17);
            waitingImage = Sprites.load(21);
            smallBlindImage = Sprites.load(23);
            bigBlindImage = Sprites.load(22);

            // On the first call cardSprites is null, so setColourCards loads the sheet even though
            // colourCards is unchanged. The sheet must be loaded here because its size is read
            // below.
            setColourCards(colourCards);
            setCardBack(cardBack);

            font = Sprites.loadFont(5, -2, 0);
            titleFont = Sprites.loadFont(2, -5, 0);
            bodyFont = Sprites.loadFont(6, -5, 0);
            moneyFont = Sprites.loadFont(7, 0, 0);
            plainFont = Sprites.loadFont(0, 0, 0);
            betSlider = new BetSlider(this, moneyFont);
            // The avatar sheet is read as a 3 by 3 grid of tiles. This matches the indices 0 to 8
            // that assignAvatar hands out and the tile arithmetic in paint.
            avatarWidth = avatarSprites.getWidth() / 3;
            avatarHeight = avatarSprites.getHeight() / 3;

            lineHeight = TextRenderer.fontHeight(font);

            // Shift binds looser than minus, so this centres the avatar in its column: seatWidth
            // 48 and avatarWidth 30 give 9.
            avatarX = seatWidth - avatarWidth >> 1;
            avatarY = lineHeight + 6;

            // The card sheet has 13 rank columns and 4 suit rows, which is how drawCard indexes
            // it.
            cardHeight = cardSprites.getHeight() / 4;
            cardWidth = cardSprites.getWidth() / 13;
            // cardXOffset centres two backs overlapped by a quarter card, 1.25 card widths in all.
            // betXOffset centres two faces overlapped by half a card, 1.5 widths. With seatWidth
            // 48 and cardWidth 20 they are 11 and 9.
            cardXOffset = seatWidth - (cardWidth + (cardWidth >> 2)) >> 1;
            betXOffset = seatWidth - (cardWidth + (cardWidth >> 1)) >> 1;

            // Places the popup below the top seats: four text rows, the avatar, one card height
            // and 24 pixels of margin.
            popupY = (lineHeight << 2) + 24 + cardHeight + avatarHeight;
            // The dealer sheet is a 3 by 3 grid of square tiles. drawChips uses tiles 0 to 7 as
            // chip denominations, and paint uses tile 8 as the dealer button.
            dealerSize = dealerImage.getWidth() / 3;
            boardY = (screenHeight >> 1) + cardHeight;
            // Five cards spaced half a card apart span three card widths, so the board ends at the
            // screen centre, where pot 0's chips are drawn.
            boardX = (screenWidth >> 1) - cardWidth * 3;

            // Both fields sit on the bottom text row. The bet field uses TextField.NUMBERS, and
            // commitBet parses its text as an int.
            chatInput = new TextField("",
                    256,
                    screenWidth >> 2,
                    screenHeight - lineHeight - 6,
                    screenWidth >> 1,
                    lineHeight + 2,
                    font,
                    1);
            chatInput.setCaret(0);
            betInput = new TextField("",
                    9,
                    screenWidth >> 1,
                    screenHeight - lineHeight - 6,
                    screenWidth >> 2,
                    lineHeight + 2,
                    font,
                    TextField.NUMBERS);
            betInput.setCaret(0);

            // Only the first call creates the buffer, so a later call to this public method keeps
            // drawing into the same image.
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
                drawTable();
            }
        } catch (IOException e) {
        }
    }

    /**
     * The back buffer holds only the table and the cash or tournament corner image, anchored
     * bottom-left. All other content is painted over it each frame.
     */
    private void drawTable() {
        // Paints over whatever the buffer held. This is how animateTo discards a baked frame and
        // setTournamentMode swaps the corner image.
        backGraphics.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(
                tournament ? tournamentImage : cashImage,
                0,
                screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Must run before the table is used, because showStatus, shiftSeats, paint and the key
     * handlers dereference display, state or pokerCanvas.
     */
    public final void setDisplay(Display display) {
        this.display = display;
        state = GameState.getInstance();
        pokerCanvas = PokerCanvas.getInstance();
    }

    /**
     * The card back is itself the resource id. On failure it reverts to 10, but the
     * previously loaded back image stays.
     */
    public final void setCardBack(int cardBack) {
        this.cardBack = cardBack;
        try {
            cardBackImage = Sprites.load(this.cardBack);
        } catch (IOException e) {
            this.cardBack = 10;
        }
    }

    /**
     * Loads sheet 24 for colour and 6 otherwise, but only when the choice changes or no sheet
     * exists yet. If loading fails, the old sheet stays while colourCards already holds the new
     * choice.
     */
    public final void setColourCards(boolean colour) {
        if (colourCards != colour || cardSprites == null) {
            colourCards = colour;
            try {
                cardSprites = colourCards ? Sprites.load(24) : Sprites.load(6);
            } catch (IOException e) {
            }
        }
    }

    /**
     * An argument of 0 paints and returns, a positive value waits up to that many milliseconds,
     * and -1 waits until notified; other negatives do not wait. wakeUp and keyReleased release
     * waiters. Painting happens only while connected, during gameOver or on the trophy screen, and
     * only if this canvas is on display.
     */
    public final void waitForRepaint(int millis) {
        if ((state.connected || gameOver || showingPlace)
                && display != null
                && display.getCurrent() == this) {
            // Repaint now, then wait for the given time or a wake-up
            flushGraphics();
            try {
                synchronized (this) {
                    if (millis > 0) {
                        wait(millis);
                    } else if (millis == -1) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
            }
            // Any real pause ends the popup. showDay's text, for example, is cleared after its 2
            // seconds and the table is repainted without it.
            if (messageCount > 0 && millis != 0) {
                messageCount = 0;
                flushGraphics();
            }
        } else if (millis != 0) {
            messageCount = 0;
        }
    }

    /**
     * Filters a requested action. Take chips 100, minBet 20 and betLimit 150: a pot bet would cost
     * more than the 80 left, so 3 becomes 4 (all in) when stepping up from 2, and 2 when stepping
     * down from 4. With nothing left after calling, the request is refused.
     */
    private void setActionState(int action) {
        if (action == 3 && state.players[0].chips - minBet < betLimit) {
            if (state.players[0].chips - minBet <= 0) {
                return;
            }
            action = actionState > 3 ? 2 : 4;
        }
        // Accepts only 0 to 4. A slider bet is allowed only when chips remain after calling, and
        // fold only when there is something to call.
        if (action >= 0
                && action <= 4
                && (action != 2 || action >= 2 && minBet < state.players[0].chips)
                && (action != 0 || minBet != 0)) {
            // Entering the slider from fold, call or pot bet starts it at its minimum.
            if (actionState < 2 && action == 2 || actionState == 3 && action == 2) {
                betSlider.setValue(betSlider.min);
            }
            actionState = action;
        }
    }

    /**
     * Read only by paint's gameMode 1 header.
     */
    public final void setPlayersLeft(int players) {
        playersLeft = players;
        waitForRepaint(0);
    }

    /**
     * Level 4, blinds 50/100 and ante 10 show "Level 4", "Blinds 50/100" and "Ante 10" for up to 2
     * seconds.
     */
    public final void showLevelInfo(int level, int smallBlind, int bigBlind, int ante) {
        textBuffer.setLength(0);
        textBuffer.append("Level");
        textBuffer.append(' ');
        textBuffer.append(level);
        messageLines[0] = textBuffer.toString();
        messageFonts[0] = titleFont;
        textBuffer.setLength(0);
        textBuffer.append("Blinds");
        textBuffer.append(' ');
        textBuffer.append(smallBlind);
        textBuffer.append('/');
        textBuffer.append(bigBlind);
        messageLines[1] = textBuffer.toString();
        messageFonts[1] = bodyFont;
        textBuffer.setLength(0);
        textBuffer.append("Ante");
        textBuffer.append(' ');
        textBuffer.append(ante);
        messageLines[2] = textBuffer.toString();
        messageFonts[2] = bodyFont;
        messageCount = 3;
        highlightSeatIndex = -1;
        waitForRepaint(2000);
    }

    /**
     * Also stored for the "Day #d/t" header that paint draws in gameMode 1.
     */
    public final void showDay(int day, int total) {
        dayNumber = day;
        totalDays = total;
        textBuffer.setLength(0);
        textBuffer.append("Day");
        textBuffer.append(' ');
        textBuffer.append(day);
        messageLines[0] = textBuffer.toString();
        messageFonts[0] = titleFont;
        messageCount = 1;
        highlightSeatIndex = -1;
        waitForRepaint(2000);
    }

    /**
     * Place 2 with amount 500 gives "2nd Place" and "$500". showingPlace lets the trophy draw even
     * when disconnected, and the -1 wait holds until FIRE in keyReleased or wakeUp.
     */
    public final void showPlace(int place, int amount) {
        messageLines[0] = "You Win!";
        messageFonts[0] = titleFont;
        textBuffer.setLength(0);
        textBuffer.append(place);
        switch (place) {
            case 1:
                textBuffer.append("st");
                break;
            case 2:
                textBuffer.append("nd");
                break;
            case 3:
                textBuffer.append("rd");
                break;
            default:
                textBuffer.append("th");
                break;
        }
        textBuffer.append(' ');
        textBuffer.append("Place");
        messageLines[1] = textBuffer.toString();
        messageFonts[1] = bodyFont;
        textBuffer.setLength(0);
        textBuffer.append('$');
        textBuffer.append(amount);
        messageLines[2] = textBuffer.toString();
        messageFonts[2] = bodyFont;
        highlightSeatIndex = -1;
        messageCount = 3;
        showingPlace = true;
        waitForRepaint(-1);
        showingPlace = false;
    }

    /**
     * Starts a table display. Status 0 shows "Good Luck!", status 1 shows a tournament banner, and
     * status 2 shows nothing and puts actionState at 3. clearState runs first, so tournament mode
     * ends unless the last branch sets it again.
     */
    public final void showStatus(int status) {
        clearState();
        if (status == 2) {
            actionState = 3;
        } else if (status == 0) {
            messageLines[0] = "Good Luck!";
            messageFonts[0] = titleFont;
            messageCount = 1;
        } else if (status == 1) {
            if (state.tournamentType == 1) {
                messageLines[0] = "1 Table";
                messageLines[1] = "Tournament";
            } else if (state.tournamentType == 3) {
                messageLines[0] = "15 Tables";
                messageLines[1] = "Tournament";
            } else {
                setTournamentMode(true);
                messageLines[0] = "World Series";
                messageLines[1] = "Tournament";
            }
            messageLines[2] = "Good Luck!";
            messageFonts[0] = messageFonts[1] = titleFont;
            messageFonts[2] = bodyFont;
            messageCount = 3;
        }
        // Redrawn once the mode is known, so the corner image matches it.
        drawTable();
        // Wait until this screen is shown
        while (display.getCurrent() != this) {
            // Polls every 100 ms with no limit, so the caller stays blocked for as long as another
            // screen is current.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        highlightSeatIndex = -1;
        if (status != 2) {
            waitForRepaint(2000);
        }
    }

    /**
     * The tournament image is loaded once and then kept. drawTable puts it, or the cash image,
     * into the buffer at once.
     */
    public final void setTournamentMode(boolean tournament) {
        this.tournament = tournament;
        if (tournamentImage == null) {
            try {
                tournamentImage = Sprites.load(18);
            } catch (IOException e) {
            }
        }
        drawTable();
    }

    /**
     * Join and leave announcements appear only after a deal since the last clearState, because
     * clearState sets awaitingDeal and animateDeal clears it.
     */
    public final void playerLeft(int seat) {
        // Seat 3 with no name is announced as "Player 3". The seat's action, bet and downloaded
        // avatar are cleared, but its name is kept.
        if (!awaitingDeal) {
            if (playerNames[seat] == null || playerNames[seat].length() == 0) {
                textBuffer.setLength(0);
                textBuffer.append("Player ");
                textBuffer.append(seat);
                messageLines[0] = textBuffer.toString();
            } else {
                messageLines[0] = playerNames[seat];
            }
            messageLines[1] = "has left";
            messageFonts[0] = bodyFont;
            messageFonts[1] = bodyFont;
            messageCount = 2;
            highlightSeatIndex = -1;
            playerActions[seat] = null;
            playerBets[seat] = null;
            playerImages[seat] = null;
            waitForRepaint(750);
        } else {
            waitForRepaint(0);
        }
        // Re-checks whether the table must now show "Waiting for".
        updateWaiting();
    }

    /**
     * Only in gameMode 2, and only unless headsUp, headsUpAiPlayers and localSeated all hold. "next
     * hand" is shown when nobody is present after clearState; "Players" when no one is active, or
     * fewer than two are active and fewer than two present.
     */
    private void updateWaiting() {
        if (state.gameMode != 2) {
            return;
        }
        if (!pokerCanvas.headsUp
                || !pokerCanvas.headsUpAiPlayers
                || !state.localSeated) {
            int playerCount = 0;
            int activeCount = 0;
            // The popup is cleared first, so any earlier message disappears even when no waiting
            // text applies.
            messageCount = 0;
            messageLines[0] = null;
            messageLines[1] = null;
            // All six seats count, including seat 0. Three present with two sitting out gives one
            // active out of three, so no text. One present and active seat gives "Players".
            for (int i = 0; i < 6; i++) {
                if (state.players[i].present) {
                    playerCount++;
                    if (!playerSitOut[i]) {
                        activeCount++;
                    }
                }
            }
            if (awaitingDeal && playerCount == 0) {
                messageLines[1] = "next hand";
            } else if (activeCount < 1 || activeCount < 2 && playerCount < 2) {
                messageLines[1] = "Players";
            }
            if (messageLines[1] != null) {
                messageLines[0] = "Waiting for";
                messageFonts[0] = bodyFont;
                messageFonts[1] = bodyFont;
                messageCount = 2;
                highlightSeatIndex = -1;
                // Repaints without pausing.
                waitForRepaint(0);
            }
        }
    }

    public final void playerJoined(int seat, String name, int tag, boolean sitOut) {
        playerImages[seat] = null;
        // In gameMode 2 with autoAct, an active seat asks the server for an avatar and shows the
        // waiting image until setAvatar supplies one. Seat 0 is excluded while the local player is
        // seated. If the request fails, or in any other case, a built-in avatar is picked.
        if (autoAct && state.gameMode == 2 && !sitOut && (seat != 0 || !state.localSeated)) {
            playerAvatars[seat] = -1; // Waiting avatar
            try {
                ServerLink.getInstance().requestAvatar(seat, avatarWidth, avatarHeight);
            } catch (IOException e) {
                assignAvatar(seat);
            }
        } else {
            assignAvatar(seat);
        }
        playerNames[seat] = name;
        playerTags[seat] = tag;
        playerActions[seat] = null;
        playerBets[seat] = null;
        playerSitOut[seat] = sitOut;
        // Announced the same way as playerLeft. While awaitingDeal in gameMode 2 it only repaints.
        if (!awaitingDeal) {
            if (playerNames[seat] == null || playerNames[seat].length() == 0) {
                textBuffer.setLength(0);
                textBuffer.append("Player ");
                textBuffer.append(seat);
                messageLines[0] = textBuffer.toString();
            } else {
                messageLines[0] = playerNames[seat];
            }
            messageLines[1] = "has joined";
            messageFonts[0] = bodyFont;
            messageFonts[1] = bodyFont;
            messageCount = 2;
            highlightSeatIndex = -1;
            waitForRepaint(750);
        } else if (state.gameMode == 2) {
            waitForRepaint(0);
        }
        updateWaiting();
    }

    // Picks a random built-in avatar not used by another seat
    private void assignAvatar(int seat) {
        // The avatar must differ from those of seats 1 to 5; seat 0 is not compared. Setting i to
        // 0 restarts the scan at seat 1 after each bump, and values wrap from 8 to 0. Example: 4
        // is drawn, seat 2 holds 4 and seat 5 holds 5, so it moves to 5 and then to 6.
        int avatar = CardUtils.random(8);
        for (int i = 1; i < 6; i++) {
            if (playerAvatars[i] == avatar) {
                avatar++;
                if (avatar >= 9) {
                    avatar = 0;
                }
                i = 0;
            }
        }
        playerAvatars[seat] = avatar;
    }

    /**
     * A length of 0 or less keeps the current avatar, which may still be the waiting image. Data
     * that cannot be decoded falls back to a built-in avatar.
     */
    public final void setAvatar(int seat, int length, byte[] data) {
        if (length > 0) {
            try {
                playerImages[seat] = Image.createImage(data, 0, length);
            } catch (Exception e) {
                assignAvatar(seat);
            }
        }
    }

    /**
     * Ends the hand display. Street -1 cancels any pre-selection, and clearing multipleWinners
     * returns hole cards to the normal overlap in paint.
     */
    public final void reset() {
        acting = false;
        multipleWinners = false;
        showdownOrEnd(-1);
        updateWaiting();
        waitForRepaint(0);
    }

    /**
     * Clears the popup and every action and bet text, and discards a pending pre-selection. A
     * street of 0 to 3 lets pre-selection start again if the other conditions in updateActionState
     * hold.
     */
    public final void showdownOrEnd(int street) {
        messageCount = 0;
        for (int i = 0; i < 6; i++) {
            playerActions[i] = null;
            playerBets[i] = null;
        }
        this.street = street;
        updateActionState(true);
    }

    /**
     * Pre-selection is only offered in gameMode 2 to a seated, unfolded local player with chips,
     * while street is 0 to 3. showdown sets 4 and reset sets -1, which both end it.
     */
    private void updateActionState(boolean reset) {
        // Only a true argument drops the pre-selection; canAct is recomputed either way.
        if (reset) {
            pendingAction = -1;
            confirmPending = false;
        }
        canAct = state.gameMode == 2
                && pendingAction == -1
                && !acting
                && state.localSeated
                && !state.players[0].folded
                && state.players[0].chips > 0
                && street >= 0
                && street < 4;
    }

    /**
     * Fixed-point targets must line up with where paint later draws the card. Community card n
     * lands n half-cards right of boardX, matching the half-card spacing in paint. The
     * remote-seat y sum equals paint's chipsY: avatarY + avatarHeight + 3 + 3 * (lineHeight + 3).
     */
    public final void animateDeal(int seat, Card card) {
        // Any deal ends the awaitingDeal silence for join and leave popups.
        waitingForStart = false;
        awaitingDeal = false;
        // This reduces to: skip when turbo is set, the local player has folded and
        // gameMode is not 2.
        if (turbo && (!turbo || state.players[0].folded) && state.gameMode != 2) {
            return;
        }
        int targetX, targetY;
        // Every card enters from just off the left edge at board height. With cardWidth 20 that is
        // -5120 in fixed point.
        fromX = curX = -cardWidth << 8;
        fromY = curY = boardY << 8;
        if (seat == -1) {
            // Community card
            int count = 0;
            // Counting the filled slots gives this card's position on the board, as long as it is
            // not yet stored in communityCards.
            for (int i = 0; i < 5; i++) {
                if (state.communityCards[i] != null) {
                    count++;
                }
            }
            // Shift binds looser than + here, so the whole sum is converted to fixed point. With 3
            // cards out and cardWidth 20, the card lands 30 px right of boardX.
            targetX = boardX + (count * cardWidth >> 1) << 8;
            targetY = boardY << 8;
        } else if (seat == 0) {
            // Local player hole card
            targetX = (screenWidth << 7) - (state.holeCards[0][0] == null ? cardWidth << 7 : 0);
            // screenWidth << 7 is the screen centre in fixed point. An empty first slot means this
            // is the first hole card, which lands half a card left of centre; the second lands at
            // the centre, matching paint's layout.
            targetY = screenHeight - cardHeight << 8;
        } else {
            // Remote player hole card
            targetX =
                    ((seat - 1) * seatWidth + cardXOffset << 8)
                            + (state.holeCards[seat][0] == null ? 0 : cardWidth << 6);
            // The second remote card lands a quarter card further right (cardWidth << 6). Seat 3
            // with seatWidth 48, cardXOffset 11 and cardWidth 20 gets x 107 for the first card and
            // 112 for the second.
            targetY = avatarY + avatarHeight + lineHeight * 3 + 12 << 8;
        }
        // The flags make paint draw a card back and size its clip to a card for the whole flight.
        dealingCard = true;
        animateTo(targetX, targetY);
        dealingCard = false;
    }

    /**
     * Moves the object half the remaining distance each frame. From x -20 toward 100 it goes to
     * 40, 70, 85 and so on, stopping once within a pixel on each axis or when another screen is
     * shown. With animations off, or the game not running, only drawTable runs.
     */
    private void animateTo(int targetX, int targetY) {
        if (animationsEnabled && state.isRunning()) {
            // Bakes the whole current table into the back buffer, so each frame can repaint only
            // the clipped area around the moving object.
            paint(backGraphics);
            waitForRepaint(0);
            animating = true;
            boolean movingRight = targetX > fromX;
            boolean movingDown = targetY > fromY;
            long now = System.currentTimeMillis();
            do {
                if ((!movingRight || curX + 256 >= targetX)
                        && (movingRight || curX - 256 <= targetX)
                        && (!movingDown || curY + 256 >= targetY)
                        && (movingDown || curY - 256 <= targetY)) {
                    break;
                }
                // Each frame saves the old position in fromX/fromY before moving, so paint's clip
                // covers both where the object was and where it is now.
                long last = now;
                fromX = curX;
                fromY = curY;
                curX += targetX - curX >> 1;
                curY += targetY - curY >> 1;
                flushGraphics();
                // Only chip flights are held to at least 5 ms per frame; card deals run as fast as
                // painting allows.
                if (winnerAnimating) {
                    now = System.currentTimeMillis();
                    if (now - last < 5L) {
                        try {
                            Thread.sleep(5L - (now - last));
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } while (display.getCurrent() == this);
        }
        // Restores the plain table in the buffer, dropping the baked frame.
        drawTable();
        animating = false;
    }

    /**
     * Shows a seat's action: 0 is Fold, 1 is Check or Call, 2 is Bet or Raise with its amount, and
     * other codes keep the previous text. A seat left with no chips shows "All In!" with a popup
     * pointing at it for 750 ms; otherwise the pause is 300 ms.
     */
    public final void setPlayerAction(int seat, int action, int amount, int toCall) {
        // The local player's own action ends any pre-selection and sets actionState to 3, the
        // first pre-selection choice.
        if (seat == 0) {
            updateActionState(true);
            actionState = 3;
        }
        setLastActingSeat(seat);
        playerBets[seat] = null;
        // Nothing is shown in turbo mode once the local player has folded, unless gameMode is 2.
        if (!turbo || turbo && !state.players[0].folded || state.gameMode == 2) {
            messageCount = 0;
            switch (action) {
                case 0:
                    playerActions[seat] = "Fold";
                    break;
                case 1:
                    if (toCall == 0) {
                        playerActions[seat] = "Check";
                    } else {
                        playerActions[seat] = "Call";
                    }
                    break;
                case 2:
                    if (toCall == 0) {
                        playerActions[seat] = "Bet";
                    } else {
                        playerActions[seat] = "Raise";
                    }
                    textBuffer.setLength(0);
                    Sprites.appendNumber(textBuffer, amount);
                    playerBets[seat] = textBuffer.toString();
                    break;
                default:
                    break;
            }
            if (state.players[seat].chips == 0) {
                // All in
                playerActions[seat] = "All In!";
                playerBets[seat] = null;
                messageLines[0] = "All In!";
                messageFonts[0] = titleFont;
                highlightSeatIndex = seat;
                messageCount = 1;
                waitForRepaint(750);
            } else {
                waitForRepaint(300);
            }
        }
    }

    /**
     * Records remote seats only; seat 0 never replaces the stored seat.
     */
    private void setLastActingSeat(int seat) {
        if (!turbo || turbo && (!state.players[0].folded || street == 4)
                || state.gameMode == 2) {
            if (seat != lastActingSeat && seat > 0) {
                lastActingSeat = seat;
            }
        }
    }

    /**
     * Asks the local player for a decision and returns actionState. The result is 0 for fold, 1
     * for call or check, 2 for a slider bet read through getBetAmount, or -1 when a confirmed
     * pre-selection exists. The caller's thread waits on this object until keyReleased or wakeUp
     * notifies it.
     */
    public final int requestBet(int amount, int increment, int limit) {
        try {
            canAct = false;
            // A pre-selection that was started but not confirmed is dropped after a short pause.
            if (confirmPending && pendingAction == -1) {
                confirmPending = false;
                Thread.sleep(500L);
                waitForRepaint(0);
            }
            acting = true;
            // Pre-selection 4 is labelled Check, which no longer applies once there is an amount
            // to call.
            if (pendingAction == 4 && amount > 0) {
                pendingAction = -1;
            }
            if (pendingAction == -1) {
                playerActions[0] = null;
                playerBets[0] = null;
                betLimit = limit;
                // Chips 80 against a call of 100 give minBet 80, leave nothing to raise, and set
                // the increment to 0.
                minBet = amount < state.players[0].chips ? amount : state.players[0].chips;
                textBuffer.setLength(0);
                textBuffer.append(amount == 0 ? "Bet" : "Raise");
                textBuffer.append(' ');
                betSlider.setTitle(textBuffer.toString());
                if (state.players[0].chips - minBet < 1) {
                    increment = 0;
                }
                // With chips 300, a call of 100 and an increment of 250, only 200 remains, so the
                // step becomes 200.
                if (state.players[0].chips - minBet < increment) {
                    increment = state.players[0].chips - amount;
                }
                betSlider.setRange(increment, state.players[0].chips - minBet, -1, increment);
                highlightSeatIndex = -1;
                // The box opens on call or check.
                setActionState(1);
                waitForRepaint(0);
                if (state.isRunning()) {
                    synchronized (this) {
                        // Woken by FIRE in keyReleased or by wakeUp. A wake-up after the game has
                        // stopped turns into an InterruptedException for the caller.
                        wait();
                    }
                }
                if (!state.isRunning()) {
                    acting = false;
                    throw new InterruptedException();
                }
                // A pot or all-in choice is turned into the matching slider amount, so the caller
                // sees 2.
                if (actionState > 2) {
                    adjustBet();
                }
                // An unseated observer in gameMode 2 always answers fold.
                if (state.gameMode == 2 && !state.localSeated) {
                    actionState = 0;
                }
            } else {
                // -1 tells the caller the action was chosen ahead of time. The worker already
                // passed it to ServerLink.sendAction when it was confirmed.
                actionState = -1;
            }
            acting = false;
            return actionState;
        } catch (Throwable thrown) {
            // rethrow lets InterruptedException and other checked exceptions pass without a throws
            // clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Meaningful only after requestBet has returned 2.
     */
    public final int getBetAmount() {
        return actionState == 2 ? betSlider.getValue() : 0;
    }

    /**
     * Returns an empty string for absent or unnamed seats.
     */
    public final String getPlayerName(int seat) {
        return state.players[seat].present && playerNames[seat] != null ? playerNames[seat] : "";
    }

    /**
     * The tag must be 0 to 5, because paint indexes tagLabels with it.
     */
    public final void setPlayerTag(int seat, int tag) {
        playerTags[seat] = tag;
    }

    /**
     * Stores the caller's arrays themselves, not copies. street 4 marks showdown for painting
     * and disables pre-selection.
     */
    public final void showdown(int pot, int[] hands, boolean[] marks, boolean[] wins) {
        int winCount = 0;
        int markedWinners = 0;
        int lastWinner = 0;
        street = 4;
        winners = wins;
        winnerMarks = marks;
        highlightSeatIndex = -1;
        for (int seat = 0; seat < 6; seat++) {
            playerBets[seat] = playerActions[seat] = null;
            if (winners[seat]) {
                winCount++;
                CardUtils.appendHandName(hands[seat], textBuffer, true);
                playerBets[seat] = textBuffer.toString();
            }
            if (marks[seat]) {
                playerActions[seat] = "Winner";
                markedWinners++;
                lastWinner = seat;
            }
        }
        // A single winner with a positive pot returns at once, with no pause and no chip flight.
        if (winCount == 1 && pot > 0) {
            return;
        }
        // multipleWinners also makes paint show the winners' faces. In that case the current popup
        // is left in place.
        multipleWinners = winCount > 1;
        if (!multipleWinners) {
            messageCount = 0;
        }
        // Holds for up to 10 seconds, or until woken.
        waitForRepaint(10000);
        // With an empty pot and one marked winner, pot 0's chips fly from the centre to the
        // winner. For seat 0 they land above the local cards; for a remote seat, in its column
        // just below its cards.
        if (pot == 0 && markedWinners == 1) {
            int targetX, targetY;
            fromX = curX = screenWidth << 7;
            fromY = curY = boardY << 8;
            if (lastWinner == 0) {
                targetX = screenWidth << 7;
                targetY = screenHeight - cardHeight - dealerSize << 8;
            } else {
                targetX = (lastWinner - 1) * seatWidth << 8;
                targetY = avatarY + avatarHeight + lineHeight * 3 + 12 + cardHeight << 8;
            }
            // While winnerAnimating is set, paint leaves out the centre stack, so the baked frame
            // does not show it twice.
            winnerAnimating = true;
            animateTo(targetX, targetY);
            winnerAnimating = false;
        }
    }

    /**
     * Blocks until a key release. gameOver lets the message draw even when disconnected, and
     * showingOut hides the cards and markers meanwhile. tooRich selects the three-line text.
     */
    public final void showOut(boolean tooRich) {
        gameOver = true;
        for (int i = 0; i < 6; i++) {
            playerActions[i] = null;
            playerBets[i] = null;
        }
        if (tooRich) {
            messageLines[0] = "you have too much";
            messageLines[1] = "money go to higher";
            messageLines[2] = "stakes table";
            messageFonts[0] = bodyFont;
            messageFonts[1] = bodyFont;
            messageFonts[2] = bodyFont;
            highlightSeatIndex = -1;
            messageCount = 3;
        } else {
            messageLines[0] = "You're Out!";
            messageFonts[0] = titleFont;
            highlightSeatIndex = -1;
            messageCount = 1;
        }
        showingOut = true;
        waitForRepaint(-1);
        showingOut = false;
        gameOver = false;
    }

    /**
     * notifyAll wakes every waiter on this object: a popup pause, a -1 wait or requestBet.
     */
    public final void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Writes the tournament flag and then six avatar indices. loadState reads them in the same
     * order, and any failure is rethrown unchecked.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            stream.writeBoolean(tournament);
            for (int i = 0; i < 6; i++) {
                stream.writeInt(playerAvatars[i]);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * clearState runs first so it does not wipe the restored values. setTournamentMode then
     * redraws the corner image.
     */
    public final void loadState(DataInputStream stream) {
        try {
            clearState();
            tournament = stream.readBoolean();
            for (int i = 0; i < 6; i++) {
                playerAvatars[i] = stream.readInt();
            }
            setTournamentMode(tournament);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * wrap returns the start offset of each line. For "hello world", offsets {0, 6} give "hello "
     * and "world". The arrays grow when more lines are needed and are not shrunk here. The message
     * shows for up to 3 seconds, pointing at the given seat.
     */
    public final void showMessage(int seat, String text) {
        highlightSeatIndex = seat;
        int[] breaks = TextRenderer.wrap(text, plainFont, screenWidth - 12, true);
        messageCount = breaks.length;
        if (messageLines.length < messageCount) {
            messageLines = new String[messageCount];
            messageFonts = new int[messageCount];
        }
        for (int i = 0; i < messageCount; i++) {
            if (i + 1 == messageCount) {
                messageLines[i] = text.substring(breaks[i], text.length());
            } else {
                messageLines[i] = text.substring(breaks[i], breaks[i + 1]);
            }
            messageFonts[i] = plainFont;
        }
        waitForRepaint(3000);
    }

    /**
     * Waits until a key release, which gameOver makes any key produce.
     */
    public final void showTimedOut() {
        gameOver = true;
        highlightSeatIndex = -1;
        messageCount = 2;
        messageLines[0] = "You have";
        messageLines[1] = "Timed Out";
        messageFonts[0] = bodyFont;
        messageFonts[1] = bodyFont;
        waitForRepaint(-1);
        gameOver = false;
    }

    /**
     * Uses the exception's message, or ServerLink's error text when the exception has none. The
     * split lines replace messageLines and may number more than four, but only the first four are
     * shown. A fresh four-line array is restored after the key release.
     */
    public final void showError(IOException e) {
        gameOver = true;
        highlightSeatIndex = -1;

        if (e.getMessage() != null) {
            messageLines[0] = e.getMessage();
        } else {
            messageLines[0] = ServerLink.getInstance().getErrorMessage();
        }
        messageLines =
                TextRenderer.splitLines(
                        messageLines[0],
                        TextRenderer.wrap(messageLines[0], bodyFont, screenWidth - 6, true));
        messageCount = 4 < messageLines.length ? 4 : messageLines.length;
        for (int i = 0; i < messageCount; i++) {
            messageFonts[i] = bodyFont;
        }
        waitForRepaint(-1);
        messageCount = 0;
        messageLines = new String[4];
        gameOver = false;
    }

    /**
     * Rotates every seat's data left by shift, so seat shift becomes seat 0. With shift 2, seat 2
     * moves to 0, seat 1 to 5 and seat 0 to 4; shift must be 0 to 6. Seat 0's name and sit-out
     * flag are then reset, and the canvas is brought to the front before "Take a seat" shows for 1
     * second.
     */
    public final void shiftSeats(int shift) {
        String[] names = new String[6];
        int[] avatars = new int[6];
        int[] tags = new int[6];
        boolean[] sitOut = new boolean[6];
        Image[] images = new Image[6];
        needsSeatRefresh = false;
        for (int i = 0; i < 6; i++) {
            int target = i < shift ? 6 + i - shift : i - shift;
            names[target] = playerNames[i];
            avatars[target] = playerAvatars[i];
            tags[target] = playerTags[i];
            sitOut[target] = playerSitOut[i];
            images[target] = playerImages[i];
        }
        System.arraycopy(names, 0, playerNames, 0, 6);
        playerNames[0] = null;
        System.arraycopy(avatars, 0, playerAvatars, 0, 6);
        System.arraycopy(tags, 0, playerTags, 0, 6);
        System.arraycopy(sitOut, 0, playerSitOut, 0, 6);
        System.arraycopy(images, 0, playerImages, 0, 6);
        if (display.getCurrent() != this) {
            // Switch to this canvas
            display.setCurrent(this);
        }
        playerSitOut[0] = false;
        highlightSeatIndex = -1;
        messageCount = 1;
        messageLines[0] = "Take a seat";
        messageFonts[0] = bodyFont;
        waitForRepaint(1000);
        updateWaiting();
    }

    /**
     * A seated local player kicked from seat 0 waits until woken by FIRE or wakeUp. Any other seat
     * shows "Player 4 has", or its name followed by "has", above "been kicked" for 500 ms.
     */
    public final void showKicked(int seat) {
        if (seat == 0 && state.localSeated) {
            messageLines[0] = "You have";
        } else if (playerNames[seat] == null) {
            textBuffer.setLength(0);
            textBuffer.append("Player ");
            textBuffer.append(seat);
            textBuffer.append(" has");
            messageLines[0] = textBuffer.toString();
        } else {
            textBuffer.setLength(0);
            textBuffer.append(playerNames[seat]);
            textBuffer.append(" has");
            messageLines[0] = textBuffer.toString();
        }
        messageLines[1] = "been kicked";
        messageFonts[0] = bodyFont;
        messageFonts[1] = bodyFont;
        messageCount = 2;
        highlightSeatIndex = -1;
        waitForRepaint(seat == 0 && state.localSeated ? -1 : 500);
    }

    /**
     * A place of 0 or below shows nothing. Place 3 gives "You are #3" over "on the waiting list"
     * for 750 ms.
     */
    public final void showWaitingList(int place) {
        if (place > 0) {
            needsSeatRefresh = false;
            textBuffer.setLength(0);
            textBuffer.append("You are #");
            textBuffer.append(place);
            messageLines[0] = textBuffer.toString();
            messageLines[1] = "on the waiting list";
            messageFonts[0] = bodyFont;
            messageFonts[1] = bodyFont;
            messageCount = 2;
            waitForRepaint(750);
            updateWaiting();
        }
    }

    // Keyboard input
    @Override
    public final void keyPressed(int keyCode) {
        // Keys go first to an open bet field, then to an open chat field, then to the live action
        // while acting, and otherwise to the pre-selection box.
        int gameAction = getGameAction(keyCode);

        // '5' goes to an open input field instead of acting as fire
        if ((betInputOpen || chatInputOpen) && keyCode == Canvas.KEY_NUM5) {
            // Setting gameAction to 0 lets the field treat '5' as a digit rather than FIRE.
            gameAction = 0;
        }

        if (betInputOpen) {
            // '*' is left to keyReleased, which uses it to close the bet field.
            if (keyCode != Canvas.KEY_STAR) {
                betInput.keyPressed(gameAction, keyCode);
            }
        } else if (chatInputOpen) {
            if (keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
                chatInput.keyPressed(gameAction, keyCode);
            }
        } else if (acting) {
            if (gameAction == Canvas.UP) {
                // With pot bet or all in selected, UP or DOWN first converts it to the equivalent
                // slider amount.
                if (actionState > 2) {
                    adjustBet();
                } else if (actionState < 2) {
                    setActionState(actionState + 1);
                } else {
                    betSlider.keyPressed(gameAction);
                }
            } else if (gameAction == Canvas.DOWN) {
                if (actionState > 2) {
                    adjustBet();
                } else if (actionState < 2) {
                    setActionState(actionState - 1);
                } else if (betSlider.value == betSlider.min) {
                    setActionState(1);
                } else {
                    betSlider.keyPressed(gameAction);
                }
            } else if (gameAction == Canvas.RIGHT) {
                if (acting) {
                    setActionState(actionState + 1);
                }
            } else if (gameAction == Canvas.LEFT) {
                if (acting) {
                    setActionState(actionState - 1);
                }
            }
        } else {
            if (street == 4) {
            }
            // Once FIRE has started a pre-selection, UP and DOWN step through 3 to 6, clamped at
            // both ends.
            if (canAct && confirmPending) {
                if (gameAction == Canvas.UP) {
                    actionState++;
                } else if (gameAction == Canvas.DOWN) {
                    actionState--;
                }
                if (actionState < 3) {
                    actionState = 3;
                } else if (actionState > 6) {
                    actionState = 6;
                }
            }
        }
        // repaint is asynchronous; paint runs later on the UI thread.
        repaint();
    }

    /**
     * Acts on key release: FIRE, the toggle keys and the command keys. During gameOver, any key
     * only releases the waiting thread.
     */
    @Override
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameOver) {
            synchronized (this) {
                notify();
            }
            return;
        }
        if ((chatInputOpen || betInputOpen) && keyCode == Canvas.KEY_NUM5) {
            gameAction = 0;
        }
        if (keyCode == Canvas.KEY_STAR) {
            // '*' toggles bet input
            if (acting && minBet < state.players[0].chips) {
                betInputOpen = !betInputOpen;
                if (betInputOpen) {
                    betInput.setText("");
                }
                if (!betInputOpen) {
                    commitBet();
                }
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            // '#' toggles chat
            if (state.localSeated) {
                // Chat can be toggled only by a seated player.
                chatInputOpen = !chatInputOpen;
            }
        } else if (gameAction == Canvas.FIRE) {
            // FIRE, in priority order: commit a typed bet, send a chat line through the worker,
            // start a pre-selection, confirm it and hand it to the worker, or else wake the thread
            // blocked in requestBet or a popup pause.
            if (betInputOpen) {
                betInputOpen = false;
                commitBet();
            } else if (chatInputOpen) {
                chatInputOpen = false;
                signalWorker(3);
            } else if (canAct && !confirmPending && pendingAction == -1) {
                confirmPending = true;
            } else if (canAct && confirmPending) {
                pendingAction = (byte) actionState;
                confirmPending = false;
                signalWorker(4);
            } else {
                synchronized (this) {
                    notify();
                }
            }
        } else if (gameAction == 30) {
            // Game actions 30 and 31 queue a refresh (only while connected) and the help screen on
            // the worker.
            if (state.connected) {
                signalWorker(1);
            }
        } else if (gameAction == 31) {
            signalWorker(2);
        } else if (acting && actionState == 2) {
            // Other keys adjust the slider while a bet is being sized.
            betSlider.keyReleased(gameAction);
        }
        repaint();
    }

    /**
     * Runs once the field is closed. The typed amount is clamped to the slider's range, so with a
     * range of 50 to 400 an entry of 1000 becomes 400. Text that does not parse, such as an empty
     * field, leaves the slider as it was; either way the slider bet becomes the choice.
     */
    private void commitBet() {
        if (!betInputOpen) {
            try {
                int amount = Integer.parseInt(betInput.getText());
                if (amount > betSlider.max) {
                    betSlider.setValue(betSlider.max);
                } else if (amount < betSlider.min) {
                    betSlider.setValue(betSlider.min);
                } else {
                    betSlider.setValue(amount);
                }
            } catch (Exception e) {
            }
            actionState = 2;
        }
    }

    private void adjustBet() {
        // A pot bet becomes the smaller of the slider maximum and betLimit, so max 400 and
        // betLimit 150 give 150. All in becomes the maximum. Other states are left unchanged.
        switch (actionState) {
            case 3:
                actionState = 2;
                betSlider.setValue(betSlider.max < betLimit ? betSlider.max : betLimit);
                break;
            case 4:
                actionState = 2;
                betSlider.setValue(betSlider.max);
                break;
        }
    }

    private void signalWorker(int command) {
        // The worker holds workLock except inside wait(), so this call blocks until the worker is
        // idle and waiting, and the worker then picks up the command.
        synchronized (workLock) {
            workCommand = command;
            workLock.notify();
        }
    }

    // Work queue thread
    public final void run() {
        // Runs queued commands on this thread, so a key handler returns once the command is handed
        // over instead of waiting for network calls.
        synchronized (workLock) {
            while (true) {
                try {
                    workLock.wait();
                } catch (InterruptedException e) {
                }
                switch (workCommand) {
                    case 1:
                        pokerCanvas.refreshState();
                        break;
                    case 2:
                        pokerCanvas.showTableHelp();
                        break;
                    case 3:
                        {
                            try {
                                // pokerCanvas resolves names in the text before it is sent. The
                                // field is emptied even when sending fails.
                                String text = chatInput.getText();
                                text = pokerCanvas.resolveName(text);
                                ServerLink.getInstance().sendChat(text);
                            } catch (IOException e) {
                            }
                            chatInput.setText("");
                            break;
                        }
                    case 4:
                        // A failed send clears pendingAction, so requestBet will then ask the
                        // player directly.
                        if (pendingAction != -1) {
                            try {
                                ServerLink.getInstance().sendAction(street, pendingAction);
                            } catch (IOException e) {
                                pendingAction = -1;
                            }
                        }
                        break;
                }
                // Reset so that a wake-up with no new command runs nothing.
                workCommand = 0;
            }
        }
    }

    public final void paint(Graphics graphics) {
        StringBuffer buffer = new StringBuffer();

        // During an animation, only a rectangle covering the previous and current positions is
        // redrawn from the baked buffer. A card needs its own size plus a margin. A chip stack
        // needs four tiles across and extra room above, because each chip is drawn a quarter tile
        // higher.
        if (animating) {
            // Animation frame: draw moving card
            graphics.setClip(
                    ((fromX < curX ? fromX : curX) >> 8) - 2,
                    ((fromY < curY ? fromY : curY) >> 8)
                            - (dealingCard ? 2 : 10 * (dealerSize >> 2)),
                    ((fromX < curX ? curX - fromX : fromX - curX) >> 8)
                            + (dealingCard ? cardWidth + 3 : 4 * dealerSize),
                    ((fromY < curY ? curY - fromY : fromY - curY) >> 8)
                            + (dealingCard ? cardHeight : 4 * dealerSize + 10 * (dealerSize >> 2))
                            + 4);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (dealingCard) {
                drawCard(graphics, null, curX >> 8, curY >> 8);
            } else if (winnerAnimating) {
                drawChips(graphics, state.pots[0], curX >> 8, curY >> 8);
            }
        } else {
            // Normal frame: the plain table, then the seats, board, pots, local player, action
            // box, popup and any open input field.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (showingPlace) {
                // Trophy display
                graphics.drawImage(trophyImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                TextRenderer.draw(graphics, font, "Help", screenWidth, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);

                if (state.gameMode == 1) {
                    buffer.setLength(0);
                    buffer.append("Day #");
                    buffer.append(dayNumber);
                    buffer.append('/');
                    buffer.append(totalDays);
                    TextRenderer.draw(graphics, font, buffer.toString(), 3, 3, Graphics.TOP | Graphics.LEFT);
                    if (playersLeft > 6) {
                        buffer.setLength(0);
                        buffer.append("Players Left:");
                        buffer.append(playersLeft);
                        TextRenderer.draw(graphics, font, buffer.toString(), screenWidth - 3, 3, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                // Left edge of the current seat column. The loop adds seatWidth after each seat,
                // so seat n starts at (n - 1) * seatWidth.
                int targetX = 0;

                // Draw each seat
                for (int seat = 1; seat < 6; seat++) {
                    boolean hasHighlight = false;
                    if (seat > 0 && seat < 6 && state.players[seat].present) {
                        // Player name
                        if (playerNames[seat] != null) {
                            // Names of 8 or more characters are cut to 7.
                            TextRenderer.draw(graphics, font,
                                    playerNames[seat].length() < 8
                                            ? playerNames[seat]
                                            : playerNames[seat].substring(0, 7),
                                    targetX + seatHalf + seatOffset, 3, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Avatar position
                        int avatarDrawY = avatarY;

                        // Winner highlight
                        if (street == 4 && winnerMarks[seat]) {
                            graphics.setColor(0x00BBBBFF);
                            graphics.fillRoundRect(targetX + avatarX - 2 + seatOffset, avatarDrawY - 2,
                                    avatarWidth + 4 - 1, avatarHeight + 4 - 1, 5, 5);
                        }

                        // Draw avatar
                        if (playerImages[seat] != null) {
                            graphics.drawImage(playerImages[seat], targetX + avatarX, avatarDrawY, Graphics.TOP | Graphics.LEFT);
                        } else if (playerAvatars[seat] == -1) {
                            graphics.drawImage(waitingImage, targetX + avatarX, avatarDrawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Built-in avatar n is tile n % 3 across and n / 3 down. Avatar 5
                            // shifts the sheet left by two avatar widths and up by one avatar
                            // height, under a tile-sized clip.
                            graphics.setClip(targetX + avatarX + seatOffset, avatarDrawY, avatarWidth, avatarHeight);
                            graphics.drawImage(avatarSprites,
                                    targetX - playerAvatars[seat] % 3 * avatarWidth + avatarX + seatOffset,
                                    avatarDrawY - playerAvatars[seat] / 3 * avatarHeight, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }

                        // Player tag label
                        if (state.gameMode == 2) {
                            TextRenderer.draw(graphics, font, tagLabels[playerTags[seat]],
                                    targetX + avatarX + seatOffset, avatarDrawY + avatarHeight, Graphics.BOTTOM | Graphics.LEFT);
                        }

                        // Chips count
                        int chipsY = avatarDrawY + (avatarHeight + 3);
                        // chipsY steps down by lineHeight + 3 for the chips, action and bet rows.
                        // The third step reaches the card row, which is where animateDeal aims.
                        buffer.setLength(0);
                        Sprites.appendNumber(buffer, state.players[seat].chips);
                        TextRenderer.draw(graphics, font, buffer.toString(),
                                targetX + seatHalf + seatOffset, chipsY, Graphics.TOP | Graphics.HCENTER);

                        // Action text
                        chipsY += lineHeight + 3;
                        if (playerActions[seat] != null) {
                            TextRenderer.draw(graphics, font, playerActions[seat],
                                    targetX + seatHalf + seatOffset, chipsY, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Bet amount
                        chipsY += lineHeight + 3;
                        if (playerBets[seat] != null) {
                            TextRenderer.draw(graphics, font, playerBets[seat],
                                    targetX + seatHalf + seatOffset, chipsY, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Dealer/blind indicators
                        chipsY += lineHeight + 3;
                        if (!showingOut) {
                            // The dealer button is tile 8 of the dealer sheet, drawn through a
                            // tile-sized clip. A blind marker shows only for a seat that does not
                            // hold the button.
                            if (state.dealerButton == seat) {
                                // Dealer button
                                graphics.setClip(targetX + seatOffset, chipsY - (dealerSize >> 1) + cardHeight,
                                        dealerSize, dealerSize);
                                graphics.drawImage(dealerImage,
                                        targetX - 2 * dealerSize + seatOffset,
                                        chipsY + cardHeight - 2 * dealerSize - (dealerSize >> 1), Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            } else if (state.smallBlindSeat == seat || state.bigBlindSeat == seat) {
                                Image indicator = (state.smallBlindSeat == seat) ? smallBlindImage : bigBlindImage;
                                graphics.drawImage(indicator, targetX + seatOffset,
                                        chipsY + cardHeight - (indicator.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }

                            // Cards display
                            if (!state.players[seat].folded) {
                                // Blue behind a marked winner's cards at showdown, green behind
                                // the seat to act. The box widens when faces are fanned out for
                                // multiple winners.
                                if (street == 4 && winnerMarks[seat]) {
                                    graphics.setColor(0x00BBBBFF);
                                    hasHighlight = true;
                                } else if (street >= 0 && state.actingSeat == seat) {
                                    graphics.setColor(0x0000CC00);
                                    hasHighlight = true;
                                }
                                if (hasHighlight && state.holeCards[seat][0] != null) {
                                    graphics.fillRoundRect(
                                            targetX + (multipleWinners ? betXOffset : cardXOffset) - 2 + seatOffset,
                                            chipsY - 2,
                                            cardWidth + (multipleWinners ? cardWidth >> 1 : cardWidth >> 2) + 4 - 1,
                                            cardHeight + 4 - 1, 5, 5);
                                }
                                for (int card = 0; card < 2; card++) {
                                    if (state.holeCards[seat][card] != null) {
                                        // Faces are shown only for winners when several share the
                                        // pot; otherwise hole cards are drawn as backs.
                                        if (street == 4 && winners[seat] && multipleWinners) {
                                            drawCard(graphics, state.holeCards[seat][card],
                                                    targetX + betXOffset + (cardWidth >> 1) * card + seatOffset,
                                                    chipsY);
                                        } else {
                                            drawCard(graphics, null,
                                                    targetX + cardXOffset + (cardWidth >> 2) * card + seatOffset,
                                                    chipsY);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    targetX += seatWidth;
                }

                if (!showingOut) {
                    // Community cards
                    int cardCount = 0;
                    // Cards are drawn from the first cardCount slots, so the board fills from slot
                    // 0 up, each card half a card right of the one before.
                    for (int k = 0; k < 5; k++) {
                        if (state.communityCards[k] != null) {
                            cardCount++;
                        }
                    }

                    int potX = boardX;
                    int potY = boardY;
                    for (int k = 0; k < cardCount; k++) {
                        drawCard(graphics, state.communityCards[k], potX, potY);
                        potX += cardWidth >> 1;
                    }

                    // Pots
                    for (int k = 0; k <= state.lastPot; k++) {
                        // Pot 0's chips sit at the centre except during the winner flight. Each
                        // pot gets a right-aligned text box one line lower than the last, with the
                        // last pot in the brighter colours. The box width is estimated from the
                        // width of 'a' per character.
                        if (k == 0 && !winnerAnimating) {
                            drawChips(graphics, state.pots[k], screenWidth >> 1, potY);
                        }
                        buffer.setLength(0);
                        Sprites.appendNumber(buffer, state.pots[k]);
                        int boxWidth = TextRenderer.charWidth(font, 'a') * buffer.length() + 6;
                        graphics.setColor(k == state.lastPot ? 0x00B0B0B0 : 0x00626262);
                        graphics.fillRect(screenWidth - boxWidth - 3, potY - 1, boxWidth, lineHeight + 2);
                        graphics.setColor(k == state.lastPot ? 0x00FED86A : 0x00B0B0B0);
                        graphics.drawRect(screenWidth - boxWidth - 3, potY - 1, boxWidth, lineHeight + 2);
                        TextRenderer.draw(graphics, font, buffer.toString(),
                                screenWidth - 3 - (boxWidth >> 1), potY, Graphics.TOP | Graphics.HCENTER);
                        potY += 3 + lineHeight;
                    }
                }

                // Player money (bottom left)
                buffer.setLength(0);
                Sprites.appendNumber(buffer, state.players[0].chips);
                TextRenderer.draw(graphics, moneyFont, buffer.toString(), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);

                // Player cards and dealer button
                int mySeatX = (screenWidth >> 1) - (cardWidth >> 1);
                // The local player's cards start half a card left of centre, and the second one
                // sits at the centre.
                int mySeatY = screenHeight - cardHeight;
                if (!showingOut) {
                    // The dealer button tile is clipped around the first card's top-left corner;
                    // otherwise a blind marker is centred on that corner.
                    if (state.dealerButton == 0) {
                        graphics.setClip(mySeatX - (dealerSize >> 1), mySeatY - (dealerSize >> 1), dealerSize,
                                dealerSize);
                        graphics.drawImage(dealerImage,
                                mySeatX - 2 * dealerSize - (dealerSize >> 1),
                                mySeatY - 2 * dealerSize - (dealerSize >> 1), Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    } else if (state.smallBlindSeat == 0 || state.bigBlindSeat == 0) {
                        Image indicator = (state.smallBlindSeat == 0) ? smallBlindImage : bigBlindImage;
                        graphics.drawImage(indicator, mySeatX - (indicator.getWidth() >> 1),
                                mySeatY - (indicator.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }

                    // Player name
                    if (playerNames[0] != null) {
                        TextRenderer.draw(graphics, font,
                                playerNames[0].length() < 8 ? playerNames[0] : playerNames[0].substring(0, 7),
                                screenWidth >> 1, mySeatY - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    if (!state.players[0].folded) {
                        boolean highlighted = false;
                        if (street == 4 && winnerMarks[0]) {
                            graphics.setColor(0x00BBBBFF);
                            highlighted = true;
                        } else if (state.gameMode == 2 && !state.localSeated && street >= 0
                                && state.actingSeat == 0) {
                            graphics.setColor(0x0000CC00);
                            highlighted = true;
                        }
                        if (highlighted && state.holeCards[0][0] != null) {
                            graphics.fillRoundRect(mySeatX - 2, mySeatY - 2, cardWidth + (cardWidth >> 1) + 4 - 1,
                                    cardHeight + 4 - 1, 5, 5);
                        }
                        for (int card = 0; card < 2; card++) {
                            // In gameMode 2 without a local seat, seat 0 is drawn like another
                            // player: green when it is to act, and backs unless multiple winners
                            // show down.
                            if (state.gameMode != 2 || state.localSeated || state.holeCards[0][card] == null
                                    || (street == 4 && multipleWinners)) {
                                if (state.holeCards[0][card] != null) {
                                    drawCard(graphics, state.holeCards[0][card], mySeatX, mySeatY);
                                    mySeatX += cardWidth >> 1;
                                }
                            } else {
                                drawCard(graphics, null, mySeatX, mySeatY);
                                mySeatX += cardWidth >> 1;
                            }
                        }
                    }
                }

                // Action button
                if (acting || canAct) {
                    // Shown while acting or while a pre-selection is possible. Labels 3 and 4
                    // differ by mode: pot bet and all in while acting, Check/Fold and Check when
                    // pre-selecting. The box is green while acting, light grey before a
                    // pre-selection and dark grey after one, with a pale border while the
                    // confirming FIRE is awaited.
                    buffer.setLength(0);
                    switch (actionState) {
                        case 0:
                            buffer.append("Fold");
                            break;
                        case 1:
                            buffer.append(minBet > 0 ? "Call" : "Check");
                            if (minBet > 0) {
                                buffer.append(' ');
                                Sprites.appendNumber(buffer, minBet);
                            }
                            break;
                        case 3:
                            buffer.append(acting ? "Bet Pot" : "Check/Fold");
                            break;
                        case 4:
                            buffer.append(acting ? "All In!" : "Check");
                            break;
                        case 5:
                            buffer.append("Call Any");
                            break;
                        case 6:
                            buffer.append("All In!");
                            break;
                    }
                    int boxX = 3;
                    int boxY = screenHeight - TextRenderer.fontHeight(moneyFont) - betSlider.getHeight() - 12;
                    int boxWidth = (actionState == 2
                            ? betSlider.getWidth()
                            : TextRenderer.charWidth(moneyFont, 'a') * buffer.length()) + 6;
                    int boxHeight = betSlider.getHeight() + 6;
                    graphics.setColor(acting ? 0x0000CC00 : pendingAction == -1 ? 0x00B0B0B0 : 0x00626262);
                    graphics.fillRect(boxX, boxY, boxWidth + 3, boxHeight);
                    graphics.setColor(confirmPending && !acting ? 0x00F5FFD1 : 0);
                    graphics.drawRect(boxX, boxY, boxWidth + 3, boxHeight);
                    if (actionState == 2) {
                        betSlider.paint(graphics, boxX + 3, boxY + 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        TextRenderer.draw(graphics, moneyFont, buffer.toString(), boxX + 3, boxY + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Player action/bet text
                int actX = (screenWidth >> 1) + cardWidth + 3;
                // The local action text sits right of the player's own cards, with the bet amount
                // below it.
                int actY = screenHeight - lineHeight - 6;
                if (playerActions[0] != null) {
                    TextRenderer.draw(graphics, font, playerActions[0], actX, actY, Graphics.BOTTOM | Graphics.LEFT);
                }
                actY += 3;
                if (playerBets[0] != null) {
                    TextRenderer.draw(graphics, font, playerBets[0], actX, actY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Draw message popup overlay
            if (messageCount > 0) {
                // The height is the sum of line heights plus 3 pixels between lines, so two
                // 10-pixel lines give 23. The box and pointer are drawn only when a seat is
                // highlighted and the trophy is not shown; otherwise the lines go straight over
                // the table.
                int msgWidth = 0;
                int msgHeight = (messageCount - 1) * 3;
                for (int m = 0; m < messageCount; m++) {
                    int w = TextRenderer.stringWidth(messageFonts[m], messageLines[m]);
                    if (w > msgWidth) {
                        msgWidth = w;
                    }
                    msgHeight += TextRenderer.fontHeight(messageFonts[m]);
                }
                int boxX = (screenWidth >> 1) - (msgWidth >> 1);
                int boxY = popupY;
                if (!showingPlace && highlightSeatIndex > -1) {
                    drawPopup(graphics, boxX - 2, boxY, msgWidth + 4, msgHeight, highlightSeatIndex);
                }
                for (int m = 0; m < messageCount; m++) {
                    TextRenderer.draw(graphics, messageFonts[m], messageLines[m], screenWidth >> 1, boxY, Graphics.TOP | Graphics.HCENTER);
                    boxY += 3 + TextRenderer.fontHeight(messageFonts[m]);
                }
            }

            // Bet input overlay
            if (betInputOpen) {
                // Black backing with a "Raise" label left of the bet field. The chat field is
                // drawn only when the bet field is closed.
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - TextRenderer.stringWidth(font, "Raise") - 3,
                        screenHeight - lineHeight - 6,
                        TextRenderer.stringWidth(font, "Raise") + 3, betInput.getHeight());
                TextRenderer.draw(graphics, font, "Raise", screenWidth >> 1,
                        screenHeight - lineHeight - 6 + 1, Graphics.TOP | Graphics.RIGHT);
                betInput.paint(graphics);
            } else if (chatInputOpen) {
                chatInput.paint(graphics);
            }
        }
    }

    // Card drawing; a null card draws the card back
    private final void drawCard(Graphics graphics, Card card, int x, int y) {
        // Rank 14 goes to column 0 and ranks 2 to 13 to columns 1 to 12. The high bits of the card
        // code select the suit row, and the sheet is shifted so the chosen tile falls inside a
        // card-sized clip.
        if (card == null) {
            graphics.drawImage(cardBackImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int rank = card.getRank();
            if (rank == 14) {
                rank = 1; // Ace low
            }
            rank--;

            int suit = card.getCode() >> 4;
            graphics.setClip(x, y, cardWidth, cardHeight);
            graphics.drawImage(cardSprites, x - rank * cardWidth, y - suit * cardHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Chip stack drawing
    private final void drawChips(Graphics graphics, int amount, int x, int y) {
        // Splits the amount greedily from the largest denomination: 1130 gives two 500 chips, one
        // 100, one 25 and one 5. Zero or negative amounts draw nothing.
        int half = dealerSize >> 1;
        int quarter = half >> 1;
        int stepY = half + quarter;
        int[] denoms = { 1, 5, 25, 100, 500, 5000, 50000, 1000000 };
        int[] counts = new int[8];
        int width = 0;
        int stackIndex = 0;

        // Calculate chip counts per denomination
        for (int d = 7; d > -1 && amount > 0; d--) {
            counts[d] = amount / denoms[d];
            amount %= denoms[d];
            if (counts[d] > 0) {
                width += counts[d] / 10;
                width++;
            }
        }

        // Draw chip stacks
        for (int d = 7; d > -1; d--) {
            // Denomination d is drawn with tile d of the dealer sheet.
            int dx = d % 3 * dealerSize;
            int dy = d / 3 * dealerSize;
            // Chips go into stacks of up to 10, each chip a quarter tile higher, laid three stacks
            // per row. Rows step down by three quarters of a tile, and odd rows shift right by the
            // same amount. After four rows (12 stacks), the remaining chips are not drawn.
            while (counts[d] > 0) {
                int px = x + stackIndex % 3 * dealerSize;
                if (stackIndex / 3 % 2 == 1) {
                    px += stepY;
                }
                if (stackIndex / 3 > 3) {
                    break;
                }
                int py = y + stackIndex / 3 * stepY;
                stackIndex++;
                int perStack = 0;
                while (perStack < 10 && counts[d] > 0) {
                    graphics.setClip(px, py, dealerSize, dealerSize);
                    graphics.drawImage(dealerImage, px - dx, py - dy, Graphics.TOP | Graphics.LEFT);
                    py -= quarter;
                    perStack++;
                    counts[d]--;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Popup box with a pointer line towards the given seat
    private void drawPopup(Graphics graphics, int x, int y, int width, int height, int seat) {
        // The box grows by a margin on every side and gets a pale fill with an inset black border.
        int targetX = 0, targetY = 0;
        x -= 3;
        y -= 6;
        height += 12;
        width += 6;
        graphics.setColor(0x00F5FFD1);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        if (seat > 0) {
            // For a remote seat, the pointer starts on the top edge, moving an eighth of the box
            // width from centre for each seat away from seat 3, and ends just below that seat's
            // avatar. For seat 0 it starts three quarters of the way across the bottom edge and
            // ends just above the local cards. Three side-by-side lines give it width.
            x = (screenWidth >> 1) + (width >> 3) * (seat - 3);
            targetX = seat * seatWidth - (seatWidth >> 1);
            targetY = 12 + (lineHeight << 1) + avatarHeight;
        } else if (seat == 0) {
            x += (width >> 2) * 3;
            y += height;
            targetX = screenWidth >> 1;
            targetY = screenHeight - cardHeight - 3;
        }
        graphics.setColor(0x00F5FFD1);
        if (seat > -1) {
            for (int i = 0; i < 3; i++) {
                graphics.drawLine(x - i, y, targetX - i, targetY);
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and T is inferred as RuntimeException at each call, so checked
        // exceptions pass through callers that do not declare them. Callers write throw
        // rethrow(...), so no return statement is needed after the call.
        throw (T) thrown;
    }
}
