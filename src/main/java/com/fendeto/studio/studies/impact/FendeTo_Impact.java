/*
 * Draws dashed horizontal levels at bars where the largest single buy trade and the largest single
 * sell trade differ by an unusually wide margin. Per-bar trade sizes come from a tick aggregator
 * found in a registry; while none is ready, the study retries on a timer and finally shows a
 * waiting marker. calculateValues processes only complete bars not yet seen, tracks session
 * boundaries, and keeps running statistics per session. Bars whose imbalance beats an adaptive cap
 * become records and per-session candidates. Every call then rebuilds figures from the top
 * candidates per RTH/ETH category. Settings changes, aggregator mode changes, replay toggles and
 * environment changes either rebuild only the figures, or reset all state so the next pass starts
 * again from bar 0.
 */
package com.fendeto.studio.studies.impact;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.DoubleDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.draw.Figure;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;
import com.fendeto.studio.tick_engine.BarSummary;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import unnamed.AboutSettings;
import unnamed.BucketStore;
import unnamed.ColorUtil;
import unnamed.DecimalParser;
import unnamed.DeferredToggle;
import unnamed.EnvironmentStatus;
import unnamed.EnvironmentTracker;
import unnamed.SessionUtils;
import unnamed.SettingChangeKind;
import unnamed.SettingsSnapshot;
import unnamed.SignalSelector;
import unnamed.SizeSettingKeys;
import unnamed.WaitingFigure;

@StudyHeader(
        namespace = "FendeTo",
        id = "FendeTo_Impact",
        name = "FendeTo Impact",
        desc = "Surfaces the largest single-trade size imbalances as levels on the chart — see where big participants stepped in. Requires FendeTo Tick Engine on chart.",
        menu = "FendeTo",
        overlay = true,
        requiresVolume = true,
        requiresBarUpdates = true
)
public class FendeTo_Impact extends Study {
    /**
     * Fallbacks used by pickColor when a colour setting is null.
     */
    private static final Color DEFAULT_BUY_COLOR = new Color(61, 165, 255);   // #3da5ff
    private static final Color DEFAULT_SELL_COLOR = new Color(255, 153, 0);   // #ff9900

    /**
     * Remembers the last seen settings so a change can be classed as logic or visual. onLoad
     * primes it, so the first real update compares against the loaded values.
     */
    private final SettingsSnapshot settingsSnapshot = new SettingsSnapshot(
            SizeSettingKeys.logicSettingKeys, SizeSettingKeys.visualSettingKeys);

    private final EnvironmentTracker environmentTracker = new EnvironmentTracker();
    /**
     * A replay-mode change is requested from onDataSeriesUpdated and clearState, then committed
     * only at the end of a first calculation pass.
     */
    private final DeferredToggle replayTracker = new DeferredToggle();

    /**
     * Candidates for top-N selection, kept apart for RTH and ETH bars and added under their
     * session and bar index.
     */
    private final BucketStore rthCandidates = new BucketStore();
    private final BucketStore ethCandidates = new BucketStore();
    /**
     * Both maps are keyed by bar index, so a level record and its figure share an id.
     */
    private final Map<Integer, LevelRecord> levelRecordsById = new HashMap<>();
    private final Map<Integer, DashedLineFigure> figuresById = new HashMap<>();

    private int sessionIndex = -1;
    private long sessionStart = -1;
    // First bar time of each session, keyed by session index. Used by the
    // range filter to map "sessions from end" to concrete session keys.
    private final Map<Integer, Long> sessionStartTimes = new HashMap<>();
    /**
     * Index of the last bar handled. -1 means nothing has been processed yet, so the next pass
     * starts at bar 0.
     */
    private int lastProcessedIndex = -1;
    /**
     * Threshold state per session index. Each entry either collects warm-up values or holds
     * running statistics.
     */
    private final Map<Integer, RobustThreshold.SeriesStats> sessionStats = new HashMap<>();

    /**
     * Failed lookups so far. At 10, retries stop and the waiting marker is shown.
     */
    private int retryCount;
    private Timer retryTimer;

    private WaitingFigure waitingFigure;

    private TickBarAggregator tickSource;
    private boolean engineRthOverride = false;
    /**
     * Registered on the current aggregator. A switch of its RTH override forces a full reset; any
     * other settings change only redraws the figures.
     */
    private final Runnable onTickSourceChanged = () -> {
        DataContext ctx = getDataContext();
        if (ctx == null) return;
        boolean rthOverride = tickSource != null && tickSource.isEngineRthOverride();
        if (rthOverride != engineRthOverride) {
            // Engine RTH mode changed — detection output is stale. Wipe and
            // let calculation rebuild from lastProcessedIndex=-1.
            engineRthOverride = rthOverride;
            resetState();
        } else {
            // Otherwise only the figures are rebuilt.
            clearFigures();
        }
        calculateValues(ctx);
    };

    private String version;

    // Incremented on every resetState() call.
    private int resetCount = 0;

    @Override
    public void initialize(Defaults defaults) {
        var sd = new SettingsDescriptor();

        var generalTab = new SettingTab("General");

        var rthGroup = new SettingGroup("Regular Trading Hours Levels");
        rthGroup.addRow(new BooleanDescriptor("sizeShowRthZones", "Show RTH Levels", true));
        // The 1..20 bounds here match clampZones, which applies them again when the value is read.
        rthGroup.addRow(new IntegerDescriptor("sizeMaxZones", "Max RTH Levels on Chart", 3, 1, 20, 1));
        rthGroup.addRow(new ColorDescriptor("sizePositiveColor", "RTH Buy Imbalance Color", DEFAULT_BUY_COLOR));
        rthGroup.addRow(new ColorDescriptor("sizeNegativeColor", "RTH Sell Imbalance Color", DEFAULT_SELL_COLOR));
        generalTab.addGroup(rthGroup);

        var overnightGroup = new SettingGroup("Overnight (ETH) Levels");
        overnightGroup.addRow(new BooleanDescriptor("sizeShowEthZones", "Show ETH Levels", true));
        overnightGroup.addRow(new IntegerDescriptor("sizeEthMaxZones", "Max ETH Levels on Chart", 3, 1, 20, 1));
        overnightGroup.addRow(new BooleanDescriptor("sizeEthExtendThroughRth", "Extend ETH Levels Through RTH", true));
        generalTab.addGroup(overnightGroup);

        var displayGroup = new SettingGroup("Display");
        displayGroup.addRow(new DoubleDescriptor("sizeLineWidth", "Line Width", 1.5, 0.5, 5.0, 0.5));
        displayGroup.addRow(new BooleanDescriptor("sizeUseTradePrice", "Level at Trade Price", true));
        generalTab.addGroup(displayGroup);

        sd.addTab(generalTab);

        var advancedTab = new SettingTab("Advanced");
        var rangeGroup = new SettingGroup("Forward Projection");
        rangeGroup.addRow(new BooleanDescriptor("sizeExtendSessions", "Extend Across Sessions", false));
        // Sessions are counted back from the last tracked session, which is 0. The start and end
        // settings pick which earlier sessions' levels extend forward.
        rangeGroup.addRow(new IntegerDescriptor("sizeRangeStartFromEnd", "Nearest Session (1 = Most Recent)", 1, 1, 100, 1));
        rangeGroup.addRow(new IntegerDescriptor("sizeRangeEndFromEnd", "Furthest Session", 1, 1, 100, 1));
        advancedTab.addGroup(rangeGroup);
        sd.addTab(advancedTab);

        AboutSettings.addAboutTab(sd, "FendeTo Impact");

        sd.addQuickSettings(
                "sizeShowRthZones", "sizeMaxZones", "sizePositiveColor", "sizeNegativeColor",
                "sizeShowEthZones", "sizeEthMaxZones", "sizeEthExtendThroughRth",
                "sizeLineWidth", "sizeUseTradePrice",
                "sizeExtendSessions", "sizeRangeStartFromEnd", "sizeRangeEndFromEnd"
        );

        setSettingsDescriptor(sd);
    }

    @Override
    public void onLoad(Defaults defaults) {
        super.onLoad(defaults);
        AboutSettings.setAboutVersion(getSettings(), "FendeTo Impact");
        // Records the loaded settings as the baseline for later change classification.
        settingsSnapshot.classifyChange(getSettings());
        if (defaults != null && defaults.getVersion() != null) {
            version = defaults.getVersion();
        }
    }

    // ============================================================
    // Core calculation -- incremental processing
    // ============================================================

    @Override
    protected void calculateValues(DataContext ctx) {
        DataSeries series = ctx.getDataSeries();
        Instrument instrument = ctx.getInstrument();
        if (series == null || instrument == null) return;

        // First pass = no bar processed since the last reset.
        boolean firstPass = (lastProcessedIndex < 0);

        // Find the Tick Engine aggregator for this instrument and bar size.
        var chartBarSize = ctx.getChartBarSize();
        TickBarAggregator aggregator = TickStateRegistry.lookup(instrument, chartBarSize);

        if (aggregator == null || !aggregator.isReady()) {
            // When the aggregator reports an error, the study gives up quietly. It removes the
            // marker and schedules no retry.
            if (aggregator != null && aggregator.getErrorMessage() != null) {
                removeWaitingFigure();
                return;
            }
            // retryCount reaches 10 only after ten 500 ms retries, about five seconds. The
            // eleventh failing call then places the marker once and stops scheduling timers.
            if (retryCount >= 10 && waitingFigure == null) {
                // Retries exhausted without a ready Tick Engine: show the
                // waiting marker at the last bar.
                long anchorTime = series.size() > 0
                        ? series.getStartTime(series.size() - 1) : 0;
                waitingFigure = new WaitingFigure(anchorTime);
                addFigure(waitingFigure);
            }
            stopRetryTimer();
            if (retryCount < 10) {
                retryCount++;
                // Swing timers fire on the event thread. Clearing the field first keeps
                // stopRetryTimer from touching a timer that has already run.
                retryTimer = new Timer(500, e -> {
                    retryTimer = null;
                    DataContext c = getDataContext();
                    if (c != null) calculateValues(c);
                });
                retryTimer.setRepeats(false);
                retryTimer.start();
            }
            return;
        }

        removeWaitingFigure();
        retryCount = 0;

        // Update listener reference if tick source changed
        if (aggregator != tickSource) {
            if (tickSource != null) {
                tickSource.removeSettingsListener(onTickSourceChanged);
            }
            tickSource = aggregator;
            tickSource.addSettingsListener(onTickSourceChanged);
            engineRthOverride = tickSource.isEngineRthOverride();
        }

        int lastIndex = series.size() - 1;
        if (lastIndex < 0) return;

        // Skip forming (last) bar
        if (!series.isBarComplete(lastIndex)) lastIndex--;
        if (lastIndex < 0) return;

        // Incremental: only process new bars since last call
        int fromIndex = (lastProcessedIndex < 0) ? 0 : lastProcessedIndex + 1;

        // Read once per pass. It both filters bars and chooses the day end used for level end
        // times.
        boolean engineRth = aggregator != null && aggregator.isEngineRthOverride();
        for (int i = fromIndex; i <= lastIndex; i++) {
            if (!series.isBarComplete(i)) continue;

            long barTime = series.getStartTime(i);

            // Skip overnight bars when in RTH-override mode
            if (engineRth && !SessionUtils.isWithinRth(instrument, barTime)) continue;

            // Session boundary detection
            if (i == 0) {
                sessionIndex = 0;
                sessionStart = instrument.getStartOfDay(barTime, false);
                // putIfAbsent keeps an already recorded start time; each
                // session stores its first bar's time.
                sessionStartTimes.putIfAbsent(sessionIndex, barTime);
            } else if (SessionUtils.isNewSession(instrument, engineRth, series, i)) {
                sessionIndex++;
                sessionStart = instrument.getStartOfDay(barTime, false);
                sessionStartTimes.putIfAbsent(sessionIndex, barTime);
            }

            // A bar the aggregator has no summary for is passed over, but it still counts as
            // processed.
            BarSummary summary = aggregator.getCompletedBar(i, series);
            if (summary == null) continue;

            // Positive means the largest buy trade was bigger. For example, a 120 ask size against
            // 40 bid gives +80, a buy imbalance. Equal sizes carry no side, so they are skipped.
            int delta = summary.maxAskSize - summary.maxBidSize;
            if (delta == 0) continue;

            double absDelta = Math.abs(delta);

            // Adaptive threshold: collect first 10 bars per session, then
            // compute robust cap and warm up stats before detecting. A session
            // starts from the previous session's stats when those are warm.
            RobustThreshold.SeriesStats warmup = sessionStats.computeIfAbsent(sessionIndex, k -> {
                RobustThreshold.SeriesStats ws = new RobustThreshold.SeriesStats();
                RobustThreshold.SeriesStats prev = sessionStats.get(sessionIndex - 1);
                if (prev != null && prev.active && prev.stats.count >= 10) {
                    ws.stats.initialize(prev.stats.getMean(), prev.stats.getStdDev(), 10);
                    ws.active = true;
                }
                return ws;
            });

            // During warm-up no level is produced. The 10th value triggers a robust cap; all
            // collected values are clipped to it before they seed the statistics, so one huge bar
            // cannot skew the start.
            if (!warmup.active) {
                warmup.values.add(absDelta);
                if (warmup.values.size() >= 10) {
                    double[] arr = new double[warmup.values.size()];
                    for (int k = 0; k < arr.length; k++) arr[k] = warmup.values.get(k);
                    double cap = RobustThreshold.robustThreshold(arr);
                    for (double v : warmup.values) {
                        warmup.stats.add(v > cap ? cap : v);
                    }
                    warmup.values.clear();
                    warmup.active = true;
                }
                continue;
            }

            RobustThreshold.RunningStats s = warmup.stats;

            // The deviation is floored at 1 so a flat series still needs a real jump. For example,
            // mean 50 and deviation 10 give cap 80; an absolute delta of 95 leaves excess 15 and
            // becomes a level.
            double cap = s.getMean() + 3.0 * Math.max(s.getStdDev(), 1.0);
            double excess = absDelta - cap;

            if (excess > 0) {
                // A detected bar feeds the cap, not its own value, into the statistics. Outliers
                // therefore raise the baseline only a little.
                s.add(cap);
            } else {
                s.add(absDelta);
            }

            if (excess > 0) {
                // Snap level to the largest buy trade's price for buys, the largest sell trade's for sells
                double levelPrice = delta >= 0 ? summary.maxAskPrice : summary.maxBidPrice;
                double midPrice = (series.getHigh(i) + series.getLow(i)) / 2.0;
                if (Double.isNaN(levelPrice)) levelPrice = midPrice; // fallback

                boolean isRthBar = SessionUtils.isWithinRth(instrument, barTime);
                // The record's default end is the end of the bar's day. That day is RTH-only when
                // the aggregator is in RTH-override mode.
                long endTime = instrument.getEndOfDay(barTime, engineRth);

                LevelRecord rec = new LevelRecord(barTime, endTime, levelPrice, midPrice,
                        delta >= 0, sessionIndex, isRthBar);
                // Keyed by bar index, so reprocessing a bar after a reset overwrites any earlier
                // record.
                levelRecordsById.put(i, rec);

                // Register the bar as a candidate for its session's top-N selection
                BucketStore target = isRthBar ? rthCandidates : ethCandidates;
                target.add(sessionIndex, i, delta, delta);
            }
        }

        // Set even when every bar in the range was skipped, so the next pass continues after
        // lastIndex.
        lastProcessedIndex = lastIndex;

        // Build figures from top-N per category (rebuild each complete-bar pass)
        {
            Instrument inst = ctx.getInstrument();
            if (inst != null) {
                Settings settings = getSettings();
        int maxRth = clampZones(settings.getInteger("sizeMaxZones", 3));
        int maxEth = clampZones(settings.getInteger("sizeEthMaxZones", 3));
        boolean showRth = settings.getBoolean("sizeShowRthZones", true);
        boolean showEth = settings.getBoolean("sizeShowEthZones", true);
        boolean useTradePrice = settings.getBoolean("sizeUseTradePrice", true);
        // Clamped again on read, so 7.0 becomes 5.0 and 0.2 becomes 0.5.
        float lineWidth = (float) Math.max(0.5, Math.min(5.0, settings.getDouble("sizeLineWidth", 1.5)));
        Color buyColorRaw = pickColor(settings.getColor("sizePositiveColor"), DEFAULT_BUY_COLOR);
        Color sellColorRaw = pickColor(settings.getColor("sizeNegativeColor"), DEFAULT_SELL_COLOR);

        // A color theme from the Tick Engine overrides both configured colors.
        var theme = tickSource != null ? tickSource.getBarColorTheme() : null;
        if (theme != null) {
            buyColorRaw = theme.getPrimaryColor();
            sellColorRaw = theme.getSecondaryColor();
        }

        // Lighter variants for ETH levels.
        Color buyColorEth = ColorUtil.lighten(buyColorRaw, 0.5);
        Color sellColorEth = ColorUtil.lighten(sellColorRaw, 0.5);

        boolean extendSessions = settings.getBoolean("sizeExtendSessions", false);
        boolean ethExtendThroughRth = settings.getBoolean("sizeEthExtendThroughRth", true);
        // The range is forced into order: a start of 3 with an end of 1 becomes 3..3.
        int rangeStart = Math.max(1, settings.getInteger("sizeRangeStartFromEnd", 1));
        int rangeEndInput = settings.getInteger("sizeRangeEndFromEnd", 1);
        int rangeEnd = Math.max(rangeStart, rangeEndInput);

        boolean rthOverride = tickSource != null && tickSource.isEngineRthOverride();
        // Candidates in one session closer than eight ticks to an accepted level are dropped. With
        // a 0.25 tick that gap is 2.0.
        double dist = inst.getTickSize() * 8;

        // Build sorted list of session keys once per update. Used to map a
        // level's sessionIndex to "how many sessions before the last
        // tracked session?" so the range filter can decide whether to extend.
        List<Integer> sessionKeys = new ArrayList<>(sessionStartTimes.keySet());
        Collections.sort(sessionKeys);
        // The count of tracked sessions. The last session sits at position count - 1.
        int lastSessionPos = sessionKeys.size();

        // End of the last tracked session, the target for extended levels.
        long maxForwardEnd = 0L;
        // At least two sessions are required, so the last session has an earlier one to extend
        // from. A value of 0 disables extension below.
        if (extendSessions && lastSessionPos >= 2) {
            Long lastSessionStart = sessionStartTimes.get(sessionKeys.get(lastSessionPos - 1));
            if (lastSessionStart != null) {
                maxForwardEnd = inst.getEndOfDay(lastSessionStart, rthOverride);
            }
        }

        // Select top-N levels per category using selectSignals (min-gap + top-N)
        Set<Integer> activeIds = new HashSet<>();
        if (showRth) collectLevels(activeIds, rthCandidates, maxRth, useTradePrice, dist);
        // In RTH-override mode no ETH levels are drawn, whatever the ETH toggle says.
        if (showEth && !rthOverride) collectLevels(activeIds, ethCandidates, maxEth, useTradePrice, dist);

        // Remove figures no longer active (liveness check against the
        // canonical figure set).
        Set<Figure> currentFigs = currentFigures();
        // Figures no longer selected are removed if still on the chart. Selected entries whose
        // figure has vanished are dropped from the map and re-created below.
        figuresById.entrySet().removeIf(e -> {
            boolean live = currentFigs.contains(e.getValue());
            if (!activeIds.contains(e.getKey())) {
                if (live) removeFigure(e.getValue());
                return true;
            }
            // Evict entries whose figure is no longer on the chart so the
            // loop below adds a fresh figure.
            return !live;
        });

        // Add/update figures
        for (int id : activeIds) {
            LevelRecord rec = levelRecordsById.get(id);
            // A bar id chosen from the candidates may have no record in levelRecordsById; such ids
            // are skipped.
            if (rec == null) continue;

            double price = useTradePrice ? rec.tradePrice : rec.midPrice;
            Color color;
            if (rec.isRthBar)
                color = rec.buyImbalance ? buyColorRaw : sellColorRaw;
            else
                color = rec.buyImbalance ? buyColorEth : sellColorEth;

            long endTime = rec.endTime;

            // ETH levels stop at the next RTH open unless they extend through RTH.
            boolean stopAtRthOpen = !rec.isRthBar && !ethExtendThroughRth;
            // The same day's RTH open cuts the line only when it falls strictly inside the level's
            // span. That happens for a bar before the open.
            if (stopAtRthOpen) {
                long rthOpen = inst.getStartOfDay(rec.startTime, true);
                if (rthOpen > rec.startTime && rthOpen < endTime) {
                    endTime = rthOpen;
                }
            }

            // Levels from sessions inside the selected range extend to the
            // end of the last tracked session.
            if (!stopAtRthOpen && extendSessions && maxForwardEnd > 0 && lastSessionPos >= 2) {
                int idxInSorted = sessionKeys.indexOf(rec.sessionIndex);
                if (idxInSorted >= 0) {
                    // For example, with session keys [0,1,2,3] a level from session 1 is 2
                    // sessions from the end. It extends if the range covers 2. The last session is
                    // 0 from the end and never extends, since rangeStart is at least 1.
                    int sessionsFromEnd = lastSessionPos - 1 - idxInSorted;
                    // Extension only lengthens a line; a record already ending later keeps its own
                    // end.
                    if (sessionsFromEnd >= rangeStart && sessionsFromEnd <= rangeEnd && maxForwardEnd > endTime) {
                        endTime = maxForwardEnd;
                    }
                }
            }

            DashedLineFigure fig = figuresById.get(id);
            // New ids get a figure; existing ones are updated in place. Colour, width and end time
            // can change on a visual settings change without a rebuild.
            if (fig == null) {
                fig = new DashedLineFigure(rec.startTime, endTime, price,
                        color, lineWidth, 5f, 5f, rec.sessionIndex);
                figuresById.put(id, fig);
                addFigure(fig);
            } else {
                fig.update(endTime, price, color, lineWidth, 5f, 5f);
            }
        }
            } // inst != null
        }

        // Commit deferred replay toggle on first pass
        if (replayTracker.isChangePending() && firstPass) {
            replayTracker.commit(ctx.isReplayMode());
        }
    }

    // ============================================================
    // Other callbacks
    // ============================================================

    @Override
    public void onTick(DataContext ctx, Tick tick) {
    }

    @Override
    public void onDataSeriesUpdated(DataContext ctx) {
        if (ctx != null) {
            replayTracker.request(ctx.isReplayMode());
        }
        super.onDataSeriesUpdated(ctx);
    }

    @Override
    public void onSettingsUpdated(DataContext ctx) {
        // Any pending retry is stopped first so it cannot run against the old settings.
        stopRetryTimer();
        SettingChangeKind kind = settingsSnapshot.classifyChange(getSettings());
        boolean isReplay = ctx != null && ctx.isReplayMode();
        // Outside replay, when the stored version string passes isDecimalAtLeastSeven, state is
        // reset and nothing is recalculated in this call.
        if (!isReplay && DecimalParser.isDecimalAtLeastSeven(version)) {
            resetState();
            return;
        }
        // Logic changes invalidate detection, so everything is rebuilt from bar 0. Visual changes
        // keep the records and only redraw the figures.
        if (kind == SettingChangeKind.LOGIC) {
            resetState();
            calculateValues(ctx);
        } else {
            clearFigures();
            calculateValues(ctx);
        }
    }

    @Override
    public void clearState() {
        DataContext ctx = getDataContext();
        if (ctx == null) return;

        boolean pendingBefore = replayTracker.isChangePending();
        // A toggle counts only when no earlier request is pending and the live replay mode differs
        // from the committed one.
        boolean replayToggled = !pendingBefore && ctx.isReplayMode() != replayTracker.isCommitted();
        if (replayToggled) {
            replayTracker.request(ctx.isReplayMode());
        }

        boolean replayContinues = ctx.isReplayMode() && !pendingBefore && !replayToggled;
        if (replayContinues) {
            resetState();
        }

        EnvironmentStatus status = environmentTracker.detectChange(ctx);

        if (!pendingBefore && status != EnvironmentStatus.ENVIRONMENT_CHANGED) {
            stopRetryTimer();
            super.clearState();
            return;
        }
        resetState();
        stopRetryTimer();
        super.clearState();
    }

    @Override
    public void destroy() {
        // Detaching the listener stops the aggregator from calling back into this study after it
        // is destroyed.
        if (tickSource != null) {
            tickSource.removeSettingsListener(onTickSourceChanged);
            tickSource = null;
        }
        clearFigures();
        stopRetryTimer();
        super.destroy();
    }

    // ============================================================
    // Private helpers
    // ============================================================

    /** Remove tracked figures that are still on the chart. */
    private void clearFigures() {
        // Only figures still on the chart are removed, but the map is always emptied, so the next
        // pass adds fresh figures.
        Set<Figure> snap = currentFigures();
        for (var fig : figuresById.values()) {
            if (snap.contains(fig)) removeFigure(fig);
        }
        figuresById.clear();
    }

    /** Snapshot of getFigures() as an IdentityHashMap-backed set. */
    private Set<Figure> currentFigures() {
        Set<Figure> snap = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Figure> figs = getFigures();
        if (figs != null) snap.addAll(figs);
        return snap;
    }

    private void resetState() {
        // Counts every reset, including those from settings changes, mode switches and clearState.
        resetCount++;
        clearFigures();
        removeWaitingFigure();

        rthCandidates.clear();
        ethCandidates.clear();
        levelRecordsById.clear();
        sessionStartTimes.clear();
        sessionStats.clear();
        sessionIndex = -1;
        sessionStart = -1;
        // With lastProcessedIndex at -1 the next calculateValues starts from bar 0 and counts
        // sessions again from 0.
        lastProcessedIndex = -1;
    }

    /** Number of resetState() calls since the counter was last cleared. */
    public int getResetCount() { return resetCount; }

    /** Clear the reset counter. */
    public void clearResetCount() { resetCount = 0; }

    private void removeWaitingFigure() {
        if (waitingFigure != null) {
            removeFigure(waitingFigure);
            waitingFigure = null;
        }
    }

    private void stopRetryTimer() {
        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer = null;
        }
    }

    private static int clampZones(int value) {
        // For example, 0 becomes 1 and 25 becomes 20.
        return Math.min(Math.max(value, 1), 20);
    }

    private static Color pickColor(Color c, Color fallback) {
        return (c != null) ? c : fallback;
    }

    /**
     * Each session is treated on its own: the selector's output is walked in order until maxZones
     * levels are accepted. Across sessions the total can therefore be maxZones times the session
     * count.
     */
    private void collectLevels(Set<Integer> activeIds, BucketStore store,
                               int maxZones, boolean useTradePrice, double dist) {
        var selector = new SignalSelector(0, 60, 0.0);
        for (var entry : store.snapshot().entrySet()) {
            var selected = selector.selectSignals(entry.getValue());
            var activePrices = new ArrayList<Double>();
            for (var signal : selected) {
                if (activePrices.size() >= maxZones) break;
                LevelRecord rec = levelRecordsById.get(signal.barIndex());
                if (rec == null) continue;
                double price = useTradePrice ? rec.tradePrice : rec.midPrice;
                boolean tooClose = false;
                for (double p : activePrices) {
                    // The comparison is strict. With dist 2.0 and an accepted 100.0, a candidate
                    // at 101.5 is dropped, while 102.0 is kept.
                    if (Math.abs(price - p) < dist) { tooClose = true; break; }
                }
                if (!tooClose) {
                    activePrices.add(price);
                    activeIds.add(signal.barIndex());
                }
            }
        }
    }

    // ============================================================
    // Inner classes
    // ============================================================

    private static final class LevelRecord {
        /**
         * One detected level: its bar start time, its default end at the end of the day, both
         * candidate prices, the side, the session index and the RTH flag. It is fixed once
         * created.
         */
        final long startTime;
        final long endTime;
        final double tradePrice;
        final double midPrice;
        final boolean buyImbalance;
        final int sessionIndex;
        final boolean isRthBar;

        LevelRecord(long startTime, long endTime, double tradePrice,
                    double midPrice, boolean buyImbalance, int sessionIndex,
                    boolean isRthBar) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.tradePrice = tradePrice;
            this.midPrice = midPrice;
            this.buyImbalance = buyImbalance;
            this.sessionIndex = sessionIndex;
            this.isRthBar = isRthBar;
        }
    }

}
