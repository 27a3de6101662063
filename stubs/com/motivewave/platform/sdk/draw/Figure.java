// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.draw;

import com.motivewave.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;

public class Figure
{
  public Figure() {}
  public void draw(Graphics2D g, DrawContext ctx) {}
  public boolean contains(double x, double y, DrawContext ctx) { return false; }
}
