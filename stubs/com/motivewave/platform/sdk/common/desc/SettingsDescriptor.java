// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

public class SettingsDescriptor
{
  private final List<SettingTab> tabs = new ArrayList<>();

  public SettingTab addTab(String label) { return addTab(new SettingTab(label)); }
  public SettingTab addTab(SettingTab tab) { tabs.add(tab); return tab; }
  public void addDependency(EnabledDependency dependency) {}
  public void addQuickSettings(String... keys) {}

  /** @return the default of the row registered under {@code key}, or null */
  public Object getDefaultValue(String key)
  {
    for (SettingTab tab : tabs)
      for (SettingGroup group : tab.groups)
        for (SettingDescriptor row : group.rows)
          if (row.getName().equals(key)) return row.getDefaultValue();
    return null;
  }
}
