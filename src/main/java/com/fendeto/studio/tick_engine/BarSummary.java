/*
 * Holds one bar's order-flow summary: total delta, the largest ask and bid prints with their
 * prices, volume per price tick and the tick count.
 */
package com.fendeto.studio.tick_engine;

import java.util.Collections;
import java.util.Map;

public final class BarSummary
{
    public final double totalDelta;
    public final int maxAskSize;
    public final int maxBidSize;
    public final double maxAskPrice;
    public final double maxBidPrice;
    public final Map<Long, Double> volumeByPrice;
    public final int tickCount;
    private long duration;
    private Map<Long, Double> deltaByPrice;

    /**
     * Null price maps are replaced by an empty map, so volumeByPrice is never null; non-null maps
     * are stored as passed, without copying.
     */
    public BarSummary(double delta, int maxAskSize, int maxBidSize, double maxAskPrice, double maxBidPrice,
                      Map<Long, Double> volumeByPrice, Map<Long, Double> deltaByPrice,
                      int tickCount, long duration)
    {
        this.totalDelta = delta;
        this.maxAskSize = maxAskSize;
        this.maxBidSize = maxBidSize;
        this.maxAskPrice = maxAskPrice;
        this.maxBidPrice = maxBidPrice;
        this.volumeByPrice = volumeByPrice != null ? volumeByPrice : Collections.emptyMap();
        this.deltaByPrice = deltaByPrice != null ? deltaByPrice : Collections.emptyMap();
        this.tickCount = tickCount;
        this.duration = duration;
    }
}
