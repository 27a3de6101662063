package unnamed;

import com.motivewave.platform.sdk.draw.Figure;

/**
 * Minimal callback surface each figure helper needs to register/remove MotiveWave figures and
 * trigger redraws.
 */
public interface FigureHost {
  /**
   * Callers remove the same instance they added, so implementations can match figures by identity.
   */
  void addStudioFigure(Figure figure);

  void removeStudioFigure(Figure figure);

  void beginFigureUpdate();

  void endFigureUpdate();

  void notifyChartRedraw();
}
