package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;

// Calculation helper for DeltaFlowState.calculate.
final class CalcProcessor {
  private final DeltaFlowState state;
    private int anchorIndex = -1;
    private long anchorTime = Long.MIN_VALUE;
    private long lastSeenTime = Long.MIN_VALUE;

    CalcProcessor(DeltaFlowState state) {
      this.state = state;
    }

    void reset() {
      anchorIndex = -1;
      anchorTime = Long.MIN_VALUE;
      lastSeenTime = Long.MIN_VALUE;
    }

    void process(DataContext ctx) {
      boolean isReplayMode = ctx.isReplayMode();
      final DataSeries series = ctx.getDataSeries();
      final Instrument instrument = ctx.getInstrument();
      if (series == null || instrument == null) {
        return;
      }

      TickBarAggregator engine = TickStateRegistry.lookup(instrument, ctx.getChartBarSize());
      state.resetManager.setEngine(engine);
      final int size = series.size();
      if (size <= 0) {
        return;
      }
      int lastIndex = size - 1;
      int safeLastClosedBarIndex = lastIndex;
      if (!series.isBarComplete(safeLastClosedBarIndex)) {
        safeLastClosedBarIndex--;
      }
      if (safeLastClosedBarIndex < 0) {
        return;
      }

      long startTime = (safeLastClosedBarIndex >= 0) ? series.getStartTime(safeLastClosedBarIndex) : Long.MIN_VALUE;
      boolean contextChanged = true;
      if (isReplayMode) {
        if (anchorIndex < 0) {
          anchorIndex = safeLastClosedBarIndex;
          anchorTime = startTime;
          lastSeenTime = Long.MIN_VALUE;
          contextChanged = true;
        } else {
          boolean shouldAnchor = safeLastClosedBarIndex >= anchorIndex && (anchorTime == Long.MIN_VALUE || startTime >= anchorTime);
          boolean replayHistory = (lastSeenTime != Long.MIN_VALUE && startTime == lastSeenTime);
          if (shouldAnchor) {
            anchorIndex = safeLastClosedBarIndex;
            anchorTime = startTime;
          } else if (replayHistory) {
            anchorIndex = safeLastClosedBarIndex;
            anchorTime = startTime;
            contextChanged = false;
          } else {
            state.invalidate();
            anchorIndex = safeLastClosedBarIndex;
            anchorTime = startTime;
            lastSeenTime = startTime;
          }
        }
      } else {
        anchorIndex = -1;
        anchorTime = Long.MIN_VALUE;
        lastSeenTime = Long.MIN_VALUE;
      }

      if (!contextChanged) {
        return;
      }

      int startIndex = state.lastBarIndex + 1;
      if (startIndex < 0) {
        startIndex = 0;
      }

      boolean fullReset = (startIndex == 0);
      boolean hasNewBars = startIndex <= safeLastClosedBarIndex;
      if (hasNewBars) {
                DebugLog.logLine();
              }

        final com.motivewave.platform.sdk.common.Settings s = state.study.getSettings();
        final boolean rthEnabled = s.getBoolean("rthOnly", false) || state.resetManager.isRthOverrideActive();

        if (fullReset && hasNewBars) {
          // Recalculate base colors when the study loads at startup or after Market Replay restart.
          com.motivewave.platform.sdk.common.Defaults defs = state.study.getDataContext() != null ? state.study.getDataContext().getDefaults() : null;
          java.awt.Color defaultUp = defs != null ? defs.getBarUpColor() : null;
          java.awt.Color defaultDown = defs != null ? defs.getBarDownColor() : null;
          for (int i = 0; i < size; i++) {
            double closeV = series.getClose(i);
            double openV = series.getOpen(i);
            series.setPriceBarColor(i, closeV >= openV ? defaultUp : defaultDown);
          }
        }

        if (!hasNewBars) {
          return; // nothing new to process
        }

        TickBarAggregator agg = TickStateRegistry.lookup(instrument, ctx.getChartBarSize());
        if (agg == null || !agg.isReady()) {
          return;
        }
        final int lastClosedBarIndex = safeLastClosedBarIndex;

        final int period = Math.min(Math.max(s.getInteger("period", 50), 2), 100);
        final double sens = Math.min(Math.max(s.getDouble("threshold", 500.0), 10), 5000.0);
        final boolean iqboost = s.getBoolean("IQBoost", true);
        boolean colorcandles = s.getBoolean("colorCandles", true);
        final String shadingMode = s.getString("candleShadingMode", "Gradient");

        DeltaFlowState.ExhaustionParams exhaustionCfg = null;
        if (s != null) {
          int minBars = Math.max(1, s.getInteger("exhaustionMinHotBars", 3));
          int cooldown = Math.max(0, s.getInteger("exhaustionCooldownBars", 2));
          exhaustionCfg = new DeltaFlowState.ExhaustionParams(minBars, cooldown);
        } else {
          exhaustionCfg = new DeltaFlowState.ExhaustionParams(3, 2);
        }

        ShadeLogger shadeLogger = new ShadeLogger("calc", shadingMode);
        CalcTrace calcTrace = new CalcTrace(false, period);

        Color[] baseColors = CandleColorResolver.resolveCandleColors(s, engine);
        Color upColor = baseColors[0];
        Color downColor = baseColors[1];
        for (int barIndex = startIndex; barIndex <= lastClosedBarIndex; barIndex++) {
          if (!series.isBarComplete(barIndex)) continue;
          long calcBarStartTime = series.getStartTime(barIndex);
          final int barIndexForReset = barIndex;
          state.aggregator.advance(series, instrument, s, barIndexForReset, state.enabled, () -> {
            state.runningTotal = 0.0;
            state.lastRunningTotal = 0.0;
            state.runningTotalByBar.clear();
                });
                int sc = state.aggregator.getSessionCount();
                if (rthEnabled && !SessionUtils.isWithinRth(instrument, calcBarStartTime)) continue;
                boolean allowExhaustionSignal = state.aggregator.canSignalAt(sc, calcBarStartTime, 10);
                boolean allowHistoricSignal = state.aggregator.canSignalNow(sc, calcBarStartTime, 10);
                var summary = agg.getCompletedBar(barIndex, series);
                double barDelta = summary != null ? summary.totalDelta : 0.0;
                double val = DeltaFlowState.computeBarValue(series, barIndex, barDelta, iqboost);
                state.runningTotal += val;
                int per = state.resolvePeriod(s, period);
                calcTrace.logBar(calcBarStartTime, per);
                double maCur = MovingAverage.average(state.runningTotalByBar, barIndex - 1, per);
                state.runningTotalByBar.put(barIndex, state.runningTotal);

                double dev = state.runningTotal - maCur;
                double normalizedMagnitude = Math.abs(dev) / sens;
                dev = BigDecimal.valueOf(dev).setScale(3, RoundingMode.HALF_UP).doubleValue();
                double melt2 = state.runningTotal - maCur;
                // Population standard deviation of the stored running totals over the last per bars.
                double stdlegs;
                if (barIndex < 0) {
                  stdlegs = 0.0;
                } else {
                  double sum = 0.0;
                  double sumSquares = 0.0;
                  int count = 0;
                  for (int j = barIndex - per + 1; j <= barIndex; j++) {
                    Double total;
                    if (j >= 0 && (total = state.runningTotalByBar.get(j)) != null) {
                      sum += total;
                      sumSquares += total * total;
                      count++;
                    }
                  }
                  if (count == 0) {
                    stdlegs = 0.0;
                  } else {
                    double mean = sum / count;
                    stdlegs = Math.sqrt(Math.max(sumSquares / count - mean * mean, 0.0));
                  }
                }
                double borderlength = iqboost ? 1.1 * stdlegs : 0.22000000000000003 * stdlegs;
                double extraLength = borderlength > 0
                    ? Math.max(0.0, Math.abs(dev) - borderlength)
                    : 0.0;
                boolean legCond = borderlength > 0 && extraLength >= 1.0;

                state.applyStyle(s, melt2, legCond);

                double borderlength2 = borderlength * (iqboost ? 1.5 : 0.2);
                double meltrate = borderlength2 > 0 ? Math.abs(dev) / borderlength2 : 0;
                if (allowExhaustionSignal && legCond) {
                    double legLevel = dev >= 0 ? extraLength : -extraLength;
                    state.longMarkers.add(sc, barIndex, legLevel, dev);
                }

                state.barMetrics.put(barIndex, new DeltaFlowState.BarMetric(melt2 > 0, normalizedMagnitude));

                if (allowExhaustionSignal) {
                    state.addExhaustionMarker(sc, barIndex, dev, meltrate, legCond, exhaustionCfg);
                }

                double tinyline = 0.05 * stdlegs;
                Double prevMelt = state.lastValueByKey.get(sc);
                double tinyExtra = tinyline > 0 ? Math.max(0.0, Math.abs(dev) - tinyline) : 0.0;
                boolean stdCond = tinyline > 0 && prevMelt != null && (Math.signum(dev) != Math.signum(prevMelt)) && tinyExtra >= 1.0;
                if (allowHistoricSignal && stdCond) {
                  double stdLevel = dev >= 0 ? tinyExtra : -tinyExtra;
                  state.shortMarkers.add(sc, barIndex, stdLevel, dev);
                }
                state.lastValueByKey.put(sc, dev);

                if (colorcandles) {
                  series.setPriceBarColor(barIndex, GradientMode.selectColor(shadingMode, melt2 > 0, normalizedMagnitude, upColor, downColor));
                  shadeLogger.logShade(calcBarStartTime, series.getEndTime(barIndex), normalizedMagnitude);
                }
              }

        state.lastBarIndex = lastClosedBarIndex;
        state.lastRunningTotal = state.runningTotal;
        shadeLogger.flush();

        String calcSummary = calcTrace.toLogString();
        if (calcSummary != null) {
          DebugLog.logLine();
        }

        com.motivewave.platform.sdk.common.Settings paintSettings = state.study.getSettings();
                state.priceRenderer.render(ctx, series, paintSettings, state.longMarkers, state.aggregator);
                state.volumeRenderer.update(ctx, series, paintSettings, state.shortMarkers);
                state.deltaRenderer.update(ctx, series, paintSettings, state.exhaustionMarkers);
                if (state.stateStore.isChangePending()) {
                  state.stateStore.commit(isReplayMode);
                  DebugLog.logLine();
                }
    }
}
