package com.fendeto.studio.studies.phantom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.BucketStore;
import unnamed.PhantomSettings;

public final class EscapeTracker {

    private final BucketStore upperLevels = new BucketStore();
    private final BucketStore lowerLevels = new BucketStore();
    private final Map<Integer, EscapeMarker> markers = new HashMap<>();
    private final Map<Integer, Integer> markerCounts = new HashMap<>();

    private int legCount = -1;
    private int lastBar = -1;

    private double upperLevel;
    private double lowerLevel;

    private final SignalTracker legTracker = new SignalTracker();
    private final SwingScanner swingScanner = new SwingScanner();

    private int maxLegBars = 30;
    private int highestBar = -1;

    public final void setMaxLegBars(int maxLegBars)
    {
        this.maxLegBars = PhantomSettings.clampMaxBars(maxLegBars);
    }

    public final void resetPruning()
    {
        swingScanner.resetLastIndex();
    }

    public final int getLastBar()
    {
        return lastBar;
    }

    public final void setLastBar(int bar)
    {
        this.lastBar = bar;
    }

    public final Map<Integer, EscapeMarker> getMarkers()
    {
        return markers;
    }

    public final Map<Integer, Integer> getMarkerCounts()
    {
        return markerCounts;
    }

    public final void reset()
    {
        upperLevels.clear();
        lowerLevels.clear();
        markers.clear();
        markerCounts.clear();
        legTracker.clear();
        swingScanner.reset();
        highestBar = -1;
        legCount = -1;
        lastBar = -1;
        upperLevel = 0;
        lowerLevel = 0;
    }

    public final void recordBar(int barIndex, double high, double low,
                                 double tickSize, boolean newSession, int alpha2,
                                 long barStartTime, long barEndTime, double barDelta,
                                 int barVolume, boolean rthSession)
    {
        if (barIndex <= lastBar) return;

        if (barIndex > highestBar)
            highestBar = barIndex;

        boolean newLeg = newSession;
        if (newLeg)
            legCount++;
        else if (legCount < 0)
            legCount = 0;
        int currentLeg = legCount;

        if (newSession)
        {
            upperLevel = 0;
            lowerLevel = 0;
            legTracker.expireAll(barIndex);
        }

        if (barVolume == 0) return;

        // Levels sit one tick beyond the bar's range
        double Hu = high + tickSize * 1.0;
        double Lu = low - tickSize * 1.0;

        if (upperLevel == 0 && lowerLevel == 0)
        {
            upperLevel = Hu;
            lowerLevel = Lu;
            return;
        }

        double alphaMin = 1.0 / 100.0;
        double alphaBull = (barDelta > 0) ? 0.0001 : 0.01;
        double alphaBear = (barDelta < 0) ? 0.0001 : 0.01;

        boolean upperUpdates = (Hu >= upperLevel && barDelta > 0);
        boolean lowerUpdates = (Lu <= lowerLevel && barDelta < 0);

        double newUpperLevel = upperUpdates ? Hu : lerp(upperLevel, Hu, alphaBull);
        double newLowerLevel = lowerUpdates ? Lu : lerp(lowerLevel, Lu, alphaBear);

        long markerTime = barStartTime + (barEndTime - barStartTime) / 2;

        double upperDepth = 0;
        if (high > upperLevel && !upperUpdates)
            upperDepth = (high - upperLevel) / tickSize;

        double lowerDepth = 0;
        if (low < lowerLevel && !lowerUpdates)
            lowerDepth = (lowerLevel - low) / tickSize;

        EscapeMarker upperMarker = null;
        if (upperDepth > 0)
            upperMarker = new EscapeMarker(barIndex, markerTime, high, true, upperDepth, rthSession);
        legTracker.recordSignal(true, currentLeg, barIndex,
                upperDepth, high, low, upperLevel, upperMarker, maxLegBars);

        EscapeMarker lowerMarker = null;
        if (lowerDepth > 0)
            lowerMarker = new EscapeMarker(barIndex, markerTime, low, false, lowerDepth, rthSession);
        legTracker.recordSignal(false, currentLeg, barIndex,
                lowerDepth, high, low, lowerLevel, lowerMarker, maxLegBars);

        legTracker.assignScores(barIndex);

        if (upperDepth > 0 || lowerDepth > 0)
        {
            EscapeMarker winner;
            if (upperDepth >= lowerDepth)
                winner = new EscapeMarker(barIndex, markerTime, high, true, upperDepth, rthSession);
            else
                winner = new EscapeMarker(barIndex, markerTime, low, false, lowerDepth, rthSession);
            markers.put(barIndex, winner);
        }

        upperLevel = upperDepth > 0 ? Hu : newUpperLevel;
        lowerLevel = lowerDepth > 0 ? Lu : newLowerLevel;
    }

    public final Set<Integer> computeMarkers(int rthMaxMarkers, int ethMaxMarkers,
                                              boolean showRth, boolean showEth,
                                              long minSpacingMs)
    {
        Set<Integer> selectedBars = new HashSet<>();
        upperLevels.clear();
        lowerLevels.clear();
        markerCounts.clear();
        legTracker.emitFigures(upperLevels, lowerLevels, markers, markerCounts);

        if (showRth)
            swingScanner.collectLevels(selectedBars, upperLevels, rthMaxMarkers, minSpacingMs, markers);
        if (showEth)
            swingScanner.collectLevels(selectedBars, lowerLevels, ethMaxMarkers, minSpacingMs, markers);

        swingScanner.restore(selectedBars, highestBar);

        return selectedBars;
    }

    private static double lerp(double current, double target, double alpha3)
    {
        return current + alpha3 * (target - current);
    }

    public static final class EscapeMarker
    {
        final int barIndex;
        final long time;
        final double price;
        final boolean upper;
        private double size;
        final boolean visible;

        EscapeMarker(int barIndex, long time, double price, boolean upper, double dotSize, boolean visible)
        {
            this.barIndex = barIndex;
            this.time = time;
            this.price = price;
            this.upper = upper;
            this.size = dotSize;
            this.visible = visible;
        }

    }
}
