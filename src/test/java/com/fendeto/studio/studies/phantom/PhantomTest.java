/*
 * Checks the phantom study on a built chart, then checks its parts one at a time. The parts are
 * the escape tracker that turns bars into break-out markers, the swing scanner's strength classes
 * and per-session level picking, and the clamp on bars per leg. The chart case adds trades through
 * the shared chart helpers, sets up the tick engine, loads and calculates the study, and reads
 * figure fields by name. The other cases call the parts with literal values and compare the
 * result.
 */
package com.fendeto.studio.studies.phantom;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.checkedEngine;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.field;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendeto.studio.example.ChartExample;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import unnamed.BarSample;
import unnamed.BucketStore;
import unnamed.PhantomSettings;

class PhantomTest
{
    /**
     * First bar's open time; every bar time below is OPEN plus a whole number of BAR lengths.
     */
    private static final long OPEN = ny(8, 9, 30);

    @Test
    void drawsABubbleAboveABreakOutThatSellingDidNotBack()
    {
        ChartExample chart = chart("PH1");
        for (int k = 0; k < 14; k++)
        {
            // Each bar starts with a 2-lot at 100 on the false (bid) side; true marks the ask
            // side, as in the tick engine tests.
            long t = OPEN + k * BAR;
            add(chart, t, 100.0, 2, false);
            // Bar 10 alone reaches 102.5, above every other bar's 101, and does it with 10 lots on
            // the bid side, so its delta is -12 against +1 elsewhere.
            if (k == 10) add(chart, t + 1000, 102.5, 10, false);
            else add(chart, t + 1000, 101.0, 3, true);
        }
        checkedEngine(chart);
        FendeTo_Phantom phantom = chart.load(new FendeTo_Phantom());
        chart.calculate();

        List<BubbleFigure> bubbles = phantom.getFigures().stream().filter(f -> f instanceof BubbleFigure).map(f -> (BubbleFigure) f).toList();
        assertEquals(1, bubbles.size());
        assertTrue((boolean) field(bubbles.get(0), "above"));
        assertEquals(102.5, (double) field(bubbles.get(0), "price"), 1e-9);
        // The bubble sits at the middle of bar 10: OPEN plus ten and a half bar lengths.
        assertEquals(OPEN + 10 * BAR + BAR / 2, (long) field(bubbles.get(0), "time"));
        chart.destroy();
    }

    /**
     * Records bar i with a 0.25 tick, running from i to i+1 bar lengths after OPEN; the remaining
     * arguments are the same for every bar.
     */
    private static void bar(EscapeTracker tracker, int i, double high, double low, double delta, boolean newSession)
    {
        tracker.recordBar(i, high, low, 0.25, newSession, 1, OPEN + i * BAR, OPEN + (i + 1) * BAR, delta, 10, true);
    }

    @Test
    void backedBreakMovesTheLevelAndANewSessionResetsThem()
    {
        EscapeTracker tracker = new EscapeTracker();
        bar(tracker, 0, 101, 100, 1, true);
        // Bar 1 breaks the first bar's 101 high with delta +9, so it is backed and leaves no
        // marker, and bar 2 only touching 102.5 with selling is not a new break.
        bar(tracker, 1, 102.5, 100, 9, false);
        bar(tracker, 2, 102.5, 100, -9, false);
        assertTrue(tracker.getMarkers().isEmpty(), "buying moved the upper level above 102.5");

        // Bar 3 opens a new session near 110 and bar 4 repeats its high, so that session's level
        // starts at 110 and nothing has escaped it yet.
        bar(tracker, 3, 110, 109, -9, true);
        bar(tracker, 4, 110, 109, 1, false);
        assertTrue(tracker.getMarkers().isEmpty(), "the new session starts its levels from its first bar");
        // Bar 5 breaks 110 with delta -5, the first break not backed by buying, so it alone is
        // marked.
        bar(tracker, 5, 111, 109, -5, false);
        assertEquals(Set.of(5), tracker.getMarkers().keySet());
    }

    @Test
    void strengthIsClassifiedByThirdsOfTheLegsRange()
    {
        // The legs span 1 to 7, so the thirds split at 3 and 5: value 1 falls in the lowest (0), 4
        // in the middle (1) and 7 in the top (2).
        List<BarSample> swings = List.of(new BarSample(0, 0, 1, 1), new BarSample(0, 10, 4, 4), new BarSample(0, 20, 7, 7));
        int[] expected = { 0, 1, 2 };
        for (int i = 0; i < 3; i++)
        {
            var signal = new SignalTracker.Signal(0, i * 10, true, 101, swings.get(i).value(), null);
            assertEquals(expected[i], SwingScanner.classifyStrength(signal, swings));
        }
    }

    @Test
    void keepsTheCapPerSessionWithTheMinimumSpacing()
    {
        BucketStore buckets = new BucketStore();
        Map<Integer, EscapeTracker.EscapeMarker> markers = new HashMap<>();
        int[] bars = { 0, 10, 30, 40 };
        for (int i = 0; i < bars.length; i++)
        {
            // Scores fall with the index: bar 0 scores 5, bar 10 scores 4, bar 30 scores 3 and bar
            // 40 scores 2, all in session 0.
            buckets.add(0, bars[i], 5 - i, 5 - i);
            markers.put(bars[i], new EscapeTracker.EscapeMarker(bars[i], OPEN + bars[i] * BAR, 101, true, 5 - i, true));
        }
        Set<Integer> selected = new HashSet<>();
        new SwingScanner().collectLevels(selected, buckets, 2, 60 * 60_000L, markers);
        // Bar 0 is taken first; bar 10 ranks next but falls inside the one-hour spacing, bar 30 is
        // taken, and the cap of two then leaves bar 40 out.
        assertEquals(Set.of(0, 30), selected);
    }

    @Test
    void maxBarsPerLegIsClampedToFiveThroughTwoHundred()
    {
        // Values outside the range are pulled to the nearest bound, and a null setting falls back
        // to 30.
        assertEquals(5, PhantomSettings.parseMaxBars(1));
        assertEquals(200, PhantomSettings.parseMaxBars(500));
        assertEquals(30, PhantomSettings.parseMaxBars(null));
    }
}
