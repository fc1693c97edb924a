/*
 * Steps through the options' sound row and watches the tune table's playing flags, checking that
 * the choice is stored in the settings record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
  @Test
  public void aChosenTunePlaysAndIsStoredAndOffStopsIt() throws Exception {
    Phone.startInEnglish();
    final int[][] tunes = SettingsStore.get().tunes;
    // Options, then the sound row twice: off, tune 1, tune 2.
    Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    // Tune 2 sits at index 1 and must be playing while the first tune has stopped.
    Phone.waitFor(() -> tunes[1][SettingsStore.PLAYING] == 1 && tunes[0][SettingsStore.PLAYING] == 0, 5000);
    Phone.keys(Phone.RIGHT_SOFT);
    assertEquals(2, Phone.record("ChessN")[7]);

    // Tune 3, then off.
    Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    Phone.waitFor(() -> tunes[0][0] + tunes[1][0] + tunes[2][0] == 0, 5000);
  }
}
