// Stand-in for the PortaMod library (crayolon.portamod), written for this project: the sequencer
// and mixer. It plays the rows of the order list and the effects Fxx, Cxx, Bxx and Dxx; a tick lasts
// 2.5 / tempo seconds.
package crayolon.portamod;

public class IBXM
{
  public Channel[] channels;

  Module module;
  PortaMod notes;
  int rate;
  int globalVolume = 64;
  boolean loop;

  int speed, tempo, tick, tickFrames, position, row, nextPosition, nextRow;
  boolean ended;
  boolean[] played = new boolean[128];

  IBXM(Module module, int rate)
  {
    this.module = module;
    this.rate = rate;
    channels = new Channel[module.get_num_channels()];
    for (int i = 0; i < channels.length; i++)
      channels[i] = new Channel(rate);
    restart();
  }

  // Back to the start of the song, every channel silent, the same Channel objects kept.
  void restart()
  {
    speed = 6;
    tempo = 125;
    tick = tickFrames = position = row = 0;
    nextPosition = -1;
    ended = module.song_length == 0;
    java.util.Arrays.fill(played, false);
    played[0] = true;
    for (Channel channel : channels)
      channel.silent = true;
  }

  // Mixes up to frames frames into a stereo buffer (or only advances with none) and returns how many
  // were played; fewer once the song has ended.
  int mix(int[] buffer, int frames)
  {
    int done = 0;
    while (done < frames)
    {
      if (tickFrames == 0)
      {
        if (ended)
          break;
        playTick();
        tickFrames = rate * 5 / (tempo * 2);
      }
      int count = Math.min(tickFrames, frames - done);
      for (Channel channel : channels)
        channel.mix(buffer, done, count);
      tickFrames -= count;
      done += count;
    }
    return done;
  }

  void playTick()
  {
    if (tick == 0)
      playRow();
    if (++tick < speed)
      return;
    tick = 0;
    if (nextPosition < 0 && ++row < 64)
      return;
    int target = nextPosition < 0 ? position + 1 : nextPosition;
    row = nextPosition < 0 ? 0 : nextRow;
    nextPosition = -1;
    if (target >= module.song_length || played[target])
    {
      ended = !loop;
      java.util.Arrays.fill(played, false);
      target = 0;
    }
    position = target;
    played[target] = true;
  }

  void playRow()
  {
    byte[] pattern = module.patterns[module.sequence[position]];
    for (int c = 0; c < channels.length; c++)
    {
      int at = (row * channels.length + c) * 4;
      int instrument = pattern[at] & 0xF0 | (pattern[at + 2] & 0xF0) >> 4;
      int note = (pattern[at] & 0x0F) << 8 | pattern[at + 1] & 0xFF;
      int effect = pattern[at + 2] & 0x0F;
      int parameter = pattern[at + 3] & 0xFF;
      channels[c].row(instrument, note, effect, parameter, module, globalVolume);
      if (effect == 0xF && parameter > 0 && parameter < 32)
        speed = parameter;
      else if (effect == 0xF && parameter >= 32)
        tempo = parameter;
      else if (effect == 0xB)
      {
        nextPosition = parameter;
        nextRow = 0;
      }
      else if (effect == 0xD)
      {
        nextPosition = position + 1;
        nextRow = Math.min((parameter >> 4) * 10 + (parameter & 0xF), 63);
      }
      if (notes != null && (instrument > 0 || note > 0))
        notes.note(c, instrument);
    }
  }
}
