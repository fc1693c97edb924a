/**
 * The game loop: about every 100 ms, while the board shows and no result is shown, it starts the
 * computer's search when the computer is to move, and records the move that search played. Each
 * step runs on the display's event thread, so it never falls between the parts of a key's work
 * (a load, a take back, a cancelled search taken back).
 */
public final class GameController extends Thread {
  private ChessCanvas canvas;
  private volatile boolean running = true;
  /**
   * Keeps at most one step waiting on the display's event queue, so a slow step does not pile up
   * calls.
   */
  private volatile boolean queued = false;
  private Runnable step = new Runnable() {
    public final void run() {
      GameController.this.step();
    }
  };

  public GameController(ChessCanvas canvas) {
    this.canvas = canvas;
    this.start();
  }

  public final void close() {
    this.running = false;
  }

  public final void run() {
    while (this.running) {
      if (!this.queued) {
        this.queued = true;
        ChessCanvas.display.callSerially(this.step);
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  private final void step() {
    this.queued = false;
    if ((ChessCanvas.screenState == 2 || ChessCanvas.screenState == 3) && !ChessCanvas.gameOver && !ChessCanvas.engineBusy
        && this.canvas.engine != null) {
      ChessEngine.playerSide = ChessCanvas.color;
      if (ChessEngine.result != null) {
        this.record(ChessEngine.result);
      } else if (!ChessEngine.thinking && (ChessCanvas.gameMode == 1 || ChessCanvas.gameMode == 0 && !ChessEngine.isSideToMove(ChessCanvas.color))) {
        this.canvas.setWaiting();
        this.canvas.engine.startSearch();
      }
    }

    // Repainting while the engine thinks animates the pulse.
    if (ChessCanvas.repaintNeeded || ChessEngine.thinking) {
      this.canvas.repaint();
    }
  }

  private final void record(Move mv) {
    // Refresh comes first, so checkEnd tests the position after the computer's move. Clearing
    // result keeps the next step from recording the same move twice.
    Chess.refresh();
    Chess.applyMove(mv);
    ChessEngine.result = null;
    ChessEngine.thinking = false;
    Chess.lastMove = mv;
    if (ChessCanvas.screenState == 3) {
      ChessCanvas.screenState = 2;
    }

    Chess.checkEnd();
    if (ChessEngine.isSideToMove(ChessEngine.playerSide) && !ChessCanvas.gameOver) {
      ChessCanvas.messageUntil = System.currentTimeMillis();
    }
  }
}
