package network2;

import java.io.IOException;

/**
 * The game's client of the game server.
 */
public class ServerLink {
    private static ServerLink instance;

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

    public static final ServerLink getInstance() {
        if (instance == null) {
            instance = new ServerLink();
        }
        return instance;
    }

    private static IOException missing(String what) {
        return new IOException("ServerLink." + what + " is not written yet");
    }

    public final String getErrorMessage() {
        return "ServerLink is not written yet";
    }

    public final void login(String user, String password) throws IOException { throw missing("login"); }
    public final void logout() { }
    public final void createContest(String user, String password, String email, boolean wait) throws IOException { throw missing("createContest"); }
    public final void sendLogin(long cash) throws IOException { throw missing("sendLogin"); }
    public final void requestContests() throws IOException { throw missing("requestContests"); }
    public final void joinContest(int id, int cash) throws IOException { throw missing("joinContest"); }
    public final void viewScores(int id) throws IOException { throw missing("viewScores"); }
    public final void findContest(String name, String password) throws IOException { throw missing("findContest"); }
    public final void sendSearch(String email) throws IOException { throw missing("sendSearch"); }
    public final void findPlayer(String name) throws IOException { throw missing("findPlayer"); }
    public final void requestList(byte list) throws IOException { throw missing("requestList"); }
    public final void updateFriend(String name, byte change) throws IOException { throw missing("updateFriend"); }
    public final void startContest() throws IOException { throw missing("startContest"); }
    public final void stopContest() throws IOException { throw missing("stopContest"); }
    public final void createTable(String name, String password, int minBuyIn, int maxBuyIn, int bigBlind, boolean aiPlayers) throws IOException { throw missing("createTable"); }
    public final void createPrivate(String name, String password) throws IOException { throw missing("createPrivate"); }
    public final void joinTable(int tableId) throws IOException { throw missing("joinTable"); }
    public final void joinTable(int minBuyIn, int maxBuyIn, int bigBlind, boolean headsUp, boolean sit, boolean aiPlayers) throws IOException { throw missing("joinTable"); }
    public final void leaveTable() { }
    public final void sendBuyIn(byte kind, boolean now, int amount) throws IOException { throw missing("sendBuyIn"); }
    public final void setAiPlayers(boolean on) throws IOException { throw missing("setAiPlayers"); }
    public final void setPlayerTag(int seat, int tag) throws IOException { throw missing("setPlayerTag"); }
    public final void kickPlayer(int seat) throws IOException { throw missing("kickPlayer"); }
    public final void requestAvatar(int seat, int width, int height) throws IOException { throw missing("requestAvatar"); }
    public final void sendChat(String text) throws IOException { throw missing("sendChat"); }
    public final void sendAction(int street, int action) throws IOException { throw missing("sendAction"); }
}
