// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

import java.awt.Color;

public class Defaults
{
  private final String version;
  private final Color barUpColor;
  private final Color barDownColor;

  public Defaults(String version, Color barUpColor, Color barDownColor)
  {
    this.version = version; this.barUpColor = barUpColor; this.barDownColor = barDownColor;
  }

  public String getVersion() { return version; }
  public Color getBarUpColor() { return barUpColor; }
  public Color getBarDownColor() { return barDownColor; }
}
