// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A study's setting values: the defaults of the descriptors it registered until a value is set. */
public class Settings
{
  private final Map<String, Object> values = new HashMap<>();
  private final Supplier<SettingsDescriptor> descriptor;

  public Settings(Supplier<SettingsDescriptor> descriptor) { this.descriptor = descriptor; }

  public Object getSetting(String key)
  {
    if (values.containsKey(key)) return values.get(key);
    SettingsDescriptor sd = descriptor.get();
    return sd != null ? sd.getDefaultValue(key) : null;
  }

  public boolean getBoolean(String key, boolean def) { return getSetting(key) instanceof Boolean b ? b : def; }
  public int getInteger(String key, int def) { return getSetting(key) instanceof Number n ? n.intValue() : def; }
  public double getDouble(String key, double def) { return getSetting(key) instanceof Number n ? n.doubleValue() : def; }
  public String getString(String key, String def) { Object v = getSetting(key); return v != null ? v.toString() : def; }
  public Color getColor(String key) { return getColor(key, null); }
  public Color getColor(String key, Color def) { return getSetting(key) instanceof Color c ? c : def; }
  public void setString(String key, String value) { values.put(key, value); }

  /** Host side: a user changes a value in the settings dialog. */
  public void setValue(String key, Object value) { values.put(key, value); }
}
