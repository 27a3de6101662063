/*
 * Tracks depth signals per side, holding at most one open long and one open short while keeping
 * every signal opened in a list in recording order. recordSignal is called per bar and side. It
 * extends the open signal or closes it as failed or expired, and may then open a new one. When a
 * long and a short open on the same bar, only the deeper one stays active. assignScores rates the
 * newest bar's signals, and emitFigures writes the active ones into bucket stores and the marker
 * and strength maps.
 */
package com.fendeto.studio.studies.phantom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BarSample;
import unnamed.BucketStore;

final class SignalTracker
{
    enum State
    {
        OPEN,
        FAILED,
        EXPIRED
    }

    /**
     * active turns false when an opposite signal on the same bar is deeper; strength stays -1
     * until scored; peak is the largest depth seen while the signal is extended.
     */
    static final class Signal
    {
        final int leg;
        final int barIndex;
        final boolean isLong;
        final double threshold;
        final EscapeTracker.EscapeMarker marker;
        boolean active = true;
        int strength = -1;
        double peak;
        int lastBar;
        int exitBar = -1;
        State status = State.OPEN;

        Signal(int leg, int barIndex, boolean isLong, double threshold, double peak, EscapeTracker.EscapeMarker marker)
        {
            this.leg = leg;
            this.barIndex = barIndex;
            this.isLong = isLong;
            this.threshold = threshold;
            this.peak = peak;
            this.lastBar = barIndex;
            this.marker = marker;
        }
    }

    private final List<Signal> signals = new ArrayList<>();
    private Signal longSignal;
    private Signal shortSignal;

    final void clear()
    {
        signals.clear();
        longSignal = null;
        shortSignal = null;
    }

    final void expireAll(int index)
    {
        expire(true, State.EXPIRED, index);
        expire(false, State.EXPIRED, index);
    }

    final void recordSignal(
            boolean isLong,
            int leg,
            int barIndex,
            double depth,
            double high,
            double low,
            double threshold,
            EscapeTracker.EscapeMarker marker,
            int maxLegBars)
    {
        Signal active = isLong ? longSignal : shortSignal;
        if (active != null)
        {
            // A long fails once the bar's low drops below its threshold, a short once the high
            // rises above it.
            boolean invalidated = isLong ? low < active.threshold : high > active.threshold;
            if (invalidated)
            {
                expire(isLong, State.FAILED, barIndex);
            }
            else if (barIndex - active.barIndex < maxLegBars)
            {
                // Opened on bar 100 with maxLegBars 20, the signal is extended through bar 119 (19
                // < 20) and expires at bar 120; while it is extended no new signal opens.
                active.lastBar = barIndex;
                active.peak = depth > 0 ? Math.max(active.peak, depth) : active.peak;
                return;
            }
            else
            {
                expire(isLong, State.EXPIRED, barIndex);
            }
        }

        // A new signal needs positive depth; otherwise the side is left with no open signal.
        if (depth > 0)
        {
            Signal signal = new Signal(leg, barIndex, isLong, threshold, depth, marker);
            Signal opposite = isLong ? shortSignal : longSignal;
            if (opposite != null && opposite.barIndex == barIndex)
            {
                // Strictly deeper wins, so on a tie the signal already recorded for the opposite
                // side stays active.
                if (depth > opposite.peak)
                    opposite.active = false;
                else
                    signal.active = false;
            }
            signals.add(signal);
            if (isLong)
                longSignal = signal;
            else
                shortSignal = signal;
        }
    }

    final void emitFigures(
            BucketStore rthBuckets,
            BucketStore ethBuckets,
            Map<Integer, EscapeTracker.EscapeMarker> barMap,
            Map<Integer, Integer> strengthMap)
    {
        for (Signal signal : signals)
        {
            if (!signal.active)
                continue;
            // Shorts are stored as negative peaks so the sign carries the direction.
            double value = signal.isLong ? signal.peak : -signal.peak;
            if (signal.marker.rth)
                rthBuckets.add(signal.leg, signal.barIndex, value, value);
            else
                ethBuckets.add(signal.leg, signal.barIndex, value, value);
            barMap.put(signal.barIndex, signal.marker);
            strengthMap.put(signal.barIndex, signal.strength);
        }
    }

    final void assignScores(int index)
    {
        // Only the tail of the list is scored: the walk stops at the first signal from another
        // bar, so the signals for index must be the last ones recorded.
        for (int i = signals.size() - 1; i >= 0; i--)
        {
            Signal signal = signals.get(i);
            if (signal.barIndex != index)
                break;
            if (!signal.active)
                continue;

            List<BarSample> swings = new ArrayList<>();
            // Collects active signals of the same leg and session kind, the scored signal
            // included, walking back until the first signal of a different leg.
            for (int j = signals.size() - 1; j >= 0; j--)
            {
                Signal candidate = signals.get(j);
                if (candidate.leg != signal.leg)
                    break;
                if (!candidate.active)
                    continue;
                if (candidate.marker.rth != signal.marker.rth)
                    continue;
                double value = candidate.isLong ? candidate.peak : -candidate.peak;
                swings.add(new BarSample(candidate.leg, candidate.barIndex, value, value));
            }
            signal.strength = SwingScanner.classifyStrength(signal, swings);
        }
    }

    /**
     * Closing leaves the signal in the list with its status and exit bar set; a side with no open
     * signal is a no-op.
     */
    private void expire(boolean isLong, State status, int barIndex)
    {
        Signal signal = isLong ? longSignal : shortSignal;
        if (signal == null)
            return;
        signal.status = status;
        signal.exitBar = barIndex;
        if (isLong)
            longSignal = null;
        else
            shortSignal = null;
    }
}
