/*
 * Averages the map entries over a trailing index window.
 */
package unnamed;

import java.util.Map;

public final class MovingAverage {

  public static double average(Map<Integer, Double> values, int endIndex, int length) {
    if (endIndex < 0) {
      return 0.0;
    }
    double sum = 0.0;
    int count = 0;
    for (int i = endIndex - length + 1; i <= endIndex; i++) {
      if (i < 0) {
        continue;
      }
      Double value = values.get(i);
      if (value != null) {
        sum += value.doubleValue();
        count++;
      }
    }
    // Divides by the values found, not by length: {0:2,1:4} with end 1 and length 3 gives 3, and
    // no values give 0.
    return count > 0 ? sum / count : 0.0;
  }
}
