/*
 * Saves a game after one exchange, plays on, then loads it twice: once from the game menu, and
 * once from the title after quitting. Each load must bring the position back to two half-moves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
  @Test
  public void aSavedGameLoadsFromTheGameMenuAndFromTheTitle() throws Exception {
    Phone.startInEnglish();
    Phone.play();
    Phone.move("e2e4");
    Phone.awaitReply(2);

    // Game menu, game, save game: the name keyboard opens for the first slot; type "ab".
    Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(14, ChessCanvas.screenState);
    Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT_SOFT);
    assertEquals(2, ChessCanvas.screenState);
    assertEquals(1, Chess.canvas.countSlots());
    // Eight bytes are expected in ChessG0 for the two half-moves saved.
    assertEquals(2 * 4, Phone.record("ChessG0").length);

    Phone.move("d2d4");
    Phone.awaitReply(4);
    Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(11, ChessCanvas.screenState);
    Phone.keys(Phone.FIRE);
    assertEquals(2, ChessEngine.moveCount);
    assertEquals("e4", ChessEngine.getMove(0).notation);

    // Quit, then the title's load game.
    Phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(10, ChessCanvas.screenState);
    Phone.keys(Phone.FIRE);
    assertEquals(2, ChessCanvas.screenState);
    assertEquals(2, ChessEngine.moveCount);
  }
}
