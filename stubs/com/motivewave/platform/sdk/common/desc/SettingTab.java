// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingTab
{
  final List<SettingGroup> groups = new ArrayList<>();

  public SettingTab(String label) {}
  public SettingGroup addGroup(String label) { return addGroup(new SettingGroup(label)); }
  public SettingGroup addGroup(SettingGroup group) { groups.add(group); return group; }
}
