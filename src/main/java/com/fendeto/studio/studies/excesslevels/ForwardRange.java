package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.Instrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Optional extension of zones across sessions: a zone formed in an older session may keep growing
 * forward when its session lies within a clamped range counted back from the last session; otherwise it
 * keeps its own end time. Also holds the end-of-day anchor the projection extends to.
 */
final class ForwardRange {

    private final List<Integer> sessionIds;  // distinct session ids, sorted ascending
    private final long endOfDayTime;         // end of day of the last session (0 = unknown)
    private final int minSessionsFromEnd;    // nearest session, counted back from the last
    private final int maxSessionsFromEnd;    // furthest session, counted back from the last

    private ForwardRange(List<Integer> sessionIds, long endOfDayTime, int minSessionsFromEnd, int maxSessionsFromEnd) {
        this.sessionIds = sessionIds;
        this.endOfDayTime = endOfDayTime;
        this.minSessionsFromEnd = minSessionsFromEnd;
        this.maxSessionsFromEnd = maxSessionsFromEnd;
    }

    /**
     * Builds the range from the scanned bars and settings. Degenerates to a disabled-extension range
     * (no sessions, default window) when extension is off, there are no bars, or fewer than two sessions.
     */
    static ForwardRange create(ExcessLevelsSettings.SettingsValues v, long[] barTimes, int[] sessionId, int barCount,
            Instrument instr, boolean rthOnly) {
        if (!v.extendSessions || barCount <= 0) {
            // With no session ids, projectLevel returns formationTime for every zone.
            return new ForwardRange(List.of(), 0L, 1, 1);
        }
        LinkedHashMap<Integer, Long> firstBarBySession = new LinkedHashMap<>();
        for (int i = 0; i < barCount; i++) {
            // Keeps the first bar time seen for each session.
            firstBarBySession.putIfAbsent(sessionId[i], barTimes[i]);
        }
        List<Integer> ids = new ArrayList<>(firstBarBySession.keySet());
        // Ids are sorted numerically, so the last session is the highest id, not the one seen
        // last.
        Collections.sort(ids);
        if (ids.size() < 2) {
            return new ForwardRange(List.of(), 0L, 1, 1);
        }
        Long lastSessionTime = firstBarBySession.get(ids.get(ids.size() - 1));
        // End of day of the last session, using the RTH end when rthOnly is set.
        long endOfDay = lastSessionTime != null ? instr.getEndOfDay(lastSessionTime, rthOnly) : 0L;
        return new ForwardRange(ids, endOfDay, v.rangeStartFromEnd, v.rangeEndFromEnd);
    }

    /**
     * Projects a zone belonging to {@code formationSession} onto the extension range: returns the
     * end-of-day anchor when it lies after {@code formationTime} and the session is within
     * [{@code minSessionsFromEnd}..{@code maxSessionsFromEnd}] sessions back from the last one, else
     * {@code formationTime} unchanged. {@code forceOpen} skips projection entirely. Project fully or not at all.
     */
    final long projectLevel(int formationSession, long formationTime, boolean forceOpen) {
        // An unknown end of day (0) never lies after a formation time, so nothing is projected.
        if (forceOpen || endOfDayTime <= formationTime || sessionIds.isEmpty()) {
            return formationTime;
        }
        int formationIdx = sessionIds.indexOf(formationSession);
        if (formationIdx < 0) {
            return formationTime;
        }
        // Example: with ids [4,5,6,7], session 5 is 2 sessions from the end. Because the settings
        // floor the start at 1, the last session itself (0) is never projected.
        int sessionsFromEnd = sessionIds.size() - 1 - formationIdx;
        return (sessionsFromEnd >= minSessionsFromEnd && sessionsFromEnd <= maxSessionsFromEnd) ? endOfDayTime : formationTime;
    }
}
