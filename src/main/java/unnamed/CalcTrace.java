/*
 * Collects one CSV-style line per bar during a calculation pass and wraps them in begin and end
 * markers. This happens only when tracing is requested and global debug logging is on.
 */
package unnamed;

import java.time.Instant;

public final class CalcTrace {

    private final boolean enabled;
    private final int basePass;
    private final StringBuilder log;
    private int barCount;

    public CalcTrace(boolean traceEnabled, int base) {
        // Both flags must be true; otherwise no buffer is allocated and every method returns
        // early.
        this.enabled = traceEnabled && DebugLog.isEnabled();
        this.basePass = base;
        this.log = enabled ? new StringBuilder() : null;
    }

    public final void logBar(long barTime, int value) {
        if (!enabled) return;
        log.append('\n').append("VMA," + Instant.ofEpochMilli(barTime) + "," + value);
        barCount++;
    }

    public final String toLogString() {
        if (!enabled || barCount == 0) return null;
        // Null when tracing is off or no bar was logged.
        return "begin pass=calc base=" + basePass + " bars=" + barCount + log + "\nend";
    }
}
