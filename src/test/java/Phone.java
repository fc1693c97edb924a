/*
 * Lets the end-to-end tests start the game and act as its user. start runs the headless launcher
 * on its own thread and waits for a screen. keys feeds key codes and waits until each has been
 * handled. move turns coordinate moves into cursor walks and fire presses. Everything else waits
 * by polling the game's static fields through waitFor, which fails with the screen the game was
 * stuck on.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator's headless launcher, once a test JVM, and presses its keys the
 * way the phone does: through the display's event queue.
 */
final class Phone {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  /** Starts the MIDlet and waits for the first start's language picker. */
  static void start() {
    // A new thread leaves the test free while the launcher runs the MIDlet. Record stores are kept
    // in memory.
    new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Chess"})).start();
    waitFor(() -> ChessCanvas.screenState == 13, 60000);
  }

  /** Starts the MIDlet, picks English and waits for the title menu. */
  static void startInEnglish() {
    start();
    keys(FIRE);
    waitFor(() -> ChessCanvas.screenState == 1, 5000);
  }

  /** From the title menu, Play, and waits for the board. */
  static void play() {
    keys(FIRE);
    waitFor(() -> ChessCanvas.screenState == 2, 5000);
  }

  /** From the board, the game menu's players row: human against human. */
  static void humanAgainstHuman() {
    keys(RIGHT_SOFT, DOWN, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT);
    if (ChessCanvas.gameMode != 2) {
      throw new AssertionError("mode " + ChessCanvas.gameMode);
    }
  }

  /** Presses each key and waits until the canvas has handled it. */
  static void keys(int... codes) {
    for (int code : codes) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      final boolean[] done = new boolean[1];
      // A serial call queued after the key event runs only once that event has been handled. The
      // one-slot array is the flag the lambda can set.
      Display.getDisplay(ChessCanvas.midlet).callSerially(() -> done[0] = true);
      waitFor(() -> done[0], 30000);
    }
  }

  /** Moves the board cursor to a square such as "e2" (white at the bottom) and presses fire. */
  static void fireOn(String square) {
    // "e2" gives row 6 and column 4, counted from a8 like the engine's squares.
    int row = '8' - square.charAt(1);
    int col = square.charAt(0) - 'a';
    while (Chess.cursorRow != row) {
      // Steps one key at a time and reads the cursor again after each press.
      keys(Chess.cursorRow < row ? DOWN : UP);
    }
    while (Chess.cursorCol != col) {
      keys(Chess.cursorCol < col ? RIGHT : LEFT);
    }
    keys(FIRE);
  }

  /** Plays moves such as "e2e4" with the cursor, as a human does. */
  static void move(String... moves) {
    for (String mv : moves) {
      fireOn(mv.substring(0, 2));
      fireOn(mv.substring(2, 4));
    }
  }

  /** Waits until the computer has answered and the board is back on screen 2. */
  static void awaitReply(int moveCount) {
    waitFor(() -> ChessEngine.moveCount == moveCount && !ChessEngine.thinking && ChessCanvas.screenState == 2, 30000);
  }

  /** The result message shown on screen 4. */
  static int resultMessage() throws Exception {
    java.lang.reflect.Field msgId = ChessCanvas.class.getDeclaredField("msgId");
    msgId.setAccessible(true);
    // msgId is a private instance field of the canvas, read by reflection.
    return msgId.getInt(Chess.canvas);
  }

  static byte[] record(String store) throws Exception {
    // false opens only an existing store, and MIDP throws RecordStoreNotFoundException when it is
    // missing. Record ids start at 1, so this reads the first record.
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      return rs.getRecord(1);
    } finally {
      // Closed in finally, so a failed read does not leave the store open.
      rs.closeRecordStore();
    }
  }

  static void waitFor(BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // The message names the screen the game is on, which shows where a key path went wrong.
        throw new AssertionError("timed out on screen " + ChessCanvas.screenState);
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
  }
}
