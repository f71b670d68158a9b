// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// helpers for SQL built at run time.
package android.arch.persistence.room.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    /** Appends count comma-separated "?" placeholders. */
    public static void appendPlaceholders(final StringBuilder builder, final int count) {
        for (int i = 0; i < count; i++) {
            builder.append("?");
            if (i < count - 1) {
                builder.append(",");
            }
        }
    }
}
