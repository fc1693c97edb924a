/*
 * Between two humans, a white pawn reaches b7 and captures on a8 four times. Each time it picks
 * the next panel entry, then the move is taken back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PromotionTest {
  @Test
  public void thePromotionPanelPromotesToEachPiece() {
    Phone.startInEnglish();
    Phone.play();
    Phone.humanAgainstHuman();
    Phone.move("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "b8c6");
    for (int choice = 0; choice < 4; ++choice) {
      Phone.move("b7a8");
      assertEquals(8, ChessCanvas.screenState);
      for (int i = 0; i < choice; ++i) {
        Phone.keys(Phone.DOWN);
      }
      Phone.keys(Phone.FIRE);
      // The panel order is queen, rook, bishop, knight, so choice 0 leaves 5 on a8 and choice 3
      // leaves 2.
      assertEquals(5 - choice, ChessEngine.board[0]);
      assertEquals("bxa8=" + "qrbn".charAt(choice), ChessEngine.getMove(8).notation);
      // Take back, between two humans one half-move.
      Phone.keys(Phone.LEFT_SOFT, Phone.FIRE);
      assertEquals(8, ChessEngine.moveCount);
    }
  }
}
