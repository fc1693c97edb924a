/*
 * Drives the static ChessEngine directly, with no screen. Moves are named in coordinate form such
 * as "e2e4", matched against legalMoves and applied with addMove, so each test follows the same
 * reset, play and assert steps. Perft counts leaf positions by making and undoing every move, then
 * checks that undo has restored the board. Engine state is static and shared, so each test calls
 * reset first. The search test runs the engine's search through startSearch and polls its result
 * and thinking flags, restoring the time limit in a finally block.
 */
import java.util.StringTokenizer;

import org.junit.Test;
import static org.junit.Assert.*;

public class ChessEngineTest {
  /** The legal move given as "e2e4" or "a7a8q", or null. */
  private static Move find(String s) {
    Move[] ms = ChessEngine.legalMoves();
    // Squares count from a8 as 0, along each row and then down to h1 as 63: "e2" gives ('8' - '2')
    // * 8 + 4 = 52. The board indices the tests assert use the same numbering.
    int from = ('8' - s.charAt(1)) * 8 + s.charAt(0) - 'a', to = ('8' - s.charAt(3)) * 8 + s.charAt(2) - 'a';
    // A fifth letter indexes "pnbrqk" from 1, so "q" gives 5. With no suffix, or a letter outside
    // that string, pr is 0, which matches moves that do not promote.
    int pr = s.length() > 4 ? "pnbrqk".indexOf(s.charAt(4)) + 1 : 0;
    for (int i = 0; i < ms.length; ++i) {
      // The promotion value is compared by magnitude because it can be signed, as the -3 in
      // moveRecord shows. The first match wins.
      if (ms[i].from == from && ms[i].to == to && Math.abs(ms[i].promotion) == pr) {
        return ms[i];
      }
    }
    return null;
  }

  /** Plays the moves from the current position; returns the last. */
  private static Move play(String line) {
    Move mv = null;
    for (StringTokenizer t = new StringTokenizer(line); t.hasMoreTokens(); ) {
      String s = t.nextToken();
      mv = find(s);
      // A move that is not in the legal list fails with the token itself as the message.
      assertNotNull(s, mv);
      ChessEngine.addMove(mv);
    }
    // Null for a line with no tokens.
    return mv;
  }

  private static long perft(int depth) {
    Move[] ms = ChessEngine.legalMoves();
    if (depth == 1) {
      // At the last ply the number of legal moves is the number of leaves, so these moves are not
      // made and undone.
      return ms.length;
    }
    long n = 0;
    for (int i = 0; i < ms.length; ++i) {
      ChessEngine.addMove(ms[i]);
      n += perft(depth - 1);
      // Each addMove is paired with undo, so the caller's position is unchanged on return.
      // perftFromStart checks this on the board array.
      ChessEngine.undo();
    }
    return n;
  }

  private static Move await(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    // Polls every 5 ms. After the deadline it returns whatever result holds, which may be null.
    while (ChessEngine.result == null && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    return ChessEngine.result;
  }

  @Test
  public void perftFromStart() {
    ChessEngine.reset();
    byte[] before = (byte[]) ChessEngine.board.clone();
    // 8902 is the standard count of positions three plies from the initial position.
    assertEquals(8902, perft(3));
    assertArrayEquals(before, ChessEngine.board);
    assertEquals(1, ChessEngine.sideToMove());
    assertEquals(0, ChessEngine.moveCount);
  }

  @Test
  public void castlingAndEnPassant() {
    ChessEngine.reset();
    play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5");
    Move mv = play("e1g1");
    assertEquals("o-o", mv.notation);
    // f1 (61) and g1 (62) hold 4 and 6, which match find's "pnbrqk" numbering for rook and king.
    // h1 (63) is emptied.
    assertEquals(4, ChessEngine.board[61]);
    assertEquals(6, ChessEngine.board[62]);
    assertEquals(0, ChessEngine.board[63]);
    ChessEngine.reset();
    play("e2e4 b7b6 g1f3 c8a6 g2g3 h7h6 f1h3 h6h5");
    assertNull(find("e1g1")); // f1 is attacked
    ChessEngine.reset();
    assertEquals("bb4+", play("e2e4 e7e5 g1f3 g8f6 f1c4 c7c6 d2d4 f8b4").notation);
    assertTrue(ChessEngine.inCheck());
    assertNull(find("e1g1"));
    ChessEngine.reset();
    play("e2e4 a7a6 e4e5 d7d5");
    assertEquals("exd6", play("e5d6").notation);
    // After e5xd6 en passant, the captured pawn's square d5 (27) is emptied, though the capture
    // lands on d6. Undo puts the black pawn back as -1.
    assertEquals(0, ChessEngine.board[27]);
    ChessEngine.undo();
    assertEquals(-1, ChessEngine.board[27]);
    play("a2a3 h7h6");
    // With one move played in between, the en passant capture is no longer offered.
    assertNull(find("e5d6"));
    ChessEngine.reset();
    // The b1 and f3 knights can both reach d2, so the notation names the file.
    assertEquals("nbd2", play("g1f3 d7d5 d2d3 e7e5 b1d2").notation);
  }

  @Test
  public void promotion() {
    ChessEngine.reset();
    play("a2a4 b7b5 a4b5 a7a6 b5a6 b8c6 a6a7 a8b8");
    for (int p = 0; p < 4; ++p) {
      // The a7 pawn can push to a8 or capture the rook on b8, each with four promotion pieces.
      assertNotNull(find("a7a8" + "nbrq".charAt(p)));
      assertNotNull(find("a7b8" + "nbrq".charAt(p)));
    }
    assertEquals("axb8=n", play("a7b8n").notation);
    // b8 (index 1) holds the new white knight, 2. After undo the pawn is back on a7 (index 8) and
    // the black rook, -4, is back on b8.
    assertEquals(2, ChessEngine.board[1]);
    ChessEngine.undo();
    assertEquals(1, ChessEngine.board[8]);
    assertEquals(-4, ChessEngine.board[1]);
    assertEquals("a8=q", play("a7a8q").notation);
    assertEquals(5, ChessEngine.board[0]);
  }

  @Test
  public void moveRecord() {
    Move mv = new Move(49, 56, -3);
    byte[] rec = new byte[1 + mv.length()];
    // write's return value is kept in rec[0] and passed back to the reading constructor as its
    // third argument. The round trip must give the same squares and the signed promotion.
    rec[0] = mv.write(rec, 1);
    Move back = new Move(rec, 1, rec[0]);
    assertEquals(49, back.from);
    assertEquals(56, back.to);
    assertEquals(-3, back.promotion);
  }

  @Test
  public void search() throws InterruptedException {
    ChessEngine engine = new ChessEngine();
    ChessEngine.reset();
    ChessEngine.setLevel((byte) 0);
    play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6");
    engine.startSearch();
    Move mv = await(5000);
    assertNotNull(mv);
    assertEquals("qxf7+", mv.notation);
    // The found move has already been played, taking moveCount from 6 to 7, yet thinking is still
    // true.
    assertEquals(7, ChessEngine.moveCount);
    assertTrue(ChessEngine.thinking);

    // a mated side: no move, thinking cleared
    ChessEngine.reset();
    play("f2f3 e7e5 g2g4 d8h4");
    engine.startSearch();
    for (int i = 0; i < 500 && ChessEngine.thinking; ++i) {
      Thread.sleep(5);
    }
    // After fool's mate white has no move. The search ends by itself with a null result and
    // thinking false, and the four moves stay.
    assertFalse(ChessEngine.thinking);
    assertNull(ChessEngine.result);
    assertEquals(4, ChessEngine.moveCount);

    // cancelRequested ends a deep search with a legal move
    ChessEngine.reset();
    ChessEngine.setLevel((byte) 8);
    // A long time limit means only the cancel flag can end this level 8 search. The finally block
    // puts 121 back for later tests.
    ChessEngine.timeLimit = 100000;
    try {
      play("e2e4");
      engine.startSearch();
      // While a search runs, legalMoves is expected to give null.
      assertNull(ChessEngine.legalMoves());
      Thread.sleep(300);
      long t = System.currentTimeMillis();
      ChessEngine.cancelRequested = true;
      mv = await(2000);
      // The cancel must take effect within 600 ms and leave the chosen move played as the second
      // half-move.
      assertTrue(System.currentTimeMillis() - t < 600);
      assertEquals(2, ChessEngine.moveCount);
      assertSame(mv, ChessEngine.getMove(1));
      // Undo returns to the position the search started from, where the move must be among the
      // legal moves.
      ChessEngine.undo();
      Move[] ms = ChessEngine.legalMoves();
      boolean legal = false;
      for (int i = 0; i < ms.length; ++i) {
        legal |= ms[i].from == mv.from && ms[i].to == mv.to && ms[i].promotion == mv.promotion;
      }
      assertTrue(legal);

      // stop() ends a search without a move
      byte[] before = (byte[]) ChessEngine.board.clone();
      engine.startSearch();
      Thread.sleep(200);
      ChessEngine.stop();
      assertNull(ChessEngine.result);
      assertFalse(ChessEngine.thinking);
      assertEquals(1, ChessEngine.moveCount);
      assertArrayEquals(before, ChessEngine.board);
      // Black again has the 20 replies to e4, confirming the position is back where it was.
      assertEquals(20, ChessEngine.legalMoves().length);
    } finally {
      // Runs even when an assertion fails, so no search keeps running into later tests.
      ChessEngine.stop();
      ChessEngine.timeLimit = 121;
    }
  }
}
