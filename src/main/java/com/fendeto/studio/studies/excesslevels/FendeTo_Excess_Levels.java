package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import unnamed.AboutSettings;
import unnamed.DecimalParser;
import unnamed.DeferredToggle;
import unnamed.EnvironmentStatus;
import unnamed.EnvironmentTracker;
import unnamed.SettingChangeKind;
import unnamed.SettingsSnapshot;

/**
 * FendeTo Excess Levels - shows the prices at which one side kept paying up and could not get further.
 * Reads completed bar results from the shared Tick Engine; on a chart without it the study stays inactive.
 * Thin façade; logic in sibling classes.
 */
@StudyHeader(
    namespace = "FendeTo",
    id = "FendeTo_Excess_Levels",
    name = "FendeTo Excess Levels",
    desc = "Shades the prices where one side kept paying up and could not get through — see where aggression arrived and got absorbed. Requires FendeTo Tick Engine on chart.",
    menu = "FendeTo",
    overlay = true,
    requiresVolume = true,
    requiresBarUpdates = true
)
public class FendeTo_Excess_Levels extends Study
{
    /**
     * Keys split prints from zone settings; classifyChange compares against the last snapshot
     * taken.
     */
    private final SettingsSnapshot settingsSnapshot = new SettingsSnapshot(ExcessLevelsSettings.PRINT_SETTING_KEYS, ExcessLevelsSettings.ZONE_SETTING_KEYS);
    private final EnvironmentTracker environmentTracker = new EnvironmentTracker();
    private final DeferredToggle replayTracker = new DeferredToggle();
    private final LevelSyncer levelFigures = new LevelSyncer(this::addFigure, this::removeFigure, this::getFigures);
    private final StatusLabel statusLabel = new StatusLabel(this::addFigure, this::removeFigure, this::getFigures);
    private final EngineBinder engineBinder = new EngineBinder(this::onEngineSettingsChanged, this::addFigure, this::removeFigure, this::recalculate);
    private ExcessLevelResult levels;
    private int stepCount;
    private int resetCount = 0;
    private String version;

    @Override
    public void initialize(Defaults defaults)
    {
        var sd = createSD();
        ExcessLevelsSettings.describe(sd);

        createRD();
    }

    @Override
    public void onLoad(Defaults defaults)
    {
        super.onLoad(defaults);
        AboutSettings.setAboutVersion(getSettings(), "FendeTo Excess Levels");
        // Seeds the snapshot with the loaded settings, so the first onSettingsUpdated is
        // classified against them.
        settingsSnapshot.classifyChange(getSettings());
        if (defaults != null && defaults.getVersion() != null) version = defaults.getVersion();
    }

    @Override
    public void onDataSeriesUpdated(DataContext context)
    {
        // Only records the requested mode; calculateValues commits it after a full rebuild.
        if (context != null) replayTracker.request(context.isReplayMode());
        super.onDataSeriesUpdated(context);
    }

    @Override
    public void clearState()
    {
        var context = getDataContext();
        if (context == null) return;

        boolean commitPending = replayTracker.isChangePending();
        // With nothing pending, a mismatch between the context and the committed mode is
        // registered as a new request.
        boolean liveGoingReplay = !commitPending && context.isReplayMode() != replayTracker.isCommitted();
        if (liveGoingReplay)
        {
            replayTracker.request(context.isReplayMode());
        }

        // Live to replay: per-bar state from the live session is stale against the rebuilt series - clear it
        // before the host recalculates.
        if (context.isReplayMode() && !commitPending && !liveGoingReplay)
        {
            reset();
        }

        var env = environmentTracker.detectChange(context);
        // A pending commit or a changed environment forces a full rebuild. Both reset branches can
        // run in one call, and each counts toward resetCount.
        if (commitPending || env == EnvironmentStatus.ENVIRONMENT_CHANGED)
        {
            reset();
        }

        // Stops a pending retry before the host clears state, so a timer can't recalculate against
        // it.
        engineBinder.cancelRetry();
        super.clearState();
    }

    @Override
    public void onSettingsUpdated(DataContext context)
    {
        // A pending retry is dropped; the recalculation that follows acquires the engine again.
        engineBinder.cancelRetry();

        var kind = settingsSnapshot.classifyChange(getSettings());

        boolean replay = context != null && context.isReplayMode();

        // Logic change: clear cumulative state
        if (kind == SettingChangeKind.LOGIC)
        {
            reset();
        }

        // Outside replay on platform version 7 or later only drop the drawn levels; otherwise drop them and
        // recompute here.
        if (!replay && DecimalParser.isDecimalAtLeastSeven(version))
        {
            levelFigures.clearLevels();
            return;
        }
        levelFigures.clearLevels();
        if (context != null) calculateValues(context);
    }

    @Override
    public void destroy()
    {
        engineBinder.detach();
        levelFigures.clearLevels();
        statusLabel.clear();
        super.destroy();
    }

    protected synchronized void calculateValues(DataContext context)
    {
        var series = context.getDataSeries();
        var instrument = context.getInstrument();
        // Returns without touching the status label or drawn levels.
        if (series == null || instrument == null) return;
        var settings = ExcessLevelsSettings.SettingsValues.of(getSettings());

        // Advisory for symbols without a calibration (null when the symbol is calibrated)
        statusLabel.setSubtext(Calibrations.uncalibratedMessage(instrument));

        var eng = engineBinder.acquireEngine(instrument, context.getChartBarSize(), series);
        if (eng == null)
        {
            // Only the main line is cleared; the calibration subtext stays visible.
            statusLabel.setText(null);
            statusLabel.refresh();
            return;  // acquireEngine retries and shows the waiting figure
        }

        int total = series.size();
        // Calculate over completed bars only: if the last bar isn't complete yet, compute over the bars before it.
        if (total > 0 && !series.isBarComplete(total - 1)) total--;
        final int MIN_COMPLETED_BARS = 20;
        // The message clamps total at 0 for display.
        if (total < MIN_COMPLETED_BARS)
        {
            statusLabel.setText("Excess Levels: needs " + MIN_COMPLETED_BARS + " completed bars, chart has "
                + Math.max(0, total) + " - load more history");
            statusLabel.refresh();
            return;
        }
        statusLabel.setText(null);
        statusLabel.refresh();

        boolean engineRth = engineBinder.isEngineRthOverride();

        // Rebuild only on the first pass or when the input bars, settings or engine flag changed.
        boolean starting = levels == null;
        if (levels == null
            || !ExcessLevelResult.isCurrentFor(levels, total, settings, engineRth, series))
            levels = ExcessLevelResult.build(series, instrument, eng, total, settings, engineRth);

        // Select with the current settings.
        var selected = LevelSelector.selectLevels(levels.levels, levels.seriesData.startTimes,
            levels.seriesData.dayIndex, 0.0, 1, settings.minSpacingMillis, settings.maxPerSession,
            settings.maxEthPerSession);
        var colors = engineBinder.colorsFor(settings);
        levelFigures.updateLevels(selected, settings, colors, levels.seriesData.startTimes,
            levels.seriesData.dayIndex, instrument, total, engineRth);

        // The replay mode is committed only after a from-scratch rebuild. Until then, clearState
        // sees the change as pending and keeps resetting.
        if (replayTracker.isChangePending() && starting) replayTracker.commit(context.isReplayMode());

        notifyRedraw();
    }

    private void onEngineSettingsChanged(boolean rthOnlyChanged)
    {
        // Engine settings changed: reset cumulative state when the RTH filter changed, else only drop the drawn levels; then recompute
        if (rthOnlyChanged) reset(); else levelFigures.clearLevels();
        recalculate();
    }

    private void recalculate()
    {
        var context = getDataContext();
        if (context != null) calculateValues(context);
    }

    private void reset()
    {
        // Counts every reset, including repeats in one clearState call; the test hooks read it.
        resetCount++;
        levelFigures.clearLevels();
        // Null levels force a full ExcessLevelResult.build on the next calculation.
        levels = null;
        stepCount = 0;
    }

    // Test hooks for reset behavior.
    public int getResetCount() { return resetCount; }
    public void clearResetCount() { resetCount = 0; }
}
