package com.fendeto.studio;

import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Tick;
import com.fendeto.studio.example.ChartExample;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickEngine;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** Test helper: charts through the example host, and the one way tests begin behind the licence check. */
public final class Charts
{
    /**
     * Five minutes in milliseconds, matching the bar size chart() uses.
     */
    public static final long BAR = 5 * 60_000L;

    /** A 5-minute chart of a futures instrument with a 0.25 tick. */
    public static ChartExample chart(String symbol)
    {
        return new ChartExample(symbol, 0.25, 5, Enums.InstrumentType.FUTURE);
    }

    /** Loads a Tick Engine on the chart and puts its aggregator into the state a passed licence check leaves. */
    public static TickEngine checkedEngine(ChartExample chart)
    {
        TickEngine engine = chart.load(new TickEngine());
        // Reaches private fields by name. Renaming controller, validated or validationPending
        // makes every test using this fail with IllegalStateException.
        TickBarAggregator aggregator = field(engine, "controller");
        // Both flags are set, so the engine runs as if the licence check had passed, without
        // calling the license manager.
        setField(aggregator, "validated", true);
        setField(aggregator, "validationPending", false);
        return engine;
    }

    /** Epoch milliseconds of a New York wall-clock time in December 2026. */
    public static long ny(int day, int hour, int minute)
    {
        // The zone rules apply; in December New York is UTC-5.
        return LocalDateTime.of(2026, 12, day, hour, minute).atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli();
    }

    /** Adds a history trade to the chart. */
    public static void add(ChartExample chart, long time, double price, int size, boolean ask)
    {
        chart.ctx.addTick(new Tick(time, price, size, ask));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name)
    {
        try
        {
            Field f = findField(target.getClass(), name);
            return (T) f.get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object target, String name, Object value)
    {
        try
        {
            findField(target.getClass(), name).set(target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException
    {
        // Walks up the superclasses so inherited private fields are found; the subclass's field
        // wins on a name clash.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ignored)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
