/*
 * Scans a bar series for Excess Levels and bundles them with the settings and calibration used.
 * build first derives a volume-weighted z-score of the close, reset per day and per RTH/ETH
 * segment, and a trailing 20-bar average range. It then slides a window of printsWindow bars over
 * each same-session stretch, looking for a calm run where only one side's POC position clears the
 * threshold. Runs that stay tight against the average range, lean the run's way on delta and end
 * at a large enough z-score become levels. isCurrentFor lets callers reuse a result while bar
 * count, bar start times, printsRequired and the RTH flag are unchanged.
 */
package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;
import com.fendeto.studio.tick_engine.TickBarAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One scan's bundled output: the per-bar data, the extracted Excess Levels, the bar count, and the
 * calibration the levels were detected with.
 */
public final class ExcessLevelResult {

    /** The per-bar series the levels were extracted from. */
    final BarData seriesData;
    final List<ExcessTypes.ExcessLevel> levels;
    final boolean rthOnly;
    final int printsRequired;
    final Calibrations.Calibration calibration;
    public final int barCount;

    private ExcessLevelResult(BarData seriesData, List<ExcessTypes.ExcessLevel> levels, int barCount,
            boolean rthOnly, int printsRequired, Calibrations.Calibration calibration) {
        this.seriesData = seriesData;
        // Wrapped as a read-only view, so holders of the result cannot add or remove levels; build
        // hands over the list only after its final RTH filter.
        this.levels = Collections.unmodifiableList(levels);
        this.barCount = barCount;
        this.rthOnly = rthOnly;
        this.printsRequired = printsRequired;
        this.calibration = calibration;
    }

    /**
     * @return true when {@code result} was built from the same bars (count and bar times), the same
     * detection setting and the same engine flag, so it needs no rebuild.
     */
    static boolean isCurrentFor(ExcessLevelResult result, int barCount, ExcessLevelsSettings.SettingsValues v,
            boolean rthOnly, DataSeries series) {
        // Cheap scalar checks come first. Because printsWindow is derived from printsRequired,
        // comparing printsRequired covers both.
        if (result.barCount != barCount || result.printsRequired != v.printsRequired
                || result.rthOnly != rthOnly) {
            return false;
        }
        // Comparing every bar's start time catches series that keep the same count but were
        // shifted or reloaded. The cost of each call grows linearly with barCount.
        for (int i = 0; i < barCount; i++) {
            if (result.seriesData.startTimes[i] != series.getStartTime(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one scan's result. Extracts Excess Levels from the per-bar series and, when
     * {@code rthOnly} is set, keeps only the RTH levels.
     */
    static ExcessLevelResult build(DataSeries series, Instrument instr, TickBarAggregator agg, int barCount,
            ExcessLevelsSettings.SettingsValues v, boolean rthOnly) {
        // Each array unpacked below is read at indices 0..barCount-1.
        BarData seriesData = BarData.build(series, instr, agg, barCount);
        Calibrations.Calibration calibration = Calibrations.forInstrument(instr);

        double[] high = seriesData.high;
        double[] low = seriesData.low;
        double[] close = seriesData.close;
        double[] volume = seriesData.volume;
        double[] delta = seriesData.delta;
        double[] pocPosition = seriesData.pocPosition;
        double[] pocPrice = seriesData.pocPrice;
        boolean[] valid = seriesData.valid;
        boolean[] inSession = seriesData.inSession;
        int[] dayIndex = seriesData.dayIndex;
        double pocNear = calibration.pocNear;
        int printsWindow = v.printsWindow;
        int printsRequired = v.printsRequired;
        double maxSpread = calibration.maxSpread;
        double maxEfficiency = calibration.maxEfficiency;
        double minZScore = calibration.minZScore;
        double minImbalance = calibration.minImbalance;

        List<ExcessTypes.ExcessLevel> levels = new ArrayList<>();
        ScanStats.Counters counters = new ScanStats.Counters();
        counters.bars = barCount;
        // With no bars all loops are skipped and the result carries an empty level list.
        if (barCount > 0) {
            for (int bar = 0; bar < barCount; bar++) {
                if (inSession[bar]) {
                    counters.sessionBars++;
                }
                if (valid[bar]) {
                    counters.validBars++;
                }
            }

            // Z-score of the close against a volume-weighted mean of the typical price, reset per day and session.
            double[] zScore = new double[barCount];
            // NaN marks bars with no usable z-score, and the z-score test before a level is added
            // rejects such bars.
            Arrays.fill(zScore, Double.NaN);
            double cumVolume = 0.0;
            double cumPriceVolume = 0.0;
            double cumPriceSqVolume = 0.0;
            int currentDay = Integer.MIN_VALUE;
            boolean currentSession = false;
            int sessionBarCount = 0;
            for (int bar = 0; bar < barCount; bar++) {
                // currentDay starts at Integer.MIN_VALUE so the first bar starts a fresh segment.
                // An overnight stretch and the following regular session therefore get separate
                // means even on the same day.
                if (dayIndex[bar] != currentDay || inSession[bar] != currentSession) {
                    currentDay = dayIndex[bar];
                    currentSession = inSession[bar];
                    cumVolume = 0.0;
                    cumPriceVolume = 0.0;
                    cumPriceSqVolume = 0.0;
                    sessionBarCount = 0;
                }
                sessionBarCount++;
                double typical = (high[bar] + low[bar] + close[bar]) / 3.0;
                // Negative volume counts as zero weight, so it cannot pull the sums down.
                double weight = Math.max(volume[bar], 0.0);
                cumVolume += weight;
                cumPriceVolume += typical * weight;
                cumPriceSqVolume += typical * typical * weight;
                // Skips the z-score until the segment has more than 1e-9 of volume, which avoids
                // dividing by zero.
                if (!(cumVolume <= 1e-09)) {
                    double mean = cumPriceVolume / cumVolume;
                    // Variance is E[p²] − mean², clamped at zero because rounding can make it
                    // slightly negative. Example: typical prices 100 and 102 with equal volume
                    // give mean 101, E[p²] 10202, variance 1 and stdDev 1, so a close of 103
                    // scores z = 2.
                    double stdDev = Math.sqrt(Math.max(cumPriceSqVolume / cumVolume - mean * mean, 0.0));
                    // The first ten bars of every segment get no z-score; scoring starts at the
                    // eleventh.
                    if (stdDev > 0.0 && sessionBarCount > 10) {
                        zScore[bar] = (close[bar] - mean) / stdDev;
                    }
                }
            }

            // Average bar range over the previous 20 bars (NaN until 20 bars are available).
            double[] avgRange = new double[barCount];
            Arrays.fill(avgRange, Double.NaN);
            // The average is taken before the current bar's range is added, so avgRange[bar] is
            // the mean of the 20 bars strictly before it. Bars 0..19 stay NaN, and bar 20 gets the
            // mean of bars 0..19.
            int rangeLength = 20;
            int minSamples = 20;
            double[] ring = new double[rangeLength];
            int sampleCount = 0;
            int slot = 0;
            double rangeSum = 0.0;
            for (int bar = 0; bar < barCount; bar++) {
                if (sampleCount >= minSamples) {
                    avgRange[bar] = rangeSum / sampleCount;
                }
                double range = Math.max(0.0, high[bar] - low[bar]);
                if (sampleCount < rangeLength) {
                    ring[slot] = range;
                    rangeSum += range;
                    sampleCount++;
                } else {
                    // Once the ring is full, slot always points at the oldest entry, because it
                    // advances cyclically after every write. Its value is swapped out of the
                    // running sum.
                    double withoutOldest = rangeSum - ring[slot];
                    ring[slot] = range;
                    rangeSum = withoutOldest + range;
                }
                slot = (slot + 1) % rangeLength;
            }

            // The window is at least 2 bars and the print count at least 1, whatever the settings
            // hold. With printsRequired 3, printsWindow is 6, so the first window ends at bar 5
            // and covers bars 0..5.
            int window = Math.max(2, printsWindow);
            int needed = Math.max(1, printsRequired);
            // The absolute value makes the band symmetric: a print needs a POC position above
            // +threshold or below −threshold.
            double pocThreshold = Math.abs(pocNear);
            for (int end = window - 1; end < barCount; end++) {
                int start = end - window + 1;
                boolean sameSession = true;
                // Windows that straddle a day or RTH/ETH boundary are dropped.
                for (int k = start; k <= end && sameSession; k++) {
                    if (dayIndex[k] != dayIndex[end] || inSession[k] != inSession[end]) {
                        sameSession = false;
                    }
                }
                double atr;
                // atr is assigned only when sameSession holds, through short-circuit evaluation.
                // It is read at the window's first bar, so it reflects the 20 bars before the run,
                // and start must be at least 20.
                if (sameSession && !Double.isNaN(atr = avgRange[start]) && atr > 0.0) {
                    counters.windows++;
                    double runHigh = Double.NEGATIVE_INFINITY;
                    double runLow = Double.POSITIVE_INFINITY;
                    for (int k = start; k <= end; k++) {
                        if (high[k] > runHigh) {
                            runHigh = high[k];
                        }
                        if (low[k] < runLow) {
                            runLow = low[k];
                        }
                    }
                    // Net close move relative to the window's range; a trending window is skipped.
                    double runRange = runHigh - runLow;
                    // Example: a window range of 10 with a 3-point net close move gives efficiency
                    // 0.3. A window with no range gives 0.
                    double efficiency = runRange > 0.0 ? Math.abs(close[end] - close[start]) / runRange : 0.0;
                    // The filter is off when maxEfficiency is not positive. Otherwise windows
                    // moving more efficiently than the limit are treated as trending and skipped.
                    if (!(maxEfficiency > 0.0) || !(efficiency > maxEfficiency)) {
                        counters.calmWindows++;
                        int bullPrints = 0;
                        int bearPrints = 0;
                        for (int k = start; k <= end; k++) {
                            // Invalid bars and NaN positions count for neither side, and positions
                            // inside ±threshold are neutral.
                            if (valid[k] && !Double.isNaN(pocPosition[k])) {
                                if (pocPosition[k] > pocThreshold) {
                                    bullPrints++;
                                } else if (pocPosition[k] < -pocThreshold) {
                                    bearPrints++;
                                }
                            }
                        }
                        // The run must be one-sided. With needed 3, three bull prints and no bear
                        // prints is bullish, while three bull prints with one bear print is
                        // rejected.
                        boolean bullish = bullPrints >= needed && bearPrints == 0;
                        if (bullish || (bearPrints >= needed && bullPrints == 0)) {
                            ExcessTypes.Side side = ExcessTypes.Side.fromBullish(bullish);
                            // The window's last bar must itself be a print on the run's side, so a
                            // run is reported at the bar that completes it. Later overlapping
                            // windows are evaluated separately.
                            if (valid[end] && (bullish ? pocPosition[end] > pocThreshold : pocPosition[end] < -pocThreshold)) {
                                counters.runs++;
                                // extreme becomes the highest print high for a bullish run or the
                                // lowest print low for a bearish one. lowestPrice and highestPrice
                                // span those same prices to give the spread.
                                double extreme = bullish ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
                                double lowestPrice = Double.POSITIVE_INFINITY;
                                double highestPrice = Double.NEGATIVE_INFINITY;
                                double pocSum = 0.0;
                                double deltaSum = 0.0;
                                double absDeltaSum = 0.0;
                                int pocCount = 0;
                                int printCount = 0;
                                int firstPrint = -1;
                                for (int k = start; k <= end; k++) {
                                    if (valid[k] && !Double.isNaN(pocPosition[k])
                                            && (bullish ? pocPosition[k] > pocThreshold : pocPosition[k] < -pocThreshold)) {
                                        printCount++;
                                        if (firstPrint < 0) {
                                            firstPrint = k;
                                        }
                                        if (!Double.isNaN(pocPrice[k])) {
                                            pocSum += pocPrice[k];
                                            pocCount++;
                                        }
                                        deltaSum += delta[k];
                                        absDeltaSum += Math.abs(delta[k]);
                                        double price = bullish ? high[k] : low[k];
                                        if (bullish ? price > extreme : price < extreme) {
                                            extreme = price;
                                        }
                                        if (price < lowestPrice) {
                                            lowestPrice = price;
                                        }
                                        if (price > highestPrice) {
                                            highestPrice = price;
                                        }
                                    }
                                }
                                double spread;
                                if (printCount != 0 && firstPrint >= 0
                                        && !((spread = (highestPrice - lowestPrice) / atr) > maxSpread)) {
                                    // Imbalance is net delta over total absolute delta, in [-1,
                                    // 1]. Example: deltas 50, 30 and −20 give 60/100 = 0.6.
                                    double imbalance = absDeltaSum > 0.0 ? deltaSum / absDeltaSum : 0.0;
                                    // side.direction orients the imbalance to the run's side
                                    // before it is compared. The check is off when minImbalance is
                                    // not positive.
                                    if (!(minImbalance > 0.0) || !(imbalance * side.direction < minImbalance)) {
                                        counters.cleanRuns++;
                                        // Rejects bars with no z-score, such as the first ten of a
                                        // segment, and requires |z| of at least minZScore.
                                        if (!Double.isNaN(zScore[end]) && !(Math.abs(zScore[end]) < minZScore)) {
                                            // Tightness falls from 1 at zero spread to 0 at
                                            // maxSpread. The score printCount + tightness lets
                                            // print count dominate; with 3 prints, a spread of
                                            // 0.25 and maxSpread 1, the score is 3.75.
                                            double tightness = maxSpread > 0.0 ? Math.max(0.0, 1.0 - spread / maxSpread) : 0.0;
                                            double avgPocPrice = pocCount > 0 ? pocSum / pocCount : Double.NaN;
                                            double barLow = low[end];
                                            double barHigh = high[end];
                                            counters.levels++;
                                            levels.add(new ExcessTypes.ExcessLevel(end, firstPrint, side, pocPosition[end],
                                                    avgPocPrice, zScore[end], extreme, close[end], imbalance, printCount,
                                                    spread, efficiency, printCount + tightness, barLow, barHigh,
                                                    inSession[end]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (rthOnly) {
            // Filtering happens after the scan, so non-RTH bars still feed the z-score, the
            // average range and the windows.
            levels.removeIf(l -> !l.rth);
        }
        // Stores the raw v.printsRequired, the same value that isCurrentFor compares against.
        return new ExcessLevelResult(seriesData, levels, barCount, rthOnly, v.printsRequired, calibration);
    }
}
