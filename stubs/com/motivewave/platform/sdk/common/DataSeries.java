// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** Time bars built from trades; every bar but the last (still forming) is complete. */
public class DataSeries
{
  private static final class Bar
  {
    long start; double open, high, low, close; long volume; Color color;
  }

  private final long barMillis;
  private final List<Bar> bars = new ArrayList<>();

  DataSeries(long barMillis) { this.barMillis = barMillis; }

  void addTick(Tick tick)
  {
    long start = tick.getTime() - Math.floorMod(tick.getTime(), barMillis);
    int index = findIndex(tick.getTime());
    Bar bar = index >= 0 ? bars.get(index) : null;
    if (bar == null)
    {
      bar = new Bar();
      bar.start = start;
      bar.open = bar.high = bar.low = tick.getPrice();
      int at = 0;
      while (at < bars.size() && bars.get(at).start < start) at++;
      bars.add(at, bar);
    }
    bar.high = Math.max(bar.high, tick.getPrice());
    bar.low = Math.min(bar.low, tick.getPrice());
    bar.close = tick.getPrice();
    bar.volume += tick.getVolume();
  }

  public int size() { return bars.size(); }
  public long getStartTime(int i) { return bars.get(i).start; }
  public long getEndTime(int i) { return bars.get(i).start + barMillis; }
  public boolean isBarComplete(int i) { return i < bars.size() - 1; }
  public double getOpen(int i) { return bars.get(i).open; }
  public double getHigh(int i) { return bars.get(i).high; }
  public double getLow(int i) { return bars.get(i).low; }
  public double getClose(int i) { return bars.get(i).close; }
  public long getVolume(int i) { return bars.get(i).volume; }
  public void setPriceBarColor(int i, Color color) { bars.get(i).color = color; }
  /** Host side: the colour a study gave the bar, or null. */
  public Color getPriceBarColor(int i) { return bars.get(i).color; }

  /** @return the index of the bar holding {@code time}, or -1 */
  public int findIndex(long time)
  {
    int lo = 0, hi = bars.size() - 1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      long start = bars.get(mid).start;
      if (time < start) hi = mid - 1;
      else if (time >= start + barMillis) lo = mid + 1;
      else return mid;
    }
    return -1;
  }
}
