/*
 * Tracks per-session streaks of hot bars and records an exhaustion signal when a long enough
 * streak cools off. A bar is hot when its leg condition holds and its ratio is at least 1.
 */
package unnamed;

import java.util.Map;

final class SignalStreakTracker {

  static void processSignal(
      Map<Integer, DeltaFlowState.SignalState> signalStates,
      BucketStore exhaustionBuckets,
      int session,
      int barIndex,
      double value,
      double ratio,
      boolean legCond,
      DeltaFlowState.ExhaustionParams p) {

    DeltaFlowState.SignalState sig =
        signalStates.computeIfAbsent(session, k -> new DeltaFlowState.SignalState());
    boolean barHot = legCond && ratio >= 1.0;

    if (barHot) {
      boolean barPositive = value >= 0;
      // a hot bar in the opposite direction starts a new streak
      if (sig.hotCount > 0 && sig.positive != barPositive) {
        resetState(sig);
      }
      sig.wasHot = true;
      sig.isActive = false;
      sig.cooldown = 0;
      sig.hotCount++;
      sig.level = value;
      sig.positive = barPositive;
      return;
    }

    if (!sig.wasHot && !sig.isActive) return;

    if (sig.wasHot) {
      sig.wasHot = false;
      sig.isActive = true;
      sig.cooldown = 0;
    } else {
      sig.cooldown++;
    }

    // Example with hotBars 3 and cooldownBars 2: after three hot bars, cold bars set cooldown to
    // 0, then 1, then 2. The third cold bar adds a marker with the last hot level.
    if (sig.cooldown >= p.cooldownBars) {
      if (sig.hotCount >= p.hotBars) {
        exhaustionBuckets.add(session, barIndex, Math.abs(sig.level), sig.level);
      }
      resetState(sig);
    }
  }

  private static void resetState(DeltaFlowState.SignalState sig) {
    sig.wasHot = false;
    sig.isActive = false;
    sig.hotCount = 0;
    sig.cooldown = 0;
    sig.level = 0;
    sig.positive = false;
  }
}
