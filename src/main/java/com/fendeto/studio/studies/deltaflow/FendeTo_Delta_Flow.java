/*
 * Registers a chart study that builds its settings panel, waits until a shared tick aggregator for
 * the chart's instrument and bar size is ready, and then hands calculation, live ticks and figure
 * drawing to a DeltaFlowState. While the aggregator is not ready, calculateValues schedules
 * one-shot 500 ms Swing timer retries; once ten retries are used it shows a WaitingFigure.
 * Settings changes are classified so that visual-only edits reapply visuals and logic edits
 * invalidate and recalculate. Replay-mode switches pass through a DeferredToggle that clearState
 * reads to decide whether to invalidate. The class implements FigureHost so the state can add and
 * remove figures and request redraws through the study.
 */
package com.fendeto.studio.studies.deltaflow;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.NVP;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import unnamed.AboutSettings;
import unnamed.DeferredToggle;
import unnamed.DeltaFlowState;
import unnamed.EnvironmentStatus;
import unnamed.EnvironmentTracker;
import unnamed.FigureHost;
import unnamed.SettingChangeKind;
import unnamed.WaitingFigure;

@com.motivewave.platform.sdk.study.StudyHeader(namespace="FendeTo", id="FendeTo_Delta_Flow", name="FendeTo Delta Flow", desc="Analyzes order flow, colors candles by pressure, and draws adaptive zones to reveal momentum shifts. Requires FendeTo Tick Engine on chart. To learn more click Help at the bottom of the panel.", menu="FendeTo", overlay=true, requiresVolume=true, requiresBarUpdates=true, helpLink="https://www.orderflow-studio.example/learn")
public class FendeTo_Delta_Flow
extends com.motivewave.platform.sdk.study.Study
implements FigureHost {
    /**
     * Holds all calculation and drawing state; it receives this study as its FigureHost, so its
     * figure calls come back through addStudioFigure and the other bridge methods at the end of
     * the class.
     */
    private final DeltaFlowState state = new DeltaFlowState(this);
    private final EnvironmentTracker environmentTracker = new EnvironmentTracker();
    /**
     * Non-null only while the waiting placeholder is on the chart; it is cleared when the
     * aggregator becomes ready, reports an error, or the study is destroyed.
     */
    private WaitingFigure waitingFigure;
    /**
     * Counts scheduled retries; it is reset to 0 only after a successful calculation, so the retry
     * budget is used once per wait.
     */
    private int retryCount;
    /**
     * At most one retry is pending at a time, because stopRetryTimer runs before each new timer is
     * created.
     */
    private javax.swing.Timer retryTimer;

    /**
     * Builds the General, Session, Custom Themes, Advanced and About tabs. The string IDs are the
     * keys stored in the settings, so the dependency and quick-settings lists below must use the
     * same IDs.
     */
    public void initialize(com.motivewave.platform.sdk.common.Defaults defaults) {
        com.motivewave.platform.sdk.common.desc.SettingTab generalTab;
        com.motivewave.platform.sdk.common.desc.SettingGroup delta;
        com.motivewave.platform.sdk.common.desc.SettingTab advancedTab;
        com.motivewave.platform.sdk.common.desc.SettingGroup zonePatternOpacity;

        SettingsDescriptor sd = this.createSD();
        com.motivewave.platform.sdk.study.RuntimeDescriptor runtime = this.createRD();
        generalTab = sd.addTab("General");

        com.motivewave.platform.sdk.common.desc.SettingGroup candleColors = generalTab.addGroup("Candle Colors & Averaging Period");
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("IQBoost", "IQBoost", Boolean.TRUE));
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("positiveCandle1", "Positive Delta", new Color(61, 165, 255)));
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("negativeCandle1", "Negative Delta", new Color(255, 153, 0)));
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("colorCandles", "Enable Candle Coloring", Boolean.TRUE));
        List<NVP> shadingModes = new ArrayList<NVP>();
        shadingModes.add(new NVP("Original", "Gradient"));
        shadingModes.add(new NVP("Extremes Only", "Extremes Only"));
        // NVP pairs a display name with a stored value, so choosing "Original" stores "Gradient",
        // which is also the default.
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.DiscreteDesc("candleShadingMode", "Candle Shading", "Gradient", shadingModes));
        // Arguments are default 50, minimum 2, maximum 100, step 1; the other numeric descriptors
        // follow the same order.
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("period", "Averaging Period (Bars)", 50, 2, 100, 1));
        candleColors.addRow(new com.motivewave.platform.sdk.common.desc.DoubleDescriptor("threshold", "Delta Threshold", 500.0, 10.0, 5000.0, 5.0));

        com.motivewave.platform.sdk.common.desc.SettingGroup zoneSettings = generalTab.addGroup("Zone Settings");
        zoneSettings.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("drawZones", "Enable Zone Drawing", Boolean.TRUE));
        // The 0 to 255 range matches a colour alpha channel, stepped in whole units.
        zoneSettings.addRow(new com.motivewave.platform.sdk.common.desc.DoubleDescriptor("zoneOpacity", "Zone Opacity", 50.0, 0.0, 255.0, 1.0));

        delta = generalTab.addGroup("Delta Pivot Settings");
        delta.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("drawFlipMarkers", "Draw Delta Pivots", Boolean.TRUE));
        delta.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("flipMarkerColorBuyToSell", "Delta Pivot Color (Buying\u2192Selling)", new Color(255, 153, 0)));
        delta.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("flipMarkerColorSellToBuy", "Delta Pivot Color (Selling\u2192Buying)", new Color(61, 165, 255)));
        delta.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("flipMarkerSize", "Delta Pivot Marker Size", 15, 5, 25, 1));

        // A group with a blank title adds empty space between the pivot and exhaustion groups.
        generalTab.addGroup(new com.motivewave.platform.sdk.common.desc.SettingGroup(" "));

        com.motivewave.platform.sdk.common.desc.SettingGroup exhaustion = generalTab.addGroup("Exhaustion Marker Settings");
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("drawExhaustionMarkers", "Draw Exhaustion Markers", Boolean.TRUE));
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("exhaustionColorBuyer", "Buyer Exhaustion Color", new Color(255, 153, 0)));
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.ColorDescriptor("exhaustionColorSeller", "Seller Exhaustion Color", new Color(61, 165, 255)));
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("exhaustionMarkerSize", "Exhaustion Marker Size", 15, 5, 25, 1));
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("exhaustionMinHotBars", "Min Hot Bars Before Exhaustion", 10, 1, 20, 1));
        exhaustion.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("exhaustionCooldownBars", "Cooldown Bars Before Marker", 2, 0, 10, 1));

        com.motivewave.platform.sdk.common.desc.SettingGroup limits = generalTab.addGroup("Session Limits");
        limits.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("maxFlipMarkersPerSession", "Max # of Delta Pivots", 2, 1, 10, 1));
        limits.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("maxZonesDrawnPerSession", "Max # of Delta Zones", 2, 1, 10, 1));
        limits.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("maxExhaustionMarkersPerSession", "Max # of Exhaustion Markers", 2, 1, 10, 1));

        com.motivewave.platform.sdk.common.desc.SettingTab sessionTab = new com.motivewave.platform.sdk.common.desc.SettingTab("Session");
        com.motivewave.platform.sdk.common.desc.SettingGroup timeFilter = sessionTab.addGroup("Time Filters");
        timeFilter.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("rthOnly", "Use RTH Data Only", Boolean.FALSE));
        sd.addTab(sessionTab);

        com.motivewave.platform.sdk.common.desc.SettingTab customThemes = new com.motivewave.platform.sdk.common.desc.SettingTab("Custom Themes");
        com.motivewave.platform.sdk.common.desc.SettingGroup themeGroup = new com.motivewave.platform.sdk.common.desc.SettingGroup("Custom Themes");
        themeGroup.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("useCustomBarColorTheme", "Use Custom Color Theme", Boolean.FALSE));
        List<NVP> themeOptions = new ArrayList<NVP>();
        themeOptions.add(new NVP("Vector", "Vector"));
        themeOptions.add(new NVP("Classic", "Classic"));
        themeOptions.add(new NVP("Ember", "Ember"));
        themeOptions.add(new NVP("Pulse", "Pulse"));
        themeOptions.add(new NVP("Polar", "Polar"));
        themeOptions.add(new NVP("Thermal", "Thermal"));
        themeOptions.add(new NVP("Obsidian", "Obsidian"));
        themeGroup.addRow(new com.motivewave.platform.sdk.common.desc.DiscreteDesc("barColorTheme", "Bar Color Theme", "Vector", themeOptions));
        customThemes.addGroup(themeGroup);
        sd.addTab(customThemes);

        advancedTab = new com.motivewave.platform.sdk.common.desc.SettingTab("Advanced");

        zonePatternOpacity = new com.motivewave.platform.sdk.common.desc.SettingGroup("Zone Advanced Settings");
        zonePatternOpacity.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("invertZoneColors", "Invert Zone Colors", Boolean.FALSE));
 
        zonePatternOpacity.addRow(new com.motivewave.platform.sdk.common.desc.BooleanDescriptor("extendToNewestDay", "Extend Zones Across Sessions", Boolean.FALSE));
        // Both session-range values default to 1 and accept 1 to 100.
        zonePatternOpacity.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("rangeStartFromEnd", "Nearest Session (1 = Most Recent)", 1, 1, 100, 1));
        zonePatternOpacity.addRow(new com.motivewave.platform.sdk.common.desc.IntegerDescriptor("rangeEndFromEnd", "Furthest Session", 1, 1, 100, 1));
        advancedTab.addGroup(zonePatternOpacity);
        sd.addTab(advancedTab);

        AboutSettings.addAboutTab(sd, "FendeTo Delta Flow");

        // Shading mode can be edited only while candle coloring is turned on.
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency("colorCandles", "candleShadingMode"));
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency("useCustomBarColorTheme", "barColorTheme"));
        // The leading false makes the manual colour pickers editable only while the custom theme
        // is turned off, so a theme and manual colours are never both editable.
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency(false, "useCustomBarColorTheme", "positiveCandle1"));
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency(false, "useCustomBarColorTheme", "negativeCandle1"));
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency(false, "useCustomBarColorTheme", "flipMarkerColorSellToBuy", "flipMarkerColorBuyToSell", "exhaustionColorBuyer", "exhaustionColorSeller"));
        // The session-range settings can be edited only while extending zones across sessions is
        // turned on.
        sd.addDependency(new com.motivewave.platform.sdk.common.desc.EnabledDependency(true, "extendToNewestDay", "extendZonesSessions", "rangeStartFromEnd", "rangeEndFromEnd"));

        // Lists the settings shown in the chart's quick-settings panel.
        sd.addQuickSettings("rthOnly", "colorCandles", "candleShadingMode", "positiveCandle1", "negativeCandle1", "drawZones", "maxZonesDrawnPerSession", "zoneOpacity", "drawFlipMarkers", "flipMarkerSize", "flipMarkerColorBuyToSell", "flipMarkerColorSellToBuy", "maxFlipMarkersPerSession", "drawExhaustionMarkers", "exhaustionColorBuyer", "exhaustionColorSeller", "exhaustionMarkerSize", "maxExhaustionMarkersPerSession", "useCustomBarColorTheme", "barColorTheme");
        this.setSettingsDescriptor(sd);
        this.setRuntimeDescriptor(runtime);
    }

    /**
     * The base load runs first, then the version is written into the settings, and only then does
     * the state apply the platform defaults.
     */
    public void onLoad(com.motivewave.platform.sdk.common.Defaults defaults) {
        super.onLoad(defaults);
        AboutSettings.setAboutVersion(this.getSettings(), "FendeTo Delta Flow");
        this.state.applyDefaults(defaults);
    }

    /**
     * Returning true asks the platform to repaint every bar on each update, so figures that reach
     * back over earlier bars stay current.
     */
    public boolean isRepaintAllOnUpdate() {
        return true;
    }

    /**
     * Runs the state calculation only once the tick aggregator is ready; otherwise it retries on a
     * timer and, after ten retries, shows a placeholder.
     */
    protected void calculateValues(DataContext ctx) {
        TickBarAggregator agg;
        DataSeries series = ctx.getDataSeries();
        if (series == null) {
            return;
        }
        // The aggregator is looked up by instrument and chart bar size; a null result means none
        // is registered for this chart yet.
        agg = TickStateRegistry.lookup(ctx.getInstrument(), ctx.getChartBarSize());
        if (agg != null && agg.isReady()) {
            this.removeWaitingFigure();
            this.retryCount = 0;
            this.state.calculate(ctx);
            return;
        }
        // When the aggregator reports an error, the placeholder is removed and no retry is
        // scheduled from this call.
        if (agg != null && agg.getErrorMessage() != null) {
            this.removeWaitingFigure();
            return;
        }
        // Trace: calls one to ten each schedule a retry and raise retryCount to 10, about five
        // seconds in all; the next call finds 10, adds the placeholder once, and schedules nothing
        // more.
        if (this.retryCount >= 10 && this.waitingFigure == null) {
            // The placeholder is anchored at the start time of the latest bar, or at 0 when the
            // series is empty.
            long anchorTime = series.size() > 0 ? series.getStartTime(series.size() - 1) : 0L;
            this.waitingFigure = new WaitingFigure(anchorTime);
            this.addFigure(this.waitingFigure);
        }
        // Cancels a pending retry so that an extra platform-driven call cannot leave two timers
        // queued.
        this.stopRetryTimer();
        // Tick engine not ready yet: retry later, up to 10 times
        if (this.retryCount < 10) {
            ++this.retryCount;
            // The timer clears its own field before re-running, so the nested call does not see a
            // stale timer. It fetches the current data context instead of reusing ctx, and skips
            // the run if there is none.
            this.retryTimer = new javax.swing.Timer(500, e -> {
                this.retryTimer = null;
                DataContext current = this.getDataContext();
                if (current != null) {
                    this.calculateValues(current);
                }
            });
            this.retryTimer.setRepeats(false);
            this.retryTimer.start();
        }
    }

    /**
     * Forwards each live tick to the state unchanged.
     */
    public void onTick(DataContext ctx, Tick tick) {
        this.state.onTick(ctx, tick);
    }

    /**
     * With a context whose series is missing or empty nothing happens. Otherwise the change is
     * classified first, and then one of three paths runs: invalidate only, reapply visuals, or
     * invalidate and recalculate.
     */
    public void onSettingsUpdated(DataContext ctx) {
        DataSeries series;
        if (ctx != null && ((series = ctx.getDataSeries()) == null || series.size() == 0)) {
            return;
        }
        // classifyChange runs before any branch, so it sees every settings update, including the
        // ones the compatible branch ends early.
        SettingChangeKind kind = this.state.classifyChange(this.getSettings());
        // A null context counts as not replaying.
        boolean replay = ctx != null && ctx.isReplayMode();
        if (!replay && this.state.isCompatible()) {
            this.state.invalidate();
            return;
        }
        // Outside replay, any change not classified as LOGIC only restyles the existing results;
        // in replay every update falls through to a full recalculation.
        if (!replay && kind != SettingChangeKind.LOGIC) {
            this.state.reapplyVisuals(ctx);
            return;
        }
        this.state.invalidate();
        this.calculateValues(ctx);
    }

    /**
     * Records the current replay flag as a requested change before the base class handles the
     * update; clearState later reads whether that request is still pending.
     */
    public void onDataSeriesUpdated(DataContext ctx) {
        if (ctx != null) {
            boolean replay = ctx.isReplayMode();
            DeferredToggle store = this.state.getReplayToggle();
            store.request(replay);
        }
        super.onDataSeriesUpdated(ctx);
    }

    /**
     * Decides whether a reset must also invalidate the state. pending is captured before any new
     * request is made, so a replay mismatch found here is requested but triggers no invalidation
     * in this call unless the environment also changed.
     */
    public void clearState() {
        DataContext ctx = this.getDataContext();
        if (ctx == null) {
            return;
        }
        DeferredToggle store = this.state.getReplayToggle();
        boolean pending = store.isChangePending();
        boolean replayContext = ctx.isReplayMode();
        boolean replayChanged = false;
        if (!pending && replayContext != store.isCommitted()) {
            replayChanged = true;
            store.request(replayContext);
        }
        // Example: in replay with the committed flag already true and nothing pending, only a
        // throttled refresh runs instead of an invalidation.
        if (replayContext && !pending && !replayChanged) {
            this.state.refreshThrottled();
        }
        EnvironmentStatus status = this.environmentTracker.detectChange(ctx);
        // A pending replay switch or a changed environment invalidates the state before the base
        // reset; otherwise only the base reset runs.
        if (pending || status == EnvironmentStatus.ENVIRONMENT_CHANGED) {
            this.state.invalidate();
            super.clearState();
            return;
        }
        super.clearState();
    }

    /**
     * The timer is stopped first so a queued retry cannot run calculateValues after teardown. The
     * base destroy runs last.
     */
    public void destroy() {
        this.stopRetryTimer();
        this.removeWaitingFigure();
        this.state.resetAll();
        super.destroy();
    }

    /**
     * Can be called repeatedly; it does nothing when no placeholder is shown.
     */
    private void removeWaitingFigure() {
        if (this.waitingFigure != null) {
            this.removeFigure(this.waitingFigure);
            this.waitingFigure = null;
        }
    }

    private void stopRetryTimer() {
        if (this.retryTimer != null) {
            this.retryTimer.stop();
            this.retryTimer = null;
        }
    }

    /**
     * Bridge methods for FigureHost that expose the study's figure and redraw calls to the state
     * object.
     */
    @Override
    public void addStudioFigure(com.motivewave.platform.sdk.draw.Figure figure) {
        this.addFigure(figure);
    }

    @Override
    public void removeStudioFigure(com.motivewave.platform.sdk.draw.Figure figure) {
        this.removeFigure(figure);
    }

    /**
     * Lets the state group several figure changes into one update by calling the base begin and
     * end methods.
     */
    @Override
    public void beginFigureUpdate() {
        super.beginFigureUpdate();
    }

    @Override
    public void endFigureUpdate() {
        super.endFigureUpdate();
    }

    @Override
    public void notifyChartRedraw() {
        this.notifyRedraw();
    }
}
