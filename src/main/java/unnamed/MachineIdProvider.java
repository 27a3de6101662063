/*
 * Returns a per-user machine id kept in Java user preferences, creating it on first use. A
 * non-blank id in the legacy node that differs from the current one replaces it and is copied into
 * the current node. If neither node holds an id, a random UUID is generated and saved. If
 * preferences cannot be reached, the fallback is a fresh random id that is never stored, so it
 * differs on each call. Each path logs the id and where it came from.
 */
package unnamed;

import java.util.UUID;
import java.util.prefs.Preferences;

public final class MachineIdProvider {

    static String getMachineId(final LicenseLog startupLog) {
        try {
            final Preferences prefs = Preferences.userRoot().node("/com/fendeto/licensing");
            String source;

            String seed = prefs.get("machine_uuid", null);
            source = "prefs_existing";

            try {
                final Preferences legacyPrefs = Preferences.userRoot().node("/com/fendeto/delta/licensing");
                final String legacyId = legacyPrefs.get("machine_uuid", null);
                // The legacy value wins whenever it differs, so each launch that still finds it
                // copies it again, and it also replaces a missing current value.
                if (legacyId != null && !legacyId.isBlank() && !legacyId.equals(seed)) {
                    seed = legacyId;
                    prefs.put("machine_uuid", seed);
                    flushPreferences(prefs, startupLog);
                    source = "legacy_migration";
                }
            } catch (Exception legacyErr) {
                startupLog.append( "WARNING: legacy prefs lookup failed: " + legacyErr.getMessage());
            }
            // Runs after the migration so a migrated id is kept; it also replaces a stored id that
            // is only whitespace.
            if (seed == null || seed.isBlank()) {
                seed = UUID.randomUUID().toString();
                prefs.put("machine_uuid", seed);
                flushPreferences(prefs, startupLog);
                source = "generated_new";
            }

            startupLog.append( "machine_uuid: " + seed + " (source: " + source + ")");
            return seed;
        } catch (Exception e) {
            final String fallback = UUID.randomUUID().toString();
            startupLog.append( "CRITICAL: machine_uuid unavailable (" + e.getClass().getName() + " - " + e.getMessage() + "); using a one-off id " + fallback);
            return fallback;
        }
    }

    private static void flushPreferences(final Preferences prefs, final LicenseLog startupLog) {
        // A flush failure is logged and swallowed, so the id is still returned even though it may
        // not have been persisted.
        try {
            prefs.flush();
        } catch (Exception e) {
            startupLog.append( "WARNING: prefs.flush() failed: " + e.getMessage());
        }
    }
}
