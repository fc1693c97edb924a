/*
 * Walks the game menu in one MIDlet session. The fixed name order makes each test start from the
 * state the previous one left, from the skill level through players, flipping, switching sides and
 * leaving the screen, to quitting and resuming. historySize reads the canvas's private history by
 * reflection, so several steps can check that it holds exactly one entry per engine move, even
 * after a computer search is dropped or a game is resumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
  @BeforeClass
  public static void play() {
    Phone.startInEnglish();
    Phone.play();
  }

  private static int historySize() throws Exception {
    Field history = ChessCanvas.class.getDeclaredField("history");
    history.setAccessible(true);
    // The field is static, so get is passed null. The raw Vector cast is enough to read its size.
    return ((Vector) history.get(null)).size();
  }

  @Test
  public void a_theSkillLevelIsSetAndStored() throws Exception {
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(1, ChessCanvas.level);
    // The chosen level is expected in byte 1 of the settings record as well as in memory.
    assertEquals(1, Phone.record("ChessN")[1]);
  }

  @Test
  public void b_twoHumansPlayBothSides() {
    Phone.humanAgainstHuman();
    Phone.move("e2e4", "e7e5");
    assertEquals(2, ChessEngine.moveCount);
    assertEquals(2, ChessCanvas.screenState);
  }

  @Test
  public void c_theComputerPlaysItselfAndItsLastSearchIsDroppedOnLeaving() throws Exception {
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(1, ChessCanvas.gameMode);
    // Waits until the computer has made at least six half-moves against itself before switching
    // back.
    Phone.waitFor(() -> ChessEngine.moveCount >= 6, 30000);
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(0, ChessCanvas.gameMode);
    Phone.waitFor(() -> !ChessEngine.thinking && ChessEngine.isSideToMove(ChessCanvas.color), 30000);
    // The search under way when the mode changed must not leave an extra history entry.
    assertEquals(ChessEngine.moveCount, historySize());
  }

  @Test
  public void d_flipBoardTurnsTheBoardAndClocks() {
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(-1, ChessCanvas.sideSign);
    // The cursor follows the turned board: up on the screen is down the rows.
    int row = Chess.cursorRow;
    Phone.keys(Phone.UP);
    // From row 7 the expected row wraps to 0.
    assertEquals((row + 1) % 8, Chess.cursorRow);
  }

  @Test
  public void e_switchSidesHandsTheComputerTheHumansColour() throws Exception {
    int human = ChessCanvas.color;
    int moves = ChessEngine.moveCount;
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(1 - human, ChessCanvas.color);
    // The computer takes the human's old colour and must move at once, reaching one half-move more
    // than before.
    Phone.awaitReply(moves + 1);
    assertEquals(ChessEngine.moveCount, historySize());
  }

  @Test
  public void f_leavingThePhonesScreenBringsTheGameMenu() {
    Display display = Display.getDisplay(ChessCanvas.midlet);
    display.setCurrent(new Form("call"));
    // Showing another Displayable hides the canvas. The game is expected to move to screen 110 on
    // its own.
    Phone.waitFor(() -> ChessCanvas.screenState == 110, 5000);
    display.setCurrent(Chess.canvas);
    Phone.keys(Phone.RIGHT_SOFT);
    assertEquals(2, ChessCanvas.screenState);
  }

  @Test
  public void g_quitKeepsTheGameAndPlayResumesIt() throws Exception {
    int moves = ChessEngine.moveCount;
    Phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
    assertEquals(1, ChessCanvas.screenState);
    // Quitting is expected to write the game to the ChessG10 store.
    assertNotNull(Phone.record("ChessG10"));
    Phone.play();
    assertEquals(moves, ChessEngine.moveCount);
    assertEquals(moves, historySize());
  }
}
