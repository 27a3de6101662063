// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common.desc;

public class EnabledDependency
{
  public EnabledDependency(String source, String... targets) {}
  public EnabledDependency(boolean enabledWhen, String source, String... targets) {}
}
