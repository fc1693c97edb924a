/*
 * Plays against the computer in one session, in name order: first a reply to e4 with the clocks
 * running, then, at the top skill, a left soft key press that makes the thinking computer move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @BeforeClass
  public static void play() {
    Phone.startInEnglish();
    Phone.play();
  }

  @Test
  public void a_theComputerAnswersAMoveAndTheClocksRun() throws Exception {
    Phone.move("e2e4");
    assertEquals("e4", ChessEngine.getMove(0).notation);
    Phone.awaitReply(2);
    assertSame(ChessEngine.getMove(1), Chess.lastMove);
    assertTrue(ChessCanvas.messageUntil > 0);

    int white = Chess.canvas.clockSeconds[0];
    int black = Chess.canvas.clockSeconds[1];
    Thread.sleep(2200);
    // Once the reply is made it is white's turn, so only white's clock, index 0, should gain the
    // two seconds slept.
    assertTrue(Chess.canvas.clockSeconds[0] >= white + 2);
    assertEquals(black, Chess.canvas.clockSeconds[1]);
  }

  @Test
  public void b_theLeftSoftKeyMakesAThinkingComputerMoveNow() {
    // Skill 9 of 9: the game menu's skill row, then right until the end.
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT);
    // The level counts from zero, so skill 9 is 8.
    assertEquals(8, ChessCanvas.level);
    Phone.move("d2d4");
    Phone.waitFor(() -> ChessEngine.thinking && ChessCanvas.screenState == 3, 5000);
    long pressed = System.currentTimeMillis();
    Phone.keys(Phone.LEFT_SOFT);
    Phone.awaitReply(4);
    assertTrue(System.currentTimeMillis() - pressed < 1500);
  }
}
