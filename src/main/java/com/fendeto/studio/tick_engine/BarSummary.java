package com.fendeto.studio.tick_engine;

import java.util.Collections;
import java.util.Map;

public final class BarSummary
{
    public final double totalDelta;
    public final int totalAskVolume;
    public final int totalBidVolume;
    public final double poc;
    public final double valueArea;
    public final Map<Long, Double> askByBin;
    public final int tickCount;
    private long barTime;
    private Map<Long, Double> deltaByBin;

    public BarSummary(double delta, int askVol, int bidVol, double poc, double va,
                      Map<Long, Double> askPrice, Map<Long, Double> deltaPrice,
                      int tickCount, long barTime)
    {
        this.totalDelta = delta;
        this.totalAskVolume = askVol;
        this.totalBidVolume = bidVol;
        this.poc = poc;
        this.valueArea = va;
        this.askByBin = askPrice != null ? askPrice : Collections.emptyMap();
        this.deltaByBin = deltaPrice != null ? deltaPrice : Collections.emptyMap();
        this.tickCount = tickCount;
        this.barTime = barTime;
    }
}
