/*
 * Checks the sketch's computations one at a time on one shared instance that load() prepares once.
 * Every test reads and overwrites the same fields (gradient, scaling, channel periods, the mode
 * settings), so no test may count on values another one set. fillOutput writes the player's last
 * mixed block for executeDraw to read, and note() hands a pattern cell to grabNewdata the way the
 * player's callback does.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.data.XML;

// The rules the program rests on, on a sketch that has loaded the song but is not started, so that its
// player stays still.
class RulesTest
{
  static final s046_a_slice_of_pi sketch = new s046_a_slice_of_pi();

  @BeforeAll
  static void load() throws Exception
  {
    sketch.sketchPath();
    sketch.audioSetup();
    sketch.audioLoad("chiptune.mod");
    // An empty settings element leaves every setting at its default, which the mode test expects
    // as its first result.
    sketch.prepare(XML.parse("<settings/>"));
  }

  /**
   * Each 16-bit frame gets its high byte first, as big-endian output is laid out; 0xFF then 0x00
   * reads as -256.
   */
  static void fillOutput(int high, int low)
  {
    byte[] buffer = sketch.player.output_buffer;
    for (int i = 0; i < buffer.length; i += 2)
    {
      buffer[i] = (byte)high;
      buffer[i + 1] = (byte)low;
    }
  }

  static void note(int channel, int instrument)
  {
    sketch.mod.localnotes.channel = channel;
    sketch.mod.localnotes.inst = instrument;
    sketch.grabNewdata(sketch.mod);
  }

  @Test
  void pitchIsMappedFromLowerToUpperPitchWithThePeriodAndTheResultClamped() throws Exception
  {
    s046_a_slice_of_pi.ChannelInfo channel = sketch.channels[0];
    // C-2 plays at 8287 Hz, a step of 0.1726 at 48000 Hz: 100 * (15 + log2 0.1726) = 1246.6.
    sketch.fieldChannelPeriod.set(channel.channel, 1712);
    // 0.4932 fits a lower pitch of 1000 and an upper one of 1500: (1246.6 - 1000) / 500.
    assertEquals(0.4932f, channel.getCurrentStepLogMapped(), 0.0005f);
    // 100000 is clamped to 32768, a pitch of 820.9, below the lower bound, so the result is 0; 10
    // becomes 32, a pitch of 1820.7, above the upper bound, so 1.
    sketch.fieldChannelPeriod.set(channel.channel, 100000);
    assertEquals(0, channel.getCurrentStepLogMapped());
    sketch.fieldChannelPeriod.set(channel.channel, 10);
    assertEquals(1, channel.getCurrentStepLogMapped());
    // Periods are clamped to 32..32768 before the logarithm.
    assertEquals(820.9f, sketch.lowestPitchFound, 0.1f);
    assertEquals(1820.7f, sketch.highestPitchFound, 0.1f);
  }

  @Test
  void colourIndexIsClampedToTheGradient()
  {
    sketch.gradient = new int[] { 10, 20, 30, 40 };
    // 0.5 picks index 2 of 4, and 1 picks the last, index 3, not one past the end; NaN (0f / 0)
    // must still give the first colour rather than throw.
    assertEquals(30, sketch.getColor(0.5f));
    assertEquals(40, sketch.getColor(1));
    assertEquals(10, sketch.getColor(0f / 0));
  }

  @Test
  void samplesAreBigEndianSigned16BitAndTheLevelFallsByATenthAFrame()
  {
    sketch.g = new PGraphicsJava2D();
    sketch.g.setParent(sketch);
    sketch.g.setSize(100, 100);
    sketch.g.beginDraw();
    sketch.scaling = 2;
    fillOutput(0xFF, 0x00);
    sketch.executeDraw();
    // 0xFF00 read as signed is -256; peak and rms come from magnitudes, so both are 256 / 32768.
    assertEquals(-256 / 32768f, sketch.samples[0]);
    assertEquals(256 / 32768f, sketch.peak);
    assertEquals(256 / 32768f, sketch.rms, 1e-7f);
    fillOutput(0x40, 0x00);
    sketch.executeDraw();
    // A louder block (0x4000 = 16384, half of full scale) lifts the smoothed level to it at once.
    assertEquals(0.5f, sketch.smoothedRms);
    fillOutput(0, 0);
    sketch.executeDraw();
    sketch.executeDraw();
    // Two silent frames take 0.5 to 0.5 * 0.9 * 0.9 = 0.405, and the scale follows as (1 + 0.405)
    // times the scaling of 2.
    assertEquals(0.405f, sketch.smoothedRms, 1e-6f);
    assertEquals((1 + 0.405f) * 2, sketch.scale, 1e-5f);
  }

  @Test
  void modesSetClearingShineDecorationAndVibration() throws Exception
  {
    String[] expected = { "5 10 50 false false 1", "5 10 0 false false 0", "0 50 0 true true 1" };
    String[] settings = { "<settings/>", "<settings mode='2'/>", "<settings mode='3'/>" };
    for (int i = 0; i < settings.length; i++)
    {
      sketch.prepare(XML.parse(settings[i]));
      assertEquals(expected[i], String.format("%.0f %.0f %.0f %b %b %.0f", sketch.arcShineAlpha, sketch.backgroundClearAlpha,
          sketch.backgroundCircleClearAlpha, sketch.decorationActive, sketch.decorationFilled, sketch.vibrationFactor));
    }
  }

  @Test
  void aNoteGivesItsChannelOneActiveInstrumentAndAnEmptyInstrumentIsIgnored()
  {
    s046_a_slice_of_pi.ChannelInfo channel = sketch.channels[1];
    note(1, 1);
    note(1, 31);
    // Instrument numbers are 1-based, so instrument 1 is allInstruments[0]. The test relies on
    // slot 31 of the song having no sample, so that note leaves the channel on instrument 1.
    assertSame(sketch.allInstruments[0], channel.currentInstrument);
    note(1, 2);
    assertSame(sketch.allInstruments[1], channel.currentInstrument);
    assertFalse(channel.instrumentChannelInfos[0].active);
    assertTrue(channel.instrumentChannelInfos[1].active);
  }
}
