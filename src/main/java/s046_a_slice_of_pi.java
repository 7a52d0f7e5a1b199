/*
 * Plays a tracker module through PortaMod and draws, around the screen centre, a fading trail for
 * each channel whose length from the centre follows the pitch of the note that channel is playing.
 * reset reads an XML config, loads the song, reads a colour gradient and calls prepare, which
 * builds the instrument and channel tables through prepareAnalysis and picks a visual preset.
 * grabNewdata switches a channel's current instrument from the latest note data, and that choice
 * makes one InstrumentChannelInfo per channel active. Each frame, draw calls executeDraw, which
 * fades the background, measures loudness from the player's output buffer, updates every channel's
 * pitch value and draws the trails. prepareAnalysis must run before grabNewdata or executeDraw,
 * because both index into the channels and instrument arrays it fills.
 */
import crayolon.portamod.Channel;
import crayolon.portamod.IBXM;
import crayolon.portamod.Instrument;
import crayolon.portamod.LogTable;
import crayolon.portamod.Module;
import crayolon.portamod.NoteData;
import crayolon.portamod.Player;
import crayolon.portamod.PortaMod;
import crayolon.portamod.Sample;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;

public class s046_a_slice_of_pi extends PApplet {

/**
 * Pixel gap between the decoration's concentric rings; drawDecoration also uses twice this value
 * as a spacing.
 */
int decorationCircleOffset = 10;

/**
 * Shorter screen side; visualRadius is 40% of it and is the outer limit for trails, e.g. 1920x1080
 * gives 1080 and 432.
 */
float extents;
float visualRadius;

float rotationAngle;
float scale = 1.0f;
/**
 * Loudness envelope: jumps up to the current rms at once and decays by 10% per frame.
 */
float smoothedRms;
float rotationSpeed;

/**
 * Selects one of the presets in prepare; the fields after it are set there from that choice.
 */
int mode;
float arcShineAlpha;
float arcInnerAlpha;
float backgroundClearAlpha;
float backgroundCircleClearAlpha;
float backgroundCircleClearRadius;
boolean decorationActive;
boolean decorationFilled;
float vibrationFactor;

/**
 * audioSetup must come before reset, because reset loads the song through mod; the size-based
 * radii are set afterwards, since only drawing reads them.
 */
public void setup()
{
  noCursor();
  audioSetup();
  reset();

  extents = min(width, height);
  visualRadius = extents/2 * 0.8f;
  // The central clearing disc reaches 20% past the trail limit, e.g. 432 gives 518.4.
  backgroundCircleClearRadius = visualRadius * 1.2f;
  frameRate(30);
}


/**
 * Set by prepare and cleared by the next executeDraw, so the screen is wiped once per loaded song.
 */
boolean newSong;

 /**
  * Analysis runs first so the channel tables exist before the preset is applied; rotationAngle is
  * reset so each song starts at angle 0.
  */
 public void prepare(XML xml)
{  
  prepareAnalysis(xml);
  
  rotationSpeed = xml.getFloat("rotationSpeed", 1);
  
  mode = xml.getInt("mode", 1);
  // Any mode other than 2 or 3 takes the same settings as mode 1.
  switch(mode)
  {
    // No disc clearing and no loudness pulsing: trails keep a constant scale.
    case 2:
      arcShineAlpha = 5;
      arcInnerAlpha = 15;
      backgroundClearAlpha = 10;
      backgroundCircleClearAlpha = 0;
      decorationActive = false;
      decorationFilled = false;
      vibrationFactor = 0;
      break;
      
    // Stronger full-screen fade, no shine wedges, and the decoration frame is drawn and filled.
    case 3:
      arcShineAlpha = 0;
      arcInnerAlpha = 15;
      backgroundClearAlpha = 50;
      backgroundCircleClearAlpha = 0;
      decorationActive = true;
      decorationFilled = true;
      vibrationFactor = 1;
      break;
      
    case 1:
    default:
      arcShineAlpha = 5;
      arcInnerAlpha = 15;
      backgroundClearAlpha = 10;
      backgroundCircleClearAlpha = 50;
      decorationActive = false;
      decorationFilled = false;
      vibrationFactor = 1;
      break;
  }
  
  rotationAngle = 0;
    
  newSong = true;
}

/**
 * Per-frame sequence: fade, measure loudness, update channel values, then draw decoration and
 * trails on top.
 */
public void executeDraw()
{
  if(newSong)
  {
    background(50);
    fill(0, 50);
    noStroke();
    // Ten passes of black at alpha 50 each keep about 80% of the brightness, so the gray 50 falls
    // to about 5.6.
    for(int i = 0; i < 10; i++)
      rect(0, 0, width, height);
    newSong = false;
  }
  // At 30 fps and rotationSpeed 1 the figure turns about 0.9 radians per second.
  rotationAngle += 0.03f * rotationSpeed;
  
  resetBackground();
  
   processSamples();
  smoothedRms *= 0.9f;
  smoothedRms = max(smoothedRms, rms);
  
  // Example: smoothedRms 0.2, vibrationFactor 1 and scaling 3 give 3.6; with vibrationFactor 0 the
  // scale is just scaling.
  scale = (1 + smoothedRms * vibrationFactor) * scaling;

  // All values are updated before any drawing, so every trail of the frame uses the same moment.
  for(ChannelInfo channel : channels)
    channel.update();
  
  if(decorationActive)
    drawDecoration();
  
  for(ChannelInfo channel : channels)
  {
    // Inactive slots are drawn too, so a trail keeps fading out through its history after its
    // instrument changes.
    for(InstrumentChannelInfo instrumentChannelInfo : channel.instrumentChannelInfos)
      instrumentChannelInfo.draw();
  }  
}

 /**
  * Translucent black over the last frame leaves fading trails; the optional disc makes the centre
  * fade faster.
  */
 public void resetBackground()
{
  noStroke();
  if(backgroundClearAlpha > 0)
  {
    fill(0, backgroundClearAlpha);
    rect(0, 0, width, height);
  }
  
  if(backgroundCircleClearAlpha > 0)
  {
    fill(0, backgroundCircleClearAlpha);
    ellipse(width/2, height/2, backgroundCircleClearRadius*2, backgroundCircleClearRadius*2);
  }
}

 /**
  * Draws, in each quadrant, an outline around the region outside a circle, leaving a gap along
  * each axis, then a larger filled or unfilled copy, then two rings; width + height is used as a
  * distance past every screen edge.
  */
 public void drawDecoration()
{
  pushMatrix();
  translate(width/2, height/2);

  int arcPointCount = 50;
  float ellipseExtents = extents/2 * 1.9f;
  // Diameter, not radius: with extents 1080 and offset 10 this is 1026 + 20 = 1046.
  float ellipseExtentsInner = ellipseExtents + decorationCircleOffset*2;
  {
    stroke(255, 50);
    strokeWeight(1);
    noFill();

    // Angle that leaves a gap of about the offset next to each axis, e.g. 2·asin(10/1046) ≈ 0.019
    // rad.
    float arcAngleOffset = asin(decorationCircleOffset/ellipseExtentsInner) * 2;
    // Spreads 49 equal steps over the quarter turn between the two gaps.
    float arcAngleOffsetPart = (HALF_PI - arcAngleOffset * 2) / (arcPointCount-1);

    for(int i = 0; i < 4; i++)
    {
      PVector arcFrom = new PVector(cos(arcAngleOffset) * ellipseExtentsInner/2, sin(arcAngleOffset) * ellipseExtentsInner/2);
      // Swapping x and y mirrors the start point across the diagonal, giving the point at HALF_PI
      // minus the gap, which is also where step 49 would land.
      PVector arcTo = new PVector(arcFrom.y, arcFrom.x);

      beginShape();
      vertex(width + height, arcFrom.y);
      vertex(arcFrom.x, arcFrom.y);
      for(int j = 1; j < arcPointCount-1; j++)
        vertex(cos(arcAngleOffset + arcAngleOffsetPart * j) * ellipseExtentsInner/2, sin(arcAngleOffset + arcAngleOffsetPart * j) * ellipseExtentsInner/2);
      vertex(arcTo.x, arcTo.y);
      vertex(arcTo.x, width + height);
      vertex(width + height, width + height);
      endShape();

      stroke(255, 50);
      line(ellipseExtents/2, 0, width + height, 0);

      // Each pass rotates the drawing frame, so the same first-quadrant shape covers all four
      // quadrants.
      rotate(HALF_PI);
    }
  }

  {
    ellipseExtentsInner += decorationCircleOffset*2;

    // Larger circle with twice the gap, e.g. 2·asin(20/1066) ≈ 0.038 rad.
    float arcAngleOffset = asin((decorationCircleOffset*2)/ellipseExtentsInner) * 2;
    float arcAngleOffsetPart = (HALF_PI - arcAngleOffset * 2) / (arcPointCount-1);

    for(int i = 0; i < 4; i++)
    {
      PVector arcFrom = new PVector(cos(arcAngleOffset) * ellipseExtentsInner/2, sin(arcAngleOffset) * ellipseExtentsInner/2);
      PVector arcTo = new PVector(arcFrom.y, arcFrom.x);
      
      noStroke();
      if(decorationFilled)
        fill(30);
      else
        noFill();
        
      beginShape();
      vertex(width + height, arcFrom.y);
      vertex(arcFrom.x, arcFrom.y);
      for(int j = 1; j < arcPointCount-1; j++)
        vertex(cos(arcAngleOffset + arcAngleOffsetPart * j) * ellipseExtentsInner/2, sin(arcAngleOffset + arcAngleOffsetPart * j) * ellipseExtentsInner/2);
      vertex(arcTo.x, arcTo.y);
      vertex(arcTo.x, width + height);
      vertex(width + height, width + height);
      endShape();

      rotate(HALF_PI);
    }
  }
  
  stroke(255, 50);
  noFill();

  ellipse(0, 0, ellipseExtents, ellipseExtents);
  // Inner ring sits one offset width inside the outer one.
  ellipseExtents -= decorationCircleOffset*2;
  ellipse(0, 0, ellipseExtents, ellipseExtents);
  
  
  popMatrix();
}

/**
 * One trail per (channel, used instrument) pair; it holds the recent outer and inner positions as
 * a fixed-length history, oldest first.
 */
class InstrumentChannelInfo
{
  ChannelInfo channel;
  InstrumentData instrument;
  
  float value;
  float visible;
  
  boolean active;
  
  PVector[] prevPosRotArr;
  PVector[] prevPosRotArrCenter;
  
  InstrumentChannelInfo(ChannelInfo channel, InstrumentData instrument)
  {
    this.channel = channel;
    this.instrument = instrument;
    
    // Integer division: 4 channels give 40 frames of history, 8 give 20. Uses the module set in
    // prepareAnalysis.
    prevPosRotArr = new PVector[floor(160 / module.get_num_channels())];
    prevPosRotArrCenter = new PVector[prevPosRotArr.length];
  }
  
  /**
   * Only the slot of the channel's current instrument carries a pitch; every other slot and any
   * silent channel gets 0.
   */
  public void update()
  {
    if(active)
    {
      if(channel.isSilent())
        value = 0;
      else
        value = channel.getCurrentStepLogMapped();
    }
    else
      value = 0;
  }
  
  public void draw()
  {
    // Colour by the instrument's position among used instruments, e.g. counter 2 of 5 maps to 0.5
    // of the gradient.
    int c = getColor((float)instrument.counter / (usedInstruments.size()-1));
    
    stroke(c, 255);
    
    if(arcInnerAlpha > 0)
      fill(c, arcInnerAlpha);
    else
      noFill();

    strokeCap(SQUARE);
    float angle = rotationAngle;
    // Channels are spread evenly around the circle: channel 1 of 4 sits a quarter turn ahead.
    angle += (float)channel.index / channels.length * TWO_PI;
    PVector center = new PVector(width/2.0f, height/2.0f);

    float satelliteDistanceInner = 20;
    float satelliteDistanceOuter = satelliteDistanceInner;
    
    float minDistance = satelliteDistanceInner;
    
    // Maps value 0..1 to 20..visualRadius−20, e.g. 0.5 with radius 432 gives 216.
    float distance = minDistance + value * (visualRadius - satelliteDistanceInner - satelliteDistanceOuter);

    float dx = cos(angle);
    float dy = sin(angle);

    // Shift the history by one frame and append the current position.
    for(int j = 0; j < prevPosRotArr.length-1; j++)
    {
      prevPosRotArr[j] = prevPosRotArr[j+1];
      prevPosRotArrCenter[j] = prevPosRotArrCenter[j+1];
    }
    // Positions are stored unscaled; scale is applied at draw time, so a loudness pulse resizes
    // the whole trail.
    prevPosRotArr[prevPosRotArr.length-1] = new PVector(dx * distance, dy * distance);
    prevPosRotArrCenter[prevPosRotArr.length-1] = new PVector(dx * satelliteDistanceInner, dy * satelliteDistanceInner);

    // A null entry breaks the trail, so silent frames split it into separate shapes; the inner
    // array still gets an entry.
    if(value == 0)
      prevPosRotArr[prevPosRotArr.length-1] = null;

    // Bounds of the current run of non-null entries, which closeShape uses to walk the inner edge.
    int lastFrom = 0;
    int lastTo = 0;
    
    PVector lastDrawn = null;
    // Each run becomes one closed polygon: an inner start point along the first direction, outer
    // points oldest to newest, then inner points back.
    for(int j = 0; j < prevPosRotArr.length; j++)
    {
      PVector delta = prevPosRotArr[j];
      if(delta != null)
      {
        if(lastDrawn == null)
        {
          PVector shortDelta = new PVector(delta.x, delta.y);
          shortDelta.normalize();
          shortDelta.mult(satelliteDistanceInner * scale);
          
          beginShape();
          vertex(center.x + shortDelta.x, center.y + shortDelta.y);
          
          lastDrawn = new PVector();
          lastFrom = j;
        }
        lastDrawn.x = delta.x;
        lastDrawn.y = delta.y;

        lastTo = j;
        PVector copy = new PVector(delta.x, delta.y);
        float len = copy.mag();
        // Net effect is a multiplication by scale.
        copy.mult(len * scale / len);
        vertex(center.x + copy.x, center.y + copy.y);
      }
      else if(lastDrawn != null)
      {
        closeShape(c, center, lastFrom, lastTo);
        lastDrawn = null;
      }
    }
    
    // A run that reaches the newest entry has no null after it, so it is closed here.
    if(lastDrawn != null)
    {
      closeShape(c, center, lastFrom, lastTo);
      lastDrawn = null;
    }

  }
  
  /**
   * Adds the inner points newest to oldest so the outline does not cross itself, and ends the
   * shape begun in draw.
   */
  public void closeShape(int c, PVector center, int lastFrom, int lastTo)
  {
    for(int k = lastTo; k >= lastFrom; k--)
    {
      PVector delta = prevPosRotArrCenter[k];
      PVector copy = new PVector(delta.x, delta.y);
      float len = copy.mag();
      copy.mult(len * scale / len);
      
      vertex(center.x + copy.x, center.y + copy.y);
    }
    
    endShape(CLOSE);
    
    // The shine is a wedge from the inner edge out past the screen, along the run's first and last
    // directions.
    if(arcShineAlpha > 0)
    {
      noStroke();
      fill(c, arcShineAlpha);
      beginShape();
      for(int k = lastTo; k >= lastFrom; k--)
      {
        PVector delta = prevPosRotArrCenter[k];
        PVector copy = new PVector(delta.x, delta.y);
        float len = copy.mag();
        copy.mult(len * scale / len);
        
        vertex(center.x + copy.x, center.y + copy.y);
      }
      
      PVector fromCopy = new PVector(prevPosRotArrCenter[lastFrom].x, prevPosRotArrCenter[lastFrom].y);
      PVector toCopy = new PVector(prevPosRotArrCenter[lastTo].x, prevPosRotArrCenter[lastTo].y);
      
      fromCopy.normalize();
      toCopy.normalize();
      
      float extraDistance = width + height;
      vertex(center.x + fromCopy.x * extraDistance, center.y + fromCopy.y * extraDistance);
      vertex(center.x + toCopy.x * extraDistance, center.y + toCopy.y * extraDistance);
      
      endShape(CLOSE);
    }
    
    // Restores the stroke and fill the shine changed, since draw may start another run with them.
    stroke(c, 255);
    if(arcInnerAlpha > 0)
      fill(c, arcInnerAlpha);
    else
      noFill();
  }
}

/**
 * Fixed log values from LogTable, used by getCurrentStepLog.
 */
static final int LOG_2_8287 = LogTable.log_2(8287);
static final int LOG_2_8363 = LogTable.log_2(8363);
static final int LOG_2_1712 = LogTable.log_2(1712);

/**
 * Indexed by instrument number minus one; entries exist for empty samples as well.
 */
InstrumentData[] allInstruments;
ChannelInfo[] channels;

class InstrumentData
{
  /**
   * One-based instrument number as used in note data.
   */
  int index;
  /**
   * Position in usedInstruments for instruments added to it, and the index into each channel's
   * slot array.
   */
  int counter;
  
  float radius;
  
  int length;
  short[] sampleData;
  boolean looping;
  
  public InstrumentData(int index, int counter, Sample sample)
  {
    this.index = index;
    this.counter = counter;
    this.radius = 0;
    this.sampleData = sample.sample_data;
    this.length = sample.sample_data_length;
    // A loop longer than one sample counts as looping.
    this.looping = sample.loop_length > 1;
  }
}

/**
 * Wraps one player channel and tracks which instrument it is playing, keeping that instrument's
 * slot active.
 */
class ChannelInfo
{
  int index;
  Channel channel;
  InstrumentData currentInstrument;
  InstrumentChannelInfo[] instrumentChannelInfos;
  
  float endTime;
  
  public ChannelInfo(int index, Channel channel)
  {
    this.index = index;
    this.channel = channel;
    
    // One slot per used instrument, in usedInstruments order, so counter indexes it directly.
    this.instrumentChannelInfos = new InstrumentChannelInfo[usedInstruments.size()];
    
    for(int i = 0; i < usedInstruments.size(); i++)
      instrumentChannelInfos[i] = new InstrumentChannelInfo(this, usedInstruments.get(i));
  }
  
  /**
   * Deactivating first keeps at most one slot active per channel. Looping samples get endTime −1;
   * others get the play position plus the sample length.
   */
  public void setCurrentInstrument(InstrumentData instrument)
  {
    deactivateCurrentInstrument();
    currentInstrument = instrument;
    
    if(currentInstrument.looping)
      endTime = -1;
    else
      endTime = player.play_position + currentInstrument.length;
    
    if(currentInstrument != null)
    {
      instrumentChannelInfos[currentInstrument.counter].active = true;
    }
  }
  
  public void deactivateCurrentInstrument()
  {
    if(currentInstrument != null)
    {
      instrumentChannelInfos[currentInstrument.counter].active = false;
      currentInstrument = null;
    }
  }
  
  public void update()
  {
    for(InstrumentChannelInfo info : instrumentChannelInfos)
      info.update();
  }
  
  /**
   * Counts as silent at play position 0, at or past the song's end, or when the reflective read
   * throws.
   */
  public boolean isSilent()
  {
    try
    {
      if(player.play_position == 0 || player.play_position >= player.song_duration)
        return true;
      
      return (Boolean)fieldChannelSilent.get(channel);
    }
    catch (Exception ex)
    {
      return true;
    }
  }
  
  /**
   * Reads the channel's private period and log sampling rate, clamps the period to 32..32768, then
   * builds a log frequency by one of two formulas chosen by linear_periods and pal. The result is
   * 100 times the base-2 log of what raise_2 returns for the difference; −5 signals a failed read.
   */
  public float getCurrentStepLog()
  {
    try
    {
        int period = (Integer)fieldChannelPeriod.get(channel);
        int log_2_sampling_rate = (Integer)fieldChannelLog2SamplingRate.get(channel);
        
        if(period < 32)
          period = 32;
          
        if(period > 32768)
          period = 32768;
        
        int log_2_freq;
        if (module.linear_periods)
          log_2_freq = LOG_2_8363 + (((4608 - period) << 15) / 768);
        else
        {
          int log_2_sample_rate = module.pal ? LOG_2_8287 : LOG_2_8363;
          log_2_freq = log_2_sample_rate + LOG_2_1712 - LogTable.log_2(period);
        }
        int log2 = log_2_freq - log_2_sampling_rate;
        
        return log(LogTable.raise_2(log2)) / log(2) * 100;
    }
    catch (Exception ex)
    {
      return -5;
    }
  }
  
  /**
   * Records extremes for printInfo, then clamps to lowerPitch..upperPitch and maps to 0..1, e.g.
   * with 1000..1500 the value 1250 gives 0.5 and 900 gives 0.
   */
  public float getCurrentStepLogMapped()
  {
    float value = getCurrentStepLog();
    if (value < lowestPitchFound)
      lowestPitchFound =  value;
    if (value > highestPitchFound)
      highestPitchFound = value;
    
    value = max(lowerPitch, min(upperPitch, value));
    
    return map(value, lowerPitch, upperPitch, 0, 1);
      
  }
  
  public int getVolume()
  {
    if(isSilent())
      return 0;
      
    return channel.chanvolfinal;
  }
}

/**
 * Only instruments with non-empty sample data; rebuilt on every prepareAnalysis.
 */
ArrayList<InstrumentData> usedInstruments = new ArrayList<InstrumentData>();

/**
 * Set in prepareAnalysis; a field whose lookup fails keeps its previous value, null on the first
 * run, and reads through it then fall into the readers' catch blocks.
 */
Field fieldChannelSilent;
Field fieldChannelPeriod;
Field fieldChannelLog2SamplingRate;

Player player;
Module module;
IBXM ibxm;
/**
 * One float per 16-bit value of the player's output buffer, in −1..1.
 */
float[] samples;
float peak;
float rms;

/**
 * Pitch range mapped to 0..1, read from the XML; the found extremes are the observed range for
 * tuning it.
 */
float lowerPitch;
float upperPitch;
float lowestPitchFound;
float highestPitchFound;

PortaMod mod;

/**
 * Needs the song already loaded, since it reads the player and module from mod. Only the first
 * sample of each instrument is used.
 */
public void prepareAnalysis(XML xml)
{
  lowestPitchFound = Float.POSITIVE_INFINITY;
  highestPitchFound = Float.NEGATIVE_INFINITY;
  
  lowerPitch = xml.getFloat("lowerPitch", 1000);
  upperPitch = xml.getFloat("upperPitch", 1500);
  
  player = mod.player;
  module = player.module;
  ibxm = player.ibxm;
  
  Instrument[] instruments = module.instruments;
  
  usedInstruments.clear();
  
  allInstruments = new InstrumentData[instruments.length];
  for (int i = 0; i < instruments.length; i += 1)
  {
    Instrument instrument = (Instrument)mod.oldsamples.get(i);
    Sample sample = instrument.samples[0];
    InstrumentData instrumentData = new InstrumentData(i + 1, usedInstruments.size(), sample);
    allInstruments[i] = instrumentData;
    if (sample.sample_data_length > 0)
    {
      usedInstruments.add(instrumentData);
    }
  }

  // Allocate per-channel display objects.
  channels = new ChannelInfo[module.get_num_channels()];
  for (int i = 0; i < channels.length; i += 1)
  {
    // ChannelInfo builds its slots from usedInstruments, so the instruments must be gathered
    // first.
    channels[i] = new ChannelInfo(i, ibxm.channels[i]);
  }
  
  // Channel internals are not public, so they are read via reflection.
  try
  {      
    fieldChannelPeriod = Channel.class.getDeclaredField("period");
    fieldChannelPeriod.setAccessible(true);
    
    fieldChannelLog2SamplingRate = Channel.class.getDeclaredField("log_2_sampling_rate");
    fieldChannelLog2SamplingRate.setAccessible(true);
    
    fieldChannelSilent = Channel.class.getDeclaredField("silent");
    fieldChannelSilent.setAccessible(true);
  }
  catch (Exception ex)
  {
  }
}

/**
 * Instrument 0 in the note means no instrument change; an instrument with empty sample data is
 * skipped, so the channel keeps its previous one.
 */
public void grabNewdata(PortaMod mod)
{
  NoteData note = mod.localnotes;
    
  ChannelInfo channelInfo = channels[note.channel];
  if (note.inst != 0)
  {
    InstrumentData instrument = getInstrumentData(note.inst);
    if (instrument.length == 0)
    {
      return;
    }
    channelInfo.setCurrentInstrument(instrument);
  }
}

/**
 * Converts the one-based instrument number to an array index.
 */
public InstrumentData getInstrumentData(int instrument) {
  return allInstruments[instrument - 1];
}

/**
 * Decodes big-endian signed 16-bit values: the high byte keeps its sign when shifted and the low
 * byte is masked, e.g. 0xFF 0x00 gives −256, about −0.0078. The array is allocated on the first
 * call from the buffer length.
 */
public void processSamples()
{
  byte[] outputBuffer = player.output_buffer;
  if(samples == null)
    samples = new float[outputBuffer.length / 2];
  {
    int i = 0;
    int s = 0;
    while (i < outputBuffer.length)
    {
      int sample = 0;
      sample |= outputBuffer[i++] << 8; 
      sample |= outputBuffer[i++] & 0xFF; 
      samples[s++] = sample / 32768f;
    }
  }
  
  rms = 0;
  peak = 0;
  for(float sample : samples)
  {
    float abs = abs(sample);
    if(abs > peak)
      peak = abs;
    rms += sample * sample;
  }
  // Root mean square over the whole buffer, in 0..1.
  rms = sqrt(rms / samples.length);
}

public void printInfo()
{
  println("Pitch: " + lowestPitchFound + " to " + highestPitchFound);
  // Seek divided by 1000 is set against songLength, with the percentage after it.
  println("Seek position: " + floor(mod.getSeek() / 1000) + " / " + mod.songLength + ", " + floor(mod.getSeek() / 1000.0f / mod.songLength * 100) + "%");
}

/**
 * Debug view: red circle sized by peak, green by rms.
 */
public void debugDrawPeakAndRms()
{
  background(0);
  stroke(255, 0, 0);
  noFill();
  float r = peak * 500;
  ellipse(width/2, height/2, r, r);
  
  stroke(0, 255, 0);
  r = rms * 1200;
  ellipse(width/2, height/2, r, r);
}

/**
 * Debug view: the current buffer as a waveform across the screen.
 */
public void debugDrawSamples()
{  
  stroke(255);
  noFill();
  
  float delta = width / (samples.length-1f);
  float centerY = height/2;
  beginShape();
  for(int i = 0; i < samples.length; i++)
  {
    vertex(i * delta, centerY + samples[i] * height);
  }
  endShape();
}

/**
 * Debug view: one column per channel with a bar at its mapped pitch.
 */
public void debugDrawChannelPitch()
{
  float blockHeight = 10f;
  
  for(int i = 0; i < channels.length; i++)
  {
    ChannelInfo channelInfo = channels[i];
    
    // Read before the silence check, so the found extremes update even for skipped channels.
    float value = channelInfo.getCurrentStepLogMapped();
    
    if(channelInfo.isSilent() || channelInfo.currentInstrument == null)
      continue;
    
    fill(getColor((float)channelInfo.currentInstrument.counter / (usedInstruments.size()-1)));
    float rectWidth = width / channels.length;
    float leftX = i * rectWidth;
    float y = (1-value)*height;
    
    rect(leftX, y-blockHeight/2, rectWidth, blockHeight);
  }
}

/**
 * Debug view: a grid with a column per channel and a row per used instrument; the white bar marks
 * the pitch inside the current instrument's cell.
 */
public void debugDrawChannelInstruments()
{
  float blockHeight = 4f;
  float rectWidth = (float)width / channels.length;
  float rectHeight = (float)height / usedInstruments.size();
  
  for(int i = 0; i < channels.length; i++)
  {
    ChannelInfo channelInfo = channels[i];
    
    float value = channelInfo.getCurrentStepLogMapped();
    
    if(channelInfo.isSilent() || channelInfo.currentInstrument == null)
      continue;
    
    fill(getColor((float)channelInfo.currentInstrument.counter / (usedInstruments.size()-1)));
    float x = i * rectWidth;
    float y = channelInfo.currentInstrument.counter * rectHeight;
    
    rect(x, y, rectWidth, rectHeight);
    
    fill(255);
    y += (1-value)*rectHeight;
    rect(x, y-blockHeight/2, rectWidth, blockHeight);
  }
}

// Mod loading & playback

public void audioSetup()
{
  mod = new PortaMod(this);
}

public void audioLoad(String song)
{
  mod.doModLoad(song, false, 64);
  // The song plays once; draw then stops once the player is no longer playing.
  mod.setSongloop(false);
}

public void audioContinue()
{
  mod.play();
}

public void audioPause()
{
  mod.pause();
}

public void audioSkipBackward()
{
  // Clamped at 0; forward skips are not clamped here.
  mod.setSeek(max(mod.getSeek() - seekSkip, 0));
}

public void audioSkipForward()
{
  mod.setSeek(mod.getSeek() + seekSkip);
}

public boolean isAudioPaused()
{
  return mod.paused;
}

public boolean isAudioPlaying()
{
  return mod.playing;
}

boolean loading = false;
String baseSongName = "chiptune.mod";
String settingsXML = "default.xml";
float scaling;

int[] gradient;

int seekSkip = 5 * 1000;
boolean manualPause = false;

/**
 * Pauses and opens a file dialog; Processing calls fileSelected by name with the choice, or with
 * null on cancel.
 */
public void selectXML()
{
  mod.pause();
  selectInput("Select config XML", "fileSelected");
}

public void fileSelected(File selection)
{
  if (selection != null)
  {
    settingsXML = selection.getAbsolutePath();
    reset();
  }
  else
    audioContinue();
}

/**
 * loading keeps draw idle while state is rebuilt. If the XML cannot be read, the dialog opens and
 * loading stays true until a later reset succeeds.
 */
public void reset()
{
  loading = true;
  
  XML xml;
  try
  {
    xml = loadXML(settingsXML);
    if(xml == null)
      throw new RuntimeException("Cannot read " + settingsXML);
  }
  catch(Exception ex)
  {
    selectXML();
    return;
  }
  
  String song = xml.getString("song", baseSongName);
  
  scaling = xml.getFloat("scaling", 3);
  String gradientFilename = xml.getString("gradient", "gradientHue240-480.png");
  // Only the exact string "true" reverses the gradient.
  boolean gradientReverse = xml.getString("gradientReverse", "false").equals("true");
  
  audioLoad(song);

  PImage gradientImage = loadImage(gradientFilename);
  gradient = new int[gradientImage.width];
  // Colours come from the image's top row, optionally in reverse order.
  for(int i = 0; i < gradientImage.width; i++)
    gradient[i] = gradientImage.get(gradientReverse ? gradientImage.width - i - 1 : i, 0);
  
  prepare(xml);
  
  loading = false;
  
  background(0);
  
  // A pause the user set with the down key survives a reload.
  if(!manualPause)
    audioContinue();
}

public void keyPressed()
{
  if(keyCode == LEFT)
  {
    audioSkipBackward();
  }
  else if(keyCode == RIGHT)
  {
    audioSkipForward();
  }
  else if(keyCode == UP)
  {
    reset();
  }
  else if(keyCode == DOWN)
  {
    if(isAudioPaused())
    {
      audioContinue();
      manualPause = false;
    }
    else
    {
      audioPause();
      manualPause = true;
    }
  }
  else if(key == 'i')
    printInfo();
  
  // Checked separately from the chain above, so space opens the dialog whatever keyCode holds.
  if(key == ' ')
    selectXML();
}

public void draw()
{
  // Frames are skipped while loading, paused or stopped, so executeDraw never runs on half-built
  // tables.
  if (loading || isAudioPaused() || !isAudioPlaying())
    return;
   
  executeDraw();
}

public int getColor(float percent)
{
  // Maps 0..1 to a gradient index, clamped at the last, e.g. 256 entries: 0.5 gives 128, 1 gives
  // 255.
  return gradient[min((int)(gradient.length*percent), gradient.length-1)];
}

public void settings()
{
  fullScreen();
}

public static void main(String[] passedArgs)
{
  String[] appletArgs = new String[] { "s046_a_slice_of_pi" };
  if (passedArgs != null)
    PApplet.main(concat(appletArgs, passedArgs));
  else
    PApplet.main(appletArgs);
}
}
