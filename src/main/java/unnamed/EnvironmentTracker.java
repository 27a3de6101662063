/*
 * Detects when a chart's instrument or bar size differs from the previous call. Each call compares
 * against the values remembered from the last call, then stores the current ones. The first call
 * with a non-null context therefore always reports a change.
 */
package unnamed;

import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;

public final class EnvironmentTracker {

  private Instrument lastInstrument;
  private BarSize lastBarSize;
  private Enums.BarSizeType lastBarSizeType;

  public final EnvironmentStatus detectChange(DataContext ctx) {
    if (ctx == null) {
      return EnvironmentStatus.NONE;
    }
    Instrument instrument = ctx.getInstrument();
    BarSize barSize = ctx.getChartBarSize();
    Enums.BarSizeType barSizeType = barSize != null ? barSize.getType() : null;

    // a missing previous or current value counts as a change
    boolean instrumentChanged =
        !(lastInstrument != null && instrument != null && instrument.equals(lastInstrument));
    boolean barSizeChanged =
        !(lastBarSize != null && barSize != null && barSize.equals(lastBarSize));
    // Compared by identity, which works for enum constants. A null type counts as changed even
    // when it was also null before.
    boolean barSizeTypeChanged =
        !(lastBarSizeType != null && barSizeType == lastBarSizeType);

    // Stored before the result is decided, so a repeated call with the same non-null values
    // returns NONE.
    lastInstrument = instrument;
    lastBarSize = barSize;
    lastBarSizeType = barSizeType;

    boolean eventChanged = instrumentChanged | barSizeChanged | barSizeTypeChanged;
    if (!eventChanged) {
      return EnvironmentStatus.NONE;
    }
    return EnvironmentStatus.ENVIRONMENT_CHANGED;
  }
}
