package poker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.ralvidor.poker.GameState;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless start and drives its canvases' own key
 * handlers, as the emulator does for a player's keys.
 */
public final class MidletDriver {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int BACK = -6;
    public static final int HELP = -7;
    public static final int CLEAR = -8;

    private MidletDriver() {
    }

    /**
     * Starts the MIDlet with the game server at serverUrl (null: the JAD names none) and waits
     * for the main menu.
     */
    public static void start(String serverUrl) throws IOException {
        File jad = File.createTempFile("poker", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Poker,,com.ralvidor.poker.PokerMidlet\nMIDlet-Name: Poker\n"
                    + "MIDlet-Vendor: Ralvidor\nMIDlet-Version: 1.0\n");
            if (serverUrl != null) {
                out.write("X-Ralvidor-GameServer: " + serverUrl + "\n");
            }
        }
        Thread emulator = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader",
                "system", "--propertiesjad", jad.getPath(), "com.ralvidor.poker.PokerMidlet" }));
        emulator.setDaemon(true);
        emulator.start();
        waitForMenu();
    }

    /**
     * Starts the MIDlet again in the same emulator, whose record stores stay, as a phone does
     * after Quit: every singleton of the program is made anew.
     */
    public static void restart() throws Exception {
        // The phone ends the MIDlet first: destroyApp saves while its singletons are alive, and the
        // emulator's own destroy before the next start then has no canvas to save.
        MIDlet old = midlet();
        if (old instanceof com.ralvidor.poker.PokerMidlet) {
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
            set(old, "canvas", null);
        }
        for (String name : new String[] { "poker.PokerCanvas", "com.ralvidor.poker.GameState",
                "network2.ServerLink", "network2.GatewayClient", "com.ralvidor.poker.ScreenManager" }) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Constructor<TableCanvas> c = TableCanvas.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field table = TableCanvas.class.getDeclaredField("instance");
        table.setAccessible(true);
        table.set(null, c.newInstance());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMenu();
    }

    private static void waitForMenu() {
        waitFor("the main menu", () -> instance() != null && current() == instance() && screen() == 0, 30000);
    }

    private static PokerCanvas instance() {
        return (PokerCanvas) get(PokerCanvas.class, null, "instance");
    }

    public static PokerCanvas canvas() {
        return PokerCanvas.getInstance();
    }

    public static TableCanvas table() {
        return TableCanvas.getInstance();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        MIDlet m = midlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    public static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    public static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The id of the menu screen on top. */
    public static int screen() {
        byte[] stack = (byte[]) get(canvas(), "screenStack");
        return stack[(Integer) get(canvas(), "stackTop")];
    }

    public static String[] labels() {
        return (String[]) get(canvas(), "labels");
    }

    public static boolean[] enabled() {
        return (boolean[]) get(canvas(), "enabled");
    }

    public static int cursor() {
        return (Integer) get(canvas(), "cursor");
    }

    public static String message() {
        return (String) get(canvas(), "message");
    }

    public static long cash() {
        return (Long) get(canvas(), "cash");
    }

    /** Presses and releases a key on the screen that is showing. */
    public static void key(int keyCode) {
        Canvas screen = (Canvas) current();
        if (screen instanceof PokerCanvas) {
            ((PokerCanvas) screen).keyPressed(keyCode);
            ((PokerCanvas) screen).keyReleased(keyCode);
        } else {
            ((TableCanvas) screen).keyPressed(keyCode);
            ((TableCanvas) screen).keyReleased(keyCode);
        }
    }

    /** Types text on the keypad as typed characters. */
    public static void type(String text) {
        for (char c : text.toCharArray()) {
            key(c);
        }
    }

    /** FIRE on the menu, then waits until the selection's own thread has run it. */
    public static void fire() {
        key(FIRE);
        long end = System.currentTimeMillis() + 300;
        while (selectorsIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        waitFor("the selection to end", () -> selectorsIdle() && !(Boolean) get(canvas(), "busy"), 30000);
    }

    /** Every selection thread waits in CanvasLock.run itself (not in a wait of the emulator's). */
    private static boolean selectorsIdle() {
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            StackTraceElement waits = ownWait(t);
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(CanvasLock.class.getName()) && waits != e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The frame whose own wait() the thread is in, from one snapshot of its state and stack (not
     * the way in to that wait, blocked on the monitor), or null.
     */
    private static StackTraceElement ownWait(ThreadInfo info) {
        StackTraceElement[] stack = info.getStackTrace();
        int top = 0;
        while (top < stack.length && stack[top].getClassName().equals("java.lang.Object")) {
            top++;
        }
        return info.getThreadState() == Thread.State.WAITING && top > 0 && top < stack.length ? stack[top] : null;
    }

    /** Moves the cursor to the row with this label and selects it. */
    public static void select(String label) {
        String[] rows = labels();
        int row = -1;
        for (int i = 0; i < rows.length; i++) {
            if (label.equals(rows[i])) {
                row = i;
            }
        }
        if (row < 0) {
            throw new AssertionError("no row " + label + " on screen " + screen());
        }
        for (int i = 0; i < 12 && cursor() != row; i++) {
            key(cursor() < row ? DOWN : UP);
        }
        if (cursor() != row) {
            throw new AssertionError("row " + label + " cannot be reached on screen " + screen());
        }
        fire();
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The TableCanvas method the game thread waits in until a key (requestBet: the player's turn;
     * showOut or showPlace: the game's end), or null.
     */
    public static String waitingIn() {
        Thread game = (Thread) get(GameState.getInstance(), "thread");
        // The table's own wait, not the emulator's (flushGraphics waits for the repaint).
        ThreadInfo info = game == null ? null : ManagementFactory.getThreadMXBean().getThreadInfo(game.getId(), 64);
        StackTraceElement own = info == null ? null : ownWait(info);
        if (own != null && own.getClassName().equals(TableCanvas.class.getName())) {
            String waits = null;
            for (StackTraceElement e : info.getStackTrace()) {
                if (e.getClassName().equals(TableCanvas.class.getName())) {
                    if (waits == null && e.getMethodName().equals("waitForRepaint")) {
                        waits = e.getMethodName();
                    } else {
                        return e.getMethodName().matches("requestBet|showOut|showPlace") ? e.getMethodName() : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ends the table's timed messages with FIRE (under the table's monitor, so that it cannot
     * land on the player's turn) until the game waits in requestBet, showOut or showPlace, whose
     * name it returns; null once the table is left. The messages shown meanwhile go to seen.
     */
    public static String untilWaiting(List<String> seen) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            TableCanvas t = table();
            if (current() == canvas()) {
                return null;
            }
            synchronized (t) {
                String waiting = waitingIn();
                if (waiting != null) {
                    return waiting;
                }
                String[] lines = (String[]) get(t, "messageLines");
                for (int i = 0; i < (Integer) get(t, "messageCount") && i < lines.length; i++) {
                    if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(lines[i])) {
                        seen.add(lines[i]);
                    }
                }
                key(FIRE);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for the player's turn");
    }

    /** On the player's turn: these keys, then FIRE to act; waits until the table shows the move. */
    public static void act(int... keys) {
        for (int k : keys) {
            key(k);
        }
        key(FIRE);
        waitFor("the move to be shown", () -> ((String[]) get(table(), "playerActions"))[0] != null, 10000);
    }
}
