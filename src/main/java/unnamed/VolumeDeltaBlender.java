/*
 * Mixes tick-counted delta with a delta estimated from the candle body.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataSeries;

final class VolumeDeltaBlender {

  static double blendVolumeDelta(
      DataSeries series, int index, double cumulativeDelta, boolean iqBoost) {
    double open = series.getOpen(index);
    double high = series.getHigh(index);
    double low = series.getLow(index);
    double close = series.getClose(index);
    double volume = series.getVolume(index);
    // The range floor avoids dividing by zero on flat bars.
    double range = Math.max(high - low, 1e-6);
    double buyVol = volume * Math.max(close - open, 0.0) / range;
    double sellVol = volume * Math.max(open - close, 0.0) / range;
    double candleDelta = buyVol - sellVol;
    // With IQBoost on, the result is 35% tick delta and 65% candle estimate, so 100 and -200 give
    // 35 - 130 = -95. With it off, only the tick delta counts.
    double logBlend = iqBoost ? 0.65 : 0.0;
    return (1.0 - logBlend) * cumulativeDelta + logBlend * candleDelta;
  }
}
