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

    static final class Signal
    {
        final int startIndex;
        final int barIndex;
        final boolean isLong;
        final double threshold;
        final EscapeTracker.EscapeMarker profile;
        boolean active = true;
        int strength = -1;
        double peak;
        int lastBar;
        int exitBar = -1;
        State status = State.OPEN;

        Signal(int startIndex, int barIndex, boolean isLong, double threshold, double peak, EscapeTracker.EscapeMarker profile)
        {
            this.startIndex = startIndex;
            this.barIndex = barIndex;
            this.isLong = isLong;
            this.threshold = threshold;
            this.peak = peak;
            this.lastBar = barIndex;
            this.profile = profile;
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
            int startIndex,
            int barIndex,
            double close,
            double high,
            double low,
            double threshold,
            EscapeTracker.EscapeMarker profile,
            int kSlot)
    {
        Signal active = isLong ? longSignal : shortSignal;
        if (active != null)
        {
            boolean invalidated = isLong ? low < active.threshold : high > active.threshold;
            if (invalidated)
            {
                expire(isLong, State.FAILED, barIndex);
            }
            else if (barIndex - active.barIndex < kSlot)
            {
                active.lastBar = barIndex;
                active.peak = close > 0 ? Math.max(active.peak, close) : active.peak;
                return;
            }
            else
            {
                expire(isLong, State.EXPIRED, barIndex);
            }
        }

        if (close > 0)
        {
            Signal signal = new Signal(startIndex, barIndex, isLong, threshold, close, profile);
            Signal opposite = isLong ? shortSignal : longSignal;
            if (opposite != null && opposite.barIndex == barIndex)
            {
                if (close > opposite.peak)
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
            BucketStore visibleBuckets,
            BucketStore hiddenBuckets,
            Map<Integer, EscapeTracker.EscapeMarker> barMap,
            Map<Integer, Integer> strengthMap)
    {
        for (Signal signal : signals)
        {
            if (!signal.active)
                continue;
            double value = signal.isLong ? signal.peak : -signal.peak;
            if (signal.profile.visible)
                visibleBuckets.add(signal.startIndex, signal.barIndex, value, value);
            else
                hiddenBuckets.add(signal.startIndex, signal.barIndex, value, value);
            barMap.put(signal.barIndex, signal.profile);
            strengthMap.put(signal.barIndex, signal.strength);
        }
    }

    final void assignScores(int index)
    {
        for (int i = signals.size() - 1; i >= 0; i--)
        {
            Signal signal = signals.get(i);
            if (signal.barIndex != index)
                break;
            if (!signal.active)
                continue;

            List<BarSample> swings = new ArrayList<>();
            for (int j = signals.size() - 1; j >= 0; j--)
            {
                Signal candidate = signals.get(j);
                if (candidate.startIndex != signal.startIndex)
                    break;
                if (!candidate.active)
                    continue;
                if (candidate.profile.visible != signal.profile.visible)
                    continue;
                double value = candidate.isLong ? candidate.peak : -candidate.peak;
                swings.add(new BarSample(candidate.startIndex, candidate.barIndex, value, value));
            }
            signal.strength = SwingScanner.classifyStrength(signal, swings);
        }
    }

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
