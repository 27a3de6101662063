package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.util.function.Consumer;

import javax.swing.Timer;

import unnamed.BarColorThemes;
import unnamed.WaitingFigure;

/** Acquires the shared tick engine, tracks its live settings, and - when it isn't available yet - retries and renders a
 *  waiting figure. */
final class EngineBinder
{
    private final Consumer<Figure> onFigureAdded;
    private final Consumer<Figure> onFigureRemoved;
    private final Runnable onRetry;       // re-run calculation after a backoff delay
    private final Runnable onEngineChanged; // engine reported a setting change

    /** The host's hook for engine setting changes. */
    interface EngineListener { void onEngineSettingsChanged(boolean rthOnlyChanged); }

    private com.fendeto.studio.tick_engine.TickBarAggregator engine;    // cross-study tick engine; null on charts without it

    private boolean engineRthOverride = false;  // last-seen engine flag
    private int retries = 0;                  // retry attempts so far, at most 10
    private Timer retryTimer = null;          // 500ms backoff so the engine has time to be created during load
    private WaitingFigure pendingFigure = null; // shown while the engine is missing after the retries ran out

    EngineBinder(EngineListener listener, Consumer<Figure> add, Consumer<Figure> remove, Runnable onRetry)
    {
        this.onFigureAdded = add;
        this.onFigureRemoved = remove;
        // Fires when the engine reports a setting change: track the flag and notify the host whether it changed.
        this.onEngineChanged = () -> {
            boolean currentRth = engine != null && engine.isEngineRthOverride();
            boolean rthOnlyChanged = currentRth != engineRthOverride;
            // The listener is called on every change; the flag only tells whether the RTH override
            // flipped.
            if (rthOnlyChanged) engineRthOverride = currentRth;
            listener.onEngineSettingsChanged(rthOnlyChanged);
        };
        this.onRetry = onRetry;
    }

    /** @return the live engine, or null when it isn't available yet (caller bails and waits on the retry). */
    final com.fendeto.studio.tick_engine.TickBarAggregator acquireEngine(Instrument instrument, BarSize timeframe, DataSeries series)
    {
        // Looked up on every call, so a replaced engine instance is picked up on the next
        // calculation.
        com.fendeto.studio.tick_engine.TickBarAggregator aggregator = com.fendeto.studio.tick_engine.TickStateRegistry.lookup(instrument, timeframe);
        if (aggregator == null || !aggregator.isReady())
        {
            // Engine missing or not ready: retry in the background; once the retries are used up, show a waiting figure.
            if (aggregator != null && aggregator.getErrorMessage() != null) { flushPending(); return null; }
            // The waiting figure is added only once, after the 10th retry. pendingFigure guards
            // against duplicates on later calls.
            if (retries >= 10 && pendingFigure == null) {
                // Anchor at the last dataSeries bar.
                long anchorTime = (series != null && series.size() > 0)
                    ? series.getStartTime(series.size() - 1) : 0L;
                pendingFigure = new WaitingFigure(anchorTime);
                onFigureAdded.accept(pendingFigure);
            }
            // Cancelling first keeps at most one retry timer pending.
            cancelRetry();
            if (retries < 10)
            {
                retries++;
                // Fires once on the Swing event thread. The field is cleared before onRetry so a
                // nested call can schedule a fresh timer.
                retryTimer = new Timer(500, e -> { retryTimer = null; onRetry.run(); });
                retryTimer.setRepeats(false);
                retryTimer.start();
            }
            return null;
        }

        // Engine is ready: drop any waiting-for-engine figure, stop retries, latch onto this engine
        flushPending();
        cancelRetry();
        // Resets so a later loss of the engine gets the full 10 retries again.
        retries = 0;

        // Identity check: the listener is re-registered only for a new engine instance, so
        // repeated calls add no duplicates.
        if (engine != aggregator)
        {
            if (engine != null) engine.removeSettingsListener(onEngineChanged);
            engine = aggregator;
            engine.addSettingsListener(onEngineChanged);
            // Seeds from the new engine so its first change event is compared against its own
            // flag, not the previous engine's.
            engineRthOverride = engine.isEngineRthOverride(); // seed last-seen
        }

        return engine;
    }

    final void detach()
    {
        if (engine != null) engine.removeSettingsListener(onEngineChanged);
        engine = null;
        cancelRetry();
        flushPending();
    }

    final boolean isEngineRthOverride()
    {
        if (engine != null && engine.isEngineRthOverride()) return true;
        return false;
    }

    /** Bearish/bullish colors from the engine's bar-color theme, else the user's zoneColors fallback. */
    final Color[] colorsFor(ExcessLevelsSettings.SettingsValues settings)
    {
        Color bear = settings.zoneColors[ExcessTypes.Side.BEARISH.ordinal()];
        Color bull = settings.zoneColors[ExcessTypes.Side.BULLISH.ordinal()];
        BarColorThemes.BarColorTheme theme = (engine != null) ? engine.getBarColorTheme() : null;
        // A theme replaces both user colors: secondary for bearish, primary for bullish.
        if (theme != null) { bear = theme.getSecondaryColor(); bull = theme.getPrimaryColor(); }
        // Indexed by Side ordinal; length 2 matches the two Side constants.
        Color[] out = new Color[2];
        out[ExcessTypes.Side.BEARISH.ordinal()] = bear;
        out[ExcessTypes.Side.BULLISH.ordinal()] = bull;
        return out;
    }

    private void flushPending()
    {
        if (pendingFigure == null) return;   // nothing waiting
        onFigureRemoved.accept(pendingFigure);
        pendingFigure = null;
    }

    final void cancelRetry()
    {
        if (retryTimer != null) { retryTimer.stop(); retryTimer = null; }
    }
}
