package com.fendeto.studio.studies.excesslevels;

/** Shared data types for the Excess Levels study. */
public final class ExcessTypes
{
    /** The absorption side: BEARISH absorbs buyers at the top, BULLISH sellers at the bottom. */
    public enum Side
    {
        /**
         * direction is +1 for BEARISH and -1 for BULLISH.
         */
        BEARISH("Bearish absorption \u2014 POC at the highs, buyers absorbed", false, 1),
        BULLISH("Bullish absorption \u2014 POC at the lows, sellers absorbed", true, -1);

        public final boolean bullish; public final int direction; private String description;
        Side(String description, boolean bullish, int direction) { this.description = description; this.bullish = bullish; this.direction = direction; }
        static Side fromBullish(boolean b) { return b ? BEARISH : BULLISH; }
    }

    /** One POC peak in a bar: {@code position} = POC's position within high-low (-1 low to +1 high), {@code pocBin} = the peak tick-bin (the POC). */
    public static final class PocPeak { public final double position; public final long pocBin; PocPeak(long t, double p) { pocBin = t; position = p; } }

    // ===== OUTPUT - one absorption excess =====

    /** A resolved level. */
    public static final class ExcessLevel
    {
        public final int barIndex; public final Side side; public final double pocPosition;
        public final double low; public final double high;
        private double pocPrice; private double extreme; private double close;
        public final double zScore;
        public final double imbalance;
        public final int prints;
        public final double spread;
        public final boolean rth;
        public final double efficiency;
        public final double score;

        /**
         * Argument order differs from field order: low, high and rth come last. Pass them by
         * position with care.
         */
        ExcessLevel(int barIndex, int firstPrint, Side side, double pocPosition, double pocPrice, double zScore,
                         double extreme, double close, double imbalance, int prints, double spread, double efficiency, double score, double low, double high, boolean rth)
        { this.rth = rth; this.firstPrint = firstPrint; this.low = low; this.high = high; this.barIndex = barIndex; this.side = side; this.pocPosition = pocPosition; this.pocPrice = pocPrice; this.zScore = zScore;
          this.extreme = extreme; this.close = close; this.imbalance = imbalance; this.prints = prints; this.spread = spread; this.efficiency = efficiency;
          this.score = score; }

        private int firstPrint;
    }
}
