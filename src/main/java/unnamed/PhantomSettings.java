/*
 * Setting-key lists for a leg and marker study, plus parsing of the max-bars-per-leg value.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class PhantomSettings {

  public static final List<String> legSettingKeys = List.of("maxBarsPerLeg");

  public static final List<String> markerSettingKeys = Arrays.asList(
      "maxMarkers",
      "minSpacingMinutes",
      "markerOpacity",
      "upperEscapeColor",
      "lowerEscapeColor",
      "dynamicSizing",
      "fixedDotSize",
      "minDotSize",
      "dotOffset",
      "showRthMarkers",
      "showEthMarkers",
      "ethMaxMarkers"
  );

  /**
   * Clamps to 5..200; for example, 3 gives 5 and 250 gives 200.
   */
  public static int clampMaxBars(int raw) {
    return Math.min(200, Math.max(5, raw));
  }

  public static int parseMaxBars(Object value) {
    if (value instanceof Number) {
      return clampMaxBars(((Number) value).intValue());
    }
    // Non-numeric values, including null, fall back to 30 without clamping.
    return 30;
  }
}
