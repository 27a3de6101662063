/*
 * Stores raw ticks in arrival order in a bounded deque, and every access is made under one lock.
 */
package com.fendeto.studio.tick_engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// Raw tick ledger with trimming.
public final class TickBuffer
{
    private static final int MAX_TICKS = 60_000;
    private final Object lock = new Object();
    private final Deque<TickRecord> ticks = new ArrayDeque<>();

    public static final class TickRecord
    {
        public final long time;
        public final double price;
        public final int volume;
        public final boolean isAsk;

        public TickRecord(long time, double price, int volume, boolean isAsk)
        {
            this.time = time;
            this.price = price;
            this.volume = volume;
            this.isAsk = isAsk;
        }
    }

    public final void add(long time, double price, int volume, boolean isAsk)
    {
        synchronized (lock)
        {
            ticks.addLast(new TickRecord(time, price, volume, isAsk));
            // Beyond 60,000 ticks the oldest are dropped from the head.
            while (ticks.size() > MAX_TICKS)
                ticks.pollFirst();
        }
    }

    public final void trimBefore(long cutoffTime)
    {
        synchronized (lock)
        {
            while (true)
            {
                TickRecord head = ticks.peekFirst();
                // Trimming stops at the first tick at or after the cutoff, so it relies on times
                // rising from head to tail; older ticks behind a newer head stay.
                if (head == null || head.time >= cutoffTime)
                    break;
                ticks.pollFirst();
            }
        }
    }

    public final List<TickRecord> snapshot()
    {
        synchronized (lock)
        {
            // A copy is returned so callers can iterate without holding the lock.
            return new ArrayList<>(ticks);
        }
    }

    public final boolean coversTime(long timeMs)
    {
        synchronized (lock)
        {
            TickRecord first = ticks.peekFirst();
            TickRecord last = ticks.peekLast();
            // Only the oldest and newest times are checked, so gaps inside the span go unnoticed;
            // an empty buffer covers nothing.
            return first != null && last != null && first.time <= timeMs && last.time >= timeMs;
        }
    }

    public final void clear()
    {
        synchronized (lock)
        {
            ticks.clear();
        }
    }

    public final int size()
    {
        synchronized (lock)
        {
            return ticks.size();
        }
    }
}
