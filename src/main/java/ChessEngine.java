/**
 * The rules of chess and the computer player for one game, held in static fields. Squares are
 * row * 8 + col with a8 = 0; pieces 1..6 (pawn..king), positive white, negative black. Inside,
 * a move is an int: from | to << 6 | promotion piece << 12.
 */
public final class ChessEngine {
  /**
   * volatile because the searcher thread writes these while GameController and the key handler
   * read them.
   */
  public static volatile boolean thinking;
  public static volatile boolean cancelRequested;
  public static volatile Move result;
  /** One search's time cap in tenths of a second. */
  public static int timeLimit = 121;
  public static int playerSide;
  public static int moveCount;
  public static String lastHistory;

  static byte[] board = new byte[64];
  /**
   * Half-moves since the last capture or pawn move; it also bounds how far back repetitions looks.
   */
  static int halfmoves;

  /**
   * Mates score ply - MATE, so a shorter mate scores better. INF lies above every mate score.
   */
  private static final int MATE = 30000;
  private static final int INF = 32000;
  /**
   * Bounds search depth in plies and the killer table. addMove keeps at least MAXPLY + 8 stack
   * slots free beyond moveCount.
   */
  private static final int MAXPLY = 48;
  private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
  // rows and columns of the directions: 0..3 straight, 4..7 diagonal, 8..15 knight jumps
  private static final int[] DR = {-1, 1, 0, 0, -1, -1, 1, 1, -2, -2, -1, -1, 1, 1, 2, 2};
  private static final int[] DC = {0, 0, -1, 1, -1, 1, -1, 1, -1, 1, -2, 2, -2, 2, -1, 1};
  private static final Object LOCK = new Object();

  private static int side;
  private static int castle; // 1 white o-o, 2 white o-o-o, 4 black o-o, 8 black o-o-o
  /**
   * The square a two-step pawn just passed over, or -1 when there is none.
   */
  private static int ep;
  /**
   * King squares, kept up to date by make and unmake so that check tests need no board scan.
   */
  private static int kw;
  private static int kb;
  private static int sp; // plies on the make/unmake stack
  /**
   * Indexed by sp. Each make pushes its move and packed undo data, and each unmake pops them.
   */
  private static int[] stackMove = new int[256];
  private static int[] stackInfo = new int[256];
  private static long[] keys = new long[256];
  private static Move[] moves = new Move[256];
  /**
   * Move lists of all plies are stacked in buf, and top is the first free slot. Each search call
   * claims [start, n) and sets top back on return. ord holds the matching sort scores.
   */
  private static int[] buf = new int[4096];
  private static int[] ord = new int[4096];
  private static int top;
  /**
   * One quiet move per ply that last caused a beta cutoff; it is tried earlier at that ply.
   */
  private static int[] killer = new int[MAXPLY];
  private static int maxDepth = 4;
  private static int nodes;
  private static long deadline;
  private static volatile boolean abort;
  /**
   * Set only by stop. It differs from a cancel: a killed search plays no move.
   */
  private static volatile boolean kill;
  private static volatile Thread searcher;

  static {
    reset();
  }

  public ChessEngine() {
  }

  /** The starting position, no moves; a running search is ended first. */
  public static final void reset() {
    stop();
    // Each pass fills column c: row 0 gets black's back-rank codes negated, row 1 black pawns,
    // rows 2..5 empty, row 6 white pawns and row 7 the codes as they are.
    for (int c = 0; c < 8; ++c) {
      int p = "42356324".charAt(c) - '0';
      board[c] = (byte) -p;
      board[8 + c] = -1;
      for (int r = 2; r < 6; ++r) {
        board[r * 8 + c] = 0;
      }
      board[48 + c] = 1;
      board[56 + c] = (byte) p;
    }
    side = 1;
    // 15 sets all four castling bits.
    castle = 15;
    ep = -1;
    // 60 is e1 and 4 is e8.
    kw = 60;
    kb = 4;
    halfmoves = 0;
    sp = 0;
    top = 0;
    moveCount = 0;
    // The starting position's key, which repetitions compares against.
    keys[0] = key();
    thinking = false;
    result = null;
    cancelRequested = false;
  }

  public static final void setLevel(byte level) {
    // level 0 gives depth 1, level 3 gives depth 4, anything above 8 gives 9, and a negative level
    // gives 1.
    maxDepth = level < 0 ? 1 : level > 8 ? 9 : level + 1;
  }

  public static final Move getMove(int i) {
    return moves[i];
  }

  /** 1 while white is to move, -1 while black is. */
  public static final int sideToMove() {
    // Worked out from moveCount, not from side. side flips with every make and unmake during a
    // search, while moveCount changes only when a move is really played.
    return (moveCount & 1) == 0 ? 1 : -1;
  }

  public static final boolean isSideToMove(int s) {
    return sideToMove() == (s == 0 ? 1 : -1);
  }

  /** The legal moves of the current position; null while a search runs. */
  public static final Move[] legalMoves() {
    // legal() would use buf, make and unmake while the searcher thread is using them.
    if (searcher != null) {
      return null;
    }
    int n = legal();
    Move[] r = new Move[n];
    for (int i = 0; i < n; ++i) {
      int m = buf[i];
      // The promotion piece is signed by the side to move, so a black queen promotion becomes -5.
      r[i] = new Move(m & 63, m >> 6 & 63, (m >> 12) * side);
    }
    return r;
  }

  /** Plays a legal move, records it and sets its notation. */
  public static final void addMove(Move mv) {
    int from = mv.from, to = mv.to, p = board[from], a = p < 0 ? -p : p;
    int pr = mv.promotion < 0 ? -mv.promotion : mv.promotion;
    // A pawn moving diagonally always captures, including en passant onto an empty square.
    // Diagonal steps differ by 7 or 9, which % 8 leaves non-zero, while straight steps differ by 8
    // or 16.
    boolean cap = board[to] != 0 || a == 1 && (to - from) % 8 != 0;
    StringBuffer s = new StringBuffer();
    if (a == 6 && (to - from == 2 || from - to == 2)) {
      s.append(to > from ? "o-o" : "o-o-o");
    } else {
      if (a != 1) {
        s.append("-pnbrqk".charAt(a));
        boolean other = false, file = false, rank = false;
        // Looks for another piece with the same code that can also reach the target square.
        int n = legal();
        for (int i = 0; i < n; ++i) {
          int f = buf[i] & 63;
          if (f != from && (buf[i] >> 6 & 63) == to && board[f] == p) {
            other = true;
            file |= (f & 7) == (from & 7);
            rank |= f >> 3 == from >> 3;
          }
        }
        // The file letter is written when some other piece exists and either none shares the file
        // or one shares the rank. The rank digit is written when one shares the file. Knights on
        // b1 and f1 to d2 give "nbd2"; rooks on a1 and a5 to a3 give "r1a3".
        if (other && (!file || rank)) {
          s.append((char) ('a' + (from & 7)));
        }
        if (file) {
          // Row 0 prints as '8', row 7 as '1'.
          s.append((char) ('8' - (from >> 3)));
        }
      } else if (cap) {
        s.append((char) ('a' + (from & 7)));
      }
      if (cap) {
        s.append('x');
      }
      s.append((char) ('a' + (to & 7))).append((char) ('8' - (to >> 3)));
      if (pr != 0) {
        s.append('=').append("-pnbrqk".charAt(pr));
      }
    }
    // Doubles the stacks before they could run out. keys copies moveCount + 1 entries, because
    // keys[moveCount] holds the current position.
    if (moveCount + MAXPLY + 8 >= keys.length) {
      int n = keys.length * 2;
      long[] k = new long[n];
      int[] sm = new int[n];
      int[] si = new int[n];
      Move[] ms = new Move[n];
      System.arraycopy(keys, 0, k, 0, moveCount + 1);
      System.arraycopy(stackMove, 0, sm, 0, moveCount);
      System.arraycopy(stackInfo, 0, si, 0, moveCount);
      System.arraycopy(moves, 0, ms, 0, moveCount);
      keys = k;
      stackMove = sm;
      stackInfo = si;
      moves = ms;
    }
    // The move is made before the check test, so inCheck looks at the opponent, who is now to
    // move.
    make(from | to << 6 | pr << 12);
    if (inCheck()) {
      s.append('+');
    }
    mv.notation = s.toString();
    moves[moveCount++] = mv;
    keys[moveCount] = key();
  }

  /** Takes back the last move; a running search is first let finish and its move is the one taken back. */
  public static final void undo() {
    Thread t = searcher;
    if (t != null) {
      cancelRequested = true;
      join(t);
    }
    if (moveCount > 0) {
      unmake();
      // The slot is cleared together with the count, so moves never holds a taken-back Move.
      moves[--moveCount] = null;
    }
    result = null;
    thinking = false;
    cancelRequested = false;
  }

  /** Ends a running search without a move; does nothing when none runs. */
  public static final void stop() {
    Thread t;
    // kill and the searcher test share LOCK with think's last block. So either think sees kill and
    // plays nothing, or it has already played and cleared searcher.
    synchronized (LOCK) {
      t = searcher;
      if (t == null) {
        return;
      }
      kill = true;
    }
    // The join happens outside LOCK because think needs LOCK to finish; holding it here would wait
    // for ever.
    join(t);
    kill = false;
    thinking = false;
    result = null;
    cancelRequested = false;
  }

  /** Searches the side to move's best move on a thread of its own and plays it. */
  public final void startSearch() {
    // Any earlier search is ended before the flags are reset for the new one.
    stop();
    thinking = true;
    cancelRequested = false;
    result = null;
    abort = false;
    kill = false;
    searcher = new Thread(new Runnable() {
      public void run() {
        ChessEngine.think();
      }
    });
    searcher.start();
  }

  static final boolean inCheck() {
    return attacked(side > 0 ? kw : kb, -side);
  }

  /** How often the current position occurred earlier in the game. */
  static final int repetitions() {
    long k = key();
    int n = 0;
    // Steps back two plies at a time, so only positions with the same side to move are compared.
    // It goes no further than halfmoves, because positions before a capture or pawn move cannot
    // recur. For example, with sp 10 and halfmoves 4 it checks entries 8 and 6.
    for (int i = sp - 2; i >= 0 && i >= sp - halfmoves; i -= 2) {
      if (keys[i] == k) {
        ++n;
      }
    }
    return n;
  }

  private static final void join(Thread t) {
    try {
      t.join();
    } catch (InterruptedException e) {
    }
  }

  private static final long key() {
    // A hash of castling rights, en-passant square, side and every square. Different positions can
    // share a key.
    long h = castle * 1000 + ep * 2 + (side > 0 ? 1 : 0);
    for (int i = 0; i < 64; ++i) {
      h = (h ^ board[i]) * 0x100000001B3L;
    }
    return h;
  }

  private static final int keep(int sq) {
    // The castling rights kept when a move touches a square. a8 (0) keeps 7, which drops black
    // o-o-o; e8 (4) keeps 3; h8 (7) keeps 11; a1 (56) keeps 13; e1 (60) keeps 12; h1 (63) keeps
    // 14. Both squares are masked, so capturing a rook on its home square also clears its right.
    return sq == 0 ? 7 : sq == 4 ? 3 : sq == 7 ? 11 : sq == 56 ? 13 : sq == 60 ? 12 : sq == 63 ? 14 : 15;
  }

  private static final void make(int m) {
    int from = m & 63, to = m >> 6 & 63, pr = m >> 12, p = board[from], c = board[to];
    stackMove[sp] = m;
    // Packed undo data: captured piece + 8 in bits 0..3 (2..14), castle in bits 4..7, ep + 1 in
    // bits 8..14 (0..64), and halfmoves from bit 15.
    stackInfo[sp++] = c + 8 | castle << 4 | ep + 1 << 8 | halfmoves << 15;
    halfmoves = c != 0 || p == 1 || p == -1 ? 0 : halfmoves + 1;
    if ((p == 1 || p == -1) && to == ep) {
      // An en-passant capture removes the pawn beside the target square. For white (side 1) that
      // pawn is at to + 8.
      board[to + 8 * side] = 0;
    }
    // A two-step pawn sets ep to the square it passed. For example, 52 to 36 (e2 to e4) gives 44,
    // which is e3.
    ep = (p == 1 || p == -1) && (to - from == 16 || from - to == 16) ? (from + to) >> 1 : -1;
    if (p == 6 || p == -6) {
      if (side > 0) {
        kw = to;
      } else {
        kb = to;
      }
      if (to - from == 2) {
        // Castling also moves the rook. For white king-side the king goes 60 to 62 and the rook 63
        // to 61.
        board[from + 1] = board[from + 3];
        board[from + 3] = 0;
      } else if (from - to == 2) {
        board[from - 1] = board[from - 4];
        board[from - 4] = 0;
      }
    }
    castle &= keep(from) & keep(to);
    board[to] = (byte) (pr != 0 ? pr * side : p);
    board[from] = 0;
    side = -side;
  }

  private static final void unmake() {
    int m = stackMove[--sp], info = stackInfo[sp], from = m & 63, to = m >> 6 & 63;
    side = -side;
    // After a promotion, the moved piece goes back as a pawn of the mover's colour, which is side
    // itself (±1).
    int p = m >> 12 != 0 ? side : board[to];
    board[from] = (byte) p;
    board[to] = (byte) ((info & 15) - 8);
    castle = info >> 4 & 15;
    // ep is restored before the test below, so en passant is recognised by to matching it again.
    ep = (info >> 8 & 127) - 1;
    halfmoves = info >>> 15;
    if ((p == 1 || p == -1) && to == ep) {
      // Puts back the pawn taken en passant. board[to] has already been set to the empty square
      // stored in info.
      board[to + 8 * side] = (byte) -side;
    }
    if (p == 6 || p == -6) {
      if (side > 0) {
        kw = from;
      } else {
        kb = from;
      }
      if (to - from == 2) {
        board[from + 3] = board[from + 1];
        board[from + 1] = 0;
      } else if (from - to == 2) {
        board[from - 4] = board[from - 1];
        board[from - 1] = 0;
      }
    }
  }

  /** Whether side by (1 white, -1 black) attacks square sq. */
  private static final boolean attacked(int sq, int by) {
    int r = sq >> 3, c = sq & 7;
    // Walks out from the target square in every direction. Knight directions (8..15) look one step
    // only; the others stop at the first piece.
    for (int d = 0; d < 16; ++d) {
      int tr = r, tc = c;
      for (int k = 1; ; ++k) {
        tr += DR[d];
        tc += DC[d];
        if (tr < 0 || tr > 7 || tc < 0 || tc > 7) {
          break;
        }
        int p = board[tr * 8 + tc] * by;
        if (d >= 8) {
          if (p == 2) {
            return true;
          }
          break;
        }
        if (p != 0) {
          // A queen attacks in any line, a rook only straight and a bishop only diagonally. King
          // and pawn attacks count only at distance 1. A pawn needs a diagonal with DR[d] == by,
          // so a white attacker (by 1) sits one row higher in number than sq.
          if (p == 5 || p == (d < 4 ? 4 : 3) || k == 1 && (p == 6 || p == 1 && d >= 4 && DR[d] == by)) {
            return true;
          }
          break;
        }
      }
    }
    return false;
  }

  /** Adds the pseudo-legal moves (captures and promotions only if caps) at buf[top..]; returns the end. */
  private static final int gen(boolean caps) {
    int n = top;
    for (int sq = 0; sq < 64; ++sq) {
      int p = board[sq] * side, r = sq >> 3, c = sq & 7;
      if (p <= 0) {
        continue;
      }
      if (p == 1) {
        int f = sq - 8 * side;
        // In captures-only mode a push is kept only when it promotes.
        if (board[f] == 0 && (!caps || f < 8 || f >= 56)) {
          n = pawn(n, sq, f);
          // The double step starts from row 6 for white and row 1 for black, and both squares must
          // be empty.
          if (!caps && r == (side > 0 ? 6 : 1) && board[f - 8 * side] == 0) {
            buf[n++] = sq | f - 8 * side << 6;
          }
        }
        for (int dc = -1; dc <= 1; dc += 2) {
          // Testing the column keeps f + dc from wrapping to the next row. A diagonal counts if it
          // holds an enemy piece or is the en-passant square.
          if (c + dc >= 0 && c + dc < 8 && (board[f + dc] * side < 0 || f + dc == ep)) {
            n = pawn(n, sq, f + dc);
          }
        }
        continue;
      }
      // Knights use directions 8..15, bishops 4..7, rooks 0..3, and queen and king 0..7.
      for (int d = p == 2 ? 8 : p == 3 ? 4 : 0; d < (p == 2 ? 16 : p == 4 ? 4 : 8); ++d) {
        int tr = r, tc = c;
        for (;;) {
          tr += DR[d];
          tc += DC[d];
          if (tr < 0 || tr > 7 || tc < 0 || tc > 7) {
            break;
          }
          int t = tr * 8 + tc, q = board[t] * side;
          if (q > 0) {
            break;
          }
          if (q < 0 || !caps) {
            buf[n++] = sq | t << 6;
          }
          // Knights and kings take one step per direction, and any slider stops after a capture.
          if (q < 0 || p == 2 || p == 6) {
            break;
          }
        }
      }
      // Castling needs the king on its home square and not in check, with the squares it crosses
      // not attacked. On the queen side the third square must be empty but may be attacked.
      if (p == 6 && !caps && sq == (side > 0 ? 60 : 4) && !attacked(sq, -side)) {
        int k = side > 0 ? 1 : 4;
        if ((castle & k) != 0 && board[sq + 1] == 0 && board[sq + 2] == 0 && !attacked(sq + 1, -side)
            && !attacked(sq + 2, -side)) {
          buf[n++] = sq | sq + 2 << 6;
        }
        if ((castle & 2 * k) != 0 && board[sq - 1] == 0 && board[sq - 2] == 0 && board[sq - 3] == 0
            && !attacked(sq - 1, -side) && !attacked(sq - 2, -side)) {
          buf[n++] = sq | sq - 2 << 6;
        }
      }
    }
    return n;
  }

  private static final int pawn(int n, int from, int to) {
    if (to < 8 || to >= 56) {
      // Writes four moves, one for each promotion piece from queen (5) down to knight (2).
      for (int pr = 5; pr >= 2; --pr) {
        buf[n++] = from | to << 6 | pr << 12;
      }
    } else {
      buf[n++] = from | to << 6;
    }
    return n;
  }

  /** Puts the legal moves at buf[top..] and returns their end. */
  private static final int legal() {
    int n = gen(false), k = top;
    for (int i = top; i < n; ++i) {
      make(buf[i]);
      // After make, side is the opponent, so kb or kw picked this way is the mover's king.
      if (!attacked(side > 0 ? kb : kw, side)) {
        buf[k++] = buf[i];
      }
      unmake();
    }
    return k;
  }

  /** Material and a small positional term, from the side to move's view. */
  private static final int eval() {
    int s = 0, mat = 0, kings = 0;
    for (int sq = 0; sq < 64; ++sq) {
      int p = board[sq], a = p < 0 ? -p : p, r = sq >> 3, c = sq & 7;
      if (p == 0) {
        continue;
      }
      // cen is the king or minor piece's distance from the edges summed over row and column, from
      // 0 in a corner up to 6 in the centre.
      int cen = Math.min(r, 7 - r) + Math.min(c, 7 - c), v = VALUE[a];
      if (a == 1) {
        // Pawns gain for each row advanced, doubled on the two centre columns. For example, a
        // white pawn on row 4 in column 3 gets (6 - 4) * 8 = 16.
        v += (p > 0 ? 6 - r : r - 1) * (c == 3 || c == 4 ? 8 : 4);
      } else if (a == 2 || a == 3) {
        v += cen * (a == 2 ? 5 : 3);
      } else if (a == 6) {
        kings += p > 0 ? cen : -cen;
      }
      // mat counts non-pawn material of both colours; kings are worth 0 in VALUE.
      if (a > 1) {
        mat += v;
      }
      s += p > 0 ? v : -v;
    }
    // the king hides in the middlegame and comes to the centre in the endgame
    s += mat < 2600 ? kings * 8 : -kings * 8;
    return s * side;
  }

  private static final void tick() {
    if (cancelRequested || kill || System.currentTimeMillis() > deadline) {
      abort = true;
    }
  }

  /** Negamax alpha-beta; depth below 1 (after the check extension) searches captures only. */
  private static final int search(int depth, int alpha, int beta, int ply) {
    // The clock is read only every 256 nodes.
    if ((++nodes & 255) == 0) {
      tick();
    }
    if (abort) {
      return 0;
    }
    // chk is only tested at depth 0 or more, so captures-only plies below that get no check
    // extension.
    boolean chk = depth >= 0 && inCheck(), q;
    if (chk) {
      ++depth;
    }
    q = depth <= 0;
    // Stops at the ply limit, or when buf has fewer than 256 free slots for another move list.
    if (ply >= MAXPLY || top > buf.length - 256) {
      return eval();
    }
    int best = -INF;
    if (q) {
      // Stand pat: in captures-only mode the static score is a lower bound, and it is returned at
      // once if it already reaches beta.
      best = eval();
      if (best >= beta) {
        return best;
      }
      alpha = best > alpha ? best : alpha;
    } else if (halfmoves >= 100) {
      return 0;
    }
    int start = top, n = gen(q), legal = 0;
    for (int i = start; i < n; ++i) {
      int m = buf[i], c = board[m >> 6 & 63], a = board[m & 63];
      // Captures score 1000 + 10 * victim - attacker, so a pawn taking a queen gets 1049.
      // Promotions add 100 per promotion piece, and the killer adds 50.
      ord[i] = (c != 0 ? 1000 + 10 * (c < 0 ? -c : c) - (a < 0 ? -a : a) : 0) + (m >> 12) * 100 + (m == killer[ply] ? 50 : 0);
    }
    top = n;
    for (int i = start; i < n; ++i) {
      // A selection step picks the best remaining move only when it is needed, so a cutoff saves
      // sorting the rest.
      int j = i;
      for (int k = i + 1; k < n; ++k) {
        if (ord[k] > ord[j]) {
          j = k;
        }
      }
      int m = buf[j];
      buf[j] = buf[i];
      ord[j] = ord[i];
      buf[i] = m;
      make(m);
      if (attacked(side > 0 ? kb : kw, side)) {
        unmake();
        continue;
      }
      ++legal;
      int s = -search(depth - 1, -beta, -alpha, ply + 1);
      unmake();
      if (abort) {
        break;
      }
      if (s > best) {
        best = s;
        if (s > alpha) {
          alpha = s;
          if (s >= beta) {
            // Only quiet moves become killers. After unmake, board[to] is back to what it held
            // before the move.
            if (board[m >> 6 & 63] == 0) {
              killer[ply] = m;
            }
            break;
          }
        }
      }
    }
    top = start;
    if (abort) {
      return 0;
    }
    if (legal == 0 && !q) {
      // No legal move means mate, scored by ply, or stalemate, scored 0. In captures-only mode
      // this case keeps the stand-pat score.
      return chk ? ply - MATE : 0;
    }
    return best;
  }

  /** The search thread: iterative deepening over the root moves, best first. */
  private static final void think() {
    // timeLimit is in tenths of a second, so 121 gives 12.1 s.
    deadline = System.currentTimeMillis() + timeLimit * 100L;
    nodes = 0;
    top = 0;
    int n = legal();
    int[] root = new int[n];
    System.arraycopy(buf, 0, root, 0, n);
    for (int d = 1; d <= maxDepth && n > 0 && !abort; ++d) {
      int alpha = -INF, found = -1;
      for (int i = 0; i < n; ++i) {
        make(root[i]);
        // A root move that repeats an earlier position scores 0. The running best is passed as the
        // child's beta, so later moves only need to prove they are better.
        int s = repetitions() > 0 ? 0 : -search(d - 1, -INF, -alpha, 1);
        unmake();
        if (abort) {
          break;
        }
        if (s > alpha) {
          alpha = s;
          found = i;
        }
      }
      // the best move found goes first; after an interrupted iteration only if it was found
      if (found > 0) {
        int m = root[found];
        System.arraycopy(root, 0, root, 1, found);
        root[0] = m;
      }
      // Deeper search is pointless with a single move or a mate already found.
      if (n == 1 || alpha >= MATE - MAXPLY) {
        break;
      }
      // Checks the deadline between iterations too, so a small iteration that visits fewer than
      // 256 nodes still stops on time.
      tick();
    }
    Move best = null;
    synchronized (LOCK) {
      // Plays root[0], the best move of the last completed iteration or the one moved up during an
      // interrupted one. Because of LOCK, stop cannot slip in between the kill test and the move
      // being played.
      if (n > 0 && !kill) {
        best = new Move(root[0] & 63, root[0] >> 6 & 63, (root[0] >> 12) * side);
        addMove(best);
      }
      searcher = null;
      if (!kill) {
        // With a move, thinking stays true until GameController's record clears it.
        if (best == null) {
          thinking = false;
        }
        result = best;
      }
    }
  }
}
