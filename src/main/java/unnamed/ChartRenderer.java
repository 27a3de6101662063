/*
 * Repaints every candle from stored bar metrics, then calls the zone, flip-marker and
 * exhaustion-marker renderers. With candle coloring on, each completed bar that has a metric is
 * shaded by GradientMode from its direction and magnitude. Bars without a metric get the
 * platform's default up or down color. With coloring off, all bars get the default colors. Theme
 * colors follow the same precedence as CandleColorResolver: engine theme, then preset, then user
 * colors.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import java.awt.Color;
import java.util.Map;

public final class ChartRenderer {

  private final ZoneRenderer zoneRenderer;
  private final FlipMarkers markerRenderer;
  private final ExhaustionMarkers exhaustionRenderer;

  public ChartRenderer(
      ZoneRenderer zones,
      FlipMarkers markers,
      ExhaustionMarkers exhaustion) {
    this.zoneRenderer = zones;
    this.markerRenderer = markers;
    this.exhaustionRenderer = exhaustion;
  }

  /**
   * Clears state held by all three renderers.
   */
  public final void resetAll() {
    zoneRenderer.clear();
    markerRenderer.clear();
    exhaustionRenderer.clear();
  }

  public final void paintCandles(
      DataContext ctx,
      Settings settings,
      Map<Integer, DeltaFlowState.BarMetric> barMetrics,
      BucketStore zones,
      BucketStore markers,
      BucketStore exhaustion,
      SessionUtils.SessionCounter sessionCounter) {
    // A missing context, series, instrument or settings skips everything, zones and markers
    // included.
    if (ctx == null) return;
    DataSeries series = ctx.getDataSeries();
    Instrument instr = ctx.getInstrument();
    if (series == null || instr == null) return;

    if (settings == null) return;
    int size = series.size();

    boolean colorCandles = settings.getBoolean("colorCandles", true);
    String shadingMode = settings.getString("candleShadingMode", "Gradient");
    Defaults defs = ctx.getDefaults();
    Color upColor = defs != null ? defs.getBarUpColor() : null;
    Color downColor = defs != null ? defs.getBarDownColor() : null;
    // The tick engine is looked up by instrument and chart bar size on every repaint.
    TickBarAggregator engine = TickStateRegistry.lookup(instr, ctx.getChartBarSize());
    BarColorThemes.BarColorTheme engTheme = engine != null ? engine.getBarColorTheme() : null;

    if (colorCandles) {
      Color posColor = settings.getColor("positiveCandle1");
      Color negColor = settings.getColor("negativeCandle1");
      if (engTheme != null) {
        posColor = engTheme.getPrimaryColor();
        negColor = engTheme.getSecondaryColor();
      } else if (settings.getBoolean("useCustomBarColorTheme", false)) {
        String presetName = settings.getString("barColorTheme", "Vector");
        BarColorThemes.BarColorTheme preset = BarColorThemes.findTheme(presetName);
        if (preset != null) {
          posColor = preset.getPrimaryColor();
          negColor = preset.getSecondaryColor();
        }
      }
      Color[] themeColors = new Color[] { posColor, negColor };

      ShadeLogger shadeLog = new ShadeLogger("refresh", shadingMode);
      for (int i = 0; i < size; i++) {
        // Incomplete bars keep whatever color they already have.
        if (!series.isBarComplete(i)) continue;
        DeltaFlowState.BarMetric metric = barMetrics.get(i);
        // With no metric, the bar takes the default color from close >= open, so a doji counts as
        // up.
        if (metric == null) {
          series.setPriceBarColor(
              i, series.getClose(i) >= series.getOpen(i) ? upColor : downColor);
        } else {
          series.setPriceBarColor(
              i,
              GradientMode.selectColor(
                  shadingMode,
                  metric.up,
                  metric.magnitude,
                  themeColors[0],
                  themeColors[1]));
          shadeLog.logShade(
              series.getStartTime(i), series.getEndTime(i), metric.magnitude);
        }
      }
      // Shade entries are written once, after the loop.
      shadeLog.flush();
      DebugLog.logLine();
    } else {
      DebugLog.logLine();
      // Coloring off resets every bar, complete or not, to the default up or down color.
      for (int i = 0; i < size; i++) {
        series.setPriceBarColor(
            i, series.getClose(i) >= series.getOpen(i) ? upColor : downColor);
      }
    }

    // Renderers run after candle colors, whatever the coloring option is.
    zoneRenderer.render(ctx, series, settings, zones, sessionCounter);
    markerRenderer.update(ctx, series, settings, markers);
    exhaustionRenderer.update(ctx, series, settings, exhaustion);
  }
}
