/*
 * Each test starts GameState in the headless emulator, drives its SoundGameCanvas by calling
 * keyPressed and keyReleased directly, and checks the outcome by painting one frame into an
 * offscreen image and reading a single pixel at fixed coordinates. rectangles counts fillRect
 * calls through a Graphics subclass instead of reading pixels. bet writes the canvas's streak,
 * targetValue and random fields by reflection, so a round's target, guess and result are known in
 * advance. start builds a fresh MIDlet before every test and stop destroys it afterwards, so no
 * state carries over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameState in the headless emulator, presses keys on its canvas as the phone does and
 * reads what paintFrame shows by the placeholder colours of src/main/resources.
 */
public class GameStateTest {
  /**
   * Colours are 24-bit RGB, matching pixel, which masks off the alpha byte.
   */
  static final int INTRO = 0x203080, BACKGROUND = 0x406040, GIRL0 = 0xC04040, GIRL1 = 0x40C040;
  static final int LEFT_ARROW = 0x80C0C0, RIGHT_ARROW = 0xC080C0, BLANK = 0x9090B0, WAVE = 0x2040C0;
  static final int YES = 0x108010, NO = 0x801010;
  // A pixel of each place in the int table's layout, and one that option rectangles leave alone.
  static final int[] TARGET = {31, 51}, GUESS = {123, 51}, RESULT = {69, 131};
  /**
   * CORNER lies outside every option rectangle, so it shows the screen's background image.
   */
  static final int[] LEFT = {77, 37}, RIGHT = {77, 77}, CORNER = {175, 219};

  GameState state;
  SoundGameCanvas canvas;

  @Before
  public void start() {
    // The system class loader is given so that the emulator loads the same GameState class the
    // test uses, which lets the cast on the next line succeed.
    Headless.main(new String[] {"--appclassloader", "system", "GameState"});
    state = (GameState) MIDletBridge.getCurrentMIDlet();
    canvas = (SoundGameCanvas) Display.getDisplay(state).getCurrent();
  }

  @After
  public void stop() {
    state.destroyApp(true);
  }

  @Test
  public void startShowsTheIntroThenTheOptionScreen() throws Exception {
    // startApp sets screen to 2 before it returns, so the option screen is already current here.
    assertEquals(2, state.screen);
    assertEquals(GIRL0, pixel(CORNER));
    assertEquals(4, rectangles());
    while (canvas.introImage == null) Thread.sleep(10);
    // Switching back to screen 7 only draws the intro once the canvas thread has loaded
    // introImage, hence the wait above.
    state.screen = 7;
    assertEquals(INTRO, pixel(CORNER));
  }

  @Test
  public void aRightGuessShowsYesAndTakesARectangleAway() throws Exception {
    long pressed = System.currentTimeMillis();
    // The guess 5 is above the target 3, and KEY_NUM2 with that guess gives YES; compare KEY_NUM8
    // in the wrong-guess test.
    bet(0, 3, 5, Canvas.KEY_NUM2);
    assertEquals(WAVE, pixel(GUESS));
    assertEquals(LEFT_ARROW, pixel(LEFT));
    assertEquals(digit(3), pixel(TARGET));
    waitFor(YES, RESULT);
    // The wave stays up for at least 3.5 s before the result appears.
    assertTrue(System.currentTimeMillis() - pressed >= 3500);
    assertEquals(digit(5), pixel(GUESS));
    press(Canvas.KEY_NUM5);
    assertEquals(GIRL0, pixel(CORNER));
    // Rectangles equal 4 minus the streak: the streak goes from 0 to 1, so 3 remain.
    assertEquals(3, rectangles());
    press(Canvas.KEY_NUM5);
    // The guess just shown becomes the next round's target.
    assertEquals(digit(5), pixel(TARGET));
  }

  @Test
  public void aWrongGuessShowsNoAndResetsTheStreakAfterThreeSeconds() throws Exception {
    bet(2, 1, 9, Canvas.KEY_NUM8);
    waitFor(NO, RESULT);
    long shown = System.currentTimeMillis();
    waitFor(GIRL0, CORNER);
    assertTrue(System.currentTimeMillis() - shown >= 2900);
    assertEquals(4, rectangles());
    press(Canvas.KEY_NUM5);
    assertEquals(digit(9), pixel(TARGET));
  }

  @Test
  public void aFullStreakGoesUpALevel() throws Exception {
    set("streak", new Integer(4));
    assertEquals(0, rectangles());
    press(Canvas.KEY_NUM5);
    assertEquals(GIRL1, pixel(CORNER));
    assertEquals(5, rectangles());
  }

  @Test
  public void theJoystickPlaysAndTheLeftSoftKeyQuits() throws Exception {
    // -6 and -7 are the soft key codes; -6 is pressed below to quit.
    assertEquals(-6, canvas.customKeys[0]);
    assertEquals(-7, canvas.customKeys[1]);
    press(canvas.getKeyCode(Canvas.FIRE));
    assertEquals(BACKGROUND, pixel(CORNER));
    assertEquals(BLANK, pixel(GUESS));
    press(canvas.getKeyCode(Canvas.DOWN));
    assertEquals(WAVE, pixel(GUESS));
    assertEquals(RIGHT_ARROW, pixel(RIGHT));
    press(-6);
    assertNotSame(state, MIDletBridge.getCurrentMIDlet());
    // Quitting runs destroyApp, which stops the game and leaves gameThread null.
    assertNull(canvas.gameThread);
  }

  @Test
  public void playSoundPlaysOneClipAtATimeFromTheCacheWhileSoundIsOn() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    System.setOut(new PrintStream(out));
    try {
      canvas.playSound(90);
      // A second play first stops the clip that is still playing, so the Sound prints a stop line
      // before its next play line.
      canvas.playSound(90);
      state.soundEnabled = false;
      // With soundEnabled false, nothing is printed, which is why the expected output has only
      // three lines.
      canvas.playSound(90);
    } finally {
      System.setOut(console);
    }
    assertEquals("Sound: play format 5, 52 bytes\nSound: stop format 5, 52 bytes\n"
        + "Sound: play format 5, 52 bytes\n", out.toString());
    // All three calls use clip 90, so the cache holds a single entry.
    assertEquals(1, canvas.sounds.size());
  }

  @Test
  public void pauseHoldsTheRoundAndResumeGoesOn() throws Exception {
    bet(2, 3, 5, Canvas.KEY_NUM2);
    MIDletBridge.getMIDletAccess(state).pauseApp();
    // This wait is longer than the 3.5 s wave, yet the wave still shows, because the round is held
    // while paused.
    Thread.sleep(3700);
    assertEquals(WAVE, pixel(GUESS));
    MIDletBridge.getMIDletAccess(state).startApp();
    waitFor(YES, RESULT);
    press(Canvas.KEY_NUM5);
    assertEquals(GIRL0, pixel(CORNER));
    // The streak went from 2 to 3, leaving 4 - 3 = 1 rectangle.
    assertEquals(1, rectangles());
  }

  void press(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  /** The colour of digit image 39 + value, which shows value. */
  static int digit(int value) {
    // For example, the value 3 gives 0x101010 * 4 + 8 = 0x404048.
    return 0x101010 * (value + 1) + 8;
  }

  int pixel(int[] at) {
    Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
    // paintFrame is called directly, so the check does not wait for the emulator's repaint.
    canvas.paintFrame(frame.getGraphics());
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, at[0], at[1], 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  void waitFor(int colour, int[] at) throws InterruptedException {
    // The loop polls for about five seconds, then the assertion reports the colour that was
    // actually found.
    for (int i = 0; i < 500 && pixel(at) != colour; i++) Thread.sleep(10);
    assertEquals(colour, pixel(at));
  }

  /** The number of option rectangles that paintFrame fills. */
  int rectangles() {
    final int[] count = new int[1];
    canvas.paintFrame(new Graphics() {
      public void fillRect(int x, int y, int width, int height) {
        count[0]++;
      }
      public void drawImage(Image image, int x, int y, int anchor) {}
      public void setColor(int rgb) {}
      public void drawRect(int x, int y, int width, int height) {}
      public void drawString(String text, int x, int y, int anchor) {}
    });
    return count[0];
  }

  /**
   * Starts a round from the option screen with the streak and target set and the next guess fixed
   * (every random number of the canvas becomes guess - 1), then bets with keyCode.
   */
  void bet(int streak, int target, final int guess, int keyCode) throws Exception {
    set("streak", new Integer(streak));
    press(Canvas.KEY_NUM5);
    set("targetValue", new Integer(target));
    set("random", new Random() {
      public int nextInt() {
        return guess - 1;
      }
    });
    press(keyCode);
  }

  void set(String name, Object value) throws Exception {
    Field field = SoundGameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(canvas, value);
  }
}
