/*
 * While debug logging is on, collects one SHADE line per logged bar with its ISO start and end
 * instants, the mode key and a shaded flag. A report puts a header with the pass, the mode and the
 * bar count in front of these lines.
 */
package unnamed;

import java.time.Instant;

public final class ShadeLogger {

  private final boolean enabled = DebugLog.isEnabled();
  private final StringBuilder sb;
  private final String pass;
  private final String modeKey;
  private final String mode;
  private int barCount;

  public ShadeLogger(String pass, String mode) {
    this.pass = pass;
    this.mode = GradientMode.normalizeMode(mode);
    this.modeKey = "Extremes Only".equals(this.mode) ? "extreme" : "gradient";
    // No buffer exists when logging is off, and every method checks enabled before touching it.
    this.sb = enabled ? new StringBuilder() : null;
  }

  public void logShade(long barStart, long barEnd, double depth) {
    if (!enabled) {
      return;
    }
    // Depth 0.4 counts as shaded in gradient mode but not in extremes mode, which needs at least
    // 1.0.
    boolean shaded =
        "Extremes Only".equals(mode) ? (depth >= 1.0) : (depth > 0.0);
    sb.append('\n')
        .append("SHADE,")
        .append(Instant.ofEpochMilli(barStart))
        .append(',')
        .append(Instant.ofEpochMilli(barEnd))
        .append(',')
        .append(modeKey)
        .append(',')
        .append(shaded ? '1' : '0');
    barCount++;
  }

  public void flush() {
    String line = buildReport();
    if (line != null) {
      DebugLog.logLine();
    }
  }

  private String buildReport() {
    if (!enabled || barCount == 0) {
      return null;
    }
    return "begin pass=" + pass + " mode=" + modeKey + " bars=" + barCount + sb + "\nend";
  }
}
