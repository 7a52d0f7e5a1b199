// Stand-in for the PortaMod library (crayolon.portamod), written for this project: a MOD file read
// into its 31 instruments, order list and patterns.
package crayolon.portamod;

public class Module
{
  public Instrument[] instruments = new Instrument[31];
  public boolean linear_periods = false;
  public boolean pal = true;

  int num_channels = 4;
  int song_length;
  int[] sequence = new int[128];
  byte[][] patterns;

  Module(byte[] data)
  {
    String signature = new String(data, 1080, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    if (signature.matches("\\dCHN"))
      num_channels = signature.charAt(0) - '0';
    else if (signature.matches("\\d\\dC[HN]"))
      num_channels = Integer.parseInt(signature.substring(0, 2));

    song_length = data[950] & 0xFF;
    int patternCount = 0;
    for (int i = 0; i < 128; i++)
    {
      sequence[i] = data[952 + i] & 0x7F;
      patternCount = Math.max(patternCount, sequence[i] + 1);
    }
    int patternSize = 64 * num_channels * 4;
    patterns = new byte[patternCount][];
    for (int i = 0; i < patternCount; i++)
      patterns[i] = java.util.Arrays.copyOfRange(data, 1084 + i * patternSize, 1084 + (i + 1) * patternSize);

    int offset = 1084 + patternCount * patternSize;
    for (int i = 0; i < 31; i++)
    {
      int header = 20 + i * 30;
      Sample sample = new Sample();
      sample.finetune = (byte)(data[header + 24] << 4) >> 4;
      sample.volume = Math.min(data[header + 25], 64);
      int length = Math.max(0, Math.min(word(data, header + 22), data.length - offset));
      sample.sample_data = new short[length];
      for (int j = 0; j < length; j++)
        sample.sample_data[j] = (short)(data[offset + j] << 8);
      sample.sample_data_length = length;
      int loopStart = Math.min(word(data, header + 26), length);
      int loopLength = Math.min(word(data, header + 28), length - loopStart);
      if (loopLength > 2)
      {
        sample.loop_start = loopStart;
        sample.loop_length = loopLength;
      }
      offset += word(data, header + 22);
      instruments[i] = new Instrument();
      instruments[i].samples[0] = sample;
    }
  }

  // A big-endian count of 16-bit words, returned in bytes (= 8-bit frames).
  static int word(byte[] data, int at)
  {
    return ((data[at] & 0xFF) << 8 | data[at + 1] & 0xFF) * 2;
  }

  public int get_num_channels()
  {
    return num_channels;
  }
}
