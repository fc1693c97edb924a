/**
 * The game loop: about every 100 ms, while the board shows and no result is shown, it starts the
 * computer's search when the computer is to move, and records the move that search played.
 */
public final class GameController extends Thread {
  private ChessCanvas canvas;
  private volatile boolean running = true;

  public GameController(ChessCanvas canvas) {
    this.canvas = canvas;
    this.start();
  }

  public final void close() {
    this.running = false;
  }

  public final void run() {
    while (this.running) {
      if ((ChessCanvas.screenState == 2 || ChessCanvas.screenState == 3) && !ChessCanvas.inGame && !ChessCanvas.engineBusy
          && this.canvas.engine != null) {
        ChessEngine.playerSide = ChessCanvas.color;
        Move mv = ChessEngine.result;
        if (mv != null) {
          // A search cancelled in mode 1 is undone by ChessCanvas, so its move is not recorded.
          if (ChessCanvas.gameMode != 1 || !ChessEngine.cancelRequested) {
            this.record(mv);
          }
        } else if (!ChessEngine.thinking && (ChessCanvas.gameMode == 1 || ChessCanvas.gameMode == 0 && !ChessEngine.isSideToMove(ChessCanvas.color))) {
          this.canvas.setWaiting();
          this.canvas.engine.startSearch();
        }
      }

      // Repainting while the engine thinks animates the pulse.
      if (ChessCanvas.repaintNeeded || ChessEngine.thinking) {
        this.canvas.repaint();
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  private final void record(Move mv) {
    Chess.refresh();
    Chess.applyMove(mv);
    ChessEngine.result = null;
    ChessEngine.thinking = false;
    Chess.selectedMove = mv;
    if (ChessCanvas.screenState == 3) {
      ChessCanvas.screenState = 2;
    }

    Chess.checkEnd();
    if (ChessEngine.isSideToMove(ChessEngine.playerSide) && !ChessCanvas.inGame) {
      ChessCanvas.messageUntil = System.currentTimeMillis();
    }
  }
}
