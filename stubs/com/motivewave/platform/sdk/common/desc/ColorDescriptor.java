// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class ColorDescriptor extends SettingDescriptor
{
  public ColorDescriptor(String key, String label, java.awt.Color defaultValue) { super(key, defaultValue); }
}
