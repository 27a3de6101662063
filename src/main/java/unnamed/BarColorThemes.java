/*
 * Keeps a fixed catalog of seven named palettes of six colors each and returns one by exact,
 * case-sensitive name. The marker classes ask for a palette only when no tick-engine theme is
 * active and the custom-theme setting is on. They use the exhaustion pair for exhaustion markers
 * and the tertiary and quaternary colors for flip markers. An unknown or null name yields null,
 * which leaves their settings colors in place.
 */
package unnamed;

import java.awt.Color;
import java.util.Map;

public final class BarColorThemes {
  /**
   * Map.of builds an unmodifiable map at class load, and a repeated key or a null key or value
   * would throw there. Each entry passes its colors in constructor order: primary, secondary,
   * tertiary, quaternary, exhaustion buy, exhaustion sell.
   */
  private static Map<String, BarColorTheme> themes = Map.of(
          "Vector", new BarColorTheme(
                  new Color(57, 255, 20),
                  new Color(178, 0, 255),
                  new Color(0, 255, 255),
                  new Color(255, 165, 0),
                  new Color(170, 0, 255),
                  new Color(57, 255, 0)),
          "Ember", new BarColorTheme(
                  new Color(255, 140, 0),
                  new Color(199, 21, 133),
                  new Color(0, 255, 0),
                  new Color(255, 0, 0),
                  new Color(131, 162, 255),
                  new Color(0, 255, 207)),
          "Pulse", new BarColorTheme(
                  new Color(0, 191, 255),
                  new Color(255, 69, 0),
                  new Color(148, 0, 211),
                  new Color(255, 255, 0),
                  new Color(161, 20, 255),
                  new Color(57, 255, 0)),
          "Polar", new BarColorTheme(
                  new Color(0, 255, 255),
                  new Color(255, 0, 255),
                  new Color(144, 238, 144),
                  new Color(174, 79, 239),
                  new Color(255, 255, 153),
                  new Color(0, 128, 128)),
          "Thermal", new BarColorTheme(
                  new Color(114, 0, 197),
                  new Color(203, 49, 61),
                  new Color(170, 85, 220),
                  new Color(255, 125, 154),
                  new Color(203, 49, 61),
                  new Color(186, 91, 255)),
          "Obsidian", new BarColorTheme(
                  new Color(0, 0, 248),
                  new Color(221, 0, 0),
                  new Color(33, 255, 0),
                  new Color(255, 0, 0),
                  new Color(0, 174, 174),
                  new Color(209, 136, 0)),
          "Classic", new BarColorTheme(
                  new Color(0, 255, 0),
                  new Color(255, 0, 0),
                  new Color(176, 234, 176),
                  new Color(248, 188, 188),
                  new Color(255, 0, 0),
                  new Color(0, 255, 34))
  );

  /**
   * The explicit null check is required because get on a Map.of map throws NullPointerException
   * for a null key instead of returning null.
   */
  public static BarColorTheme findTheme(String theme) {
    if (theme == null) {
      return null;
    }
    return themes.get(theme);
  }

  /**
   * Immutable six-color record; the constructor stores its arguments as given without null checks,
   * so any getter can return null if null was passed in.
   */
  public static final class BarColorTheme {
    private final Color primaryColor;
    private final Color secondaryColor;
    /**
     * Flip markers read this as the sell-to-buy color and quaternaryColor as the buy-to-sell
     * color.
     */
    private final Color tertiaryColor;
    private final Color quaternaryColor;
    private final Color exhaustionBuyColor;
    private final Color exhaustionSellColor;

    public BarColorTheme(
            Color primaryColor,
            Color secondaryColor,
            Color tertiaryColor,
            Color quaternaryColor,
            Color exhaustionBuyColor,
            Color exhaustionSellColor
    ) {
      this.primaryColor = primaryColor;
      this.secondaryColor = secondaryColor;
      this.tertiaryColor = tertiaryColor;
      this.quaternaryColor = quaternaryColor;
      this.exhaustionBuyColor = exhaustionBuyColor;
      this.exhaustionSellColor = exhaustionSellColor;
    }

    public Color getPrimaryColor() {
      return primaryColor;
    }

    public Color getSecondaryColor() {
      return secondaryColor;
    }

    public Color getTertiaryColor() {
      return tertiaryColor;
    }

    public Color getQuaternaryColor() {
      return quaternaryColor;
    }

    public Color getExhaustionBuyColor() {
      return exhaustionBuyColor;
    }

    public Color getExhaustionSellColor() {
      return exhaustionSellColor;
    }
  }
}
