/*
 * Chooses level bars from bucketed samples and grades a signal's strength against its peers, using
 * a SignalSelector built the same way for both. seenIndices and lastIndex act as a cutoff: bars
 * before lastIndex pass only if listed in seenIndices.
 */
package com.fendeto.studio.studies.phantom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.BarSample;
import unnamed.BucketStore;
import unnamed.SignalSelector;

final class SwingScanner
{
    private final Set<Integer> seenIndices = new HashSet<>();
    /**
     * Integer.MIN_VALUE means no cutoff, so every selected bar can pass.
     */
    private int lastIndex = Integer.MIN_VALUE;

    private static SignalSelector createDetector()
    {
        return new SignalSelector(5, 60, 0.0, SignalSelector.SelectionMode.EARLIEST_BAR);
    }

    final void reset()
    {
        seenIndices.clear();
        lastIndex = Integer.MIN_VALUE;
    }

    final void resetLastIndex()
    {
        lastIndex = Integer.MIN_VALUE;
    }

    // Restores the previously seen indices and only accepts new swings after the given index.
    final void restore(Set<Integer> indices, int index)
    {
        seenIndices.clear();
        seenIndices.addAll(indices);
        // With index 40 the cutoff becomes 41, so bar 40 itself passes only if it is in the
        // restored set.
        lastIndex = index + 1;
    }

    /**
     * Levels accumulate across all buckets. maxLevels and the spacing check apply within each
     * bucket separately, in the order the selector returns swings.
     */
    final void collectLevels(
            Set<Integer> levels,
            BucketStore buckets,
            int maxLevels,
            long minSpacing,
            Map<Integer, EscapeTracker.EscapeMarker> markers)
    {
        SignalSelector detector = createDetector();
        for (Map.Entry<Integer, List<BarSample>> entry : buckets.snapshot().entrySet())
        {
            List<BarSample> samples = entry.getValue();
            List<BarSample> swings = detector.selectSignals(samples);
            if (swings.isEmpty())
                continue;

            List<EscapeTracker.EscapeMarker> selected = new ArrayList<>();
            for (BarSample swing : swings)
            {
                if (selected.size() >= maxLevels)
                    break;

                int idx = swing.barIndex();
                if (idx < lastIndex && !seenIndices.contains(idx))
                    continue;

                EscapeTracker.EscapeMarker marker = markers.get(idx);
                if (marker == null)
                    continue;

                // Spacing compares marker times only against markers already chosen in this
                // bucket: with minSpacing 50, times 100 and 130 keep only the first.
                boolean tooClose = false;
                for (EscapeTracker.EscapeMarker existing : selected)
                {
                    if (Math.abs(marker.time - existing.time) < minSpacing)
                    {
                        tooClose = true;
                        break;
                    }
                }
                if (tooClose)
                    continue;

                selected.add(marker);
                levels.add(marker.barIndex);
            }
        }
    }

    static int classifyStrength(SignalTracker.Signal signal, List<BarSample> swings)
    {
        SignalSelector detector = createDetector();
        List<BarSample> relevant = detector.selectSignals(swings);
        // An empty selection scores the middle value 1.
        if (relevant.isEmpty())
            return 1;

        double min = Double.MAX_VALUE;
        double max = 0.0;
        // If the signal's own bar is not among the selected samples, its peak is scored as it is.
        double current = signal.peak;
        for (BarSample sample : relevant)
        {
            double value = Math.abs(sample.value());
            if (value < min)
                min = value;
            if (value > max)
                max = value;
            if (sample.barIndex() == signal.barIndex)
                current = value;
        }

        // Values are split into thirds: min 2 and max 8 give medium 4 and strong 6, so 7 scores 2,
        // 5 scores 1 and 3 scores 0; all-equal values give range 0 and score 1.
        double range = (max - min) / 3.0;
        if (range <= 0)
            return 1;
        double strong = min + range * 2.0;
        double medium = min + range;
        if (current >= strong)
            return 2;
        if (current >= medium)
            return 1;
        return 0;
    }
}
