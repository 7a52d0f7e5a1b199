// Stand-in for the PortaMod library (crayolon.portamod), written for this project: fixed-point
// base-2 logarithms with 15 fraction bits.
package crayolon.portamod;

public class LogTable
{
  public static int log_2(int x)
  {
    return (int)Math.round(Math.log(x) / Math.log(2) * 32768);
  }

  public static int raise_2(int x)
  {
    return (int)Math.round(Math.pow(2, x / 32768.0) * 32768);
  }
}
