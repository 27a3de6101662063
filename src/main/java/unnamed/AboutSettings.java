/*
 * Builds a read-only About tab for a study's settings dialog and refreshes its version text.
 * addAboutTab registers one tab with three string rows and links each row to the aboutLock key.
 * setAboutVersion later overwrites the stored version using the same suffix format.
 */
package unnamed;

import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.common.desc.EnabledDependency;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.common.desc.StringDescriptor;

public final class AboutSettings {

  /**
   * Does nothing when settings is null. Otherwise it writes the same suffix as the descriptor
   * default, so "1.2" is stored as "1.2 — Suite 3.0.0".
   */
  public static void setAboutVersion(Settings settings, String version) {
    if (settings == null) return;
    settings.setString("aboutVersion", version + " — Suite 3.0.0");
  }

  public static void addAboutTab(SettingsDescriptor sd, String version) {
    SettingTab tab = new SettingTab("About");
    SettingGroup info = new SettingGroup("Acme Info");

    info.addRow(new StringDescriptor(
        "aboutVersion", "Version", version + " — Suite 3.0.0"));
    info.addRow(new StringDescriptor(
        "aboutWebsite", "Website", "https://acme.example"));
    info.addRow(new StringDescriptor(
        "aboutSupport", "Support", "info@acme.example"));
    tab.addGroup(info);

    sd.addTab(tab);

    // Links each of the three rows to the aboutLock key, so the platform sets their enabled state
    // from that key.
    sd.addDependency(new EnabledDependency(false, "aboutLock", "aboutVersion"));
    sd.addDependency(new EnabledDependency(false, "aboutLock", "aboutWebsite"));
    sd.addDependency(new EnabledDependency(false, "aboutLock", "aboutSupport"));
  }
}
