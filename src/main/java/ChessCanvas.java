/*
 * Runs a full-screen chess game on this canvas. While images, bitmap fonts and texts are read from
 * resources, it plays an intro, a progress bar and a splash. After that, key presses go through
 * handleKey, which switches on the static screenState, and paint draws the screen that matches the
 * current value. Settings and rating are kept in record store "ChessN", and saved games in
 * "ChessG0" to "ChessG9" plus the autosave "ChessG10", each as length-prefixed moves. Board and
 * search state sit in static members of Chess and ChessEngine, which both handleKey and paint read
 * and change.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The soft keys have no system commands: leftCommand and rightCommand serve only as labels that
 * drawCommands paints at the bottom. No Command is ever added to the canvas, so keys -6 and -7
 * reach keyPressed as raw codes.
 */
public final class ChessCanvas extends FullCanvas {
  private boolean saving = false;
  /**
   * sleepMs multiplies every pause by delayScale before dividing by delayDivisor. The static block
   * sets both to 1, so sleepMs(300) waits 300 ms.
   */
  public static int delayScale;
  public static int delayDivisor;
  /**
   * Selects the current screen. 0 is the loading sequence and 1 the title menu. hideNotify treats
   * 2 to 9 as board states. 10 and 11 are the load list, 12 the slot list, 13 the language choice
   * and 14 the name keyboard. 15 to 20 are one-line notice panels, 30 is options, 31 instructions,
   * and 100 to 120 are in-game menus. handleKey and paint both branch on this value.
   */
  public static int screenState;
  /**
   * Holds 0 or 1. loadGame sets it to 0 when sideToMove is 1 and to 1 otherwise. Mode changes and
   * new games flip it, and resetForNewGame sets it back to 0.
   */
  public static int color;
  /**
   * Ten slot labels, "Slot 1" to "Slot 10" until loadSettings reads stored ones. They are written
   * back as the last ten strings of record "ChessN".
   */
  private String[] slotNames;
  /**
   * The slot index that keyboard screen 14 saves into. It is set either from the slot-list cursor
   * or to 0 when no saved slot exists yet.
   */
  private int editSlot;
  public static TextBundle text;
  public GameState gameState;
  public GameController controller;
  /**
   * Two counters shown by drawClocks through formatTime. resetForNewGame sets both to zero.
   */
  public int[] clockSeconds = new int[2];
  private Image background;
  private Image background2;
  private Image flagImage;
  private Image splash;
  private Image splashSun;
  /**
   * Height of bg2.png plus 10. Title-style screens use it to place their panel below the banner
   * image.
   */
  private int bannerHeight;
  private static String playerName;
  private static String playerName2;
  /**
   * Bit field stored as bytes 2 and 3 of "ChessN". The options screen toggles bit value 4, and on
   * the board screens handleKey clears 2, 8 and 16 before each key is passed to Chess. The static
   * block sets it to 2.
   */
  protected static int options;
  /**
   * Selects the pieceImages row and the resource file "/t" + (themeIndex + 1) + ".dat". The
   * options screen cycles it from 0 to 2.
   */
  protected static byte themeIndex;
  /**
   * 0 means no language has been stored yet, which makes loadResources open language screen 13.
   * Values 1 to 5 select a text bundle in loadTexts, and options rows index "lang" with langIndex
   * - 1.
   */
  protected static byte langIndex;
  public ChessEngine engine;
  /**
   * Skill level from 0 to 8; screen 111 displays it as level + 1. commitRating and adjustRating
   * use it to find the target rating level * 100 + 500.
   */
  protected static byte level;
  protected static boolean pendingMove;
  protected static Display display;
  protected static Chess midlet;
  protected static boolean repaintNeeded;
  protected static boolean flagOn;
  protected static int sideToMove;
  protected static int sideSign;
  protected static boolean switchSides;
  /**
   * The row last chosen on players screen 112. 0, 1 and 2 stand for gameMode 0, 2 and 1, and
   * opening the menu primes it from gameMode using that mapping.
   */
  protected static int playersChoice;
  /**
   * Holds 0, 1 or 2. In mode 0 a take-back removes two history entries and key -6 can cancel a
   * running search. In mode 1 the action menu shows only its history item, and leaving mode 1
   * mid-search cancels and undoes the search move.
   */
  protected static int gameMode;
  /**
   * 0 means no rating change has been applied yet, and 1 means commitRating has made its
   * provisional deduction. 2 keeps the game out of rating; take-backs, mode or side changes and
   * loading a numbered slot set it, and buildMoveData then writes the 64 marker byte.
   */
  private static int ratingStage;
  protected static int rating;
  /**
   * The provisional change commitRating made, one of -1, -3, -10 or 0. adjustRating subtracts it
   * again before applying the real result.
   */
  protected static int ratingDelta;
  /**
   * One text entry per half-move, added by addHistory. prepareEngine creates a new Vector, so
   * addHistory needs prepareEngine to have run first. The history screen pairs the entries into
   * numbered lines.
   */
  private static Vector history;
  /**
   * The highlighted row on most screens. On screen 14 it holds the keyboard cell, 0 to 26.
   */
  protected int cursor = 0;
  /**
   * The first visible row of scrolling lists. Screens 111 to 113 reuse it as the value being
   * edited, so each of them resets it to 0 on exit.
   */
  protected int scrollTop = 0;
  protected int visibleRows = 0;
  /**
   * Index into the "msg" text lines. finishGame sets it and result screen 4 shows that line.
   */
  private int msgId = 0;
  /**
   * Drives the loading animation. paint draws the splash while it is negative, the intro below
   * introFrames, and the progress dots from introFrames upwards.
   */
  private int frame = 0;
  /**
   * The engine's suggested move, filled by the hint action. Every new move, load or take-back
   * clears it.
   */
  public Move hintMove = null;
  /**
   * Wrapped text for instructions screen 31 and history screen 120, with scrollOffset as the first
   * shown line and pageSize as the number of lines that fit. Leaving either screen nulls the
   * entries so they can be collected.
   */
  String[] lines = null;
  int scrollOffset = 0;
  int pageSize = 0;
  /**
   * Glyph images for font sets 1, 2 and 3, read from f1.dat, f2.dat and f3.dat. A character's
   * position in charset is its index in each array.
   */
  Image[] highlightGlyphs;
  Image[] plainGlyphs;
  Image[] smallGlyphs;
  /**
   * Five animation frames, w0.png to w4.png, that drawPulse cycles through while the engine
   * searches.
   */
  Image[] pulseImages = new Image[5];
  /**
   * Corner images b0.png to b3.png that drawPanel draws with decorate set.
   */
  Image[] cornerImages = new Image[4];
  int pulseIndex = 0;
  /**
   * Glyph lookup table: indexOf gives the image index, and a character that is not found measures
   * 0 and is not drawn. loadTexts replaces it with the bundle's "chars" entry, so it must stay in
   * step with the glyph files.
   */
  String charset = "abcdefghijklmnopqrstuvwxyz0123456789\u8515?\u77dc\u7cb3\u97ed\u6f88\u2174\ue22b\u6cda\u974f?.,`\"':+-|*.\uff69\uff6e?$?c#*@()&%><!?\uff7f\uff61/\\";
  /**
   * One row of 18 images per theme. Entries 0 to 3 are the border pieces used by drawBorder, and
   * entry 4's height sets Chess.cellSize. A row counts as unloaded while its entry 0 is null.
   */
  public static Image[][] pieceImages;
  public int themeSet = 0;
  /**
   * Set while the hint search runs inside handleKey, so that drawPulse animates even when
   * ChessEngine.thinking is not set.
   */
  public static boolean engineBusy;
  /**
   * Number of slots 0 to 9 that hold a game, as found by countSlots. Title and game menus hide
   * their load entry when it is 0.
   */
  private int slotCount = 0;
  /**
   * Eight-character name being typed on screen 14. A space marks an empty cell, and saving trims
   * the text, so trailing spaces are not stored.
   */
  private char[] nameBuffer = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
  /**
   * initSession builds a session only while this is true. It clears the flag, and quitToMenu sets
   * it again so the next game from the title starts fresh.
   */
  private boolean needsSession = true;
  private Image arrowImage = null;
  /**
   * wrapText returns lastWrappedLines without rewrapping when it gets the same String object as
   * lastWrapped.
   */
  private String lastWrapped;
  private String[] lastWrappedLines;
  protected static long messageUntil;
  public static boolean gameOver;
  private boolean themeChanged = false;
  private boolean optionsChanged = false;
  protected SettingsStore store = SettingsStore.get();
  /**
   * 0 plays no tune; 1 to 3 select tune soundOption - 1 in SettingsStore. It is stored as byte 7
   * of "ChessN".
   */
  protected byte soundOption = 0;
  /**
   * Makes playTuneInBackground threads start one at a time. A thread waits while the flag is set,
   * sets it, starts the tune and clears it.
   */
  protected boolean tuneStarting = false;
  /**
   * Set to lineHeight(3) in loadResources. Menus subtract it from the screen height so their
   * panels stay clear of the soft-key labels.
   */
  protected int menuOffsetY = 0;
  protected int centerOffsetX = 0;
  /**
   * Set by hideNotify and cleared by showNotify. While it is set, handleKey does not start the
   * tune.
   */
  private boolean hidden = false;
  /**
   * The labels drawn at the bottom left and bottom right. setCommand replaces them only when the
   * text changes.
   */
  public static Command leftCommand;
  public static Command rightCommand;
  Random random = new Random();
  /**
   * Colour tables for the intro grids, indexed by cell value. drawGrid paints the upper half of a
   * palette on every frame and the lower half only on the first frame.
   */
  static int[] goldPalette;
  static int[] bluePalette;
  static int[] whitePalette;
  /**
   * Grid data for the intro animation, read by loadBinaryData from lm.bin, lm2.bin and url.bin.
   * logoGrid is 5 rows of 88 cells that start at zero.
   */
  static int lmWidth;
  static int lmCount;
  static byte[][] lmGrid;
  static byte[][] logoGrid;
  static int urlWidth;
  static int urlCount;
  static byte[][] urlGrid;
  /**
   * Number of intro frames, set to 150 in the static block. loadResources, paint and drawSplash
   * measure their frame ranges from it.
   */
  static int introFrames;
  static int lmWidth2;
  static int lmCount2;
  static byte[][] lmGrid2;
  /**
   * Selects the intro layout in drawIntro. Only variant 2 makes loadBinaryData read lm2.bin.
   */
  int variant = 1;
  /**
   * Size and spacing in pixels of the progress dots and of the variant 3 border dots.
   */
  int cellSize = 2;
  int cellGap = 2;

  /**
   * Sets state 0 and reads the intro grids before the canvas is made current, so the first paint
   * can draw the intro. loadResources is a separate call and must follow, because all other
   * screens need the fonts and texts it loads.
   */
  public ChessCanvas(Display display) {
    screenState = 0;
    ChessCanvas.display = display;
    this.cursor = 0;
    this.loadBinaryData();
    ChessCanvas.display.setCurrent(this);
  }

  public final void loadResources() {
    // The intro phase: this loop alone sets frame, and tick(false) only repaints and pauses, so
    // paint draws intro frame 0 up to introFrames - 1.
    for (this.frame = 0; this.frame < introFrames; ++this.frame) {
      this.tick(false);
    }

    // Thirty progress steps are shown before any resource is read. After this, each tick(true)
    // adds one dot as a resource finishes.
    for (this.frame = introFrames; this.frame < introFrames + 30; ++this.frame) {
      this.tick(false);
    }

    // If one image fails to load, the images after it in this block are skipped and stay null.
    // drawBackground checks each one for null, and splash and splashSun are freed at the end of
    // this method.
    try {
      this.background = Image.createImage("/bg.png");
      this.tick(true);
      this.background2 = Image.createImage("/bg2.png");
      this.bannerHeight = this.background2.getHeight();
      this.bannerHeight += 10;
      this.tick(true);
      this.splash = Image.createImage("/s.png");
      this.tick(true);
      this.splashSun = Image.createImage("/s2.png");
      this.tick(true);
      this.arrowImage = Image.createImage("/g.png");
      this.tick(true);
    } catch (Exception e) {
    }

    // Settings must be read before loadTexts so that the stored langIndex chooses the text bundle.
    this.loadSettings();
    this.tick(true);

    DataInputStream dis;
    try {
      // Font file layout: an int glyph count, then for each glyph an int length followed by that
      // many bytes of encoded image. Every third glyph advances the progress bar, so the bar moves
      // in proportion to the font size.
      dis = new DataInputStream(this.getClass().getResourceAsStream("/f1.dat"));
      this.highlightGlyphs = new Image[dis.readInt()];

      for (int n = 0; n < this.highlightGlyphs.length; ++n) {
        byte[] bytes = new byte[dis.readInt()];
        dis.readFully(bytes);
        this.highlightGlyphs[n] = Image.createImage(bytes, 0, bytes.length);
        if (n % 3 == 0) {
          this.tick(true);
        }
      }

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      dis = new DataInputStream(this.getClass().getResourceAsStream("/f2.dat"));
      this.plainGlyphs = new Image[dis.readInt()];

      for (int n = 0; n < this.plainGlyphs.length; ++n) {
        byte[] bytes = new byte[dis.readInt()];
        dis.readFully(bytes);
        this.plainGlyphs[n] = Image.createImage(bytes, 0, bytes.length);
        if (n % 3 == 0) {
          this.tick(true);
        }
      }

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      dis = new DataInputStream(this.getClass().getResourceAsStream("/f3.dat"));
      this.smallGlyphs = new Image[dis.readInt()];

      for (int n = 0; n < this.smallGlyphs.length; ++n) {
        byte[] bytes = new byte[dis.readInt()];
        dis.readFully(bytes);
        this.smallGlyphs[n] = Image.createImage(bytes, 0, bytes.length);
        if (n % 3 == 0) {
          this.tick(true);
        }
      }

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // loadTexts also replaces charset, so glyph lookups are valid only from here on.
    this.loadTexts();

    // Each pulse frame is loaded after a progress tick. A missing frame stays null, and drawPulse
    // then wraps around before reaching it.
    for (int k = 0; k < 5; ++k) {
      this.tick(true);

      try {
        this.pulseImages[k] = Image.createImage("/w" + k + ".png");
      } catch (Exception e) {
      }
    }

    // the corner array holds four images; the fifth load fails and is ignored
    for (int k = 0; k < 5; ++k) {
      this.tick(true);

      try {
        this.cornerImages[k] = Image.createImage("/b" + k + ".png");
      } catch (Exception e) {
      }
    }

    // Counts the dot columns that fit, as drawProgress does. At width 176 with cellSize 2 and
    // cellGap 2 that is (176 - 20) / 4 = 39 columns, or 156 dots. The next loop ticks until frame
    // reaches columns * 4 + introFrames + 10, so the bar always shows full.
    int columns = (this.getWidth() - 20) / (this.cellSize + this.cellGap);

    for (int k = this.frame; k < columns * 4 + introFrames + 10; ++k) {
      this.tick(true);
    }

    // Splash phase: frame runs from -1 down to -74, and paint calls drawSplash with introFrames +
    // |frame|. The image advances 4 pixels per step, up to 296 pixels.
    for (this.frame = -1; this.frame > 0 - introFrames / 2; --this.frame) {
      this.tick(false);
    }

    this.themeSet = themeIndex;

    // Theme file layout: an int count, capped at the 18 slots of the row, then for each entry an
    // int length and its image bytes. A length of 0 reuses the previous image, or null at index 0.
    // System.gc runs after each image to keep peak memory low.
    try {
      dis = new DataInputStream(this.getClass().getResourceAsStream("/t" + (themeIndex + 1) + ".dat"));
      int length = dis.readInt();
      if (length > pieceImages[this.themeSet].length) {
        length = pieceImages[this.themeSet].length;
      }

      for (int k = 0; k < length; ++k) {
        byte[] bytes;
        // The array is built from the length before the test, so a zero-length entry reads no
        // bytes and the stream stays aligned for the next entry.
        if ((bytes = new byte[dis.readInt()]).length == 0) {
          pieceImages[this.themeSet][k] = k == 0 ? null : pieceImages[this.themeSet][k - 1];
        } else {
          dis.readFully(bytes);
          pieceImages[this.themeSet][k] = Image.createImage(bytes, 0, bytes.length);
        }

        System.gc();
      }

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // The board geometry comes from the theme: a cell is as tall as image 4, and the border is as
    // tall as image 0, or image 1 when 0 is null.
    Chess.cellSize = pieceImages[this.themeSet][4].getHeight();
    Chess.borderSize = pieceImages[this.themeSet][0] == null ? pieceImages[this.themeSet][1].getHeight() : pieceImages[this.themeSet][0].getHeight();
    // Centres 8 cells plus two borders. Example: width 176, cell 20, border 8 gives (176 - 160 -
    // 16) / 2 + 8 = 8, so the cells start 8 pixels in, just after the left border.
    Chess.originX = (this.getWidth() - Chess.cellSize * 8 - Chess.borderSize * 2) / 2 + Chess.borderSize;
    Chess.originY = (this.getHeight() - Chess.cellSize * 8 - Chess.borderSize * 2) / 2 + Chess.borderSize;
    // Both values need the glyphs and settings loaded above: lineHeight reads glyph 0 of font 3,
    // and countSlots reads the record stores.
    this.slotCount = this.countSlots();
    this.menuOffsetY = this.lineHeight(3);
    this.setCommands(text.get("text.ok"), null);
    // With no stored language, the first screen is language choice 13. Choosing there moves on to
    // title 1.
    if (langIndex == 0) {
      screenState = 13;
    } else {
      screenState = 1;
    }

    this.repaint();
    // The intro never runs again, so splash images, palettes and grid rows are dropped before the
    // first full screen to free memory for the game.
    this.splash = null;
    this.splashSun = null;
    goldPalette = null;
    bluePalette = null;
    whitePalette = null;
    this.clearGrid(lmGrid);
    this.clearGrid(logoGrid);
    this.clearGrid(urlGrid);
    this.clearGrid(lmGrid2);
    System.gc();
    this.playTune(false);
  }

  /**
   * Nulls each row but keeps the outer array, so the rows can be collected. A null grid is
   * ignored.
   */
  final void clearGrid(byte[][] g) {
    if (g != null) {
      for (int i = 0; i < g.length; ++i) {
        g[i] = null;
      }
    }

  }

  /**
   * repaint followed by serviceRepaints makes paint run before the pause, so each loading step
   * reaches the screen even though this runs on the loading thread. With mark set, frame also
   * moves one step.
   */
  public final void tick(boolean mark) {
    if (mark) {
      ++this.frame;
    }

    this.repaint();
    this.serviceRepaints();
    System.gc();
    this.sleepMs(10);
  }

  /**
   * Draws only on board states 2 to 9 and only while a search or a hint is running. It draws the
   * current frame centred (anchor 3) and then advances pulseIndex for the next paint.
   */
  protected final void drawPulse(Graphics g) {
    if ((ChessEngine.thinking || engineBusy) && screenState >= 2 && screenState <= 9) {
      try {
        g.drawImage(this.pulseImages[this.pulseIndex++], this.getWidth() / 2, this.getHeight() / 2, 3);
        if (this.pulseIndex > 4) {
          this.pulseIndex = 0;
        }

        // A missing frame sends the cycle back to 0, so with w3.png absent only frames 0 to 2 are
        // shown.
        if (this.pulseImages[this.pulseIndex] == null) {
          this.pulseIndex = 0;
        }
      } catch (Exception e) {
      }
    }

  }

  /**
   * history is null until prepareEngine first runs, so this must only be called once a session
   * exists.
   */
  protected final void addHistory(String moveText) {
    history.addElement(moveText);
  }

  /**
   * Stores the level even before the engine exists. prepareEngine and loadGame apply the level
   * again after an engine reset.
   */
  public final void setLevel(byte lvl) {
    level = lvl;
    if (this.engine != null) {
      ChessEngine.setLevel(lvl);
    }

  }

  /**
   * The old GameState is disposed and the controller closed before new ones are made, so at most
   * one of each is live. The new GameController is given this canvas.
   */
  protected final void resetEngine() {
    if (this.gameState != null) {
      this.gameState.dispose();
      this.gameState = null;
    }

    this.gameState = new GameState();
    if (this.controller != null) {
      this.controller.close();
      this.controller = null;
    }

    this.controller = new GameController(this);
  }

  /**
   * x and y are pixel offsets from the board origin. type 1 draws a two-pixel square outline, type
   * 2 draws two-pixel corner brackets, and types 3 and 4 draw a small centred dot. Other types
   * draw nothing.
   */
  public final void drawSelection(Graphics g, int x, int y, int type) {
    x += Chess.originX;
    y += Chess.originY;
    g.setColor(200, 0, 0);
    if (type == 2) {
      // Bracket arm length is one eighth of a cell plus one pixel: a 20-pixel cell gives arms of 3
      // pixels.
      int len = (Chess.cellSize >> 3) + 1;
      g.drawLine(x, y, x + len, y);
      g.drawLine(x, y + 1, x + len, y + 1);
      g.drawLine(x, y, x, y + len);
      g.drawLine(x + 1, y, x + 1, y + len);
      g.drawLine(x + Chess.cellSize - 1, y, x + Chess.cellSize - len - 1, y);
      g.drawLine(x + Chess.cellSize - 1, y + 1, x + Chess.cellSize - len - 1, y + 1);
      g.drawLine(x + Chess.cellSize - 1, y - 1, x + Chess.cellSize - len - 1, y);
      g.drawLine(x + Chess.cellSize - 1, y, x + Chess.cellSize - 1, y + len);
      g.drawLine(x + Chess.cellSize - 1 - 1, y, x + Chess.cellSize - 1 - 1, y + len);
      g.drawLine(x + Chess.cellSize - 1, y + Chess.cellSize - 1, x + Chess.cellSize - len - 1, y + Chess.cellSize - 1);
      g.drawLine(x + Chess.cellSize - 1, y + Chess.cellSize - 1 - 1, x + Chess.cellSize - len - 1, y + Chess.cellSize - 1 - 1);
      g.drawLine(x + Chess.cellSize - 1, y + Chess.cellSize - 1, x + Chess.cellSize - 1, y + Chess.cellSize - len - 1);
      g.drawLine(x + Chess.cellSize - 1 - 1, y + Chess.cellSize - 1, x + Chess.cellSize - 1 - 1, y + Chess.cellSize - len - 1);
      g.drawLine(x, y + Chess.cellSize - 1, x, y + Chess.cellSize - len - 1);
      g.drawLine(x + 1, y + Chess.cellSize - 1, x + 1, y + Chess.cellSize - len - 1);
      g.drawLine(x, y + Chess.cellSize - 1, x + len, y + Chess.cellSize - 1);
      g.drawLine(x, y + Chess.cellSize - 1 - 1, x + len, y + Chess.cellSize - 1 - 1);
    } else if (type == 1) {
      // Two nested rectangles make a frame two pixels thick just inside the cell edge.
      g.drawRect(x, y, Chess.cellSize - 1, Chess.cellSize - 1);
      g.drawRect(x + 1, y + 1, Chess.cellSize - 3, Chess.cellSize - 3);
    } else if (type == 3 || type == 4) {
      // The 16384 colour (0x004000) rings the dot in a 5-by-5 square. Inside it comes a 3-by-3
      // square in 65535 (0x00FFFF) for type 3 or 65280 (0x00FF00) for type 4, and then a single
      // black centre pixel.
      g.setColor(16384);
      g.drawRect(x + (Chess.cellSize >> 1) - 2, y + (Chess.cellSize >> 1) - 2, 4, 4);
      if (type == 3) {
        g.setColor(65535);
      } else {
        g.setColor(65280);
      }

      g.drawRect(x + (Chess.cellSize >> 1) - 1, y + (Chess.cellSize >> 1) - 1, 2, 2);
      g.setColor(0);
      g.drawRect(x + (Chess.cellSize >> 1), y + (Chess.cellSize >> 1), 0, 0);
    }

  }

  /**
   * Stopping the engine first keeps a search from finishing into a board that the caller is about
   * to change.
   */
  public final void startGame() {
    ChessEngine.stop();
    screenState = 2;
    repaintNeeded = true;
  }

  public final void resume() {
    this.startGame();
  }

  /**
   * Both branches set repaintNeeded; state 3 is set only when it is not already current.
   */
  public final void setWaiting() {
    if (screenState == 3) {
      repaintNeeded = true;
    } else {
      screenState = 3;
      repaintNeeded = true;
    }

  }

  /**
   * Deletes the autosave, since the game is over. Only the first call per game (guarded by gameOver)
   * shows result screen 4 and applies the result to the rating.
   */
  public final void finishGame(int code, byte winner) {
    try {
      RecordStore.deleteRecordStore("ChessG10");
    } catch (Throwable e) {
    }

    if (!gameOver) {
      gameOver = true;
      screenState = 4;
      this.msgId = code;
      // adjustRating changes the rating only when ratingStage is 1, so a game marked as altered
      // ends without any rating change.
      this.adjustRating(winner);
      this.setCommands(text.get("text.ok"), null);
    }

  }

  /**
   * Runs only while needsSession is set, so repeated calls during one session do nothing. It
   * creates the engine once, resets engine and game state, and then resumes the autosave or starts
   * an empty board.
   */
  protected final void initSession(boolean resume) {
    if (this.needsSession) {
      gameOver = false;
      this.needsSession = false;
      if (this.engine == null) {
        this.engine = new ChessEngine();
      }

      // The search time limit is fixed at 121 for every session.
      ChessEngine.timeLimit = 121;
      this.prepareEngine();
      this.resetEngine();
      repaintNeeded = true;
      // Resuming replays "ChessG10" through loadGame(10). Slot 10 does not set ratingStage to 2,
      // so a resumed game still counts for rating unless it was saved with the 64 marker.
      if (resume && this.readRecord("ChessG10") != null) {
        this.startGame();
        this.repaint();
        this.loadGame(10);
      } else {
        this.startGame();
        if (this.engine != null) {
          ChessEngine.lastHistory = null;
        }
      }

      this.setCommands(text.get("text.action"), text.get("text.menu"));
    }

  }

  /**
   * Clearing the soft-key labels and repainting removes them from the screen before the pause. Any
   * failure is swallowed, so notifyDestroyed is always reached.
   */
  protected final void exitApp() {
    try {
      this.stopTunes();
      this.setCommands(null, null);
      this.repaint();
      if (this.gameState != null) {
        this.gameState.dispose();
      }

      // The pause is scaled by sleepMs and gives the screen and the stopped tunes time to settle
      // before the midlet ends.
      this.sleepMs(500);
    } catch (Exception e) {
    }

    midlet.notifyDestroyed();
  }

  /**
   * With restart set, every tune is stopped first, so a changed soundOption starts from the new
   * tune. Otherwise a tune that is already playing is left as it is.
   */
  protected final void playTune(boolean restart) {
    if (restart) {
      this.store.stopAll();
    }

    this.playTuneInBackground();
  }

  /**
   * Runs only when soundOption is above 0 and that tune is not playing yet. The thread waits while
   * tuneStarting is set, then holds it while the tune starts.
   */
  protected final void playTuneInBackground() {
    if (this.soundOption > 0 && this.store.tunes[this.soundOption - 1][SettingsStore.PLAYING] != 1) {
      (new Thread() {
        private final ChessCanvas canvas;

        {
          this.canvas = ChessCanvas.this;
        }

        public final void run() {
          // The wait loop sleeps while holding the canvas monitor, so a second thread blocks at
          // this point until the first one clears tuneStarting.
          synchronized (this.canvas) {
            while (this.canvas.tuneStarting) {
              this.canvas.sleepMs(100);
            }

            this.canvas.tuneStarting = true;
          }

          this.canvas.repaint();
          this.canvas.serviceRepaints();
          // soundOption is read again because the options screen can change it while this thread
          // waits. The second argument to play is -1.
          if (this.canvas.soundOption > 0) {
            this.canvas.store.play(this.canvas.soundOption - 1, -1);
          }

          this.canvas.tuneStarting = false;
        }
      }).start();
    }

  }

  protected final void stopTunes() {
    try {
      this.store.stopAll();
    } catch (Exception e) {
    }

  }

  /**
   * The product is computed before the division. With delayScale 3 and delayDivisor 2,
   * sleepMs(300) sleeps 450 ms. An interrupt just ends the pause early.
   */
  protected final void sleepMs(int ms) {
    try {
      Thread.sleep(ms * delayScale / delayDivisor);
    } catch (Exception e) {
    }

  }

  /**
   * Returns record 1 of the store, or null when it cannot be read.
   */
  private final byte[] readRecord(String storeName) {
    byte[] buf = null;
    RecordStore rs = null;

    try {
      // Opening with create set means that a missing store is created empty. getRecord(1) on it
      // then throws and the method returns null, so checking a slot leaves an empty store behind.
      rs = RecordStore.openRecordStore(storeName, true);
      buf = rs.getRecord(1);
    } catch (RecordStoreException e) {
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }

    }

    return buf;
  }

  /**
   * Record "ChessN" is laid out as: byte 0 language, byte 1 level, bytes 2-3 options and bytes 4-5
   * rating as unsigned little-endian 16-bit values, byte 6 theme, byte 7 soundOption, then twelve
   * length-prefixed strings (two player names, then the ten slot names). With no record only the
   * defaults above are set.
   */
  private final void loadSettings() {
    try {
      playerName = "";
      playerName2 = "";
      // The defaults are set before the record is read, so a missing or unreadable record leaves
      // them in place. An exception part way through keeps the values already read.
      this.slotNames = new String[10];

      for (int idx = 0; idx < 10; ++idx) {
        this.slotNames[idx] = "Slot " + (idx + 1);
      }

      byte[] data;
      if ((data = this.readRecord("ChessN")) == null) {
        return;
      }

      langIndex = data[0];
      level = data[1];
      this.setLevel(level);
      int lo = data[2];
      int hi = data[3];
      // Bytes are signed in Java, so a stored 200 reads as -56 and is lifted back before
      // combining. For example, bytes 88 and 2 give rating 88 + 256 * 2 = 600.
      if (lo < 0) {
        lo += 256;
      }

      if (hi < 0) {
        hi += 256;
      }

      options = lo + 256 * hi;
      int ratingLo = data[4];
      int ratingHi = data[5];
      if (ratingLo < 0) {
        ratingLo += 256;
      }

      if (ratingHi < 0) {
        ratingHi += 256;
      }

      rating = ratingLo + 256 * ratingHi;
      themeIndex = data[6];
      this.soundOption = data[7];
      // Each string is a length byte followed by that many bytes. Example: a first name of length
      // 3 occupies bytes 9 to 11, so pos becomes 12 and the second length is read from byte 12.
      playerName = new String(data, 9, data[8]);
      int pos = 8 + (data[8] + 1);
      playerName2 = new String(data, pos + 1, data[pos]);
      int idx = pos + (data[pos] + 1);

      // idx moves past each length byte and its text. After the loop all ten slot names have been
      // taken from the record.
      for (int i = 0; i < 10; ++i) {
        String name = new String(data, idx + 1, data[idx]);
        idx += data[idx] + 1;
        this.slotNames[i] = name;
      }
    } catch (Exception e) {
    }

  }

  /**
   * Writes the settings record laid out as loadSettings reads it. It returns early when saving is
   * set, and every error is swallowed, so a failed save leaves the previous record.
   */
  private final void saveSettings() {
    try {
      Thread.yield();
      if (this.saving) {
        return;
      }

      Thread.yield();
      // Collects the twelve strings in order: two player names, then the ten slot names. The write
      // loop below takes them back by index 0 to 11.
      Vector v = new Vector();
      int off = 8;
      byte[] b = playerName.getBytes();
      v.addElement(b);
      int sz = 2 + (b.length + 1);
      b = playerName2.getBytes();
      v.addElement(b);
      sz += b.length + 1;

      for (int idx = 0; idx < 10; ++idx) {
        b = this.slotNames[idx].getBytes();
        sz += b.length + 1;
        v.addElement(b);
      }

      byte[] data = new byte[sz + 8];
      data[0] = langIndex;
      data[1] = level;
      // options and rating are stored low byte first. Example: rating 600 becomes bytes 88 and 2,
      // which loadSettings combines back into 600.
      data[2] = (byte)(options & 255);
      data[3] = (byte)(options >>> 8 & 255);
      data[4] = (byte)(rating & 255);
      data[5] = (byte)(rating >>> 8 & 255);
      data[6] = themeIndex;
      data[7] = this.soundOption;

      for (int idx = 0; idx < 12; ++idx) {
        b = (byte[])v.elementAt(idx);
        data[off] = (byte)b.length;

        for (int i = 0; i < b.length; ++i) {
          data[off + 1 + i] = b[i];
        }

        off += 1 + b.length;
      }

      RecordStore rs = null;

      try {
        rs = RecordStore.openRecordStore("ChessN", true);
        b = null;

        try {
          b = rs.getRecord(1);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        }

        // Record 1 is replaced when it exists, otherwise it is added as the first record. This
        // keeps the settings in a single record.
        if (b != null) {
          rs.setRecord(1, data, 0, data.length);
        } else {
          rs.addRecord(data, 0, data.length);
        }
      } catch (RecordStoreException e) {
      } finally {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
    } catch (Exception e) {
    }

  }

  /**
   * Counts numbered slots 0 to 9 only; autosave slot 10 is never included.
   */
  public final int countSlots() {
    int cnt = 0;

    for (int idx = 0; idx < 10; ++idx) {
      if (this.slotHasSave(idx)) {
        ++cnt;
      }
    }

    return cnt;
  }

  /**
   * A slot counts as saved when its record has at least one byte after the optional marker byte. A
   * record holding only the marker counts as empty, and a missing record makes data null, so the
   * exception path returns false.
   */
  public final boolean slotHasSave(int idx) {
    if (idx == 10) {
      return false;
    } else {
      try {
        byte[] data;
        int res = 0;
        // The first byte is above 63 only when buildMoveData wrote the 64 marker; a move record
        // starts with its length byte instead.
        if ((data = this.readRecord("ChessG" + idx))[0] > 63) {
          ++res;
        }

        if (res >= data.length) {
          return false;
        } else {
          return true;
        }
      } catch (Exception e) {
        return false;
      }
    }
  }

  /**
   * Replays a stored game into the engine and onto the board and returns the number of moves
   * applied. It returns 0 for an empty slot or on any error.
   */
  public final int loadGame(int idx) {
    try {
      byte[] data = this.readRecord("ChessG" + idx);
      int moves = 0;
      int pos = 0;
      ChessEngine.reset();
      ChessEngine.setLevel(level);
      // Loading a numbered slot takes the game out of rating. The autosave, slot 10, keeps
      // whatever stage prepareEngine left.
      if (idx != 10) {
        ratingStage = 2;
      }

      // With no record, the reset position is shown and nothing is replayed.
      if (data == null) {
        sideToMove = ChessEngine.sideToMove();
        Chess.refresh();
        repaintNeeded = true;
        return 0;
      }

      // a first byte above 63 marks a game that was edited after it started
      if (data[0] > 63) {
        ++pos;
        ratingStage = 2;
      }

      history.removeAllElements();

      // Each move is a length byte followed by that many bytes, passed to the Move constructor.
      // The move is added to the engine and applied to the board in that order.
      while (pos < data.length) {
        byte len = data[pos];
        Move mv = new Move(data, pos + 1, len);
        pos += len + 1;
        ChessEngine.addMove(mv);
        Chess.refresh();
        Chess.applyMove(mv);
        ++moves;
      }

      // Whose turn it is comes from the engine after the replay; color becomes 0 when sideToMove
      // is 1 and 1 otherwise.
      sideToMove = ChessEngine.sideToMove();
      color = sideToMove == 1 ? 0 : 1;
      Chess.refresh();
      repaintNeeded = true;
      return moves;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Packs the engine's moves into the slot format that loadGame reads. It returns null when there
   * are no moves, and saveGame then writes nothing.
   */
  private final byte[] buildMoveData() {
    try {
      if (ChessEngine.moveCount == 0) {
        return null;
      } else {
        int totalLen = 0;

        for (int i = 0; i < ChessEngine.moveCount; ++i) {
          totalLen += ChessEngine.getMove(i).length() + 1;
        }

        byte[] result;
        int pos;
        // Example: two moves whose text lengths are 4 and 5 need 5 + 6 = 11 bytes, or 12 when the
        // 64 marker is added for a game that will not count for rating.
        if (ratingStage == 2) {
          result = new byte[totalLen + 1];
          result[0] = 64;
          pos = 1;
        } else {
          result = new byte[totalLen];
          pos = 0;
        }

        // write fills the bytes after the prefix and returns their count, which is stored as the
        // prefix. pos then jumps past both.
        for (int i = 0; i < ChessEngine.moveCount; ++i) {
          result[pos] = ChessEngine.getMove(i).write(result, pos + 1);
          pos += result[pos] + 1;
        }

        return result;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The same guard as in saveSettings is used. Only record 1 of "ChessG" + slot is used, and it is
   * replaced or added.
   */
  private final void saveGame(int slot) {
    Thread.yield();
    if (this.saving) {
      return;
    }

    Thread.yield();

    byte[] data;
    if ((data = this.buildMoveData()) != null) {
      RecordStore rs = null;

      try {
        byte[] res = null;

        try {
          // If the open fails, rs stays null, and the write below throws; the catch for Throwable
          // swallows that.
          rs = RecordStore.openRecordStore("ChessG" + slot, true);
          res = rs.getRecord(1);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        }

        if (res != null) {
          rs.setRecord(1, data, 0, data.length);
        } else {
          rs.addRecord(data, 0, data.length);
        }
      } catch (Throwable e) {
      } finally {
        if (rs != null) {
          try {
            rs.closeRecordStore();
          } catch (RecordStoreException e) {
          }
        }
      }
    }

  }

  /**
   * Runs once per game, at stage 0. It applies a provisional change to rating before the result
   * is known and saves it, so leaving mid-game keeps the deduction. The target is level * 100 +
   * 500: at level 3 that is 800, so a rating under 700 loses 1, 700 to 900 loses 3, and above 900
   * loses 10.
   */
  public final void commitRating() {
    if (ratingStage == 0) {
      ratingStage = 1;
      int targetRating = level * 100 + 500;
      if (rating < targetRating - 100) {
        ratingDelta = -1;
      } else if (rating <= targetRating + 100) {
        ratingDelta = -3;
      } else {
        ratingDelta = -10;
      }

      // The floor is applied before the change: a rating below 350 is raised to 350, and
      // ratingDelta becomes 0, so adjustRating restores nothing.
      if (rating < 350) {
        rating = 350;
        ratingDelta = 0;
      }

      rating += ratingDelta;
      this.saveSettings();
    }

  }

  /**
   * Clears clocks, result flag, last move, hint and the pending-move flag for a new game, and sets
   * color back to 0. The engine and board are reset separately.
   */
  private final void resetForNewGame() {
    this.clockSeconds[0] = 0;
    this.clockSeconds[1] = 0;
    gameOver = false;
    Chess.lastMove = null;
    this.hintMove = null;
    pendingMove = false;
    repaintNeeded = true;
    color = 0;
  }

  /**
   * A new history Vector and ratingStage 0 make the next game count for rating from the start.
   * Resetting the engine before applying the level makes the level hold for the new game.
   */
  private final void prepareEngine() {
    this.hintMove = null;
    Chess.lastMove = null;
    ChessEngine.reset();
    ChessEngine.setLevel(level);
    history = new Vector();
    ratingStage = 0;
    Chess.refresh();
  }

  /**
   * Applies the real result once commitRating has made its deduction. It does not change
   * ratingStage, so later calls would apply again; finishGame's gameOver guard keeps it to one
   * call per game.
   */
  public final void adjustRating(byte resultStatus) {
    if (ratingStage == 1) {
      int targetRating = level * 100 + 500;
      // Worked example at level 3, target 800, rating 700: commitRating makes it 697. Status 0
      // restores 700, which is below 750, so the result is 702. Status 1 restores 700, which is
      // not below 700 but is below 900, so the result is 703. Any other status keeps 697.
      if (resultStatus == 0) {
        rating -= ratingDelta;
        if (rating < targetRating - 50) {
          rating += 2;
        } else if (rating > targetRating + 50) {
          rating -= 2;
        }
      } else if (resultStatus == 1) {
        // In the status 1 ladder, the farther the rating is below target + 200, the larger the
        // gain: 10, 3 or 1. From target + 200 upwards nothing is added, and the result is capped
        // at 1600.
        rating -= ratingDelta;
        if (rating < targetRating - 100) {
          rating += 10;
        } else if (rating < targetRating + 100) {
          rating += 3;
        } else if (rating < targetRating + 200) {
          ++rating;
        }

        if (rating > 1600) {
          rating = 1600;
        }
      }

      // The result is saved even when the rating did not change, so the deduction is settled in
      // "ChessN".
      this.saveSettings();
    }

  }

  /**
   * The repaint flag makes drawBoard clear its margins again after the canvas was covered.
   */
  public final void showNotify() {
    this.hidden = false;
    repaintNeeded = true;
  }

  /**
   * The soft keys are kept as raw codes and other keys are mapped through getGameAction, as in
   * handleKey. A repeat is forwarded only when the action is none of the listed ones, so holding
   * select or a soft key does not fire twice while holding a direction repeats.
   */
  protected final void keyRepeated(int code) {
    int act = -1;

    try {
      if (code != -6 && code != -7) {
        act = this.getGameAction(code);
      } else {
        act = code;
      }
    } catch (Exception e) {
    }

    // The check is against action values, so KEY_NUM0, KEY_STAR and KEY_POUND act here as numbers
    // that the action is compared with.
    if (act != -6 && act != -7 && act != KEY_NUM0 && act != KEY_STAR && act != KEY_POUND && act != FIRE && act != GAME_A && act != GAME_B) {
      this.keyPressed(code);
    }

  }

  /**
   * Entry point for every key. Any exception thrown by handleKey is swallowed, so a failing screen
   * cannot stop later key handling.
   */
  protected final void keyPressed(int code) {
    try {
      // Clearing the time stamp ends the notice at once, so any key dismisses it.
      messageUntil = 0L;
      this.handleKey(code);
      System.gc();
    } catch (Exception e) {
    }

  }

  /**
   * Walks an if chain on screenState. Each branch changes cursor, state and soft-key labels for
   * its screen and then repaints. The board states at the end also pass the raw key code on to
   * Chess.handleKey.
   */
  protected final void handleKey(int code) {
    // Once loading is over and while the canvas is visible, every key also starts the chosen
    // tune when it is not playing.
    if (screenState != 0 && !this.hidden) {
      this.playTune(false);
    }

    // The soft keys -6 and -7 are used as their own action values, and every other code goes
    // through getGameAction. If the mapping throws, action stays -1 and matches no case.
    int action = -1;

    try {
      if (code != -6 && code != -7) {
        action = this.getGameAction(code);
      } else {
        action = code;
      }
    } catch (Exception e) {
    }

    // Keys are ignored until loadResources has left the loading state.
    if (screenState == 0) {
      return;
    }

    // Title menu: rows 0 to 4. Row 1 is the load entry and is skipped when no slot is saved.
    if (screenState == 1) {
      switch(action) {
        case -7:
          this.exitApp();
          break;
        case -6:
        case FIRE:
          switch(this.cursor) {
            case 0:
              // Notice panel 20 is shown, and the 300 ms pause keeps it visible before the slow
              // session setup. initSession(true) then resumes the autosave when one exists.
              screenState = 20;
              this.setCommands(null, null);
              this.repaint();
              this.serviceRepaints();
              this.sleepMs(300);
              this.resetForNewGame();
              this.markRepaint();
              this.resetEngine();
              screenState = 2;
              this.initSession(true);
              if (this.engine != null) {
                ChessEngine.lastHistory = null;
              }
              break;
            case 1:
              // The load list is opened from the title. State 10 makes its Back key return to the
              // title, not to a board.
              screenState = 10;
              this.cursor = 0;
              this.scrollTop = 0;
              this.setCommands(text.get("text.ok"), text.get("text.title"));
              break;
            case 2:
              this.themeChanged = false;
              this.optionsChanged = false;
              screenState = 30;
              this.cursor = 0;
              this.setCommands(text.get("text.change"), text.get("text.title"));
              break;
            case 3: {
              // The instructions are wrapped to the screen width minus 30 in font 1, with '<' and
              // '>' replaced by spaces. pageSize here is provisional, because paint recomputes it
              // for the panel it draws.
              String txt = text.getLine("instructions", 0).replace('<', ' ').replace('>', ' ');
              this.lines = this.wrapText(txt, this.getWidth() - 30, 1);
              this.pageSize = (this.getHeight() - 30) / this.lineHeight(1);
              this.scrollOffset = 0;
              screenState = 31;
              this.cursor = 0;
              break;
            }
            case 4:
              this.exitApp();
              break;
            default:
              break;
          }
          break;
        // The cursor wraps over five rows. With no saved slots, moving up from 2 passes row 1 and
        // lands on 0, and moving down from 0 lands on 2.
        case UP:
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = 4;
          }

          if (this.slotCount == 0 && this.cursor == 1) {
            this.cursor = 0;
          }
          break;
        case DOWN:
          ++this.cursor;
          if (this.cursor > 4) {
            this.cursor = 0;
          }

          if (this.slotCount == 0 && this.cursor == 1) {
            this.cursor = 2;
          }
          break;
        default:
          break;
      }

      this.repaint();
      return;
    }

    // States 10 and 11 skip this whole block and are handled by the switch at the end of the
    // method.
    if (screenState != 10 && screenState != 11) {
      if (screenState == 12) {
        // The extra row at index slotCount is dropped once all ten slots are used, so the list
        // then has exactly ten rows.
        int items = this.slotCount == 10 ? this.slotCount : this.slotCount + 1;
        switch(action) {
          // Back returns to the board with the action and menu labels.
          case -7:
            if (screenState == 10) {
              this.cursor = 0;
              this.setCommands(text.get("text.ok"), null);
              screenState = 1;
              break;
            }

            repaintNeeded = true;
            this.cursor = 0;
            this.setCommands(text.get("text.action"), text.get("text.menu"));
            screenState = 2;
            break;
          case -6:
          case FIRE:
            // The extra row starts the keyboard with an empty name. An existing row copies its
            // label into the buffer, padded with spaces or cut to eight characters.
            if (this.slotCount != 10 && this.cursor == this.slotCount) {
              for (int i = 0; i < this.nameBuffer.length; ++i) {
                this.nameBuffer[i] = ' ';
              }
            } else {
              for (int i = 0; i < this.nameBuffer.length; ++i) {
                if (this.slotNames[this.cursor].toCharArray().length > i) {
                  this.nameBuffer[i] = this.slotNames[this.cursor].toCharArray()[i];
                } else {
                  this.nameBuffer[i] = ' ';
                }
              }
            }

            // The cursor goes back to 0 because on screen 14 it stands for a keyboard cell, and
            // keyboard cell 0 is the first letter.
            this.editSlot = this.cursor;
            repaintNeeded = true;
            this.cursor = 0;
            screenState = 14;
            break;
          case UP:
            // Wrapping up to the last row scrolls so that it is the bottom visible row. Example: 6
            // rows with 5 visible gives scrollTop 1.
            --this.cursor;
            if (this.cursor < 0) {
              this.cursor = items - 1;
              this.scrollTop = items - this.visibleRows;
            } else if (this.cursor < this.scrollTop) {
              this.scrollTop = this.cursor;
            }
            break;
          case DOWN:
            ++this.cursor;
            if (this.cursor > items - 1) {
              this.cursor = 0;
              this.scrollTop = 0;
            } else if (this.cursor > this.scrollTop + this.visibleRows - 1) {
              this.scrollTop = this.cursor - this.visibleRows + 1;
            }
            break;
          default:
            break;
        }

        this.repaint();
        return;
      }

      // Keyboard screen: cells 0 to 25 are letters in seven columns, and cell 26 deletes. Up and
      // down move by 7 modulo 27; example: cell 3 up gives 23, and cell 22 down gives 29 - 27 = 2.
      if (screenState == 14) {
        switch(action) {
          case -7:
            repaintNeeded = true;
            this.cursor = 0;
            screenState = 2;
            this.setCommands(text.get("text.action"), text.get("text.menu"));
            break;
          case -6:
            // Saving needs a non-blank first character. The notice panel is painted before the
            // slow record writes, and the slot label and the moves are both written.
            if (this.nameBuffer[0] != ' ') {
              repaintNeeded = true;
              screenState = 15;
              this.setCommands(null, null);
              this.repaint();
              this.serviceRepaints();
              this.sleepMs(300);
              this.slotNames[this.editSlot] = (new String(this.nameBuffer)).trim();
              this.saveGame(this.editSlot);
              this.saveSettings();
              this.slotCount = this.countSlots();
              repaintNeeded = true;
              screenState = 2;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
            }
            break;
          case UP:
            // Up from cell 0 goes to the delete cell rather than wrapping into the letter grid.
            if (this.cursor == 0) {
              this.cursor = 26;
            } else {
              this.cursor -= 7;
              if (this.cursor < 0) {
                this.cursor += 27;
              }
            }
            break;
          case LEFT:
            --this.cursor;
            if (this.cursor < 0) {
              this.cursor = 26;
            }
            break;
          case RIGHT:
            ++this.cursor;
            if (this.cursor > 26) {
              this.cursor = 0;
            }
            break;
          case DOWN:
            // paint draws delete directly under cell 20, so down from 20 goes to it, and down from
            // delete returns to cell 0.
            if (this.cursor == 20) {
              this.cursor = 26;
            } else if (this.cursor == 26) {
              this.cursor = 0;
            } else {
              this.cursor += 7;
              if (this.cursor > 26) {
                this.cursor -= 27;
              }
            }
            break;
          case FIRE:
            // position 26 deletes the last letter, the others append one
            if (this.cursor == 26) {
              for (int i = this.nameBuffer.length - 1; i >= 0; --i) {
                if (this.nameBuffer[i] != ' ') {
                  this.nameBuffer[i] = ' ';
                  this.repaint();
                  return;
                }
              }

              this.repaint();
              return;
            }

            // The letter 'a' + cursor goes into the first blank cell. With all eight cells filled,
            // the press is ignored.
            for (int i = 0; i < this.nameBuffer.length; ++i) {
              if (this.nameBuffer[i] == ' ') {
                this.nameBuffer[i] = (char)(97 + this.cursor);
                this.repaint();
                return;
              }
            }

            this.repaint();
            return;
          default:
            break;
        }

        this.repaint();
        return;
      }

      // Language screen: rows 0 to 4 become langIndex 1 to 5. The texts are reloaded and saved
      // before the title shows, so the title is drawn in the chosen language.
      if (screenState == 13) {
        switch(action) {
          case -6:
          case FIRE:
            // The settings are saved at once, so the next start skips this screen.
            langIndex = (byte)(this.cursor + 1);
            this.loadTexts();
            this.saveSettings();
            this.cursor = 0;
            screenState = 1;
            break;
          case UP:
            --this.cursor;
            if (this.cursor < 0) {
              this.cursor = 4;
            }
            break;
          case DOWN:
            ++this.cursor;
            if (this.cursor > 4) {
              this.cursor = 0;
            }
            break;
          default:
            break;
        }

        this.repaint();
        return;
      }

      // Notice states 15, 16, 18 and 20 ignore keys; they only repaint at the end of this block.
      if (screenState != 15 && screenState != 16 && screenState != 18 && screenState != 20) {
        // Screen 17 is a notice on the board; select returns to play.
        if (screenState == 17) {
          switch(action) {
            case -6:
            case FIRE:
              repaintNeeded = true;
              screenState = 2;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Options screen, rows 0 to 3: sound, the bit value 4 option, theme and language. Changes
        // apply as they are made, but theme images and the save happen only on Back.
        if (screenState == 30) {
          switch(action) {
            case -7:
              // When nothing changed, Back returns to the title without saving or showing the
              // notice.
              if (this.optionsChanged) {
                screenState = 18;
                this.setCommands(null, null);
                this.repaint();
                this.serviceRepaints();
                this.sleepMs(300);
                if (this.themeChanged) {
                  this.themeSet = themeIndex;
                  // A theme row whose entry 0 is null has not been loaded, so only then is the
                  // .dat file read. Rows loaded once stay in memory.
                  if (pieceImages[this.themeSet][0] == null) {
                    try {
                      // The row is cleared first so that a partly read file cannot leave images
                      // from an earlier attempt.
                      for (int index = 0; index < pieceImages[this.themeSet].length; ++index) {
                        pieceImages[this.themeSet][index] = null;
                        System.gc();
                      }

                      DataInputStream dis;
                      int length;
                      if ((length = (dis = new DataInputStream(this.getClass().getResourceAsStream("/t" + (themeIndex + 1) + ".dat"))).readInt()) > pieceImages[this.themeSet].length) {
                        length = pieceImages[this.themeSet].length;
                      }

                      for (int index = 0; index < length; ++index) {
                        byte[] bytes;
                        if ((bytes = new byte[dis.readInt()]).length == 0) {
                          pieceImages[this.themeSet][index] = index == 0 ? null : pieceImages[this.themeSet][index - 1];
                        } else {
                          dis.readFully(bytes);
                          pieceImages[this.themeSet][index] = Image.createImage(bytes, 0, bytes.length);
                        }

                        System.gc();
                      }

                      dis.close();
                    } catch (Exception fe) {
                      fe.printStackTrace();
                    }
                  }
                }

                this.saveSettings();
              }

              this.cursor = 0;
              screenState = 1;
              this.setCommands(text.get("text.ok"), null);
              break;
            case -6:
            case LEFT:
            case RIGHT:
            case FIRE:
              // Set on any change, even one cycled back to the start, so leaving then always
              // saves.
              this.optionsChanged = true;
              switch(this.cursor) {
                case 0:
                  if (action == LEFT) {
                    --this.soundOption;
                    if (this.soundOption < 0) {
                      this.soundOption = 3;
                    }
                  } else {
                    ++this.soundOption;
                    if (this.soundOption > 3) {
                      this.soundOption = 0;
                    }
                  }

                  // soundOption cycles 0 to 3 and is shown through the "sound" text. The tunes are
                  // stopped, then the chosen one starts in the background; 0 plays none.
                  this.playTune(true);
                  break;
                case 1:
                  // Toggles bit value 4; the same row of paint shows yes or no from this bit.
                  if ((options & 4) != 0) {
                    options &= ~4;
                  } else {
                    options |= 4;
                  }
                  break;
                case 2:
                  if (action == LEFT) {
                    --themeIndex;
                    if (themeIndex < 0) {
                      themeIndex = 2;
                    }
                  } else {
                    ++themeIndex;
                    if (themeIndex > 2) {
                      themeIndex = 0;
                    }
                  }

                  // Only the index changes here; the images for the theme load when the screen is
                  // left.
                  this.themeChanged = true;
                  break;
                case 3:
                  if (action == LEFT) {
                    --langIndex;
                    if (langIndex < 1) {
                      langIndex = 5;
                    }
                  } else {
                    ++langIndex;
                    if (langIndex > 5) {
                      langIndex = 1;
                    }
                  }

                  // Reloading at once means the labels and the charset switch to the new language
                  // on the next paint.
                  this.loadTexts();
                  this.setCommands(text.get("text.change"), text.get("text.title"));
                  break;
                default:
                  break;
              }
              break;
            case UP:
              --this.cursor;
              if (this.cursor < 0) {
                this.cursor = 3;
              }
              break;
            case DOWN:
              ++this.cursor;
              if (this.cursor > 3) {
                this.cursor = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Instructions screen. Select frees the wrapped lines and returns to the title. Down stops
        // at lines.length - 1 - pageSize: 20 lines with 8 per page stop at 11.
        if (screenState == 31) {
          switch(action) {
            case -6:
            case FIRE:
              screenState = 1;
              this.cursor = 0;
              this.setCommands(text.get("text.ok"), null);
              if (this.lines != null) {
                for (int i = 0; i < this.lines.length; ++i) {
                  this.lines[i] = null;
                }

                this.lines = null;
                System.gc();
              }
              break;
            case UP:
              --this.scrollOffset;
              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }
              break;
            case DOWN:
              ++this.scrollOffset;
              // When the text is shorter than a page, the cap goes negative, and the next check
              // brings it back to 0.
              if (this.scrollOffset > this.lines.length - 1 - this.pageSize) {
                this.scrollOffset = this.lines.length - 1 - this.pageSize;
              }

              if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Action menu. The rows shown depend on the mode, so the cursor is first turned into a
        // fixed choice: 0 take back, 1 hint, 2 history.
        if (screenState == 100) {
          switch(action) {
            case -7:
              repaintNeeded = true;
              screenState = 2;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              break;
            case -6:
            case FIRE: {
              int choice;
              // Mode 1 shows only the history row, and after game over the rows are take back and
              // history, so there cursor 1 means choice 2.
              if (gameMode == 1) {
                choice = 2;
              } else if (gameOver && this.cursor == 1) {
                choice = 2;
              } else {
                choice = this.cursor;
              }

              switch(choice) {
                case 0:
                  // take back the last move, and the reply too against the computer
                  repaintNeeded = true;
                  screenState = 2;
                  this.setCommands(text.get("text.action"), text.get("text.menu"));
                  // A take-back marks the game as altered, so it no longer counts for rating.
                  ratingStage = 2;
                  if (history.size() > 0) {
                    ChessEngine.stop();
                    ChessEngine.undo();
                    history.removeElementAt(history.size() - 1);
                    // In mode 0 the second undo removes the other side's reply too, when history
                    // still has an entry.
                    if (gameMode == 0 && history.size() > 0) {
                      ChessEngine.undo();
                      history.removeElementAt(history.size() - 1);
                    }
                  }

                  gameOver = false;
                  pendingMove = false;
                  Chess.refresh();
                  Chess.lastMove = null;
                  this.hintMove = null;
                  this.repaint();
                  return;
                case 1:
                  // ask the engine for a hint
                  repaintNeeded = true;
                  screenState = 2;
                  this.setCommands(text.get("text.action"), text.get("text.menu"));
                  this.repaint();
                  this.serviceRepaints();
                  // The hint search runs while this key handler waits, polling every 300 ms and
                  // repainting so drawPulse animates. The result is kept in hintMove for
                  // display, and one move is undone in the engine afterwards.
                  if (!ChessEngine.thinking) {
                    engineBusy = true;
                    ChessEngine.stop();
                    ChessEngine.result = null;
                    this.engine.startSearch();

                    while(ChessEngine.result == null) {
                      this.repaint();
                      this.serviceRepaints();
                      this.sleepMs(300);
                    }

                    this.hintMove = ChessEngine.result;
                    ChessEngine.undo();
                    ChessEngine.result = null;
                    ChessEngine.thinking = false;
                    engineBusy = false;
                    repaintNeeded = true;
                  }

                  this.repaint();
                  return;
                case 2: {
                  String m;
                  // The history text starts with a header: the engine's lastHistory with '?'
                  // turned into spaces, or the "history" text when that is empty.
                  if (ChessEngine.lastHistory != null && ChessEngine.lastHistory.length() > 0) {
                    m = ChessEngine.lastHistory.replace('?', ' ') + "\\n";
                  } else {
                    m = text.get("text.history") + "\\n";
                  }

                  // Each pair of entries becomes a line "n.|first|second", with n = i / 2 + 1 and
                  // before it the two characters backslash and 'n', which wrapText takes as a line
                  // break. Example: three entries give lines "1.|a|b" and "2.|c".
                  for (int i = 0; i < history.size(); ++i) {
                    if (i % 2 == 0) {
                      m = m + "\\n" + (i / 2 + 1) + ".|" + history.elementAt(i).toString().trim();
                    } else {
                      m = m + "|" + history.elementAt(i).toString().trim();
                    }
                  }

                  // History lines are wrapped to the width minus 20, and paint splits each line at
                  // its '|' marks into columns.
                  this.lines = this.wrapText(m, this.getWidth() - 20, 1);
                  this.pageSize = (this.getHeight() - 30) / this.lineHeight(1);
                  this.scrollOffset = 0;
                  repaintNeeded = true;
                  screenState = 120;
                  this.cursor = 0;
                  this.setCommands(text.get("text.ok"), null);
                  this.repaint();
                  return;
                }
                default:
                  this.repaint();
                  return;
              }
            }
            case UP:
              // In mode 1 there is only one row, so the cursor stays put. Otherwise it wraps over
              // three rows, or two after game over.
              if (gameMode != 1) {
                --this.cursor;
                if (this.cursor < 0) {
                  this.cursor = gameOver ? 1 : 2;
                }
              }
              break;
            case DOWN:
              if (gameMode != 1) {
                ++this.cursor;
                if (this.cursor > (gameOver ? 1 : 2)) {
                  this.cursor = 0;
                }
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Game menu. Its rows depend on hasGame and hasSaves as drawn by paint: with neither, two
        // rows; with saves but no game, three rows ending in quit; with a game but no saves, two
        // rows; with both, three rows.
        if (screenState == 101) {
          boolean hasGame = !gameOver;
          boolean hasSaves = this.slotCount > 0;
          switch(action) {
            case -7:
            case LEFT:
              repaintNeeded = true;
              // Back or left returns to the board after game over, otherwise to menu 110, which
              // opened this one.
              if (!hasGame) {
                screenState = 2;
              } else {
                screenState = 110;
              }

              this.cursor = 0;
              break;
            case -6:
            case FIRE:
              switch(this.cursor) {
                // Row 0 starts a new game. The notice shows first, a mode 1 search is cancelled
                // and undone, and mode 1 becomes 0 with the colours swapped. Then the engine,
                // board and history are cleared.
                case 0:
                  screenState = 16;
                  this.setCommands(null, null);
                  this.repaint();
                  this.serviceRepaints();
                  this.sleepMs(300);
                  this.resetForNewGame();
                  if (gameMode == 1) {
                    if (ChessEngine.thinking) {
                      ChessEngine.cancelRequested = true;
                      this.sleepMs(300);
                      ChessEngine.undo();
                    }

                    gameMode = 0;
                    color = color == 0 ? 1 : 0;
                  }

                  screenState = 2;
                  this.prepareEngine();
                  Chess.clear();
                  history.removeAllElements();
                  this.startGame();
                  if (this.engine != null) {
                    ChessEngine.lastHistory = null;
                  }

                  this.setCommands(text.get("text.action"), text.get("text.menu"));
                  Chess.lastMove = null;
                  this.hintMove = null;
                  this.repaint();
                  break;
                default:
                  repaintNeeded = true;
                  // Without a game, the last row (row 1, or row 2 when saves exist) quits to the
                  // title through quitToMenu, which also handles the autosave.
                  if (!hasGame && !hasSaves && this.cursor == 1 || !hasGame && hasSaves && this.cursor == 2) {
                    this.quitToMenu();
                    break;
                  }

                  // With a game, row 1 saves. Without moves in history it shows notice 17 instead.
                  // With no labelled slots yet it goes straight to the keyboard for slot 0;
                  // otherwise it opens slot list 12.
                  if (hasGame && this.cursor == 1) {
                    if (history.size() > 0) {
                      if (screenState == 4) {
                        screenState = 18;
                        this.setCommands(text.get("text.ok"), null);
                        break;
                      }

                      this.cursor = 0;
                      this.scrollTop = 0;
                      // slotCount 0 means no numbered slot holds a game, so there is no list to
                      // choose from.
                      if (this.slotCount == 0) {
                        for (int i = 0; i < this.nameBuffer.length; ++i) {
                          this.nameBuffer[i] = ' ';
                        }

                        this.editSlot = 0;
                        screenState = 14;
                        break;
                      }

                      screenState = 12;
                      break;
                    }

                    screenState = 17;
                    this.setCommands(text.get("text.ok"), null);
                    break;
                  }

                  // The load row is row 1 without a game and row 2 with one. It opens the load
                  // list as state 11, whose Back key returns to the board.
                  if (!hasGame && hasSaves && this.cursor == 1 || hasGame && hasSaves && this.cursor == 2) {
                    if (this.slotCount == 0) {
                      screenState = 2;
                      this.setCommands(text.get("text.action"), text.get("text.menu"));
                    } else {
                      this.cursor = 0;
                      this.scrollTop = 0;
                      screenState = 11;
                    }
                  }
                  break;
              }
              break;
            case UP:
              --this.cursor;
              if (this.cursor < 0) {
                // Up from row 0 wraps to the last row, whose index depends on how many rows paint
                // shows for this combination.
                if (!hasGame && !hasSaves) {
                  this.cursor = 1;
                } else if (!hasGame) {
                  this.cursor = 2;
                } else if (!hasSaves) {
                  this.cursor = 1;
                } else {
                  this.cursor = 2;
                }
              }
              break;
            case DOWN:
              ++this.cursor;
              // Down wraps to 0 past the last row, which is 1 for the two-row layouts and 2 for
              // the three-row ones.
              if (!hasGame && !hasSaves && this.cursor > 1) {
                this.cursor = 0;
              } else if (!hasGame && hasSaves && this.cursor > 2) {
                this.cursor = 0;
              } else if (!hasSaves && hasGame && this.cursor > 1) {
                this.cursor = 0;
              } else if (this.cursor > 2) {
                this.cursor = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        if (screenState == 102) {
          switch(action) {
            case -6:
            case FIRE:
              repaintNeeded = true;
              screenState = 2;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // In-game menu, rows 0 to 4: game menu, skill, players, board and quit. Back leaves it and
        // applies what was chosen on screens 112 and 113.
        if (screenState == 110) {
          switch(action) {
            case -7: {
              repaintNeeded = true;
              screenState = 2;
              boolean switched = false;
              // Back applies the player choice made in menu 112, where playersChoice 0, 1 and 2
              // stand for gameMode 0, 2 and 1. Any real change marks the game as altered. Leaving
              // mode 1 during a search cancels it, waits 300 ms, undoes its move and swaps
              // colours.
              switch(playersChoice) {
                case 0:
                  if (gameMode != 0) {
                    switched = true;
                    if (gameMode == 1 && ChessEngine.thinking) {
                      ChessEngine.cancelRequested = true;
                      this.sleepMs(300);
                      ChessEngine.undo();
                      switchSides = false;
                      Chess.lastMove = null;
                      this.hintMove = null;
                      color = color == 0 ? 1 : 0;
                    }

                    // Any change of mode marks the game as altered, so it does not count for
                    // rating.
                    ratingStage = 2;
                    gameMode = 0;
                    if (switchSides) {
                      Chess.undo();
                    }
                  }
                  break;
                case 1:
                  if (gameMode != 2) {
                    switched = true;
                    if (gameMode == 1 && ChessEngine.thinking) {
                      ChessEngine.cancelRequested = true;
                      this.sleepMs(300);
                      ChessEngine.undo();
                      switchSides = false;
                      Chess.lastMove = null;
                      this.hintMove = null;
                      color = color == 0 ? 1 : 0;
                    }

                    ratingStage = 2;
                    gameMode = 2;
                    this.resume();
                    if (switchSides) {
                      sideToMove = ChessEngine.sideToMove();
                    }
                  }
                  break;
                case 2:
                  if (gameMode != 1) {
                    switched = true;
                    ratingStage = 2;
                    gameMode = 1;
                    color = color == 0 ? 1 : 0;
                  }
                  break;
                default:
                  break;
              }

              // With no mode change, a switchSides set in menu 113 still acts here: mode 0 takes
              // back a board move, and mode 2 recomputes the result code.
              if (!switched && switchSides) {
                // An actual move list marks the game as altered; with no moves the stage is kept.
                if (this.buildMoveData() != null) {
                  ratingStage = 2;
                }

                if (gameMode == 0) {
                  Chess.undo();
                } else if (gameMode != 1) {
                  sideToMove = ChessEngine.sideToMove();
                }

                switchSides = false;
              }

              this.setCommands(text.get("text.action"), text.get("text.menu"));
              break;
            }
            case -6:
            case RIGHT:
            case FIRE:
              repaintNeeded = true;
              // Each row opens its submenu. Skill and players first copy the current value into
              // scrollTop, and the board screen starts at row 0.
              switch(this.cursor) {
                case 0:
                  this.cursor = 0;
                  screenState = 101;
                  break;
                case 1:
                  // The skill screen edits a copy of the level in scrollTop, which is kept only on
                  // accept; the player screen does the same with playersChoice.
                  this.scrollTop = level;
                  screenState = 111;
                  break;
                case 2:
                  this.scrollTop = playersChoice;
                  screenState = 112;
                  break;
                case 3:
                  screenState = 113;
                  break;
                case 4:
                  this.quitToMenu();
                  break;
                default:
                  break;
              }
              break;
            case UP:
              --this.cursor;
              if (this.cursor < 0) {
                this.cursor = 4;
              }
              break;
            case DOWN:
              ++this.cursor;
              if (this.cursor > 4) {
                this.cursor = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        if (screenState == 111) {
          switch(action) {
            case -6:
            case FIRE:
              // Accept stores and saves the level, then falls through into the Back case, so both
              // keys return to menu 110 with cursor and scrollTop reset.
              this.setLevel((byte)this.scrollTop);
              this.saveSettings();
            // Level choices wrap between 0 and 8, nine steps shown as 1 to 9.
            case -7:
              repaintNeeded = true;
              this.cursor = 0;
              this.scrollTop = 0;
              screenState = 110;
              break;
            case UP:
            case LEFT:
              --this.scrollTop;
              if (this.scrollTop < 0) {
                this.scrollTop = 8;
              }
              break;
            case RIGHT:
            case DOWN:
              ++this.scrollTop;
              if (this.scrollTop > 8) {
                this.scrollTop = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        if (screenState == 112) {
          switch(action) {
            case -6:
            case FIRE:
              // Accept falls through to the Back handling, so the choice is only stored here and
              // acts when menu 110 is left.
              playersChoice = this.scrollTop;
            case -7:
            case LEFT:
              repaintNeeded = true;
              this.cursor = 0;
              this.scrollTop = 0;
              screenState = 110;
              break;
            case UP:
              --this.scrollTop;
              if (this.scrollTop < 0) {
                this.scrollTop = 2;
              }
              break;
            case DOWN:
              ++this.scrollTop;
              if (this.scrollTop > 2) {
                this.scrollTop = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        if (screenState == 113) {
          // Up, down and other keys return at once. Back, left and both options break out to the
          // shared exit below, which returns to menu 110.
          switch(action) {
            case -7:
            case LEFT:
              break;
            case -6:
            case FIRE:
              // Option 0 swaps which clock sits at the bottom. Option 1 sets switchSides, which
              // takes effect when menu 110 is left. Both options and the back keys return to menu
              // 110.
              switch(this.scrollTop) {
                case 0:
                  if (sideSign == 1) {
                    sideSign = -1;
                  } else {
                    sideSign = 1;
                  }
                  break;
                case 1:
                  switchSides = true;
                  break;
                default:
                  break;
              }
              break;
            // Only rows 0 and 1 exist, so the cursor wraps between them.
            case UP:
              --this.scrollTop;
              if (this.scrollTop < 0) {
                this.scrollTop = 1;
              }

              this.repaint();
              return;
            case DOWN:
              ++this.scrollTop;
              if (this.scrollTop > 1) {
                this.scrollTop = 0;
              }

              this.repaint();
              return;
            default:
              this.repaint();
              return;
          }

          repaintNeeded = true;
          this.cursor = 0;
          this.scrollTop = 0;
          screenState = 110;
          this.repaint();
          return;
        }

        if (screenState == 120) {
          switch(action) {
            case -6:
            case FIRE:
              repaintNeeded = true;
              screenState = 2;
              this.cursor = 0;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              if (this.lines != null) {
                for (int i = 0; i < this.lines.length; ++i) {
                  this.lines[i] = null;
                }

                this.lines = null;
                System.gc();
              }
              break;
            case UP:
              if (this.scrollOffset - 1 < 0) {
                this.scrollOffset = 0;
              } else {
                --this.scrollOffset;
              }
              break;
            case DOWN:
              // When all lines fit on a page, the offset stays 0. Otherwise it stops at
              // lines.length - 1 - pageSize, as on the instructions screen.
              if (this.lines.length <= this.pageSize) {
                this.scrollOffset = 0;
              } else if (this.scrollOffset + 1 > this.lines.length - 1 - this.pageSize) {
                this.scrollOffset = this.lines.length - 1 - this.pageSize;
              } else {
                ++this.scrollOffset;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Result screen: select moves to state 9, which paint draws as the plain board with the
        // action and menu labels.
        if (screenState == 4) {
          switch(action) {
            case -6:
            case FIRE:
              repaintNeeded = true;
              screenState = 9;
              this.cursor = 0;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Promotion screen: four rows, with cursor 0 to 3, pick the piece. Select then plays the
        // legal move that matches, and any other key only moves the cursor.
        if (screenState == 8) {
          switch(action) {
            case -6:
            case FIRE: {
              // promotion: find the legal move for the chosen piece
              int piece = 5 - this.cursor;
              Move[] moves = Chess.legalMoves();
              int idx = 0;
              while (idx < moves.length) {
                Move mv;
                // Moves are matched on from, to and the promotion piece with either sign, so
                // the same choice works for both colours. Cursor 0 to 3 stands for piece codes 5
                // to 2, and paint highlights row cursor + 1 because row 0 is a heading.
                if ((mv = moves[idx]).from != Chess.selRow * 8 + Chess.selCol || mv.to != Chess.cursorRow * 8 + Chess.cursorCol
                    || mv.promotion != piece && mv.promotion != -piece) {
                  ++idx;
                  continue;
                }

                Chess.playMove(mv);
                if (gameMode == 2) {
                  Chess.lastMove = mv;
                  this.hintMove = null;
                }
                break;
              }

              // The selection and state are reset even if no legal move matched, so the screen
              // always returns to the board.
              pendingMove = false;
              Chess.selRow = -1;
              Chess.selCol = -1;
              repaintNeeded = true;
              screenState = 2;
              this.cursor = 0;
              this.setCommands(text.get("text.action"), text.get("text.menu"));
              if (ChessEngine.isSideToMove(ChessEngine.playerSide) && !gameOver && messageUntil == 0L) {
                messageUntil = System.currentTimeMillis();
              }
              break;
            }
            case UP:
              --this.cursor;
              if (this.cursor < 0) {
                this.cursor = 3;
              }
              break;
            case DOWN:
              ++this.cursor;
              if (this.cursor > 3) {
                this.cursor = 0;
              }
              break;
            default:
              break;
          }

          this.repaint();
          return;
        }

        // Board states: bit values 8, 16 and 2 of options are cleared before the key is handled.
        options &= ~8;
        options &= ~0x10;
        options &= ~2;
        // In mode 0 with a search running, only -6 acts, and it asks the search to cancel.
        // Otherwise -6 opens action menu 100, and -7 opens the game or in-game menu. Both stop the
        // engine except in mode 1.
        if (gameMode == 0 && ChessEngine.thinking) {
          if (action == -6) {
            ChessEngine.cancelRequested = true;
            this.repaint();
          }
        } else if (action == -6) {
          // Mode 1 keeps its search running behind the menu. The other modes stop it so the board
          // stays still while the menu is open.
          if (this.engine != null && gameMode != 1) {
            ChessEngine.stop();
          }

          screenState = 100;
          this.cursor = 0;
          this.setCommands(text.get("text.ok"), text.get("text.back"));
          this.repaint();
        } else if (action == -7) {
          if (this.engine != null && gameMode != 1) {
            ChessEngine.stop();
          }

          // The menu opened depends on whether a result has been shown. playersChoice is primed
          // from gameMode so that menu 112 opens on the current mode.
          if (gameOver) {
            screenState = 101;
          } else {
            screenState = 110;
          }

          this.cursor = 0;
          this.scrollTop = 0;
          switchSides = false;
          switch(gameMode) {
            case 0:
              playersChoice = 0;
              break;
            case 1:
              playersChoice = 2;
              break;
            case 2:
              playersChoice = 1;
              break;
            default:
              break;
          }

          this.setCommands(text.get("text.ok"), text.get("text.back"));
          this.repaint();
        }

        // Reached for every key on the board states, including the soft keys that just opened a
        // menu, so Chess sees the raw code too.
        Chess.handleKey(code);
        return;
      }

      // Busy notice states fall through to here, so a key only repaints.
      this.repaint();
      return;
    }

    // Load list, states 10 and 11. The cursor is used directly as the slot number passed to
    // loadGame.
    switch(action) {
      case -7:
        // Back returns to the title from state 10 and to the board from state 11.
        if (screenState == 10) {
          this.cursor = 0;
          this.setCommands(text.get("text.ok"), null);
          screenState = 1;
          break;
        }

        repaintNeeded = true;
        this.cursor = 0;
        this.setCommands(text.get("text.action"), text.get("text.menu"));
        screenState = 2;
        break;
      case -6:
      case FIRE: {
        int previous;
        // The previous state decides the notice panel (16 over the board, 20 over the background)
        // and whether a session already exists.
        if ((previous = screenState) == 11) {
          screenState = 16;
        } else {
          screenState = 20;
        }

        this.setCommands(null, null);
        this.repaint();
        this.serviceRepaints();
        this.sleepMs(300);
        // A running mode 1 search is cancelled, given 300 ms to stop and its move undone, so the
        // loaded game starts from its own moves.
        if (gameMode == 1) {
          if (ChessEngine.thinking) {
            ChessEngine.cancelRequested = true;
            this.sleepMs(300);
            ChessEngine.undo();
          }

          gameMode = 0;
        }

        this.resetForNewGame();
        screenState = 2;
        // From inside a game only engine and game state are rebuilt. From the title, initSession
        // also creates the engine first, and passes false so the autosave is not replayed over the
        // chosen slot.
        if (previous == 11) {
          this.resetEngine();
          this.loadGame(this.cursor);
        } else {
          this.resetEngine();
          // From the title no session exists yet. initSession builds the engine and game state
          // only while needsSession is set.
          this.initSession(false);
          this.markRepaint();
          System.gc();
          this.loadGame(this.cursor);
        }

        System.gc();
        this.cursor = 0;
        screenState = 2;
        this.setCommands(text.get("text.action"), text.get("text.menu"));
        Chess.lastMove = null;
        this.hintMove = null;
        break;
      }
      // Scrolling matches the slot list, over slotCount rows. Example: 7 rows with 5 visible, up
      // from row 0 goes to row 6 with scrollTop 2.
      case UP:
        --this.cursor;
        if (this.cursor < 0) {
          this.cursor = this.slotCount - 1;
          this.scrollTop = this.slotCount - this.visibleRows;
        } else if (this.cursor < this.scrollTop) {
          this.scrollTop = this.cursor;
        }
        break;
      case DOWN:
        ++this.cursor;
        // Down past the last row wraps to the top. Otherwise scrollTop follows so the cursor stays
        // on the bottom visible row.
        if (this.cursor > this.slotCount - 1) {
          this.cursor = 0;
          this.scrollTop = 0;
        } else if (this.cursor > this.scrollTop + this.visibleRows - 1) {
          this.scrollTop = this.cursor - this.visibleRows + 1;
        }
        break;
      default:
        break;
    }

    this.repaint();
  }

  protected final void markRepaint() {
    repaintNeeded = true;
  }

  /**
   * Shows notice 15, cancels any mode 1 search, saves or deletes the autosave, and returns to the
   * title. The next game from the title then builds a new session.
   */
  protected final void quitToMenu() {
    screenState = 15;
    this.setCommands(null, null);
    this.repaint();
    this.serviceRepaints();
    this.sleepMs(300);
    // The search is cancelled before saving so that its move is undone first and is not written
    // into the autosave.
    if (gameMode == 1) {
      if (ChessEngine.thinking) {
        ChessEngine.cancelRequested = true;
        this.sleepMs(300);
        ChessEngine.undo();
      }

      gameMode = 0;
      Chess.lastMove = null;
      this.hintMove = null;
    }

    // an unfinished game is kept in slot 10 to be resumed on the next start
    if (history.size() > 0 && !gameOver) {
      if (this.gameState != null) {
        this.gameState.dispose();
        this.gameState = null;
      }

      this.saveGame(10);
      this.saveSettings();
    } else {
      try {
        RecordStore.deleteRecordStore("ChessG10");
      } catch (Throwable e) {
      }
    }

    // Setting the flag lets initSession rebuild the engine and game state when the next game
    // starts.
    this.needsSession = true;
    this.setCommands(text.get("text.ok"), null);
    this.cursor = 0;
    Thread.yield();
    screenState = 1;
  }

  /**
   * Draws by screenState. Any exception ends the frame silently. Most menus centre a panel above
   * the soft-key bar, where title-style screens place it below the banner instead. Soft-key labels
   * are drawn last, on top.
   */
  protected final void paint(Graphics g) {
    try {
      // Loading: a negative frame shows the splash, frames below introFrames the intro, and later
      // frames the progress dots, counted from introFrames.
      if (screenState == 0) {
        if (this.frame < 0) {
          this.drawSplash(introFrames + Math.abs(this.frame), g);
        } else if (this.frame < introFrames) {
          this.drawIntro(this.frame, g);
        } else {
          this.drawProgress(this.frame - introFrames, g);
        }
      } else if (screenState == 1) {
        this.drawBackground(g);
        String[] s = text.getLines("title");
        int maxWidth = 0;

        for (int x = 0; x < s.length; ++x) {
          // Only widths of the lines that are shown count towards the panel width.
          if ((this.slotCount != 0 || x != 1) && this.measureText(s[x], 1) > maxWidth) {
            maxWidth = this.measureText(s[x], 1);
          }
        }

        int height = this.lineHeight(1) * (s.length - (this.slotCount == 0 ? 1 : 0)) + 10;
        int left = (this.getWidth() - maxWidth) / 2 - 5;
        int top;
        // Centres the panel between the banner and the soft-key bar, then moves it up if its
        // bottom would reach the bar. Several screens below place panels the same way.
        if ((top = this.bannerHeight + (this.getHeight() - height - this.menuOffsetY - this.bannerHeight) / 2 - 5) + height > this.getHeight() - this.menuOffsetY) {
          top = this.getHeight() - this.menuOffsetY - height - 5;
        }

        this.drawPanel(g, left, top, maxWidth + 10, height, true, true);

        for (int x = 0; x < s.length - (this.slotCount == 0 ? 1 : 0); ++x) {
          this.drawTextAligned(g, s[x + (x > 0 && this.slotCount == 0 ? 1 : 0)], left + 5, top + 5 + x * this.lineHeight(1) + 1, 20, this.cursor == x + (x > 0 && this.slotCount == 0 ? 1 : 0) ? 1 : 2);
        }
      } else if (screenState != 10 && screenState != 11) {
        // Slot list. With all ten slots used it shows three rows plus a wrapped note. Otherwise it
        // shows up to five rows, including the extra row at index slotCount.
        if (screenState == 12) {
          this.drawBoard(g);
          String[] notes = null;
          String[] s = this.slotNames;
          int maxWidth = 0;

          for (int y = 0; y < s.length; ++y) {
            if (this.measureText(s[y], 1) > maxWidth) {
              maxWidth = this.measureText(s[y], 1);
            }
          }

          int height;
          // With ten slots the names are centred, the panel is at least two thirds of the width,
          // and visibleRows becomes 3 so the note fits below.
          if (this.slotCount == 10) {
            if (maxWidth < this.getWidth() * 2 / 3) {
              maxWidth = this.getWidth() * 2 / 3;
            }

            notes = this.wrapText(text.getLine("save", 1), maxWidth, 3);
            height = this.lineHeight(1) * 3 + this.lineHeight(3) * notes.length + 15;
            this.visibleRows = 3;
          } else if (this.slotCount + 1 > 4) {
            // More than four rows shows five with scrolling. Fewer shows every row without
            // scrolling.
            height = this.lineHeight(1) * 5 + 10;
            this.visibleRows = 5;
            if (this.measureText(text.getLine("save", 0), 1) > maxWidth) {
              maxWidth = this.measureText(text.getLine("save", 0), 1);
            }
          } else {
            height = this.lineHeight(1) * (this.slotCount + 1) + 10;
            this.visibleRows = this.slotCount + 1;
            if (this.measureText(text.getLine("save", 0), 1) > maxWidth) {
              maxWidth = this.measureText(text.getLine("save", 0), 1);
            }
          }

          int left = (this.getWidth() - maxWidth) / 2 - 5;
          int top = (this.getHeight() - height - this.menuOffsetY) / 2;
          // When rows are hidden, the panel grows 5 pixels up and 10 pixels taller to make room
          // for the scroll arrows.
          this.drawPanel(g, left, top - (this.visibleRows < (this.slotCount == 10 ? this.slotCount - 1 : this.slotCount) ? 5 : 0), maxWidth + 10, height + (this.visibleRows < (this.slotCount == 10 ? this.slotCount - 1 : this.slotCount) ? 10 : 0), true, true);

          for (int x = 0; x < this.visibleRows; ++x) {
            if (this.scrollTop + x == this.slotCount) {
              this.drawTextAligned(g, text.getLine("save", 0), left + 5, top + 5 + x * this.lineHeight(1) + 1, 20, this.cursor == this.scrollTop + x ? 1 : 2);
            } else {
              this.drawTextAligned(g, s[this.scrollTop + x], this.slotCount == 10 ? this.getWidth() / 2 + this.centerOffsetX : left + 5, top + 5 + x * this.lineHeight(1) + 1, this.slotCount == 10 ? 17 : 20, this.cursor == this.scrollTop + x ? 1 : 2);
            }
          }

          if (notes != null) {
            for (int y = 0; y < notes.length; ++y) {
              this.drawTextAligned(g, notes[y], this.getWidth() / 2 + this.centerOffsetX, top + height - (notes.length - y) * this.lineHeight(3), 17, 3);
            }
          }

          // An up arrow appears when rows are hidden above and a down arrow when rows are hidden
          // below.
          if (this.scrollTop > 0) {
            drawArrow(g, this.getWidth() / 2 - 2, top, 2, argb(0, 128, 128, 128));
          }

          if (this.scrollTop + this.visibleRows - 1 < (this.slotCount == 10 ? this.slotCount - 1 : this.slotCount)) {
            drawArrow(g, this.getWidth() / 2 - 2, top + 5 + this.lineHeight(1) * this.visibleRows + 5, 3, argb(0, 128, 128, 128));
          }
        } else if (screenState == 13) {
          this.drawBackground(g);
          String[] s = text.getLines("lang");
          int maxWidth = 0;

          for (int y = 0; y < s.length; ++y) {
            if (this.measureText(s[y], 1) > maxWidth) {
              maxWidth = this.measureText(s[y], 1);
            }
          }

          int height = this.lineHeight(1) * s.length + 10;
          int left = (this.getWidth() - maxWidth) / 2 - 5;
          int top;
          if ((top = this.bannerHeight + (this.getHeight() - height - this.menuOffsetY - this.bannerHeight) / 2 - 5) + height > this.getHeight() - this.menuOffsetY) {
            top = this.getHeight() - this.menuOffsetY - height - 5;
          }

          this.drawPanel(g, left, top, maxWidth + 10, height, true, true);

          for (int x = 0; x < s.length; ++x) {
            this.drawTextAligned(g, s[x], left + 5, top + 5 + x * this.lineHeight(1) + 1, 20, this.cursor == x ? 1 : 2);
          }
        } else if (screenState == 14) {
          // on-screen keyboard for a slot name: 26 letters and a delete key
          this.drawBoard(g);
          // Cell width and height come from the glyph for "w" in font 1. The panel holds 7 columns
          // and 6 rows: title, four rows of letters and the name line.
          int w = this.measureText("w", 1);
          int h = this.lineHeight(1);
          int width = (w + 5) * 7 + 20;
          int height = (h + 5) * 6 + 5;
          int left = (this.getWidth() - width) / 2;
          int top = (this.getHeight() - height - this.menuOffsetY) / 2;
          this.drawPanel(g, left, top, width, height, true, true);
          this.drawText(g, text.getLine("save", 2), this.getWidth() / 2 + this.centerOffsetX, top + 5, 17);

          // Letter k is drawn in column k % 7, row k / 7. The loop value 123 stands for delete,
          // drawn in column 6 of row 3, beneath letter 20.
          for (int ch = 97; ch <= 123; ++ch) {
            if (ch == 123) {
              // The delete label is centred in its cell like the letters and, unlike them, is
              // drawn in font 1.
              this.drawTextAligned(g, text.getLine("save", 4), left + 10 + 6 * (w + 5) + (w - this.measureText(text.getLine("save", 4), 1)) / 2 + w / 4, top + h + 10 + 3 * (h + 5), 20, 1);
              if (this.cursor == ch - 97) {
                g.setColor(200, 0, 0);
                g.drawRect(left + 10 + 6 * (w + 5) - 1 + w / 4, top + h + 10 + 3 * (h + 5), w, h);
              }
            } else {
              this.drawText(g, "" + (char)ch, left + 10 + (ch - 97) % 7 * (w + 5) + (w - this.measureText("" + (char)ch, 1)) / 2 + w / 4, top + h + 10 + (ch - 97) / 7 * (h + 5), 20);
              if (this.cursor == ch - 97) {
                g.setColor(200, 0, 0);
                g.drawRect(left + 10 + (ch - 97) % 7 * (w + 5) - 1 + w / 4, top + h + 10 + (ch - 97) / 7 * (h + 5), w, h);
              }
            }
          }

          this.drawText(g, (text.getLine("save", 3) + " " + new String(this.nameBuffer)).trim(), this.getWidth() / 2 + this.centerOffsetX, top + height - 5 - h, 17);
        } else if (screenState != 15 && screenState != 18) {
          if (screenState != 16 && screenState != 20) {
            if (screenState != 17 && screenState != 19) {
              if (screenState == 30) {
                this.drawBackground(g);
                // Holds the widest value for each options row, in row order. The panel width is
                // the largest label width plus value width, plus 12.
                int[] wi = new int[]{0, 0, 0, 0};
                String[] sounds = text.getLines("sound");

                for (int a = 0; a < sounds.length; ++a) {
                  if (this.measureText(sounds[a], 1) > wi[0]) {
                    wi[0] = this.measureText(sounds[a], 1);
                  }
                }

                String[] l2 = new String[]{text.get("text.yes"), text.get("text.no")};

                for (int a = 0; a < l2.length; ++a) {
                  if (this.measureText(l2[a], 1) > wi[1]) {
                    wi[1] = this.measureText(l2[a], 1);
                  }
                }

                String[] ll = text.getLines("theme");

                for (int a = 0; a < ll.length; ++a) {
                  if (this.measureText(ll[a], 1) > wi[2]) {
                    wi[2] = this.measureText(ll[a], 1);
                  }
                }

                wi[3] = this.measureText(text.getLines("lang")[langIndex - 1], 1);
                String[] labels = text.getLines("options");
                int count = labels.length;
                int wt = 0;

                for (int a = 0; a < labels.length; ++a) {
                  if (this.measureText(labels[a], 1) + wi[a] > wt) {
                    wt = this.measureText(labels[a], 1) + wi[a];
                  }
                }

                // Twelve pixels of space separate label and value; the value is drawn
                // right-aligned (anchor 24) at the panel's inner right edge.
                wt += 12;
                int hp = this.lineHeight(1) * count + 10;
                int left = (this.getWidth() - wt) / 2 - 5;
                int top;
                if ((top = this.bannerHeight + (this.getHeight() - hp - this.menuOffsetY - this.bannerHeight) / 2 - 5) + hp > this.getHeight() - this.menuOffsetY) {
                  top = this.getHeight() - this.menuOffsetY - hp - 5;
                }

                this.drawPanel(g, left, top, wt + 10, hp, true, true);
                int row = 0;

                for (int a = 0; a < labels.length; ++a) {
                  switch(a) {
                    case 0:
                      // The value is drawn before the label of its row. The anchor 24 right
                      // alignment keeps it away from the label, which starts at left + 5.
                      this.drawTextAligned(g, sounds[this.soundOption], left + wt + 5, top + 5 + row * this.lineHeight(1) + 1, 24, this.cursor == a ? 1 : 2);
                      break;
                    case 1:
                      this.drawTextAligned(g, (options & 4) != 0 ? text.get("text.yes") : text.get("text.no"), left + wt + 5, top + 5 + row * this.lineHeight(1) + 1, 24, this.cursor == a ? 1 : 2);
                      break;
                    case 2:
                      this.drawTextAligned(g, text.getLines("theme")[themeIndex], left + wt + 5, top + 5 + row * this.lineHeight(1) + 1, 24, this.cursor == a ? 1 : 2);
                      break;
                    case 3:
                      this.drawTextAligned(g, text.getLines("lang")[langIndex - 1], left + wt + 5, top + 5 + row * this.lineHeight(1) + 1, 24, this.cursor == a ? 1 : 2);
                      break;
                    default:
                      break;
                  }

                  g.setColor(0);
                  this.drawTextAligned(g, labels[a], left + 5, top + 5 + row * this.lineHeight(1) + 1, 20, this.cursor == a ? 1 : 2);
                  ++row;
                }
              } else if (screenState == 31) {
                this.drawBackground(g);
                // Instructions: the panel nearly fills the screen above the soft keys, and
                // pageSize comes from its height, not from the value handleKey set.
                int wtx = this.getWidth() - 10;
                int htx = this.getHeight() - this.menuOffsetY - 10;
                // Example: height 208, menuOffsetY 12 and line height 14 give htx 186, and (186 -
                // 12 - 30) / 14 = 10 lines.
                this.pageSize = (htx - this.menuOffsetY - 20 - 10) / this.lineHeight(1);
                int bw = wtx - 6;
                int bh = 10 + this.lineHeight(1) * this.pageSize;
                int by = this.getHeight() - this.menuOffsetY - 5 - bh - 10;
                this.drawPanel(g, 8, by - 5, bw, bh + 10, true, true);
                g.setColor(0, 0, 0);

                for (int di = 0; di < this.pageSize; ++di) {
                  // The loop stops before the final array slot, which wrapText leaves null when it
                  // returned more than five lines.
                  if (this.scrollOffset + di < this.lines.length - 1) {
                    this.drawText(g, this.lines[this.scrollOffset + di], wtx / 2 + 2, by + 5 + di * this.lineHeight(1) + 1, 17);
                  }
                }

                // Small three-line triangles mark more text above or below, using the same limits
                // as the scrolling in handleKey.
                if (this.scrollOffset != 0 && this.lines.length - 1 > this.pageSize) {
                  g.drawLine(wtx / 2 - 2, by, wtx / 2 + 3, by);
                  g.drawLine(wtx / 2 - 1, by - 1, wtx / 2 + 2, by - 1);
                  g.drawLine(wtx / 2, by - 2, wtx / 2 + 1, by - 2);
                }

                if (this.scrollOffset < this.lines.length - 1 - this.pageSize) {
                  g.drawLine(wtx / 2 - 2, by + bh, wtx / 2 + 3, by + bh);
                  g.drawLine(wtx / 2 - 1, by + bh + 1, wtx / 2 + 2, by + bh + 1);
                  g.drawLine(wtx / 2, by + bh + 2, wtx / 2 + 1, by + bh + 2);
                }
              } else if (screenState == 100) {
                this.drawBoard(g);
                String[] labels;
                // The labels match the choice mapping in handleKey: only the history row in mode
                // 1, take back and history after game over, and all three rows otherwise.
                if (gameMode == 1) {
                  labels = new String[]{text.getLine("action", 2)};
                } else if (gameOver) {
                  labels = new String[]{text.getLine("action", 0), text.getLine("action", 2)};
                } else {
                  labels = text.getLines("action");
                }

                int maxWidth = 0;

                for (int i = 0; i < labels.length; ++i) {
                  if (this.measureText(labels[i], 1) > maxWidth) {
                    maxWidth = this.measureText(labels[i], 1);
                  }
                }

                maxWidth += 5;
                int hp = this.lineHeight(1) * labels.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                // Passing false for notch with decorate set gives a panel with corner images; the
                // label rows start at left + 5.
                this.drawPanel(g, left, top, maxWidth + 13, hp, false, true);

                for (int i = 0; i < labels.length; ++i) {
                  this.drawTextAligned(g, labels[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, this.cursor == i ? 1 : 2);
                }
              } else if (screenState == 101) {
                this.drawBoard(g);
                boolean hasGame = !gameOver;
                boolean hasSaves = this.slotCount > 0;
                String[] labels;
                // The labels are assembled from "game" and "menu" lines in the same order that
                // handleKey's row checks expect.
                if (!hasGame && !hasSaves) {
                  labels = new String[]{text.getLines("game")[0], text.getLines("menu")[4]};
                } else if (!hasGame) {
                  labels = new String[]{text.getLines("game")[0], text.getLines("game")[2], text.getLines("menu")[4]};
                } else if (!hasSaves) {
                  labels = new String[]{text.getLines("game")[0], text.getLines("game")[1]};
                } else {
                  labels = text.getLines("game");
                }

                int maxWidth = 0;

                for (int i = 0; i < labels.length; ++i) {
                  if (this.measureText(labels[i], 1) > maxWidth) {
                    maxWidth = this.measureText(labels[i], 1);
                  }
                }

                int hp = this.lineHeight(1) * labels.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

                for (int i = 0; i < labels.length; ++i) {
                  this.drawTextAligned(g, labels[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, this.cursor == i ? 1 : 2);
                }
              } else if (screenState == 102) {
                this.drawBoard(g);
                String[] s = text.getLines("rating");
                int width = this.measureText(s[1].trim() + " " + rating, 1);
                int hp = this.lineHeight(1) * s.length + 10;
                int left = (this.getWidth() - width) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, width + 10, hp, true, true);

                for (int i = 0; i < s.length; ++i) {
                  this.drawTextAligned(g, i == 1 ? s[1].trim() + " " + rating : s[i], this.getWidth() / 2, top + 5 + i * this.lineHeight(1) + 1, 17, 2);
                }
              } else if (screenState == 110) {
                this.drawBoard(g);
                String[] s = text.getLines("menu");
                int maxWidth = 0;

                for (int i = 0; i < s.length; ++i) {
                  if (this.measureText(s[i], 1) > maxWidth) {
                    maxWidth = this.measureText(s[i], 1);
                  }
                }

                maxWidth += 5;
                int hp = this.lineHeight(1) * s.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 13, hp, false, true);

                for (int i = 0; i < s.length; ++i) {
                  this.drawTextAligned(g, s[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, this.cursor == i ? 1 : 2);
                  if (i != s.length - 1) {
                    // A right arrow marks each row that opens a submenu. The last row, which
                    // quits, gets none.
                    drawArrow(g, left + maxWidth + 5, top + 5 + i * this.lineHeight(1) - 2 + this.lineHeight(1) / 2, 1, argb(0, 128, 128, 128));
                  }
                }
              } else if (screenState == 111) {
                this.drawBoard(g);
                String[] s = text.getLines("skill");
                int width = 0;

                for (int i = 0; i < s.length; ++i) {
                  if (this.measureText(s[i], 1) > width) {
                    width = this.measureText(s[i], 1);
                  }
                }

                // The width must fit both end labels side by side in font 3, and be at least two
                // thirds of the screen.
                if (width < this.measureText(s[1] + " " + s[2], 3)) {
                  width = this.measureText(s[1] + " " + s[2], 3);
                }

                if (width < this.getWidth() * 2 / 3) {
                  width = this.getWidth() * 2 / 3;
                }

                // Rows in the slider panel: the heading, the number, the arrow image and the small
                // end labels.
                int hp = this.lineHeight(1) * 2 + this.lineHeight(3) + 20 + this.arrowImage.getHeight();
                int left = (this.getWidth() - width) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, width + 10, hp, true, true);
                this.drawTextAligned(g, s[0], this.getWidth() / 2 + this.centerOffsetX, top + 5, 17, 2);
                // The marker moves along width minus the arrow width in eight steps. Example:
                // width 120, arrow 10, scrollTop 4 puts it 55 pixels from left + 5. The number
                // above it is scrollTop + 1.
                this.drawText(g, "" + (this.scrollTop + 1), left + 5 + (width - this.arrowImage.getWidth()) * this.scrollTop / 8 + (this.arrowImage.getWidth() - this.measureText("" + (this.scrollTop + 1), 1)) / 2, top + 10 + this.lineHeight(1), 20);
                g.setColor(128, 128, 128);
                // The grey and white lines form a two-pixel track through the marker's middle, cut
                // to a whole multiple of 8 pixels.
                g.drawLine(left + 5, top + 10 + this.lineHeight(1) * 2 + this.arrowImage.getHeight() / 2 - 1, left + 5 + width / 8 * 8, top + 10 + this.lineHeight(1) * 2 + this.arrowImage.getHeight() / 2 - 1);
                g.setColor(255, 255, 255);
                g.drawLine(left + 5, top + 10 + this.lineHeight(1) * 2 + this.arrowImage.getHeight() / 2, left + 5 + width / 8 * 8, top + 10 + this.lineHeight(1) * 2 + this.arrowImage.getHeight() / 2);
                g.drawImage(this.arrowImage, left + 5 + (width - this.arrowImage.getWidth()) * this.scrollTop / 8, top + 10 + this.lineHeight(1) * 2, 20);
                // The two end labels sit under the track, left-aligned at the start and
                // right-aligned (anchor 24) at the end.
                this.drawTextAligned(g, s[1], left + 5, top + 15 + this.lineHeight(1) * 2 + this.arrowImage.getHeight(), 20, 3);
                this.drawTextAligned(g, s[2], left + 5 + width, top + 15 + this.lineHeight(1) * 2 + this.arrowImage.getHeight(), 24, 3);
              } else if (screenState == 112) {
                this.drawBoard(g);
                String[] s = text.getLines("players");
                int maxWidth = 0;

                for (int i = 0; i < s.length; ++i) {
                  if (this.measureText(s[i], 1) > maxWidth) {
                    maxWidth = this.measureText(s[i], 1);
                  }
                }

                int hp = this.lineHeight(1) * s.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

                for (int i = 0; i < s.length; ++i) {
                  // Players and board screens highlight scrollTop, the value being edited, not
                  // cursor.
                  this.drawTextAligned(g, s[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, this.scrollTop == i ? 1 : 2);
                }
              } else if (screenState == 113) {
                this.drawBoard(g);
                String[] s = text.getLines("board");
                int maxWidth = 0;

                for (int i = 0; i < s.length; ++i) {
                  if (this.measureText(s[i], 1) > maxWidth) {
                    maxWidth = this.measureText(s[i], 1);
                  }
                }

                int hp = this.lineHeight(1) * s.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

                for (int i = 0; i < s.length; ++i) {
                  this.drawTextAligned(g, s[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, this.scrollTop == i ? 1 : 2);
                }
              } else if (screenState == 120) {
                this.drawBoard(g);
                int wtx = this.getWidth() - 10;
                int htx = this.getHeight() - this.menuOffsetY - 10;
                this.pageSize = (htx - this.menuOffsetY - 20 - 10) / this.lineHeight(1);
                int bw = wtx - 6;
                int bh = 10 + this.lineHeight(1) * this.pageSize;
                int by = this.getHeight() - this.menuOffsetY - 5 - bh - 10;
                this.drawPanel(g, 8, by - 5, bw, bh + 10, true, true);
                g.setColor(0, 0, 0);

                try {
                  // lines before the first numbered move form a centered header
                  int headerLines = 0;

                  for (int di = 0; di < this.lines.length && (this.lines[di] == null || !this.lines[di].startsWith("1.")); ++di) {
                    ++headerLines;
                  }

                  // The number column is as wide as "123." so the move columns line up for up to
                  // three-digit move numbers.
                  int numberWidth = this.measureText("123.", 1);

                  for (int row = 0; row < this.pageSize; ++row) {
                    if (this.scrollOffset + row < this.lines.length) {
                      String line1 = this.lines[this.scrollOffset + row];
                      if (this.scrollOffset + row < headerLines) {
                        this.drawText(g, line1, wtx / 2, by + 5 + row * this.lineHeight(1) + 1, 17);
                      } else {
                        String blackMove = "";
                        // A move line has the form "n.|first|second": the number is drawn at x 13,
                        // the first move after the number column, and the second move halfway
                        // across the remaining width.
                        this.drawText(g, line1.substring(0, line1.indexOf('|')), 13, by + 5 + row * this.lineHeight(1) + 1, 20);
                        String whiteMove;
                        // With a single '|' the line holds only the first move of a pair and the
                        // second column stays empty.
                        if (line1.indexOf('|') != line1.lastIndexOf('|')) {
                          whiteMove = line1.substring(line1.indexOf('|') + 1, line1.lastIndexOf('|'));
                        } else {
                          whiteMove = line1.substring(line1.indexOf('|') + 1);
                        }

                        this.drawText(g, whiteMove, 13 + numberWidth, by + 5 + row * this.lineHeight(1) + 1, 20);
                        if (line1.indexOf('|') != line1.lastIndexOf('|')) {
                          blackMove = line1.substring(line1.lastIndexOf('|') + 1);
                        }

                        this.drawText(g, blackMove, 13 + numberWidth + (bw - 5 - numberWidth) / 2, by + 5 + row * this.lineHeight(1) + 1, 20);
                      }
                    }
                  }
                } catch (Exception e) {
                }

                if (this.scrollOffset != 0 && this.lines.length - 1 > this.pageSize) {
                  g.drawLine(wtx / 2 - 2, by, wtx / 2 + 3, by);
                  g.drawLine(wtx / 2 - 1, by - 1, wtx / 2 + 2, by - 1);
                  g.drawLine(wtx / 2, by - 2, wtx / 2 + 1, by - 2);
                }

                if (this.scrollOffset < this.lines.length - 1 - this.pageSize) {
                  g.drawLine(wtx / 2 - 2, by + bh, wtx / 2 + 3, by + bh);
                  g.drawLine(wtx / 2 - 1, by + bh + 1, wtx / 2 + 2, by + bh + 1);
                  g.drawLine(wtx / 2, by + bh + 2, wtx / 2 + 1, by + bh + 2);
                }
              } else if (screenState == 4) {
                this.drawBoard(g);
                // The result text is wrapped to two thirds of the width and centred in a panel
                // sized to its widest line.
                String[] l1 = this.wrapText(text.getLine("msg", this.msgId), this.getWidth() * 2 / 3, 1);
                int maxWidth = 0;

                for (int i = 0; i < l1.length; ++i) {
                  if (this.measureText(l1[i], 1) > maxWidth) {
                    maxWidth = this.measureText(l1[i], 1);
                  }
                }

                int hp = this.lineHeight(1) * l1.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

                for (int i = 0; i < l1.length; ++i) {
                  this.drawTextAligned(g, l1[i], this.getWidth() / 2 + this.centerOffsetX, top + 5 + i * this.lineHeight(1) + 1, 17, 2);
                }
              } else if (screenState == 8) {
                this.drawBoard(g);
                String[] s = text.getLines("promote");
                int maxWidth = 0;

                for (int i = 0; i < s.length; ++i) {
                  if (this.measureText(s[i], 1) > maxWidth) {
                    maxWidth = this.measureText(s[i], 1);
                  }
                }

                int hp = this.lineHeight(1) * s.length + 10;
                int left = (this.getWidth() - maxWidth) / 2 - 5;
                int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

                for (int i = 0; i < s.length; ++i) {
                  this.drawTextAligned(g, s[i], left + 5, top + 5 + i * this.lineHeight(1) + 1, 20, i - 1 == this.cursor ? 1 : 2);
                }
              } else {
                this.drawBoard(g);
                // Plain board: the notice shows until 3000 ms after messageUntil. When that time
                // has passed, messageUntil is reset once and a full repaint is flagged to clear
                // the panel.
                if (System.currentTimeMillis() < messageUntil + 3000L) {
                  String s = text.getLine("msg", 6) + " ";
                  int width = this.measureText(s, 1);
                  int hp = this.lineHeight(1) + 10;
                  int left = (this.getWidth() - width) / 2 - 5;
                  int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
                  this.drawPanel(g, left, top, width + 10, hp, true, true);
                  this.drawTextAligned(g, s, this.getWidth() / 2 + this.centerOffsetX, top + 5, 17, 2);
                } else {
                  // The repaint flag is set only once, when a notice ends, not on every later
                  // frame.
                  if (messageUntil != 0L) {
                    repaintNeeded = true;
                  }

                  messageUntil = 0L;
                }
              }
            } else {
              this.drawBoard(g);
              String[] l1 = this.wrapText(text.getLine("save", 7 + (screenState == 19 ? 1 : 0)), this.getWidth() * 2 / 3, 1);
              int maxWidth = 0;

              for (int y = 0; y < l1.length; ++y) {
                if (this.measureText(l1[y], 1) > maxWidth) {
                  maxWidth = this.measureText(l1[y], 1);
                }
              }

              int hp = this.lineHeight(1) * l1.length + 10;
              int left = (this.getWidth() - maxWidth) / 2 - 5;
              int top = (this.getHeight() - hp - this.menuOffsetY) / 2;
              this.drawPanel(g, left, top, maxWidth + 10, hp, true, true);

              for (int ax = 0; ax < l1.length; ++ax) {
                this.drawTextAligned(g, l1[ax], this.getWidth() / 2 + this.centerOffsetX, top + 5 + ax * this.lineHeight(1) + 1, 17, 2);
              }
            }
          } else {
            if (screenState == 16) {
              this.drawBoard(g);
            } else {
              this.drawBackground(g);
            }

            String[] s = new String[]{" " + text.getLine("save", 6) + " "};
            int maxWidth = 0;

            for (int i = 0; i < s.length; ++i) {
              if (this.measureText(s[i], 1) > maxWidth) {
                maxWidth = this.measureText(s[i], 1);
              }
            }

            int height = this.lineHeight(1) * s.length + 10;
            int left = (this.getWidth() - maxWidth) / 2 - 5;
            int top;
            if (screenState == 20) {
              if ((top = this.bannerHeight + (this.getHeight() - height - this.menuOffsetY - this.bannerHeight) / 2 - 5) + height > this.getHeight() - this.menuOffsetY) {
                top = this.getHeight() - this.menuOffsetY - height - 5;
              }
            } else {
              top = (this.getHeight() - height - this.menuOffsetY) / 2;
            }

            this.drawPanel(g, left, top, maxWidth + 10, height, true, true);

            for (int i = 0; i < s.length; ++i) {
              this.drawTextAligned(g, s[i], this.getWidth() / 2 + this.centerOffsetX, top + 5 + i * this.lineHeight(1) + 1, 17, 2);
            }
          }
        } else {
          if (screenState == 15) {
            this.drawBoard(g);
          } else {
            this.drawBackground(g);
          }

          String[] s = new String[]{" " + text.getLine("save", 5) + " "};
          int maxWidth = 0;

          for (int i = 0; i < s.length; ++i) {
            if (this.measureText(s[i], 1) > maxWidth) {
              maxWidth = this.measureText(s[i], 1);
            }
          }

          int height = this.lineHeight(1) * s.length + 10;
          int left = (this.getWidth() - maxWidth) / 2 - 5;
          int top;
          if (screenState == 18) {
            if ((top = this.bannerHeight + (this.getHeight() - height - this.menuOffsetY - this.bannerHeight) / 2 - 5) + height > this.getHeight() - this.menuOffsetY) {
              top = this.getHeight() - this.menuOffsetY - height - 5;
            }
          } else {
            top = (this.getHeight() - height - this.menuOffsetY) / 2;
          }

          this.drawPanel(g, left, top, maxWidth + 10, height, true, true);

          for (int i = 0; i < s.length; ++i) {
            this.drawTextAligned(g, s[i], this.getWidth() / 2 + this.centerOffsetX, top + 5 + i * this.lineHeight(1) + 1, 17, 2);
          }
        }
      } else {
        if (screenState == 10) {
          this.drawBackground(g);
        } else {
          this.drawBoard(g);
        }

        // Load list: rows show the first slotCount slot labels, with at most five visible and
        // scroll arrows when more exist.
        String[] s = this.slotNames;
        int maxWidth = 0;

        for (int a = 0; a < s.length; ++a) {
          if (this.measureText(s[a], 1) > maxWidth) {
            maxWidth = this.measureText(s[a], 1);
          }
        }

        int height;
        // More than four saved slots shows five rows with scrolling; fewer shows them all.
        if (this.slotCount > 4) {
          height = this.lineHeight(1) * 5 + 10;
          this.visibleRows = 5;
        } else {
          height = this.lineHeight(1) * this.slotCount + 10;
          this.visibleRows = this.slotCount;
        }

        int xl = (this.getWidth() - maxWidth) / 2 - 5;
        int ay;
        // From the title the list sits below the banner; inside a game it is centred over the
        // board.
        if (screenState == 10) {
          if ((ay = this.bannerHeight + (this.getHeight() - height - this.menuOffsetY - this.bannerHeight) / 2 - 5) + height > this.getHeight() - this.menuOffsetY) {
            ay = this.getHeight() - this.menuOffsetY - height - 5;
          }
        } else {
          ay = (this.getHeight() - height - this.menuOffsetY) / 2;
        }

        this.drawPanel(g, xl, ay - (this.visibleRows < this.slotCount ? 5 : 0), maxWidth + 10, height + (this.visibleRows < this.slotCount ? 10 : 0), true, true);

        for (int z = 0; z < this.visibleRows; ++z) {
          this.drawTextAligned(g, s[this.scrollTop + z], xl + 5, ay + 5 + z * this.lineHeight(1) + 1, 20, this.cursor == this.scrollTop + z ? 1 : 2);
        }

        if (this.scrollTop > 0) {
          drawArrow(g, this.getWidth() / 2 - 2, ay, 2, argb(0, 128, 128, 128));
        }

        if (this.scrollTop + this.visibleRows - 1 < this.slotCount - 1) {
          drawArrow(g, this.getWidth() / 2 - 2, ay + 5 + this.lineHeight(1) * this.visibleRows + 5, 3, argb(0, 128, 128, 128));
        }
      }

      // The soft-key labels are drawn after every screen, so they stay on top of panels.
      this.drawCommands(g);
    } catch (Exception e) {
    }

  }

  /**
   * When repaintNeeded is set, the area outside the board frame is whitened and the black and
   * white frame lines are drawn. Chess then draws the board, and the clocks are drawn last.
   */
  public final void drawBoard(Graphics g) {
    try {
      // The margins are redrawn only on a full repaint flag, so normal frames leave them as they
      // are.
      if (repaintNeeded) {
        g.setColor(16777215);
        g.fillRect(Chess.cellSize * 8 + 4 + 2, 0, this.getWidth() - Chess.cellSize * 8 + 4, this.getHeight());
        g.fillRect(0, Chess.cellSize * 8 + 4, Chess.cellSize * 8 + 4 + 2, this.getHeight() - Chess.cellSize * 8 + 4);
        g.fillRect(0, 0, 2, Chess.cellSize * 8 + 4);
        g.setColor(0);
        g.drawRect(2, 0, Chess.cellSize * 8 + 4 - 1, Chess.cellSize * 8 + 4 - 1);
        g.setColor(16777215);
        g.drawRect(3, 1, Chess.cellSize * 8 + 4 - 3, Chess.cellSize * 8 + 4 - 3);
      }

      // The board is drawn on every frame whether or not the margin redraw ran.
      Chess.drawBoard(g);
      this.drawClocks(g);
    } catch (Exception e) {
    }

  }

  /**
   * Draws up to three layers, skipping any that failed to load.
   */
  public final void drawBackground(Graphics g) {
    if (this.background != null) {
      g.drawImage(this.background, 0, 0, 20);
    }

    if (this.background2 != null) {
      g.drawImage(this.background2, 0, 0, 20);
    }

    if (this.flagImage != null) {
      // The flag is anchored at its bottom right (anchor 40), 10 pixels from the right edge and 12
      // pixels above the bottom of the banner area.
      g.drawImage(this.flagImage, this.getWidth() - 10, this.bannerHeight - 12, 40);
    }

  }

  /**
   * Polls without pausing until legalMoves returns a non-null array with no null entries. Returns
   * null only if polling throws.
   */
  public final Move[] fetchMoves() {
    try {
      while(true) {
        Move[] mvs = ChessEngine.legalMoves();
        boolean valid = true;
        if (mvs != null) {
          for (int idx = 0; idx < mvs.length; ++idx) {
            if (mvs[idx] == null) {
              valid = false;
              break;
            }
          }

          if (valid) {
            return mvs;
          }
        }
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Uses the same normalizeText and per-character widths as drawTextAligned, so the measured width
   * matches the drawn text. null measures 0.
   */
  private final int measureText(String txt, int fontSet) {
    if (txt == null) {
      return 0;
    } else {
      String t = this.normalizeText(txt);
      int w = 0;

      for (int idx = 0; idx < t.length(); ++idx) {
        w += this.measureChar(t.charAt(idx), fontSet);
      }

      return w;
    }
  }

  private final int measureChar(char ch, int fontSet) {
    int idx = this.indexOfChar(ch);
    int w;
    // A space is a fixed 5 pixels and has no glyph. Characters missing from charset add nothing.
    if (ch == ' ') {
      w = 5;
    } else if (idx == -1) {
      w = 0;
    } else if (fontSet == 1) {
      w = this.highlightGlyphs[idx].getWidth();
    } else if (fontSet == 2) {
      w = this.plainGlyphs[idx].getWidth();
    } else {
      w = this.smallGlyphs[idx].getWidth();
    }

    return w;
  }

  /**
   * Fonts 1 and 2 add 2 pixels of line spacing to the height of glyph 0, while font 3 uses the
   * bare glyph height. The glyph arrays must be loaded first.
   */
  private final int lineHeight(int fontSet) {
    if (fontSet == 1) {
      return this.highlightGlyphs[0].getHeight() + 2;
    } else if (fontSet == 2) {
      return this.plainGlyphs[0].getHeight() + 2;
    } else {
      return this.smallGlyphs[0].getHeight();
    }
  }

  private final int indexOfChar(char ch) {
    return this.charset.indexOf(ch);
  }

  private final void drawText(Graphics g, String txt, int x, int y, int anchor) {
    this.drawTextAligned(g, txt, x, y, anchor, 2);
  }

  /**
   * Draws text glyph by glyph from font set fontSet. Only horizontal anchor bits are used: 1
   * centres and 8 right-aligns. The glyphs are always drawn from their top left corner.
   */
  private final void drawTextAligned(Graphics g, String txt, int x, int y, int anchor, int fontSet) {
    try {
      if (g != null && txt != null) {
        int tw = this.measureText(txt, fontSet);
        String t = this.normalizeText(txt);
        // Centring moves x left by half the width minus a third of the width of 'a'. Example:
        // width 60 and 'a' width 6 move x left by 28.
        if ((anchor & 1) != 0) {
          x -= tw / 2 - this.measureChar('a', fontSet) / 3;
        } else if ((anchor & 8) != 0) {
          x -= tw;
        }

        // Each glyph advances x by its measured width, so spaces and characters outside charset
        // still move x as measureChar reports.
        for (int idx = 0; idx < t.length(); ++idx) {
          char ch = t.charAt(idx);
          this.drawChar(g, ch, x, y, fontSet);
          x += this.measureChar(ch, fontSet);
        }
      }
    } catch (Exception e) {
    }
  }

  private final void drawChar(Graphics g, char ch, int x, int y, int fontSet) {
    try {
      // A space draws nothing; measureChar gives its width.
      if (ch == ' ') {
        return;
      }

      int idx;
      if ((idx = this.indexOfChar(ch)) >= 0) {
        if (fontSet == 1) {
          g.drawImage(this.highlightGlyphs[idx], x, y, 20);
        } else if (fontSet == 2) {
          g.drawImage(this.plainGlyphs[idx], x, y, 20);
        } else {
          g.drawImage(this.smallGlyphs[idx], x, y, 20);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Lowercases the text, because glyph lookup uses charset. For languages 4 and 2 it also replaces
   * some characters with others before lookup, and failures leave the text as it was.
   */
  private final String normalizeText(String t) {
    try {
      t = t.toLowerCase();
    } catch (Exception e) {
    }

    try {
      // Each replacement runs over the whole string, and the order of the calls is the order in
      // which they apply.
      if (langIndex == 4) {
        t = t.replace('?', 'e');
        t = t.replace('?', 'e');
        t = t.replace('?', 'e');
        t = t.replace('?', 'a');
      }

      if (langIndex == 2) {
        t = t.replace('\uff9c', '?');
        t = t.replace('\uff96', '?');
        t = t.replace('\uff84', '?');
      }
    } catch (Exception e) {
    }

    return t;
  }

  /**
   * Packs the four channels, each masked to 0..255, into one int. Example: argb(240, 255, 255,
   * 255) is 0xF0FFFFFF.
   */
  public static final int argb(int a, int r, int g, int b) {
    return ((a & 255) << 24) + ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
  }

  /**
   * Index 0 is the left label and index 1 the right label. A new Command is made only when the
   * label text changes, and each change sets repaintNeeded so the bar is redrawn.
   */
  public final void setCommand(int index, String label) {
    if (index == 0) {
      if (label == null) {
        if (leftCommand != null) {
          leftCommand = null;
          repaintNeeded = true;
        }
      } else if (leftCommand == null) {
        leftCommand = new Command(label, Command.SCREEN, 1);
        repaintNeeded = true;
      } else if (!leftCommand.getLabel().equals(label)) {
        leftCommand = new Command(label, Command.SCREEN, 1);
        repaintNeeded = true;
      }
    } else if (index == 1) {
      if (label == null) {
        if (rightCommand != null) {
          rightCommand = null;
          repaintNeeded = true;
        }
      } else if (rightCommand == null) {
        rightCommand = new Command(label, Command.SCREEN, 2);
        repaintNeeded = true;
      } else if (!rightCommand.getLabel().equals(label)) {
        rightCommand = new Command(label, Command.SCREEN, 2);
        repaintNeeded = true;
      }
    }

  }

  /**
   * Either label may be null to hide that side.
   */
  public final void setCommands(String l, String r) {
    this.setCommand(0, l);
    this.setCommand(1, r);
  }

  public final void drawCommands(Graphics g) {
    if (leftCommand != null) {
      this.drawCommand(g, leftCommand);
    }

    if (rightCommand != null) {
      this.drawCommand(g, rightCommand);
    }

  }

  /**
   * The label sits in a pill in font 3, 8 pixels wider than the text, at the bottom left for
   * leftCommand and aligned to the right edge for rightCommand.
   */
  public final void drawCommand(Graphics g, Command c) {
    int w = this.measureText(c.getLabel(), 3) + 8;
    int x = 1;
    int h = this.lineHeight(3) + 2;
    int y = this.getHeight() - h - 1;
    if (c == rightCommand) {
      x = this.getWidth() - w - 1;
    }

    // Five panels build the pill: a full-height middle and 1-pixel end columns shortened by 2 and
    // by 6 pixels, which round off the ends.
    this.drawPanel(g, x, y + 3, 1, h - 6, false, false);
    this.drawPanel(g, x + 1, y + 1, 1, h - 2, false, false);
    this.drawPanel(g, x + 2, y, w - 4, h, false, false);
    this.drawPanel(g, x + w - 2, y + 1, 1, h - 2, false, false);
    this.drawPanel(g, x + w - 1, y + 3, 1, h - 6, false, false);
    g.setColor(0, 0, 0);
    this.drawTextAligned(g, c.getLabel(), x + 4, y, 20, 3);
  }

  /**
   * sideSign 1 draws clock 0 at the bottom and clock 1 at the top, and -1 swaps them. Board option
   * 0 on screen 113 flips it.
   */
  public final void drawClocks(Graphics g) {
    this.drawClock(this.clockSeconds[0], g, sideSign == 1);
    this.drawClock(this.clockSeconds[1], g, sideSign != 1);
  }

  /**
   * Draws the clock text centred, at the bottom when atBottom is set, otherwise at the top.
   */
  public final void drawClock(int seconds, Graphics g, boolean atBottom) {
    int w = this.measureText(this.formatTime(seconds), 3) + 8;
    int x = (this.getWidth() - w) / 2;
    int h = this.lineHeight(3) + 2;
    int y = atBottom ? this.getHeight() - h - 1 : 1;
    this.drawPanel(g, x, y + 3, 1, h - 6, false, false);
    this.drawPanel(g, x + 1, y + 1, 1, h - 2, false, false);
    this.drawPanel(g, x + 2, y, w - 4, h, false, false);
    this.drawPanel(g, x + w - 2, y + 1, 1, h - 2, false, false);
    this.drawPanel(g, x + w - 1, y + 3, 1, h - 6, false, false);
    g.setColor(0, 0, 0);
    this.drawTextAligned(g, this.formatTime(seconds), x + 4, y, 20, 3);
  }

  public final void drawBackgroundImage(Graphics g) {
    if (g != null && this.background != null) {
      g.drawImage(this.background, 0, 0, 20);
    }

  }

  /**
   * Places border images 0 to 3 of the current theme around the board. Images 0 and 2 share the
   * top left position, image 1 goes under the board and image 3 to its right. The offsets come
   * from image 2's width and image 0's height, so all four must be loaded.
   */
  public final void drawBorder(Graphics g) {
    g.drawImage(pieceImages[this.themeSet][0], Chess.originX - pieceImages[this.themeSet][2].getWidth(), Chess.originY - pieceImages[this.themeSet][0].getHeight(), 20);
    g.drawImage(pieceImages[this.themeSet][1], Chess.originX - pieceImages[this.themeSet][2].getWidth(), Chess.originY + 8 * Chess.cellSize, 20);
    g.drawImage(pieceImages[this.themeSet][2], Chess.originX - pieceImages[this.themeSet][2].getWidth(), Chess.originY - pieceImages[this.themeSet][0].getHeight(), 20);
    g.drawImage(pieceImages[this.themeSet][3], Chess.originX + 8 * Chess.cellSize, Chess.originY - pieceImages[this.themeSet][0].getHeight(), 20);
  }

  public final void markDirty() {
    repaintNeeded = true;
  }

  public final boolean isBelowOne(int v) {
    return v < 1;
  }

  /**
   * Fills a white panel with alpha 240 through DirectGraphics, since plain Graphics has no alpha.
   * With decorate, the panel grows 5 pixels on each side and gets the four 24-pixel corner images,
   * so cornerImages 0 to 3 must be loaded.
   */
  public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean notch, boolean decorate) {
    if (decorate) {
      x -= 5;
      y -= 5;
      w += 10;
      h += 10;
    }

    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    // Fills a five-point polygon with white at alpha 240, so the screen behind shows faintly
    // through the panel.
    dg.fillPolygon(new int[]{x, x + w, x + w, x + w - 1, x}, 0, new int[]{y, y, y + h + 1, y + h, y + h}, 0, 5, argb(240, 255, 255, 255));
    if (decorate) {
      g.drawImage(this.cornerImages[3], x - 4, y - 4, 20);
      g.drawImage(this.cornerImages[1], x + w - 24, y - 4, 20);
      g.drawImage(this.cornerImages[0], x - 4, y + h - 24, 20);
      g.drawImage(this.cornerImages[2], x + w - 24, y + h - 24, 20);
    }

  }

  /**
   * Splits s into lines no wider than w in font f and returns them as an array. A string shorter
   * than w / 20 + 1 characters is returned unchanged; with w 150 that is anything under 8
   * characters.
   */
  final String[] wrapText(String s, int w, int f) {
    if (this.lastWrapped == s) {
      return this.lastWrappedLines;
    } else if (s.length() < w / 20 + 1) {
      return new String[]{s};
    } else {
      String t = this.normalizeText(s);
      int pos = 0;
      int end = t.length() - 1;
      Vector lns = new Vector(10);

      // Each pass builds one line, adding characters until the width reaches w or the
      // two-character break mark appears. Leftover text starts the next pass.
      while(pos <= end) {
        StringBuffer ln = new StringBuffer();
        int cw = 0;
        int lastSpace = 0;

        char ch;
        do {
          ch = t.charAt(pos);
          cw += this.measureChar(ch, f);
          // a literal "\n" in the text forces a line break
          if (ch == '\\' && t.charAt(pos + 1) == 'n') {
            ch = ' ';
            pos += 2;
            break;
          }

          // The character that reaches the width is not appended, and pos still points at it, so
          // it starts the next line.
          if (cw >= w) {
            break;
          }

          // Remembers where the last space sits in the line, for breaking at a word boundary.
          if (ch == ' ') {
            lastSpace = ln.length();
          }

          ln.append(ch);
        } while(++pos <= end);

        String ln2 = ln.toString();
        // When a word would be split, the line is cut after its last space and pos moves back to
        // the start of that word. Example: line "the quick" with the space at 3 keeps "the " and
        // moves pos back 9 - 3 - 1 = 5 characters.
        if (pos <= end && ch != ' ' && t.charAt(pos - 1) != ' ' && lastSpace > 0) {
          ln2 = ln2.substring(0, lastSpace + 1);
          pos -= ln.length() - lastSpace - 1;
        }

        // A space at the start of a wrapped line is dropped.
        if (ln2.length() > 0 && ln2.charAt(0) == ' ') {
          lns.addElement(ln2.substring(1, ln2.length()));
        } else {
          lns.addElement(ln2);
        }
      }

      // One extra null slot is added when there are more than five lines; the scrolling code
      // treats length - 1 as the line count.
      String[] a = new String[lns.size() + (lns.size() > 5 ? 1 : 0)];
      lns.copyInto(a);
      this.lastWrappedLines = a;
      return a;
    }
  }

  /**
   * Draws a three-line triangle in the given colour: dir 0 points left, 1 right, 2 up and 3 down.
   * Other values only set the colour.
   */
  public static final void drawArrow(Graphics g, int x, int y, int dir, int color) {
    g.setColor(color);
    switch(dir) {
      case 0:
        g.drawLine(x, y, x, y + 5);
        g.drawLine(x - 1, y + 1, x - 1, y + 4);
        g.drawLine(x - 2, y + 2, x - 2, y + 3);
        break;
      case 1:
        g.drawLine(x, y, x, y + 5);
        g.drawLine(x + 1, y + 1, x + 1, y + 4);
        g.drawLine(x + 2, y + 2, x + 2, y + 3);
        break;
      case 2:
        g.drawLine(x, y, x + 5, y);
        g.drawLine(x + 1, y - 1, x + 4, y - 1);
        g.drawLine(x + 2, y - 2, x + 3, y - 2);
        break;
      case 3:
        g.drawLine(x, y, x + 5, y);
        g.drawLine(x + 1, y + 1, x + 4, y + 1);
        g.drawLine(x + 2, y + 2, x + 3, y + 2);
        break;
      default:
        break;
    }

  }

  /**
   * Releases the old bundle and flag image before loading new ones, so two bundles never stay
   * loaded together. Languages 2 to 5 have their own files, and anything else uses the English
   * bundle.
   */
  public final void loadTexts() {
    try {
      if (text != null) {
        text.release();
      }

      if (this.flagImage != null) {
        this.flagImage = null;
      }

      System.gc();
      // The flag image is loaded only for a chosen language, so language 0 shows no flag.
      switch(langIndex) {
        case 2:
          text = new TextBundle("/t-de.txt");
          this.flagImage = Image.createImage("/t-de.png");
          break;
        case 3:
          text = new TextBundle("/t-es.txt");
          this.flagImage = Image.createImage("/t-es.png");
          break;
        case 4:
          text = new TextBundle("/t-fr.txt");
          this.flagImage = Image.createImage("/t-fr.png");
          break;
        case 5:
          text = new TextBundle("/t-it.txt");
          this.flagImage = Image.createImage("/t-it.png");
          break;
        default:
          text = new TextBundle("/t-en.txt");
          if (langIndex != 0) {
            this.flagImage = Image.createImage("/t-en.png");
          }
          break;
      }
    } catch (Exception e) {
    }

    // charset must come from the same bundle as the texts so that every character used has a glyph
    // index.
    this.charset = text.get("chars");
    System.gc();
  }

  /**
   * Formats seconds as h:mm:ss when there are hours, otherwise as m:ss. Example: 3725 gives
   * "1:02:05" and 65 gives "1:05". Negative values give "0:00".
   */
  public final String formatTime(int sec) {
    if (sec < 0) {
      return "0:00";
    } else {
      int h = sec / 60 / 60;
      int m = sec / 60 % 60;
      int s = sec % 60;
      // Minutes are padded to two digits only after an hour value; seconds are always padded.
      return (h == 0 ? "" : h + ":") + m + ":" + (s < 10 ? "0" : "") + s;
    }
  }

  /**
   * Each .bin file holds a width byte, a row count byte, then that many rows of width bytes. The
   * first failure logs and leaves the grids after it unread.
   */
  public final void loadBinaryData() {
    try {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/lm.bin"));
      lmWidth = in.read();
      lmCount = in.read();
      lmGrid = new byte[lmCount][lmWidth];

      for (int idx = 0; idx < lmCount; ++idx) {
        in.readFully(lmGrid[idx]);
      }

      in.close();
      if (this.variant == 2) {
        in = new DataInputStream(this.getClass().getResourceAsStream("/lm2.bin"));
        lmWidth2 = in.read();
        lmCount2 = in.read();
        lmGrid2 = new byte[lmCount2][lmWidth2];

        for (int idx = 0; idx < lmCount2; ++idx) {
          in.readFully(lmGrid2[idx]);
        }

        in.close();
      }

      // logoGrid is made in code, 5 rows of 88 cells, all starting at value 0.
      logoGrid = new byte[5][88];
      in = new DataInputStream(this.getClass().getResourceAsStream("/url.bin"));
      urlWidth = in.read();
      urlCount = in.read();
      urlGrid = new byte[urlCount][urlWidth];

      for (int idx = 0; idx < urlCount; ++idx) {
        in.readFully(urlGrid[idx]);
      }

      in.close();
    } catch (Exception e) {
      System.out.println("ex loading lm logo");
      e.printStackTrace();
    }

  }

  /**
   * Draws intro frame f. Each frame randomly raises more cells to their lit values, then draws the
   * grids for the current variant. Only frame 0 clears the screen and draws every cell; later
   * frames draw only newly lit cells over the earlier picture.
   */
  public final void drawIntro(int f, Graphics g) {
    int w = this.getWidth();
    int h = this.getHeight();
    if (f < introFrames) {
      int offset = h / 60;
      if (f == 0) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
      }

      // The share of cells raised per frame grows with f. Example: frame 75 of 150 gives 50, so
      // each eligible cell has a 50 percent chance this frame.
      int percent = f * 100 / introFrames;
      if (this.variant == 2) {
        this.mutateGrid(lmGrid, (byte)0, (byte)3, percent);
        this.mutateGrid(lmGrid, (byte)1, (byte)4, percent);
        this.mutateGrid(lmGrid2, (byte)0, (byte)3, percent);
        this.mutateGrid(lmGrid2, (byte)2, (byte)5, percent);
      } else {
        this.mutateGrid(lmGrid, (byte)0, (byte)3, percent);
        this.mutateGrid(lmGrid, (byte)1, (byte)4, percent);
        this.mutateGrid(lmGrid, (byte)2, (byte)5, percent);
      }

      // logoGrid starts at 0 and becomes 1, which is the upper half of bluePalette, so the border
      // rows fill in gradually.
      this.mutateGrid(logoGrid, (byte)0, (byte)1, percent);
      this.mutateGrid(urlGrid, (byte)0, (byte)2, percent);
      this.mutateGrid(urlGrid, (byte)1, (byte)3, percent);
      // Variant 3 replaces the logo rows with two bands of dots along the top and bottom edges in
      // bluePalette[1].
      if (this.variant == 3) {
        this.drawGrid(g, lmGrid, (w - 240) / 2, (h - 30 - 10) / 2 - offset, 2, 1, goldPalette, f == 0, true);
        g.setColor(bluePalette[1]);

        for (int x = 1; x < w; x += this.cellSize * 2) {
          for (int y = 1; y < 10; y += this.cellSize * 2) {
            g.fillRect(x, y, this.cellSize, this.cellSize);
            g.fillRect(x, this.getHeight() - y - this.cellSize, this.cellSize, this.cellSize);
          }
        }
      } else if (this.variant == 0) {
        this.drawGrid(g, lmGrid, (w - 240) / 2, (h - 30 - 10) / 2 - offset, 2, 1, goldPalette, f == 0, true);
        this.drawGrid(g, logoGrid, 0, 0, 2, 1, bluePalette, false, false);
        this.drawGrid(g, logoGrid, 0, this.getHeight() - 15, 2, 1, bluePalette, false, true);
      } else if (this.variant == 1) {
        this.drawGrid(g, lmGrid, (w - 160) / 2, (h - 20 - 10) / 2 - offset, 1, 1, goldPalette, f == 0, true);
        this.drawGrid(g, logoGrid, 0, 0, 1, 1, bluePalette, false, false);
        this.drawGrid(g, logoGrid, 0, this.getHeight() - 10, 1, 1, bluePalette, false, true);
      } else if (this.variant == 2) {
        this.drawGrid(g, lmGrid, (w - 126) / 2, (h - 20 - 10) / 2 - offset, 1, 1, goldPalette, f == 0, true);
        this.drawGrid(g, lmGrid2, (w - 126) / 2, (h - 20 - 10) / 2 - 30 - offset, 1, 1, goldPalette, f == 0, true);
        this.drawGrid(g, logoGrid, 0, 0, 1, 1, bluePalette, false, false);
        this.drawGrid(g, logoGrid, 0, this.getHeight() - 10, 1, 1, bluePalette, false, true);
      }

      // The grid from url.bin is drawn below the centre with no padding, in whitePalette, whose
      // lit value 3 is the only non-white colour.
      this.drawGrid(g, urlGrid, (w - urlWidth) / 2, (h + 30 - 10) / 2 + offset, 1, 0, whitePalette, false, true);
    }
  }

  /**
   * Draws f dots, at least one, filling columns of four from top to bottom and from left to right.
   * The columns are centred and f is capped at a full bar.
   */
  public final void drawProgress(int f, Graphics g) {
    g.setColor(16750848);
    int cellsX = (this.getWidth() - 20) / (this.cellSize + this.cellGap);
    int x = (this.getWidth() - cellsX * (this.cellSize + this.cellGap)) / 2;
    int offset = this.getHeight() / 60;
    // Example: width 176 gives 39 columns, so any f above 156 draws all 156 dots.
    if (f > cellsX * 4) {
      f = cellsX * 4;
    }

    // columns of four dots fill up as loading proceeds
    for (int col = 0; col <= f / 4; ++col) {
      // The dots are centred vertically between the text under the logo and a 15-pixel bottom
      // margin.
      int top = (this.getHeight() + 30 - 10) / 2 + offset + 10;
      int y = top + (this.getHeight() - 15 - top - (this.cellSize + this.cellGap) * 4) / 2;

      for (int row = 0; row < 4; ++row) {
        g.fillRect(x, y, this.cellSize, this.cellSize);
        y += this.cellGap + this.cellSize;
        // Dot k, counted from 1, is col * 4 + row + 1; drawing stops once it reaches f. Example: f
        // 10 draws two full columns and two dots of the third.
        if (col * 4 + row + 1 >= f) {
          return;
        }
      }

      x += this.cellGap + this.cellSize;
    }

  }

  /**
   * The splash image is centred, with the sun image sliding across it 4 pixels per frame from its
   * left edge. Everything right of the sun and outside the splash bounds is painted white, so the
   * splash appears behind the sun as it moves.
   */
  public final void drawSplash(int f, Graphics g) {
    g.setColor(255, 255, 255);
    int w = this.getWidth();
    int h = this.getHeight();
    int x = (w - this.splash.getWidth()) / 2;
    int y = (h - this.splash.getHeight()) / 2;
    g.fillRect(0, 0, w, h);
    g.drawImage(this.splash, x, (h - this.splash.getHeight()) / 2, 20);
    // f starts just above introFrames, so the sun begins just left of the splash and moves right
    // by (f - introFrames) * 4.
    g.drawImage(this.splashSun, x - this.splashSun.getWidth() + (f - introFrames) * 4, y, 20);
    // Whitens the splash from the sun's right edge onward, hiding the part not yet passed.
    g.fillRect(x + (f - introFrames) * 4, y, w, this.splash.getHeight());
    g.fillRect(0, y, x, this.splash.getHeight());
    g.fillRect(w - x, y, x, this.splash.getHeight());
    g.fillRect(0, y + this.splash.getHeight(), w, h - y);
  }

  /**
   * Each cell equal to from becomes to with a chance of pc percent. A null or empty grid throws,
   * which the catch swallows, so such grids are skipped.
   */
  public final void mutateGrid(byte[][] b, byte from, byte to, int pc) {
    try {
      for (int i = 0; i < b.length; ++i) {
        for (int j = 0; j < b[0].length; ++j) {
          // nextInt() % 100 can be negative, and abs brings it into 0..99 before the comparison
          // with pc.
          if (b[i][j] == from && Math.abs(this.random.nextInt() % 100) < pc) {
            b[i][j] = to;
          }
        }
      }

    } catch (Exception e) {
    }
  }

  /**
   * Cell at row i, column j is drawn at x + j * (size + pad), y + i * (size + pad) as a
   * size-by-size square. Cells of -1 are skipped.
   */
  public final void drawGrid(Graphics g, byte[][] s, int x, int y, int size, int pad, int[] palette, boolean first, boolean random) {
    for (int i = 0; i < s.length; ++i) {
      for (int j = 0; j < s[0].length; ++j) {
        // After frame 0, only cells in the upper half of the palette are drawn. For goldPalette,
        // with 6 entries, that means values 3 to 5.
        if (s[i][j] >= 0 && (first || s[i][j] >= palette.length / 2)) {
          g.setColor(palette[s[i][j]]);
          g.fillRect(x + j * (size + pad), y + i * (size + pad), size, size);
          // With random set, a drawn lit cell becomes -1 so it is not drawn again. Its pixels stay
          // on screen because later frames do not clear.
          if (random && s[i][j] >= palette.length / 2) {
            s[i][j] = -1;
          }
        }
      }
    }

  }

  /**
   * When hidden during play, the tunes are stopped and the game moves to the menu as the right soft
   * key would, so play continues only after a key press.
   */
  public final void hideNotify() {
    this.hidden = true;
    repaintNeeded = true;
    this.stopTunes();
    if (screenState >= 2 && screenState <= 9) {
      if (gameOver) {
        screenState = 101;
      } else {
        screenState = 110;
      }

      this.cursor = 0;
      this.scrollTop = 0;
      switchSides = false;
      // Primes playersChoice from gameMode with the same mapping as handleKey, so screen 112 opens
      // on the current mode.
      switch(gameMode) {
        case 0:
          playersChoice = 0;
          break;
        case 1:
          playersChoice = 2;
          break;
        case 2:
          playersChoice = 1;
          break;
        default:
          break;
      }

      this.setCommands(text.get("text.ok"), text.get("text.back"));
      this.repaint();
    }

  }

  static {
    // The Font objects returned here are not kept; all text in this class is drawn from glyph
    // images.
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    delayScale = 1;
    delayDivisor = 1;
    color = 0;
    playerName = "";
    playerName2 = "";
    options = 2;
    themeIndex = 0;
    langIndex = 0;
    level = 3;
    pendingMove = false;
    repaintNeeded = true;
    flagOn = true;
    sideToMove = 1;
    sideSign = 1;
    switchSides = false;
    playersChoice = 0;
    gameMode = 0;
    ratingStage = 0;
    // Starting values for a first run with no stored settings: rating 500, level 3, theme 0,
    // options 2, and language 0, which sends loadResources to language choice.
    rating = 500;
    history = null;
    // Three theme rows of 18 images, all null until loadResources or the options screen reads a
    // theme file.
    pieceImages = new Image[3][18];
    engineBusy = false;
    messageUntil = 0L;
    gameOver = false;
    leftCommand = null;
    rightCommand = null;
    // Cell values index these tables. In drawGrid the first half of each table is drawn only on
    // frame 0, and the second half is drawn as cells light up.
    goldPalette = new int[]{argb(0, 84, 84, 84), argb(0, 84, 84, 84), argb(0, 84, 84, 84), argb(0, 255, 255, 255), argb(0, 40, 40, 150), argb(0, 255, 153, 0)};
    bluePalette = new int[]{argb(0, 255, 255, 255), argb(0, 255, 153, 0)};
    whitePalette = new int[]{argb(0, 255, 255, 255), argb(0, 255, 255, 255), argb(0, 255, 255, 255), argb(0, 255, 153, 0)};
    introFrames = 150;
  }
}
