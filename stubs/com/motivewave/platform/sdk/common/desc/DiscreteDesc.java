// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

import com.motivewave.platform.sdk.common.NVP;

import java.util.List;

public class DiscreteDesc extends SettingDescriptor
{
  public DiscreteDesc(String key, String label, String defaultValue, List<NVP> options) { super(key, defaultValue); }
}
