/*
 * Keeps the copy of the engine's position that is drawn and turns board-screen keys into moves.
 * refresh copies the board, the side to move and the legal moves. handleKey moves the cursor, and
 * on FIRE either selects an own piece or plays the matching legal move through playMove. playMove
 * tells ChessEngine, refreshes, logs the notation and runs checkEnd. drawBoard paints squares,
 * pieces and markers from the copy; screenX and screenY mirror both axes while
 * ChessCanvas.sideSign is -1. All state is static and is shared with ChessCanvas, GameController
 * and GameState, so startApp must run before any other method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the board: the copy of the engine's position that is drawn, the cursor and the
 * selection, the human's moves and the end-of-game check. Squares are row * 8 + col, row 0 being
 * black's back rank.
 */
public final class Chess extends MIDlet {
  static ChessCanvas canvas;
  public static int cellSize;
  public static int borderSize;
  public static int originX;
  public static int originY;
  /**
   * -1 means nothing is selected; FIRE then looks for a move from square -1 * 8 + -1 = -9, which
   * no move has, so nothing is played.
   */
  public static int selRow = -1;
  public static int selCol = -1;
  /**
   * Row 6, column 4 is square 52, the white king's pawn square, so the cursor starts on e2.
   */
  public static int cursorRow = 6;
  public static int cursorCol = 4;
  public static Move lastMove;
  private static byte[] board = new byte[64];
  // The side to move in the copy: 1 white, -1 black.
  static int turn = 1;
  /**
   * Empty until the first refresh, so checkEnd run before then would see no legal moves.
   */
  private static Move[] moves = new Move[0];

  protected final void startApp() {
    // Only the first start builds the canvas; later starts after a pause just show it again.
    // Resources load on their own thread, so startApp does not wait for them.
    if (canvas == null) {
      ChessCanvas.midlet = this;
      canvas = new ChessCanvas(Display.getDisplay(this));
      (new Thread() {
        public final void run() {
          Chess.canvas.loadResources();
        }
      }).start();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
  }

  /**
   * Copies the engine's position, which changes while it searches, and asks for a full repaint.
   */
  public static final void refresh() {
    System.arraycopy(ChessEngine.board, 0, board, 0, 64);
    turn = ChessEngine.sideToMove();
    // The list handleKey matches presses against and drawBoard marks targets from.
    moves = canvas.fetchMoves();
    ChessCanvas.repaintNeeded = true;
  }

  /**
   * Records a move ChessEngine has just played in the move history.
   */
  public static final void applyMove(Move mv) {
    canvas.addHistory(mv.notation);
  }

  /**
   * Plays a human's move.
   */
  public static final void playMove(Move mv) {
    // addMove must come first: it sets mv.notation, which applyMove logs, and it changes the
    // position that refresh copies and checkEnd tests.
    ChessEngine.addMove(mv);
    refresh();
    applyMove(mv);
    if (ChessCanvas.gameMode == 0) {
      canvas.commitRating();
    }

    // The last-move marker is kept only when gameMode is 2 and is cleared otherwise.
    lastMove = ChessCanvas.gameMode == 2 ? mv : null;
    canvas.hintMove = null;
    checkEnd();
  }

  public static final Move[] legalMoves() {
    return moves;
  }

  public static final void clear() {
    selRow = -1;
    selCol = -1;
    lastMove = null;
    cursorRow = 6;
    cursorCol = 4;
  }

  /**
   * Switches sides: the human takes the other colour, and the computer the one the human left.
   */
  public static final void undo() {
    // color flips between 0 and 1. The selection is dropped because the selected piece may now
    // belong to the other side.
    ChessCanvas.color = ChessCanvas.color == 0 ? 1 : 0;
    selRow = -1;
    selCol = -1;
  }

  /**
   * Ends the game when the side to move has no legal move or a draw rule applies.
   */
  static final void checkEnd() {
    int msg;
    if (moves.length == 0) {
      // With no legal move, being in check is mate, and otherwise stalemate (2). For example, if
      // white is to move and mated, turn is 1 and msg is 1, so black won.
      msg = !ChessEngine.inCheck() ? 2 : turn == 1 ? 1 : 0;
    } else if (insufficientMaterial()) {
      msg = 3;
    } else if (ChessEngine.halfmoves >= 100) {
      msg = 4;
    } else if (ChessEngine.repetitions() >= 2) {
      msg = 5;
    } else {
      return;
    }

    // Message 0 means white won and message 1 black; color is the human's side.
    canvas.finishGame(msg, (byte)(msg > 1 ? 0 : msg == ChessCanvas.color ? 1 : 2));
  }

  /**
   * Kings alone, or with a single knight or bishop between them.
   */
  private static final boolean insufficientMaterial() {
    int minors = 0;

    for (int sq = 0; sq < 64; ++sq) {
      // Any pawn, rook or queen (1, 4, 5) ends the scan at once. Knights and bishops of both
      // colours share one count, so king and bishop against king and knight gives 2 and is not a
      // draw.
      int piece = Math.abs(board[sq]);
      if (piece == 1 || piece == 4 || piece == 5) {
        return false;
      }

      if (piece == 2 || piece == 3) {
        ++minors;
      }
    }

    return minors < 2;
  }

  /**
   * Takes the keys of a board screen once ChessCanvas has handled them.
   */
  public static final void handleKey(int code) {
    if (code == -6 || code == -7) {
      return;
    }

    // This key works whoever is to move and whatever the game state, since it is tested before the
    // guard below.
    if (code == Canvas.KEY_NUM0) {
      ChessCanvas.screenState = 102;
      canvas.setCommands(ChessCanvas.text.get("text.ok"), null);
      canvas.repaint();
      return;
    }

    // Only a human who is to move may move.
    if (ChessCanvas.gameMode == 1 || ChessEngine.thinking || ChessCanvas.engineBusy || ChessCanvas.gameOver
        || ChessCanvas.gameMode == 0 && !ChessEngine.isSideToMove(ChessCanvas.color)) {
      return;
    }

    // Directions follow the board as it is shown, which is turned round while sideSign is -1.
    int step = ChessCanvas.sideSign;
    switch (canvas.getGameAction(code)) {
      case Canvas.UP:
        // Adding 8 keeps the left operand of % non-negative, so the cursor wraps. For example, UP
        // with step 1 from row 0 gives (0 + 8 - 1) % 8 = 7, the far edge.
        cursorRow = (cursorRow + 8 - step) % 8;
        break;
      case Canvas.DOWN:
        cursorRow = (cursorRow + 8 + step) % 8;
        break;
      case Canvas.LEFT:
        cursorCol = (cursorCol + 8 - step) % 8;
        break;
      case Canvas.RIGHT:
        cursorCol = (cursorCol + 8 + step) % 8;
        break;
      case Canvas.FIRE: {
        int sq = cursorRow * 8 + cursorCol;
        Move mv = null;

        // Finds the legal move from the selected square to the cursor square, if there is one.
        for (int i = 0; i < moves.length; ++i) {
          if (moves[i].from == selRow * 8 + selCol && moves[i].to == sq) {
            mv = moves[i];
            break;
          }
        }

        // A press on one of the mover's own pieces always reselects, even with a piece already
        // selected; board[sq] * turn > 0 means same colour.
        if (board[sq] * turn > 0) {
          selRow = cursorRow;
          selCol = cursorCol;
        } else if (mv != null && mv.promotion != 0) {
          // ChessCanvas's promotion panel picks the piece and plays the move.
          ChessCanvas.pendingMove = true;
          ChessCanvas.screenState = 8;
          canvas.cursor = 0;
        } else {
          if (mv != null) {
            playMove(mv);
          }

          // A press with no matching move also clears the selection, so a stray press on an empty
          // or enemy square deselects.
          selRow = -1;
          selCol = -1;
        }
        break;
      }
      default:
        break;
    }

    canvas.repaint();
  }

  private static final int screenX(int sq) {
    // With sideSign -1, square 0 (row 0, column 0) lands in the last column: x = 7 * cellSize.
    return (ChessCanvas.sideSign == 1 ? sq & 7 : 7 - (sq & 7)) * cellSize;
  }

  private static final int screenY(int sq) {
    return (ChessCanvas.sideSign == 1 ? sq >> 3 : 7 - (sq >> 3)) * cellSize;
  }

  public static final void drawBoard(Graphics g) {
    // The strips are only cleared on a full repaint, which refresh requests; other repaints redraw
    // just the board.
    if (ChessCanvas.repaintNeeded) {
      // The strips above and below the board hold the clocks and soft keys.
      g.setColor(16777215);
      g.fillRect(0, 0, canvas.getWidth(), originY - borderSize);
      g.fillRect(0, originY + 8 * cellSize + borderSize, canvas.getWidth(), canvas.getHeight());
    }

    canvas.drawBorder(g);
    Image[] images = ChessCanvas.pieceImages[canvas.themeSet];

    for (int sq = 0; sq < 64; ++sq) {
      // Row plus column parity picks the square image: even uses image 4 and odd uses image 5, so
      // square 0 uses 4.
      g.drawImage(images[((sq >> 3) + (sq & 7)) % 2 == 0 ? 4 : 5], originX + screenX(sq), originY + screenY(sq), Graphics.TOP | Graphics.LEFT);
      if (board[sq] != 0) {
        // White piece p uses image 5 + p (6..11) and black uses 11 - p (12..17). For example, a
        // white king (6) uses 11 and a black pawn (-1) uses 12.
        g.drawImage(images[board[sq] > 0 ? 5 + board[sq] : 11 - board[sq]], originX + screenX(sq) + cellSize / 2, originY + screenY(sq) + cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    int cursor = cursorRow * 8 + cursorCol;
    canvas.drawSelection(g, screenX(cursor), screenY(cursor), 2);
    if (selRow >= 0) {
      int from = selRow * 8 + selCol;
      canvas.drawSelection(g, screenX(from), screenY(from), 1);

      // Bit 4 of options turns on the target markers; it is tested on every pass, so with it off
      // no target is drawn.
      for (int i = 0; (ChessCanvas.options & 4) != 0 && i < moves.length; ++i) {
        if (moves[i].from == from) {
          canvas.drawSelection(g, screenX(moves[i].to), screenY(moves[i].to), 3);
        }
      }
    }

    drawMove(g, lastMove);
    drawMove(g, canvas.hintMove);
    canvas.drawPulse(g);
    // Cleared after drawing, so later repaints skip the strips until refresh sets the flag again.
    ChessCanvas.repaintNeeded = false;
  }

  private static final void drawMove(Graphics g, Move mv) {
    if (mv != null) {
      canvas.drawSelection(g, screenX(mv.from), screenY(mv.from), 4);
      canvas.drawSelection(g, screenX(mv.to), screenY(mv.to), 4);
    }
  }
}
