/*
 * Runs the first start in German, then changes language and theme from options, in name order.
 * Texts, the soft key's label and images must change at once, and each choice must land in its
 * byte of the settings record. The last test scrolls the instructions to their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextsTest {
  @BeforeClass
  public static void start() {
    Phone.start();
  }

  @Test
  public void a_germanFromThePickerSwitchesTheTextsAndIsStored() throws Exception {
    Phone.keys(Phone.DOWN, Phone.FIRE);
    assertEquals(1, ChessCanvas.screenState);
    assertEquals("Spielen", ChessCanvas.text.getLine("title", 0));
    assertEquals("ok", ChessCanvas.leftCommand.getLabel().toLowerCase());
    assertEquals(2, Phone.record("ChessN")[0]);
  }

  @Test
  public void b_theLanguageRowOfOptionsSwitchesEveryTextAtOnce() throws Exception {
    // Options is the second row while there are no saves.
    Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
    // The expected Spanish texts are read straight from that bundle file.
    TextBundle spanish = new TextBundle("/t-es.txt");
    assertEquals(spanish.getLine("options", 0), ChessCanvas.text.getLine("options", 0));
    assertEquals(spanish.get("text.change"), ChessCanvas.leftCommand.getLabel());
    Phone.keys(Phone.RIGHT_SOFT);
    assertEquals(1, ChessCanvas.screenState);
    assertEquals(3, Phone.record("ChessN")[0]);
  }

  @Test
  public void c_theThemeRowLoadsThatThemesImages() throws Exception {
    Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
    assertEquals(1, Chess.canvas.themeSet);
    assertEquals(1, Phone.record("ChessN")[6]);
    int[] wood = new int[1];
    int[] green = new int[1];
    // The top-left pixel of piece image 4 is read from each theme, and the two must differ.
    ChessCanvas.pieceImages[0][4].getRGB(wood, 0, 1, 0, 0, 1, 1);
    ChessCanvas.pieceImages[1][4].getRGB(green, 0, 1, 0, 0, 1, 1);
    assertNotEquals(wood[0], green[0]);
  }

  @Test
  public void d_instructionsOpenAndScrollToTheirEnd() {
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(31, ChessCanvas.screenState);
    // The last offset that still fills a page: for example, 40 lines on pages of 10 give 29.
    int last = Chess.canvas.lines.length - 1 - Chess.canvas.pageSize;
    assertTrue(last > 0);
    // One DOWN more than needed, to check that the offset stops at last.
    for (int i = 0; i <= last; ++i) {
      Phone.keys(Phone.DOWN);
    }
    assertEquals(last, Chess.canvas.scrollOffset);
    Phone.keys(Phone.UP);
    assertEquals(last - 1, Chess.canvas.scrollOffset);
    Phone.keys(Phone.FIRE);
    assertEquals(1, ChessCanvas.screenState);
  }
}
