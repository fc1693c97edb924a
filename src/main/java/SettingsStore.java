/*
 * Plays MIDI tunes from resources through MMAPI, with one Player for each tune index, behind a
 * single instance that get makes on first use. play and stopAll are synchronized, so the PLAYING
 * marks and the players array always change together. A marked tune is skipped by play until
 * stopAll clears every mark.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background tunes of the sound option: tune i is the resource "/m" + i + ".mid", played
 * through MMAPI. tunes has a row a tune; its PLAYING cell is 1 while that tune plays.
 */
public final class SettingsStore {
  public static final int PLAYING = 0;
  private static SettingsStore instance;
  public int[][] tunes = new int[3][1];
  private Player[] players = new Player[3];

  public static SettingsStore get() {
    if (instance == null) {
      instance = new SettingsStore();
    }

    return instance;
  }

  /**
   * Starts tune i, looping loops times (-1 for ever), and marks it; a tune already marked is
   * left playing. Errors leave it silent.
   */
  public final synchronized void play(int i, int loops) {
    if (this.tunes[i][PLAYING] == 1) {
      return;
    }

    // The mark is set before the player is made. A tune whose resource or player fails therefore
    // stays marked, and is not retried until stopAll.
    this.tunes[i][PLAYING] = 1;

    try {
      this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream("/m" + i + ".mid"), "audio/midi");
      this.players[i].realize();
      this.players[i].setLoopCount(loops);
      this.players[i].start();
    } catch (Throwable e) {
    }
  }

  /**
   * Stops whatever plays and clears the marks.
   */
  public final synchronized void stopAll() {
    for (int i = 0; i < this.players.length; ++i) {
      try {
        if (this.players[i] != null) {
          this.players[i].close();
        }
      } catch (Throwable e) {
      }

      // The slot and the mark are cleared even when close throws.
      this.players[i] = null;
      this.tunes[i][PLAYING] = 0;
    }
  }
}
