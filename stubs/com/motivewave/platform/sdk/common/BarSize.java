// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

/** A linear (time) bar size of whole minutes. */
public class BarSize
{
  private final int minutes;

  public BarSize(int minutes) { this.minutes = minutes; }

  /**
   * Always true here, unlike MotiveWave, where range and other non-time bar sizes are not linear.
   */
  public boolean isLinear() { return true; }
  public int getIntervalMinutes() { return minutes; }
  public Enums.BarSizeType getType() { return Enums.BarSizeType.LINEAR; }

  @Override public String toString() { return minutes + " min"; }
  @Override public boolean equals(Object o) { return o instanceof BarSize && ((BarSize) o).minutes == minutes; }
  @Override public int hashCode() { return minutes; }
}
