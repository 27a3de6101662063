/*
 * Checks the delta flow study on a chart of buying then selling. Candles are coloured by delta,
 * and the study draws zone, flip and exhaustion figures. Extremes-only shading leaves weak bars at
 * the background colour. A visual setting repaints from cached values, while a logic setting
 * recalculates. A live trade recolours the forming bar. The streak tracker's exhaustion rule and
 * the session counter's start and cooldown rules are called directly with literal values. Figures
 * are mapped back to bar indexes through their start time so positions can be compared as lists.
 */
package unnamed;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.checkedEngine;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.field;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.draw.Figure;
import com.fendeto.studio.example.ChartExample;
import com.fendeto.studio.studies.deltaflow.FendeTo_Delta_Flow;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeltaFlowTest
{
    private static final long OPEN = ny(8, 9, 30);
    /**
     * Full-strength colours for buying and selling delta; the strongest bars are expected to take
     * exactly these.
     */
    private static final Color POSITIVE = new Color(61, 165, 255);
    private static final Color NEGATIVE = new Color(255, 153, 0);

    /** Counts the recalculations the study makes. */
    static final class CountingDeltaFlow extends FendeTo_Delta_Flow
    {
        /**
         * Number of calculateValues calls, which tells a repaint from cached values apart from a
         * full recalculation.
         */
        int calculations;

        @Override
        protected void calculateValues(DataContext ctx)
        {
            calculations++;
            super.calculateValues(ctx);
        }
    }

    /** 40 complete RTH bars, each of six 10-lot trades stepping a tick: bought for 20 bars, then sold. */
    private static ChartExample buyingThenSelling(String symbol)
    {
        ChartExample chart = chart(symbol);
        double p = 100;
        // k runs to 40 inclusive, so bar 40 is the forming bar after the 40 complete ones.
        for (int k = 0; k <= 40; k++)
            for (int j = 0; j < 6; j++)
            {
                // Price moves a tick before each trade, so it climbs 1.5 a bar up to 130 at bar
                // 19, then falls by 1.5 a bar; each buying bar has delta +60 and each selling bar
                // -60.
                p += k < 20 ? 0.25 : -0.25;
                add(chart, OPEN + k * BAR + j * 1000, p, 10, k < 20);
            }
        checkedEngine(chart);
        return chart;
    }

    private static Map<String, List<Integer>> figureBars(FendeTo_Delta_Flow study)
    {
        Map<String, List<Integer>> bars = new HashMap<>();
        for (Figure f : study.getFigures())
        {
            String kind = f.getClass().getSimpleName();
            // ZoneFigure keeps its start in "start", the other figures in "startTime"; the start
            // becomes a bar index by whole BAR lengths from OPEN.
            long start = kind.equals("ZoneFigure") ? field(f, "start") : field(f, "startTime");
            bars.computeIfAbsent(kind, k -> new java.util.ArrayList<>()).add((int) ((start - OPEN) / BAR));
        }
        // Sorted so the comparisons do not depend on the order the figures were drawn.
        bars.values().forEach(l -> l.sort(null));
        return bars;
    }

    private static boolean leansTo(Color c, Color target)
    {
        // A colour leans to a side when that channel beats the other by more than 30 (POSITIVE
        // itself has blue 255 over red 61). The target is compared by identity, so callers must
        // pass the constants.
        return target == POSITIVE ? c.getBlue() > c.getRed() + 30 : c.getRed() > c.getBlue() + 30;
    }

    @Test
    void coloursBuyingThenSellingAndMarksItsZonesPivotAndExhaustion()
    {
        ChartExample chart = buyingThenSelling("DF1");
        FendeTo_Delta_Flow study = chart.load(new FendeTo_Delta_Flow());
        chart.calculate();
        DataSeries series = chart.ctx.getDataSeries();

        // Bars 0 to 4 are not checked; from bar 5 each leg must shade towards its own side.
        for (int i = 5; i < 20; i++) assertTrue(leansTo(series.getPriceBarColor(i), POSITIVE), "bar " + i);
        for (int i = 30; i < 40; i++) assertTrue(leansTo(series.getPriceBarColor(i), NEGATIVE), "bar " + i);
        assertEquals(POSITIVE, series.getPriceBarColor(19), "the buying peak is at full strength");

        int firstSellingColour = 20;
        while (series.getPriceBarColor(firstSellingColour).getRed() < series.getPriceBarColor(firstSellingColour).getBlue()) firstSellingColour++;
        Map<String, List<Integer>> bars = figureBars(study);
        assertEquals(List.of(19, 39), bars.get("ZoneFigure"), "a zone at each leg's extreme");
        assertEquals(List.of(firstSellingColour), bars.get("FlipFigure"), "the pivot where delta turns");
        // The buying streak's hot bars end at bar 19: the marker comes two cooldown bars after the first calm one.
        assertEquals(List.of(22), bars.get("ExhaustionFigure"));
        chart.destroy();
    }

    @Test
    void extremesOnlyLeavesCandlesUnderTheThresholdAtTheBackground()
    {
        ChartExample chart = buyingThenSelling("DF2");
        FendeTo_Delta_Flow study = chart.load(new FendeTo_Delta_Flow());
        // The shading mode is chosen by its display text, before the first calculation.
        study.getSettings().setValue("candleShadingMode", "Extremes Only");
        chart.calculate();
        DataSeries series = chart.ctx.getDataSeries();
        // Bar 5 is under the threshold and keeps the background, while each leg's extreme still
        // shows full colour.
        assertEquals(ColorUtil.background, series.getPriceBarColor(5));
        assertEquals(POSITIVE, series.getPriceBarColor(19));
        assertEquals(NEGATIVE, series.getPriceBarColor(39));
        chart.destroy();
    }

    @Test
    void visualChangeRepaintsFromCacheAndLogicChangeRecalculates()
    {
        ChartExample chart = buyingThenSelling("DF3");
        CountingDeltaFlow study = chart.load(new CountingDeltaFlow());
        chart.calculate();
        assertEquals(1, study.calculations);

        // A colour-only change repaints from cached values: the count stays at 1 while bar 19
        // turns white.
        study.getSettings().setValue("positiveCandle1", Color.WHITE);
        study.onSettingsUpdated(chart.ctx);
        assertEquals(1, study.calculations);
        assertEquals(Color.WHITE, chart.ctx.getDataSeries().getPriceBarColor(19));

        // Raising the threshold changes the logic, so the study recalculates once more.
        study.getSettings().setValue("threshold", 5000.0);
        study.onSettingsUpdated(chart.ctx);
        assertEquals(2, study.calculations);
        Color weaker = chart.ctx.getDataSeries().getPriceBarColor(19);
        assertTrue(weaker.getRed() < 255 && weaker.getRed() > 50, "a higher threshold shades the peak less: " + weaker);
        chart.destroy();
    }

    @Test
    void aTradeInTheFormingBarRecoloursIt()
    {
        ChartExample chart = buyingThenSelling("DF4");
        chart.load(new FendeTo_Delta_Flow());
        chart.calculate();
        DataSeries series = chart.ctx.getDataSeries();
        Color before = series.getPriceBarColor(40);
        // A 200-lot sell at 95 lands in forming bar 40 and must repaint it at once, towards the
        // selling colour.
        chart.trade(new Tick(OPEN + 40 * BAR + 10_000, 95, 200, false));
        assertNotEquals(before, series.getPriceBarColor(40));
        assertTrue(leansTo(series.getPriceBarColor(40), NEGATIVE));
        chart.destroy();
    }

    @Test
    void exhaustionNeedsTheMinimumHotBarsThenTheCooldown()
    {
        var states = new HashMap<Integer, DeltaFlowState.SignalState>();
        // A streak needs three hot bars, and the marker follows two cooldown bars after the first
        // calm one, as the assertions below bear out.
        var params = new DeltaFlowState.ExhaustionParams(3, 2);
        BucketStore markers = new BucketStore();
        int bar = 0;
        // two hot bars then calm: too short a streak
        for (double ratio : new double[] { 1.5, 1.2, 0, 0, 0, 0 })
            SignalStreakTracker.processSignal(states, markers, 0, bar++, 40, ratio, true, params);
        assertTrue(markers.snapshot().isEmpty());
        // three hot bars: the marker waits for two cooldown bars after the first calm one
        for (double ratio : new double[] { 1.5, 1.2, 2.0, 0, 0 })
            SignalStreakTracker.processSignal(states, markers, 0, bar++, -40, ratio, true, params);
        // Hot bars 6 to 8, calm bar 9 and cooldown bar 10: still no marker.
        assertTrue(markers.snapshot().isEmpty());
        // Bar 11 completes the cooldown, so the marker lands there; the chart case shows the same
        // step, with hot bars ending at 19 and the marker at 22.
        SignalStreakTracker.processSignal(states, markers, 0, bar, -40, 0, true, params);
        assertEquals(List.of(new BarSample(0, bar, 40, -40)), markers.snapshot().get(0));
    }

    @Test
    void sessionCounterStartsAtTheTradingDayChangeOrAtTheRthOpenWithRthOnly()
    {
        ChartExample chart = new ChartExample("DF5", 0.25, 5, Enums.InstrumentType.FUTURE);
        // The first two bars fall on either side of the evening trading-day change, and the last
        // three on either side of the regular open.
        long[] times = { ny(8, 16, 55), ny(8, 18, 0), ny(9, 9, 25), ny(9, 9, 30), ny(9, 9, 35) };
        for (long t : times) add(chart, t, 100, 1, true);
        for (boolean rthOnly : new boolean[] { false, true })
        {
            // Settings backed by a supplier that returns null, holding only rthOnly.
            Settings settings = new Settings(() -> null);
            settings.setValue("rthOnly", rthOnly);
            var counter = new SessionUtils.SessionCounter();
            StringBuilder starts = new StringBuilder();
            for (int i = 0; i < times.length; i++)
                if (counter.advance(chart.ctx.getDataSeries(), chart.ctx.getInstrument(), settings, i, true, null)) starts.append(i);
            // Over all hours, sessions start at bar 0 and at bar 1 after the day change; with RTH
            // only, they start at bar 0 and at bar 3, the first bar at the open.
            assertEquals(rthOnly ? "03" : "01", starts.toString());
        }
    }

    @Test
    void signalsWaitTheGivenCooldownAfterTheSessionsFirstCheck()
    {
        var counter = new SessionUtils.SessionCounter();
        // The first check at OPEN starts the five-minute wait and is refused; four minutes later
        // is still refused, and at five minutes both forms allow a signal.
        assertFalse(counter.canSignalAt(0, OPEN, 5));
        assertFalse(counter.canSignalNow(0, OPEN + 4 * 60_000, 5));
        assertTrue(counter.canSignalAt(0, OPEN + 5 * 60_000, 5));
        assertTrue(counter.canSignalNow(0, OPEN + 5 * 60_000, 5));
    }
}
