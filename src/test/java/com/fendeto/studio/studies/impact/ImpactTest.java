/*
 * Tests Impact's outsized-trade levels. session builds bars of alternating 5- and 3-lot trades at
 * 105.00 and 104.75, adding one big ask trade to each listed bar, and levels licenses the engine,
 * loads Impact, calculates and keeps the dashed lines. The cases cover where a line starts and
 * ends, the robust threshold, warm-up, the overnight stop at the regular open and the spacing rule
 * between two levels.
 */
package com.fendeto.studio.studies.impact;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.checkedEngine;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.field;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendeto.studio.example.ChartExample;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImpactTest
{
    /** Bars of ordinary trades from {@code start}; {@code outsized} maps a bar to the price of a 100-lot (or larger) ask trade in it. */
    private static ChartExample session(ChartExample chart, long start, int bars, Map<Integer, double[]> outsized)
    {
        for (int k = 0; k < bars; k++)
        {
            long t = start + k * BAR;
            boolean up = k % 2 == 0;
            // Even bars lean to the ask, 5 to 3, and odd bars to the bid.
            add(chart, t, 105.0, up ? 5 : 3, true);
            add(chart, t + 1000, 104.75, up ? 3 : 5, false);
            double[] big = outsized.get(k);
            // big[0] is the price and big[1] the size, placed two seconds into the bar.
            if (big != null) add(chart, t + 2000, big[0], (int) big[1], true);
        }
        return chart;
    }

    private static List<DashedLineFigure> levels(ChartExample chart)
    {
        checkedEngine(chart);
        FendeTo_Impact impact = chart.load(new FendeTo_Impact());
        chart.calculate();
        List<DashedLineFigure> lines = impact.getFigures().stream().filter(f -> f instanceof DashedLineFigure).map(f -> (DashedLineFigure) f).toList();
        // The chart is destroyed before the lines are checked; only the figure objects gathered
        // here are read afterwards.
        chart.destroy();
        return lines;
    }

    @Test
    void drawsALineAtTheOutsizedTradesPriceFromItsBar()
    {
        long open = ny(8, 9, 30);
        List<DashedLineFigure> lines = levels(session(chart("IMP1"), open, 20, Map.of(15, new double[] { 105.5, 100 })));
        assertEquals(1, lines.size());
        assertEquals(open + 15 * BAR, (long) field(lines.get(0), "startTime"));
        assertEquals(105.5, (double) field(lines.get(0), "price"), 1e-9);
        assertEquals(ny(8, 17, 0), (long) field(lines.get(0), "endTime"), "the level reaches the trading day's end");
    }

    @Test
    void robustThresholdClipsTheOutliersFromTheTop()
    {
        // The expected values read as the mean of the kept values plus 3: the nine values other
        // than 100 sum to 17, and ten 5s give 5 + 3 = 8.
        assertEquals(17 / 9.0 + 3.0, RobustThreshold.robustThreshold(new double[] { 1, 2, 3, 2, 1, 2, 3, 2, 1, 100 }), 1e-9);
        assertEquals(8.0, RobustThreshold.robustThreshold(new double[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }), 1e-9);
    }

    @Test
    void warmUpMarksNothingUntilTenBarsAndANewSessionSeedsFromAWarmOne()
    {
        // A big trade on bar 5 of a new chart comes before ten bars exist, so nothing is marked.
        assertTrue(levels(session(chart("IMP2"), ny(8, 9, 30), 20, Map.of(5, new double[] { 105.5, 100 }))).isEmpty());

        ChartExample twoDays = session(chart("IMP3"), ny(8, 10, 0), 12, Map.of());
        // Twelve bars on day 8 warm the series up, so the big trade in day 9's second bar, at
        // 10:05, is marked at once.
        List<DashedLineFigure> lines = levels(session(twoDays, ny(9, 10, 0), 4, Map.of(1, new double[] { 105.5, 100 })));
        assertEquals(1, lines.size());
        assertEquals(ny(9, 10, 5), (long) field(lines.get(0), "startTime"));
    }

    @Test
    void ethLevelStopsAtTheRthOpenUnlessExtendedThroughRth()
    {
        for (boolean through : new boolean[] { true, false })
        {
            // The session starts at 7:00, so bar 15 falls at 8:15, before the 9:30 open.
            ChartExample chart = session(chart("IMP4"), ny(8, 7, 0), 20, Map.of(15, new double[] { 105.5, 100 }));
            checkedEngine(chart);
            FendeTo_Impact impact = chart.load(new FendeTo_Impact());
            impact.getSettings().setValue("sizeEthExtendThroughRth", through);
            chart.calculate();
            DashedLineFigure line = (DashedLineFigure) impact.getFigures().get(0);
            assertEquals(through ? ny(8, 17, 0) : ny(8, 9, 30), (long) field(line, "endTime"));
            chart.destroy();
        }
    }

    @Test
    void ofTwoLevelsWithinEightTicksInASessionTheWeakerIsLeftOut()
    {
        long open = ny(8, 9, 30);
        // 105.0 and 105.5 are two 0.25 ticks apart, inside eight, so only the 150-lot on bar 15 is
        // kept.
        List<DashedLineFigure> close = levels(session(chart("IMP5"), open, 20,
            Map.of(12, new double[] { 105.0, 100 }, 15, new double[] { 105.5, 150 })));
        assertEquals(1, close.size());
        assertEquals(open + 15 * BAR, (long) field(close.get(0), "startTime"));

        // 103.0 and 105.5 are ten ticks apart, outside eight, so both levels stay.
        List<DashedLineFigure> apart = levels(session(chart("IMP6"), open, 20,
            Map.of(12, new double[] { 103.0, 100 }, 15, new double[] { 105.5, 150 })));
        assertEquals(2, apart.size());
    }
}
