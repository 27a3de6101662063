// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

/** One trade: its time (epoch ms), price, size and whether it traded at the ask. */
public class Tick
{
  private final long time;
  private final double price;
  private final int volume;
  private final boolean askTick;

  public Tick(long time, double price, int volume, boolean askTick)
  {
    this.time = time; this.price = price; this.volume = volume; this.askTick = askTick;
  }

  public long getTime() { return time; }
  public double getPrice() { return price; }
  public int getVolume() { return volume; }
  public boolean isAskTick() { return askTick; }
}
