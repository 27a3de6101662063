// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

/** One chart: an instrument, its bar size and the bars the host built from the trades. */
public class DataContext
{
  private final Instrument instrument;
  private final BarSize barSize;
  private final Defaults defaults;
  private final DataSeries series;

  public DataContext(Instrument instrument, BarSize barSize, Defaults defaults)
  {
    this.instrument = instrument;
    this.barSize = barSize;
    this.defaults = defaults;
    this.series = new DataSeries(barSize.getIntervalMinutes() * 60_000L);
  }

  public DataSeries getDataSeries() { return series; }
  public Instrument getInstrument() { return instrument; }
  public BarSize getChartBarSize() { return barSize; }
  public Defaults getDefaults() { return defaults; }
  /**
   * Always false here, whereas MotiveWave reports whether the chart is in replay.
   */
  public boolean isReplayMode() { return false; }
  public boolean isLoadingData() { return false; }

  /** Host side: a trade arrives; the instrument keeps it and the bars take it in. */
  public void addTick(Tick tick)
  {
    instrument.addTick(tick);
    series.addTick(tick);
  }
}
