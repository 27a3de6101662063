/*
 * Compares dotted versions by their first three numeric parts. parseVersion strips non-digit
 * characters from each part and treats missing, empty or overflowing parts as 0, so "2.10-beta"
 * reads as 2.10.0 and null or blank reads as 0.0.0. isVersionAtLeast then compares major, minor
 * and bugfix in turn, stopping at the first difference.
 */
package unnamed;

final class VersionComparer {

    private static int[] parseVersion(final String version) {
        int major = 0;
        int minor = 0;
        int bugfix = 0;

        if (version != null && !version.isBlank()) {
            final String[] parts = version.trim().split("\\.");

            for (int i = 0; i < Math.min(3, parts.length); i++) {
                try {
                    // Remaining digits are joined, so "rc1" gives 1 and "1a2" gives 12; a run too
                    // large for int makes parseInt throw, and the part stays 0.
                    final String part = parts[i].replaceAll("[^0-9]", "");
                    final int value = part.isEmpty() ? 0 : Integer.parseInt(part);
                    switch (i) {
                        case 0:
                            major = value;
                            break;
                        case 1:
                            minor = value;
                            break;
                        case 2:
                            bugfix = value;
                            break;
                    }
                } catch (Exception e) {
                    // an unparsable part counts as 0
                }
            }
        }

        return new int[]{major, minor, bugfix};
    }

    /**
     * For example, current "1.4.2" against required "1.5" compares minors 4 and 5 and returns
     * false, while a null required version is 0.0.0 and any current version passes.
     */
    static boolean isVersionAtLeast(final String currentVersion, final String requiredVersion) {
        final int[] current = parseVersion(currentVersion);
        final int[] required = parseVersion(requiredVersion);

        if (current[0] != required[0]) {
            return current[0] > required[0];
        }
        if (current[1] != required[1]) {
            return current[1] > required[1];
        }
        return current[2] >= required[2];
    }
}
