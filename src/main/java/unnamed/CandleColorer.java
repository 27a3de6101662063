package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;

import java.awt.Color;

final class CandleColorer {

  private final DeltaFlowState study;

  private int lastBarIndex = -1;
  private double cumulativeDelta = 0;
  private boolean sessionStart = false;

  CandleColorer(DeltaFlowState deltaStudy) {
    this.study = deltaStudy;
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

    if (!study.stateStore.isSettled()) return;
    if (study.lastBarIndex < 0) return;

    Settings settings = study.study.getSettings();
    if (settings == null) return;
    if (!settings.getBoolean("colorCandles", true)) return;

    int lastIdx = series.size() - 1;
    if (lastIdx < 0) return;

    if (lastIdx == 0) return;
    if (!series.isBarComplete(lastIdx - 1)) return;

    long barTime = series.getStartTime(lastIdx);
    boolean rthOnly = settings.getBoolean("rthOnly", false);
    boolean rthActive = rthOnly || study.resetManager.isRthOverrideActive();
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

    if (lastBarIndex != lastIdx) {
      lastBarIndex = lastIdx;
      cumulativeDelta = 0;
      sessionStart = study.enabled && SessionUtils.isNewSessionForSettings(instr, settings, series, lastIdx);
    }
    long barStart = series.getStartTime(lastIdx);
    long barEnd = series.getEndTime(lastIdx);
    long tickTime = tick.getTime();
    if (tickTime >= barStart && tickTime < barEnd) {
      cumulativeDelta += tick.isAskTick() ? tick.getVolume() : -tick.getVolume();
    }

    boolean iqBoost = settings.getBoolean("IQBoost", true);
    double volumeDelta = DeltaFlowState.computeBarValue(
        series, lastIdx, cumulativeDelta, iqBoost);
    double value = (sessionStart ? 0 : study.lastRunningTotal) + volumeDelta;

    int rawPeriod = settings.getInteger("period", 50);
    int gradLookback = Math.min(Math.max(rawPeriod, 2), 100);
    double range = settings.getDouble("threshold", 500.0);
    if (range < 10) range = 10;
    if (range > 5000) range = 5000;
    int vmaPeriod2 = study.resolvePeriod(settings, gradLookback);
    double vmaValue2 = sessionStart ? 0 : MovingAverage.average(study.runningTotalByBar, lastIdx - 1, vmaPeriod2);
    double diff2 = value - vmaValue2;
    double ratio = Math.abs(diff2) / range;

    String shadingMode = settings.getString("candleShadingMode", "Gradient");
    Color[] colors = CandleColorResolver.resolveCandleColors(settings, study.resetManager.getEngine());

    Color finalColor = GradientMode.selectColor(
          shadingMode, diff2 > 0, ratio, colors[0], colors[1]);
    series.setPriceBarColor(lastIdx, finalColor);

    study.barMetrics.put(lastIdx, new DeltaFlowState.BarMetric(diff2 > 0, ratio));
    study.flowStudy.notifyChartRedraw();
  }
}
