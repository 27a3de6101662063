/*
 * Holds counters for a bar streak; reset() returns them to their initial values, with the level
 * set to -1.
 */
package unnamed;

final class CounterState {

  private int barCount;
  private int hotBars;
  private boolean active;
  private double lastLevel = -1;

  final void reset() {
    barCount = 0;
    hotBars = 0;
    active = false;
    lastLevel = -1;
  }
}
