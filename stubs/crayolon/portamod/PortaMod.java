// Stand-in for the PortaMod library (crayolon.portamod), written for this project: loads a MOD file
// and plays it on a thread of its own, to the sound device where one opens and otherwise keeping
// real time by itself. Each note played is handed to the sketch's grabNewdata(PortaMod).
package crayolon.portamod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class PortaMod implements Runnable
{
  public volatile Player player;
  public ArrayList oldsamples = new ArrayList();
  public NoteData localnotes = new NoteData();
  public int songLength;
  public volatile boolean paused;
  public volatile boolean playing;

  PApplet parent;
  Method grabNewdata;
  SourceDataLine line;
  Thread thread;

  public PortaMod(PApplet parent)
  {
    this.parent = parent;
    try
    {
      grabNewdata = parent.getClass().getMethod("grabNewdata", PortaMod.class);
    }
    catch (NoSuchMethodException ex)
    {
    }
    try
    {
      AudioFormat format = new AudioFormat(Player.RATE, 16, 2, true, true);
      line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
    }
    catch (Exception ex)
    {
      line = null;
    }
  }

  public void doModLoad(String path, boolean autostart, int volume)
  {
    player = null;
    playing = false;
    try
    {
      if (thread != null)
        thread.join();
    }
    catch (InterruptedException ex)
    {
    }
    Player loaded = new Player(new Module(parent.loadBytes(path)));
    loaded.ibxm.globalVolume = volume;
    loaded.ibxm.notes = this;
    oldsamples = new ArrayList(Arrays.asList(loaded.module.instruments));
    songLength = loaded.song_duration / Player.RATE;
    player = loaded;
    if (autostart)
      play();
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  public void setSongloop(boolean loop)
  {
    player.ibxm.loop = loop;
  }

  public void play()
  {
    paused = false;
    playing = true;
  }

  public void pause()
  {
    paused = true;
  }

  public int getSeek()
  {
    return (int)(player.play_position * 1000L / Player.RATE);
  }

  public void setSeek(int milliseconds)
  {
    player.seek((int)Math.min(milliseconds * (long)Player.RATE / 1000, Integer.MAX_VALUE));
  }

  void note(int channel, int instrument)
  {
    localnotes.channel = channel;
    localnotes.inst = instrument;
    try
    {
      if (grabNewdata != null)
        grabNewdata.invoke(parent, this);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void run()
  {
    Player current = player;
    long next = System.nanoTime();
    while (current == player)
    {
      if (!playing || paused)
      {
        parent.delay(10);
        next = System.nanoTime();
        continue;
      }
      current.mixBlock();
      if (line != null)
        line.write(current.output_buffer, 0, current.output_buffer.length);
      else
      {
        next += Player.BLOCK * 1000000000L / Player.RATE;
        parent.delay((int)Math.max(0, (next - System.nanoTime()) / 1000000));
      }
    }
  }
}
