/*
 * Checks the tick engine and the per-instrument bar aggregator it registers. Trades from history
 * and then live trades are summarised per completed bar, and cached bars are dropped when a
 * recalculated series is shorter. Stocks and long bars are refused with a message and an expiry
 * label. Settings changes reach listeners, and a second engine inherits the first one's bars and
 * listeners. A study with no engine shows a waiting notice. Aggregators are found through
 * TickStateRegistry by instrument and bar size, so each test uses its own symbol and destroys its
 * charts at the end.
 */
package com.fendeto.studio.tick_engine;

import static com.fendeto.studio.Charts.BAR;
import static com.fendeto.studio.Charts.add;
import static com.fendeto.studio.Charts.checkedEngine;
import static com.fendeto.studio.Charts.chart;
import static com.fendeto.studio.Charts.ny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Tick;
import com.fendeto.studio.example.ChartExample;
import com.fendeto.studio.studies.impact.FendeTo_Impact;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import unnamed.ExpiryLabelFigure;
import unnamed.WaitingFigure;

class TickEngineTest
{
    /**
     * Start of bar 0; every bar here begins at T0 plus a whole number of BAR lengths.
     */
    private static final long T0 = ny(8, 10, 0);

    /** Bar k: ask 4 @ p, bid 1+k @ p-0.25, ask 7 @ p+0.25, with p = 100 + k. */
    private static void barTrades(ChartExample chart, int k, boolean live)
    {
        double p = 100 + k;
        Tick[] trades = {
            new Tick(T0 + k * BAR, p, 4, true),
            new Tick(T0 + k * BAR + 1000, p - 0.25, 1 + k, false),
            new Tick(T0 + k * BAR + 2000, p + 0.25, 7, true) };
        for (Tick t : trades)
        {
            // Live trades go through the chart's trade path after calculation; history ticks are
            // stored in the data context before it.
            if (live) chart.trade(t);
            else chart.ctx.addTick(t);
        }
    }

    private static TickBarAggregator registered(ChartExample chart)
    {
        // The registry is keyed by instrument and chart bar size, so this returns whatever
        // aggregator is currently registered for the chart's symbol and bar size.
        return TickStateRegistry.lookup(chart.ctx.getInstrument(), chart.ctx.getChartBarSize());
    }

    private static void assertSummary(TickBarAggregator agg, DataSeries series, int k)
    {
        BarSummary s = agg.getCompletedBar(k, series);
        assertNotNull(s, "bar " + k);
        double p = 100 + k;
        // Worked for k = 2, price 102: asks 4 + 7 = 11 less the 3-lot bid gives delta 8; the
        // largest ask is 7 at 102.25 and the largest bid 3 at 101.75.
        assertEquals(11 - (1 + k), s.totalDelta, 1e-9);
        assertEquals(7, s.maxAskSize);
        assertEquals(1 + k, s.maxBidSize);
        assertEquals(p + 0.25, s.maxAskPrice, 1e-9);
        assertEquals(p - 0.25, s.maxBidPrice, 1e-9);
        assertEquals(3, s.tickCount);
        // Volume is keyed by price in ticks, price / 0.25 rounded; for k = 2 that is 408 → 4, 407
        // → 3 and 409 → 7.
        assertEquals(Map.of(Math.round(p / 0.25), 4.0, Math.round((p - 0.25) / 0.25), 1.0 + k, Math.round((p + 0.25) / 0.25), 7.0), s.volumeByPrice);
    }

    @Test
    void summarisesEachCompletedBarFromHistoryThenFromBufferedTrades()
    {
        ChartExample chart = chart("ENG1");
        // Four bars of history: bars 0 to 2 are complete and bar 3 is still forming when calculate
        // runs.
        for (int k = 0; k < 4; k++) barTrades(chart, k, false);
        checkedEngine(chart);
        chart.calculate();

        DataSeries series = chart.ctx.getDataSeries();
        TickBarAggregator agg = registered(chart);
        assertTrue(agg.isReady());
        for (int k = 0; k < 3; k++) assertSummary(agg, series, k);
        assertNull(agg.getCompletedBar(3, series), "the forming bar has no summary");

        // Trades in bars 4 and 5 close bars 3 and 4, so those summaries come from the live trades
        // buffered since calculation.
        barTrades(chart, 4, true);
        barTrades(chart, 5, true);
        for (int k = 0; k < 5; k++) assertSummary(agg, series, k);
        chart.destroy();
    }

    @Test
    void shrunkSeriesDropsTheCachedBars()
    {
        ChartExample chart = chart("ENG2");
        for (int k = 0; k < 5; k++) barTrades(chart, k, false);
        TickEngine engine = checkedEngine(chart);
        chart.calculate();
        TickBarAggregator agg = registered(chart);
        assertNotNull(agg.getCompletedBar(3, chart.ctx.getDataSeries()));

        // Calculating the first engine on a three-bar chart of the same symbol shrinks the series
        // it works from.
        ChartExample reloaded = chart("ENG2");
        for (int k = 0; k < 3; k++) barTrades(reloaded, k, false);
        engine.calculate(reloaded.ctx);

        // The shared aggregator no longer has bar 3, even when asked with the old five-bar series,
        // while bar 1 is still summarised from the new one.
        assertNull(agg.getCompletedBar(3, chart.ctx.getDataSeries()));
        assertSummary(agg, reloaded.ctx.getDataSeries(), 1);
        chart.destroy();
    }

    @Test
    void refusesStocksAndLongLinearBarsWithAMessage()
    {
        // A stock chart and a futures chart with bar size 60 are both refused, each with its own
        // message.
        ChartExample stock = new ChartExample("ENG3", 0.01, 5, Enums.InstrumentType.STOCK);
        ChartExample hourly = new ChartExample("ENG4", 0.25, 60, Enums.InstrumentType.FUTURE);
        String[] messages = { "Orderflow Suite: Futures Instruments Only", "Reduce Linear Time Frame to 30 Minutes or Less" };
        ChartExample[] charts = { stock, hourly };
        for (int c = 0; c < 2; c++)
        {
            ChartExample chart = charts[c];
            // Bars an hour apart, at size 1 on the ask side; refusal does not depend on the
            // trades.
            for (int k = 0; k < 3; k++) add(chart, T0 + k * 60 * 60_000L, 100, 1, true);
            TickEngine engine = checkedEngine(chart);
            chart.calculate();
            TickBarAggregator agg = registered(chart);
            // Refusal leaves the aggregator not ready and with no summaries, and the engine draws
            // an expiry label figure.
            assertEquals(messages[c], agg.getErrorMessage());
            assertFalse(agg.isReady());
            assertNull(agg.getCompletedBar(0, chart.ctx.getDataSeries()));
            assertTrue(engine.getFigures().stream().anyMatch(f -> f instanceof ExpiryLabelFigure));
            chart.destroy();
        }
    }

    @Test
    void settingsChangesReachListenersAndASecondEngineInheritsThem()
    {
        ChartExample chart = chart("ENG5");
        for (int k = 0; k < 4; k++) barTrades(chart, k, false);
        TickEngine engine = checkedEngine(chart);
        chart.calculate();
        TickBarAggregator first = registered(chart);
        AtomicInteger calls = new AtomicInteger();
        first.addSettingsListener(calls::incrementAndGet);

        // Changing the override and calling onSettingsUpdated fires the listener once, and the
        // aggregator reports the new value.
        engine.getSettings().setValue("engineRthOverride", true);
        engine.onSettingsUpdated(chart.ctx);
        assertEquals(1, calls.get());
        assertTrue(first.isEngineRthOverride());

        // Same symbol and bar size, other trades: the second engine takes the first one's bars instead of scanning.
        ChartExample second = chart("ENG5");
        // Every trade here is a 1-lot at 50, so a summary that matches barTrades shows the bars
        // came from the first engine.
        for (int k = 0; k < 4; k++) add(second, T0 + k * BAR, 50, 1, false);
        checkedEngine(second);
        second.calculate();
        TickBarAggregator inheritor = registered(second);
        assertNotSame(first, inheritor);
        assertSummary(inheritor, second.ctx.getDataSeries(), 2);
        // The listener was added to the first aggregator, yet notifying the inheritor reaches it,
        // so listeners carry over as well.
        inheritor.notifyListeners();
        assertEquals(2, calls.get());
        second.destroy();
        chart.destroy();
    }

    @Test
    void studyWithoutEngineShowsTheWaitingNoticeOnceItsRetriesAreUsedUp()
    {
        ChartExample chart = chart("ENG6");
        for (int k = 0; k < 3; k++) barTrades(chart, k, false);
        // Only the study is loaded; no tick engine is set up on this chart.
        FendeTo_Impact impact = chart.load(new FendeTo_Impact());
        // The first ten calculations draw nothing; the eleventh shows the waiting notice.
        for (int retry = 0; retry < 10; retry++)
        {
            chart.calculate();
            assertTrue(impact.getFigures().isEmpty());
        }
        chart.calculate();
        assertTrue(impact.getFigures().stream().anyMatch(f -> f instanceof WaitingFigure));
        chart.destroy();
    }
}
