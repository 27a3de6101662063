// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

/** One row of a settings dialog: a key and its default value. */
public class SettingDescriptor
{
  private final String key;
  private final Object defaultValue;

  protected SettingDescriptor(String key, Object defaultValue) { this.key = key; this.defaultValue = defaultValue; }

  public String getName() { return key; }
  public Object getDefaultValue() { return defaultValue; }
}
