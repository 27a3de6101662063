/*
 * Groups BarSample records by integer bucket, keeping insertion order within each bucket. add
 * clamps negative buckets to 0, so a sample for bucket -3 is stored and recorded under 0. snapshot
 * returns a new map with new lists, so callers cannot alter the stored lists, although the sample
 * objects are shared.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BucketStore {
    private final Map<Integer, List<BarSample>> buckets = new HashMap<>();

    public final void add(final int bucket, final int barIndex, final double value, final double extra) {
        final int safeBucket = bucket < 0 ? 0 : bucket;
        List<BarSample> list = buckets.get(safeBucket);
        if (list == null) {
            list = new ArrayList<>();
            buckets.put(safeBucket, list);
        }
        list.add(new BarSample(safeBucket, barIndex, value, extra));
    }

    public final Map<Integer, List<BarSample>> snapshot() {
        final Map<Integer, List<BarSample>> copy = new HashMap<>();
        for (final Map.Entry<Integer, List<BarSample>> entry : buckets.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    public final void clear() {
        buckets.clear();
    }
}
