/*
 * Outcome of SettingsSnapshot.classifyChange: nothing, a logic change, or a visual-only change.
 */
package unnamed;

public enum SettingChangeKind {
  NONE,

  LOGIC,

  VISUAL,
}
