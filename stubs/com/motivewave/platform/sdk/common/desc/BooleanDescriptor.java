// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class BooleanDescriptor extends SettingDescriptor
{
  public BooleanDescriptor(String key, String label, Boolean defaultValue) { super(key, defaultValue); }
}
