/*
 * Loads one resource as UTF-8 key=value lines into a table mapping each key to a Vector of its
 * values in file order. get returns a key's first value, getLine the value at a given index and
 * getLines all of them. Lookups for an unknown key give null or an empty array. A resource that
 * fails to load is reported and leaves the table with whatever lines were already read. release
 * empties the table.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The texts of one language: a UTF-8 resource of key=value lines. A key may repeat; its values
 * keep their order. Values are taken as written, so a backslash-n stays two characters.
 */
public final class TextBundle {
  private Hashtable values = new Hashtable();

  public TextBundle(String path) {
    try {
      InputStream in = this.getClass().getResourceAsStream(path);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int ch;

      do {
        ch = reader.read();
        // The end of the stream also flushes the line being read, so a last line without a newline
        // is kept.
        if (ch == -1 || ch == '\n') {
          this.addLine(line.toString());
          line.setLength(0);
        } else if (ch != '\r' && ch != 0xfeff) {
          line.append((char)ch);
        }
      } while (ch != -1);

      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void addLine(String line) {
    int eq = line.indexOf('=');
    // A line without '=' or with an empty key is skipped. The value keeps any further '='
    // characters.
    if (eq > 0) {
      String key = line.substring(0, eq);
      Vector v = (Vector)this.values.get(key);
      if (v == null) {
        v = new Vector();
        this.values.put(key, v);
      }

      v.addElement(line.substring(eq + 1));
    }
  }

  public final String get(String key) {
    return this.getLine(key, 0);
  }

  public final String getLine(String key, int i) {
    Vector v = (Vector)this.values.get(key);
    // An index past the last value gives null, like an unknown key.
    return v == null || i >= v.size() ? null : (String)v.elementAt(i);
  }

  public final String[] getLines(String key) {
    Vector v = (Vector)this.values.get(key);
    String[] lines = new String[v == null ? 0 : v.size()];
    if (v != null) {
      v.copyInto(lines);
    }

    return lines;
  }

  public final void release() {
    this.values.clear();
  }
}
