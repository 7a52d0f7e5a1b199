// Stand-in for the PortaMod library (crayolon.portamod), written for this project: one sample of a
// MOD instrument, 16 bit, with its loop in frames (loop_length 0: no loop).
package crayolon.portamod;

public class Sample
{
  public short[] sample_data = new short[0];
  public int sample_data_length;
  public int loop_start;
  public int loop_length;
  int volume;
  int finetune;
}
