// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingGroup
{
  final List<SettingDescriptor> rows = new ArrayList<>();

  public SettingGroup(String label) {}
  public void addRow(SettingDescriptor row) { rows.add(row); }
}
