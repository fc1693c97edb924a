/*
 * Checks each way a game between two humans can end. Every case plays a move list through the
 * cursor keys and expects the result screen, with a given message number, only after the last
 * move. The class setup runs once, so each case ends by starting a new game from the game menu,
 * which leaves moveCount at 0 for the next case.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndCheckTest {
  @BeforeClass
  public static void humanAgainstHuman() {
    Phone.startInEnglish();
    Phone.play();
    Phone.humanAgainstHuman();
  }

  /** Plays the moves; the last one must end the game with the message. */
  private static void assertEnds(int msg, String moves) throws Exception {
    String[] list = moves.split(" ");
    // All moves but the last must leave the board screen up, so a game that ends early fails here
    // rather than after the final move.
    Phone.move(java.util.Arrays.copyOf(list, list.length - 1));
    assertEquals(2, ChessCanvas.screenState);
    Phone.move(list[list.length - 1]);
    assertEquals(4, ChessCanvas.screenState);
    assertEquals(msg, Phone.resultMessage());
    // The board, then a new game from the game menu.
    Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE);
    // moveCount 0 confirms that a new game has started, which the next case relies on.
    assertEquals(0, ChessEngine.moveCount);
  }

  @Test
  public void checkmate() throws Exception {
    assertEnds(1, "f2f3 e7e5 g2g4 d8h4");
  }

  @Test
  public void stalemate() throws Exception {
    assertEnds(2, "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
  }

  @Test
  public void insufficientMaterial() throws Exception {
    assertEnds(3, "d2d4 e7e6 c1d2 g8h6 d2h6 g7h6 g1f3 d8f6 f3g5 f6d4 g5e6 d4b2 e6c7 e8e7 d1d7 c8d7 c7a8 b2a2 a1a2 e7e8 a2a7 f8d6 a7b7 d6h2 b7d7 b8d7 h1h2 d7c5 h2h6 c5a6 h6a6 e8f8 a6g6 f7g6 f2f4 g6g5 f4g5 f8f7 c2c4 h8a8 g5g6 f7g6 g2g3 g6h5 e1f2 a8a7 f2e3 a7a3 b1a3 h7h6 g3g4 h5g4 a3b5 g4h5 b5d6 h5h4 e3f3 h4h5 e2e4 h5g6 f3f2 g6h7 f2g2 h7g7 f1e2 g7h8 g2h1 h6h5 e2h5 h8h7 c4c5 h7g8 d6b7 g8h7 h5d1 h7g7 e4e5 g7f7 c5c6 f7g8 c6c7 g8f7 d1g4 f7e7 g4e2 e7e6 e2g4 e6e5 g4f3 e5f6 h1h2 f6e5 f3e4 e5e4 b7d8 e4f3 h2h1 f3f2 d8b7 f2e2 b7d8 e2d3 d8f7 d3c2 f7h6 c2d2 h6g8 d2c1 h1h2 c1d2 g8f6 d2d3 h2g1 d3c3 g1f1 c3d3 f6d7 d3c4 f1f2 c4b4 f2e1 b4a4 d7f6 a4a5 f6g8 a5b6 g8h6 b6c7");
  }

  @Test
  public void fiftyMovesWithoutCaptureOrPawnMove() throws Exception {
    assertEnds(4, "e2e4 e7e5 d2d4 d7d5 c1f4 b8a6 b1c3 e8d7 c3e2 d7d6 d1b1 f8e7 g1f3 e7g5 f4e3 g5h6 e3g5 c8h3 b1d1 a6c5 g5f6 d8b8 a1b1 c5a6 f6h4 h6f4 h4g3 d6d7 g3h4 b8e8 d1c1 e8e7 c1e3 e7a3 e3c1 a8f8 h4d8 g8f6 c1e3 d7c6 f3h4 f6e8 b1c1 c6d7 e2g3 h3f5 c1d1 f5g6 e1d2 g6h5 d1a1 a3c5 h4f5 e8f6 a1d1 a6b4 d2e1 d7c6 d8e7 h5f3 e3b3 c6b6 f5h4 f8a8 e7d8 f3e2 b3c4 f4c1 d1d3 e2f3 c4b3 c5f8 h4f5 f8g8 f5e7 f3g4 d3f3 b6a5 g3e2 g4h3 e2g1 h3g4 f1d3 c1f4 e7f5 b4c6 d3c4 c6e7 b3e3 a5b6 e3d3 f4g5 c4b3 f6h5 d3e3 g5h4 g1e2 b6a5 e3g5 a5b6 f5h6 b6c6 g5f5 e7c8");
  }

  @Test
  public void threefoldRepetition() throws Exception {
    // The knights go out and back twice, so the starting position stands for the third time after
    // the eighth half-move.
    assertEnds(5, "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8");
  }
}
