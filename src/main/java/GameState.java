/**
 * The clocks: once a second, while a board screen shows and no result is shown, the clock of the
 * side to move (clockSeconds 0 white, 1 black) grows by one second.
 */
public final class GameState implements Runnable {
  /**
   * dispose clears this field, and run leaves its loop at the next wake-up, up to a second later.
   */
  private volatile Thread thread;

  public GameState() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void dispose() {
    this.thread = null;
  }

  public final void run() {
    Thread self = Thread.currentThread();

    while (this.thread == self) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }

      if (this.thread == self && ChessCanvas.screenState >= 2 && ChessCanvas.screenState <= 9 && !ChessCanvas.gameOver) {
        // The index comes from Chess.turn, the copy that refresh updates, not from the engine.
        ++Chess.canvas.clockSeconds[Chess.turn == 1 ? 0 : 1];
        Chess.canvas.repaint();
      }
    }
  }
}
