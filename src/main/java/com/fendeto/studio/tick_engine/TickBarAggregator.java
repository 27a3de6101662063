/*
 * Builds per-bar order-flow summaries for a chart series: delta, largest bid and ask trades with
 * their prices, volume and delta per price level, tick count and duration. aggregateCompletedBars
 * caches completed bars by start time, profiling them from the tick buffer when it covers them and
 * through BarProfiler's live path otherwise. onTick buffers each tick and accumulates the forming
 * bar into liveBars. Both paths are gated by a license check and by instrument-type and timeframe
 * checks whose outcome lives in validated, timeframeOk and errorMessage. Each instance registers
 * in TickStateRegistry under symbol and bar size, and release undoes that registration.
 */
package com.fendeto.studio.tick_engine;

import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Enums;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.study.Study;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import unnamed.BarColorThemes;
import unnamed.DebugLog;
import unnamed.LicenseValidator;

public final class TickBarAggregator {

    private final Study study;
    private final Runnable repaintCallback;

    /**
     * Keyed by bar start time rather than index, so entries stay valid when indexes shift;
     * getCompletedBar turns an index into its start time to look one up.
     */
    private final Map<Long, BarSummary> completedBars = new HashMap<Long, BarSummary>();
    /**
     * Keyed by series index; onTick replaces the entry for the newest bar on every accepted tick,
     * and aggregateCompletedBars removes it once that index is cached as completed.
     */
    private final ConcurrentHashMap<Integer, BarSummary> liveBars = new ConcurrentHashMap<Integer, BarSummary>();
    private final TickBuffer tickBuffer = new TickBuffer();

    /**
     * scanned is set once a pass finishes; lastCompleted and lastCompletedStart record the last
     * completed index and its start time so the next pass can resume after it.
     */
    private boolean scanned;
    private int lastCompleted = -1;
    private long lastCompletedStart = Long.MIN_VALUE;

    /**
     * Index of the bar the running fields below describe; a tick for a different newest index
     * zeroes them first.
     */
    private int liveBarIndex = -1;
    private double cumulativeDelta;
    private int maxAskVolume;
    private int maxBidVolume;
    private double maxAskPrice = Double.NaN;
    private double maxBidPrice = Double.NaN;
    private int tickCount;
    /**
     * Replaced rather than cleared on reset, and onTick stores copies in each BarSummary, so later
     * ticks never change a summary already published.
     */
    private Map<Long, Double> volumeByPrice = new HashMap<Long, Double>();
    private Map<Long, Double> deltaByPrice = new HashMap<Long, Double>();

    private String version = "";

    private Instrument instrument;
    /**
     * Held as Object; only its toString is used, for comparison and registry keys.
     */
    private Object barSize;

    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    // License validation result
    private final LicenseValidator validator = new LicenseValidator();
    /**
     * Because the check runs while validationPending or not validated, the first pass always
     * validates and later passes repeat it until it succeeds, then stop.
     */
    private boolean validated;
    private boolean validationPending = true;

    // False when the instrument type or the chart timeframe is not supported
    private boolean timeframeOk = true;
    private String errorMessage;
    private long errorTime;
    private String validatedName;

    /**
     * Instrument types that are not futures; the engine refuses to process
     * data on any of them.
     */
    private static final java.util.EnumSet<Enums.InstrumentType> NON_FUTURES_INSTRUMENT_TYPES = java.util.EnumSet.of(
        Enums.InstrumentType.STOCK,
        Enums.InstrumentType.BOND,
        Enums.InstrumentType.CFD,
        Enums.InstrumentType.COMMODITY,
        Enums.InstrumentType.CRYPTO_CURRENCY,
        Enums.InstrumentType.CRYPTO_MCFUT,
        Enums.InstrumentType.CRYPTO_SCFUT,
        Enums.InstrumentType.CURRENCY_OPTION,
        Enums.InstrumentType.FOREX,
        Enums.InstrumentType.FORWARD,
        Enums.InstrumentType.INDEX,
        Enums.InstrumentType.INDEX_OPTION,
        Enums.InstrumentType.INDICATOR,
        Enums.InstrumentType.MUTUAL_FUND,
        Enums.InstrumentType.OPTION,
        Enums.InstrumentType.SPOT,
        Enums.InstrumentType.SWAP,
        Enums.InstrumentType.WARRANT
    );

    /**
     * The engine's settings back the accessors below; repaintCallback is run by the retry timer
     * while data loads.
     */
    public TickBarAggregator(TickEngine engine, Runnable repaintCallback) {
        this.study = engine;
        this.repaintCallback = repaintCallback;
    }

    public final void loadVersion(com.motivewave.platform.sdk.common.Defaults defaults) {
        if (defaults == null || defaults.getVersion() == null) return;
        this.version = defaults.getVersion();
    }

    public final void aggregateCompletedBars(com.motivewave.platform.sdk.common.DataContext ctx) {
        // While data is still loading, retry later via a one-shot 250 ms timer.
        if (ctx.isLoadingData()) {
            // javax.swing.Timer fires on the Swing event dispatch thread, so the callback runs
            // there, not on the caller's thread.
            Timer t = new Timer(250, e -> repaintCallback.run());
            t.setRepeats(false);
            t.start();
            return;
        }
        DataSeries series = ctx.getDataSeries();
        Instrument ins = ctx.getInstrument();
        if (series == null || ins == null) return;

        int total = series.size();
        if (total <= 0) return;
        int last = total - 1;
        // When the newest bar is still forming the scan ends one bar earlier; a series holding
        // only a forming bar leaves last at -1 and returns.
        if (!series.isBarComplete(last)) last--;
        if (last < 0) return;

        // Register this aggregator against the current instrument+barSize
        // so other instances on the same chart inherit its state.
        registerInstrument(ins, ctx);

        // Validate the license until it succeeds; on failure remember the message
        // and the start time of the last bar.
        LicenseValidator.ValidationResult vr;
        if (validationPending || !validated) {
            vr = validator.validate(ctx);
            validationPending = false;
            validated = vr.isValid();
            validatedName = validated ? vr.getName() : null;
            if (!validated) {
                errorMessage = vr.getMessage();
                // Stamped with the start time of the newest bar, forming or not, or 0 for an empty
                // series; returning here leaves scanned false, so isReady stays false.
                errorTime = ctx.getDataSeries() != null && ctx.getDataSeries().size() > 0
                    ? ctx.getDataSeries().getStartTime(ctx.getDataSeries().size() - 1)
                    : 0L;
                return;
            }
        }
        // The instrument type check takes precedence over the timeframe check.
        boolean allowProcessing = true;
        if (ins != null && NON_FUTURES_INSTRUMENT_TYPES.contains(ins.getType())) {
            timeframeOk = false;
            errorMessage = "Orderflow Suite: Futures Instruments Only";
            errorTime = ctx.getDataSeries() != null && ctx.getDataSeries().size() > 0
                ? ctx.getDataSeries().getStartTime(ctx.getDataSeries().size() - 1)
                : 0L;
            allowProcessing = false;
        } else if (allowProcessing) {
            BarSize bs = ctx.getChartBarSize();
            // Only linear sizes above 30 minutes are refused: a 60-minute chart fails, a 30-minute
            // chart passes, and non-linear sizes pass whatever their length.
            if (bs != null && bs.isLinear() && bs.getIntervalMinutes() > 30) {
                timeframeOk = false;
                errorMessage = "Reduce Linear Time Frame to 30 Minutes or Less";
                errorTime = ctx.getDataSeries() != null && ctx.getDataSeries().size() > 0
                    ? ctx.getDataSeries().getStartTime(ctx.getDataSeries().size() - 1)
                    : 0L;
                allowProcessing = false;
            } else {
                timeframeOk = true;
                errorMessage = null;
            }
        }
        if (!allowProcessing) return;

        if (!scanned) {
            DebugLog.logLine();
        }

        // If the series shrank, the cached bars are stale.
        if (scanned && last < lastCompleted) {
            DebugLog.logLine();
            completedBars.clear();
        }

        // Resume scanning after the last processed bar if it is still the same bar.
        int earliestNew = 0;
        if (scanned && lastCompleted >= 0 && lastCompleted <= last
            && series.getStartTime(lastCompleted) == lastCompletedStart) {
            earliestNew = lastCompleted + 1;
        }

        // Bounds of the range of complete bars whose start time is not yet cached; bars inside the
        // range that are already cached are reprocessed below and overwritten.
        int firstIncomplete = -1;
        int lastIncomplete = -1;
        for (int i = earliestNew; i <= last; i++) {
            if (series.isBarComplete(i)
                && !completedBars.containsKey(series.getStartTime(i))) {
                if (firstIncomplete == -1) firstIncomplete = i;
                lastIncomplete = i;
            }
        }

        DebugLog.logLine();

        // Nothing new to profile: only the scan position and registration are updated.
        if (firstIncomplete == -1) {
            scanned = true;
            lastCompleted = last;
            lastCompletedStart = series.getStartTime(last);
            registerInstrument(ins, ctx);
            return;
        }

        // The buffer is used only if it covers the start time of every complete bar in the range;
        // one uncovered bar sends the whole range through profileLiveTicks.
        boolean bufferCoversAll = true;
        for (int i = firstIncomplete; i <= lastIncomplete; i++) {
            if (!series.isBarComplete(i)) continue;
            if (!tickBuffer.coversTime(series.getStartTime(i))) {
                bufferCoversAll = false;
                break;
            }
        }

        Map<Integer, BarProfiler.BinStats> binsByBar = new HashMap<Integer, BarProfiler.BinStats>();

        if (bufferCoversAll) {
            BarProfiler.profileTicks(series, ins, tickBuffer.snapshot(),
                firstIncomplete, lastIncomplete, binsByBar);
        } else {
            BarProfiler.profileLiveTicks(series, ins, firstIncomplete, lastIncomplete, binsByBar);
        }

        DebugLog.logLine();

        for (int i = firstIncomplete; i <= lastIncomplete; i++) {
            if (!series.isBarComplete(i)) continue;

            // A bar missing from binsByBar is still cached, with zero delta and sizes, NaN prices
            // and empty maps, so it is not rescanned on later passes.
            BarProfiler.BinStats stats = binsByBar.get(i);
            double delta = stats != null ? stats.delta : 0d;
            int maxAsk = stats != null ? stats.maxAskSize : 0;
            int maxBid = stats != null ? stats.maxBidSize : 0;
            double maxAskPx = stats != null ? stats.maxAskPrice : Double.NaN;
            double maxBidPx = stats != null ? stats.maxBidPrice : Double.NaN;
            int ticks = stats != null ? stats.tickCount : 0;
            Map<Long, Double> vbp = stats != null ? stats.volumeByPrice : Collections.<Long, Double>emptyMap();
            Map<Long, Double> dbp = stats != null ? stats.deltaByPrice : Collections.<Long, Double>emptyMap();
            long duration = series.getEndTime(i) - series.getStartTime(i);

                completedBars.put(
                    series.getStartTime(i),
                    new BarSummary(delta, maxAsk, maxBid, maxAskPx, maxBidPx, vbp, dbp, ticks, duration)
                );
                // The completed summary supersedes any live one stored for this index.
                liveBars.remove(i);
        }

        // Trim the tick buffer, keeping ticks from 5 bars before the last aggregated bar.
        int trimLookBack = 5;
        // Example: lastIncomplete 20 gives cutoff 15, dropping ticks before bar 15's start; with
        // lastIncomplete 5 or less the cutoff is not positive and nothing is trimmed.
        int trimCutoff = lastIncomplete - trimLookBack;
        if (trimCutoff > 0) {
            tickBuffer.trimBefore(series.getStartTime(trimCutoff));
        }

        DebugLog.logLine();

        scanned = true;
        lastCompleted = last;
        lastCompletedStart = series.getStartTime(last);

        // The registry skips its listener and state transfer when the previous holder of the key
        // is this same instance, so repeating registration only re-puts it.
        registerInstrument(ins, ctx);
    }

    public final void onTick(com.motivewave.platform.sdk.common.DataContext ctx,
                             com.motivewave.platform.sdk.common.Tick tick) {
        // Until validation and both checks pass, ticks are ignored entirely, not even buffered.
        if (!validated || !timeframeOk) return;
        DataSeries series = ctx.getDataSeries();
        if (series == null || tick == null) return;

        // Buffered before the bar checks, so ticks outside the newest bar still reach the buffer
        // for later profiling.
        tickBuffer.add(tick.getTime(), tick.getPrice(), tick.getVolume(), tick.isAskTick());

        int last = series.size() - 1;
        // At least two bars are needed, and the one before the newest must be complete, so only
        // the newest bar accumulates live data.
        if (last <= 0) return;

        int prev = last - 1;
        if (!series.isBarComplete(prev)) return;

        if (liveBarIndex != last) {
            liveBarIndex = last;
            cumulativeDelta = 0d;
            maxAskVolume = 0;
            maxBidVolume = 0;
            maxAskPrice = Double.NaN;
            maxBidPrice = Double.NaN;
            tickCount = 0;
            volumeByPrice = new HashMap<Long, Double>();
            deltaByPrice = new HashMap<Long, Double>();
        }

        long barStart = series.getStartTime(last);
        long barEnd = series.getEndTime(last);
        long tickTime = tick.getTime();
        // Ticks outside the half-open range [start, end) of the newest bar are kept only in the
        // buffer.
        if (tickTime < barStart || tickTime >= barEnd) return;

        tickCount++;

        int size = tick.getVolume();
        boolean isBid = !tick.isAskTick();
        double price = tick.getPrice();

        // Ask ticks add their volume and bid ticks subtract it; ask 5 then bid 3 gives +2.
        cumulativeDelta += isBid ? -size : size;

        if (isBid) {
            // Strict comparison: on equal sizes the earlier tick's price is kept.
            if (size > maxBidVolume) {
                maxBidVolume = size;
                maxBidPrice = price;
            }
        } else {
            if (size > maxAskVolume) {
                maxAskVolume = size;
                maxAskPrice = price;
            }
        }

        Instrument instrument = ctx.getInstrument();
        // Falls back to 0.01 when the instrument is missing or its tick size is not positive.
        double tickSize = instrument != null ? instrument.getTickSize() : 0.01;
        if (tickSize <= 0d) tickSize = 0.01;
        // Price in whole ticks, rounded: 4500.25 with a 0.25 tick size gives key 18001.
        long key = Math.round(price / tickSize);

        volumeByPrice.merge(key, (double) size, Double::sum);
        double signed = isBid ? -size : size;
        deltaByPrice.merge(key, signed, Double::sum);

        // Copies of the maps go into the summary so the running maps can keep changing.
        liveBars.put(last, new BarSummary(
            cumulativeDelta, maxAskVolume, maxBidVolume,
            maxAskPrice, maxBidPrice,
            new HashMap<Long, Double>(volumeByPrice),
            new HashMap<Long, Double>(deltaByPrice),
            tickCount, barEnd - barStart
        ));
    }

    /**
     * Returns null when the bar at that index is not cached; the index must be valid for the
     * series.
     */
    public final BarSummary getCompletedBar(int index, DataSeries series) {
        return completedBars.get(series.getStartTime(index));
    }

    public final boolean isReady() { return scanned && validated && timeframeOk; }

    // Adds all listeners of the given aggregator to this one, skipping duplicates.
    final void transferListenersFrom(TickBarAggregator old) {
        for (Runnable r : old.listeners) {
            addSettingsListener(r);
        }
        DebugLog.logLine();
    }

    public final void addSettingsListener(Runnable r) {
        // Equality uses equals; CopyOnWriteArrayList lets notifyListeners iterate a snapshot, so
        // additions or removals made by a listener do not affect the pass in progress.
        if (r != null && !listeners.contains(r)) {
            listeners.add(r);
            DebugLog.logLine();
        }
    }

    public final void removeSettingsListener(Runnable r) {
        listeners.remove(r);
        DebugLog.logLine();
    }

    public final void notifyListeners() {
        // Runs each listener on the caller's thread; an exception from one stops the remaining
        // ones.
        for (Runnable r : listeners) r.run();
    }

    // --- Accessors for state that delegate to Settings on the TickEngine study ---

    public final boolean isEngineRthOverride() {
        Settings s = study.getSettings();
        // False when the study has no settings.
        return s != null && s.getBoolean("engineRthOverride", false);
    }

    public final BarColorThemes.BarColorTheme getBarColorTheme() {
        Settings s = study.getSettings();
        // Null means no custom theme is in use; the theme name defaults to "Vector".
        if (s == null) return null;
        boolean enabled = s.getBoolean("useCustomBarColorTheme", false);
        if (!enabled) return null;
        String name = s.getString("barColorTheme", "Vector");
        return BarColorThemes.findTheme(name);
    }

    // --- Validation state ---

    public final String getErrorMessage() { return errorMessage; }
    public final long getErrorTime() { return errorTime; }
    public final String getValidatedName() { return validatedName; }

    final void copyStateFrom(TickBarAggregator source) {
        // Merges: entries with equal start times are overwritten by the source's, others already
        // held are kept. Live bars, the tick buffer and validation state are not copied.
        completedBars.putAll(source.completedBars);
        this.lastCompleted = source.lastCompleted;
        this.lastCompletedStart = source.lastCompletedStart;
        this.scanned = source.scanned;
    }

    // --- Reset ---

    public final void resetState() {
        DebugLog.logLine();
        // Clears only the forming-bar fields; cached bars, scan position, buffer and registration
        // are untouched.
        resetLiveBarState();
    }

    public final void release() {
        // Listeners are left in place.
        resetLiveBarState();
        // Completed bars stay cached; with scanned false the next pass scans from index 0 but
        // skips start times already cached.
        this.lastCompleted = -1;
        this.lastCompletedStart = Long.MIN_VALUE;
        this.scanned = false;
        tickBuffer.clear();
        // unregister removes the key only while it still maps to this instance, so a newer
        // aggregator holding the key keeps it.
        if (instrument != null && barSize != null) {
            TickStateRegistry.unregister(instrument, barSize, this);
            instrument = null;
            barSize = null;
        }
    }

    private void registerInstrument(Instrument ins, DataContext ctx) {
        BarSize cbs = ctx.getChartBarSize();
        if (ins == null || cbs == null) return;
        if (this.instrument != null && this.barSize != null) {
            // Compared by symbol and bar size string, the same parts that form the registry key;
            // on a change the old key is released and buffered ticks of the previous series are
            // dropped.
            boolean sameSym = ins.getSymbol().equals(this.instrument.getSymbol());
            boolean sameBarSize = cbs.toString().equals(this.barSize.toString());
            if (!sameSym || !sameBarSize) {
                TickStateRegistry.unregister(this.instrument, this.barSize, this);
                tickBuffer.clear();
            }
        }
        this.instrument = ins;
        this.barSize = cbs;
        TickStateRegistry.register(ins, cbs, this);
    }

    /**
     * Same reset onTick applies when the newest bar index changes, plus liveBarIndex back to -1 so
     * the next tick starts a fresh bar.
     */
    private void resetLiveBarState() {
        liveBarIndex = -1;
        cumulativeDelta = 0d;
        maxAskVolume = 0;
        maxBidVolume = 0;
        maxAskPrice = Double.NaN;
        maxBidPrice = Double.NaN;
        tickCount = 0;
        volumeByPrice = new HashMap<Long, Double>();
        deltaByPrice = new HashMap<Long, Double>();
    }
}
