/*
 * Maps a mode name and a strength value to a bar color over the shared background.
 */
package unnamed;

import java.awt.Color;

public final class GradientMode {

  /**
   * Only the exact string "Extremes Only" survives; null or any other text, whatever its case,
   * becomes "Gradient".
   */
  public static String normalizeMode(String mode) {
    return "Extremes Only".equals(mode) ? "Extremes Only" : "Gradient";
  }

  public static Color selectColor(
      String gradientMode,
      boolean bullish,
      double value,
      Color bullColor,
      Color bearColor) {
    String mode = normalizeMode(gradientMode);
    if ("Extremes Only".equals(mode)) {
      if (value < 1.0) {
        return ColorUtil.background;
      }
      Color base = bullish ? bullColor : bearColor;
      return (base != null) ? base : ColorUtil.background;
    }
    // Strength 0 gives the background and 1 gives the full bull or bear color.
    return ColorUtil.blend(ColorUtil.background, bullish ? bullColor : bearColor, value);
  }
}
