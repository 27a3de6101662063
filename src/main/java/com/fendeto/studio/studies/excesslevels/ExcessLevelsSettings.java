package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.ColorDescriptor;
import com.motivewave.platform.sdk.common.desc.IntegerDescriptor;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;

import java.awt.Color;
import java.util.List;

import unnamed.AboutSettings;

/**
 * User-facing parameters for the Excess Levels study: the settings tabs published through the SDK
 * {@link SettingsDescriptor}, and a plain {@link SettingsValues} snapshot of the values. The
 * per-instrument detection calibration is not a parameter; it comes from {@link Calibrations}.
 */
public final class ExcessLevelsSettings {

    /** Setting keys that feed level detection. */
    public static final List<String> PRINT_SETTING_KEYS = List.of("exPrints");

    /** Setting keys for zone selection, projection and display. */
    public static final List<String> ZONE_SETTING_KEYS = List.of(
            "exShowRth", "exMaxPerSession", "exCBear", "exCBull",
            "exShowEth", "exEthMax", "exEthThroughRth", "exZoneOpacity",
            "exMinSpacingMin", "exExtendSessions", "exRangeStartFromEnd", "exRangeEndFromEnd");

    /**
     * These defaults serve both as descriptor defaults and as fallbacks in SettingsValues, which
     * keeps the two identical.
     */
    static final Color bearColor = new Color(255, 153, 0);
    static final Color bullColor = new Color(61, 165, 255);

    /** Describes the settings tabs. */
    static void describe(SettingsDescriptor sd) {
        SettingTab tab = sd.addTab("General");

        SettingGroup zones = tab.addGroup("Regular Trading Hours Zones");
        zones.addRow(new BooleanDescriptor("exShowRth", "Show RTH Zones", true));
        zones.addRow(new IntegerDescriptor("exMaxPerSession", "Max RTH Zones per Session", 4, 1, 20, 1));
        zones.addRow(new ColorDescriptor("exCBear", "RTH Bearish Zone Color", bearColor));
        zones.addRow(new ColorDescriptor("exCBull", "RTH Bullish Zone Color", bullColor));

        SettingGroup eth = tab.addGroup("Overnight (ETH) Zones");
        eth.addRow(new BooleanDescriptor("exShowEth", "Show ETH Zones", true));
        eth.addRow(new IntegerDescriptor("exEthMax", "Max ETH Zones per Session", 2, 1, 20, 1));
        eth.addRow(new BooleanDescriptor("exEthThroughRth", "Extend ETH Zones Through RTH", true));

        SettingGroup disp = tab.addGroup("Display");
        disp.addRow(new IntegerDescriptor("exZoneOpacity", "Zone Opacity (%)", 25, 5, 100, 5));

        SettingTab adv = sd.addTab("Advanced");

        SettingGroup detect = adv.addGroup("Signal Detection");
        // How many same-side prints are needed within a run of (prints + 3) bars.
        detect.addRow(new IntegerDescriptor("exPrints", "Prints Required in Run", 3, 2, 5, 1));

        SettingGroup zone = adv.addGroup("Zone Selection");
        zone.addRow(new IntegerDescriptor("exMinSpacingMin", "Min Spacing (minutes)", 15, 0, 120, 5));

        SettingGroup ext = adv.addGroup("Forward Projection");
        ext.addRow(new BooleanDescriptor("exExtendSessions", "Extend Across Sessions", false));
        // Forward window: which sessions, counted back from the last one, have their zones projected
        // forward. Project fully or not at all.
        ext.addRow(new IntegerDescriptor("exRangeStartFromEnd", "Nearest Session (1 = Most Recent)", 1, 1, 100, 1));
        ext.addRow(new IntegerDescriptor("exRangeEndFromEnd", "Furthest Session", 1, 1, 100, 1));

        AboutSettings.addAboutTab(sd, "Northwind Excess Levels");

        // exPrints and exMinSpacingMin are left out; they are reachable only from the Advanced
        // tab.
        sd.addQuickSettings("exShowRth", "exMaxPerSession", "exCBear", "exCBull",
                "exShowEth", "exEthMax", "exEthThroughRth",
                "exZoneOpacity", "exExtendSessions", "exRangeStartFromEnd", "exRangeEndFromEnd");
    }

    /**
     * Plain snapshot of the study's settings values, built from the {@link Settings}.
     */
    static final class SettingsValues {
        final int printsRequired;
        final int printsWindow;
        final int maxPerSession;
        final int maxEthPerSession;
        final long minSpacingMillis;
        final Color[] zoneColors = new Color[2]; // indexed by Side.ordinal(): BEARISH, BULLISH
        final boolean showRth;
        final boolean showEth;
        final boolean ethThroughRth;
        final int zoneAlpha;
        final boolean extendSessions;
        final int rangeStartFromEnd;
        final int rangeEndFromEnd;

        private SettingsValues(Settings s) {
            // Clamped again to the descriptor range 2..5 in case a stored value falls outside it.
            // For example, 3 prints means a 6-bar window.
            this.printsRequired = Math.min(5, Math.max(2, s.getInteger("exPrints", 3)));
            this.printsWindow = printsRequired + 3; // bars scanned per run

            this.showRth = s.getBoolean("exShowRth", true);
            this.showEth = s.getBoolean("exShowEth", true);
            this.ethThroughRth = s.getBoolean("exEthThroughRth", true);
            this.maxPerSession = clampCount(s.getInteger("exMaxPerSession", 4));
            this.maxEthPerSession = clampCount(s.getInteger("exEthMax", 2));
            // Multiplying by a long literal keeps the result from overflowing int. Example: 15
            // minutes gives 900,000 ms.
            this.minSpacingMillis = Math.max(0, s.getInteger("exMinSpacingMin", 15)) * 60_000L;

            this.zoneColors[ExcessTypes.Side.BEARISH.ordinal()] = s.getColor("exCBear", bearColor);
            this.zoneColors[ExcessTypes.Side.BULLISH.ordinal()] = s.getColor("exCBull", bullColor);
            int opacityPct = Math.min(100, Math.max(5, s.getInteger("exZoneOpacity", 25)));
            // Example: 25% gives round(63.75) = 64. The clamped range maps to alpha 13..255.
            this.zoneAlpha = Math.round(255f * opacityPct / 100f);

            this.extendSessions = s.getBoolean("exExtendSessions", false);
            this.rangeStartFromEnd = Math.max(1, s.getInteger("exRangeStartFromEnd", 1));
            // The end is forced to be no nearer than the start, so the window is never inverted.
            // Example: start 3 with end 1 becomes 3..3.
            this.rangeEndFromEnd = Math.max(rangeStartFromEnd, s.getInteger("exRangeEndFromEnd", 1));
        }

        private static int clampCount(int n) {
            // Same 1..20 bounds as the descriptors.
            return Math.min(Math.max(n, 1), 20);
        }

        static SettingsValues of(Settings s) {
            return new SettingsValues(s);
        }
    }

}
