/*
 * Starts the whole sketch with runSketch and drives it as a user would. The tests run in their
 * @Order sequence on one shared sketch, and each starts from what the one before left behind:
 * paused or playing, the settings file last chosen, the seek position. press posts a key and waits
 * 300 ms for the sketch to handle it. answer closes the showing FileDialog on the AWT event
 * thread. waitFor polls a condition every 20 ms and fails after 10 s. angleAfter measures how far
 * the rotation moved during a wait, which tells running drawing from stopped drawing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.event.KeyEvent;

// What the program does, run in order on the real sketch under Xvfb, with keys sent through
// Processing's own event queue and files chosen in the real dialog.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SketchTest
{
  static final s046_a_slice_of_pi sketch = new s046_a_slice_of_pi();

  @BeforeAll
  static void start()
  {
    PApplet.runSketch(new String[] { "s046_a_slice_of_pi" }, sketch);
    // Tests begin only once drawing has run a few frames and the song is more than a second in, so
    // levels and positions already move.
    waitFor(() -> sketch.frameCount > 10 && sketch.mod.getSeek() > 1000);
  }

  static void waitFor(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      sleep(20);
    }
  }

  static void sleep(int milliseconds)
  {
    try
    {
      Thread.sleep(milliseconds);
    }
    catch (InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  static void press(int keyCode, int key)
  {
    // The event has no native source; postEvent queues it for the sketch to handle before a later
    // draw, hence the fixed wait after it.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char)key, keyCode));
    sleep(300);
  }

  static FileDialog dialog()
  {
    // One-element array, so the lambda can store the dialog it finds.
    FileDialog[] dialog = new FileDialog[1];
    waitFor(() -> (dialog[0] = (FileDialog)Arrays.stream(Window.getWindows())
        .filter(w -> w instanceof FileDialog && w.isShowing()).findFirst().orElse(null)) != null);
    // The title ties the window found to the sketch's settings chooser and not to any other
    // dialog.
    assertEquals("Select config XML", dialog[0].getTitle());
    return dialog[0];
  }

  // Closes the open dialog with this file chosen, or cancelled where it is null.
  static void answer(FileDialog dialog, File file)
  {
    // Runs on the AWT event thread; hiding the dialog hands the chosen directory and file back to
    // the code that opened it, or null for both when cancelled.
    EventQueue.invokeLater(() -> {
      dialog.setDirectory(file == null ? null : file.getParent());
      dialog.setFile(file == null ? null : file.getName());
      dialog.setVisible(false);
    });
    // Answering, whether a file or a cancel, is expected to end loading and unpause the audio.
    waitFor(() -> !dialog.isShowing() && !sketch.loading && !sketch.isAudioPaused());
  }

  static File settings(String attributes) throws Exception
  {
    // A fresh temporary file each time; the attributes are written with single quotes so they sit
    // inside the element as given.
    File file = File.createTempFile("settings", ".xml");
    Files.writeString(file.toPath(), "<settings " + attributes + "/>");
    return file;
  }

  static float angleAfter(int milliseconds)
  {
    float angle = sketch.rotationAngle;
    sleep(milliseconds);
    return sketch.rotationAngle - angle;
  }

  @Test
  @Order(1)
  void startsFullScreenWithoutCursorAndPlaysAt30Fps()
  {
    assertEquals(sketch.displayWidth, sketch.width);
    assertEquals(sketch.displayHeight, sketch.height);
    // Processing hides the cursor by installing a blank custom cursor, so CUSTOM_CURSOR stands for
    // no cursor.
    assertEquals(Cursor.CUSTOM_CURSOR, ((Canvas)sketch.getSurface().getNative()).getCursor().getType());
    assertEquals(240, sketch.gradient.length);
    assertTrue(sketch.isAudioPlaying());
    int frames = sketch.frameCount;
    sleep(2000);
    // Two seconds at 30 fps is 60 frames, with 20 either way allowed.
    assertEquals(60, sketch.frameCount - frames, 20);
  }

  @Test
  @Order(2)
  void drawsChannelTrailsInGradientColours()
  {
    sleep(500);
    // peak is at least rms for any block, and the smoothed level rises at once but falls only by a
    // tenth a frame, so it is never below rms.
    assertTrue(sketch.rms > 0 && sketch.peak >= sketch.rms && sketch.smoothedRms >= sketch.rms);
    assertTrue(angleAfter(300) > 0);
    assertTrue(Arrays.stream(sketch.channels).flatMap(c -> Arrays.stream(c.instrumentChannelInfos)).anyMatch(i -> i.value > 0 && i.value <= 1));
    // A screenshot taken between the fading overlay and the arcs shows no exact colour, so look again.
    waitFor(() -> {
      int[] pixels = sketch.get().pixels;
      // At least two distinct gradient colours must appear on screen exactly.
      return Arrays.stream(sketch.gradient).distinct().filter(c -> Arrays.stream(pixels).anyMatch(p -> p == c)).count() >= 2;
    });
  }

  @Test
  @Order(3)
  void readsEveryAttributeOfTheChosenSettingsFile() throws Exception
  {
    // Space pauses the audio and opens the settings chooser.
    press(' ', ' ');
    assertTrue(sketch.isAudioPaused());
    answer(dialog(), settings("song='chiptune.mod' mode='3' rotationSpeed='2' scaling='0.5' gradient='gradientHue240-480.png' gradientReverse='true' lowerPitch='900' upperPitch='1600'"));
    assertTrue(sketch.decorationActive && sketch.decorationFilled);
    assertEquals(2, sketch.rotationSpeed);
    assertEquals(0.5f, sketch.scaling);
    assertEquals(900, sketch.lowerPitch);
    assertEquals(1600, sketch.upperPitch);
    // With gradientReverse the first colour is the image's pixel at x 239, the last of the 240
    // taken.
    assertEquals(sketch.loadImage("gradientHue240-480.png").get(239, 0), sketch.gradient[0]);
    assertTrue(angleAfter(300) > 0);
  }

  @Test
  @Order(4)
  void channelsTakeTheInstrumentOfEachNotePlayed()
  {
    waitFor(() -> Arrays.stream(sketch.channels).filter(c -> c.currentInstrument != null).count() >= 3);
    // However many notes have played, no channel may have more than one active instrument.
    for (s046_a_slice_of_pi.ChannelInfo channel : sketch.channels)
      assertTrue(Arrays.stream(channel.instrumentChannelInfos).filter(i -> i.active).count() <= 1);
  }

  @Test
  @Order(5)
  void arrowsSeekAndUpReloadsAndRestarts() throws Exception
  {
    press(' ', ' ');
    File file = settings("rotationSpeed='1'");
    answer(dialog(), file);
    sleep(1000);
    int seek = sketch.mod.getSeek();
    press(PApplet.RIGHT, PApplet.CODED);
    // RIGHT moves 5 s ahead, plus the 300 ms press wait; LEFT moves 5 s back, and with the second
    // wait the position ends 600 ms past the start.
    assertEquals(seek + 5300, sketch.mod.getSeek(), 400);
    press(PApplet.LEFT, PApplet.CODED);
    assertEquals(seek + 600, sketch.mod.getSeek(), 400);

    // The chosen file is rewritten in place, so UP must read it again from disk, not reuse what it
    // read before.
    Files.writeString(file.toPath(), "<settings rotationSpeed='3'/>");
    press(PApplet.UP, PApplet.CODED);
    assertEquals(3, sketch.rotationSpeed);
    // The reload starts the song again from 0, so only the 300 ms press wait has played.
    assertEquals(300, sketch.mod.getSeek(), 300);
  }

  @Test
  @Order(6)
  void downPausesAndTheManualPauseSurvivesAReload()
  {
    press(PApplet.DOWN, PApplet.CODED);
    int seek = sketch.mod.getSeek();
    // DOWN stops both drawing and the song, so neither the angle nor the position moves.
    assertEquals(0, angleAfter(300));
    assertEquals(seek, sketch.mod.getSeek());
    press(PApplet.UP, PApplet.CODED);
    // A reload while paused by DOWN rewinds to 0 but keeps the pause.
    assertTrue(sketch.isAudioPaused());
    assertEquals(0, sketch.mod.getSeek());
    assertEquals(0, angleAfter(300));
    press(PApplet.DOWN, PApplet.CODED);
    assertTrue(angleAfter(300) > 0);
    assertTrue(sketch.mod.getSeek() > 300);
  }

  @Test
  @Order(7)
  void iPrintsPitchRangeAndSeekPosition()
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Output is captured only while the key is handled and restored in finally, even if press
    // fails.
    System.setOut(new PrintStream(output));
    try
    {
      press('I', 'i');
    }
    finally
    {
      System.setOut(out);
    }
    // Both pitches are four-digit numbers starting with 1, and the seek line ends with the song
    // length of 30 s and a percentage.
    assertTrue(output.toString().matches("(?s)Pitch: 1\\d{3}\\.\\d+ to 1\\d{3}\\.\\d+\\s+Seek position: \\d+ / 30, \\d+%\\s*"), output.toString());
  }

  @Test
  @Order(8)
  void cancellingTheDialogResumes()
  {
    press(' ', ' ');
    answer(dialog(), null);
    assertTrue(angleAfter(300) > 0);
  }

  @Test
  @Order(9)
  void aMissingSettingsFileOpensTheDialogAndNothingIsDrawn() throws Exception
  {
    // Points the sketch at a settings file that does not exist, so the reload falls back to the
    // chooser.
    sketch.settingsXML = "missing.xml";
    press(PApplet.UP, PApplet.CODED);
    FileDialog dialog = dialog();
    assertTrue(sketch.loading);
    assertEquals(0, angleAfter(300));
    answer(dialog, settings("mode='2'"));
    // Mode 2 turns vibration off, as RulesTest shows for prepare.
    assertEquals(0, sketch.vibrationFactor);
    assertTrue(angleAfter(300) > 0);
  }

  @Test
  @Order(10)
  void theSongEndsAndTheTrailsFadeOut()
  {
    // Seven 5 s jumps carry the position past the 30 s song.
    for (int i = 0; i < 7; i++)
      press(PApplet.RIGHT, PApplet.CODED);
    sleep(2000);
    int end = sketch.mod.getSeek();
    sleep(500);
    // The position no longer moves, so the song stopped at its end and did not loop, although the
    // player still counts as playing.
    assertEquals(end, sketch.mod.getSeek());
    assertTrue(end >= sketch.mod.songLength * 1000 && sketch.isAudioPlaying());
    assertTrue(Arrays.stream(sketch.channels).allMatch(c -> c.isSilent()));
    assertEquals(0, sketch.rms);
    // About 75 silent frames at a tenth less each leave the smoothed level near 0.9^75 of what it
    // was.
    assertTrue(sketch.smoothedRms < 0.01f);
    assertTrue(Arrays.stream(sketch.channels).flatMap(c -> Arrays.stream(c.instrumentChannelInfos)).allMatch(i -> i.value == 0));
  }
}
