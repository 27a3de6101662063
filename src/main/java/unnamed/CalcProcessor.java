/*
 * Turns each completed chart bar into a cumulative flow total and measures how far that total sits
 * from its moving average. The deviation drives candle colors and the leg-zone, flip and
 * exhaustion signals, all stored on the shared DeltaFlowState. process works incrementally: it
 * resumes at state.lastBarIndex + 1, walks closed bars, then records the last one so the next call
 * sees only newer bars. In Market Replay it tracks an anchor bar so that a jump backwards wipes
 * the state and forces a full recomputation from bar 0.
 */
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
    /**
     * Replay anchor: index and start time of the newest closed bar seen in replay, with -1 and
     * Long.MIN_VALUE meaning none yet; lastSeenTime is set only when a backward jump forces an
     * invalidate.
     */
    private int anchorIndex = -1;
    private long anchorTime = Long.MIN_VALUE;
    private long lastSeenTime = Long.MIN_VALUE;

    CalcProcessor(DeltaFlowState state) {
      this.state = state;
    }

    /**
     * DeltaFlowState.clearMetrics calls this, so every invalidate also drops the replay anchor.
     */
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
      state.rthOverrideWatcher.setEngine(engine);
      final int size = series.size();
      if (size <= 0) {
        return;
      }
      int lastIndex = size - 1;
      // The last bar may still be forming; stepping back one gives the newest closed bar, and a
      // lone forming bar leaves -1, which ends the call.
      int safeLastClosedBarIndex = lastIndex;
      if (!series.isBarComplete(safeLastClosedBarIndex)) {
        safeLastClosedBarIndex--;
      }
      if (safeLastClosedBarIndex < 0) {
        return;
      }

      long startTime = (safeLastClosedBarIndex >= 0) ? series.getStartTime(safeLastClosedBarIndex) : Long.MIN_VALUE;
      boolean contextChanged = true;
      // Forward progress, where the closed index and its start time do not move back, just
      // advances the anchor. A start time equal to lastSeenTime is treated as history being
      // replayed, and the call stops before any work. Anything else, such as the last closed index
      // dropping from 500 to 200 after a replay restart, invalidates the whole state so the pass
      // recomputes from bar 0.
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
            // invalidate clears this processor's anchor fields through clearMetrics, so the anchor
            // must be written after this call or it would be lost.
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

      // After a reset lastBarIndex is -1, giving startIndex 0 and a full recalculation; otherwise
      // only bars after the last processed one are visited.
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
        final boolean rthEnabled = s.getBoolean("rthOnly", false) || state.rthOverrideWatcher.isRthOverrideActive();

        // Covers every bar, a forming one included, with plain up/down colors (close >= open
        // counts as up) before the loop repaints the processed bars.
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

        // Settings are clamped: period to 2..100 (150 becomes 100, 1 becomes 2) and threshold to
        // 10..5000.
        final int period = Math.min(Math.max(s.getInteger("period", 50), 2), 100);
        final double threshold = Math.min(Math.max(s.getDouble("threshold", 500.0), 10), 5000.0);
        final boolean iqboost = s.getBoolean("IQBoost", true);
        boolean colorCandles = s.getBoolean("colorCandles", true);
        final String shadingMode = s.getString("candleShadingMode", "Gradient");

        DeltaFlowState.ExhaustionParams exhaustionCfg = null;
        if (s != null) {
          // Hot-bar count is at least 1 and cooldown at least 0, whatever the settings hold.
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
          // The callback zeroes the running total and clears its per-bar history when advance
          // invokes it. advance runs before the RTH filter, so sessions are counted even for bars
          // skipped below.
          state.sessionCounter.advance(series, instrument, s, barIndex, state.enabled, () -> {
            state.runningTotal = 0.0;
            state.lastRunningTotal = 0.0;
            state.runningTotalByBar.clear();
                });
                int session = state.sessionCounter.getSessionCount();
                // Bars outside regular hours add nothing to the running total and get no metrics,
                // signals or gradient color.
                if (rthEnabled && !SessionUtils.isWithinRth(instrument, calcBarStartTime)) continue;
                boolean allowExhaustionSignal = state.sessionCounter.canSignalAt(session, calcBarStartTime, 10);
                boolean allowFlipSignal = state.sessionCounter.canSignalNow(session, calcBarStartTime, 10);
                var summary = agg.getCompletedBar(barIndex, series);
                double barDelta = summary != null ? summary.totalDelta : 0.0;
                double val = DeltaFlowState.computeBarValue(series, barIndex, barDelta, iqboost);
                state.runningTotal += val;
                int per = state.resolvePeriod(s, period);
                calcTrace.logBar(calcBarStartTime, per);
                // The average is taken up to barIndex - 1 before the current total is stored, so
                // the current bar is not yet in the map for this call.
                double maCur = MovingAverage.average(state.runningTotalByBar, barIndex - 1, per);
                state.runningTotalByBar.put(barIndex, state.runningTotal);

                double dev = state.runningTotal - maCur;
                // Magnitude uses the unrounded deviation over the clamped threshold, e.g. dev -750
                // with threshold 500 gives 1.5.
                double normalizedMagnitude = Math.abs(dev) / threshold;
                // Rounding to three decimals (12.34567 becomes 12.346) applies to the value used
                // for signals and kept per session, while colors and applyStyle use unroundedDev.
                dev = BigDecimal.valueOf(dev).setScale(3, RoundingMode.HALF_UP).doubleValue();
                double unroundedDev = state.runningTotal - maCur;
                // Population standard deviation of the stored running totals over the last per bars.
                double stdDev;
                if (barIndex < 0) {
                  stdDev = 0.0;
                } else {
                  double sum = 0.0;
                  double sumSquares = 0.0;
                  int count = 0;
                  // The window is the current bar and the per - 1 before it; negative indexes and
                  // bars with no stored total, such as skipped non-RTH bars, are left out of
                  // count. The max with 0 keeps floating-point error from giving a negative
                  // variance.
                  for (int j = barIndex - per + 1; j <= barIndex; j++) {
                    Double total;
                    if (j >= 0 && (total = state.runningTotalByBar.get(j)) != null) {
                      sum += total;
                      sumSquares += total * total;
                      count++;
                    }
                  }
                  if (count == 0) {
                    stdDev = 0.0;
                  } else {
                    double mean = sum / count;
                    stdDev = Math.sqrt(Math.max(sumSquares / count - mean * mean, 0.0));
                  }
                }
                // With stdDev 100 the leg threshold is 110 under IQBoost and 22 without. A dev of
                // 150 under IQBoost then gives extraLength 40, so legCond holds, while a dev of
                // 110.5 gives 0.5 and it does not.
                double legThreshold = iqboost ? 1.1 * stdDev : 0.2 * 1.1 * stdDev;
                double extraLength = legThreshold > 0
                    ? Math.max(0.0, Math.abs(dev) - legThreshold)
                    : 0.0;
                boolean legCond = legThreshold > 0 && extraLength >= 1.0;

                state.applyStyle(s, unroundedDev, legCond);

                // With stdDev 100 this is 165 under IQBoost or 4.4 without, so a dev of 150 yields
                // a ratio of about 0.91 or about 34.
                double exhaustionThreshold = legThreshold * (iqboost ? 1.5 : 0.2);
                double exhaustionRatio = exhaustionThreshold > 0 ? Math.abs(dev) / exhaustionThreshold : 0;
                if (allowExhaustionSignal && legCond) {
                    double legLevel = dev >= 0 ? extraLength : -extraLength;
                    state.zoneSignals.add(session, barIndex, legLevel, dev);
                }

                state.barMetrics.put(barIndex, new DeltaFlowState.BarMetric(unroundedDev > 0, normalizedMagnitude));

                if (allowExhaustionSignal) {
                    state.addExhaustionMarker(session, barIndex, dev, exhaustionRatio, legCond, exhaustionCfg);
                }

                // A flip needs an earlier deviation from the same session with a different sign,
                // and the new one must clear 5% of stdDev by at least 1. For example, stdDev 100,
                // previous +10 and dev -20 give flipExtra 15 and flipLevel -15. A deviation of
                // exactly 0 has signum 0, so moving to or from zero also counts as a sign change.
                double flipThreshold = 0.05 * stdDev;
                Double prevDev = state.lastDevBySession.get(session);
                double flipExtra = flipThreshold > 0 ? Math.max(0.0, Math.abs(dev) - flipThreshold) : 0.0;
                boolean flipCond = flipThreshold > 0 && prevDev != null && (Math.signum(dev) != Math.signum(prevDev)) && flipExtra >= 1.0;
                if (allowFlipSignal && flipCond) {
                  double flipLevel = dev >= 0 ? flipExtra : -flipExtra;
                  state.flipSignals.add(session, barIndex, flipLevel, dev);
                }
                // Stored even when signals are not allowed, so the next bar compares against this
                // one.
                state.lastDevBySession.put(session, dev);

                if (colorCandles) {
                  series.setPriceBarColor(barIndex, GradientMode.selectColor(shadingMode, unroundedDev > 0, normalizedMagnitude, upColor, downColor));
                  shadeLogger.logShade(calcBarStartTime, series.getEndTime(barIndex), normalizedMagnitude);
                }
              }

        // The next call resumes after this bar, continuing from the carried running total.
        state.lastBarIndex = lastClosedBarIndex;
        state.lastRunningTotal = state.runningTotal;
        shadeLogger.flush();

        String calcSummary = calcTrace.toLogString();
        if (calcSummary != null) {
          DebugLog.logLine();
        }

        com.motivewave.platform.sdk.common.Settings paintSettings = state.study.getSettings();
                state.zoneRenderer.render(ctx, series, paintSettings, state.zoneSignals, state.sessionCounter);
                state.flipRenderer.update(ctx, series, paintSettings, state.flipSignals);
                state.exhaustionRenderer.update(ctx, series, paintSettings, state.exhaustionSignals);
                // A pending replay toggle is committed with the current replay flag only after a
                // pass that processed new bars.
                if (state.replayToggle.isChangePending()) {
                  state.replayToggle.commit(isReplayMode);
                  DebugLog.logLine();
                }
    }
}
