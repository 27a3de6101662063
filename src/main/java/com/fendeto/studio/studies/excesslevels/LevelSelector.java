package com.fendeto.studio.studies.excesslevels;

import unnamed.BarSample;
import unnamed.SignalSelector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects which extracted Excess Levels become zones for rendering: buckets the levels by session +
 * rth/eth (a same-bar RTH and ETH zone must not steal slots from one another), orders each bucket via
 * the shared {@link SignalSelector} in earliest-bar mode, skips levels closer than
 * {@code minSpacingMillis} to one already kept, and keeps at most {@code nPerSessionRth} RTH /
 * {@code nPerSessionEth} ETH per session.
 */
final class LevelSelector {

    /**
     * @return the selected levels, ordered by bar index.
     */
    static List<ExcessTypes.ExcessLevel> selectLevels(List<ExcessTypes.ExcessLevel> allLevels, long[] barTimes, int[] sessionId,
            double eps, int horizonBars, long minSpacingMillis, int nPerSessionRth, int nPerSessionEth) {

        // Group levels by session + rth/eth: a same-bar RTH and ETH zone must not steal slots.
        Map<Long, List<ExcessTypes.ExcessLevel>> groups = new LinkedHashMap<>();
        for (ExcessTypes.ExcessLevel z : allLevels) {
            // The session id goes in the high bits and the low bit marks ETH. Example: session 7
            // gives key 14 for RTH and 15 for ETH.
            long key = (((long) sessionId[z.barIndex]) << 1) | (z.rth ? 0L : 1L);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(z);
        }
        // One selector instance is reused for every group.
        SignalSelector sel = new SignalSelector(1, Integer.MAX_VALUE, 0.0, SignalSelector.SelectionMode.EARLIEST_BAR);

        List<ExcessTypes.ExcessLevel> kept = new ArrayList<>();
        for (Map.Entry<Long, List<ExcessTypes.ExcessLevel>> entry : groups.entrySet()) {
            List<ExcessTypes.ExcessLevel> list = entry.getValue();
            // All levels in a group share the same rth flag, so the first one decides the cap.
            int maxKeep = list.get(0).rth ? nPerSessionRth : nPerSessionEth;
            Map<Integer, ExcessTypes.ExcessLevel> byBar = new LinkedHashMap<>();
            List<BarSample> samples = new ArrayList<>(list.size());
            for (ExcessTypes.ExcessLevel z : list) {
                byBar.put(z.barIndex, z);
                samples.add(new BarSample(sessionId[z.barIndex], z.barIndex, z.score, z.zScore));
            }
            List<BarSample> chosen = sel.selectSignals(samples);
            List<Long> keptTimes = new ArrayList<>();
            int kS = 0;
            for (BarSample s : chosen) {
                if (kS >= maxKeep) break;
                ExcessTypes.ExcessLevel z = byBar.get(s.barIndex());
                // A chosen sample with no matching level is skipped.
                if (z == null) continue;
                long t = barTimes[z.barIndex];
                boolean clash = false;
                // Spacing is checked only within the group. A minSpacingMillis of 0 never clashes.
                // A clashing level does not use up a slot, so the next candidate still gets a
                // chance.
                for (long c : keptTimes) if (Math.abs(t - c) < minSpacingMillis) { clash = true; break; }
                if (clash) continue;
                keptTimes.add(t);
                kept.add(z);
                kS++;
            }
        }

        // Groups are emitted one after another, so this sort restores bar order across them.
        kept.sort(Comparator.comparingInt(z -> z.barIndex));
        return kept;
    }
}
