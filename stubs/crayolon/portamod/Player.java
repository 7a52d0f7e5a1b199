// Stand-in for the PortaMod library (crayolon.portamod), written for this project: the song being
// played, its position in output frames and the block of 16-bit big-endian stereo mixed last.
package crayolon.portamod;

public class Player
{
  static final int RATE = 48000;
  static final int BLOCK = 1024;

  public Module module;
  public IBXM ibxm;
  public int play_position;
  public int song_duration;
  public byte[] output_buffer = new byte[BLOCK * 4];

  int[] mixBuffer = new int[BLOCK * 2];

  Player(Module module)
  {
    this.module = module;
    ibxm = new IBXM(module, RATE);
    seek(Integer.MAX_VALUE);
    song_duration = play_position;
    seek(0);
  }

  // Puts the song at frame frames as if it had played there from the start; past the end it lands
  // at the end. Notes passed over are not reported.
  synchronized void seek(int frames)
  {
    PortaMod notes = ibxm.notes;
    ibxm.notes = null;
    ibxm.restart();
    play_position = ibxm.mix(null, frames);
    ibxm.notes = notes;
  }

  synchronized void mixBlock()
  {
    java.util.Arrays.fill(mixBuffer, 0);
    play_position += ibxm.mix(mixBuffer, BLOCK);
    for (int i = 0; i < mixBuffer.length; i++)
    {
      int value = Math.max(-32768, Math.min(32767, mixBuffer[i] / 2));
      output_buffer[i * 2] = (byte)(value >> 8);
      output_buffer[i * 2 + 1] = (byte)value;
    }
  }
}
