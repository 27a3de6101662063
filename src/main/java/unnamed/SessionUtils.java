/*
 * Session helpers for per-bar studies. They test RTH membership, detect session boundaries and
 * check a minute-based cooldown. SessionCounter numbers sessions as bars are visited and records
 * each bar's session index.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;

import java.util.HashMap;
import java.util.Map;

public final class SessionUtils {

  public static boolean isWithinRth(Instrument instrument, long time) {
    long sessionOpen = instrument.getStartOfDay(time, true);
    long sessionClose = instrument.getEndOfDay(time, true);
    // Half-open interval: a bar starting exactly at the RTH close is outside.
    return time >= sessionOpen && time < sessionClose;
  }

  public static boolean isNewSession(
      Instrument instrument, boolean rthOnly, DataSeries series, int currentIdx) {
    if (currentIdx <= 0) {
      return false;
    }
    long prevTime = series.getStartTime(currentIdx - 1);
    long currTime = series.getStartTime(currentIdx);

    // In RTH mode a session starts on the first RTH bar after a non-RTH bar. Otherwise it starts
    // whenever two bars have different getStartOfDay values.
    if (rthOnly) {
      boolean prevInRth = isWithinRth(instrument, prevTime);
      boolean currInRth = isWithinRth(instrument, currTime);
      if (!prevInRth && currInRth) {
        return true;
      }
    } else {
      long prevStart = instrument.getStartOfDay(prevTime, false);
      long currStart = instrument.getStartOfDay(currTime, false);
      if (prevStart != currStart) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNewSessionForSettings(
      Instrument instrument, Settings settings, DataSeries series, int currentIdx) {
    boolean rthOnly = settings.getBoolean("rthOnly", false);
    return isNewSession(instrument, rthOnly, series, currentIdx);
  }

  public static boolean isCooldownElapsed(
      Map<Integer, Long> cooldownTimes, int idx, long currentTime, int cooldownBars) {
    // A zero or negative cooldown means no waiting.
    if (cooldownBars <= 0) {
      return true;
    }
    Long firstCheck = cooldownTimes.get(idx);
    // The first call for an index records the time and refuses; later calls pass once enough time
    // has elapsed.
    if (firstCheck == null) {
      cooldownTimes.put(idx, currentTime);
      return false;
    }
    // Each cooldown bar counts as one minute whatever the chart bar size. For example,
    // cooldownBars 3 needs currentTime at least 180000 ms after the first check.
    long barMs = 60000L;
    if (currentTime - firstCheck >= cooldownBars * barMs) {
      return true;
    }
    return false;
  }

  public static final class SessionCounter {
    private final Map<Integer, Integer> sessionByBar = new HashMap<>();
    private final Map<Integer, Long> firstCheckTimeBySession = new HashMap<>();
    private int sessionCount = 0;

    public final int getSessionCount() {
      return sessionCount;
    }

    public final Map<Integer, Long> getFirstCheckTimes() {
      return firstCheckTimeBySession;
    }

    public final void reset() {
      sessionByBar.clear();
      firstCheckTimeBySession.clear();
      sessionCount = 0;
    }

    public final boolean advance(
        DataSeries series,
        Instrument instrument,
        Settings settings,
        int i,
        boolean studyEnabled,
        Runnable onSessionChange) {
      boolean isNewSession = false;
      // Bar 0 opens session 0 only on a fresh counter; revisiting bar 0 later reports no new
      // session.
      if (i == 0 && sessionByBar.isEmpty()) {
        sessionCount = 0;
        isNewSession = true;
      } else if (i > 0) {
        if (SessionUtils.isNewSessionForSettings(instrument, settings, series, i)) {
          sessionCount++;
          isNewSession = true;
        }
      }
      if (isNewSession && studyEnabled && onSessionChange != null) {
        onSessionChange.run();
      }
      // Each visited bar maps to the current count, so numbering holds only when bars are visited
      // in ascending order.
      sessionByBar.put(i, sessionCount);
      return isNewSession;
    }

    /**
     * Both signal checks share firstCheckTimeBySession, keyed here by bar index.
     */
    public final boolean canSignalAt(int idx, long ts, int cooldownBars) {
      return SessionUtils.isCooldownElapsed(firstCheckTimeBySession, idx, ts, cooldownBars);
    }

    public final boolean canSignalNow(int idx, long ts, int cooldownBars) {
      return SessionUtils.isCooldownElapsed(firstCheckTimeBySession, idx, ts, cooldownBars);
    }
  }
}
