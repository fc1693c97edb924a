/*
 * Drives the app through the Phone helper in English. It plays e2e4, waits for the computer's
 * reply, opens the history and checks its first row, asks for a hint and checks it names one legal
 * move of a white piece, then takes back both moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ActionMenuTest {
  @Test
  public void historyHintAndTakeBack() {
    Phone.startInEnglish();
    Phone.play();
    Phone.move("e2e4");
    Phone.awaitReply(2);

    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(120, ChessCanvas.screenState);
    // The history row holds the move number, white's move and black's reply, separated by '|'.
    assertTrue(Arrays.asList(Chess.canvas.lines).contains("1.|e4|" + ChessEngine.getMove(1).notation));
    Phone.keys(Phone.FIRE);

    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
    Move hint = Chess.canvas.hintMove;
    assertEquals(2, ChessEngine.moveCount);
    // After two plies white is to move, so the hint must start on a square with a positive (white)
    // piece.
    assertTrue(ChessEngine.board[hint.from] > 0);
    assertEquals(1, Arrays.stream(Chess.legalMoves()).filter(m -> m.from == hint.from && m.to == hint.to).count());

    // Against the computer, take back undoes its reply and the human's move.
    Phone.keys(Phone.LEFT_SOFT, Phone.FIRE);
    assertEquals(0, ChessEngine.moveCount);
    assertEquals(2, ChessCanvas.screenState);
    assertNull(Chess.canvas.hintMove);
  }
}
