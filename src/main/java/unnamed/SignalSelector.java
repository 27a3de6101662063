/*
 * Reduces bar samples to at most maxCount signals. Samples are sorted by bar index and split into
 * clusters wherever the gap from the previous bar exceeds maxBarGap. Each cluster is reduced to
 * its sample of largest absolute value, and peaks below minAbsValue are dropped. The rest are
 * sorted by descending magnitude, with earlier bars winning ties. In EARLIEST_BAR mode, the chosen
 * value and extra are reported at the cluster's first bar and bucket.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SignalSelector {
    private final int maxBarGap;
    private final int maxCount;
    private final double minAbsValue;
    private final SelectionMode mode;

    public enum SelectionMode {
        STRONGEST,
        EARLIEST_BAR
    }

    public SignalSelector(final int maxBarGap, final int maxCount, final double minAbsValue) {
        this(maxBarGap, maxCount, minAbsValue, SelectionMode.STRONGEST);
    }

    public SignalSelector(
            final int maxBarGap,
            final int maxCount,
            final double minAbsValue,
            final SelectionMode mode) {
        // With a gap clamped to 0, only samples on the same bar share a cluster. maxCount is at
        // least 1 and the threshold at least 0. mode is not checked, and anything other than
        // EARLIEST_BAR behaves as STRONGEST.
        this.maxBarGap = Math.max(0, maxBarGap);
        this.maxCount = Math.max(1, maxCount);
        this.minAbsValue = Math.max(0.0, minAbsValue);
        this.mode = mode;
    }

    public final List<BarSample> selectSignals(final List<BarSample> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }

        final List<BarSample> sorted = new ArrayList<>(values);
        // Collections.sort is stable, so samples on the same bar keep their input order, which
        // later decides ties.
        Collections.sort(sorted, new Comparator<BarSample>() {
            @Override
            public final int compare(final BarSample a, final BarSample b) {
                return Integer.compare(a.barIndex(), b.barIndex());
            }
        });

        final List<List<BarSample>> clusters = new ArrayList<>();
        List<BarSample> currentCluster = new ArrayList<>();
        int lastBar = Integer.MIN_VALUE;

        for (final BarSample sample : sorted) {
            // The gap is measured from the previous sample, not the cluster start, so clusters can
            // chain: with maxBarGap 2, bars 1, 3, 5 form one cluster, while bars 1 and 4 form two.
            if (currentCluster.isEmpty() || (sample.barIndex() - lastBar) <= maxBarGap) {
                currentCluster.add(sample);
            } else {
                clusters.add(currentCluster);
                currentCluster = new ArrayList<>();
                currentCluster.add(sample);
            }
            lastBar = sample.barIndex();
        }

        if (!currentCluster.isEmpty()) {
            clusters.add(currentCluster);
        }

        final List<BarSample> strongestPerCluster = new ArrayList<>();
        for (final List<BarSample> cluster : clusters) {
            BarSample strongest = null;
            for (final BarSample sample : cluster) {
                final double sampleAbs = Math.abs(sample.value());
                final double strongestAbs = strongest == null ? Double.NEGATIVE_INFINITY : Math.abs(strongest.value());
                // Strict greater-than keeps the earlier sample on equal magnitude, so values -5
                // then 5 give -5, and the sign is preserved.
                if (strongest == null || sampleAbs > strongestAbs) {
                    strongest = sample;
                }
            }
            if (strongest != null) {
                if (mode == SelectionMode.EARLIEST_BAR) {
                    final BarSample earliest = cluster.get(0);
                    strongestPerCluster.add(new BarSample(earliest.bucket(), earliest.barIndex(), strongest.value(), strongest.extra()));
                } else {
                    strongestPerCluster.add(strongest);
                }
            }
        }

        final List<BarSample> filtered = new ArrayList<>();
        for (final BarSample sample : strongestPerCluster) {
            // The threshold is applied after one peak per cluster is chosen, so a cluster whose
            // peak is too weak vanishes entirely instead of falling back to another sample.
            if (Math.abs(sample.value()) >= minAbsValue) {
                filtered.add(sample);
            }
        }

        if (filtered.isEmpty()) {
            return Collections.emptyList();
        }

        Collections.sort(filtered, new Comparator<BarSample>() {
            @Override
            public final int compare(final BarSample a, final BarSample b) {
                final int valueCompare = Double.compare(Math.abs(b.value()), Math.abs(a.value()));
                if (valueCompare != 0) {
                    return valueCompare;
                }
                return Integer.compare(a.barIndex(), b.barIndex());
            }
        });

        // Returns a copy of the head; with maxCount 2 and magnitudes 9, 7, 7, it keeps 9 and the 7
        // on the earlier bar.
        if (filtered.size() > maxCount) {
            return new ArrayList<>(filtered.subList(0, maxCount));
        }
        return filtered;
    }
}
