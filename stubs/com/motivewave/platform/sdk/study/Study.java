// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.draw.Figure;

import java.util.ArrayList;
import java.util.List;

public abstract class Study
{
  private SettingsDescriptor settingsDescriptor;
  private final Settings settings = new Settings(() -> settingsDescriptor);
  private final List<Figure> figures = new ArrayList<>();
  private DataContext dataContext;

  public void initialize(Defaults defaults) {}
  public void onLoad(Defaults defaults) {}
  public void onTick(DataContext ctx, Tick tick) {}
  public void onSettingsUpdated(DataContext ctx) { calculateValues(ctx); }
  public void onDataSeriesUpdated(DataContext ctx) { calculateValues(ctx); }
  public void clearState() { figures.clear(); }
  public void destroy() {}
  protected void calculateValues(DataContext ctx) {}

  public SettingsDescriptor createSD() { settingsDescriptor = new SettingsDescriptor(); return settingsDescriptor; }
  public RuntimeDescriptor createRD() { return new RuntimeDescriptor(); }
  public void setSettingsDescriptor(SettingsDescriptor sd) { settingsDescriptor = sd; }
  public void setRuntimeDescriptor(RuntimeDescriptor rd) {}
  public Settings getSettings() { return settings; }
  public DataContext getDataContext() { return dataContext; }
  public void setMinBars(int bars) {}

  public void addFigure(Figure figure) { figures.add(figure); }
  public void removeFigure(Figure figure) { figures.remove(figure); }
  /** The live list of the study's figures. */
  public List<Figure> getFigures() { return figures; }
  public void beginFigureUpdate() {}
  public void endFigureUpdate() {}
  /**
   * Does nothing here, whereas in MotiveWave it asks the chart to repaint the study.
   */
  public void notifyRedraw() {}

  /** Host side: the chart the study is loaded on. */
  public final void attach(DataContext ctx) { dataContext = ctx; }
  /** Host side: asks the study to calculate, as the platform does when bars load or close. */
  public final void calculate(DataContext ctx) { calculateValues(ctx); }
}
