/** One move: from and to squares (row * 8 + col, a8 = 0) and the promotion piece signed by colour. */
public final class Move {
  public final int from;
  public final int to;
  public final int promotion;
  /** Short algebraic notation, set by ChessEngine.addMove. */
  String notation;

  /**
   * promotion is 0 for a non-promotion; otherwise its sign gives the colour.
   */
  Move(int from, int to, int promotion) {
    this.from = from;
    this.to = to;
    this.promotion = promotion;
  }

  /** Reads a move written by write. */
  public Move(byte[] data, int off, int len) {
    // Reads three signed bytes at off, so a black promotion comes back negative.
    this(data[off], data[off + 1], data[off + 2]);
  }

  /** Writes from, to and promotion; returns the byte count. */
  public final byte write(byte[] buf, int off) {
    // Squares 0..63 and promotions -5..5 fit in a byte, so the casts keep every value.
    buf[off] = (byte) this.from;
    buf[off + 1] = (byte) this.to;
    buf[off + 2] = (byte) this.promotion;
    return 3;
  }

  public final int length() {
    return 3;
  }
}
