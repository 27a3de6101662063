// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

public class NVP
{
  private final String name;
  private final Object value;

  public NVP(String name, Object value) { this.name = name; this.value = value; }
}
