/*
 * Parses a dotted version into numbers once and compares it with another string, which is parsed
 * on each call.
 */
package si.valrinia.next.mobile.common.misc;

/**
 * A dotted numeric version such as "1.1.0.3". Missing parts count as 0, so "1.1" equals "1.1.0".
 */
public class BackendVersion {

    private final int[] parts;

    public BackendVersion(String version) {
        parts = parse(version);
    }

    /**
     * An empty or unreadable version is never greater or equal.
     */
    public boolean IsGreaterOrEquals(String other) {
        int[] otherParts = parse(other);
        if (parts == null || otherParts == null) return false;

        // For example, "1.2" against "1.10" gives false, because at the second part 2 differs from
        // 10. "1.1" against "1.1.0" pads the missing part with 0 and ends true.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < otherParts.length ? otherParts[i] : 0;
            if (mine != theirs) return mine > theirs;
        }
        return true;
    }

    private static int[] parse(String version) {
        if (version == null || version.trim().isEmpty()) return null;

        // split drops trailing empty parts, so "1.2." reads as 1.2. In "1..2" the empty middle
        // part fails to parse.
        String[] split = version.trim().split("\\.");
        int[] result = new int[split.length];
        try {
            for (int i = 0; i < split.length; i++) {
                result[i] = Integer.parseInt(split[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
