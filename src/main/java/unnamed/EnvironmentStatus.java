/*
 * Result of EnvironmentTracker.detectChange: no change, or a change of instrument or bar size.
 */
package unnamed;

public enum EnvironmentStatus {
  NONE,

  ENVIRONMENT_CHANGED,
}
