/*
 * Holds all per-study calculation state: running total history, per-bar color metrics, per-session
 * last deviations, signal stores and renderers. calculate and onTick go to CalcProcessor and
 * CandleColorer, which read and write these package-private fields. invalidate wipes everything
 * through clearMetrics, including the processor's replay anchor, so the next calculate restarts at
 * bar 0. reapplyVisuals instead repaints overlays from the cached metrics and signals without
 * recomputing.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.study.Study;

public final class DeltaFlowState {
  final Study study;
  final FigureHost figureHost;
  /**
   * Maps a bar index to the running total after that bar; read back for the moving average and
   * standard deviation, and cleared on a session change and by clearMetrics.
   */
  final java.util.Map<Integer,Double> runningTotalByBar = new java.util.HashMap<>();
  // Per-bar metrics for coloring
  public static final class BarMetric {
    final boolean up; final double magnitude;
    BarMetric(boolean up, double magnitude){ this.up=up; this.magnitude=magnitude; }
  }
  final java.util.Map<Integer,BarMetric> barMetrics = new java.util.HashMap<>();
  final SessionUtils.SessionCounter sessionCounter = new SessionUtils.SessionCounter();

  /**
   * Rounded deviation of the last processed bar in each session, compared against the next bar to
   * detect sign flips.
   */
  final java.util.Map<Integer,Double> lastDevBySession = new java.util.HashMap<>();
  final BucketStore zoneSignals = new BucketStore();
  final BucketStore flipSignals = new BucketStore();
  final BucketStore exhaustionSignals = new BucketStore();
  private final java.util.Map<Integer, SignalState> signalStates = new java.util.HashMap<>();

  // Renderers grouped for quick resets.
  final ZoneRenderer zoneRenderer;
  final FlipMarkers flipRenderer;
  final ExhaustionMarkers exhaustionRenderer;
  private final ChartRenderer painter;

  final boolean enabled;
  final DeferredToggle replayToggle = new DeferredToggle();
  private final SettingsSnapshot settingsSnapshot;
  private final CalcProcessor calcProcessor = new CalcProcessor(this);
  private final CandleColorer candleColorer = new CandleColorer(this);
  private long lastCalcMillis = Long.MIN_VALUE;
  final RthOverrideWatcher rthOverrideWatcher = new RthOverrideWatcher(this);
  private final CounterState paintCache = new CounterState();

  public DeltaFlowState(com.fendeto.studio.studies.deltaflow.FendeTo_Delta_Flow study){
    this((Study)study, true);
  }

  private DeltaFlowState(Study study, boolean initialReplay){
    this.study = study;
    // The study must also implement FigureHost, or this cast throws ClassCastException.
    this.figureHost = (FigureHost) study;
    this.zoneRenderer = new ZoneRenderer(figureHost);
    this.flipRenderer = new FlipMarkers(figureHost);
    this.exhaustionRenderer = new ExhaustionMarkers(figureHost);
    this.painter = new ChartRenderer(zoneRenderer, flipRenderer, exhaustionRenderer);
    settingsSnapshot = new SettingsSnapshot(
        CandleSettingKeys.logicSettingKeys,
        CandleSettingKeys.visualSettingKeys
    );
    this.enabled = true;
  }

  public DeferredToggle getReplayToggle(){ return replayToggle; }

  // Initialize study-level behavior.
  public void applyDefaults(Defaults defaults){
    var settings = study.getSettings();
    // The classification result is discarded here; the call only runs the current settings through
    // the snapshot.
    if (settings != null) {
      settingsSnapshot.classifyChange(settings);
    }

    // The version stays at its initial value unless defaults supply one; isCompatible checks it.
    if (defaults != null && defaults.getVersion() != null) {
      version = defaults.getVersion();
    }
   }

   private String version = "";
   public boolean isCompatible() {
      return DecimalParser.isDecimalAtLeastSeven(version);
   }

  public SettingChangeKind classifyChange(Settings settings){
    return settingsSnapshot.classifyChange(settings);
  }

  /**
   * Invalidates at most once per distinct millisecond: two calls at the same currentTimeMillis
   * value clear the state once. lastCalcMillis is set after invalidate because clearMetrics resets
   * it to Long.MIN_VALUE.
   */
  public void refreshThrottled(){
    long now = System.currentTimeMillis();
    if (lastCalcMillis != Long.MIN_VALUE && now == lastCalcMillis) {
      return;
    }
    invalidate();
    lastCalcMillis = now;
  }

  // Data lifecycle
  public void calculate(DataContext ctx) {
    calcProcessor.process(ctx);
  }
  
  public void onTick(DataContext ctx, Tick tick){
    candleColorer.colorCandles(ctx, tick);
  }

  public void resetAll(){
    rthOverrideWatcher.setEngine(null);
    clearMetrics();
  }

  private int calcCount = 0;

  /**
   * Returns the period unchanged; CalcProcessor calls it for every bar with the clamped setting.
   */
  protected int resolvePeriod(Settings s, final int period) { return period; }
  // Styling hook; currently has no effect.
  protected void applyStyle(Settings s, final double deviation, final boolean legCond) { }

  double runningTotal = 0.0;
  double lastRunningTotal = 0.0;
  /**
   * -1 means nothing processed yet, so CalcProcessor starts at lastBarIndex + 1 = 0.
   */
  int lastBarIndex = -1;

  static double computeBarValue(DataSeries series, int index, double barDelta, boolean iqboost) {
    return VolumeDeltaBlender.blendVolumeDelta(series, index, barDelta, iqboost);
  }

  /**
   * Resets every store, renderer and counter, and sets lastBarIndex back to -1, so the next
   * calculate rebuilds all bars and base candle colors from scratch.
   */
  private void clearMetrics(){
    DebugLog.logLine();
    runningTotalByBar.clear();
    lastDevBySession.clear();
    sessionCounter.reset();
    barMetrics.clear();
    zoneSignals.clear();
    flipSignals.clear();
    exhaustionSignals.clear();
    signalStates.clear();
    zoneRenderer.clear();
    flipRenderer.clear();
    exhaustionRenderer.clear();
    runningTotal = 0.0;
    lastRunningTotal = 0.0;
    lastBarIndex = -1;
    candleColorer.reset();
    calcProcessor.reset();
    lastCalcMillis = Long.MIN_VALUE;
    paintCache.reset();
  }

  public void invalidate(){ calcCount++; clearMetrics(); }
  public void reapplyVisuals(DataContext ctx){
    DebugLog.logLine();
    com.motivewave.platform.sdk.common.Settings s = study.getSettings();
    // Clear all overlays but keep cached bar metrics.
    painter.resetAll();
    // Rebuild price-level coloring and markers from cached metrics without recalculating OHLC.
    figureHost.beginFigureUpdate();
    // Painting sits between begin and end, and the finally makes endFigureUpdate run even if
    // painting throws; the redraw request follows once the update is closed.
    try {
      painter.paintCandles(ctx, s, barMetrics, zoneSignals, flipSignals, exhaustionSignals, sessionCounter);
    } finally {
      figureHost.endFigureUpdate();
    }
    figureHost.notifyChartRedraw();
  }

  /**
   * Per-key streak state that SignalStreakTracker reads and updates along with the exhaustion
   * store.
   */
  static final class SignalState {
    boolean wasHot;
    boolean isActive;
    int hotCount;
    int cooldown;
    double level;
    boolean positive;
  }

  /**
   * When CalcProcessor builds it from settings, hotBars is at least 1 and cooldownBars at least 0.
   */
  static final class ExhaustionParams {
    final int hotBars;
    final int cooldownBars;

    ExhaustionParams(int hotBars, int cooldownBars) {
      this.hotBars = hotBars;
      this.cooldownBars = cooldownBars;
    }
  }

  /**
   * value is the rounded deviation, strength its ratio to the exhaustion threshold, and legCond
   * whether the leg threshold was cleared by at least 1.
   */
  final void addExhaustionMarker(int sessionIdx, int barIndex, double value, double strength, boolean legCond, ExhaustionParams params) {
    SignalStreakTracker.processSignal(signalStates, exhaustionSignals, sessionIdx, barIndex, value, strength, legCond, params);
  }
}
