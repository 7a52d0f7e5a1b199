// Stand-in for the PortaMod library (crayolon.portamod), written for this project: one channel of
// the mixer. A MOD period p is kept as 4p, so the frequency is 8287 * 1712 / period.
package crayolon.portamod;

public class Channel
{
  int period;
  int log_2_sampling_rate;
  boolean silent = true;
  public int chanvolfinal;

  int rate;
  Sample sample;
  double position;
  int volume;

  Channel(int rate)
  {
    this.rate = rate;
    log_2_sampling_rate = LogTable.log_2(rate);
  }

  void row(int instrument, int note, int effect, int parameter, Module module, int globalVolume)
  {
    if (instrument > 0 && instrument <= 31)
    {
      sample = module.instruments[instrument - 1].samples[0];
      volume = sample.volume;
    }
    if (note > 0 && sample != null)
    {
      period = (int)Math.round(note * 4 * Math.pow(2, -sample.finetune / 96.0));
      position = 0;
      silent = sample.sample_data_length == 0;
    }
    if (effect == 0xC)
      volume = Math.min(parameter, 64);
    chanvolfinal = volume * globalVolume / 64;
  }

  // Adds frames of this channel to a stereo buffer from the frame at offset; with no buffer it only
  // moves through the sample.
  void mix(int[] buffer, int offset, int frames)
  {
    if (silent)
      return;
    double step = 8287.0 * 1712 / period / rate;
    for (int i = offset; i < offset + frames; i++)
    {
      if (position >= sample.sample_data_length)
      {
        if (sample.loop_length == 0)
        {
          silent = true;
          return;
        }
        position = sample.loop_start + (position - sample.loop_start) % sample.loop_length;
      }
      if (buffer != null)
      {
        int value = sample.sample_data[(int)position] * chanvolfinal / 64;
        buffer[i * 2] += value;
        buffer[i * 2 + 1] += value;
      }
      position += step;
    }
  }
}
