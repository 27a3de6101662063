/*
 * Setting keys for size zones. The logic list is empty, so SettingsSnapshot never reports LOGIC
 * for these keys and every change is visual.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class SizeSettingKeys {

  public static final List<String> logicSettingKeys = List.of();

  public static final List<String> visualSettingKeys = Arrays.asList(
      "sizeMaxZones",
      "sizeZoneHeightTicks",
      "sizeZoneOpacity",
      "sizePositiveColor",
      "sizeNegativeColor",
      "sizeUseTradePrice",
      "sizeLineWidth",
      "sizeDashLength",
      "sizeDashGap",
      "sizeExtendSessions",
      "sizeRangeStartFromEnd",
      "sizeRangeEndFromEnd",
      "sizeShowRthZones",
      "sizeShowEthZones",
      "sizeEthMaxZones",
      "sizeEthExtendThroughRth"
  );
}
