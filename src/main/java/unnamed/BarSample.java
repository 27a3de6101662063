package unnamed;

/** One sample of a bucket: the bar it was taken on, its value and a signed extra value. */
public record BarSample(int bucket, int barIndex, double value, double extra) {
}
