/*
 * Tests a Processing spectrometer sketch with no window or board: its PGraphics and Serial port
 * are Mockito mocks, and System.out is captured so printed text can be checked. feed() stubs the
 * port so one draw() call reads a given frame and board answer, and press() sets key before
 * calling keyPressed(). The tests then check the draw calls made on the mock, the gain character
 * written back, the warning text, key toggles, and the scale and extrema helpers.
 */
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.serial.Serial;

/** Drives the sketch without a screen or a board: its graphics and its port are mocks. */
public class Spectrometer_C12880MATest {
  /**
   * Keeps the real stdout so restore() can put it back after each test, while out collects what
   * the sketch prints.
   */
  static final PrintStream console = System.out;
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * JUnit builds a new test instance per test, so every test starts with a fresh sketch and fresh
   * mocks.
   */
  Spectrometer_C12880MA s = new Spectrometer_C12880MA();
  PGraphics g = mock(PGraphics.class);
  Serial usb = mock(Serial.class);

  @Before
  public void start() throws Exception {
    System.setOut(new PrintStream(out, true));
    // The field is set by reflection because it is not public.
    Field inside = PApplet.class.getDeclaredField("insideSettings"); // as PApplet.main sets it
    inside.setAccessible(true);
    inside.set(s, true);
    s.settings();
    // The mocks are put in after settings(); setup() is not run here, so both arrays are also
    // allocated by hand.
    s.g = g;
    s.USB = usb;
    s.data = new int[s.lines];
    s.hma = new float[s.lines];
  }

  @After
  public void restore() {
    System.setOut(console);
  }

  /** A frame as the board sends it: 288 values of base, with pairs of index and value set apart. */
  static String frame(int base, int... apart) {
    int[] values = new int[288];
    Arrays.fill(values, base);
    for (int i = 0; i < apart.length; i += 2) values[apart[i]] = apart[i + 1];
    StringBuilder b = new StringBuilder();
    for (int v : values) b.append(v).append(",\r\n");
    return b.append('@').toString();
  }

  /** Hands draw() a frame and the board's answer; returns the gain character it chose. */
  char feed(String frame, String answer) {
    // available() returning 1 lets draw() read a frame; readString() then supplies the board's
    // answer.
    when(usb.available()).thenReturn(1);
    when(usb.readStringUntil('@')).thenReturn(frame);
    when(usb.readString()).thenReturn(answer);
    s.draw();
    return s.agc;
  }

  void press(char key) {
    s.key = key;
    s.keyPressed();
  }

  @Test
  public void startNamesTheSketchSizesTheWindowAndOpensTheFirstPort() {
    // The static mock keeps PApplet.main from launching a real sketch while recording the name it
    // is given.
    try (MockedStatic<PApplet> applet = mockStatic(PApplet.class)) {
      Spectrometer_C12880MA.main((String[]) null);
      applet.verify(() -> PApplet.main(new String[] {"Spectrometer_C12880MA"}));
    }
    assertEquals(576, s.width);
    assertEquals(300, s.height);
    List<Object> opened = new ArrayList<>();
    try (MockedStatic<Serial> ports = mockStatic(Serial.class);
        MockedConstruction<Serial> port = mockConstruction(Serial.class, (m, c) -> opened.addAll(c.arguments()))) {
      ports.when(Serial::list).thenReturn(new String[] {"/dev/ttyACM0", "/dev/ttyS0"});
      s.setup();
      assertSame(port.constructed().get(0), s.USB);
    }
    assertEquals(Arrays.asList(s, "/dev/ttyACM0", 115200), opened);
    assertTrue(out.toString().contains("Port available: /dev/ttyACM0"));
    assertEquals(288, s.hma.length);
  }

  @Test
  public void frameIsParsedAndDrawnAsTwoPixelBarsBetweenItsMinAndMax() {
    feed(null, "");
    verify(usb, never()).write(anyInt()); // no '@' yet: nothing parsed
    feed(frame(500, 10, 800, 20, 200), "");
    assertEquals(800, s.data[10]);
    assertTrue(out.toString().contains("data.length was 288"));
    verify(g).line(20f, 300f, 20f, 0f); // maximum: full height
    verify(g).line(21f, 300f, 21f, 0f);
    // Index 5 at 500 lies halfway between the minimum 200 and maximum 800, so its top is 300 -
    // 300*300/600 = 150.
    verify(g).line(10f, 300f, 10f, 150f);
    verify(g).line(40f, 300f, 40f, 300f); // minimum: no height
  }

  @Test
  public void movingAverageIsUpdatedEachFrameAndPlottedWithKeyA() {
    feed(frame(1000), "");
    // The expected values fit hma = 0.85*hma + 0.15*value: 0.15*1000 = 150, then 127.5 + 150 =
    // 277.5.
    assertEquals(150, s.hma[5], 0.01);
    feed(frame(1000), "");
    assertEquals(277.5, s.hma[5], 0.01);
    assertEquals(0, s.hma[0], 0); // index 0 is never averaged
    press('a');
    feed(frame(0).replace("@", "1,\r\n2,\r\n@"), ""); // longer than hma
    // A frame of 0 brings hma[5] to 235.875; then 0.85*235.875 + 225 ≈ 425.5, which lies in the
    // band for '0'.
    assertEquals('0', feed(frame(1500), "")); // gain from hma, 425.5
    // times(2) counts every call, so the frame drawn after 'a' is turned off again must not use
    // this stroke.
    verify(g, times(2)).stroke(100f, 100f, 0f);
    press('a');
    assertEquals('-', feed(frame(1500), "")); // gain from data
  }

  @Test
  public void gainCharacterIsWrittenFromThePlottedMaximum() {
    InOrder port = inOrder(usb);
    // The boundaries are 1001 → '-', 1000 → '0', 300 → '0' and 299 → '+'; InOrder checks the four
    // writes in sequence.
    for (int[] c : new int[][] {{500, 1001, '-'}, {500, 1000, '0'}, {200, 300, '0'}, {200, 299, '+'}}) {
      feed(frame(c[0], 10, c[1]), "");
      port.verify(usb).write(c[2]);
    }
  }

  @Test
  public void boardAnswerSetsTheWarningShownOnTheNextFrame() {
    feed(frame(500), "INTEGTIME 1000 max\r\n");
    assertEquals("increase light!", s.warning);
    feed(frame(500), "INTEGTIME 1 min\r\n");
    // The warning set by one answer is drawn only on the following frame.
    verify(g).text("increase light!", 10f, 45f);
    assertEquals("reduce light!", s.warning);
    feed(frame(500), "INTEGTIME 40\r\n");
    feed(frame(500), "");
    assertEquals("ok", s.warning);
    verify(g, never()).text("ok", 10f, 45f);
  }

  @Test
  public void keyCClearsDataAndAverage() {
    feed(frame(500), "");
    press('c');
    assertArrayEquals(new int[s.data.length], s.data);
    assertArrayEquals(new float[288], s.hma, 0);
    assertFalse(s.key_h);
  }

  @Test
  public void keyDPrintsEachValueWithItsAverage() {
    press('d');
    feed(frame(500), "");
    // Each entry is index_value_average; 75 is 0.15*500 after a single frame.
    assertTrue(out.toString().contains("1_500_75; "));
    assertTrue(out.toString().contains("287_500_75; "));
    press('d');
    // Clearing the buffer means only output from the frame after the second 'd' is checked.
    out.reset();
    feed(frame(500), "");
    assertFalse(out.toString().contains("_500_"));
  }

  @Test
  public void keyTDrawsTestMarkersAndRangeEnds() {
    s.plotdata();
    verify(g, never()).line(172f, 300f, 172f, 0f);
    press('t');
    s.plotdata();
    verify(g).line(172f, 300f, 172f, 0f); // 532 nm
    verify(g).line(282f, 300f, 282f, 0f); // 660 nm
    verify(g).line(1f, 0f, 1f, 300f);
    verify(g).line(575f, 0f, 575f, 300f);
  }

  @Test
  public void scaleIsShownAtStartAndKeySSwitchesIt() {
    s.plotdata();
    verify(g).line(58f, 300f, 58f, 295f); // 400 nm: 10 nm tick
    verify(g).line(15f, 300f, 15f, 290f); // 350 nm
    verify(g).line(58f, 300f, 58f, 285f); // 400 nm: 100 nm tick
    verify(g).text(400, 48f, 280f);
    verify(g).text("nm", 436f, 285f);
    verify(g).text("ADCmax 0.0", 10f, 15f);
    press('s');
    s.plotdata();
    // The count covers both plotdata() calls, so the call after 's' drew no "nm" label.
    verify(g, times(1)).text("nm", 436f, 285f);
  }

  @Test
  public void keyHTogglesHelpAndOtherKeysOnlyShowIt() {
    press('h');
    s.plotdata();
    verify(g).text("h: help-menue on/off", 360f, 40f);
    press('h');
    assertFalse(s.key_h);
    press('x');
    // Any other key only switches help on, so pressing it twice leaves help shown.
    press('x');
    assertTrue(s.key_h);
  }

  @Test
  public void scaleTruncatesAndNeedsARange() {
    assertEquals(172, s.scale(532, 333, 1000, 1, 576)); // 171.55 + 1
    // Equal range bounds make the integer divisor zero.
    assertThrows(ArithmeticException.class, () -> s.scale(5, 3, 3, 1, 576));
  }

  @Test
  public void extremaStartAtZeroAndTenThousandAndMinimaSkipTheEnds() {
    float[] f = {-9, 4, 2, 3, -9, -9};
    int[] n = {-9, 4, 2, 3, -9, -9};
    assertEquals(4, s.floatmax(f), 0);
    // The -9 at indices 0, 4 and 5 are all passed over, and a three-value array gives the start
    // value 10000.
    assertEquals(2, s.floatmin(f), 0); // -9 at both ends skipped
    assertEquals(4, s.intmax(n), 0);
    assertEquals(2, s.intmin(n), 0);
    assertEquals(0, s.floatmax(new float[] {-1, -2}), 0);
    assertEquals(0, s.intmax(new int[] {-1, -2}), 0);
    assertEquals(10000, s.floatmin(new float[] {1, 2, 3}), 0);
    assertEquals(10000, s.intmin(new int[] {1, 2, 3}), 0);
  }
}
