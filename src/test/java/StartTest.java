/*
 * Checks the first start: picking the first language gives the English title menu, and its Exit
 * entry closes the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void firstStartPicksLanguageThenTitleMenuThenExit() {
    Phone.start();
    Phone.keys(Phone.FIRE);
    assertEquals(1, ChessCanvas.screenState);
    assertEquals("Play", ChessCanvas.text.getLine("title", 0));

    // Exit is the title menu's last entry, one up from the first; the display's queue ends with it.
    Phone.keys(Phone.UP);
    // Pressed directly, not through keys, whose serial call would wait on a queue that no longer
    // runs.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
    Phone.waitFor(() -> MIDletBridge.getMIDletContext(ChessCanvas.midlet) == null, 5000);
  }
}
