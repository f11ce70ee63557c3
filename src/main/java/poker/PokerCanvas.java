/*
 * Drives the poker game's menus on one canvas. A stack of byte screen ids indexes the parallel
 * tables menuLabels, menuActions and helpPaths, and setupScreen rebuilds the labels, enabled rows,
 * text fields and layout each time push, pop or popTo changes the top. Key presses move the cursor
 * and mark held soft keys, and a FIRE release notifies the shared lock. handleSelect, reached
 * through the static select method, then applies the chosen row's side effects and follows
 * menuActions to the next screen, the table or back. Settings and the local or online game are
 * kept in separate record stores, with everything after a leading version int passed through
 * RecordCipher. A thread started in the constructor sleeps until wakeUpdater flags a server
 * request, then animates a Connecting banner until busy is cleared.
 */
package poker;

import crypto.RecordCipher;
import intro.TextField;
import intro.TextRenderer;
import network2.GatewayClient;
import network2.ServerLink;
import ui.GameScreen;

import com.ralvidor.poker.GameState;
import com.ralvidor.poker.PokerMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton menu canvas. It implements Runnable only for the Connecting animation loop in run.
 */
public class PokerCanvas extends GameScreen implements Runnable {

  /**
   * Created lazily by getInstance; the constructor is private, so this is the only instance.
   */
  private static PokerCanvas instance;
  private PokerMidlet  midlet;
  private Display  display;
  private GameState gameState;
  private TableCanvas table;
  /**
   * Index of the top of screenStack; -1 means empty. push pre-increments, so the first screen
   * lands at index 0.
   */
  private int stackTop = -1;
  /**
   * Screen ids, bottom to top, with room for 12 levels. Each id indexes menuLabels, menuActions
   * and helpPaths.
   */
  private byte[] screenStack = new byte[12];
  /**
   * Remembered cursor for each stack level. push sets it to -1, which makes setupScreen pick the
   * first enabled row. moveCursor stores it on plain menus, so returning to a level restores the
   * row if that row is still enabled.
   */
  private byte[] savedCursors = new byte[12];
  /**
   * Usually the very array from menuLabels, so writes such as labels[2] = ... change the shared
   * table entry, which later visits show. Screens 17 and 21/28 replace it with a fresh array.
   */
  private String[] labels;
  /**
   * Per-row enable flags. setupScreen resets all 8 to true before each screen applies its own
   * rules.
   */
  private boolean[] enabled = new boolean[8]; //max labels
  /**
   * Selected row index, or -1 while a list has the focus. On the scrolling text screens it is the
   * top line number instead.
   */
  private int cursor;
  private int rowsVisible;
  private boolean selectHeld = false;
  private boolean backHeld = false;
  private boolean helpHeld = false;
  private boolean hasHelp = false;
  /**
   * Modes 0 to 2 are the cash tables, 3 to 5 the tournaments (5 being World Series) and 6 the
   * online game. buyInMode is the pending choice, copied to playMode once the buy-in is confirmed
   * on screen 11.
   */
  private int  playMode, buyInMode, buyIn;
  private long cash = 500; //first-time default

  private Image background, titleBar, rowIdle, rowSelected, rowPressed;
  private Image arrowUp, arrowDown;
  private int enabledFont, disabledFont, textFont, 
		highlightFont, labelFont;

  private int screenWidth, screenHeight;
  private int titleHeight;
  private int centerX;
  private int rowHeight, textOffsetY;
  private int itemCount;
  private int listY, listX;
  /**
   * Left edge shared by every text field. It is set once from the width of the first field
   * created, and -1 means not yet set.
   */
  private int fieldX = -1;
  private String message;
  /**
   * Start offsets of the wrapped lines of message. drawText draws line i from messageOffsets[i] up
   * to the next offset or the message end.
   */
  private int[] messageOffsets;
  private boolean messageVisible = false;
  private boolean showInfo;
  private BetSlider buyInPanel;
  /**
   * Scratch buffer shared by many methods. Every builder takes toString before another method
   * resets it with setLength(0).
   */
  private StringBuffer text = new StringBuffer();
  private ServerLink server;
  /**
   * Number of text fields at the top of the screen. Row indexes below buttonCount are those
   * fields, and the labels at those indexes caption them.
   */
  private int  buttonCount = 0;
  private TextField[] actionButtons = new TextField[3];
  private TextField nameField,passwordField,extraField,minBuyInField,
                    maxBuyInField,bigBlindField;
  /**
   * Index into the ServerLink table arrays (minBuyIns, maxBuyIns, bigBlinds, tableIds) of the
   * table picked on screen 17.
   */
  private int selectedIndex;
  /**
   * Id of a specific table to join. -1 means join by buy-in and blind parameters instead.
   */
  private int pendingTable = -1;
  public  boolean headsUp = false;
  private boolean privateTables = false;
  private boolean allowActions = true;
  public  boolean headsUpAiPlayers = false;
  private boolean canBookmark = false;
  private int taggedSeat;
  private int[] highScores = new int[3];
  private String[] listItems;
  private int listIndex;
  /**
   * On list screens, listMode means the list has the focus. scrolling means a list item has been
   * picked and the option rows below it are active.
   */
  private boolean scrolling, listMode;
  /**
   * True while a server request runs. The animation thread loops on it, and key events are ignored
   * while it is set.
   */
  private boolean busy;
  private String statusText;
  private Image[] cardBacks;
  private String[] shortcutNames = new String[10];
  private String[] shortcutTexts = new String[10];
  private int selectedShortcut;
  private String[] bookmarkNames = new String[10];
  private String[] bookmarkPasswords = new String[10];
  //best place and day per tournament mode
  private int[] bestPlaces = {buyInLimits[3][3], 1, buyInLimits[4][3], 1, buyInLimits[5][3], 1};
  private boolean loggedIn = false;
  private boolean onlineMode = false;
  private String contestName;
  private int contestId;
  /**
   * Monitor shared by screen-stack changes, setupScreen, the animation repaint and the FIRE
   * release notification.
   */
  private CanvasLock lock = new CanvasLock(this);
  private Graphics graphics;
  /**
   * Holds server.names while a prize list replaces it. setupScreen for screen 32 puts it back.
   */
  private String[] savedNames;

  /**
   * Help resource for each screen id; null means the screen has no Help soft key. Screen 4 shows
   * the help of the screen below it.
   */
  private static final String[] helpPaths =
     {"/help_main"
     ,"/help_games"
     ,"/help_options"
     ,"/credits"
     ,null
     ,"/help_tourn"
     ,"/help_ring"
     ,"/help_net"
     ,"/help_create"
     ,"/help_create"
     ,"/help_find"
     ,"/help_buyIn"
     ,"/help_abandon"
     ,"/help_startOver"
     ,"/help_login"
     ,null
     ,"/help_findFriend"
     ,"/help_netTables"
     ,"/help_netOptions"
     ,"/help_stand"
     ,"/help_netAdmin"
     ,"/help_note"
     ,"/help_note"
     ,"/help_friends"
     ,"/help_listFriends"
     ,"/help_listBanned"
     ,"/help_addFriend"
     ,"/help_addBanned"
     ,"/help_netKick"
     ,"/help_cardBack"
     ,"/help_onlineTourn"
     ,"/help_onlineTournRank"
     ,"/help_OnlineTournaments"
     ,"/help_onlineRank"
     ,"/help_login"
     ,"/help_online"
     ,"/help_logout"
     ,null
     ,"/help_table"
     ,"/help_tellFriend"
     ,"/help_privateContest"
     ,null
     ,"/help_chatMacro"
     ,"/help_chatMacro"
     ,"/help_h2h"
     ,"/help_bookmark"
     ,"/help_privates"
     ,null
     ,null
     };

  /**
   * Row labels for each screen id. Empty entries are screens that show only text, a list, the
   * slider or the carousel. Some entries are rewritten at runtime through the labels alias.
   */
  private static final String[][] menuLabels = {
    {"Continue"
    ,"Reset Bankroll"
    ,"Single Player" //Contest Play
    ,"Multiplayer"
    ,"Options"
    ,"Quit"},
    {"Casino Floor"
    ,"World Series"},
    {"Animations "
    ,"Turbo "
    ,"Colour Cards "
    ,"Switch Cards"
    ,"Credits"},
    {},
    {},
    {"1 Table"
    ,"15 Tables"},
    {"$200-$1000"
    ,"$2K-$10K"
    ,"$20K-$100K"
    ,"Tournaments"},
    {"Heads Up"
    ,"Public Tables"
    ,"Private Tables"
    ,"Buddies"
    ,"Chat Shortcuts"},
    {"Table Name"
    ,"Password"
    ,"AI Players"
    ,"Next"},
    {"Min Buy In"
    ,"Max Buy In"
    ,"Big Blind"
    ,"Create Table"},
    {"Table Name"
    ,"Password"
    ,"Find Table"},
    {},
    {"Yes"
    ,"No"},
    {"Yes"
    ,"No"},
    {"Username"
    ,"Password"
    ,"Login"
    ,"Create Account"},
    {},
    {"Name"
    ,"Find"},
    {},
    {"Sit"
    ,"Watch"
    ,"Rate Opponents"
    ,"Return To Table"
    ,"Leave Table"
    ,"Bookmark Table"
    ,"Table Settings"},
    {"Immediate"
    ,"End of hand"},
    {""
    ,"Kick Player"},
    {},
    {"Very Bad"
    ,"Bad"
    ,"Average"
    ,"Good"
    ,"Very Good"
    ,"Clear"},
    {"Find Player"
    ,"List Buddies"
    ,"List Banned"
    ,"Add Buddy"
    ,"Add Banned"},
    {"Remove"
    ,"Find"},
    {"Remove"},
    {"Name"
    ,"Add Buddy"},
    {"Name"
    ,"Add Banned"},
    {},
    {},
    {"Join Public"
    ,"Private Contest"
    ,"Quit"
    ,"Submit"
    ,"Pause"
    ,"Prizes & Dates"},
    {},
    {"Join"
    ,"Prizes"},
    {},
    {"Username"
    ,"Password"
    ,"Email"
    ,"Create Account"},
    {"Tables"
    ,"Send/View Scores"
    ,"Contests"
    ,"Login"
    ,"Tell Friend"},
    {"Yes"
    ,"No"},
    {"Yes"
    ,"No"},
    {},
    {"Email"
    ,"Submit"},
    {"Name"
    ,"Password"
    ,"Find"},
    {},
    {},
    {"Shortcut"
    ,"Text"
    ,"Save"},
    {"AI Players"
    ,"No AI Players"},
    {"Find Private"
    ,"Remove"},
    {"Find Private"
    ,"Create Table"
    ,"Bookmarks"},
    {},
    {}
  };
  
  /**
   * For each screen id and row, the screen handleSelect goes to next, a value handleSelect may
   * override. Example: main menu row 2 (Single Player) leads to screen 1, and row 5 (Quit) stays,
   * because handleSelect exits first.
   */
  private static final byte[][] menuActions = {//id of next screen 
    // -1 = table
    // -2 = stay, -3 = back 
    {-1,13,1,35,2,-2},
    {6,11},
    {-2,-2,-2,29,3},
    {},
    {},
    {11,11},
    {11,11,11,5},
    {44,17,46,23,42},
    {-2,-2,-2,9},
    {-2,-2,-2,17},
    {-2,-2,17},
    {-1},
    {11,-3},
    {-3,-3},
    {-2,-2,-3,34},
    {},
    {-2,17},
    {18},
    {11,-1,21,-1,-2,-2,20},
    {-1,-1},
    {-2,28},
    {22,22,22,22,22,22},
    {-1,-1,-1,-1,-1,-1,-1},
    {16,24,25,26,27},
    {-2,17},
    {-2},
    {-2,-3},
    {-2,-3},
    {},
    {-3},
    {32,40,37,31,-2,41},
    {},
    {48,41},
    {},
    {-2,-2,-2,-3},
    {7,33,30,14,39},
    {-3,-3},
    {-3,-3},
    {},
    {-2,-3},
    {-2,-2,32},
    {-3},
    {43},
    {-2,-2,-3},
    {17,17},
    {17,-2},
    {10,8,45},
    {-2},
    {}
  };

  /**
   * One row per mode 0 to 5. Cash rows hold min buy-in, max buy-in, slider start and big blind.
   * Tournament rows hold min, max, slider start, player count and days. Index 0 is also the
   * affordability threshold used to enable menu rows.
   */
  private static final int[][] buyInLimits = {
    {200,1000,500,10}
    ,{2000,10000,5000,100}
    ,{20000,100000,50000,1000}
    ,{2000,5000,2000,6,1}
    ,{1000,5000,1000,90,3}
    ,{10000,10000,10000,5000,7}
    };


  /**
   * Layout depends on the images loaded here. The animation thread starts at once but blocks in
   * wait until wakeUpdater notifies it.
   */
  private PokerCanvas() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    loadImages();
    this.graphics = getGraphics();
    new Thread(this).start();
  }

  /**
   * Lazy singleton accessor without synchronization, so the first call must come from a single
   * thread.
   */
  public static final PokerCanvas getInstance() {
    if (instance == null) {
      instance = new PokerCanvas();
    }
    return instance;
  }
  
  /**
   * Must run once after getInstance and before any key handling. gameState is set before loadAll
   * because readGameState calls gameState.load. The main menu (screen 0) is pushed last, so
   * setupScreen sees the restored settings.
   */
  public final void init(PokerMidlet  midlet) {
    this.midlet  = midlet;
    this.gameState = GameState.getInstance();

    loadAll();
    table        = TableCanvas.getInstance();
    push((byte)0);
  }
  
  /**
   * A failed sprite load is swallowed. Every later line needs titleBar and rowIdle, so they must
   * exist.
   */
  private void loadImages() {
    try {
      rowIdle     = Sprites.load(2);
      rowSelected = Sprites.load(3);
      rowPressed  = Sprites.load(4);
      arrowUp      = Sprites.load(19);
      arrowDown    = Sprites.load(20);
      labelFont   =
        enabledFont = Sprites.loadFont(3,-1,0);
      disabledFont = Sprites.loadFont(4,-1,0);
      textFont    = Sprites.loadFont(1,1,0);
      highlightFont = Sprites.loadFont(0,1,0);

      titleBar    = Sprites.load(1);
      background  = Sprites.load(0);
    } catch (IOException  ignore) {
    }
    nameField     = createField(textFont,GatewayClient.getInstance().getUserName(),1,16);
    passwordField = createField(textFont,GatewayClient.getInstance().getPassword(),1,16);
    if (text == null) {
      text = new StringBuffer();
    }
    titleHeight  = titleBar.getHeight();
    centerX = screenWidth>>1;
    rowHeight    = rowIdle.getHeight();
    // Vertically centres row text, because shift binds looser than minus. Example: rows 30 high
    // and a 12-pixel font give (30-12)>>1 = 9.
    textOffsetY  = rowHeight-TextRenderer.fontHeight(enabledFont)>>1;
    // Number of text lines that fit below the title with 12 pixels of margin and one line
    // reserved. Example: 320 high, title 60, font 12 gives (320-60-12-12)/12 = 19.
    rowsVisible = (screenHeight-titleHeight-12-TextRenderer.fontHeight(textFont))/TextRenderer.fontHeight(textFont);
  }
  
  /**
   * Settings load first because they restore onlineMode, which chooses the game record to load.
   */
  private void loadAll() {
      loadRecord(0);
      loadRecord(onlineMode?2:1);
  }

  /**
   * tp 0 is settings, 1 the local game and 2 the online game. A game record is skipped unless it
   * matches the current onlineMode, so loading one mode never overwrites the other mode's state.
   */
  private void loadRecord(int tp) {
      DataInputStream in = null;
      RecordStore store = null;
      String name = null;
      boolean appropriate = true;

      switch (tp) {
          case 0:
              name = "settings";
              break;
          case 1:
              appropriate = !onlineMode;
              name = "local_game";
              break;
          case 2:
              appropriate = onlineMode;
              name = "online_game";
              break;
      }
      // openStore creates a missing store, so record 1 may not exist. getRecord then throws, and
      // the catch below deletes the empty store.
      if (appropriate && (store = openStore(name,false)) != null) {
        try {
          byte[] data = store.getRecord(1);
          in = new DataInputStream(new  ByteArrayInputStream(data));
          int version = in.readInt();

          if (version != 4 && version != 3) {
            throw new IOException();
          } else {
            // Decrypting in place after wrapping still works, because ByteArrayInputStream reads
            // from the same array. The first four bytes have already been consumed.
            if (version > 3) {
              //the version int stays plain, the rest is decrypted in place
              RecordCipher.decrypt(null, data, 4, data.length-4);
            }

            switch (tp) {
              case 0:
                readSettings(in,version);
                break;
              default:
                readGameState(in,version);
            }
          }
          try {
            in.close();
          } catch (IOException ignore) {
          }
          store.closeRecordStore();
        } catch (Exception closeIt) {
            // Any failure while reading (a bad version, truncated data, or more than 10 shortcuts or
            // bookmarks) closes and deletes this store. Fields already read keep their new
            // values.
            try {
              store.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
            try {
              RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException ignore) {
            }
        }
      }
  }

  /**
   * Writes settings and then the game record of the current mode.
   */
  public final void saveAll() {
    saveRecord(0);
    saveRecord(onlineMode?2:1);
  }

  /**
   * Serializes into memory first, so a write error never leaves a half-built record. A game record
   * for the other mode is skipped entirely.
   */
  private void saveRecord(int tp) {
      RecordStore store = null;
      String name = null;
      ByteArrayOutputStream bosEncrypt = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bosEncrypt);
      boolean appropriate = true;

      try {
        // Always writes version 4, so every save is encrypted and includes the colour-cards flag.
        out.writeInt(4);
        switch (tp) {
            case 0:
              name = "settings";
              writeSettings(out);
              break;
            case 1:
              appropriate = !onlineMode;
              name = "local_game";
              if (appropriate) {
                writeGameState(out);
              }
              break;
            case 2:
              appropriate = onlineMode;
              name = "online_game";
              if (appropriate) {
                writeGameState(out);
              }
              break;
        }
        if (appropriate) {
            out.flush();
            byte[] data = bosEncrypt.toByteArray();

            // Only bytes after the 4-byte version are encrypted, matching loadRecord, which reads
            // the version before decrypting.
            RecordCipher.encrypt(null, data, 4, data.length-4);

            // openStore with true deletes the old store first, so addRecord makes this the store's
            // only record, record 1, which loadRecord reads.
            if ((store = openStore(name,true)) != null) {
              try {
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
              } catch (Exception eh) {
                try {
                  store.closeRecordStore();
                  RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException ignore) {
                }
              }
            } //if store ready
        } //if appropriate
      } catch (IOException  ignore) {
      }
      try {
        out.close();
      } catch (IOException  ignore) {
      }
  } //end settings write

  /**
   * When out is true, the store is deleted before opening, so each save starts empty. If opening
   * fails, the store is deleted and null is returned, and callers skip the read or write.
   */
  private RecordStore openStore(String name, boolean out) {
    RecordStore store = null;

    if (out) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException rse) {
      }
    }
    try {
      store = RecordStore.openRecordStore(name, true);
      return store;
    } catch (RecordStoreException corrupted) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException reallyAlreadyDeleted) {
      } catch (Throwable oom) {
      }
      return null;
    }
  }

  /**
   * Field order must match readSettings exactly. The contest fields are present only when loggedIn
   * is true.
   */
  private void writeSettings(DataOutputStream out) throws IOException {
    out.writeBoolean(loggedIn);
    out.writeBoolean(onlineMode);
    if (loggedIn) {
      out.writeUTF(contestName);
      out.writeInt(contestId);
    }
    GatewayClient.getInstance().saveState(out);
    out.writeBoolean(table.turbo);
    out.writeBoolean(table.animationsEnabled);
    out.writeInt(table.cardBack);
    out.writeBoolean(table.autoAct);
    out.writeBoolean(table.colourCards);

    for (int i = 0; i < highScores.length; i++) {
      out.writeInt(highScores[i]);
    }

    for (int i = 0; i < bestPlaces.length; i++) {
        out.writeInt(bestPlaces[i]);
    }

    // Only non-null shortcuts are written, after their count. readSettings fills slots 0 up to
    // count-1, so gaps close up after a reload.
    int friendCount = 0;
    for (int i = 0; i < 10; i++) {
        if (shortcutNames[i] != null) {
            friendCount++;
        }
    }
    out.writeInt(friendCount);

    for (int i = 0; i < 10; i++) {
        if (shortcutNames[i] != null) {
          out.writeUTF(shortcutNames[i]);
          out.writeUTF(shortcutTexts[i]);
        }
    }

    int banCount = 0;
    for (int i = 0; i < 10; i++) {
        if (bookmarkNames[i] != null) {
            banCount++;
        }
    }
    // Bookmarks are written by position, which relies on the add and remove code keeping the
    // filled slots at the front. Adding takes the first null slot, and removal shifts later
    // entries down.
    out.writeInt(banCount);
    for (int i = 0; i < banCount; i++) {
      out.writeUTF(bookmarkNames[i]);
      out.writeUTF(bookmarkPasswords[i]);
    }
  }

  /**
   * Mirrors writeSettings. The TableCanvas singleton is fetched again, since this runs from init
   * before init assigns table.
   */
  private void readSettings(DataInputStream in, int version) throws IOException {
    loggedIn = in.readBoolean();
    onlineMode = in.readBoolean();
    if (loggedIn) {
      contestName = in.readUTF();
      contestId = in.readInt();
    }
    GatewayClient.getInstance().restoreState(in);
    table = TableCanvas.getInstance();
    table.turbo = in.readBoolean();
    table.animationsEnabled = in.readBoolean();
    // If the card back read fails, the error is ignored and reading goes on with the next field.
    try {
      table.setCardBack(in.readInt());
    } catch (IOException ignore) {
    }
    table.autoAct = in.readBoolean();
    // Version 3 records have no colour-cards flag.
    if (version>3) {
      table.setColourCards(in.readBoolean());
    }

    for (int i = 0; i < highScores.length; i++) {
        highScores[i] = in.readInt();
    }

    for (int i = 0; i < bestPlaces.length; i++) {
        bestPlaces[i] = in.readInt();
    }

    // A count above 10 overruns the 10-slot arrays. That exception reaches loadRecord, which
    // deletes the store.
    int friendCount = in.readInt();
    for (int i = 0; i < friendCount; i++) {
        shortcutNames[i] = in.readUTF();
        shortcutTexts[i] = in.readUTF();
    }
    int banCount = in.readInt();
    for (int i = 0; i < banCount; i++) {
        bookmarkNames[i] = in.readUTF();
        bookmarkPasswords[i] = in.readUTF();
    }
  }

  /**
   * Order is cash, buy-in and mode, then the GameState payload. readGameState reads them back in
   * the same order.
   */
  private void writeGameState(DataOutputStream out) throws IOException {
    out.writeLong(cash);
    out.writeInt(buyIn);
    out.writeInt(playMode);
    gameState.save(out);
  }

  private void readGameState(DataInputStream in, int version) throws IOException {
    //old saves stored the cash inverted
    cash = version<4?~in.readLong():in.readLong();
    buyIn = in.readInt();
    playMode = in.readInt();
    gameState.load(in,version);
  }

  //prize for a finishing place in tournament modes 3..5
  private final int  prizeFor(int betMode, int max, int button) {
    boolean last = max==buyInLimits[betMode][0];
    switch (betMode) {
    case 3:
      switch (button) {
      case 1:
        return last?8000:20000;
      case 2:
        return last?3200:8000;
      default:
        return 0;
      }
    case 4:
      if (button==1) {
        return last?30000:150000;
      } else if (button==2) {
        return last?12000:60000;
      } else if (button==3) {
        return last?6000:30000;
      } else if (button<11) {
        return last?2000:10000;
      } else if (button<21) {
        return last?1000:5000;
      }
      break;
    case 5:
      if (button==1) {
        return 5000000;
      } else if (button==2) {
        return 3500000;
      } else if (button==3) {
        return 2500000;
      } else if (button==4) {
        return 1500000;
      } else if (button==5) {
        return 1100000;
      } else if (button==6) {
        return 800000;
      } else if (button==7) {
        return 675000;
      } else if (button==8) {
        return 575000;
      } else if (button==9) {
        return 470400;
      } else  if (button<13) {
        return 373000;
      } else  if (button<16) {
        return 275000;
      } else  if (button<18) {
        return 175000;
      } else  if (button<20) {
        return 147500;
      } else  if (button<28) {
        return 120000;
      } else  if (button<37) {
        return 80000;
      } else  if (button<46) {
        return 60000;
      } else  if (button<55) {
        return 45000;
      } else  if (button<64) {
        return 35000;
      } else  if (button<73) {
        return 30000;
      } else  if (button<82) {
        return 25000;
      } else  if (button<108) {
        return 20000;
      } else  if (button<110) {
        return 17500;
      } else  if (button<181) {
        return 15000;
      } else  if (button<226) {
        return 10000;
      }
      break;
    }
    return 0;
  }

  /**
   * Reads the whole resource in 256-char chunks into text and then into message. A null path, or
   * any exception while reading, leaves message empty, so the wrapped text has no content.
   */
  private void loadHelp(byte screen) {
    String screenName = helpPaths[screen];
    char[] temp;
    InputStreamReader reader;

    int read;
    temp = new char[256];
    text.setLength(0);
  
    if (screenName!=null) {
      try {
        InputStream stream = getClass().getResourceAsStream(screenName);
        reader = new InputStreamReader(stream);
        while ((read = reader.read(temp, 0, temp.length)) != -1) {
          text.append(temp, 0, read);
        }
        reader.close();
        message = text.toString();
      } catch (Exception e) {
        message = "";
      }
    } else {
      message = "";
    }
  }

  /**
   * The new level's saved cursor is cleared so setupScreen chooses the first enabled row. Holding
   * the lock keeps the stack and setupScreen consistent with the animation repaint.
   */
  private void push(byte newScreen) {
    synchronized (lock) {
      screenStack[++stackTop] = newScreen;
      savedCursors[stackTop] = -1;
      setupScreen();
    }
  }
  
  /**
   * Never removes the bottom screen. Back on the main menu does nothing here.
   */
  private void pop() {
    synchronized (lock) {
      if (stackTop>0) {
        stackTop--;
        setupScreen();
      }
    }
  }
  
  /**
   * Unwinds to the nearest level holding that id, or to the bottom if none does. Example: stack
   * 0,35,7,17,18 with popTo(35) leaves 0,35 and rebuilds screen 35.
   */
  private void popTo(int screen) {
    synchronized (lock) {
      while (stackTop > 0 && screenStack[stackTop]!=screen) {
        stackTop--;
      }
      setupScreen();
    }
  }
  
  /**
   * Rebuilds all per-screen state for the top of the stack: labels, enabled rows, text fields,
   * message, list mode and the vertical start listY. It finally restores or picks the cursor.
   * Every stack change and every in-place toggle calls it.
   */
  private void setupScreen() {
    synchronized (lock) {
      // Snapshot of cash plus any running cash-game pot, used by the affordability checks below.
      final long available = currentCash();
  
      showInfo = true;
      messageVisible = false;
      labels = menuLabels[screenStack[stackTop]];
      itemCount = labels.length;
      // Centres the row image, because shift binds looser than minus.
      listX = screenWidth - rowIdle.getWidth() >> 1;
      buttonCount = 0;
      hasHelp = helpPaths[screenStack[stackTop]]!=null;
      listIndex = 0;
      scrolling = false;
  
      for (int i = 0; i < 8; i++) {
        enabled[i] = true;
      }
  
      switch (screenStack[stackTop]) {
      case 0:
        // Continue is disabled when no game is in progress. Paint also skips the disabled leading
        // row on this screen.
        if (gameState.isIdle()) {
          enabled[0] = false; 
        } 
        labels[2] = (loggedIn && onlineMode)?"Contest Play":"Single Player";
        break;
      case 1:
        moveCursor(-1,true);
        buildHint();
        break;
      case 2:
        text.setLength(0);
        text.append("Animations ");
        text.append(table.animationsEnabled?"On":"Off");
        labels[0] = text.toString();
        text.setLength(0);
        text.append("Turbo ");
        text.append(table.turbo?"On":"Off");
        labels[1] = text.toString();
        text.setLength(0);
        text.append("Colour Cards ");
        text.append(table.colourCards?"On":"Off");
        labels[2] = text.toString();
        break;
      case 3:
        hasHelp = false;
        showInfo = false;
        loadHelp((byte)3);
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        itemCount = messageOffsets.length;
        break;
      case 4:
        //help for the screen below
        hasHelp = false;
        showInfo = false;
        loadHelp(screenStack[stackTop-1]);
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        itemCount = messageOffsets.length;
        break;
      case 5:
        // Rows 0 and 1 map to modes 3 and 4. Each is disabled when its minimum buy-in (2000 or
        // 1000) exceeds the available cash.
        for (int i = 3;i<5; i++) {
          if (buyInLimits[i][0]>available) {
            enabled[i-3] = false;
          }
        }
        moveCursor(-1,true);
        buildHint();
        break;
      case 6:
        for (int i = 0;i<=2; i++) {
          if (buyInLimits[i][0]>available) {
            enabled[i] = false;
          }
        }
        // The Tournaments row needs at least the mode-4 minimum of 1000, the cheapest tournament.
        enabled[3] = available >= buyInLimits[4][0];
        moveCursor(-1,true);
        buildHint();
        break;
      case 8:
      case 10:
        // allowActions false marks a table search. handleSelect on screen 17 then stores the
        // chosen table id in pendingTable so that exact table is joined.
        allowActions = false;
        buttonCount = 2;
        nameField.setText("");
        passwordField.setText("");
        actionButtons[0] = nameField;
        actionButtons[1] = passwordField;
        if (screenStack[stackTop] == 8) {
          labels[2] =(gameState.aiPlayers?"AI Players":"No AI Players");
        }
        break;
      case 9:
        if (minBuyInField == null) {
          minBuyInField = createField(textFont,"",TextField.NUMBERS,16);
          maxBuyInField = createField(textFont,"",TextField.NUMBERS,16);
          bigBlindField = createField(textFont,"",TextField.NUMBERS,16);
        }
        buttonCount = 3;
        actionButtons[0] = minBuyInField;
        actionButtons[1] = maxBuyInField;
        actionButtons[2] = bigBlindField;
        break;
      case 11:
        if (buyInPanel == null) {
          buyInPanel = new BetSlider(this,labelFont);
          text.setLength(0);
          text.append("Buy");
          text.append(": ");
          buyInPanel.setTitle(text.toString());
        }
        // Slider arguments are min, max, step and start. Online example: a table limited to
        // 100..1000 with cash 600 gives range 100..600, step 90, start 100.
        if (buyInMode == 6) {
          buyInPanel.setRange(server.minBuyIns[selectedIndex],
            cash<server.maxBuyIns[selectedIndex]?(int)cash:server.maxBuyIns[selectedIndex],
            (server.maxBuyIns[selectedIndex]-server.minBuyIns[selectedIndex])/10,
            server.minBuyIns[selectedIndex]);
        } else if (buyInMode>=0 && buyInMode<=2) {
          // For cash modes the step is half the minimum. Example: mode 0 with cash 700 gives range
          // 200..700, step 100, start min(500, 700) = 500.
          buyInPanel.setRange(buyInLimits[buyInMode][0],
            buyInLimits[buyInMode][1]<cash?buyInLimits[buyInMode][1]:(int)cash,
            (buyInMode<=2?(buyInLimits[buyInMode][0]>>1):buyInLimits[buyInMode][1]-buyInLimits[buyInMode][0]),
            buyInLimits[buyInMode][2]<currentCash()?buyInLimits[buyInMode][2]:(int)currentCash());
        } else {
          // For tournaments the range collapses to the minimum when the maximum is not below
          // available cash. Example: mode 4 with 3000 available gives max 1000, so only 1000 can
          // be chosen.
          buyInPanel.setRange(buyInLimits[buyInMode][0],
            buyInLimits[buyInMode][1]<currentCash()?buyInLimits[buyInMode][1]:buyInLimits[buyInMode][0],
            (buyInLimits[buyInMode][1]-buyInLimits[buyInMode][0]),
            buyInLimits[buyInMode][2]<currentCash()?buyInLimits[buyInMode][2]:(int)currentCash());
        }
        itemCount = 1;
        break;
      case 12:
        // Screen 12 serves two prompts. Above the table list (17) it offers to leave the local
        // game so its money can fund the buy-in; elsewhere it asks to abandon the game in
        // progress.
        if (screenStack[stackTop-1]==17) { 
          message = "You don't have enough money for the buy in unless you leave your local game";
          labels[0] = "Leave";
          labels[1] = "Cancel";
        } else {
          message = "Abandon the game in progress?";
          labels[0] = "Yes";
          labels[1] = "No";
        }
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        messageVisible = true;
        break;
      case 13:
        message = "All games will be lost! Start Over?";
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        messageVisible = true;
        break;
      case 14:
        if (GatewayClient.getInstance().getUserName() != null) {
          nameField.setText(GatewayClient.getInstance().getUserName());
          passwordField.setText(GatewayClient.getInstance().getPassword());
        } else {
          nameField.setText("");
          passwordField.setText("");
        }
        buttonCount = 2;
        actionButtons[0] = nameField;
        actionButtons[1] = passwordField;
        break;
      case 15:
        showInfo = false;
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        itemCount = messageOffsets.length;
        messageVisible = true;
        break;
      case 16:
        allowActions = false;
        buttonCount = 1;
        nameField.setText("");
        actionButtons[0] = nameField;
        break;
      case 17:
        // With no tables, the list level is replaced by the message screen 15. The push rebuilds
        // screen 15, and the rest of this call then lays out screen 15 again.
        if (server.tableCount < 1) {
            stackTop--;
            message = "No tables found";
            push((byte) 15);
            break;
        }
        labels = new String[server.tableCount];
        itemCount = server.tableCount;
        for (int i = 0; i < server.tableCount; i++) {
          labels[i] = rangeText(server.minBuyIns[i],server.maxBuyIns[i]) ;
          // Tables whose minimum exceeds available cash are greyed out. Outside heads-up play, the
          // first affordable one gets the cursor and its status line.
          if (available < server.minBuyIns[i]) {
             enabled[i] = false;
          } else if (!messageVisible && !headsUp) {
            //first affordable table is the default selection
            messageVisible = true;
            cursor =i;
            buildStatusText();
          }
        }
        break;
      case 18: {
        final boolean idle = gameState.isIdle();
        buyInMode = 6;
        playMode = 6;
        // Sit needs a closed table or no game plus enough cash for the table minimum. Rate
        // Opponents needs a game and at least one seat not sitting out.
        enabled[0] = ((!gameState.tableOpen) || idle) && cash>=server.minBuyIns[selectedIndex];
        enabled[1] = (gameState.tableOpen) || idle;
        enabled[2] = !idle && countEmptySeats()>0;
        enabled[3] = !idle;
        // Each decrement hides the last remaining row. Example: a public table without rebuys
        // shows only the first 5 rows, ending at Leave Table.
        if (!privateTables) {
          itemCount--;
        } else {
          enabled[5] = canBookmark;
        }
        if (!gameState.rebuyAllowed) {
          itemCount--;
        }
        break;
      }
      case 20:
        labels[0] =(gameState.aiPlayers?"AI Players":"No AI Players");
        enabled[1] = countEmptySeats()>0;
        break;
      case 21:
        buildPlayerLabels();
        break;
      case 26:
      case 27:
        nameField.setText("");
        buttonCount = 1;
        actionButtons[0] = nameField;
        break;
      case 28:
        buildPlayerLabels();
        break;
      case 29:
        showInfo = false;
        // Sprites 10 to 16 are the seven card backs. A back that fails to load stays null and the
        // carousel leaves its slot blank.
        if (cardBacks == null) {
          cardBacks = new Image[7];
        }
        for (int i = 0; i < 7; i++) {
          try {
            cardBacks[i] =
            Sprites.load(10+i);
          } catch (IOException ignore) {
          }
        }
        itemCount = 7;
        break;
      case 30:
        // Joining or finding a contest needs no active contest. Submit and Prizes need an active
        // contest played online, and Pause/Resume needs only an active contest.
        enabled[0] = !loggedIn;
        enabled[1] = !loggedIn;
        enabled[2] = loggedIn && onlineMode;
        enabled[3] = loggedIn && onlineMode;
        enabled[4] = loggedIn;
        text.setLength(0);
        text.append((loggedIn && !onlineMode)?"Resume":"Pause");
        if (contestName != null) {
          text.append(':');
          text.append(contestName);
        }
        labels[4] = text.toString();
        enabled[5] = loggedIn && onlineMode;
        break;
      case 31:
      case 33:
        showInfo = false;
        // Row 0 of rank lists is the player's own entry. drawList shows its value without row
        // numbering.
        server.names[0] = "Your Rank: ";
        break;
      case 32:
        if (savedNames != null) {
          server.names = savedNames;
          savedNames = null;
        }
        // When reached from Private Contest search (screen 40), the Prizes row is hidden.
        if (screenStack[stackTop-1]==40) {
          itemCount--;
        }
        break;
      case 34:
        if (extraField == null) {
          extraField = createField(textFont,"",1,256);
        }
        extraField.setText("");
        buttonCount = 3;
        actionButtons[0] = nameField;
        actionButtons[1] = passwordField;
        actionButtons[2] = extraField;
        break;
      case 35: {
        allowActions = true;
        if (server == null) {
          server = ServerLink.getInstance();
        }
        boolean online = GatewayClient.getInstance().isOk();
        // Contest play and local play are kept apart. Tables and scores need a working gateway and
        // no contest played online.
        enabled[0] = enabled[1] = !onlineMode && online;
        enabled[2] = online;
        labels[3] = online?"Logout":"Login";
        enabled[4] = online;
        break;
      }
      case 36:
        message = "Are you sure you want to logout?";
        if (loggedIn) {
          message = message + " This will quit any contests being played!";
        }
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        messageVisible = true;
        break;
      case 37:
        message = "This will quit any contests being played!";
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        messageVisible = true;
        break;
      case 38:
        hasHelp = false;
        showInfo = false;
        loadHelp((byte)38);
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        itemCount = messageOffsets.length;
        break;
      case 39:
        if (extraField == null) {
          extraField = createField(textFont,"",1,256);
        }
        extraField.setText("");
        buttonCount = 1;
        actionButtons[0] = extraField;
        break;
      case 40:
        buttonCount = 2;
        nameField.setText("");
        passwordField.setText("");
        actionButtons[0] = nameField;
        actionButtons[1] = passwordField;
        break;
      case 43:
        buttonCount = 2;
        nameField.setText(shortcutNames[selectedShortcut]==null?"":shortcutNames[selectedShortcut]);
        passwordField.setText(shortcutTexts[selectedShortcut]==null?"":shortcutTexts[selectedShortcut]);
        actionButtons[0] = nameField;
        actionButtons[1] = passwordField;
        break;
      case 45:
        allowActions = false;
        break;
      case 48:
        hasHelp = false;
        showInfo = false;
        text.setLength(0);
        text.append("You just joined the ");
        text.append(contestName);
        text.append(" contest! Go back to the main menu and click on 'Contest Play' and start earning money. Go back to 'Multiplayer'-'Contests' to submit your score and check the prizes and dates of the contest");
        message = text.toString();
        messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-12,true);
        itemCount = messageOffsets.length;
        break;
      }

      // Resets every text field to the unselected colour. moveCursor then marks the selected one.
      for (int i = 0; i < buttonCount; i++) {
        actionButtons[i].setColor(0xFED86A);
      }

      //list screens
      switch (screenStack[stackTop]) {
      case 24:
      case 25:
      case 32:
      case 45:
        for (int i = itemCount-1; i > -1; i--) {
          enabled[i] = false;
        }
        //fall through
      case 31:
      case 33:
      case 41:
      case 42:
        if (screenStack[stackTop]==42) {
          listItems = shortcutNames;
        } else if (screenStack[stackTop]==45) {
          listItems = bookmarkNames;
        } else {
          listItems = server.names;
        }
        listMode = true;
        listIndex = -1;
        break;
      }
  
      // Adds up the heights of the message lines, text fields and remaining rows, then centres
      // that block below the title bar. Example: 320 high, title 60 and four 30-pixel rows give
      // 4*33 = 132 and listY = 60 + (260-132)/2 = 124.
      listY = 0;
      if (messageVisible) {
        listY += messageOffsets.length*(3+TextRenderer.fontHeight(textFont));
      }
      if (buttonCount>0) {
        listY += buttonCount*(actionButtons[0].getHeight()+3);
      }
      listY += (itemCount-buttonCount)*(rowHeight+3);
      listY = titleHeight+(screenHeight-titleHeight-listY>>1);
      // Never starts higher than one label line below the title, so tall content runs off the
      // bottom rather than over the header.
      if (listY < titleHeight+TextRenderer.fontHeight(labelFont)+3) {
        listY = titleHeight+TextRenderer.fontHeight(labelFont)+3;
      }
      if (savedCursors[stackTop] != -1 && enabled[savedCursors[stackTop]]) {
        cursor = savedCursors[stackTop];
      } else {
        moveCursor(-1,true); 
      }
    } //end sync
  }
  
  /**
   * font only sizes the field, as 16 'a' widths and one line plus 4; the field itself always draws
   * with textFont. capacity is the maximum text length.
   */
  private TextField createField(int font, String text, int restriction, int capacity) {
    int fieldWidth = TextRenderer.charWidth(font,'a')*16;
    int fieldHeight = TextRenderer.fontHeight(font)+4;
    if (fieldX == -1) {
      fieldX = (screenWidth - fieldWidth)>>1;
    }
    TextField field =
      new TextField(text, capacity, 0, 0, fieldWidth, fieldHeight, textFont, restriction|0x10);
    field.setCaret(0);
    field.setColor(0xFED86A);
    return field;
  }

  /**
   * Caption for the card back under the carousel cursor, in carousel order.
   */
  private String themeName()
  {
    switch (cursor) {
      case 0: return "L.A. Style!";
      case 1: return "Makin' Money!";
      case 2: return "The G4";
      case 3: return "My Benz";
      case 4: return "At the Beach!";
      case 5: return "Casino Red";
      case 6: return "Classic Blue";
    }
    return "";
  }

  /**
   * Counts, over all 6 seats, those whose playerSitOut flag is false. A result above 0 enables
   * Rate Opponents and Kick Player.
   */
  private int countEmptySeats() {
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (!table.playerSitOut[i]) {
        count++;
      }
    }
    return count;
  }

  /**
   * Seats sitting out become disabled N/A rows. So does seat 0 while the table is open.
   */
  private void buildPlayerLabels() {
    labels = new String[6];
    for (int i = 0; i < 6; i++) {
      if (!table.playerSitOut[i] && (i != 0 || !gameState.tableOpen)) {
        labels[i] = table.getPlayerName(i);
        enabled[i] = true;
      } else {
        labels[i] = "N/A";
        enabled[i] = false;
      }
    }
    itemCount = 6;
  }

  /**
   * Builds labels like min-max for the table list, formatted by Sprites.appendNumber.
   */
  private String rangeText(int min, int max) {
    text.setLength(0);
    Sprites.appendNumber(text,min);
    text.append("-");
    Sprites.appendNumber(text,max);
    return text.toString();
  }
  
  /**
   * direction is the starting index, either the current cursor or -1 to search from the top, and
   * down gives the step sign. Example: enabled rows false,true,true with moveCursor(-1,true) tries
   * row 0, skips it and lands on 1. If no enabled row is found before an end, the cursor stays at
   * the start index.
   */
  private void moveCursor(int direction, boolean down) {
    int newCursor = direction;
  
    if (screenStack[stackTop] != 48 &&
      screenStack[stackTop] != 3 &&
      screenStack[stackTop] != 4 &&
      screenStack[stackTop] != 38) {
      // List screens are excluded here. Their list index and option rows move separately below.
      if (screenStack[stackTop] != 32 &&
          screenStack[stackTop] != 31 &&
          screenStack[stackTop] != 33 &&
          screenStack[stackTop] != 41 &&
          screenStack[stackTop] != 42 &&
          screenStack[stackTop] != 45 &&
          screenStack[stackTop] != 25 &&
          screenStack[stackTop] != 24) {
        //plain menu: skip disabled rows
        do {
          newCursor += down ? 1 : -1;
          if (newCursor >= itemCount || newCursor < 0) {
              newCursor = direction;
              break;
          }
        } while (!enabled[newCursor]);
        // Remembered so returning to this level restores the row.
        savedCursors[stackTop] = (byte)newCursor;
      } else if (!listMode) {
        //options below a list; moving above the first one returns to the list
        do {
          newCursor += down ? 1 : -1;
          if (newCursor < 0) {
            listMode = true;
            newCursor = 0;
            break;
          }
          if (newCursor >= itemCount) {
            newCursor = direction;
            break;
          }
        } while (!enabled[newCursor]);
      } else if (!scrolling) {
        // Moves the highlighted list item, clamped to the list bounds, and parks cursor at -1 so
        // no option row is drawn selected.
        listIndex += down ? 1 : -1;
        if (listIndex > listItems.length-1) {
          listIndex = listItems.length-1;
        } else if (listIndex<0) {
          listIndex = 0;
        }
        newCursor = -1;
      } else if (down) {
        listMode = false;
        cursor = 0;
        newCursor = 0;
      }
    } else {
      //scrolling text
      newCursor += down ? 1 : -1;
      if (newCursor > itemCount-rowsVisible+2) {
        newCursor = itemCount-rowsVisible+2;
      }
      if (newCursor<1) {
        newCursor = 1;
      }
    }

    cursor = newCursor;
  
    // The flag is set whenever the cursor is not on a text field.
    setFullScreenFlag(cursor>=buttonCount||cursor<=-1);
    for (int i = buttonCount-1; i >-1; i--) {
      actionButtons[i].setColor(cursor==i?0xCC0000:0xFED86A);
    }
  }
 
  /**
   * Example: cash 300 with a running cash game whose pot is 400 gives 700.
   */
  private long currentCash() {
    long total = cash;
    // The table pot counts as cash only in cash modes and while isIdle is false. This total gates
    // the buy-ins.
    if (!gameState.isIdle() && playMode<=2) {
      total += gameState.pot();
    }
    return total;
  }
  
  /**
   * Must be set before any selection runs, since setScreen and the table wait in handleSelect use
   * it.
   */
  public final void setDisplay(Display display) {
    this.display = display;
  }
  
  /**
   * place is the finishing position. Tournaments pay prizeFor, and other modes return the whole
   * pot to cash. Example: mode 4 with buy-in 5000 and place 2 adds 60000 and shows the place
   * screen. A zero prize shows the out screen instead.
   */
  public final void finishGame(int place) {
    int prize = 0;
    // For cash modes only, tooRich is set when the pot is above gameState.maxChips.
    final boolean tooRich = playMode >= 0 && playMode<=2 && gameState.pot() > gameState.maxChips;
  
    if ((playMode >= 3) && (playMode <= 5)) {
      prize = prizeFor(playMode,buyIn,place);
    } else {
      cash += gameState.pot();
    }
    if (prize==0) {
      table.showOut(tooRich);  
    } else {
      table.showPlace(place,prize);
      cash += prize;     
    }
    refreshState();
  } 

  /**
   * Brings the menu back after a game ends or changes. It settles the local game, records best
   * results and saves the game record, then unwinds to the online table menu (18) or the main menu
   * and makes this canvas current.
   */
  public final void refreshState()
  {  
    if (playMode==6) { //online game
      // An online stake returns to cash once the player is neither seated at an open table nor
      // joined.
      if (!gameState.tableOpen && !gameState.joined) {
        cash += gameState.pot();
        gameState.setPot(0);
      }
    } else {
      gameState.settle();
  
      // For cash modes the row is the highScores index. For tournaments it is (playMode-3)*2, the
      // place slot in bestPlaces; the day sits at row+1. Mode 4 gives 2 and 3.
      final int row = (playMode<=2)?playMode:playMode-3 << 1;
  
      if (playMode<=2) {
        if (gameState.pot()>highScores[row]) {
          highScores[row] = gameState.pot();
        }
      } else if (gameState.finishingPlace<bestPlaces[row]) {
        bestPlaces[row] = gameState.finishingPlace;
        bestPlaces[row+1] = gameState.lastDay - gameState.firstDay + 1;
      }
      saveRecord(onlineMode?2:1);
    }
    popTo(playMode==6?18:0);
    setScreen(1);
  }
  
  /**
   * Resets the game and returns to the Multiplayer menu (35). It repaints at once rather than
   * waiting for a key.
   */
  public final void connectionLost() {
    gameState.reset();
    refreshState();
    popTo(35);
    paint(graphics);
    flushGraphics();
  }

  //expands a chat shortcut
  public final String resolveName(String  player) {
    String name = player;

    // The original spelling is returned when no shortcut matches.
    player = player.toLowerCase();

    for (int i = 0; i < 10; i++) {
      if (shortcutNames[i] != null && shortcutNames[i].equals(player)) {
          return shortcutTexts[i];
      }
    }
    return name;
  }

  /**
   * Ignored while a request is busy. This handler only moves focus and marks held keys; releases
   * perform actions.
   */
  public  final void keyPressed(int keyCode) {
    if (!busy) {
      int gameAction = getGameAction(keyCode);

      // The buy-in slider sees every key on screen 11 as well as the normal handling below.
      if (screenStack[stackTop] == 11) {
          buyInPanel.keyPressed(gameAction);
      }

      // FIRE on a text field does nothing here. Other keys except up and down go to the field for
      // editing.
      if (cursor <= -1 || cursor >= buttonCount || gameAction != Canvas.FIRE) {
        if (cursor > -1 && cursor < buttonCount && gameAction!=Canvas.UP && gameAction!=Canvas.DOWN) {
          actionButtons[cursor].keyPressed(gameAction,keyCode);
        } else if (gameAction==Canvas.LEFT && screenStack[stackTop]==29) {
          moveCursor(cursor,false);
        } else if (gameAction==Canvas.RIGHT && screenStack[stackTop]==29) {
          moveCursor(cursor,true);
        } else if (gameAction==Canvas.UP) {
          moveCursor(cursor,false);
        } else if (gameAction==Canvas.DOWN) {
          moveCursor(cursor,true);
        } else if (cursor > -1 && gameAction==Canvas.FIRE &&
                        cursor<enabled.length && enabled[cursor]) {
          selectHeld = true;
        } else {
          // Game action 30 is treated as Back and 31 as Help. Back is not offered on the main menu
          // or the table menu (18), matching paint.
          if (gameAction==30
              && screenStack[stackTop]!=0
              && screenStack[stackTop]!=18) {
            backHeld = true;
            return;
          }
          if (gameAction==31 && hasHelp) {
            helpHeld = true;
          }
        }
      }
    
      // Recomputes the table status line or the high-score hint for the newly highlighted row.
      if (screenStack[stackTop] == 17) {
        if (!headsUp) {
          buildStatusText();
        }
      } else if (screenStack[stackTop] == 6 ||
        screenStack[stackTop] == 5 ||
        screenStack[stackTop] == 1) {
          buildHint();
      }

      paint(graphics);
      flushGraphics();
    }
  }
  
  /**
   * Back, Help and selection happen on release. The held flags set on press only change how the
   * soft key or row is drawn.
   */
  public  final void keyReleased(int keyCode) {
    if (!busy) {
      int gameAction = getGameAction(keyCode);
      if (screenStack[stackTop] == 11) {
        buyInPanel.keyReleased(gameAction);
      }
      // Back from table help (38) drops the level without rebuilding this menu and shows the table
      // again.
      if (gameAction==30 && screenStack[stackTop] == 38) {
        --stackTop;
        setScreen(2);
      } else if (gameAction==30 && screenStack[stackTop]!=0 && screenStack[stackTop]!=18) {
        // Leaving Options (2) saves settings, so the toggles persist.
        if (screenStack[stackTop]==2) {
          saveRecord(0);
        }
        backHeld = false;
        pop();
      } else if (gameAction==31 && hasHelp) {
        helpHeld = false;
        push((byte)4);
      } else if ((listMode || cursor>-1) && gameAction==Canvas.FIRE) {
        selectHeld = false;
        //the selection itself runs outside the key event
        synchronized (lock) {
          lock.notify();
        }
      }
      // FIRE skips this repaint because handleSelect repaints after it runs.
      if (gameAction != Canvas.FIRE) {
        paint(graphics);
        flushGraphics();
      }
    }
  }
    
  /**
   * Starts from the row's menuActions entry (-2 when the cursor is outside the row list). Each
   * screen's side effects may override it. A thrown IOException turns into the error screen 15
   * with the server's message. Afterwards -1 shows the table, -3 pops, -2 stays and any other
   * value is pushed.
   */
  private void handleSelect() {
      byte nextScreen = (cursor<menuActions[screenStack[stackTop]].length && cursor>=0)?menuActions[screenStack[stackTop]][cursor]:(byte)-2;

      try {
        switch (screenStack[stackTop]) {
        case 0:
          switch (cursor) {
          case 1:
            // A broke offline player resets at once with no confirmation. Otherwise the row leads
            // to the Start Over prompt (13).
            if (currentCash() < 1 && !onlineMode) {
              resetSettings();
              nextScreen = -2;
            }
            break;
          case 5:
            // Everything is saved before the app exits, and the return skips navigation and
            // repaint.
            this.saveAll();
            this.midlet.exit();
            return;
          }
          break;
        case 1:
          switch (cursor) {
          case 1:
            // Needs the World Series minimum of 10000. Otherwise it shows a message instead of the
            // buy-in. An unfinished game first asks to abandon it (12).
            if (currentCash() >= buyInLimits[5][0]) {
              buyInMode = 5;
              if (!gameState.isIdle()) {
                nextScreen = 12;
              }
              break;
            }
            message = "You need $10,000 to join the World Series"; 
            nextScreen  = 15;
            break;
          }
          break;
        case 2:
          switch (cursor) {
          case 0:
            table.animationsEnabled=!table.animationsEnabled;
            setupScreen();
            break;
          case 1:
            table.turbo=!table.turbo;
            setupScreen();
            break;
          case 2:
            table.setColourCards(!table.colourCards);
            setupScreen();
            break;
          }
          break;
        case 5:
          if (enabled[cursor]) {
            switch (cursor) {
            case 0:
              buyInMode = 3;
              break;
            case 1:
              buyInMode = 4;
              break;
            }
            if (!gameState.isIdle()) {
              nextScreen = 12;
            }
          }
          break;
        case 6:
          if (enabled[cursor]) {
            switch (cursor) {
            case 0:
              buyInMode = 0;
              break;
            case 1:
              buyInMode = 1;
              break;
            case 2:
              buyInMode = 2;
              break;
            }
            // Only the cash rows can abandon a game. Tournaments (row 3) lead to screen 5 without
            // confirmation.
            if (cursor<3 && !gameState.isIdle()) {
              nextScreen = 12;
            }
          }
          break;
        case 7:
          // Heads Up goes on to the AI question (44), Public straight to the table list (17), and
          // Private to the private menu (46).
          privateTables = false;
          headsUp = false;
          switch (cursor) {
          case 0:
            wakeUpdater();
            server.listHeadsUpTables();
            headsUp = true;
            pendingTable = -1;
            break;
          case 1:
            wakeUpdater();
            server.listPublicTables();
            headsUp = false;
            pendingTable = -1;
            break;
          case 2:
            privateTables = true;
            break;
          }
          break;
        case 8:
          switch (cursor) {
          case 2:
            gameState.aiPlayers = !gameState.aiPlayers;
            labels[2] = (gameState.aiPlayers?"AI Players":"No AI Players");
            break;
          }
          break;
        case 9:
          switch (cursor) {
          case 3:
            try {
              int minValue = Integer.parseInt(minBuyInField.getText());
              int maxValue = Integer.parseInt(maxBuyInField.getText());
              int bigBlind = Integer.parseInt(bigBlindField.getText());
              // Requires 0 < big blind <= min <= max. Example: 10, 100, 500 is accepted; 200, 100,
              // 500 is not. Empty or non-numeric fields throw NumberFormatException and show a
              // prompt instead.
              if (bigBlind<=minValue && minValue<=maxValue && bigBlind>0) {
                wakeUpdater();
                server.createTable(nameField.getText(), passwordField.getText(), minValue, maxValue, bigBlind,gameState.aiPlayers);
                canBookmark = true;
              } else {
                message =
                  "The big blind must be less than the minimum buy in, which must be less than the maximum buy in";
                nextScreen = 15;
              }
            } catch (NumberFormatException nfe) {
              message = "Please fill in all fields";
              nextScreen = 15;
            }
            break;
          }
          break;
        case 10:
          if (cursor==2) {
            // The name is lowercased so bookmark comparisons and the stored bookmark agree.
            String name = nameField.getText().toLowerCase();
            wakeUpdater();
            server.findPrivateTable(name, passwordField.getText());
            canBookmark = true;
            // A private table whose name is in bookmarkNames cannot be bookmarked again.
            for (int i = 0; i < bookmarkNames.length; i++) {
              if (bookmarkNames[i]!=null && bookmarkNames[i].equals(name))
              {
                canBookmark = false;
                break;
              }
            }
          }
          break;
        case 11:
          // The buy-in leaves cash as soon as it is confirmed. Cash games start with the mode's
          // limits, online play joins and sends the buy-in, and other modes start a tournament
          // with the mode's player count and days.
          playMode = buyInMode;
          buyIn = buyInPanel.getValue();
          cash-=buyIn;
          if (playMode<=2) {
            gameState.startCashGame(
             buyInLimits[playMode][0],
             buyInLimits[playMode][1],
             buyInLimits[playMode][2],
             buyInLimits[playMode][3]);
            gameState.setPot(buyIn);
            break;
          }
          if (playMode==6) {
            try {
              wakeUpdater();
              // Joins only when no game is running: a known table id if the table was found by
              // search, otherwise any table with the chosen limits. A running game just sends a
              // new buy-in.
              if (gameState.isIdle()) {
                gameState.setBigBlind(server.bigBlinds[selectedIndex]);
                if (pendingTable != -1) {
                  server.joinTable(pendingTable);
                } else {
                  server.joinTable(server.minBuyIns[selectedIndex],server.maxBuyIns[selectedIndex],server.bigBlinds[selectedIndex],headsUp,true,headsUpAiPlayers);
                }
              }
              server.sendBuyIn((byte)0,true,buyIn);
              gameState.joined = true;
              gameState.setPot(buyIn);
              break;
            } catch (IOException  ex) {
              // The buy-in is refunded before the error reaches the outer catch.
              cash += buyIn; 
              throw ex;
            }
          }
          gameState.startTournament(buyInLimits[playMode][3],buyInLimits[playMode][4]);
          break;
        case 12:
          // Yes returns the local pot to cash, clears the game and saves it. Above the table list,
          // No saves and clears the local game without cashing out the pot.
          switch (cursor) {
          case 0:
            if (playMode<=5) {
              cash += gameState.pot();
              gameState.reset();
              gameState.setPot(0);
              saveRecord(1);
            }
            break;
          case 1:
            if (playMode<=5 && screenStack[stackTop-1]==17) {
              saveRecord(1);
              gameState.reset();
            }
            break;
          }
          if (screenStack[stackTop-1]==17) {
            nextScreen = 18;
          }
          // Removes screen 12 itself, so the following push replaces it and No's -3 pops one level
          // further.
          stackTop--;
          break;
        case 13:
          switch (cursor) {
          case 0:
            // popTo(0) already reaches the bottom, so the pop for this row's -3 has nothing to
            // remove.
            resetSettings();
            popTo(0);
            break;
          }
          break;
        case 14:
          switch (cursor) {
          case 2:
            wakeUpdater();
            server.login(nameField.getText(),passwordField.getText());
            // Saves settings after login so GatewayClient's state is written out.
            saveRecord(0);
            break;
          case 3:
            // Create Account (34) replaces the login level instead of stacking on it.
            stackTop--;
            break;
          }
          break;
        case 16:
          switch (cursor) {
          case 1:
            wakeUpdater();
            // A successful search shows the player's tables through screen 17.
            server.findPlayer(nameField.getText());
            if (server.tableCount<1) {
              message = "Player not found";
              nextScreen = 15;
            }
            break;
          }
          break;
        case 17:
          if (cursor > -1) {
            buyInMode = 6;
            selectedIndex = cursor;
            // Less cash than the table maximum first goes to confirm screen 12, unless isIdle is
            // true. Otherwise the local game is saved and reset, and screen 18 is shown.
            if (cash < server.maxBuyIns[cursor] && !gameState.isIdle()) {
              nextScreen = 12;
            } else {
              nextScreen = 18;
              saveRecord(1);
              gameState.reset();
            }
          }
          // After a search, the exact table id is remembered so the buy-in or Watch joins that
          // table.
          if (!allowActions) {
            pendingTable = server.tableIds[selectedIndex];
          }
          break;
        case 18: {
          boolean idle = gameState.isIdle();
          switch (cursor) {
          case 1:
            // Watch joins the table only when no game is running. While seated at an open table,
            // it leads to the stand-up choice (19).
            if (idle) {
              wakeUpdater();
              gameState.setBigBlind(server.bigBlinds[selectedIndex]);
              if (pendingTable != -1) {
                server.joinTable(pendingTable);
                break;
              }
              server.joinTable(server.minBuyIns[selectedIndex],server.maxBuyIns[selectedIndex],server.bigBlinds[selectedIndex],headsUp,false,headsUpAiPlayers);
              break;
            }
            if (gameState.tableOpen) {
              nextScreen = 19;
            }
            break;
          // Leave Table returns the stake to cash, clears the game and tells the server. The local
          // game record is then reloaded, but the current cash is kept, and it is saved back
          // before returning to the Multiplayer menu.
          case 4: {
            canBookmark = false;
            if (!gameState.isIdle()) {
              if (gameState.tableOpen || gameState.joined) {
                cash += gameState.pot();
                gameState.setPot(0);
              }
              gameState.reset();
              try {
                wakeUpdater();
                server.sendBuyIn((byte)2,true,0);
                pendingTable = -1;
              } catch (IOException  ignore) {
              }
              server.leaveTable();
            }
            busy = false;
            long cashSummary = cash;
            loadRecord(1);
            cash = cashSummary;
            saveRecord(1);
            popTo(35);
            break;
          }
          case 5: {
            //bookmark the private table
            String name = nameField.getText().toLowerCase();
            for (int i = 0; i < 10; i++) {
              if (bookmarkNames[i]==null) {
                bookmarkNames[i] = name;
                bookmarkPasswords[i] = passwordField.getText();
                canBookmark = false;
                setupScreen();
                break;
              }
            }
            break;
          }
          }
          break;
        }
        case 19:
          // Standing up returns the stake. Row 0 stands immediately, closing the table view and
          // waking the table canvas; row 1 stands at the end of the hand.
          if (gameState.tableOpen || gameState.joined) {
            cash += gameState.pot();
            gameState.setPot(0);
          }
          wakeUpdater();
          server.sendBuyIn((byte)1,cursor==0,0);
          setScreen(2);
          if (cursor==0) {
            gameState.tableOpen = false;
            table.wakeUp();
          }
          break;
        case 20:
          switch (cursor) {
          case 0:
            wakeUpdater();
            // Toggles AI seats both locally and on the server, and refreshes the row label in
            // place.
            gameState.aiPlayers = !gameState.aiPlayers;
            server.setAiPlayers(gameState.aiPlayers);
            labels[0] = (gameState.aiPlayers?"AI Players":"No AI Players");
            break;
          }
          break;
        case 21:
          // Remembers which seat is being rated. Screen 22 then sends the rating.
          taggedSeat = cursor;
          break;
        case 22:
          try {
            wakeUpdater();
            server.setPlayerTag(taggedSeat,cursor);
          } catch (IOException  ignore) {
          }
          // The tag is applied on the table even when sending it fails.
          table.setPlayerTag(taggedSeat,cursor);
          break;
        case 23:
          switch (cursor) {
          case 1:
            wakeUpdater();
            server.requestList((byte)0);
            if (server.names.length < 1) {
              message = "No names in the list";
              nextScreen = 15;
            }
            break;
          case 2:
            wakeUpdater();
            server.requestList((byte)2);
            if (server.names.length < 1) {
              message = "No names in the list";
              nextScreen = 15;
            }
            break;
          }
          break;
        case 24:
        case 25:
          // Picking a name enables Remove and Find and moves the focus to them. Picking again
          // clears them.
          if (listMode) {
            scrolling = !scrolling;
            if (scrolling) {
              listMode = false;
              enabled[0] = enabled[1] = true;
              cursor = 0;
              break;
            }
            enabled[0] = enabled[1] = false;
            break;
          }
          switch (cursor) {
          case 0:
            wakeUpdater();
            // Removing sends the update, drops the entry from a shrunk copy of the list and
            // returns the focus to the list.
            server.updateFriend(server.names[listIndex],(byte)1);
            listItems = copyWithout(listItems,listIndex,true);
            server.names = listItems;
            listMode = true;
            scrolling = false;
            listIndex = 0;
            enabled[0] = enabled[1] = false;
            cursor = -1;
            break;
          case 1:
            wakeUpdater();
            server.findPlayer(server.names[listIndex]);
            allowActions = false;
            break;
          }
          break;
        case 26:
          if (cursor==1) {
            wakeUpdater();
            server.updateFriend(nameField.getText(),(byte)0);
          }
          break;
        case 27:
          if (cursor==1) {
            wakeUpdater();
            server.updateFriend(nameField.getText(),(byte)2);
          }
          break;
        case 28:
          wakeUpdater();
          server.kickPlayer(cursor);
          // The row is disabled so the same seat cannot be kicked twice from this screen.
          enabled[cursor] = false;
          break;
        case 29:
          // Card back sprites start at 10, matching the carousel images.
          table.setCardBack(10+cursor);
          nextScreen = -3;
          break;
        case 30:
          switch (cursor) {    
          case 0:
            wakeUpdater();
            server.requestContests();
            if (server.names.length == 0) {
              message = "There are no contests currently available";
              nextScreen = 15;
            }
            break;
          case 3:
            wakeUpdater();
            server.submitContestScore(contestId,(int)currentCash());
            break;
          case 4:
            // The game record is saved before the flip so it goes to the store of the mode being
            // left. Then the record of the new mode is loaded and the labels rebuilt.
            saveRecord(onlineMode?2:1);
            onlineMode =! onlineMode;
            saveRecord(0);
            loadRecord(onlineMode?2:1);
            setupScreen();
            break;
          case 5:
            wakeUpdater();
            server.requestPrizes(contestId);
            break;
          }
          break;
        case 32:
          // Picking a contest enables Join, and Prizes unless reached from the private search
          // (40).
          if (listMode){
            scrolling = !scrolling;
            if (scrolling) {
              listMode = false;
              enabled[0] = true;
              enabled[1] = screenStack[stackTop-1]!=40;
              cursor = 0;
              break;
            }
            enabled[0] = false;
            enabled[1] = false;
            break;
          }
          switch (cursor) {
          case 0:
            // Joining saves and clears the local game, stores the contest in settings and takes
            // the contest's cash. After popTo(30), this row's 48 pushes the joined message.
            saveRecord(1);
            gameState.reset();
            contestName = server.names[listIndex];
            contestId = (int)server.ids[listIndex];
            loggedIn = true;
            onlineMode = true;
            saveRecord(0);
            cash = server.cashes[listIndex];
            popTo(30);
            break;
          case 1:
            // The prize request replaces server.names. setupScreen puts the contest list back when
            // this screen is shown again.
            savedNames = server.names;
            wakeUpdater();
            server.requestPrizes((int)server.ids[listIndex]);
            break;
          }
          break;
        case 34:
          switch (cursor) {
          case 3:
            wakeUpdater();
            server.createAccount(nameField.getText(), passwordField.getText(),extraField.getText(),false);
            saveRecord(0);
            break;
          }
          break;
        case 35:
          switch (cursor) {
          case 1:
            wakeUpdater();
            server.submitScore(currentCash());
            break;
          case 3:
            // Logout asks for confirmation only when connected. Otherwise the row leads to the
            // login screen (14).
            if (GatewayClient.getInstance().isOk()) {
                nextScreen = 36;
            }
            break;
          }
          break;
        case 36:
          switch (cursor) {
          case 0: {
            server.logout();
            // A player who was in online mode gets the local game record back.
            boolean wasOnline = onlineMode;
            onlineMode = false;
            loggedIn = false;
            if (wasOnline) {
              loadRecord(1);
            }
            saveRecord(0);
            break;
          }
          }
          break;
        case 37:
          switch (cursor) {
          case 0:
            // Quitting a contest drops online mode and loads the local game record.
            onlineMode = false;
            loggedIn = false;
            saveRecord(0);
            loadRecord(1);
            break;
          }
          break;
        case 39:
          switch (cursor) {
          case 1:
            wakeUpdater();
            server.tellFriend(extraField.getText());
            break;
          }
          break;
        case 40:
          switch (cursor) {
          case 2:
            wakeUpdater();
            server.findContest(nameField.getText(), passwordField.getText());
            break;
          }
          break;
        case 42:
          nextScreen = 43;
          // Edits the shortcut slot that is highlighted in the list.
          selectedShortcut = listIndex;
          break;  
        case 43:
          switch (cursor) {
          case 2:
            // Stored lowercased to match resolveName's comparison.
            shortcutNames[selectedShortcut] = nameField.getText().toLowerCase();
            shortcutTexts[selectedShortcut] = passwordField.getText();
            saveRecord(0);
            break;
          }
          break;
        case 44:
          // Row 0 means AI players at heads-up tables. The row then leads to the table list.
          headsUpAiPlayers = cursor==0;
          break;
        case 45:
          if (listMode) {
            scrolling = !scrolling;
            if (scrolling) {
              // An empty bookmark slot cannot be picked. The early return also skips clearing busy
              // and the repaint.
              if (bookmarkNames[listIndex]==null) {
                scrolling = false;
                return;
              }
              listMode = false;
              enabled[0] = enabled[1] = true;
              cursor = 0;
              break;
            }
            enabled[0] = false;
            enabled[1] = false;
            break;
          }
          switch (cursor) {
          case 0:
            wakeUpdater();
            server.findPrivateTable(bookmarkNames[listIndex],
              bookmarkPasswords[listIndex]);
            break;
          case 1:
            // The non-shrinking copy keeps 10 slots: later entries shift down and the last becomes
            // null. Example: a,b,c with index 1 gives a,c,null.
            bookmarkNames = copyWithout(bookmarkNames,listIndex,false);
            bookmarkPasswords = copyWithout(bookmarkPasswords,listIndex,false);
            setupScreen();
            break;
          }
          break;
        }
      } catch (IOException  ex2) {
        nextScreen = 15;
        message = server.getErrorMessage();
      }

      // Clearing busy ends the animation loop in run.
      busy = false;

      // Shows the table, starts the game thread if it is not running, and then blocks this thread,
      // polling every 10 ms, until another screen becomes current.
      if (nextScreen==-1) { //go to the table
          setScreen(2);
          if (!gameState.isRunning() ) {
              new Thread(gameState).start();
          }
          while (display.getCurrent()==this) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException  ignore) {
            }
          }
          return;
      }
      if (nextScreen==-3) {
        pop();
      } else if (nextScreen>-1) {
        push(nextScreen);
      }
      paint(graphics);
      flushGraphics();
  }
  
  /**
   * An index at or past the end returns the array unchanged. Otherwise the entry at index is
   * dropped and later ones move down; without shrink, the last slot becomes null.
   */
  public final String[] copyWithout(String[] array, int index, boolean shrink) {
    if (array==null||index>=array.length) {
      return array;
    }
  
    String[] temp =
      new String[shrink?array.length-1:array.length];
  
    System.arraycopy(array,0,
                     temp,0,index);
    System.arraycopy(array,index+1,
                     temp,index,array.length-index-1);
    return temp;
  }

 /**
  * 1 is this menu and 2 the table canvas. The display switches only when a different screen is
  * current.
  */
 private void setScreen(int screenId) {
   GameScreen screen = null;
   
   switch (screenId) {
     case 1:
       screen = this;
       break;
     case 2:
       screen = table;
       break;
   }
   if (display.getCurrent()!=screen) {
    display.setCurrent(screen);
   }
 }

  /**
   * Clears the game and restores the 500 starting cash and offline state, then deletes all three
   * record stores. High scores, shortcuts and bookmarks in memory are not touched.
   */
  private void resetSettings() {
    gameState.reset();
    cash = 500;
    onlineMode = false;
    loggedIn = false;
    try {
      RecordStore.deleteRecordStore("settings");
    } catch (RecordStoreException ex1) {
    }
    try {
      RecordStore.deleteRecordStore("local_game");
    } catch (RecordStoreException ex1) {
    }
    try {
      RecordStore.deleteRecordStore("online_game");
    } catch (RecordStoreException ex1) {
    }
  }

  /**
   * Status line of the highlighted table: players, quitters and big blind from the ServerLink
   * arrays. It is wrapped at one pixel less than the full width.
   */
  private void buildStatusText() {
    if (cursor > -1) {
      text.setLength(0);
      text.append("P:");
      text.append(server.players[cursor]);
      text.append(" Q:");
      text.append(server.quitters[cursor]);
      text.append(" Bl:");
      Sprites.appendNumber(text,server.bigBlinds[cursor]);
      message = text.toString();
      messageOffsets = TextRenderer.wrap(message, textFont,  screenWidth-1,true);
    } else {
      message = "";
      messageOffsets = new int[0];
    }
  }

  /**
   * High-score hint for the highlighted row. Cash rows show highScores[cursor]. Tournament rows
   * show the best day and place, split into two lines at the end of "High Score: ".
   */
  private void buildHint() {
    text.setLength(0);
    messageOffsets = new int[]{0};
    if (cursor > -1) {
      if (screenStack[stackTop]==6 && cursor<3) {
        text.append("High Score: ");
        Sprites.appendNumber(text,highScores[cursor]);
      } else if ((screenStack[stackTop]==5 && cursor<2) ||
                     (screenStack[stackTop]==1 && cursor==1)) {
        messageOffsets = new int[2];
        messageOffsets[0] = 0;
        messageOffsets[1] = "High Score: ".length();
        // Screen 5 rows 0 and 1 use pairs 0 and 2. World Series on screen 1 uses pair 4, matching
        // refreshState's (playMode-3)*2. Example: screen 5, row 1 reads the day from bestPlaces[3]
        // and the place from bestPlaces[2].
        final int  slot = screenStack[stackTop]==5?cursor<<1:4;
        text.append("High Score: ");
        text.append("Day #");
        text.append(bestPlaces[slot+1]);
        text.append(' ');
        text.append("Place");
        text.append(' ');
        text.append(bestPlaces[slot]);
      }
    }
    messageVisible = true;
    message = text.toString();
  }
  
 /**
  * Lets the table open its help (38) on this canvas. Back from it returns to the table.
  */
 public final void showTableHelp() {
   push((byte)38);
   setScreen(1);
  }


  /**
   * Draws in layers: background, title bar, cash header, message, text fields, the screen's body,
   * the busy banner and the soft key labels.
   */
  public final void paint(Graphics graphics) {
      if (background != null
              && screenStack[stackTop] != 4
              && screenStack[stackTop] != 3
              && screenStack[stackTop] != 38) {
          // The help screens draw on plain black instead of the background.
          graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
      } else {
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      graphics.drawImage(titleBar, 0, 0, Graphics.TOP|Graphics.LEFT);

      if (showInfo) {
      
          int textX = 3;
          // The header starts two label lines plus gaps above titleHeight. The contest name, the
          // Cash line and the At Table line follow each other down from there.
          int textY = titleHeight - (TextRenderer.fontHeight
                                     (labelFont) << 1) - 6;
          int justify = Graphics.TOP|Graphics.LEFT;

          if (onlineMode) {
              TextRenderer.draw(graphics, textFont, contestName, textX,
                    textY, Graphics.TOP|Graphics.LEFT);
          }
          textY += TextRenderer.fontHeight(labelFont) + 3;

          text.setLength(0);
          text.append("Cash:");
          Sprites.appendNumber(text,cash);

          TextRenderer.draw(graphics, labelFont, text.toString(), textX, textY,
                          justify);
          textY += TextRenderer.fontHeight(labelFont) + 3;

          // At Table shows the pot only when isIdle is false, for cash modes, or for an open
          // online table. Tournaments show 0.
          int hostedBankroll = !gameState.isIdle() && (playMode != 6 || gameState.tableOpen) && (playMode < 3 || playMode > 5)?
            gameState.pot():0;

          text.setLength(0);
          text.append("At Table:");
          Sprites.appendNumber(text,hostedBankroll);
          TextRenderer.draw(graphics, labelFont, text.toString(), textX, textY,
                           justify);
      }   

      int actionOffset = listY;

      if (messageVisible) {
        actionOffset = drawText(graphics, textFont,actionOffset,0,messageOffsets.length);
      }
  
      if (buttonCount>0) {
        actionOffset = drawActions(graphics);
      }
  
      switch (screenStack[stackTop]) {
      case 3:
      case 4:
      case 38:
      case 48:
        drawHelpRows(graphics);
        break;
      case 11:
        drawBuyIn(graphics);
        break;
      case 24:
      case 25:
      case 32:
      case 45:
        drawRows(graphics, drawList(graphics),0);
        break;
      case 29:
        drawCarousel(graphics);
        break;
      case 31:
      case 33:
      case 41:
      case 42:
        drawList(graphics);
        break;
      default:
          // On the main menu, leading disabled rows are skipped. Example: with no game, Continue
          // is not drawn and the rows start at Reset Bankroll.
          int offset = buttonCount;
          if (screenStack[stackTop]==0) {
            while (!enabled[offset]) {
              ++offset;
            }
          }
          if (labels.length > 0) {
            drawRows(graphics, actionOffset,offset);
          }
          break;
      }
      if (busy) {
        // The banner is sized for the longest status text, "Connecting...".
        int boxWidth = TextRenderer.charWidth(enabledFont,'a')*"Connecting...".length()+6;
        int boxHeight =TextRenderer.fontHeight(enabledFont)+6;
        int left = (screenWidth >> 1)-(boxWidth>>1);
        int  top = (screenHeight >> 1)-3;
        graphics.setColor(0x000000);
        graphics.fillRect(0,top,screenWidth,boxHeight);

        graphics.setColor(0xFED86A);
        graphics.drawRect(-1,top,screenWidth+2,boxHeight);
        TextRenderer.draw(graphics,enabledFont,statusText,left+3,top+3,Graphics.TOP|Graphics.LEFT);
      }
      if (screenStack[stackTop]!=0 && screenStack[stackTop]!=18) {
        TextRenderer.draw(graphics,backHeld?highlightFont:textFont,"Back",3,screenHeight-3,Graphics.BOTTOM|Graphics.LEFT);
      }
      if (hasHelp) {
        TextRenderer.draw(graphics,helpHeld?highlightFont:textFont,"Help",screenWidth-3,screenHeight-3,Graphics.BOTTOM|Graphics.RIGHT);
      }
  }  
  
  /**
   * Shows the buy-in range, then the player count, days and first prize for tournaments, or half
   * and full big blind for cash and online tables, then the slider in a framed box. World Series
   * (5) shows only its single buy-in.
   */
  private void drawBuyIn(Graphics graphics) {
      int fontHeight = TextRenderer.fontHeight(enabledFont);
      int top = (screenHeight >> 1) - fontHeight;
      int justify = Graphics.TOP|Graphics.HCENTER;

      text.setLength(0);
      text.append("Buy In");
      text.append(": ");
      Sprites.appendNumber(text,(buyInMode==6)?server.minBuyIns[selectedIndex]:
                                buyInLimits[buyInMode][0]);

      if (buyInMode<5||buyInMode==6) {
        // Tournaments separate the two amounts with a slash, cash and online tables with a dash.
        text.append(buyInMode>2&&buyInMode!=6?"/":"-");
        Sprites.appendNumber(text,(buyInMode==6)?server.maxBuyIns[selectedIndex]:
                                  buyInLimits[buyInMode][1]);
      }
      top += fontHeight+3;
      TextRenderer.draw(graphics, enabledFont, text.toString(), centerX,
                        top, justify);
      if (buyInMode>2&&buyInMode!=6) { //tournaments
        top += fontHeight+3;
        text.setLength(0);
        text.append("Players");
        text.append(": ");
        text.append(buyInLimits[buyInMode][3]);
        TextRenderer.draw(graphics, enabledFont, text.toString(), centerX,
                          top, justify);

        top += fontHeight+3;
        text.setLength(0);
        text.append("Days");
        text.append(": ");
        text.append(buyInLimits[buyInMode][4]);
        TextRenderer.draw(graphics, enabledFont, text.toString(), centerX,
                          top, justify);

        top += fontHeight+3;
        text.setLength(0);
        text.append("1st ");
        text.append("Place");
        text.append(":");
        Sprites.appendNumber(text,
          prizeFor(buyInMode,buyInPanel.getValue(),1));
        TextRenderer.draw(graphics, enabledFont, text.toString(), centerX,
                          top, justify);
      } else {
        top += fontHeight+3;
        text.setLength(0);
        text.append("Blinds");
        text.append(": ");
        Sprites.appendNumber(text,
          ((buyInMode==6)?server.bigBlinds[selectedIndex]:buyInLimits[buyInMode][3])>>1);
        text.append("/");
        Sprites.appendNumber(text,(buyInMode==6)?server.bigBlinds[selectedIndex]:buyInLimits[buyInMode][3]);
        TextRenderer.draw(graphics, enabledFont, text.toString(), centerX,
                          top, justify);
      }
  
      top += fontHeight+6;
      graphics.setColor(0);
      graphics.fillRect((screenWidth >> 1)-(buyInPanel.getWidth()>>1)-3,top-3,
                        buyInPanel.getWidth()+6,buyInPanel.getHeight()+6);
  
      graphics.setColor(0xCC0000);
      graphics.drawRect((screenWidth >> 1)-(buyInPanel.getWidth()>>1)-3,top-3,
                        buyInPanel.getWidth()+6,buyInPanel.getHeight()+6);
  
      buyInPanel.paint(graphics,centerX,top,justify);
    }
  
  /**
   * Draws rowsVisible lines starting one above cursor (from 0 when cursor is 0), with up and down
   * arrows when more text lies above or below.
   */
  private void drawHelpRows(Graphics graphics) {
    int y = titleHeight+3;
    int end = cursor+rowsVisible;
    if (end > itemCount) {
      end = itemCount;
    }
  
    if (cursor>1) {
      graphics.drawImage(arrowUp,screenWidth-3,titleHeight,Graphics.BOTTOM|Graphics.RIGHT);
    }
    if (end<itemCount) {
      graphics.drawImage(arrowDown,screenWidth-3,screenHeight-3,Graphics.BOTTOM|Graphics.RIGHT);
    }
  
    drawText(graphics,textFont,y,cursor==0?0:cursor-1,end);
  }
  
  /**
   * Centres the labelled fields vertically. Each field sits under its caption from labels, which
   * is why plain rows start at index buttonCount.
   */
  private int drawActions(Graphics graphics) {
    final int fontHeight = TextRenderer.fontHeight(enabledFont);
    final int x = screenWidth>>1;
    int y = (screenHeight>>1) - ((buttonCount*TextRenderer.fontHeight(enabledFont))+(buttonCount*nameField.getHeight())+(buttonCount*3)>>1);
  
    for (int i = 0; i < buttonCount; i++) {
      TextRenderer.draw
        (graphics,enabledFont, labels[i], x, y, Graphics.TOP|Graphics.HCENTER);
      y += fontHeight+3;
      actionButtons[i].setSelected(cursor==i);
      actionButtons[i].setPosition(fieldX,y);
      actionButtons[i].paint(graphics);
      y += actionButtons[i].getHeight()+3;
    }
    return y;
  }
  
  /**
   * Draws listItems from a window that follows listIndex. While the option rows have the focus,
   * only the last half-screen of items is shown. Returns the y where the option rows should start,
   * or the screen height when the window does not reach the end of the list.
   */
  private int drawList(Graphics graphics) {
    final int itemsTotal = listItems.length;
    final int itemHeight = TextRenderer.fontHeight(textFont);
    final int charWidth  = TextRenderer.charWidth(textFont,'a');
    final boolean rankFormat;
    final boolean twoColumns;
    int visibleStart = (listIndex<rowsVisible)?0:listIndex-rowsVisible+1;
    int visibleEnd = (itemsTotal<rowsVisible)?itemsTotal:visibleStart+rowsVisible;
    int x,y;
    int boxWidth;
  
    rankFormat = screenStack[stackTop]==32 || screenStack[stackTop]==31 || screenStack[stackTop]==33;
    //second column: ranks or shortcut texts
    twoColumns = rankFormat || screenStack[stackTop]==42;
    if (!listMode) {
      visibleStart = itemsTotal-(rowsVisible >> 1);
      visibleEnd = itemsTotal;
      if (visibleStart<0) {
        visibleStart = 0;
      }
    }
    x     = screenWidth>>3;
    // Shift binds tighter than the comparison, so a list shorter than half the visible rows is
    // centred. Example: 19 visible rows and 4 items start (19-4)*height/2 below the title.
    y     = itemsTotal<rowsVisible>>1?titleHeight
      +((rowsVisible-itemsTotal)*itemHeight>>1)
      :titleHeight+TextRenderer.fontHeight(labelFont)+3;
    boxWidth  = twoColumns?screenWidth-(screenWidth>>2)+6:screenWidth>>1;
  
    // Single-column lists are centred on their widest entry, with empty slots measured as "empty".
    // The highlight box is widened to fit.
    if (!twoColumns) {
      int dataWidth = 0;
      for (int i = 0; i < itemsTotal; i++) {
        if (listItems[i] == null&&(dataWidth<"empty".length()*charWidth)) {
          dataWidth = "empty".length()*charWidth;
        } else if (listItems[i] != null&&((listItems[i].length()*charWidth)>dataWidth)) {
          dataWidth = listItems[i].length()*charWidth;
        }
      }
      x = (screenWidth >> 1)-(dataWidth >> 1)-charWidth;
      if (boxWidth < dataWidth+(charWidth<<1)+6) {
        boxWidth = dataWidth+(charWidth<<1)+6;
      }
    }
  
    for (int i = visibleStart; i < visibleEnd; i++) {
      text.setLength(0);
      // Rank lists number rows from 1, since row 0 is the player's own entry.
      if (i!=0 && (screenStack[stackTop]==31 || screenStack[stackTop]==33)) {
        text.append(i);
        text.append(' ');
      }
      text.append(listItems[i] == null ? "empty" : listItems[i]);
      TextRenderer.draw(graphics, textFont, text.toString(), x, y, Graphics.TOP|Graphics.LEFT);
      if (twoColumns) {
        text.setLength(0);
        if (rankFormat) {
          if (i==0 && screenStack[stackTop]==31) {
            text.append(server.cashes[i]);
          } else if (i==0 && screenStack[stackTop]==33) {
            text.append(server.ids[i]);
          } else if (screenStack[stackTop]==33) {
            Sprites.appendNumber(text,server.ids[i]);
          } else {
            Sprites.appendNumber(text,server.cashes[i]);
          }
        } else {
          text.append(shortcutTexts[i]==null?"empty":shortcutTexts[i]);
          // The shortcut text is cut to the characters that fit between x and the screen middle.
          text.setLength(Math.min(text.length(),((screenWidth >> 1)-x)/TextRenderer.charWidth(textFont,'a')));
        }
        TextRenderer.draw(graphics,textFont,text.toString(),  (screenWidth-x),y, Graphics.TOP|Graphics.RIGHT);
      }
      if (i==listIndex) {
        graphics.setColor(scrolling?0xCC0000:0xFED86A);
        graphics.drawRect((x<(screenWidth>>2)?x:(screenWidth>>2))-3,y-1,
          boxWidth,
          itemHeight+1);
      }
      y += itemHeight;
    }
    return visibleEnd==itemsTotal?y+itemHeight:screenHeight;
  }
  
  /**
   * Draws rows from option onward: the pressed image for the cursor row while FIRE is held, the
   * selected image for the cursor row otherwise, and the idle image elsewhere. Disabled rows use
   * the disabled font.
   */
  private void drawRows(Graphics graphics, int y, int option) {
    for (int i = option; i < itemCount; i++) {
      graphics.drawImage(cursor!=i?rowIdle:selectHeld?rowPressed:rowSelected,
                         listX,y, Graphics.TOP|Graphics.LEFT);
      TextRenderer.draw(graphics, enabled[i] ? enabledFont : disabledFont,
                        labels[i], centerX, y +textOffsetY, Graphics.TOP|Graphics.HCENTER);
      y += 3+rowHeight;
    }
    graphics.setClip(0,0,screenWidth,screenHeight);
  }
  
  /**
   * Draws wrapped lines start to end-1 of message, one line height apart. font only sets the
   * spacing; the text always uses textFont. Returns the y below the last line plus 3.
   */
  private int drawText(Graphics graphics, int font, int y, int start, int end) {
    int fontHeight = TextRenderer.fontHeight(font);
    for (int i = start; i < end; i++) {
      TextRenderer.draw(graphics, textFont, message,
                        messageOffsets[i],
                        ((i < messageOffsets.length - 1)
                          ?messageOffsets[i+1]
                          :message.length())-messageOffsets[i],
			centerX, y, Graphics.TOP|Graphics.HCENTER);
                        
      y += fontHeight;
    }
    return y+3;
  }
  
  /**
   * Shows five slots centred on the cursor, frames cursor-2 to cursor+2, and frames the selected
   * one. Example: cursor 0 leaves the first two slots blank.
   */
  private void drawCarousel(Graphics graphics) {
    final int width = cardBacks[0].getWidth();
    final int height = cardBacks[0].getHeight();
    int x = screenWidth-(width*5)-12>>1;
    int y =  screenHeight>>1;
    int frame = cursor-2;
  
    TextRenderer.draw
      (graphics,textFont,themeName(),screenWidth>>1,y-3,Graphics.BOTTOM|Graphics.HCENTER);
    for (int i = 0; i < 5; i++) {
      if (frame>-1 && frame<7 && cardBacks[frame]!=null) {
        graphics.drawImage(cardBacks[frame],x,y,Graphics.TOP|Graphics.LEFT);
      }
      if (frame==cursor) {
        graphics.setColor(selectHeld?0xCC0000:0xFED86A);
        graphics.drawRect(x-1,y-1,width+1,height+1);
      }
      frame++;
      x+=width+3;
    }
  }
  
  //starts the "Connecting" animation before a server request
  private void wakeUpdater() throws IOException {
    busy = true;
    synchronized (this) {
      try {
        notify();
      } catch (RuntimeException  ignore) {
      }
    }
  }
  
  /**
   * Each notify starts one animation burst that runs until handleSelect clears busy.
   */
  public final void run() {
    int i = 0;
  
    while (true) {
      synchronized (this) {
        try {
          wait();
        } catch (InterruptedException ignore) {
        }
      }
      long timestamp = System.currentTimeMillis();
      while (busy) {
        long newTimeStamp = timestamp;
        // Cycles through 1, 2, 3, 0, adding one dot each frame.
        if (++i == 4) {
          i = 0;
        }
        switch (i) {
        case 0:
          statusText = "Connecting";
          break;
        case 1:
          statusText = "Connecting.";
          break;
        case 2:
          statusText = "Connecting..";
          break;
        case 3:
          statusText = "Connecting...";
          break;
        }
  
        synchronized (lock) {
          paint(graphics);
          flushGraphics();
          // newTimeStamp is copied from timestamp, so the difference is 0 and each frame sleeps
          // 250 ms. The sleep holds lock, so stack changes wait for the frame to finish.
          if (timestamp - newTimeStamp < 250) {
            try {
              Thread.sleep(250 - (timestamp - newTimeStamp));
            } catch (InterruptedException ignore) {
            }
          }
        }
      }
    }
  }

  /**
   * Package entry point that runs the selection for the canvas passed in.
   */
  static final void select(PokerCanvas canvas) {
    canvas.handleSelect();
  }
}
