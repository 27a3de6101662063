/*
 * Picks the positive and negative candle colors and returns them in that order. A tick-engine
 * theme wins first. Next comes a named preset when the custom-theme option is on. The user's two
 * color settings are the fallback.
 */
package unnamed;

import com.motivewave.platform.sdk.common.Settings;

import java.awt.Color;

final class CandleColorResolver {

  static Color[] resolveCandleColors(
      Settings settings,
      com.fendeto.studio.tick_engine.TickBarAggregator engine) {
    Color posColor = settings.getColor("positiveCandle1");
    Color negColor = settings.getColor("negativeCandle1");
    BarColorThemes.BarColorTheme engineTheme = engine != null ? engine.getBarColorTheme() : null;
    if (engineTheme != null) {
      posColor = engineTheme.getPrimaryColor();
      negColor = engineTheme.getSecondaryColor();
    } else if (settings.getBoolean("useCustomBarColorTheme", false)) {
      String presetName = settings.getString("barColorTheme", "Vector");
      BarColorThemes.BarColorTheme preset = BarColorThemes.findTheme(presetName);
      // An unknown preset name keeps the user colors.
      if (preset != null) {
        posColor = preset.getPrimaryColor();
        negColor = preset.getSecondaryColor();
      }
    }
    return new Color[] { posColor, negColor };
  }
}
