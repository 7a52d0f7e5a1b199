// Stand-in for the PortaMod library (crayolon.portamod), written for this project: a MOD instrument
// holds one sample; an empty slot holds one of length 0.
package crayolon.portamod;

public class Instrument
{
  public Sample[] samples = { new Sample() };
}
