import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's state and the MIDlet that the phone starts: the screen shown, the sound switch, the
 * game's resources by id, and the canvas's start, pause and quit.
 */
public class GameState extends MIDlet {
  public int screen;
  public boolean soundEnabled = true;
  SoundGameCanvas canvas;
  private String table;

  /** A resource is named by its id alone, so data 5 is /5. Null where the game has none. */
  static byte[] getData(int id) {
    InputStream in = GameState.class.getResourceAsStream("/" + id);
    if (in == null) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  Image getImage(int id) {
    byte[] data = getData(id);
    return Image.createImage(data, 0, data.length);
  }

  /** The int table is data 5, one "id value" a line, read once. An id that it lacks gives 0. */
  int getInt(int id) {
    if (table == null) table = "\n" + new String(getData(5));
    int start = table.indexOf("\n" + id + " ");
    if (start < 0) return 0;
    start = table.indexOf(' ', start) + 1;
    int end = table.indexOf('\n', start);
    if (end < 0) end = table.length();
    return Integer.parseInt(table.substring(start, end).trim());
  }

  /** 2 when the game's sounds are Nokia tones, 4 when they are WAV: row 12 of the int table. */
  int getSoundType() {
    return getInt(12);
  }

  /** Command 1, from the left soft key, quits. */
  void processCommand(int command) {
    if (command == 1) {
      destroyApp(true);
      notifyDestroyed();
    }
  }

  protected void startApp() {
    if (canvas == null) {
      canvas = new SoundGameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      screen = 7;
      // The first startThread only loads the intro image; the one in startGame runs the game.
      canvas.startThread();
      canvas.loadResources();
      screen = 2;
    }
    canvas.startGame();
  }

  protected void pauseApp() {
    canvas.onPause();
    canvas.stopGame();
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopGame();
    canvas.stopSounds();
  }
}
