/*
 * Keeps zone figures on the chart in step with a list of excess levels, using add and remove
 * callbacks and a supplier of the figures now on the chart. Each level maps to one figure under a
 * key built from its bar start time and side, held in an insertion-ordered map. updateLevels
 * creates, extends or drops figures against that map, and clearLevels removes them all. Both
 * methods check whether a figure is still on the chart against a fresh snapshot of the supplied
 * figures, so a figure the chart has already dropped is never passed to the remove callback.
 */
package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import unnamed.ColorUtil;

final class LevelSyncer {
    private final Consumer<Figure> onAdd;
    private final Consumer<Figure> onRemove;
    private final Supplier<List<Figure>> figuresSupplier;
    /**
     * Maps a level key to its figure. An entry can outlive its figure on the chart; the next
     * update replaces it and the next clear discards it.
     */
    private final Map<String, ZoneFigure> levelsByKey = new LinkedHashMap<>();

    LevelSyncer(Consumer<Figure> onAdd, Consumer<Figure> onRemove, Supplier<List<Figure>> figuresSupplier) {
        this.onAdd = onAdd;
        this.onRemove = onRemove;
        this.figuresSupplier = figuresSupplier;
    }

    private Set<Figure> snapshotFigures() {
        // The set compares by reference, so a Figure that overrides equals cannot match a
        // different instance. A null list gives an empty set, so every tracked figure then counts
        // as gone from the chart.
        Set<Figure> snap = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Figure> figs = figuresSupplier.get();
        if (figs != null) snap.addAll(figs);
        return snap;
    }

    final void clearLevels() {
        Set<Figure> snap = snapshotFigures();
        for (ZoneFigure f : levelsByKey.values()) {
            // Only figures still on the chart go to the remove callback. The map is emptied either
            // way.
            if (snap.contains(f)) onRemove.accept(f);
        }
        levelsByKey.clear();
    }

    /**
     * Adds, updates and removes level figures so they match {@code levels}.
     * Figures are keyed by the level's bar start time and side; an existing
     * figure that is still on the chart only gets its end time updated.
     */
    final void updateLevels(List<ExcessTypes.ExcessLevel> levels,
            ExcessLevelsSettings.SettingsValues sv,
            Color[] colors,
            long[] startTimes,
            int[] sessionIds,
            Instrument inst,
            int barCount,
            boolean rthOnly) {

        var range = ForwardRange.create(sv, startTimes, sessionIds, barCount, inst, rthOnly);

        // The snapshot is taken before the loop, so figures added during this pass are not in it.
        Set<Figure> currentFigs = snapshotFigures();
        Set<String> activeKeys = new HashSet<>();

        for (ExcessTypes.ExcessLevel lv : levels) {
            if (lv.rth) {
                if (!sv.showRth) continue;
            } else {
                if (!sv.showEth) continue;
            }

            // Two levels on the same bar with different sides get distinct keys. For example, bar
            // start 5000 with side ordinal 1 gives "5000:1".
            String key = startTimes[lv.barIndex] + ":" + lv.side.ordinal();
            activeKeys.add(key);

            long startTime = startTimes[lv.barIndex];
            // ETH levels stop at the next RTH open unless
            // ETH levels extend through RTH.
            boolean stopAtRthOpen = !lv.rth && !sv.ethThroughRth;
            long endTime;
            long todaySessionEnd;
            if (lv.rth) {
                todaySessionEnd = inst.getEndOfDay(startTime, rthOnly);
            } else {
                long ethEnd = inst.getEndOfDay(startTime, false);
                todaySessionEnd = ethEnd;
                // For an ETH bar before the RTH open, the same day's open is later than the bar
                // and becomes the end. For a bar after the RTH close, that open has already
                // passed, so the code looks for the open that falls before this ETH session ends.
                if (stopAtRthOpen) {
                    long rthOpen = inst.getStartOfDay(startTime, true);
                    if (rthOpen > startTime) {
                        todaySessionEnd = rthOpen;
                    } else {
                        // Querying ethEnd - 1 keeps the lookup inside the ETH session rather than
                        // on its end boundary. The result is used only when it lies strictly
                        // between the bar and ethEnd; otherwise the ETH session end stands.
                        long nextRthOpen = inst.getStartOfDay(ethEnd - 1L, true);
                        if (nextRthOpen > startTime && nextRthOpen < ethEnd) {
                            todaySessionEnd = nextRthOpen;
                        }
                    }
                }
            }
            // The session end computed above is passed through the shared forward range to give
            // the drawn end time.
            endTime = range.projectLevel(sessionIds[lv.barIndex], todaySessionEnd, stopAtRthOpen);

            ZoneFigure fig = levelsByKey.get(key);
            // A figure that is tracked and still on the chart keeps its price and colour; only its
            // end moves. A figure that is missing from the chart is rebuilt, and the new one
            // replaces it in the map.
            if (fig != null && currentFigs.contains(fig)) {
                fig.setEndTime(endTime);
            } else {
                java.awt.Color c = colors[lv.side.ordinal()];
                // ETH levels use the side colour lightened by half, so they read apart from RTH
                // levels of the same side.
                if (!lv.rth) c = ColorUtil.lighten(c, 0.5);
                fig = new ZoneFigure(startTime, endTime, lv.low, lv.high,
                        c, lv.side.bullish, sv.zoneAlpha);
                levelsByKey.put(key, fig);
                onAdd.accept(fig);
            }
        }

        // Remove figures that are no longer active
        levelsByKey.entrySet().removeIf(e -> {
            // Keys not seen this pass are dropped from the map. Their figures go to the remove
            // callback only if still on the chart.
            if (!activeKeys.contains(e.getKey())) {
                if (currentFigs.contains(e.getValue())) onRemove.accept(e.getValue());
                return true;
            }
            return false;
        });
    }

}
