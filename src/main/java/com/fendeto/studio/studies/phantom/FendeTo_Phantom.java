/*
 * Chart overlay that, once the shared tick engine for this instrument and bar size is ready, feeds
 * each completed bar's high, low, delta and tick count to an EscapeTracker and draws the selected
 * markers through FigureSync. calculateValues is incremental: it resumes after the tracker's last
 * bar, and only resetState forces a rebuild from bar 0. While the engine is missing or not ready,
 * a one-shot Swing timer retries up to ten times, half a second apart, and a waiting figure
 * appears after the tenth. Settings edits, engine setting changes, replay toggles and environment
 * changes decide whether markers are only redrawn or all state is reset.
 */
package com.fendeto.studio.studies.phantom;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.EnabledDependency;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.awt.Color;
import java.util.Set;

import javax.swing.Timer;

import com.fendeto.studio.tick_engine.BarSummary;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import unnamed.ColorUtil;
import unnamed.DecimalParser;
import unnamed.DeferredToggle;
import unnamed.EnvironmentStatus;
import unnamed.EnvironmentTracker;
import unnamed.AboutSettings;
import unnamed.PhantomSettings;
import unnamed.SessionUtils;
import unnamed.SettingChangeKind;
import unnamed.SettingsSnapshot;
import unnamed.WaitingFigure;

@StudyHeader(namespace = "FendeTo", id = "FendeTo_Phantom", name = "FendeTo Phantom",
		desc = "Highlights moments where price pushed beyond its recent range but lacked the order flow to back it up. Requires FendeTo Tick Engine on chart.",
		menu = "FendeTo", overlay = true, requiresVolume = true, requiresBarUpdates = true)
public class FendeTo_Phantom extends Study
{
	// Default marker colors
	private static final Color defaultUpperColor = new Color(0xFF, 0x99, 0x00);
	private static final Color defaultLowerColor = new Color(0x3D, 0xA5, 0xFF);

	/**
	 * Counts failed engine lookups. It is set back to 0 once the engine is ready.
	 */
	private int retryCount;
	private Timer retryTimer;
	private WaitingFigure waitingFigure;
	private TickBarAggregator tickEngine;
	/**
	 * Last seen RTH-override state of the engine. A change alters which bars are fed and where
	 * sessions split.
	 */
	private boolean engineRthOverride = false;

	/**
	 * Runs when the tick engine reports a settings change. An RTH-override flip needs a full reset
	 * and recalculation. Any other change only reselects and restyles the markers.
	 */
	private final Runnable engineListener = () -> {
		DataContext ctx = getDataContext();
		if (ctx == null) return;
		boolean rthCurrent = tickEngine != null && tickEngine.isEngineRthOverride();
		if (rthCurrent != engineRthOverride)
		{
			engineRthOverride = rthCurrent;
			resetState();
			calculateValues(ctx);
		}
		else
		{
			updateMarkers();
		}
	};

	/**
	 * classifyChange is also called in onLoad, before any user edit is classified.
	 */
	private final SettingsSnapshot escapeSettings = new SettingsSnapshot(
			PhantomSettings.legSettingKeys, PhantomSettings.markerSettingKeys);
	private final EnvironmentTracker environmentChecker = new EnvironmentTracker();
	/**
	 * Holds a requested replay-mode state until calculateValues commits it on the first
	 * calculation after a reset.
	 */
	private final DeferredToggle replayTracker = new DeferredToggle();
	private final EscapeTracker tracker = new EscapeTracker();
	private final FigureSync figureManager = new FigureSync(
			this::addFigure, this::removeFigure, this::getFigures);
	private String version;
	/**
	 * Incremented by every resetState call. It is read and cleared through the two public
	 * accessors below.
	 */
	private int resetCount = 0;

	@Override
	public void initialize(Defaults defaults)
	{
		SettingsDescriptor sd = new SettingsDescriptor();

		SettingTab genTab = new SettingTab("General");

		SettingGroup rthGroup = new SettingGroup("Regular Trading Hours Markers");
		rthGroup.addRow(new BooleanDescriptor("showRthMarkers", "Show RTH Markers", true));
		rthGroup.addRow(new IntegerDescriptor("maxMarkers", "Max RTH Markers per Session", 5, 1, 20, 1));
		rthGroup.addRow(new ColorDescriptor("upperEscapeColor", "RTH Upper Marker Color", defaultUpperColor));
		rthGroup.addRow(new ColorDescriptor("lowerEscapeColor", "RTH Lower Marker Color", defaultLowerColor));
		genTab.addGroup(rthGroup);

		SettingGroup ethGroup = new SettingGroup("Overnight (ETH) Markers");
		ethGroup.addRow(new BooleanDescriptor("showEthMarkers", "Show ETH Markers", true));
		ethGroup.addRow(new IntegerDescriptor("ethMaxMarkers", "Max ETH Markers per Session", 5, 1, 20, 1));
		genTab.addGroup(ethGroup);

		SettingGroup startGroup = new SettingGroup("Display");
		startGroup.addRow(new IntegerDescriptor("markerOpacity", "Marker Opacity (%)", 20, 5, 100, 5));
		genTab.addGroup(startGroup);

		sd.addTab(genTab);

		SettingTab advTab = new SettingTab("Advanced");

		SettingGroup selGroup = new SettingGroup("Marker Selection");
		selGroup.addRow(new IntegerDescriptor("minSpacingMinutes", "Min Spacing (minutes)", 15, 0, 120, 5));
		advTab.addGroup(selGroup);

		SettingGroup detGroup = new SettingGroup("Detection");
		detGroup.addRow(new IntegerDescriptor("maxBarsPerLeg", "Max Bars per Leg", 30, 5, 200, 1));
		advTab.addGroup(detGroup);

		SettingGroup appGroup = new SettingGroup("Bubble Appearance");
		appGroup.addRow(new BooleanDescriptor("dynamicSizing", "Dynamic Bubble Sizing", true));
		appGroup.addRow(new IntegerDescriptor("fixedDotSize", "Fixed Bubble Size (px)", 11, 1, 40, 1));
		appGroup.addRow(new IntegerDescriptor("minDotSize", "Min Bubble Size (px)", 20, 1, 40, 1));
		appGroup.addRow(new IntegerDescriptor("dotOffset", "Bubble Offset (px)", 2, 0, 20, 1));
		advTab.addGroup(appGroup);

		sd.addTab(advTab);

		// Fixed size is enabled only when dynamic sizing is off, and min size only when it is on.
		sd.addDependency(new EnabledDependency(false, "dynamicSizing", "fixedDotSize"));
		sd.addDependency(new EnabledDependency("dynamicSizing", "minDotSize"));

		AboutSettings.addAboutTab(sd, "FendeTo Phantom");

		sd.addQuickSettings("showRthMarkers", "maxMarkers", "upperEscapeColor", "lowerEscapeColor",
				"showEthMarkers", "ethMaxMarkers", "markerOpacity",
				"dynamicSizing", "fixedDotSize", "minDotSize", "dotOffset");

		setSettingsDescriptor(sd);
	}

	@Override
	public void onLoad(Defaults defaults)
	{
		super.onLoad(defaults);
		AboutSettings.setAboutVersion(getSettings(), "FendeTo Phantom");
		escapeSettings.classifyChange(getSettings());
		// version keeps its earlier value, possibly null, when defaults carry none.
		if (defaults != null && defaults.getVersion() != null)
			version = defaults.getVersion();
	}

	@Override
	protected void calculateValues(DataContext ctx)
	{
		var series = ctx.getDataSeries();
		var instrument = ctx.getInstrument();
		if (series == null || instrument == null) return;

		// A negative last bar means the tracker was reset, so this pass starts at bar 0.
		boolean firstCalc = tracker.getLastBar() < 0;

		var barSize = ctx.getChartBarSize();
		// The engine is looked up on each call, so a replacement engine for the same instrument
		// and bar size is picked up.
		var engine = TickStateRegistry.lookup(instrument, barSize);

		if (engine == null || !engine.isReady())
		{
			// An engine that reports an error gets no waiting figure and no new retry.
			if (engine != null && engine.getErrorMessage() != null)
			{
				removeWaitingFigure();
				return;
			}
			// After ten retries the waiting figure is added once, anchored at the last bar's start
			// time, or at 0 for an empty series.
			if (retryCount >= 10 && waitingFigure == null)
			{
				long anchorTime = series.size() > 0 ? series.getStartTime(series.size() - 1) : 0;
				waitingFigure = new WaitingFigure(anchorTime);
				addFigure(waitingFigure);
			}
			// Any pending timer is stopped first so at most one retry is queued. Retry counts 1 to
			// 10 give ten attempts 500 ms apart, each calling calculateValues again on the Swing
			// event thread.
			stopRetryTimer();
			if (retryCount < 10)
			{
				retryCount++;
				retryTimer = new Timer(500, evt -> {
					retryTimer = null;
					DataContext currentCtx = getDataContext();
					if (currentCtx != null) calculateValues(currentCtx);
				});
				retryTimer.setRepeats(false);
				retryTimer.start();
			}
			return;
		}

		removeWaitingFigure();
		retryCount = 0;

		// The listener moves from the old engine to the new one so only the current engine
		// triggers recalculation, and the override state is read fresh.
		if (engine != tickEngine) {
			if (tickEngine != null) tickEngine.removeSettingsListener(engineListener);
			tickEngine = engine;
			engine.addSettingsListener(engineListener);
			engineRthOverride = engine.isEngineRthOverride();
		}

		int totalBars = series.size();
		if (totalBars == 0) return;
		int latestIndex = totalBars - 1;
		// The live bar is left out. A series holding one incomplete bar gives lastComplete -1, and
		// nothing runs.
		int lastComplete = series.isBarComplete(latestIndex) ? latestIndex : latestIndex - 1;
		if (lastComplete < 0) return;

		double tickSize = instrument.getTickSize();
		tracker.setMaxLegBars(PhantomSettings.parseMaxBars(getSettings().getSetting("maxBarsPerLeg")));

		// Continue from the bar after the last processed one.
		int calcStart = tracker.getLastBar() + 1;
		// After a reset getLastBar is -1, so calcStart is already 0.
		if (calcStart < 0) calcStart = 0;

		// Read once per pass so every bar in this pass uses the same session filter.
		boolean rthOverride = engine != null && engine.isEngineRthOverride();

		for (int i = calcStart; i <= lastComplete; i++)
		{
			if (!series.isBarComplete(i)) continue;

			long barStart = series.getStartTime(i);

			// With the override on, bars outside RTH are never passed to the tracker.
			if (rthOverride && !SessionUtils.isWithinRth(instrument, barStart))
				continue;

			boolean isNewSession = (i == 0) || SessionUtils.isNewSession(instrument, rthOverride, series, i);

			int ESC_ALPHA2 = 1;

			// A missing summary counts as zero volume, so recordBar does not seed or move the
			// levels for that bar.
			BarSummary bar = engine.getCompletedBar(i, series);
			double barDelta = bar != null ? bar.totalDelta : 0;
			int barVolume = bar != null ? bar.tickCount : 0;

			boolean inRth = SessionUtils.isWithinRth(instrument, barStart);
			tracker.recordBar(i, series.getHigh(i), series.getLow(i), tickSize,
					isNewSession, ESC_ALPHA2, barStart, series.getEndTime(i), barDelta, barVolume, inRth);
		}

		// lastBar also moves past skipped bars, so the next pass starts after the latest complete
		// bar.
		tracker.setLastBar(lastComplete);

		// Markers are reselected on every pass, even when no new bar was recorded.
		updateMarkers();

		// Check deferred replay toggle — commit pending change on first calc after toggle
		if (replayTracker.isChangePending() && firstCalc)
		{
			replayTracker.commit(ctx.isReplayMode());
		}
	}

	@Override
	public void onTick(DataContext ctx, Tick tick)
	{
	}

	@Override
	public void onDataSeriesUpdated(DataContext ctx)
	{
		// The replay state is only requested here; calculateValues commits it.
		if (ctx != null)
			replayTracker.request(ctx.isReplayMode());

		super.onDataSeriesUpdated(ctx);
	}

	/**
	 * Called when a setting is changed by the user.
	 * - Outside replay, when the version check passes: reset state only.
	 * - LOGIC changes: reset state and recalculate.
	 * - Other changes: clear figures and recalculate.
	 */
	@Override
	public void onSettingsUpdated(DataContext ctx)
	{
		// The retry timer is stopped first so a queued retry cannot run between a reset and the
		// recalculation below.
		stopRetryTimer();
		var kind = escapeSettings.classifyChange(getSettings());
		boolean replay = ctx != null && ctx.isReplayMode();

		if (!replay && DecimalParser.isDecimalAtLeastSeven(version))
		{
			resetState();
			return;
		}

		if (kind == SettingChangeKind.LOGIC)
		{
			resetState();
			calculateValues(ctx);
		}
		else
		{
			// Tracker levels and markers are kept here. Figures are dropped and the scanner index
			// is reset, so the recalculation reselects and restyles without feeding bars again.
			figureManager.clearAll();
			tracker.resetPruning();
			calculateValues(ctx);
		}
	}

	@Override
	public void clearState()
	{
		DataContext ctx = getDataContext();
		if (ctx == null) return;

		boolean wasPending = replayTracker.isChangePending();
		// True only when no toggle was pending and the current replay mode differs from the
		// committed one. The request is then recorded for the next calculation.
		boolean changePending = !wasPending
				&& ctx.isReplayMode() != replayTracker.isCommitted();
		if (changePending)
			replayTracker.request(ctx.isReplayMode());

		// In replay mode, with no toggle pending on entry and none just requested, tracker state
		// is reset.
		if ((!changePending && ctx.isReplayMode() && !wasPending && !changePending)) { resetState(); }

		EnvironmentStatus env = environmentChecker.detectChange(ctx);

		// With no toggle pending on entry and no environment change, tracker state is kept and
		// only the base class state is cleared. Otherwise everything is reset.
		if (!wasPending && env != EnvironmentStatus.ENVIRONMENT_CHANGED)
		{
			stopRetryTimer();
			super.clearState();
			return;
		}

		resetState();
		stopRetryTimer();
		super.clearState();
	}

	@Override
	public void destroy()
	{
		// The listener is removed first so the engine cannot call back into a destroyed study.
		if (tickEngine != null) { tickEngine.removeSettingsListener(engineListener); tickEngine = null; }
		resetState();
		stopRetryTimer();
		super.destroy();
	}

	private Set<Integer> updateMarkers()
	{
		// Each value is clamped to its descriptor range, so stored out-of-range values cannot
		// produce invalid sizes or alpha.
		int rthMaxSetting = clampMarkers(getSettings().getInteger("maxMarkers", 5));
		int ethMaxSetting = clampMarkers(getSettings().getInteger("ethMaxMarkers", 5));
		boolean showRth = getSettings().getBoolean("showRthMarkers", true);
		boolean showEth = getSettings().getBoolean("showEthMarkers", true);
		// Minutes to milliseconds: 15 gives 900000.
		long minSpacingMs = Math.max(0, getSettings().getInteger("minSpacingMinutes", 15)) * 60_000L;
		int clampedOpacity = Math.min(100, Math.max(5, getSettings().getInteger("markerOpacity", 20)));
		// Percent to 8-bit alpha, truncated: 20% gives 51 and 5% gives 12.
		int alpha = (int) (clampedOpacity / 100.0 * 255);
		boolean dynamic = getSettings().getBoolean("dynamicSizing", true);
		int fixedSize = Math.max(1, Math.min(40, getSettings().getInteger("fixedDotSize", 11)));
		int minSize = Math.max(1, Math.min(40, getSettings().getInteger("minDotSize", 20)));
		int dotOffset = Math.max(0, Math.min(20, getSettings().getInteger("dotOffset", 2)));

		// When the engine has a bar colour theme, its secondary colour replaces the upper setting
		// and its primary colour replaces the lower one.
		var colorTheme = tickEngine != null ? tickEngine.getBarColorTheme() : null;
		Color baseUpper = getSettings().getColor("upperEscapeColor", defaultUpperColor);
		Color baseLower = getSettings().getColor("lowerEscapeColor", defaultLowerColor);
		Color upperBase = colorTheme != null ? colorTheme.getSecondaryColor() : baseUpper;
		Color lowerBase = colorTheme != null ? colorTheme.getPrimaryColor() : baseLower;

		Color upperTinted = new Color(upperBase.getRed(), upperBase.getGreen(), upperBase.getBlue(), alpha);
		Color lowerTinted = new Color(lowerBase.getRed(), lowerBase.getGreen(), lowerBase.getBlue(), alpha);

		// The lightened colours get the same alpha as the tinted ones, and all four go into the
		// style.
		Color upperBeyond = ColorUtil.lighten(upperBase, 0.5);
		Color lowerBeyond = ColorUtil.lighten(lowerBase, 0.5);
		upperBeyond = new Color(upperBeyond.getRed(), upperBeyond.getGreen(), upperBeyond.getBlue(), alpha);
		lowerBeyond = new Color(lowerBeyond.getRed(), lowerBeyond.getGreen(), lowerBeyond.getBlue(), alpha);

		// Selection must run before the figure sync, because computeMarkers refills the markers
		// and counts that the sync reads.
		Set<Integer> selectedBars = tracker.computeMarkers(rthMaxSetting, ethMaxSetting, showRth, showEth, minSpacingMs);

		figureManager.update(selectedBars, tracker.getMarkers(), tracker.getMarkerCounts(),
				new FigureSync.Style(upperTinted, lowerTinted,
						upperBeyond, lowerBeyond,
						dynamic, fixedSize, minSize, dotOffset));

		return selectedBars;
	}

	private static int clampMarkers(int val)
	{
		return Math.min(Math.max(val, 1), 20);
	}

	private void resetState()
	{
		// Figures, the waiting figure and all tracker state are dropped, so the next
		// calculateValues starts from bar 0.
		resetCount++;
		figureManager.clearAll();
		removeWaitingFigure();
		tracker.reset();
	}

	public int getResetCount() { return resetCount; }

	public void clearResetCount() { resetCount = 0; }

	private void removeWaitingFigure()
	{
		if (waitingFigure != null)
		{
			removeFigure(waitingFigure);
			waitingFigure = null;
		}
	}

	private void stopRetryTimer()
	{
		if (retryTimer != null)
		{
			retryTimer.stop();
			retryTimer = null;
		}
	}

}
