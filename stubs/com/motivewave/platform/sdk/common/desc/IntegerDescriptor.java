// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class IntegerDescriptor extends SettingDescriptor
{
  public IntegerDescriptor(String key, String label, int defaultValue, int min, int max, int step) { super(key, defaultValue); }
}
