package com.fendeto.studio.studies.excesslevels;

/** Shared data types for the Excess Levels study. */
public final class ExcessTypes
{
    /** The absorption side: BEARISH absorbs buyers at the top, BULLISH sellers at the bottom. */
    public enum Side
    {
        BEARISH("Bearish absorption \u2014 POC at the highs, buyers absorbed", false, 1),
        BULLISH("Bullish absorption \u2014 POC at the lows, sellers absorbed", true, -1);

        public final boolean bullish; public final int direction; private String description;
        Side(String description, boolean bullish, int direction) { this.description = description; this.bullish = bullish; this.direction = direction; }
        static Side fromBullish(boolean b) { return b ? BEARISH : BULLISH; }
    }

    /** One POC peak in a bar: {@code position} = POC's position within high-low (-1 low to +1 high), {@code pocTime} = the peak tick-bin (the POC). */
    public static final class PocPeak { public final double position; public final long pocTime; PocPeak(long t, double p) { pocTime = t; position = p; } }

    // ===== OUTPUT - one absorption excess =====

    /** A resolved level. */
    public static final class ExcessLevel
    {
        public final int barIndex; public final Side side; public final double price;
        public final double high; public final double low;
        private double upVolume; private double downVolume; private double totalVolume;
        public final double imbalance;
        public final double strength;
        public final int age;
        public final double depth;
        public final boolean complete;
        public final double range;
        public final double span;

        ExcessLevel(int barIndex, int shape, Side side, double price, double upVolume, double imbalance,
                         double downVolume, double totalVolume, double strength, int age, double depth, double range, double span, double high, double low, boolean complete)
        { this.complete = complete; this.shape = shape; this.high = high; this.low = low; this.barIndex = barIndex; this.side = side; this.price = price; this.upVolume = upVolume; this.imbalance = imbalance;
          this.downVolume = downVolume; this.totalVolume = totalVolume; this.strength = strength; this.age = age; this.depth = depth; this.range = range;
          this.span = span; }

        private int shape;
    }
}
