/*
 * Tracks, bar by bar, an upper and a lower level one tick outside recent bar ranges. It records an
 * escape marker whenever a bar's high or low passes a level while the bar's delta does not push in
 * that direction. recordBar needs bars in increasing index order and ignores any index at or below
 * lastBar, which the caller sets after each pass. computeMarkers clears and refills the level
 * stores and marker counts from the leg tracker, then lets the swing scanner pick the bars to
 * show. reset clears everything for a full rebuild.
 */
package com.fendeto.studio.studies.phantom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.BucketStore;
import unnamed.PhantomSettings;

public final class EscapeTracker {

    private final BucketStore rthLevels = new BucketStore();
    private final BucketStore ethLevels = new BucketStore();
    private final Map<Integer, EscapeMarker> markers = new HashMap<>();
    private final Map<Integer, Integer> markerCounts = new HashMap<>();

    /**
     * -1 means no session has started since the last reset. The first new-session bar makes it 0.
     */
    private int legCount = -1;
    private int lastBar = -1;

    /**
     * Both levels at 0 means unseeded: the next bar with volume seeds them instead of being tested
     * against them.
     */
    private double upperLevel;
    private double lowerLevel;

    private final SignalTracker legTracker = new SignalTracker();
    private final SwingScanner swingScanner = new SwingScanner();

    private int maxLegBars = 30;
    /**
     * Largest index accepted by recordBar. It is passed to the swing scanner in computeMarkers.
     */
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
        rthLevels.clear();
        ethLevels.clear();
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
        // Skips bars already processed, so repeated calculation passes over the same range do not
        // count a bar twice.
        if (barIndex <= lastBar) return;

        if (barIndex > highestBar)
            highestBar = barIndex;

        // Each new session starts a new leg number. If the first bar seen is not a session start,
        // it is treated as leg 0.
        boolean newLeg = newSession;
        if (newLeg)
            legCount++;
        else if (legCount < 0)
            legCount = 0;
        int currentLeg = legCount;

        // A session boundary unseeds both levels, so the first bar with volume in the new session
        // only sets them. The leg tracker's expireAll is also called with this bar.
        if (newSession)
        {
            upperLevel = 0;
            lowerLevel = 0;
            legTracker.expireAll(barIndex);
        }

        // A bar with no ticks neither seeds nor moves the levels, but the leg and session
        // bookkeeping above has already run.
        if (barVolume == 0) return;

        // Levels sit one tick beyond the bar's range
        double upperBeyond = high + tickSize * 1.0;
        double lowerBeyond = low - tickSize * 1.0;

        if (upperLevel == 0 && lowerLevel == 0)
        {
            upperLevel = upperBeyond;
            lowerLevel = lowerBeyond;
            return;
        }

        // The level moves only a small step toward the bar when delta agrees with that side and a
        // larger one otherwise. Example: upper level 100.00, upperBeyond 99.00 and negative delta
        // give 100 + 0.01 × (99 − 100) = 99.99.
        double alphaBull = (barDelta > 0) ? 0.0001 : 0.01;
        double alphaBear = (barDelta < 0) ? 0.0001 : 0.01;

        // A level jumps straight to the new extreme only when the bar reaches or passes it and
        // delta backs the move.
        boolean upperUpdates = (upperBeyond >= upperLevel && barDelta > 0);
        boolean lowerUpdates = (lowerBeyond <= lowerLevel && barDelta < 0);

        double newUpperLevel = upperUpdates ? upperBeyond : lerp(upperLevel, upperBeyond, alphaBull);
        double newLowerLevel = lowerUpdates ? lowerBeyond : lerp(lowerLevel, lowerBeyond, alphaBear);

        // Marker time is the bar's midpoint, e.g. start 1000 ms and end 61000 ms give 31000 ms.
        long markerTime = barStartTime + (barEndTime - barStartTime) / 2;

        // Depth is measured in ticks against the level as it stood before this bar. Example: level
        // 100.25, high 100.75 and tick 0.25 give 2.0.
        double upperDepth = 0;
        if (high > upperLevel && !upperUpdates)
            upperDepth = (high - upperLevel) / tickSize;

        double lowerDepth = 0;
        if (low < lowerLevel && !lowerUpdates)
            lowerDepth = (lowerLevel - low) / tickSize;

        EscapeMarker upperMarker = null;
        if (upperDepth > 0)
            upperMarker = new EscapeMarker(barIndex, markerTime, high, true, upperDepth, rthSession);
        // Both sides are reported on every bar, with depth 0 and a null marker when that side has
        // no escape.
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
            // When both sides escape on one bar, the deeper one is kept and a tie goes to the
            // upper side. Only one marker per bar index is stored, replacing any earlier one.
            if (upperDepth >= lowerDepth)
                winner = new EscapeMarker(barIndex, markerTime, high, true, upperDepth, rthSession);
            else
                winner = new EscapeMarker(barIndex, markerTime, low, false, lowerDepth, rthSession);
            markers.put(barIndex, winner);
        }

        // After an escape the level resets to just beyond the bar's extreme. Otherwise it takes
        // the jumped or eased value computed above.
        upperLevel = upperDepth > 0 ? upperBeyond : newUpperLevel;
        lowerLevel = lowerDepth > 0 ? lowerBeyond : newLowerLevel;
    }

    /**
     * Rebuilt on every call: stores and counts are cleared and refilled by the leg tracker, then
     * the scanner selects RTH bars before ETH bars. Both selections go into the same set.
     */
    public final Set<Integer> computeMarkers(int rthMaxMarkers, int ethMaxMarkers,
                                              boolean showRth, boolean showEth,
                                              long minSpacingMs)
    {
        Set<Integer> selectedBars = new HashSet<>();
        rthLevels.clear();
        ethLevels.clear();
        markerCounts.clear();
        legTracker.emitFigures(rthLevels, ethLevels, markers, markerCounts);

        if (showRth)
            swingScanner.collectLevels(selectedBars, rthLevels, rthMaxMarkers, minSpacingMs, markers);
        if (showEth)
            swingScanner.collectLevels(selectedBars, ethLevels, ethMaxMarkers, minSpacingMs, markers);

        swingScanner.restore(selectedBars, highestBar);

        return selectedBars;
    }

    /**
     * Linear interpolation: alpha 0 keeps current and alpha 1 returns target.
     */
    private static double lerp(double current, double target, double alpha)
    {
        return current + alpha * (target - current);
    }

    /**
     * One escape. price is the bar's high for an upper escape or its low for a lower one, size is
     * the depth in ticks, and rth is the session flag passed in.
     */
    public static final class EscapeMarker
    {
        final int barIndex;
        final long time;
        final double price;
        final boolean upper;
        private double size;
        final boolean rth;

        EscapeMarker(int barIndex, long time, double price, boolean upper, double dotSize, boolean rth)
        {
            this.barIndex = barIndex;
            this.time = time;
            this.price = price;
            this.upper = upper;
            this.size = dotSize;
            this.rth = rth;
        }

    }
}
