// Stand-in for the PortaMod library (crayolon.portamod), written for this project: the pattern cell
// that was played last, handed to the sketch's grabNewdata.
package crayolon.portamod;

public class NoteData
{
  public int channel;
  public int inst;
}
