// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class DoubleDescriptor extends SettingDescriptor
{
  public DoubleDescriptor(String key, String label, double defaultValue, double min, double max, double step) { super(key, defaultValue); }
}
