// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class StringDescriptor extends SettingDescriptor
{
  public StringDescriptor(String key, String label, String defaultValue) { super(key, defaultValue); }
}
