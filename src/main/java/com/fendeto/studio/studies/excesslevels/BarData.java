package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;
import com.fendeto.studio.tick_engine.BarSummary;
import com.fendeto.studio.tick_engine.TickBarAggregator;

import unnamed.SessionUtils;

/** Per-bar arrays for the loaded range, read once from the series and the tick engine. */
final class BarData
{
    /**
     * Read by no code in this file; the arrays' length is the bar count.
     */
    private int count;
    final double[] high; final double[] low; final double[] close; final double[] volume; final double[] delta;
    /**
     * The range is set by the lowest and highest bin keys in the engine map, not by the series
     * high and low; 0 when the bar has a single bin.
     */
    final double[] pocPosition;   // POC position within high-low: -1 = at the low, +1 = at the high
    final double[] pocPrice;      // peak POC bin converted to price, NaN if unresolved
    final boolean[] valid; final boolean[] inSession; final int[] dayIndex; final long[] startTimes;

    private BarData(int n)
    {
        count = n;
        high = new double[n]; low = new double[n]; close = new double[n]; volume = new double[n];
        delta = new double[n]; pocPosition = new double[n]; pocPrice = new double[n]; valid = new boolean[n];
        inSession = new boolean[n]; dayIndex = new int[n]; startTimes = new long[n];
        // NaN marks bars without a resolved peak; build() overwrites only where a peak exists.
        java.util.Arrays.fill(pocPosition, Double.NaN); java.util.Arrays.fill(pocPrice, Double.NaN);
    }

    static BarData build(DataSeries series, Instrument instrument, TickBarAggregator eng, int n)
    {
        BarData d = new BarData(n);
        // !(tick > 0) also catches NaN, so a missing tick size still gives a usable multiplier.
        double tick = instrument.getTickSize(); if (!(tick > 0)) tick = 1.0;
        long lastDay = Long.MIN_VALUE; int day = 0;

        for (int i = 0; i < n; i++)
        {
            d.high[i] = series.getHigh(i); d.low[i] = series.getLow(i); d.close[i] = series.getClose(i);
            d.volume[i] = series.getVolume(i);
            long t = series.getStartTime(i); d.startTimes[i] = t;
            d.inSession[i] = SessionUtils.isWithinRth(instrument, t);

            long startOfDay = instrument.getStartOfDay(t, false);
            // Starts from Long.MIN_VALUE, so the first bar gets day 1. A start-of-day that differs
            // from the previous bar's starts a new index, even if it repeats an earlier day.
            if (startOfDay != lastDay) { day++; lastDay = startOfDay; }
            d.dayIndex[i] = day;

            BarSummary sum = eng.getCompletedBar(i, series);
            // A missing summary gives delta 0.
            d.delta[i] = sum != null ? sum.totalDelta : 0;
            ExcessTypes.PocPeak peak = computePocPeak(sum);
            // Example: bin 80000 with tick 0.25 gives price 20000.0.
            if (peak != null) { d.pocPosition[i] = peak.position; d.pocPrice[i] = peak.pocBin * tick; }
            // Invalid bars keep their OHLC, volume and session fields but have no usable POC.
            d.valid[i] = sum != null && sum.tickCount > 0 && peak != null;
        }
        return d;
    }

    /** Builds the POC peak from the engine's per-bin volumes on a bar; null if the bar has none or no positive volume. */
    static ExcessTypes.PocPeak computePocPeak(BarSummary sum)
    {
        if (sum == null || sum.volumeByPrice == null || sum.volumeByPrice.isEmpty()) return null;
        double maxVol = Double.NEGATIVE_INFINITY; long lo = Long.MAX_VALUE; long hi = Long.MIN_VALUE;
        for (var e : sum.volumeByPrice.entrySet())
        {
            if (e.getKey() == null) continue;
            // A null volume counts as 0, so it can only win when every bin is at most 0, and that
            // returns null.
            long id = e.getKey(); double v = e.getValue() == null ? 0.0 : e.getValue();
            if (id < lo) lo = id; if (id > hi) hi = id; if (v > maxVol) maxVol = v;
        }
        if (lo > hi || !(maxVol > 0)) return null;
        // Among bins tied at max volume take the one nearest the range midpoint; the lower bin wins an exact tie.
        double barMid = (lo + hi) / 2.0;
        long peakId = 0; double bestDist = Double.MAX_VALUE; boolean found = false;
        for (var e : sum.volumeByPrice.entrySet())
        {
            if (e.getKey() == null) continue;
            double vol = e.getValue() == null ? 0.0 : e.getValue();
            if (vol != maxVol) continue;
            long id = e.getKey();
            double dist = Math.abs(id - barMid);
            // Example: bins 100..110 give midpoint 105. Bins 103 and 107 tied at max are 2 away
            // each, so 103 wins.
            if (!found || dist < bestDist || (dist == bestDist && id < peakId)) { peakId = id; bestDist = dist; found = true; }
        }
        if (!found) return null;
        // Position normalized to the bin range; tickSize is only applied later for the price conversion.
        double position = (hi - lo) > 0 ? (2.0 * (peakId - lo) / (hi - lo)) - 1.0 : 0.0;
        return new ExcessTypes.PocPeak(peakId, position);
    }
}
