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
        String[] parts = version.trim().split("[.\\-_]");
        String[] otherParts = other.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            String part = i < parts.length ? parts[i] : "0";
            String otherPart = i < otherParts.length ? otherParts[i] : "0";
            boolean partIsNumber = part.matches("\\d+");
            boolean otherPartIsNumber = otherPart.matches("\\d+");
            int result;
            if (partIsNumber && otherPartIsNumber) {
                result = Long.compare(Long.parseLong(part), Long.parseLong(otherPart));
            } else if (partIsNumber != otherPartIsNumber) {
                result = partIsNumber ? 1 : -1;
            } else {
                result = part.compareToIgnoreCase(otherPart);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
