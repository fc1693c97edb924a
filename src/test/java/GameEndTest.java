/*
 * Plays fool's mate against the computer through the keys and checks the end of the game: the
 * mating reply, the lowered rating in memory and in the settings record, and the screens the
 * following keys lead to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameEndTest {
  @Test
  public void theComputerMatesAndTheRatedGameMovesTheRating() throws Exception {
    Phone.startInEnglish();
    Phone.play();
    Phone.move("f2f3");
    Phone.awaitReply(2);
    Phone.move("g2g4");
    Phone.waitFor(() -> ChessCanvas.screenState == 4, 30000);
    assertEquals("qh4+", ChessEngine.getMove(3).notation);
    assertEquals(1, Phone.resultMessage());

    // A lost game keeps the provisional deduction of its first move: 500 - 1 at skill 4.
    assertEquals(499, ChessCanvas.rating);
    byte[] settings = Phone.record("ChessN");
    // The rating is stored low byte first in bytes 4 and 5: 499 = 243 + 256 * 1.
    assertEquals(499, (settings[4] & 255) + 256 * (settings[5] & 255));

    Phone.keys(Phone.FIRE);
    assertEquals(9, ChessCanvas.screenState);
    Phone.keys(javax.microedition.lcdui.Canvas.KEY_NUM0);
    assertEquals(102, ChessCanvas.screenState);
  }
}
