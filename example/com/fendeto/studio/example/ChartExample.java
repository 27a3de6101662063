/*
 * Hosts the studies outside the trading platform. main reads trades from a CSV and feeds all but
 * the last bar's trades into the DataContext as history. It then loads the Tick Engine and four
 * studies through load, runs calculate once, and replays the remaining trades through trade so the
 * last bar forms live. Every study shares the one DataContext, and its place in the studies list
 * sets both the order it calculates in and the order it draws in. render maps bar times and prices
 * through a DrawContext and paints the candles and each study's figures; main writes that image as
 * PNG, prints a figure count per study and calls destroy.
 */
package com.fendeto.studio.example;

import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;
import com.fendeto.studio.studies.deltaflow.FendeTo_Delta_Flow;
import com.fendeto.studio.studies.excesslevels.FendeTo_Excess_Levels;
import com.fendeto.studio.studies.impact.FendeTo_Impact;
import com.fendeto.studio.studies.phantom.FendeTo_Phantom;
import com.fendeto.studio.tick_engine.TickEngine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Does MotiveWave's part for the studies: builds a chart from a tick file, loads the Tick Engine and the four
 * studies on it, drives their lifecycle and draws the candles and their figures to a PNG.
 *
 * Usage: ChartExample TICKS.csv SYMBOL TICK_SIZE BAR_MINUTES [OUT.png]
 * (CSV: epoch ms, price, size, A for a trade at the ask or B at the bid)
 */
public final class ChartExample
{
    /**
     * Passed to every study at initialize and onLoad; its bar up and down colours also paint any
     * candle a study left uncoloured in render.
     */
    public static final Defaults DEFAULTS = new Defaults("6.9.10", new Color(0, 200, 120), new Color(230, 60, 60));

    /**
     * The single chart that every loaded study attaches to; history trades go into it directly and
     * live trades go in through trade.
     */
    public final DataContext ctx;
    /**
     * Studies in load order; calculate, trade, render and destroy all walk this list in that
     * order.
     */
    public final List<Study> studies = new ArrayList<>();

    public ChartExample(String symbol, double tickSize, int barMinutes, Enums.InstrumentType type)
    {
        ctx = new DataContext(new Instrument(symbol, tickSize, type), new BarSize(barMinutes), DEFAULTS);
    }

    /** Adds a study to the chart: initialize, then onLoad. */
    public <T extends Study> T load(T study)
    {
        // initialize runs before attach and onLoad after it, so onLoad already sees the chart's
        // instrument and series.
        study.initialize(DEFAULTS);
        study.attach(ctx);
        study.onLoad(DEFAULTS);
        studies.add(study);
        return study;
    }

    /** Runs calculateValues on every study, in the order they were loaded (the engine first). */
    public void calculate()
    {
        for (Study study : studies)
            study.calculate(ctx);
    }

    /** A live trade: a trade that opens a new bar closes the one before, and the studies calculate; then onTick. */
    public void trade(Tick tick)
    {
        // The bar count before the tick shows whether addTick opened a bar: for example, 12 bars
        // before and 13 after means bar 11 just closed, so every study recalculates before any
        // onTick sees the trade.
        int bars = ctx.getDataSeries().size();
        ctx.addTick(tick);
        if (ctx.getDataSeries().size() != bars)
            calculate();
        for (Study study : studies)
            study.onTick(ctx, tick);
    }

    public void destroy()
    {
        for (Study study : studies)
            study.destroy();
    }

    /** Draws the candles in the colours the studies set, then every study's figures. */
    public BufferedImage render(int width, int height)
    {
        DataSeries series = ctx.getDataSeries();
        // Bar length in milliseconds: 5-minute bars give 300000.
        long barMillis = ctx.getChartBarSize().getIntervalMinutes() * 60_000L;
        // high starts at -Double.MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is the
        // smallest positive double.
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (int i = 0; i < series.size(); i++)
        {
            low = Math.min(low, series.getLow(i));
            high = Math.max(high, series.getHigh(i));
        }
        // Pads the range by 10% of itself, but by at least four ticks, so a flat series still has
        // height: with a 0.25 tick the pad is at least 1.0.
        double pad = Math.max((high - low) * 0.1, ctx.getInstrument().getTickSize() * 4);
        // The time axis starts one bar before the first bar and ends four bars after the last
        // bar's end, which leaves room on the right.
        long first = series.getStartTime(0) - barMillis;
        long last = series.getEndTime(series.size() - 1) + barMillis * 4;
        Rectangle bounds = new Rectangle(0, 0, width, height);
        // A candle's width is one bar's share of the image width less a 2-pixel gap, never below
        // 2: 2000 pixels over 100 bar spans gives 20 - 2 = 18.
        int barWidth = Math.max(2, (int) (width * barMillis / (last - first)) - 2);
        DrawContext dc = new DrawContext(bounds, first, last, low - pad, high + pad, barWidth);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 22, 28));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < series.size(); i++)
        {
            boolean up = series.getClose(i) >= series.getOpen(i);
            // A colour set on the bar by a study wins; otherwise the candle is up or down by close
            // against open, and a close equal to the open counts as up.
            Color color = series.getPriceBarColor(i);
            g.setColor(color != null ? color : up ? DEFAULTS.getBarUpColor() : DEFAULTS.getBarDownColor());
            int x = dc.translateTime(series.getStartTime(i));
            g.drawLine(x, dc.translateValue(series.getHigh(i)), x, dc.translateValue(series.getLow(i)));
            int top = dc.translateValue(Math.max(series.getOpen(i), series.getClose(i)));
            int bottom = dc.translateValue(Math.min(series.getOpen(i), series.getClose(i)));
            // The body is at least 1 pixel high, so a bar whose open equals its close still shows.
            g.fillRect(x - barWidth / 2, top, barWidth, Math.max(1, bottom - top));
        }
        for (Study study : studies)
            for (Figure figure : new ArrayList<>(study.getFigures()))
                figure.draw(g, dc);
        g.dispose();
        return image;
    }

    /**
     * Skips lines with fewer than four fields or a first field not starting with a digit, such as
     * a header; only an exact A after trimming marks an ask trade, so any other side counts as
     * bid, and a malformed number throws.
     */
    static List<Tick> readTicks(Path file) throws IOException
    {
        List<Tick> ticks = new ArrayList<>();
        for (String line : Files.readAllLines(file))
        {
            String[] f = line.trim().split(",");
            if (f.length < 4 || !Character.isDigit(f[0].charAt(0))) continue;
            ticks.add(new Tick(Long.parseLong(f[0]), Double.parseDouble(f[1]), Integer.parseInt(f[2]), "A".equals(f[3].trim())));
        }
        return ticks;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 4)
        {
            System.err.println("usage: ChartExample TICKS.csv SYMBOL TICK_SIZE BAR_MINUTES [OUT.png]");
            System.exit(2);
        }
        List<Tick> ticks = readTicks(Path.of(args[0]));
        int minutes = Integer.parseInt(args[3]);
        ChartExample chart = new ChartExample(args[1], Double.parseDouble(args[2]), minutes, Enums.InstrumentType.FUTURE);

        // History: every trade before the last bar's start; the last bar forms from live trades.
        long barMillis = minutes * 60_000L;
        // Floors the last trade's time to a bar boundary: with 5-minute bars a trade at 12:07:30
        // gives 12:05:00, so trades from 12:05 on are replayed live.
        long lastBarStart = ticks.get(ticks.size() - 1).getTime() / barMillis * barMillis;
        int live = 0;
        // Expects ticks in time order, because history stops at the first trade at or after
        // lastBarStart.
        while (live < ticks.size() && ticks.get(live).getTime() < lastBarStart)
            chart.ctx.addTick(ticks.get(live++));

        chart.load(new TickEngine());
        chart.load(new FendeTo_Excess_Levels());
        chart.load(new FendeTo_Delta_Flow());
        chart.load(new FendeTo_Impact());
        chart.load(new FendeTo_Phantom());
        // One full calculation over the history; after this, trade recalculates only when a bar
        // closes.
        chart.calculate();
        for (Tick tick : ticks.subList(live, ticks.size()))
            chart.trade(tick);

        // Output goes to target/chart.png unless a fifth argument is given, and any missing parent
        // folders are created first.
        File out = new File(args.length > 4 ? args[4] : "target/chart.png");
        if (out.getAbsoluteFile().getParentFile() != null)
            out.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(chart.render(2000, 800), "png", out);

        System.out.println(chart.ctx.getDataSeries().size() + " bars of " + args[1] + ", " + ticks.size() + " trades");
        for (Study study : chart.studies)
        {
            // The TreeMap sorts figure kinds by class name, so the counts print in a stable order.
            Map<String, Integer> kinds = new TreeMap<>();
            for (Figure figure : study.getFigures())
                kinds.merge(figure.getClass().getSimpleName(), 1, Integer::sum);
            System.out.println(study.getClass().getAnnotation(StudyHeader.class).name() + ": " + study.getFigures().size()
                + " figure(s) " + kinds);
        }
        System.out.println("chart written to " + out.getPath());
        chart.destroy();
        System.exit(0);
    }
}
