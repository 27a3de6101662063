package com.fendeto.studio.studies.impact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for robust statistical threshold computation using iterative
 * outlier rejection (K=3 sigma).
 */
public final class RobustThreshold {

    /**
     * Computes a robust threshold using iterative sigma clipping.
     *
     * <p>Sorts the values, then repeatedly drops the largest value while it lies
     * above {@code mean + 3 * max(stddev, 1)} of the values below it, stopping
     * once only 3 values are left. The result is that bound computed over the
     * values that remain.
     *
     * @param values values to analyze
     * @return the robust threshold
     */
    public static double robustThreshold(double[] values)
    {
        // Empty input skips the loop and returns 3.0: a mean of 0 plus 3 times the stddev floor of
        // 1.
        var n = values.length;
        var sorted = values.clone();
        Arrays.sort(sorted);

        // Iterative sigma clipping: shrink from top only (K=3)
        int hi = n;
        // At least 3 values are always kept, and an input of 3 or fewer values is never clipped.
        while (hi > 3) {
            // The top value is tested against the bound of the values below it, leaving itself
            // out, so one large value cannot widen the bound that judges it. Clipping stops at the
            // first top value that passes.
            if (sorted[hi - 1] <= boundAt(sorted, hi - 1)) break;
            hi--;
        }

        return boundAt(sorted, hi);
    }

    private static double boundAt(double[] s, int count)
    {
        // The floor of 1 keeps the bound at least mean + 3. For example, {5, 5, 5} gives 5 + 3 =
        // 8, not 5.
        return mean(s, count) + 3.0 * Math.max(stdDev(s, count), 1.0);
    }

    private static double mean(double[] v, int count)
    {
        if (count == 0) return 0;
        double sum = 0;
        for (int i = 0; i < count; i++) sum += v[i];
        return sum / count;
    }

    private static double stdDev(double[] v, int count)
    {
        if (count < 2) return 0;
        double m = mean(v, count);
        double sumSq = 0;
        for (int i = 0; i < count; i++) {
            double d = v[i] - m;
            sumSq += d * d;
        }
        // This divides by count, not count - 1, which matches RunningStats.getStdDev.
        return Math.sqrt(Math.max(sumSq / count, 0));
    }

    // =====================================================================
    //  Running Statistics — Welford's Algorithm
    // =====================================================================

    /**
     * Running statistics using Welford's online algorithm.
     */
    public static final class RunningStats {
        int count;
        private double mean;
        private double m2;

        public final void add(double x)
        {
            count++;
            double delta = x - mean;
            // The mean is updated before m2 so that the second factor uses the new mean. Adding 2
            // then 4 gives mean 3, m2 = 2 and stddev sqrt(2 / 2) = 1.
            mean += delta / count;
            m2 += delta * (x - mean);
        }

        /**
         * Seeds this RunningStats with a given mean and standard deviation,
         * weighted as 10 samples: count is set to 10 and m2 to stdDev² × 10.
         *
         * @param seedMean    mean to start from
         * @param seedStdDev  standard deviation to start from
         * @param n           sample count (not used)
         */
        public final void initialize(double seedMean, double seedStdDev, int n)
        {
            // The seed acts as 10 prior samples, so the next add moves the mean by only 1/11 of
            // its delta instead of replacing it.
            this.count = 10;
            this.mean = seedMean;
            this.m2 = seedStdDev * seedStdDev * 10;
        }

        public final double getMean()
        {
            return count == 0 ? 0.0 : mean;
        }

        public final double getStdDev()
        {
            return count < 2 ? 0.0 : Math.sqrt(Math.max(m2 / count, 0.0));
        }
    }

    // =====================================================================
    //  Series Stats
    // =====================================================================

    /**
     * Per-series state: running statistics, collected values and an active flag.
     */
    public static final class SeriesStats {
        public final RunningStats stats = new RunningStats();
        public final List<Double> values = new ArrayList<>();
        public boolean active = false;
    }
}
