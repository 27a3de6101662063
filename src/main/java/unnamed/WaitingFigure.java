/*
 * A chart figure that paints one fixed bold text line near a given time.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Draws a red notice that the tick engine is not available yet.
 */
public final class WaitingFigure extends Figure {
  private final long timestamp;

  public WaitingFigure(long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    g.setFont(new Font("SansSerif", Font.BOLD, 25));
    // x is the pixel for a time a fixed offset before the timestamp; y is always pixel 500,
    // whatever the price scale.
    int x = ctx.translateTime(timestamp - 10000000L);
    g.setColor(Color.RED);
    g.drawString("Waiting for Example Tick Engine...", x, 500);
  }
}
