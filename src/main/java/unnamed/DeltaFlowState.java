package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.study.Study;

public final class DeltaFlowState {
  final Study study;
  final FigureHost flowStudy;
  final java.util.Map<Integer,Double> runningTotalByBar = new java.util.HashMap<>();
  // Per-bar metrics for coloring
  public static final class BarMetric {
    final boolean up; final double magnitude;
    BarMetric(boolean up, double magnitude){ this.up=up; this.magnitude=magnitude; }
  }
  final java.util.Map<Integer,BarMetric> barMetrics = new java.util.HashMap<>();
  final SessionUtils.SessionCounter aggregator = new SessionUtils.SessionCounter();

  final java.util.Map<Integer,Double> lastValueByKey = new java.util.HashMap<>();
  final BucketStore longMarkers = new BucketStore();
  final BucketStore shortMarkers = new BucketStore();
  final BucketStore exhaustionMarkers = new BucketStore();
  private final java.util.Map<Integer, SignalState> signalStates = new java.util.HashMap<>();

  // Renderers grouped for quick resets.
  final ZoneRenderer priceRenderer;
  final FlipMarkers volumeRenderer;
  final ExhaustionMarkers deltaRenderer;
  private final ChartRenderer painter;

  final boolean enabled;
  final DeferredToggle stateStore = new DeferredToggle();
  private final SettingsSnapshot settingsBinder;
  private final CalcProcessor calcProcessor = new CalcProcessor(this);
  private final CandleColorer tickProcessor = new CandleColorer(this);
  private long lastCalcMillis = Long.MIN_VALUE;
  final RthOverrideWatcher resetManager = new RthOverrideWatcher(this);
  private final CounterState paintCache = new CounterState();

  public DeltaFlowState(com.fendeto.studio.studies.deltaflow.FendeTo_Delta_Flow study){
    this((Study)study, true);
  }

  private DeltaFlowState(Study study, boolean initialReplay){
    this.study = study;
    this.flowStudy = (FigureHost) study;
    this.priceRenderer = new ZoneRenderer(flowStudy);
    this.volumeRenderer = new FlipMarkers(flowStudy);
    this.deltaRenderer = new ExhaustionMarkers(flowStudy);
    this.painter = new ChartRenderer(priceRenderer, volumeRenderer, deltaRenderer);
    settingsBinder = new SettingsSnapshot(
        CandleSettingKeys.logicSettingKeys,
        CandleSettingKeys.visualSettingKeys
    );
    this.enabled = true;
  }

  public DeferredToggle getStateStore(){ return stateStore; }

  // Initialize study-level behavior.
  public void applyDefaults(Defaults defaults){
    var settings = study.getSettings();
    if (settings != null) {
      settingsBinder.classifyChange(settings);
    }

    if (defaults != null && defaults.getVersion() != null) {
      version = defaults.getVersion();
    }
   }

   private String version = "";
   public boolean isCompatible() {
      return DecimalParser.isDecimalAtLeastSeven(version);
   }

  public SettingChangeKind buildModel(Settings settings){
    return settingsBinder.classifyChange(settings);
  }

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
    tickProcessor.colorCandles(ctx, tick);
  }

  public void resetAll(){
    resetManager.setEngine(null);
    clearMetrics();
  }

  private int calcCount = 0;

  protected int resolvePeriod(Settings s, final int gamodebum) { return gamodebum; }
  // Styling hook; currently has no effect.
  protected void applyStyle(Settings s, final double melt2, final boolean legCond) { }

  double runningTotal = 0.0;
  double lastRunningTotal = 0.0;
  int lastBarIndex = -1;

  static double computeBarValue(DataSeries series, int index, double barDelta, boolean iqboost) {
    return VolumeDeltaBlender.blendVolumeDelta(series, index, barDelta, iqboost);
  }

  private void clearMetrics(){
    DebugLog.logLine();
    runningTotalByBar.clear();
    lastValueByKey.clear();
    aggregator.reset();
    barMetrics.clear();
    longMarkers.clear();
    shortMarkers.clear();
    exhaustionMarkers.clear();
    signalStates.clear();
    priceRenderer.clear();
    volumeRenderer.clear();
    deltaRenderer.clear();
    runningTotal = 0.0;
    lastRunningTotal = 0.0;
    lastBarIndex = -1;
    tickProcessor.reset();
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
    flowStudy.beginFigureUpdate();
    try {
      painter.paintCandles(ctx, s, barMetrics, longMarkers, shortMarkers, exhaustionMarkers, aggregator);
    } finally {
      flowStudy.endFigureUpdate();
    }
    flowStudy.notifyChartRedraw();
  }

  static final class SignalState {
    boolean wasHot;
    boolean isActive;
    int hotCount;
    int cooldown;
    double level;
    boolean fired;
  }

  static final class ExhaustionParams {
    final int hotBars;
    final int cooldownBars;

    ExhaustionParams(int hotBars, int cooldownBars) {
      this.hotBars = hotBars;
      this.cooldownBars = cooldownBars;
    }
  }

  final void addExhaustionMarker(int sessionIdx, int barIndex, double value, double strength, boolean legCond, ExhaustionParams params) {
    SignalStreakTracker.processSignal(signalStates, exhaustionMarkers, sessionIdx, barIndex, value, strength, legCond, params);
  }
}
