/*
 * Builds per-bar order-flow statistics from ticks for a range of completed bars. It records signed
 * delta, ask and bid volume, the largest single print on each side, and volume and delta per price
 * tick. profileLiveTicks replays the instrument's tick history for the range, while profileTicks
 * reads a buffered tick list. Both clamp the range the same way, feed a ProfileBuilder and finish
 * with fillProfiles, which writes an entry for every bar in the range.
 */
package com.fendeto.studio.tick_engine;

import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarProfiler
{
    /**
     * Bins built from ticks get their own price maps; a bin for a bar with no ticks keeps the
     * shared empty maps and NaN prices.
     */
    public static final class BinStats
    {
        public double delta;
        public int maxAskSize;
        public int maxBidSize;
        public double maxAskPrice = Double.NaN;
        public double maxBidPrice = Double.NaN;
        public int askVolume;
        public int bidVolume;
        public int tickCount;
        public Map<Long, Double> volumeByPrice = Collections.emptyMap();
        public Map<Long, Double> deltaByPrice = Collections.emptyMap();
    }

    public static int profileLiveTicks(
            DataSeries rawSeries,
            Instrument instrument,
            int firstBarIndex,
            int botBarIndex,
            Map<Integer, BinStats> out)
    {
        int rawSize = rawSeries.size();
        if (firstBarIndex >= rawSize)
            return 0;

        // With 100 raw bars and botBarIndex 150 the last bar is 99, or 98 if bar 99 is still
        // forming.
        int lastBarIndex = Math.min(botBarIndex, rawSize - 1);
        if (!rawSeries.isBarComplete(lastBarIndex))
            lastBarIndex--;
        // An empty range returns before anything is written to out.
        if (firstBarIndex > lastBarIndex)
            return 0;

        long startTime = rawSeries.getStartTime(firstBarIndex);
        long endTime = rawSeries.getEndTime(lastBarIndex);

        ProfileBuilder builder = new ProfileBuilder(instrument.getTickSize());
        // A one-element array lets the lambda count ticks, since it cannot assign a local
        // variable.
        int[] ticksProcessed = {0};

        instrument.forEachTick(startTime, endTime, false, tick ->
        {
            // The returned count includes ticks later skipped for falling in an incomplete or
            // unknown bar.
            ticksProcessed[0]++;

            int barIndex = rawSeries.findIndex(tick.getTime());
            if (barIndex >= 0 && barIndex < rawSize)
            {
                if (!rawSeries.isBarComplete(barIndex))
                    return;
                builder.addTick(barIndex, tick.getPrice(), tick.getVolume(), tick.isAskTick());
            }
        });

        fillProfiles(builder, firstBarIndex, lastBarIndex, out);

        return ticksProcessed[0];
    }

    public static void profileTicks(
            DataSeries rawSeries,
            Instrument instrument,
            List<TickBuffer.TickRecord> ticks,
            int firstBarIndex,
            int botBarIndex,
            Map<Integer, BinStats> out)
    {
        int rawSize = rawSeries.size();
        if (firstBarIndex >= rawSize)
            return;

        int lastBarIndex = Math.min(botBarIndex, rawSize - 1);
        if (!rawSeries.isBarComplete(lastBarIndex))
            lastBarIndex--;
        if (firstBarIndex > lastBarIndex)
            return;

        ProfileBuilder builder = new ProfileBuilder(instrument.getTickSize());

        for (TickBuffer.TickRecord tick : ticks)
        {
            // Every buffered tick is binned; ticks landing in bars outside the range are
            // accumulated but never copied to out.
            int barIndex = rawSeries.findIndex(tick.time);
            if (barIndex >= 0 && barIndex < rawSize && rawSeries.isBarComplete(barIndex))
                builder.addTick(barIndex, tick.price, tick.volume, tick.isAsk);
        }

        fillProfiles(builder, firstBarIndex, lastBarIndex, out);
    }

    private static void fillProfiles(ProfileBuilder builder, int firstBarIndex, int lastBarIndex, Map<Integer, BinStats> out)
    {
        for (int i = firstBarIndex; i <= lastBarIndex; i++)
        {
            BinStats bins = builder.getBins().get(i);
            // Existing entries in out for these bars are replaced.
            out.put(i, bins != null ? bins : new BinStats());
        }
    }

    static final class ProfileBuilder
    {
        private final Map<Integer, BinStats> bins = new HashMap<>();
        private final double tickSize;

        ProfileBuilder(double tickSize)
        {
            // A non-positive tick size falls back to 0.01, so price binning never divides by zero.
            this.tickSize = tickSize > 0 ? tickSize : 0.01;
        }

        final void addTick(int barIndex, double price, int volume, boolean isAskTick)
        {
            BinStats bin = bins.get(barIndex);
            if (bin == null)
            {
                bin = new BinStats();
                bin.volumeByPrice = new HashMap<>();
                bin.deltaByPrice = new HashMap<>();
                bins.put(barIndex, bin);
            }

            bin.tickCount++;
            // Ask ticks add their volume to delta and bid ticks subtract it: a bid tick of 5
            // contributes -5.
            double delta = isAskTick ? volume : -volume;
            bin.delta += delta;

            if (isAskTick)
            {
                bin.askVolume += volume;
                // Strict comparison keeps the price of the first print at the largest size.
                if (volume > bin.maxAskSize)
                {
                    bin.maxAskSize = volume;
                    bin.maxAskPrice = price;
                }
            }
            else
            {
                bin.bidVolume += volume;
                if (volume > bin.maxBidSize)
                {
                    bin.maxBidSize = volume;
                    bin.maxBidPrice = price;
                }
            }

            // Price is binned to the nearest tick: 4500.30 with tick size 0.25 gives 18001.2,
            // rounded to 18001.
            long tickBin = Math.round(price / tickSize);

            bin.volumeByPrice.merge(tickBin, (double) volume, Double::sum);
            bin.deltaByPrice.merge(tickBin, delta, Double::sum);
        }

        /**
         * The live map is returned, not a copy.
         */
        final Map<Integer, BinStats> getBins()
        {
            return bins;
        }
    }
}
