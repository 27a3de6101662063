// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

import java.awt.Rectangle;

/** The chart's geometry: maps a time to x and a price to y inside the bounds. */
public class DrawContext
{
  private final Rectangle bounds;
  private final long startTime, endTime;
  private final double minPrice, maxPrice;
  private final int barWidth;

  public DrawContext(Rectangle bounds, long startTime, long endTime, double minPrice, double maxPrice, int barWidth)
  {
    this.bounds = bounds; this.startTime = startTime; this.endTime = endTime;
    this.minPrice = minPrice; this.maxPrice = maxPrice; this.barWidth = barWidth;
  }

  public int translateTime(long time)
  {
    return bounds.x + (int) Math.round((double) (time - startTime) * bounds.width / (endTime - startTime));
  }

  public int translateValue(double price)
  {
    return bounds.y + (int) Math.round((maxPrice - price) * bounds.height / (maxPrice - minPrice));
  }

  public Rectangle getBounds() { return bounds; }
  public int getBarWidth() { return barWidth; }
}
