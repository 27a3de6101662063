/*
 * Provides a shared dark background color and linear mixing between two colors.
 */
package unnamed;

import java.awt.Color;

/**
 * Color helper routines shared across rendering helpers.
 */
public final class ColorUtil {

  public static final Color background = new Color(50, 50, 60);

  public static Color blend(Color base, Color overlay, double alpha) {
    if (base == null) {
      base = Color.BLACK;
    }
    if (overlay == null) {
      overlay = Color.BLACK;
    }
    // Alpha is clamped to 0..1 and each channel is truncated, so results stay in 0..255 and are
    // opaque; for example, background toward (0,255,0) at 0.5 gives (25,152,30).
    double t = Math.max(0.0, Math.min(1.0, alpha));
    int r = (int) (base.getRed() + (overlay.getRed() - base.getRed()) * t);
    int g = (int) (base.getGreen() + (overlay.getGreen() - base.getGreen()) * t);
    int b = (int) (base.getBlue() + (overlay.getBlue() - base.getBlue()) * t);
    return new Color(r, g, b);
  }

  public static Color lighten(Color c, double amount) {
    return blend(c, Color.WHITE, amount);
  }
}
