/*
 * Lists the setting keys that a SettingsSnapshot watches for the candle study. SettingsSnapshot
 * reports a change to the first list as LOGIC and a change only to the second as VISUAL.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class CandleSettingKeys {

  /**
   * Keys that feed the computed values: period, boost, threshold, RTH filter and exhaustion
   * counts.
   */
  public static final List<String> logicSettingKeys = Arrays.asList(
      "period",
      "IQBoost",
      "threshold",
      "rthOnly",
      "exhaustionMinHotBars",
      "exhaustionCooldownBars"
  );

  /**
   * Keys for colors, shading, zones, flip and exhaustion markers, and range extension.
   */
  public static final List<String> visualSettingKeys = Arrays.asList(
      "positiveCandle1",
      "negativeCandle1",
      "colorCandles",
      "candleShadingMode",
      "drawZones",
      "zoneOpacity",
      "drawFlipMarkers",
      "flipMarkerColorBuyToSell",
      "flipMarkerColorSellToBuy",
      "flipMarkerSize",
      "maxFlipMarkersPerSession",
      "maxZonesDrawnPerSession",
      "drawExhaustionMarkers",
      "maxExhaustionMarkersPerSession",
      "exhaustionColorBuyer",
      "exhaustionColorSeller",
      "exhaustionMarkerSize",
      "useCustomBarColorTheme",
      "barColorTheme",
      "invertZoneColors",
      "extendToNewestDay",
      "rangeStartFromEnd",
      "rangeEndFromEnd",
      "extendZonesSessions"
  );
}
