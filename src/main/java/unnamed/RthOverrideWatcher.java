/*
 * Subscribes to a tick engine's settings changes on behalf of a shared DeltaFlowState. When the
 * engine's RTH override flips, the state is invalidated, recalculated and redrawn. Any other
 * engine change only reapplies visuals.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.fendeto.studio.tick_engine.TickBarAggregator;

final class RthOverrideWatcher {

  private final DeltaFlowState state;
  private TickBarAggregator engine;
  private boolean rthOverride = false;
  /**
   * Kept in a field so the same instance can be removed in setEngine.
   */
  private final Runnable listener = this::onEngineStateChanged;

  RthOverrideWatcher(DeltaFlowState state) { this.state = state; }

  final TickBarAggregator getEngine() { return engine; }
  final boolean isRthOverrideActive() {
    return engine != null && engine.isEngineRthOverride();
  }

  private void onEngineStateChanged() {
    boolean isRth = engine != null && engine.isEngineRthOverride();
    if (isRth != rthOverride) {
      // the RTH filter changed: recalculate everything
      DataContext ctx = state.study.getDataContext();
      if (ctx != null) {
        // Updated only when a context exists, so a missed flip is acted on at the next
        // notification.
        rthOverride = isRth;
        DebugLog.logLine();
        state.invalidate();
        state.calculate(ctx);
        state.figureHost.notifyChartRedraw();
      }
    } else {
      // only display settings changed: repaint
      DebugLog.logLine();
      DataContext ctx = state.study.getDataContext();
      if (ctx != null) state.reapplyVisuals(ctx);
    }
  }

  final void setEngine(TickBarAggregator newEngine) {
    // Swapping engines moves the listener and syncs the flag without a recalculation.
    if (newEngine == engine) return;
    if (engine != null) engine.removeSettingsListener(listener);
    engine = newEngine;
    if (engine != null) {
      engine.addSettingsListener(listener);
      rthOverride = engine.isEngineRthOverride();
    }
  }
}
