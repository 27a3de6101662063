/*
 * Remembers the last seen values of two key lists and reports which list changed. The first call
 * only records a baseline. After that, a logic change takes precedence and refreshes both
 * snapshots, while a visual-only change refreshes just the visual one.
 */
package unnamed;

import com.motivewave.platform.sdk.common.Settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SettingsSnapshot {

  private final List<String> logicKeys;

  private final List<String> visualKeys;

  private final Map<String, Object> logicSnapshot = new HashMap<>();

  private final Map<String, Object> visualSnapshot = new HashMap<>();

  private boolean initialized = false;

  public SettingsSnapshot(List<String> logicKeys, List<String> visualKeys) {
    // Copied so later edits to the caller's lists have no effect; a null list becomes empty.
    this.logicKeys = logicKeys != null ? List.copyOf(logicKeys) : Collections.emptyList();
    this.visualKeys = visualKeys != null ? List.copyOf(visualKeys) : Collections.emptyList();
  }

  public final SettingChangeKind classifyChange(Settings settings) {
    if (settings == null) return SettingChangeKind.NONE;

    // The first classification never reports a change.
    if (!initialized) {
      snapshotAll(settings);
      initialized = true;
      return SettingChangeKind.NONE;
    }

    // Both maps are refreshed, so a visual change made together with a logic change is not
    // reported again on the next call.
    if (hasChanged(settings, logicKeys, logicSnapshot)) {
      snapshotAll(settings);
      return SettingChangeKind.LOGIC;
    }

    if (hasChanged(settings, visualKeys, visualSnapshot)) {
      captureValues(settings, visualKeys, visualSnapshot);
      return SettingChangeKind.VISUAL;
    }

    return SettingChangeKind.NONE;
  }

  private void snapshotAll(Settings s) {
    captureValues(s, logicKeys, logicSnapshot);
    captureValues(s, visualKeys, visualSnapshot);
  }

  private static boolean hasChanged(
      Settings s, List<String> keys, Map<String, Object> snapshot) {
    for (String key : keys) {
      // Null or empty keys are skipped both when comparing and when capturing.
      if (key == null || key.isEmpty()) continue;
      Object current = s.getSetting(key);
      Object stored = snapshot.get(key);
      if (!Objects.equals(stored, current)) return true;
    }
    return false;
  }

  private static void captureValues(
      Settings s, List<String> keys, Map<String, Object> snapshot) {
    for (String key : keys) {
      if (key == null || key.isEmpty()) continue;
      Object val = s.getSetting(key);
      // Null values are removed rather than stored, so a missing entry compares equal to a null
      // setting.
      if (val == null) {
        snapshot.remove(key);
      } else {
        snapshot.put(key, val);
      }
    }
  }
}
