/*
 * Central switch and helpers for developer logging. ENABLED is a constant false, so isEnabled()
 * turns off gated callers such as CalcTrace, and logLine() does nothing.
 */
package unnamed;

import java.awt.Color;
import java.time.format.DateTimeFormatter;

public final class DebugLog {

    private static final boolean ENABLED = false;
    private static final DateTimeFormatter CLOCK_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final String LOG_FILE =
            System.getProperty("user.home") + "/Desktop/acme_dev.log";

    public static boolean isEnabled() {
        return ENABLED;
    }
    public static void logLine() {
    }
    /**
     * Formats a color as (r,g,b); null becomes "null".
     */
    public static String formatColor(Color color) {
        if (color == null) return "null";
        return "(" + color.getRed() + "," + color.getGreen()
            + "," + color.getBlue() + ")";
    }
}
