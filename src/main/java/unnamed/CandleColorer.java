/*
 * Colors the newest candle tick by tick from the shared DeltaFlowState. It sums signed tick volume
 * for the current bar and turns it into a bar value with computeBarValue. It adds the earlier
 * running total, then shades the candle by how far that total deviates from its moving average,
 * measured against a threshold. The result is stored as a bar metric.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;

import java.awt.Color;

final class CandleColorer {

  private final DeltaFlowState state;

  /**
   * Tick accumulation for the bar at lastBarIndex; reset() restores the start state.
   */
  private int lastBarIndex = -1;
  private double cumulativeDelta = 0;
  private boolean sessionStart = false;

  CandleColorer(DeltaFlowState state) {
    this.state = state;
  }

  final void reset() {
    lastBarIndex = -1;
    cumulativeDelta = 0;
    sessionStart = false;
  }

  final void colorCandles(DataContext ctx, Tick tick) {
    DataSeries series = ctx.getDataSeries();
    Instrument instr = ctx.getInstrument();
    if (series == null || instr == null) return;

    // Waits until the replay toggle has nothing pending and the shared state has processed a bar.
    if (!state.replayToggle.isSettled()) return;
    if (state.lastBarIndex < 0) return;

    Settings settings = state.study.getSettings();
    if (settings == null) return;
    if (!settings.getBoolean("colorCandles", true)) return;

    int lastIdx = series.size() - 1;
    if (lastIdx < 0) return;

    // Needs a completed previous bar, because the average reads running totals up to lastIdx - 1.
    if (lastIdx == 0) return;
    if (!series.isBarComplete(lastIdx - 1)) return;

    long barTime = series.getStartTime(lastIdx);
    boolean rthOnly = settings.getBoolean("rthOnly", false);
    boolean rthActive = rthOnly || state.rthOverrideWatcher.isRthOverrideActive();
    // With RTH filtering on, either by setting or by engine override, bars outside regular hours
    // get plain default up or down colors.
    if (rthActive) {
      boolean inRth = barTime >= instr.getStartOfDay(barTime, true)
          && barTime < instr.getEndOfDay(barTime, true);
      if (!inRth) {
        Defaults defs = ctx.getDefaults();
        Color upColor = defs != null ? defs.getBarUpColor() : null;
        Color downColor = defs != null ? defs.getBarDownColor() : null;
        series.setPriceBarColor(lastIdx, series.getClose(lastIdx) >= series.getOpen(lastIdx)
            ? upColor : downColor);
        return;
      }
    }

    // A new last index means a new bar. The tick delta restarts at zero, and session start is
    // decided once per bar, only when the state is enabled.
    if (lastBarIndex != lastIdx) {
      lastBarIndex = lastIdx;
      cumulativeDelta = 0;
      sessionStart = state.enabled && SessionUtils.isNewSessionForSettings(instr, settings, series, lastIdx);
    }
    long barStart = series.getStartTime(lastIdx);
    long barEnd = series.getEndTime(lastIdx);
    long tickTime = tick.getTime();
    // Only ticks inside [barStart, barEnd) count: ask ticks add volume, others subtract it.
    if (tickTime >= barStart && tickTime < barEnd) {
      cumulativeDelta += tick.isAskTick() ? tick.getVolume() : -tick.getVolume();
    }

    boolean iqBoost = settings.getBoolean("IQBoost", true);
    double volumeDelta = DeltaFlowState.computeBarValue(
        series, lastIdx, cumulativeDelta, iqBoost);
    double value = (sessionStart ? 0 : state.lastRunningTotal) + volumeDelta;

    int rawPeriod = settings.getInteger("period", 50);
    // Period is clamped to 2..100 and threshold to 10..5000. For example, threshold 3 becomes 10,
    // so a deviation of 25 gives a ratio of 2.5.
    int period = Math.min(Math.max(rawPeriod, 2), 100);
    double threshold = settings.getDouble("threshold", 500.0);
    if (threshold < 10) threshold = 10;
    if (threshold > 5000) threshold = 5000;
    int resolvedPeriod = state.resolvePeriod(settings, period);
    // At a session start both the prior total and the average are zero, so the deviation equals
    // this bar's value.
    double average = sessionStart ? 0 : MovingAverage.average(state.runningTotalByBar, lastIdx - 1, resolvedPeriod);
    double deviation = value - average;
    double ratio = Math.abs(deviation) / threshold;

    String shadingMode = settings.getString("candleShadingMode", "Gradient");
    Color[] colors = CandleColorResolver.resolveCandleColors(settings, state.rthOverrideWatcher.getEngine());

    Color finalColor = GradientMode.selectColor(
          shadingMode, deviation > 0, ratio, colors[0], colors[1]);
    series.setPriceBarColor(lastIdx, finalColor);

    // ChartRenderer reuses this metric to recolor the bar on a full repaint.
    state.barMetrics.put(lastIdx, new DeltaFlowState.BarMetric(deviation > 0, ratio));
    state.figureHost.notifyChartRedraw();
  }
}
