/*
 * Tests Excess Levels both on built charts and through its helpers directly. absorptionChart
 * builds regular-session bars that rise, flatten and then absorb buying at the high; the zone,
 * warm-up, status and cache tests use it. The selector and forward-range tests instead feed arrays
 * of times and session ids straight into LevelSelector and ForwardRange. Charts pass through
 * checkedEngine, so the Tick Engine loaded first counts as licensed, and each chart test destroys
 * its chart at the end.
 */
package com.fendeto.studio.studies.excesslevels;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.checkedEngine;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.field;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.draw.Figure;
import com.fendeto.studio.example.ChartExample;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExcessLevelsTest
{
    /**
     * 9:30 New York time, the regular session open; bar k starts k five-minute bars later.
     */
    private static final long OPEN = ny(8, 9, 30);

    /** RTH bars: a rise of half a point a bar, flat from bar 25, bars 30..35 trading most at their high with buyers. */
    private static ChartExample absorptionChart(String symbol, int bars)
    {
        ChartExample chart = chart(symbol);
        // k runs through bars inclusive, so bars + 1 bars form and the last is still open; 40
        // gives 40 completed bars and 10 gives 10.
        for (int k = 0; k <= bars; k++)
        {
            // Price climbs 0.5 a bar and holds from bar 25 on: 100 + 0.5 * 25 = 112.5.
            double p = 100 + 0.5 * Math.min(k, 25);
            boolean absorbing = k >= 30 && k <= 35;
            long t = OPEN + k * BAR;
            add(chart, t, p, 1, true);
            add(chart, t + 1000, p - 0.5, 1, false);
            // On bars 30 to 35 the 5-lot trades at the ask at p + 0.5, which is 113.0, so most
            // volume sits at the high with buyers; other bars put the 5-lot on the last print, at
            // the ask on even bars and the bid on odd ones.
            add(chart, t + 2000, p + 0.5, absorbing ? 5 : 1, true);
            add(chart, t + 3000, p, absorbing ? 1 : 5, k % 2 == 0);
        }
        checkedEngine(chart);
        return chart;
    }

    private static List<Figure> zones(FendeTo_Excess_Levels study)
    {
        return study.getFigures().stream().filter(f -> f instanceof ZoneFigure).toList();
    }

    private static String status(FendeTo_Excess_Levels study)
    {
        return study.getFigures().stream().filter(f -> f instanceof StatusLabel.StatusFigure)
            .map(f -> ((StatusLabel.StatusFigure) f).text).findFirst().orElse(null);
    }

    @Test
    void drawsABearishZoneOnTheBarWhereTheAbsorptionRunIsConfirmed()
    {
        ChartExample chart = absorptionChart("NQZ6", 40);
        FendeTo_Excess_Levels study = chart.load(new FendeTo_Excess_Levels());
        chart.calculate();

        List<Figure> zones = zones(study);
        assertEquals(1, zones.size());
        Figure zone = zones.get(0);
        // The run begins at bar 30, so its third print is bar 32.
        assertEquals(OPEN + 32 * BAR, (long) field(zone, "startTime"), "third print of the run");
        // The zone spans the bar's range, p - 0.5 to p + 0.5 with p = 112.5.
        assertEquals(112.0, (double) field(zone, "low"), 1e-9);
        assertEquals(113.0, (double) field(zone, "high"), 1e-9);
        assertFalse((boolean) field(zone, "shadeFromBottom"), "bearish absorption shades from the top");
        assertEquals(ExcessLevelsSettings.bearColor, field(zone, "color"));
        assertNull(status(study));
        chart.destroy();
    }

    @Test
    void needsTwentyCompletedBarsAndAdvisesOnUncalibratedSymbols()
    {
        // Ten completed bars is short of twenty and CL is uncalibrated, so both messages are
        // joined by a bar and no zone is drawn.
        ChartExample chart = absorptionChart("CL", 10);
        FendeTo_Excess_Levels study = chart.load(new FendeTo_Excess_Levels());
        chart.calculate();
        assertEquals("Excess Levels: needs 20 completed bars, chart has 10 - load more history  |  "
            + "Excess Levels: calibrated for NQ/MNQ and ES/MES - CL is uncalibrated", status(study));
        assertTrue(zones(study).isEmpty());
        chart.destroy();

        assertNull(Calibrations.uncalibratedMessage(new Instrument("NQZ6", 0.25, Enums.InstrumentType.FUTURE)));
        assertNull(Calibrations.uncalibratedMessage(new Instrument("MESH7", 0.25, Enums.InstrumentType.FUTURE)));
    }

    @Test
    void levelsAreRebuiltOnANewBarOrAChangedPrintsSettingOnly()
    {
        ChartExample chart = absorptionChart("NQH7", 40);
        FendeTo_Excess_Levels study = chart.load(new FendeTo_Excess_Levels());
        chart.calculate();
        ExcessLevelResult levels = field(study, "levels");
        var series = chart.ctx.getDataSeries();
        Settings settings = study.getSettings();

        // A result stays current only for the same bar count, the same settings and a false flag;
        // the new bar 41, the flag set to true or a changed exPrints each make it stale.
        assertTrue(ExcessLevelResult.isCurrentFor(levels, 40, ExcessLevelsSettings.SettingsValues.of(settings), false, series));
        assertFalse(ExcessLevelResult.isCurrentFor(levels, 40, ExcessLevelsSettings.SettingsValues.of(settings), true, series));
        add(chart, OPEN + 41 * BAR, 112.5, 1, true);
        assertFalse(ExcessLevelResult.isCurrentFor(levels, 41, ExcessLevelsSettings.SettingsValues.of(settings), false, series));
        settings.setValue("exPrints", 4);
        assertFalse(ExcessLevelResult.isCurrentFor(levels, 40, ExcessLevelsSettings.SettingsValues.of(settings), false, series));
        chart.destroy();
    }

    @Test
    void selectorKeepsTheCapPerSessionAndTheMinimumSpacing()
    {
        long[] times = new long[12];
        int[] sessions = new int[12];
        for (int i = 0; i < 12; i++)
        {
            times[i] = OPEN + i * BAR;
            // Bars 0 to 9 fall in session 1 and bars 10 and 11 in session 2.
            sessions[i] = i < 10 ? 1 : 2;
        }
        // RTH levels on bars 0, 2, 3 (5 minutes after 2), 6 and 8 of session 1; one ETH level on bar 11 of session 2.
        List<ExcessTypes.ExcessLevel> all = List.of(level(0, true), level(2, true), level(3, true), level(6, true), level(8, true), level(11, false));
        // Expected: session 1 keeps bars 0 and 6, since bars 2 and 3 lie no more than 15 minutes
        // after bar 0 and bar 8 lies 10 minutes after bar 6; session 2 keeps bar 11.
        var kept = LevelSelector.selectLevels(all, times, sessions, 0.0, 1, 15 * 60_000L, 2, 1);
        assertEquals(List.of(0, 6, 11), kept.stream().map(l -> l.barIndex).toList());
    }

    private static ExcessTypes.ExcessLevel level(int bar, boolean rth)
    {
        // Every level is bearish and otherwise alike, so only the bar index and the RTH flag
        // differ between them.
        return new ExcessTypes.ExcessLevel(bar, bar, ExcessTypes.Side.BEARISH, 0.9, 0, 1.0, 0, 0, 0.5, 3, 0, 0, 3.0, 1, 2, rth);
    }

    @Test
    void forwardRangeProjectsOnlyTheChosenSessionsToTheLastSessionsEnd()
    {
        Settings settings = new Settings(() -> null);
        settings.setValue("exExtendSessions", true);
        settings.setValue("exRangeStartFromEnd", 1);
        settings.setValue("exRangeEndFromEnd", 2);
        var values = ExcessLevelsSettings.SettingsValues.of(settings);
        Instrument nq = new Instrument("NQZ6", 0.25, Enums.InstrumentType.FUTURE);
        long[] times = { ny(4, 10, 0), ny(7, 10, 0), ny(8, 10, 0), ny(9, 10, 0) };
        int[] days = { 1, 2, 3, 4 };
        // One session per day makes session 4 the last; with the range set to 1 to 2 sessions from
        // the end, sessions 3 and 2 project to the last session's 16:00 end.
        ForwardRange range = ForwardRange.create(values, times, days, 4, nq, true);
        long lastEnd = ny(9, 16, 0);
        long ownEnd = ny(8, 16, 0);

        assertEquals(lastEnd, range.projectLevel(3, ownEnd, false));
        assertEquals(lastEnd, range.projectLevel(2, ny(7, 16, 0), false));
        assertEquals(ny(4, 16, 0), range.projectLevel(1, ny(4, 16, 0), false), "three sessions back is outside 1..2");
        assertEquals(ownEnd, range.projectLevel(3, ownEnd, true), "a level stopping at the RTH open is not projected");
        settings.setValue("exExtendSessions", false);
        // With exExtendSessions off, a level keeps its own end.
        assertEquals(ownEnd, ForwardRange.create(ExcessLevelsSettings.SettingsValues.of(settings), times, days, 4, nq, true).projectLevel(3, ownEnd, false));
    }
}
