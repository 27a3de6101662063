package com.fendeto.studio.tick_engine;

import com.motivewave.platform.sdk.common.Instrument;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of aggregators keyed by instrument symbol and bar size. When a new
 * aggregator registers under a key already held by another one, it inherits
 * that aggregator's listeners and completed bar state.
 */
public final class TickStateRegistry {

    /**
     * Key is the symbol, a bar, then the bar size text; the last instance to register under a key
     * wins.
     */
    private static final ConcurrentHashMap<String, TickBarAggregator> REGISTRY =
        new ConcurrentHashMap<String, TickBarAggregator>();

    public static TickBarAggregator lookup(Instrument ins, Object barSize) {
        if (ins == null || barSize == null) return null;
        String key = buildKey(ins, barSize);
        return REGISTRY.get(key);
    }

    static void register(Instrument ins, Object barSize, TickBarAggregator aggregator) {
        if (ins == null || barSize == null) return;
        String key = buildKey(ins, barSize);
        // The replaced instance only loses lookup. It still has its own state, which the new
        // instance copies.
        TickBarAggregator old = REGISTRY.put(key, aggregator);
        if (old != null && old != aggregator) {
            aggregator.transferListenersFrom(old);
            aggregator.copyStateFrom(old);
        }
    }

    static void unregister(Instrument ins, Object barSize, TickBarAggregator aggregator) {
        if (ins == null || barSize == null) return;
        String key = buildKey(ins, barSize);
        // Removes only if the key still maps to this instance, so a replaced aggregator cannot
        // evict its successor.
        REGISTRY.remove(key, aggregator);
    }

    private static String buildKey(Instrument ins, Object barSize) {
        return ins.getSymbol() + "|" + barSize.toString();
    }
}
