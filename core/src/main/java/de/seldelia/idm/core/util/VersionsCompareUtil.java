package de.seldelia.idm.core.util;

/**
 * Compares dotted version strings such as "1.12.0" or "4.8.0-dev". Number parts compare as
 * numbers, a missing part counts as 0, and a text part (such as "dev") comes before any number,
 * so "4.8.0-dev" is older than "4.8.0".
 */
public final class VersionsCompareUtil {

    private VersionsCompareUtil() {
    }

    public static boolean isVersionGreater(String version, String other) {
        return compare(version, other) > 0;
    }

    public static boolean isVersionGreaterOrEqual(String version, String other) {
        return compare(version, other) >= 0;
    }

    private static int compare(String version, String other) {
        String[] a = version.trim().split("[.\\-_]");
        String[] b = other.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            boolean xNumber = x.matches("\\d+");
            boolean yNumber = y.matches("\\d+");
            int result;
            if (xNumber && yNumber) {
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else if (xNumber != yNumber) {
                result = xNumber ? 1 : -1;
            } else {
                result = x.compareToIgnoreCase(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
